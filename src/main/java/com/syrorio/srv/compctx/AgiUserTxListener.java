package com.syrorio.srv.compctx;

import com.syrorio.srv.trans.AgUserTransactionEvent;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

/**
 * Custom user transaction listener.
 *
 */
public interface AgiUserTxListener 
{
  /** Called as soon as <code>UserTransaction.begin()</code> is called and
   * after the transaction is started.
   */
  public void started(AgUserTransactionEvent event) throws SystemException, NotSupportedException, IllegalStateException;
}
