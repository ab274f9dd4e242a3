/*
 * Hands out one shared transaction manager and one shared user transaction that passes every call
 * on to it. The user transaction's begin starts a transaction, then tells each user-transaction
 * listener of the active invocation context, so resources tied to that context can join it. With
 * no active, live context it only begins. When a listener fails, the new transaction is rolled
 * back before the error goes on.
 */
package com.syrorio.srv.trans;

import com.syrorio.jts.core.TransactionManagerImpl;
import com.syrorio.srv.compctx.AgInvocationCtxMgrFactory;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.compctx.AgiUserTxListener;

import java.util.Iterator;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * The server's one transaction manager, and the user transaction that
 * applications get from it. When a user transaction begins, the listeners of the
 * active invocation context hear of it (the pools enlist their connections then).
 */
public class AgTransactionManager {

	private static final TransactionManagerImpl s_tm = new TransactionManagerImpl();
	/**
	 * Holds no state of its own and sends every call to s_tm, so one instance serves all callers.
	 */
	private static final UserTransaction s_utx = new AgUserTransaction();

	private AgTransactionManager() {
	}

	public static TransactionManager getTransactionManager() {
		return s_tm;
	}

	public static UserTransaction getUserTransaction() {
		return s_utx;
	}

	private static class AgUserTransaction implements UserTransaction {

		public void begin() throws NotSupportedException, SystemException {
			s_tm.begin();
			Transaction tx = s_tm.getTransaction();
			AgiInvocationContext ic = AgInvocationCtxMgrFactory.getInvocationContextMgr()
					.getActiveInvocationContext();
			// With no context, or a destroyed one, the transaction stays begun and no listener
			// hears of it.
			if (null == ic || ic.isDestroyed())
				return;
			AgUserTransactionEvent evt = new AgUserTransactionEvent(tx);
			try {
				for (Iterator i = ic.getUserTxListeners(); i.hasNext();)
					((AgiUserTxListener) i.next()).started(evt);
			} catch (SystemException | NotSupportedException | RuntimeException e) {
				// Rolls back the transaction begun above, along with any work that listeners
				// before the failing one enlisted, so a failed begin does not leave it running.
				s_tm.rollback();
				throw e;
			}
		}

		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
				SecurityException, IllegalStateException, SystemException {
			s_tm.commit();
		}

		public void rollback() throws IllegalStateException, SecurityException, SystemException {
			s_tm.rollback();
		}

		public void setRollbackOnly() throws IllegalStateException, SystemException {
			s_tm.setRollbackOnly();
		}

		public int getStatus() throws SystemException {
			return s_tm.getStatus();
		}

		public void setTransactionTimeout(int seconds) throws SystemException {
			s_tm.setTransactionTimeout(seconds);
		}
	}
}
