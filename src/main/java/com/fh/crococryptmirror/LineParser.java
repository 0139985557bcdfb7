/*
 * Turns one event line from an external watcher into a mirror action on the matching encrypted
 * containers. main splits the line into folder, name and event code, drops quick repeats of copy
 * events, and calls doer with a copy, create or delete operation. doer writes or removes the data
 * file in each container it can claim.
 */
package com.fh.crococryptmirror;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.datafile.DataFile;
import com.fh.crococryptmirror.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class LineParser {
  public static ArrayList<Container> livecontainer;
  static File renamedFile = null;
  static File lastFile = null;

  public static void main (String line) {
    try {
      if ( line == null || line.length()==0 ) return;
      // The delimiter is quoted literally, so "C:\d|||???|||a.txt|||???|||4" splits into ["C:\d",
      // "a.txt", "4"]; any other number of parts is ignored.
      String[] tmps = line.split("\\Q|||???|||\\E");
      if ( tmps.length != 3) return;
      File tmp = new File(tmps[0], tmps[1]);
      // repeated events for the same path within 250 ms are ignored
      if ( "4".equals(tmps[2]) )  {
        if ( tmp.isDirectory() || !tmp.exists()) {
          return;
        }
        // Codes 4 and 1 share last and lastTime, and these only move when an event passes, so
        // events for one path at 1000, 1200 and 1300 ms run, drop, run.
        if ( tmp.getAbsolutePath().equals(last) && (System.currentTimeMillis()-lastTime)<250L ) return;
        lastTime = System.currentTimeMillis(); last = tmp.getAbsolutePath();
        doer(tmp, OP.cpy);
      } else if ("1".equals(tmps[2])) {
        if ( tmp.getAbsolutePath().equals(last) && (System.currentTimeMillis()-lastTime)<250L ) return;
        lastTime = System.currentTimeMillis(); last = tmp.getAbsolutePath();
        doer(tmp, OP.cpy);
      } else if ("2".equals(tmps[2])) {
        doer(tmp, OP.del);
      } else if ("6".equals(tmps[2])) {
        doer(tmp, OP.del);
      } else if ("8".equals(tmps[2])) {
        doer(tmp, OP.crt);
      }
    }catch (Exception e) {e.printStackTrace();}
  }



  static String last=""; static long lastTime=0L;
  private static Utils utils = new Utils();
  private static void doer(File plain, OP op) {
    final String s_plain_file = plain.getAbsolutePath();
    String s_plain_folder = null;
    // A file maps to its parent folder, while a directory or a path that no longer exists is used
    // as its own folder, as happens on deletes.
    if ( plain.isFile() ) s_plain_folder = plain.getParent();
    else {
      s_plain_folder = s_plain_file;
    }
    final HashMap<String, String> hm_clearToenc = new HashMap<>();
    for ( final Container bcontainer : ContainerStore.getContainersFromSource(livecontainer, s_plain_folder)) {

      // Containers whose semaphore can't be taken are skipped; for each one taken, the finally
      // below releases it and empties hm_clearToenc, even after continue.
      if ( !bcontainer.semaSet() ) continue;

      try {
        switch (op) {
          case cpy:
          case crt:
            if ( plain.exists() == false || Utils.isJunction(plain) ) continue;
            File df = DataFile.findOcreate2(s_plain_file, s_plain_folder, bcontainer, hm_clearToenc, utils);
            // findOcreate2 gives null on failure, a directory, or the data file; in the last two
            // cases the folder's encrypted location is recorded once.
            if ( df == null ) {
              System.err.println("SYNCERROR at "+s_plain_file);
              break;
            }else if ( df.isDirectory() && df.exists()) {
              if ( !hm_clearToenc.containsKey(s_plain_folder) ) {
                hm_clearToenc.put(s_plain_folder, df.getAbsolutePath());
              }
              break;
            } else {
              if ( !hm_clearToenc.containsKey(s_plain_folder) ) {
                hm_clearToenc.put(s_plain_folder, df.getParent());
              }
            }
            FileInputStream fis = null;
            int att = 2;
            // the source may still be locked by the writer; retry once after a short pause
            while ( att>0 ) {
              try{fis = new FileInputStream(plain); if ( fis!=null ) break;}catch (Exception e) {--att; Thread.sleep(200);}
            }
            if ( fis == null ) {
              // Files of 10485760 bytes or more that can't be opened are skipped without a
              // message.
              if ( plain.length() < 10485760L)
                System.err.println("SYNCERROR2 at "+s_plain_file);
            } else {
              try { fis.close(); } catch (Exception e) {}
              DataFile df_mod = null;
              if (df.length() > 0L) {
                try {
                  df_mod = DataFile.read2(bcontainer, df);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
              // Writes when the data file is empty, unreadable, or its header's size or modified
              // time differs from the plain file, then deletes a result of 10 bytes or less.
              if ( df_mod == null || df_mod.h.getSize() != plain.length() || df_mod.h.getModified() != plain.lastModified()) {
                try {
                  if ( DataFile.write(bcontainer, plain, df, true, utils, null) == null )
                    System.err.println("SYNCERROR3 at "+s_plain_file);
	            } catch (Exception e) {e.printStackTrace();}
	            try {
	              if ( df!=null && df.length() <= 10L ) df.delete();
	            }catch (final Exception e) {e.printStackTrace();}
              }else break;
            }
            break;
          case del:
            DataFile df_del = DataFile.find(s_plain_file, bcontainer);
            if (df_del != null) {
              // A directory entry removes the whole folder holding its data file; a file entry
              // removes only that data file.
              if (df_del.h.isDir()) {
                Utils.deltree(df_del.f.getParentFile().toPath());
              } else {
                df_del.f.delete();
              }
            }
            break;
        }
      }catch (final Exception e) {e.printStackTrace();}finally{ bcontainer.semaClear(); hm_clearToenc.clear();}
    }
  }

  enum OP { cpy, crt, del}
}
