/*
 * Reverses its parent: error events are forwarded to the listener and then trigger a ping of all
 * dead connections, while close events are ignored.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.srv.ambry.AmbryDeadConnectionPinger;

import javax.sql.ConnectionEvent;

public class AgConnectionErrorEventListener extends AgConnectionCloseEventListener {
 
  public AgConnectionErrorEventListener(AgPooledConnection ac) {
  super(ac);
  // Registers on the wrapper's inner pooled connection when there is one, and otherwise on the
  // wrapper itself.
  m_pooledConn = ac.getPooledConnection();
  if (null == m_pooledConn) m_pooledConn = ac;
  }
  
  public void connectionClosed(ConnectionEvent evt) {
    // Close events are ignored by this listener
  }
  
  public void connectionErrorOccurred(ConnectionEvent evt) {
    if (null == m_listener)
      throw new IllegalStateException();
    m_listener.resourceErrorOccured();

    AmbryDeadConnectionPinger.getDeadConnectionPinger().pingAll();
  }

}
