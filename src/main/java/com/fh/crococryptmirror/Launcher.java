/*
 * Builds and runs the main window: an HTML pane whose pages come from MENU values, plus a system
 * tray icon with open, per-container sync and quit entries. Links named after a MENU value switch
 * pages, http links open in the desktop browser, and HTML form submissions are decoded into a
 * UIMaker action and parameter. The window can hide to the tray, and state keeps the last
 * non-minimized state so reopening restores it. updateContainerUI redraws the container page,
 * rebuilds the tray menu and restarts change detection, so it belongs after any change to the
 * containers.
 */
package com.fh.crococryptmirror;

import com.fh.crococryptmirror.action.ManualSync;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.ui.HyperlinkHover;
import com.fh.crococryptmirror.ui.MENU;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.ui.UIMaker;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLEditorKit;

public class Launcher {
	private static JFrame frame;
	private static TrayIcon trayicon;
	private static JEditorPane stats;
	private static JScrollPane jsc;
	/**
	 * The last extended state that was not minimized, which the tray click uses to reopen the
	 * window as it was.
	 */
	private static int state=JFrame.NORMAL;
	
	/**
	 * Client property key; the pane carries it with value TRUE, and the key dispatcher filters
	 * keys only in text fields inside a component that has it.
	 */
	private final static String NOKEY = "NOKEY";
	private final static String TRUE = "TRUE";
	
	public final static JFrame frame(){
		return frame;
	}
	
	public Launcher(){}
	
	public static void main(final boolean showup) throws Exception {		
		/*
		 * BASIC STAGES
		 */	
		CrococryptMirror.INIT();
		frame=new JFrame("CrococryptMirror");
		// The windowClosing listener handles closing and asks for confirmation first.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		stats=new JEditorPane();
		jsc= new JScrollPane(stats);
		/*
		 * FRAME ICONS
		 */
		try {
			// The popup menu lists the current containers, so ContainerStore must already be
			// initialized.
			trayicon=new TrayIcon(Resource.logo16, frame.getTitle(), menu());
			trayicon.setImageAutoSize(true);
			trayicon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {// left
					// A left release toggles visibility; right clicks are left to the popup menu.
					if (SwingUtilities.isRightMouseButton(e)) {
						return;
					}
					if (!frame.isVisible()) {
						frame.setVisible(true);
						frame.toFront();
						frame.setState(state);
						frame.setExtendedState(state);
					} else {
						frame.setVisible(false);
					}
				}
			});

