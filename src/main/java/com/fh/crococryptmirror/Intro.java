/*
 * Shows the first-run window, whose HTML text comes from MENU.intro and whose links either start
 * password creation or quit. A successful creation adds the frame to norealclose before disposing
 * it. The window-closed handler then treats that close as a hand-over, and the main app starts
 * with its window shown. Any other close of this window exits the program.
 */
package com.fh.crococryptmirror;

import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.crypto.StringResult;
import com.fh.crococryptmirror.ui.MENU;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class Intro {
	/**
	 * Frames disposed on purpose; windowClosed removes the entry and skips exiting.
	 */
	static final ArrayList<JFrame> norealclose=new ArrayList<JFrame>();
	static JFrame frame;
	static JEditorPane stats=new JEditorPane();
	static JScrollPane jsc=new JScrollPane(stats);
	public static void main(String[] args){
		CrococryptMirror.INIT();
		
		frame=new JFrame("CrococryptMirror");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		stats.setContentType("text/html");
		stats.setText(MENU.intro.load());
		stats.setBorder(null);
		stats.setBackground(Color.WHITE);
		((HTMLEditorKit)stats.getEditorKit()).setAutoFormSubmission(false);
		stats.setOpaque(false);
		stats.putClientProperty("JEditorPane.honorDisplayProperties", false);
		stats.setEditable(false);
		// MyCaret ignores mouse input and painting, so the intro text can't be selected.
		stats.setCaret(new Launcher.MyCaret());
		stats.addHyperlinkListener(new HyperlinkListener(){
			@Override
			public void hyperlinkUpdate(HyperlinkEvent event) {
				try{
				// Only clicked links with a query act; hovering does nothing. Key "sub1" starts
				// password creation, and any other query quits.
				final String s = event.getURL().getQuery();
				if(s == null || event.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
					return;
				
				// The key is the text before the first '=', so the query sub1=x gives sub1.
				if(s.split("=")[0].equals("sub1")){
								CryptoCentral.dialog_createpw(new StringResult(){
									@Override
									public void receive(char[] ret) {
										// A null result means creation failed, and the intro stays
										// open so the user can try again.
										if(ret == null){
											JOptionPane.showMessageDialog(frame, T.CryptoCentral_createfailed);
												return;
										}
										JOptionPane.showMessageDialog(frame, T.CryptoCentral_createok);
										norealclose.add(frame);
										frame.dispose();
										try {
											CrococryptMirror.start(true);
										} catch (Exception ex) {
											ex.printStackTrace();
										}										
									}
								});	
				
				} else {
					CrococryptMirror.EXIT();
					System.exit(0);
					
				}
				}
				catch(Exception ex){}
				return;
			}
		});		
		frame.add(jsc);	
		frame.setMinimumSize(new Dimension(600, 450));
		frame.setIconImages(Resource.icons);
		frame.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosed(WindowEvent e) {
				if(norealclose.contains(e.getSource()))
					norealclose.remove(e.getSource());
				else{
					CrococryptMirror.EXIT();
					System.exit(0);
				}
			}
		});
		frame.setSize(600, 450);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
