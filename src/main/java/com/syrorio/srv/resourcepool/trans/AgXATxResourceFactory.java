package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.resourcepool.AgiPoolManager;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Factory for XA transactional resources.
 * @see AgXAResourceWrapper
 */
public class AgXATxResourceFactory extends AgTxResourceFactory {
  
  public AgXATxResourceFactory(AgiPoolManager poolManager) {
    super (poolManager);
  }

  public AgiTxResourceListener getTxResourceListener (AgTxResource resource)
  {
    // Each call builds a new XA listener that shares this factory's transaction resource cache.
    AgiTxResourceListener listener = new AgXATxResourceListener (resource, m_txResourceCache);
    return listener;
  }
  
  /**
   * Enlists the resource with the tm.
   * If the resource is sharable, adds it to the <code>AgTxResourceCache</code>
   */
  protected void enlistResource (Transaction tx, AgTxResource resource)
    throws SystemException, RollbackException, IllegalStateException
  {
    if (null != tx && null != resource)
    {
      // The resource is cached only after the enlist succeeds; a failed enlist throws before add.
      // Non-shareable resources are never cached.
      m_poolTxManager.enlistResource (tx, resource);
      if (resource.isShareable())
        m_txResourceCache.add (resource);
    }
    else
      throw new IllegalArgumentException();
  }

}
