/*
 * Runs an external sync helper program over a set of source paths and keeps at most one running
 * instance in a static field. The static block finds the program's path once. start stops any
 * earlier instance, builds the argument list and hands the sync containers to LineParser before
 * launching. stop tears the instance down.
 */
package com.fh.crococryptmirror;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.ui.Resource;

import java.io.File;

public class ChangeDetect {
	
	private static final String EXE="CrococryptSync.exe";
	
	private static Scriptor sc;
	private static String command=null;
	static {
		// The folder of the running code, decoded once by Resource.
		File f=Resource.getWhereami();
		if(f != null){
			f = new File(f , EXE);	
			if(!f.exists() || !f.isFile()){
				try {
					// Falls back to the parent of the code folder. If that folder has no parent,
					// the exception is swallowed and command stays null.
					f = new File(f.getParentFile().getParentFile() , EXE);	
				} catch (Exception e) {}
			}
			if(f.exists() && f.isFile()){
				command = f.getAbsolutePath();
			}
		}
	}

	public static final void start(String[] sources){
			if(sources==null || sources.length==0)
						return;
			
			if(sc != null){
				stop();
			}
			if(command==null){
				System.err.println("No EXE command available");
				return;
			}
			sc = new Scriptor();
			try {
				// The program path comes first, then each source in order; for example, sources
				// {a, b} gives {command, a, b}.
				String[] cmd = new String[sources.length+1];
				cmd[0] = command;
				for (int i=0; i<sources.length; i++) {
					cmd[i+1] = sources[i];
				}	
				LineParser.livecontainer = ContainerStore.getSyncContainers();
				sc.main(cmd);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public static final void stop(){
					if(sc != null){
						sc.exit();
						sc = null;
					}
	}
	
	public static final void restart(String[] sources){
		stop();
		start(sources);
	}
	
	
	public static void mainDEBUG(final String[] args) throws Exception{
		start(args);
		Thread.sleep(20000);
		stop();
	}
}
