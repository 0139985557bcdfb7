/*
 * Starts one Jetty server per Container, bound to localhost, running a WebDAV servlet rooted at
 * the container's base string. The static servers map holds running servers, and prefPorts keeps
 * each container's last bound port across stop. The port comes from prefPorts, else from STARTPORT
 * plus the container's order id. A BindException moves on through the port range.
 */
package com.fh.webdav;

import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.datafile.Container;

import java.net.BindException;
import java.util.HashMap;
import java.util.Iterator;

import net.sf.webdav.WebdavServlet;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class Main{
  public static HashMap<Container,Server> servers=new HashMap<Container,Server>();
  public static HashMap<Container,Integer> prefPorts=new HashMap<Container,Integer>();

  public static void stop(){
    try {
      for(Iterator<Container> iter=servers.keySet().iterator();iter.hasNext();){
        servers.get(iter.next()).stop();
      }
      servers.clear();
    }catch(Exception e) {
      e.printStackTrace(); 
    }
  }

  /**
   * Reads the first connector's port, or returns -1 when the container has no running server.
   */
  private final static int getPort(Container c){
    Server s=servers.get(c);
    if(s==null)return -1;
    return s.getConnectors()[0].getLocalPort();
  }

  private final static int STARTPORT=4230;
  private final static int ENDPORT=4350;
  private static int CURPORT=STARTPORT;

  /**
   * These are per-instance, so recursive retries share them, and a reused Main keeps its last port
   * and try count.
   */
  private int port=-1;
  private int tries=0;

  public int start(Container c) throws Exception{
    int check=getPort(c);
    // A container that is already served gets its existing port back, with no second server.
    if(check>0)return check;

    if(port<=0){
      if(prefPorts.containsKey(c))
        port=prefPorts.get(c);
      if(port<=0)
        port=STARTPORT+ContainerStore.getOrderid(c);
    }
    Server server = new Server(port);
    server.setSendServerVersion(false);
    Context context = new Context (server,"/", Context.SESSIONS);

    HashMap<String,String> hm = new HashMap<String, String>();
    hm.put("rootpath", c.getBaseString());
    hm.put("ResourceHandlerImplementation", PlainViewStore.class.getName());

    ServletHolder servlet = new ServletHolder (new WebdavServlet());
    servlet.setInitParameters(hm);
    context.addServlet (servlet, "/*");

    try{
      server.getConnectors()[0].setHost("localhost");
      server.start();

      servers.put(c, server);
      // Remembers the bound port so a start after stop reuses it first.
      prefPorts.put(c, port);
      return port;
    }catch(Exception e){
      server.stop();
      // port taken: try the next one in the range, wrapping around, until each port was tried once
      if(e instanceof BindException && ++tries<=ENDPORT-STARTPORT+1) {
        // CURPORT is static, so retries and later containers continue from the last tried port.
        CURPORT++;
        if(CURPORT>ENDPORT)
          CURPORT=STARTPORT;
        port=CURPORT;
        return start(c);
      }
      e.printStackTrace();
    }
    // Reached after a non-bind failure or once every port in the range has been tried.
    return -1;
  }
}