			SystemTray.getSystemTray().add(trayicon);
		} catch (Exception e) {
			// Without tray support, trayicon stays null, the window is shown, and hiding to the
			// tray and tray messages are turned off.
			e.printStackTrace();
			trayicon = null;
			frame.setVisible(true);
		}
		/*
		 * Editor pane
		 */

		stats.setContentType("text/html");// allows html rendering
		init();
		show(MENU.container);

		/* MINIMIZE */
		frame.addWindowStateListener(new WindowStateListener() {
			@Override
			public void windowStateChanged(final WindowEvent e) {

				// Minimized states are skipped, so maximizing and then minimizing keeps state at
				// MAXIMIZED_BOTH and a restore never reopens minimized.
				if (frame.getState() != JFrame.ICONIFIED && frame.getExtendedState() != JFrame.ICONIFIED) {
					Launcher.state = frame.getExtendedState();
				}
			}

		});

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowIconified(WindowEvent e) {
				// Minimizing hides the window to the tray, if there is one.
				if (trayicon != null)
					frame.setVisible(false);
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// confirm close
				int ret = JOptionPane.showConfirmDialog(frame, T.Launcher_reallyquit, "CrococryptMirror",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// OK_OPTION has the same value as YES_OPTION, so Yes quits.
				if (ret == JOptionPane.OK_OPTION) {
					exit();
				}

			}
		});
		/*
		 * Draw
		 */
		frame.setMinimumSize(new Dimension(1000, 400));
		frame.setIconImages(Resource.icons);
		frame.setTitle("CrococryptMirror");
		
		jsc.setBackground(Color.WHITE);
		jsc.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		frame.setBackground(Color.WHITE);
		frame.getContentPane().setBackground(Color.WHITE);
		
		
		/*
		 * HYPER LINKS , only set for clickable areas
		 */
		HyperlinkHover.start(stats);
		// Marks the pane so the key dispatcher blocks editing in text fields inside it.
		stats.putClientProperty(NOKEY, TRUE);
			
		/*
		 * Display
		 */	
		frame.add(jsc);
		frame.setSize(1000, 500);
		frame.setLocationRelativeTo(null);
		// A hidden start leaves the frame invisible and minimized; it is reached through the tray
		// icon. Without a tray icon the window stays shown.
		if (!showup && trayicon != null) {
			frame.setState(JFrame.ICONIFIED);
			frame.setExtendedState(JFrame.ICONIFIED);
		} else {
			frame.setVisible(true);
		}
	}
	
	
	/*
	 * EXIT
	 */
	
	private final static void exit(){
		try {
			// Exceptions are ignored here so that System.exit always runs.
			CrococryptMirror.EXIT(); //--> clear all sensitive data
			SystemTray.getSystemTray().remove(trayicon);
			frame.dispose();
		} catch (Exception ex) {
		}

		System.exit(0);
	}
	

	
	/*
	 * START FRAME
	 */
	
	public final static void front(){
			// Does nothing before main has built the frame. The work runs on the event thread, so
			// any thread can call this.
			if(frame==null)
						return;
			// Runs on the event thread, so it can be called from any thread. The NORMAL state means
			// the window is always un-minimized.
			SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run() {
							frame.setVisible(true);
							frame.toFront();
							frame.setState(JFrame.NORMAL);
							frame.setExtendedState(JFrame.NORMAL);
					}		
			});
	}
	
	

	/**********
	 * 
	 * 
	 * 
	 * 
	 * 
	 * Warehouse
	 */

	static void init() {
		stats.setBorder(null);
		stats.setBackground(Color.WHITE);

		stats.setOpaque(false);
		stats.putClientProperty("JEditorPane.honorDisplayProperties", false);
		stats.setEditable(false);
		stats.setCaret(new MyCaret());
		// Any caret change pulls keyboard focus back to the pane.
		stats.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				stats.requestFocus();
			}
		});

		((HTMLEditorKit) stats.getEditorKit()).setAutoFormSubmission(false);

		stats.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(final HyperlinkEvent e) {
				// The form data is URL-decoded twice. The submit value after the last '=' is then
				// cut off, and the rest is split by HTML_FORM_SEP into an action name and an
				// optional parameter.
				if (e instanceof FormSubmitEvent) {// Form
					try {
						FormSubmitEvent fe = (FormSubmitEvent) e;
						String data = fe.getData();
						data = URLDecoder.decode(data, "UTF-8");
						data = URLDecoder.decode(data, "UTF-8");
						if (data == null || data.length() == 0) {
							return;
						}
						// For example, ACTION+SEP+param=Go becomes ACTION+SEP+param. Data with no
						// '=' makes substring throw, and the outer catch prints it.
						data = data.substring(0, data.lastIndexOf('='));
						String[] parts = data.split(UIMaker.HTML_FORM_SEP);// url
																			// splitting
																			// modification
						if (parts == null || parts.length == 0)
							return;
						UIMaker.ACTIONS act = null;
						String param = null;
						try {
							// An unknown action name leaves act null, and null is still passed to
							// doAction.
							act = UIMaker.ACTIONS.valueOf(parts[0]);
							if (parts.length > 1)
								param = parts[1];
						} catch (Exception ex) {
						}
						UIMaker.doAction(act, param);
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
				}
				if (e.getEventType() != javax.swing.event.HyperlinkEvent.EventType.ACTIVATED)
					return;
				try {
					if (e.getURL() == null)
						return;

					HyperlinkHover.removehighlight();

					URL theurl = e.getURL();
					// Protocols that begin with http, so https too, go to the desktop browser, and
					// failures are ignored.
					if (theurl.getProtocol().startsWith("http")) {
						try {
							Desktop.getDesktop().browse(theurl.toURI());
							return;
						} catch (Exception ex) {
							return;
						}
					}
					String url = e.getURL().getFile();

					// Paths with this prefix are ignored.
					if (url.startsWith("/346544")) {

						return;
					}
					if (url == null || url.length() == 0)
						return;

					MENU m = null;
					try {
						// The path without its leading slash names a MENU value, so /container
						// shows MENU.container; an unknown name does nothing.
						m = MENU.valueOf(url.substring(1, url.length()));
					} catch (Exception ex) {
					}
					if (m != null) {
						show(m);
						return;
					}

					return;
				} catch (Exception ex) {

				}
				return;
			}
		});

		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Returning true consumes the event. In a text field inside a marked component, only Tab,
		// Ctrl+C and Ctrl+A presses get through, and every other press, release or typed event is
		// consumed. Such fields can therefore be copied from but not edited, while fields outside
		// a marked component are left alone.
		manager.addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(final KeyEvent ke) {
				try {
					if (ke.getSource() instanceof JTextField) {
						Container jcont = (Container) ke.getSource();

						// Walks up the parent chain until it finds a JComponent marked with NOKEY,
						// or runs out of parents.
						while (jcont != null) {
							if (jcont instanceof JComponent) {
								final JComponent jc = (JComponent) jcont;
								if (jc.getClientProperty(NOKEY) != null && jc.getClientProperty(NOKEY).equals(TRUE)) {
									if (ke.getID() == KeyEvent.KEY_PRESSED) {
										switch (ke.getKeyCode()) {
										case KeyEvent.VK_TAB:
											return false;
										case KeyEvent.VK_C:
											if (ke.isControlDown()) {
												return false;
											}
											return true;
										case KeyEvent.VK_A:
											if (ke.isControlDown()) {
												return false;
											}
											return true;
										default:
											return true;
										}
									} else if (ke.getID() == KeyEvent.KEY_RELEASED) {

										return true;
									} else if (ke.getID() == KeyEvent.KEY_TYPED) {

										return true;
									} else {

										return true;
									}
								}
							}
							jcont = jcont.getParent();
						}
						return false;
					} else {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
		});
	}

	public static final void updateContainerUI() {
		show(MENU.container);
		updateMenu();
		ChangeDetect.restart(ContainerStore.getSyncSources());
	}

	private static final void show(final MENU m) {
		// An empty store shows the containerempty page instead of the container list.
		if (m == MENU.container && ContainerStore.size() == 0)
			stats.setText(MENU.containerempty.load());
		else
			stats.setText(m.load());
		// Scrolls the new page back to its top.
		stats.setCaretPosition(0);
	}

	/*******************
	 * 
	 * TRAY NOTIFICATION
	 */

	public static final void notifytray(final String msg) {
		// Runs on the event thread and does nothing when there is no tray icon.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (trayicon != null)
					trayicon.displayMessage("CrococryptMirror:", msg, java.awt.TrayIcon.MessageType.NONE);
			}
		});
	}

	/*
	 * MENU
	 */

	private static final void updateMenu() {
		// A new menu is built so that it lists the current containers.
		if (trayicon != null)
			trayicon.setPopupMenu(menu());
	}

	private static final PopupMenu menu() {

		PopupMenu tray_pop = new PopupMenu();

		MenuItem tray_mi = new MenuItem(T.General_open.val());
		tray_pop.add(tray_mi);
		tray_pop.addSeparator();

		tray_mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				frame.setVisible(true);
				frame.toFront();
				frame.setState(JFrame.NORMAL);
				frame.setExtendedState(JFrame.NORMAL);
			}
		});

		// sync-console
		Menu console = new Menu(T.General_synchronize.val());
		if (ContainerStore.size() > 0) {
			// Each item holds its own Container, so the listener reads it from the clicked item
			// and runs ManualSync.enc for that container.
			for (com.fh.crococryptmirror.datafile.Container c : ContainerStore.getAll()) {
				MyMenuItem tray_fh = new MyMenuItem(c.getSourceString());
				tray_fh.fh_setContainer(c);
				console.add(tray_fh);
				tray_fh.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						ManualSync.enc(frame(), (((MyMenuItem) e.getSource()).fh_getContainer()));
					}
				});
			}
		} else {
			tray_mi = new MenuItem(T.General_empty.val());
			console.add(tray_mi);
			tray_mi.setEnabled(false);
		}

		tray_pop.add(console);
		tray_pop.addSeparator();

		tray_mi = new MenuItem(T.General_quit.val());
		tray_pop.add(tray_mi);

		tray_mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				int ret = JOptionPane.showConfirmDialog(frame, T.Launcher_reallyquit, "CrococryptMirror",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (ret == JOptionPane.OK_OPTION) {
					exit();
				}
			}
		});
		return tray_pop;
	}

	/*
	 * DO NOT ALLOW SELECTION
	 */
	static class MyCaret extends DefaultCaret {
		private static final long serialVersionUID = 1L;

		/**
		 * These empty overrides stop mouse selection, dot moves and caret painting, so the pane
		 * shows no cursor or selection.
		 */
		public void moveDot(int dot) {
		}

		public void mouseClicked(MouseEvent e) {

		}

		public void mouseDragged(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {

		}

		public void mouseReleased(MouseEvent e) {
		}

		public void paint(Graphics g) {
		}
	};

	/**
	 * 
	 * 
	 * 
	 * 
	 * Menu item for CryptoData
	 */

	private static class MyMenuItem extends MenuItem {
		private static final long serialVersionUID = 1L;

		/**
		 * A tray menu item that also carries the Container it syncs, read back by its action
		 * listener.
		 */
		public MyMenuItem(String label) {
			super(label);
		}

		private com.fh.crococryptmirror.datafile.Container ref;

		public void fh_setContainer(final com.fh.crococryptmirror.datafile.Container c) {
			ref = c;
		}

		public com.fh.crococryptmirror.datafile.Container fh_getContainer() {
			return ref;
		}
	}
}
