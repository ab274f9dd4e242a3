/*
 * Base event producer that keeps the server and a holder of registered listeners. Adding, removing
 * and listing listeners are handed to the holder, keyed by class name and database name. When the
 * server's agent debug level is 1 or more, add and remove also print a trace line.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.http.httpd;

public class AgoBusinessObjectProducer implements AgiBusinessObjectEventProducer
   {
   protected ObjectHolder m_listeners = null;
   protected httpd m_server = null;
  
   /** Internal.
    *
    */
   public AgoBusinessObjectProducer(final httpd server, final ObjectHolder oh)
      {
      m_server = server;
      m_listeners = oh;
      }

   /**
    * Returns AgiServer object for current product.
    * @see com.syrorio.srv.busobj.AgiBusinessObjectEventProducer#getAgiServer()
    */
   public AgiServer getAgiServer() {
      // The server object is reached through the httpd session each time it is asked for.
      return m_server.getSession().getAgiServer();
   }

   /**
    * @see com.syrorio.srv.busobj.AgiBusinessObjectEventProducer#addListener(String, String, boolean)
    */
   public void addListener(final String className, final String dbName,
                           final boolean persistent)
      {
      // The trace text is built only when debugging is on.
      if(agentDebug(1))
         dp(getClass().getName()+".addListener("+className+", "+dbName+", "+persistent+")");
      m_listeners.add(className, dbName, persistent);
      }

   /**
    * @see com.syrorio.srv.busobj.AgiBusinessObjectEventProducer#removeListener(String, String)
    * @return true if the listener was found.
    */
   public boolean removeListener(final String className, final String dbname)
      {
      if(agentDebug(1))
         dp(getClass().getName()+".removeListener("+className+", "+dbname+")");
      return m_listeners.remove(className, dbname);
      }

   /**
    * @see com.syrorio.srv.busobj.AgiBusinessObjectEventProducer#listAsMeta(String)
    */
   public AgMetaData listAsMeta(String dbname)
      {
      return m_listeners.listAsMeta(dbname);
      }

   /**
    * With a server debug level of 0, agentDebug(1) is false; with 2, levels 1 and 2 are true.
    */
   public boolean agentDebug(final int level) {
      return m_server.getAgentDebug()>=level;
   }

    /**
     * Prints to standard output, not to the server error log.
     */
    public static void dp(String message) {
      System.out.println(message);
    }

   }
