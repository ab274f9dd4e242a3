package com.syrorio.srv.resourcepool.trans;

import javax.transaction.xa.XAResource;

/**
 * Controls the lifecycle of a transactional resource. A 
 * transactional resource should be closed only if it is not 
 * in a transaction and if it is not shared by multiple
 * nontransactional contexts.<p>
 * Note that a transactional resource cannot be shared among
 * transactions.<p>
 * Transactional resources that are not sharable are closed
 * when this listener is notified of their closing.
 * @see AgNonTxResourceListener
 */
public class AgTxResourceListener extends AgNonTxResourceListener 
{
  
  /**
   * Cache the resource is removed from on release, before it is delisted.
   */
  protected final AgTxResourceCache m_txResourceCache;
  
  private AgPoolTransactionManager m_poolTxManager;
  
  AgTxResourceListener (AgTxResource resource, AgTxResourceCache txResourceCache)
  {
    super (resource);
    m_txResourceCache = txResourceCache;
    m_poolTxManager = AgPoolTransactionManager.getPoolTransactionManager ();
  }
  
  /**
   * Closeable only while no transaction is attached. A non-shareable resource is then always
   * closeable, and a shareable one only when its reference count has dropped to zero.
   */
  protected boolean isCloseable ()
  {
    // if resource is in a transaction - it should not be closed
    boolean isCloseable = false;
    if (null == m_resource.getTransaction())
    {
      if (m_resource.isShareable ())
        isCloseable = !m_resource.isReferenced ();
      else 
        isCloseable = true;
    }
    return isCloseable;
  }
  
  /**
   * Same transaction rule as isCloseable, but a shareable resource is judged by whether it is in
   * several contexts rather than by its reference count.
   */
  protected boolean isReclaimable ()
  {
    boolean isReclaimable = false;
    if (null == m_resource.getTransaction())
    {
      if (m_resource.isShareable ())
        isReclaimable = !m_resource.isInMultipleContexts ();
      else
        isReclaimable = true;
    }
    return isReclaimable;
  }

  
  /**
   * Removes this resource from the cache, delists it from the transaction
   * and notifies that it was closed or that an error occurred.
   * @param txflag transaction stop flag<br>
   * One of {@link javax.transaction.xa.XAResource#TMSUCCESS} or<br>
   * {@link javax.transaction.xa.XAResource#TMFAIL}<br>
   */
  private void releaseResource (int txflag)
  {
    // Cleared first so any later close, error or context event returns early and the resource is
    // released at most once.
    m_isActive = false;
    // first remove from the cache, only then delist the resource
    m_txResourceCache.remove (m_resource);
    boolean delisted = delistResource (txflag);
    if (txflag != XAResource.TMFAIL && delisted)
			super.notifyClosed ();
		else 
      // do not close the resource, free it from the user
			super.notifyErrorOccured ();
  }
  
  /**
   * Calls delist and notifies that the resource was closed
   */
  public synchronized void resourceClosed ()
  {
    // if already closed - exit
    if (!m_isActive)
      return;
    
    // first remove a reference
    if ( m_resource.isReferenced())
      m_resource.decRefCount();
    
		// check if need to release resource
		if (isCloseable ())
		  releaseResource (XAResource.TMSUCCESS);
  }
  
  /**
   * Delists the resource with the failure flag so that
   * the transaction is rolled back
   */
  public synchronized void resourceErrorOccured ()
  {
    // if already closed - exit
    if (!m_isActive)
      return;

    // No closeable check here: an error always releases the resource, whatever its sharing or
    // reference state.
    releaseResource (XAResource.TMFAIL);
  }
  
  /**
   * Called when the resource should be made free
   * Unlinks it from the pool - only if not in a transaction
   * and not shared by any other contexts
   */
  public synchronized void invocationContextDestroyed()
  {
    // if already closed - exit
    if (!m_isActive)
      return;

		// Unlike resourceClosed, no reference is dropped here; only context sharing decides.
		if (isReclaimable ())
		  releaseResource (XAResource.TMSUCCESS);
  }
  
  /**
   * Delists the transactional resource from the transaction
   * @param flag
   * One of {@link javax.transaction.xa.XAResource#TMSUCCESS} or
   * {@link javax.transaction.xa.XAResource#TMFAIL}
   * @return false if delisting failed
   */
  protected final boolean delistResource (int flag)
  {
    // Every delist failure is returned so releaseResource reports it as an error rather than
    // as closed.
    try
    {
			m_poolTxManager.delistResource (m_resource, flag);		
      return true;
    }
    catch (Throwable e) 
    {
      return false;
    }
  }
  
  
}
