package com.syrorio.srv.trans;

import com.syrorio.srv.api.AgiTransactionContext;
import com.syrorio.srv.ejb.AgoEJBContainer;

import javax.transaction.Transaction;

/**
 * The EJB container's context for one transaction, registered as a
 * synchronization on it: when the transaction completes, the container forgets it.
 */
public class AgoTransactionContext implements AgiTransactionContext {

	private Transaction m_tx;
	private AgoEJBContainer m_container;

	public AgoTransactionContext(Transaction tx, AgoEJBContainer container) {
		m_tx = tx;
		m_container = container;
	}

	public void beforeCompletion() {
	}

	public void afterCompletion(int status) {
		m_container.removeTransaction(m_tx);
	}
}
