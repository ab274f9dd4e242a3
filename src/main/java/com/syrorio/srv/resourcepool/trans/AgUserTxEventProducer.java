package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.compctx.AgiUserTxListener;
import com.syrorio.srv.trans.AgUserTransactionEvent;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Enlists the transactional resource when the
 * {@link #started(AgUserTransactionEvent)} event
 * reports that a user transaction was started.
 * @see AgiUserTxListener
 */
class AgUserTxEventProducer implements AgiResourceEventProducer, AgiUserTxListener 
{
  private AgTxResource m_resource;
  
  private AgTxResourceFactory m_txFactory;
  
  private AgiInvocationContext m_ic;
  
  AgUserTxEventProducer (AgTxResource resource, AgTxResourceFactory txFactory, AgiInvocationContext ic)
  {
    // All three are required; a null fails at construction rather than on the first event.
    if (null == resource || null == txFactory || null == ic)
      throw new IllegalArgumentException ();
      
    m_resource = resource;
    m_txFactory = txFactory;
    m_ic = ic;
  }
  
  /**
   * Activates the event producer 
	 * @exception IllegalStateException if invocation context not available 
   */
  public void activate (AgiTxResourceListener unused)
  {
    // the tx listener is not needed here
		// check if the invocation is still available
		if (m_ic.isDestroyed ())
		  throw new IllegalStateException ();

    // Registers for user transaction events; deactivate undoes this only while the context is
    // still alive.
    m_ic.addUserTxListener (this);
  }
  
  public void deactivate ()
  {
		// check if the invocation is still available
		if (!m_ic.isDestroyed())
      m_ic.removeUserTxListener (this);
  }
  
  /**
   * Enlists the resource in the just started transaction
   */
  public void started (AgUserTransactionEvent evt) throws SystemException, NotSupportedException, IllegalStateException
  {
    // The event source is the transaction that was just started.
    Transaction tx = (Transaction)evt.getSource ();
    try 
    {
      m_txFactory.enlistResource (tx, m_resource);
    }
    catch (RollbackException e)
    {
      // A rollback during enlistment is reported as IllegalStateException, which started declares.
      throw new IllegalStateException (TxPoolRsrc.getString(TxPoolRsrc.UTX_START_ROLLBACK_ONLY));
    }
  }
    
}
