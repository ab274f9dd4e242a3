package com.syrorio.srv.api;

import javax.transaction.Synchronization;

/**
 * The EJB container's state for one transaction; it hears the transaction's completion.
 */
public interface AgiTransactionContext extends Synchronization
{
}
