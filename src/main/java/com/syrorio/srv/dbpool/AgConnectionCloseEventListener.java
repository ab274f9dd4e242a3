/*
 * Forwards close events from one pooled connection to a transactional resource listener and drops
 * error events. activate stores the listener and registers on the connection, and deactivate
 * unregisters it.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.srv.resourcepool.trans.AgiResourceEventProducer;
import com.syrorio.srv.resourcepool.trans.AgiTxResourceListener;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public class AgConnectionCloseEventListener implements ConnectionEventListener,
   AgiResourceEventProducer {
 
  protected PooledConnection m_pooledConn;
  protected AgiTxResourceListener m_listener;
  
  public AgConnectionCloseEventListener(AgPooledConnection ac) {
  super();
  if (null == ac)
    throw new IllegalArgumentException();
  m_pooledConn = ac;
  }
  
  public void connectionClosed(ConnectionEvent evt) {
    // A close event that arrives before activate has set a listener is treated as a state error.
    if (null == m_listener)
      throw new IllegalStateException();
    m_listener.resourceClosed();
  }
  
  public void connectionErrorOccurred(ConnectionEvent evt) {
    // Error events are ignored by this listener
  }
  
  public void activate(AgiTxResourceListener lsnr) {
    if (null == lsnr)
      throw new IllegalArgumentException();
    
    m_listener = lsnr;
    // The listener is stored before registering, so an event that arrives right after registration
    // finds it set.
    m_pooledConn.addConnectionEventListener(this);
  }
  
  public void deactivate() {
    // Deactivating keeps the listener reference and only stops further events. Calling this before
    // any activate is a state error.
    if (null == m_listener)
      throw new IllegalStateException();
    
    m_pooledConn.removeConnectionEventListener(this);
  }

}
