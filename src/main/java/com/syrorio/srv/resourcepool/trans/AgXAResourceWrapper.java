package com.syrorio.srv.resourcepool.trans;

import com.syrorio.jts.api.OnePhaseResource;
import com.syrorio.srv.rm.AgiRMConnectionFactory;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Wraps an <code>XAResource</code> and handles the illegal state
 * related to enlisting and delisting the same <code>XAResource</code>
 * twice during the same transaction.
 * @see AgXATxResourceFactory#enlistResource (javax.transaction.Transaction, 
 *                                     AgTxResource)
 */
public class AgXAResourceWrapper implements XAResource 
{
  private XAResource m_xares;
  
  private AgiRMConnectionFactory m_cf;
  
  /**
   * True between a successful start and end; m_xid holds the enlisted branch while this is true
   * and is null otherwise.
   */
  private boolean m_isEnlisted = false;
  
  private Xid m_xid;
  
  /**
   * Constructor taking a non one-phase <code>XAResource</code> and its connection factory
   */
  public AgXAResourceWrapper (XAResource xares, AgiRMConnectionFactory cf)
  {
    // Nulls and OnePhaseResource instances are both rejected.
    if (null == xares || xares instanceof OnePhaseResource || null == cf)
      throw new IllegalArgumentException ();
      
    m_xares = xares;
    m_cf = cf;
  }
  
  /**
   * Returns the connection factory of the physical connection
   */
  public AgiRMConnectionFactory getRMConnectionFactory ()
  {
    return m_cf;
  }
  
  /**
   * Provides access to the wrapped XAResource
   */
  protected XAResource getXAResource ()
  {
    return m_xares;
  }
  
  /**
   * Compares the other XAResource wrapper with this one
   * by comparing the wrapped XAResources
   */
  public boolean equals (java.lang.Object other)
  {
    // Requires the exact same class, so a subclass instance never equals a plain wrapper.
    // Connection factories are not compared: wrappers around equal resources are equal.
    if (null != other && getClass() == other.getClass ())
    {
      AgXAResourceWrapper oth = (AgXAResourceWrapper)other;
      return m_xares.equals (oth.m_xares);
    }
    else 
      return false;
  }
  
  /**
   * Uses the hash code of the wrapped resource.
   */
  public int hashCode ()
  {
    // Matches equals: equal wrapped resources give equal hash codes.
    return m_xares.hashCode ();
  }
  
  /**
   * Enlists the resource
   * @param xid the xid of the current transaction branch
   * @param flags one of
   * <ul>
   * <li>XAResource.TMNOFLAGS
   * <li>XAResource.TMJOIN
   * <li>XAResource.TMRESUME
   * </ul>
   * @exception XAException 
   * <ul>an error has occurred. The possible exceptions are XA_RB*, XAER_RMFAIL,
   * XAER_DUPID, or XAER_OUTSIDE.<br>
   * <li>the resource is already enlisted - this exception is not declared in 
   * javax.transaction.xa.XAResource.
   * </ul>
   */
  public void start(Xid xid, int flags) throws XAException 
  {
    if (m_isEnlisted)
    {
      // A second start before end fails without reaching the wrapped resource; the message carries
      // both the enlisted xid and the new one.
      throw new XAException (TxPoolRsrc.getIC().buildMessage (TxPoolRsrc.INTERNAL_ERR_XAPROTO_ENLIST,
         m_xid.toString (), xid.toString ()));
    }
    // State changes only after the wrapped start returns, so a failed start leaves the wrapper not
    // enlisted.
    m_xares.start (xid, flags);
    m_xid = xid;
    m_isEnlisted = true;
  }

  /**
   * Delists the resource
   * @param xid the xid of the current transaction branch
   * @param flags one of
   * <ul>
   * <li>XAResource.TMSUCCESS
   * <li>XAResource.TMFAIL
   * <li>XAResource.TMSUSPEND
   * </ul>
   * @exception XAException 
   * <ul>an error has occurred. The possible exceptions are XA_RB*, XAER_RMFAIL,
   * XAER_DUPID, or XAER_OUTSIDE.<br>
   * <li>the resource is not enlisted - this exception is not declared 
   * in javax.transaction.xa.XAResource.
   * </ul>
   */
  public void end(Xid xid, int flags) throws XAException 
  {
    // An end without a prior start fails here without calling the wrapped resource.
    if (!m_isEnlisted)
      throw new XAException (TxPoolRsrc.getIC().buildMessage (TxPoolRsrc.INTERNAL_ERR_XAPROTO_DELIST,
         xid.toString (), null));
    
    // If the wrapped end throws, the wrapper stays enlisted with its old xid, unless the code is
    // one of XA_RB*: the branch is then ended (and rolled back or marked so) all the same.
    try
    {
      m_xares.end (xid, flags);
    }
    catch (XAException e)
    {
      if (e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND)
      {
        m_xid = null;
        m_isEnlisted = false;
      }
      throw e;
    }
    m_xid = null;
    m_isEnlisted = false;
  }

  /**
   * Forwards the call to the wrapped XAResource
   * @see XAResource#commit
   */
  public void commit(Xid xid, boolean onePhase) throws XAException {
    m_xares.commit (xid, onePhase);
  }

  /**
   * Forwards the call to the wrapped XAResource
   * @see XAResource#rollback
   */
  public void rollback(Xid xid) throws XAException {
    m_xares.rollback (xid);
  }

  /**
   * Forwards the call to the wrapped XAResource
   * @see XAResource#forget
   */
  public void forget(Xid xid) throws XAException {
    m_xares.forget (xid);
  }
  
  /**
   * Forwards the call to the wrapped XAResource
   * @see XAResource#getTransactionTimeout
   */
  public int getTransactionTimeout() throws XAException {
    return m_xares.getTransactionTimeout ();
  }

  /**
   * Forwards the call to the wrapped XAResource
   * @see XAResource#setTransactionTimeout
   */
  public boolean setTransactionTimeout(int seconds) throws XAException {
    return m_xares.setTransactionTimeout (seconds);
  }
  
  /**
   * Forwards the call to the wrapped XAResource
   * @see XAResource#isSameRM
   */
  public boolean isSameRM(XAResource other) throws XAException {
    // Unwraps another wrapper so the two underlying resources are compared, not a wrapper against
    // a raw resource.
    XAResource xares = null;
    if (other instanceof AgXAResourceWrapper)
      xares = ((AgXAResourceWrapper)other).m_xares;
    else 
      xares = other;
    
    return m_xares.isSameRM (xares);
  }

  /**
   * Forwards the call to the wrapped XAResource
   * @see XAResource#prepare
   */
  public int prepare(Xid xid) throws XAException {
    return m_xares.prepare (xid);
  }

  /**
   * Forwards the call to the wrapped XAResource
   * @see XAResource#recover
   */
  public Xid[] recover(int flag) throws XAException {
    return m_xares.recover (flag);
  }
  
  public String toString ()
  {
    return "XAResource wrapper for " + m_xares + ", connection factory " + m_cf;
  }
  
}
