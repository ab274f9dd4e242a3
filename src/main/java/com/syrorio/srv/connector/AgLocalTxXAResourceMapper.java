/*
 * Presents a managed connection's local transaction as a one-phase XAResource. start fetches and
 * begins a LocalTransaction, then commit or rollback finishes it, and both clear it in finally so
 * the next start can begin a fresh one. ResourceExceptions are rethrown as XAExceptions, and calls
 * must come in the order start, then commit or rollback. The other XA operations do nothing or
 * return fixed answers.
 */
package com.syrorio.srv.connector;

import com.syrorio.jts.api.OnePhaseResource;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class AgLocalTxXAResourceMapper
  implements OnePhaseResource {
  private ManagedConnection m_mc;
  /**
   * Non-null only between a successful start and the commit or rollback that follows it.
   */
  private LocalTransaction m_ltx;
  
  public AgLocalTxXAResourceMapper(ManagedConnection mc) {
    if (mc == null) {
      throw new IllegalArgumentException();
    }
    m_mc = mc;
  }
  
  /**
   * xid and onePhase are ignored. Committing with no started transaction throws XAException, and
   * the field is cleared whether or not the commit succeeds.
   */
  public void commit(Xid xid, boolean onePhase)
    throws XAException {
    try {
      if (m_ltx == null) {
        throw new XAException();
      }
      m_ltx.commit();
    } catch (ResourceException e) {
      throw new XAException(e.getMessage());
    } finally {
      m_ltx = null;
    }
  }
  
  public void end(Xid xid, int flags)
    throws XAException {
  }
  
  public void forget(Xid xid)
    throws XAException {
  }
  
  public int getTransactionTimeout()
    throws XAException {
    return 0;
  }
  
  /**
   * Two mappers count as the same resource manager only when their managed connections are equal.
   */
  public boolean isSameRM(XAResource other)
    throws XAException {
    if (other == null) {
      return false;
    }
    if (other instanceof AgLocalTxXAResourceMapper) {
      AgLocalTxXAResourceMapper otherObj = (AgLocalTxXAResourceMapper)other;
      return otherObj.m_mc.equals(m_mc);
    }
    return false;
  }
  
  /**
   * 0 is XAResource.XA_OK, so every prepare reports success.
   */
  public int prepare(Xid xid)
    throws XAException {
    return 0;
  }
  
  /**
   * There are no in-doubt branches to report, so the result is always an empty array.
   */
  public Xid[] recover(int flag)
    throws XAException {
    return new Xid[0];
  }
  
  public void rollback(Xid xid)
    throws XAException {
    try {
      if (m_ltx == null) {
        throw new XAException();
      }
      m_ltx.rollback();
    } catch (ResourceException e) {
      throw new XAException(e.getMessage());
    } finally {
      m_ltx = null;
    }
  }
  
  public boolean setTransactionTimeout(int seconds)
    throws XAException {
    return false;
  }
  
  /**
   * A second start before commit or rollback throws IllegalStateException. If fetching or
   * beginning the transaction fails, the field is reset so a later start can try again.
   */
  public void start(Xid xid, int flags)
    throws XAException {
    if (m_ltx != null) {
      throw new IllegalStateException();
    }
    try {
      m_ltx = m_mc.getLocalTransaction();
      if (m_ltx == null) {
        throw new XAException();
      }
      m_ltx.begin();
    } catch (ResourceException e) {
      m_ltx = null;
      throw new XAException(e.getMessage());
    }
  }
}
