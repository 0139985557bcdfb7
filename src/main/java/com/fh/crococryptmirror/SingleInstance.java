/*
 * Keeps one running copy by means of a lock file holding a loopback port. check reads the port,
 * connects, and exits if the peer replies with the AVAILABLE number; otherwise it takes over the
 * lock by starting its own listener. Each later connection gets that number and triggers
 * Launcher.front.
 */
package com.fh.crococryptmirror;

import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.StringFileUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JOptionPane;

public class SingleInstance {
  private static File f;
  public static void check(final File f_) throws Exception {
    f = f_;
    if ( !f.exists() ) {
      start(); return;
    }
    int sport = -1;
    String buf = StringFileUtils.readFile(f.getAbsolutePath());
    if ( buf != null && buf.length() > 0 ) {
      try{
        sport = Integer.parseInt(buf);
      }catch (final Exception e) {}
    }
    // An empty or unparsable lock file is treated as stale and removed.
    if ( sport < 0 ) {
      if ( !f.delete() ) {
        JOptionPane.showMessageDialog(null, T.SingleInstance_lockdelerr); System.exit(0);
      }
      start(); return;
    }
    try{
      Socket socket = new Socket(InetAddress.getLoopbackAddress(), sport);
      final String tmp = StringFileUtils.read(socket.getInputStream());
      int ret = 0;
      try{
        ret = Integer.parseInt(tmp);
      }catch (final Exception e) {}
      // A refused connection or any other reply falls through to start, so a lock left by a dead
      // process is overwritten.
      if ( ret == AVAILABLE ) {
        System.exit(0);
      }
    }catch (final Exception e) {}
    start();
  }
  public static void CLOSE () {
    try{
      f.delete();
    }catch (final Exception e) {e.printStackTrace();}
  }
  private static final int AVAILABLE = 191908;
  static ServerSocket ss;
  private static void start() {
    try{
      f.createNewFile();
      f.deleteOnExit();
      // Port 0 lets the OS pick a free port, which is then written to the lock file for the next
      // instance to read.
      ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      StringFileUtils.writeFile(ss.getLocalPort()+"", f.getAbsolutePath());
      new Thread( new Runnable() {
        @Override
        public void run () {
         while ( true ) {
           try {
             final Socket socket = ss.accept(); if ( socket == null ) continue;
             new Thread(new RunSocket(socket)).start();
           }catch (final Exception e) {break;}
         }
        }
      }).start();
    }catch (final Exception e) {
      e.printStackTrace();
    }
  }
  private static class RunSocket implements Runnable {
    private Socket socket;
    public RunSocket(final Socket s) {
      this.socket = s;
    }
    @Override
    public void run () {
      try{
        this.socket.getOutputStream().write((AVAILABLE+"").getBytes());
        socket.getOutputStream().flush();
        this.socket.getOutputStream().close();
        this.socket.close();
      }catch (final Exception e) {e.printStackTrace();}
      Launcher.front();
    }
  }
}
