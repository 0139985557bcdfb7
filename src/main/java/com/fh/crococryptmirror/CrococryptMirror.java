/*
 * Program entry point: reads the /fh and /pw options, waits on a lock file in the data folder,
 * then either unlocks the existing key file with a password or shows the first-run intro. After a
 * successful unlock, start sets up the container store, starts change detection on the sync
 * sources and opens the main window. EXIT releases the single-instance lock, stops
 * com.fh.webdav.Main and change detection, and logs out of CryptoCentral. The static block runs
 * INIT and registers a shutdown hook that stops change detection.
 */
package com.fh.crococryptmirror;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.crypto.PWTrigger;
import com.fh.crococryptmirror.crypto.StringResult;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.webdav.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.UIManager;

public class CrococryptMirror {

	private static boolean INIT=false;
	
	public static boolean FHMODE=false;

	public static Container c;
	
	static{
		//start
		INIT();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
			final public void run(){//run in shuttingdown program
				try {
					ChangeDetect.stop();
				} catch (Exception e) {}
			}
		}));
	}
	
	public static final void INIT(){
		// The flag makes repeated calls from Intro and Launcher set the look and feel only once.
		if(INIT)
				return;
		INIT=true;
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/*
	 * MAIN
	 */
	public static void main(String[] args) throws Exception{
		
				String pw=null;
				//System params
				if(args!=null && args.length>0){		
						ArrayList<String> opt=new ArrayList<String>();
						Collections.addAll(opt, args);
						if(opt.contains("/fh") || opt.contains("/FH")){
								CrococryptMirror.FHMODE=true;
								System.out.println("Running in fh mode");
						}
						// The argument after /pw becomes the password, so {"/pw","x"} gives "x"; a
						// trailing /pw with no value leaves pw null and the dialog asks instead.
						int i=opt.indexOf("/pw");
						if(i<0) i=opt.indexOf("/PW");
						if(i>=0 && i<opt.size()-1){
							pw=opt.get(i+1);
						}
						args=null;
				}
				
				//wait for lock
				SingleInstance.check(new File(Resource.getDatafolder(), ".lock"));
				
				// Without a key file no password exists yet, so the intro is shown to create one.
				if(Resource.getKeyfile().exists()){
								
						if(pw == null){
								// A wrong password opens the dialog again, and a null result
								// exits.
								PWTrigger.main(new StringResult(){
										public void receive(char[] ret){
											if(ret == null){
												EXIT();
												System.exit(0);
											}
											else if(!CryptoCentral.loadpw(ret)){
												PWTrigger.main(this);
											}
											else{
												try {
													start(false);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
								});
						}
						else{
									if(CryptoCentral.loadpw(pw.toCharArray())){
											pw="########";
											pw="";
											pw=null;
											start(false);				
									}
									else{
										pw="########";
										pw="";
										pw=null;
										EXIT();
										System.exit(0);
									}				
						}
				}
				else{
							Intro.main(null);
				}
	}
	
	/**
	 * showup forces the window visible, and portable mode shows it too; otherwise it starts hidden
	 * in the tray.
	 */
	public static final void start(final boolean showup) throws Exception{
			ContainerStore.init();
				
			//start change detection
			ChangeDetect.start(ContainerStore.getSyncSources());
			
			//start ui
			Launcher.main(showup || Resource.isPortable());
				
	}
	
	public static final void EXIT(){
		SingleInstance.CLOSE();
		Main.stop();
		ChangeDetect.stop();
		CryptoCentral.logout();
		System.runFinalization();
	}
}
