/*
 * Runs an external command and feeds each line it prints to LineParser in batches. The queue
 * thread reads the process output into a shared set and wakes the worker through the semaphore;
 * the worker waits 5 seconds to gather more lines, then processes the deduplicated set until it is
 * empty. exit stops both threads and the process.
 */
package com.fh.crococryptmirror;

import com.fh.crococryptmirror.utils.U;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

public class Scriptor {
  private Process p;
  private Thread t_queue, t_work;
  private boolean run = true, inwork = false;
  /**
   * Starts with one permit, so the worker's first acquire returns at once.
   */
  private Semaphore sema = new Semaphore(1);
  public void exit () {
    run = false;
    try{
      if ( p != null ) p.destroy();
      p = null;
    }catch (final Exception e) {e.printStackTrace();}
    try{
      t_work = null;
      if ( t_queue != null ) {t_queue.interrupt(); t_queue = null;}
      // Releasing lets a worker blocked in acquire wake, see run false and return.
      this.sema.release();
    }catch (final Exception e) {}
  }
  private HashSet<String> collection = new HashSet<>();
  private HashSet<String> work = new HashSet<>();
  /**
   * Used only when neither console.encoding nor file.encoding starts with cp; a matching value
   * such as cp850 is used upper-cased.
   */
  private static String encoding = "CP1252";
  static {
    String tmp = null;
    tmp = System.getProperty("console.encoding");
    if( tmp!=null && tmp.toLowerCase().startsWith("cp") ) {
      encoding = tmp.toUpperCase();
    }else {
      tmp = System.getProperty("file.encoding");
      if( tmp!=null && tmp.toLowerCase().startsWith("cp") ) {
        encoding = tmp.toUpperCase();
      }
    }
  }
  public void main (final String[] args) throws Exception {
    p = Runtime.getRuntime().exec(args);
    /* WORKER: waits for requests, then collects them for 5s and processes them as a deduplicated batch */
    t_work = new Thread(new Runnable() {
      @Override
      public void run () {
        try{
          while ( run ) {
            if ( collection.size() == 0 ) sema.acquire();
            if ( !run ) return;
            Thread.sleep(5000);
            while ( collection.size() > 0 ) {
              synchronized (collection) {
                work.addAll(collection);
              }
              U.p("Received: "+work.size()+" requests");
              for ( final String item : work ) {
                LineParser.main(item);
              }
              synchronized (collection) {
                // Only lines handled in this batch are removed, so lines added meanwhile start
                // another pass; an identical line arriving mid-batch is removed along with it.
                collection.removeAll(work);
              }
              U.p("Synced: "+work.size()+" requests"); work.clear();
            }
            System.gc();
            inwork = false;
          }
        }catch (final Exception e) {e.printStackTrace();}
      }
    });
    t_work.start();
    /* QUEUER */
    t_queue = new Thread(new Runnable() {
      @Override
      public void run () {
        try{
          final BufferedReader bReader = new BufferedReader(new InputStreamReader(p.getInputStream(), encoding));
          String line = null;
          while ( run ) {
            try{
              line=bReader.readLine();
              if ( line == null ) break;
              synchronized (collection) {
                collection.add(line);
              }
              // inwork makes the queue thread release at most one permit per batch; the worker
              // clears it once the set is drained.
              if ( !inwork ) {inwork = true; sema.release();}
            }catch( final Throwable e2) {e2.printStackTrace(); break;}
          }
        }catch (final Exception e) {e.printStackTrace();}
      }
    });
    t_queue.start();
  }
}
