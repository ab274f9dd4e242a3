/*
 * Passes JCA connection events from one managed connection to the pool's transactional resource
 * listener. activate stores the listener and registers this object with the connection, and
 * deactivate unregisters it. Close and error events are forwarded, local transaction events are
 * not, and close or error events that arrive before activate throw IllegalStateException.
 */
package com.syrorio.srv.connector;

import com.syrorio.srv.resourcepool.trans.AgiResourceEventProducer;
import com.syrorio.srv.resourcepool.trans.AgiTxResourceListener;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

class AgManagedConnectionListener
  implements ConnectionEventListener, AgiResourceEventProducer {
  private ManagedConnection m_mc;
  private AgiTxResourceListener m_listener;

  public AgManagedConnectionListener(ManagedConnection mc) {
    if (null == mc) {
      throw new IllegalArgumentException();
    }
    m_mc = mc;
  }

  /**
   * The listener is stored before registering, since events can arrive as soon as this object is
   * added to the connection.
   */
  public void activate(AgiTxResourceListener listener) {
    if (null == listener) {
      throw new IllegalArgumentException();
    }

    m_listener = listener;
    m_mc.addConnectionEventListener(this);
  }

  /**
   * Throws IllegalStateException unless activate has run first.
   */
  public void deactivate() {
    if (null == m_listener) {
      throw new IllegalStateException();
    }
    m_mc.removeConnectionEventListener(this);
  }

  public void connectionClosed(ConnectionEvent evt)  {
    if (null == m_listener) {
      throw new IllegalStateException();
    }
    m_listener.resourceClosed();
  }
  
  public void connectionErrorOccurred(ConnectionEvent evt)  {
    if (null == m_listener) {
      throw new IllegalStateException();
    }
    m_listener.resourceErrorOccured();
  }
  
  /**
   * Local transaction events are not passed on to the pool listener.
   */
  public void localTransactionStarted(ConnectionEvent evt) {
  }
  
  public void localTransactionCommitted(ConnectionEvent evt) {
  }
  
  public void localTransactionRolledback(ConnectionEvent evt) {
  }
}
