package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.resourcepool.ResourcePoolException;

import javax.transaction.Transaction;

/**
 * Wraps transaction manager's nested exceptions related to enlisting/delisting
 * resources from a transaction.
 * Keeps a reference to the transaction that caused the exception.
 */
public class TransactionManagerException extends ResourcePoolException
{
  /**
   * Transaction involved in the failed enlist or delist; neither constructor checks it, so it may
   * be null.
   */
  private Transaction m_tx;
  
  public TransactionManagerException (Throwable root, Transaction tx)
  {
    super (root);
    m_tx = tx;
  }
  
  public TransactionManagerException (String msg, Transaction tx)
  {
    super (msg);
    m_tx = tx;
  }
  
  public Transaction getTransaction ()
  {
    return m_tx;
  }
}
