/*
 * Keeps a TransactionImpl per thread in a ThreadLocal: begin creates and binds one, commit and
 * rollback unbind it before completing it, and suspend and resume move it between threads. The
 * timeout comes from the thread's own setting, else from the manageable's TransactionTimeout
 * property. Transactions report back through count and trace, which update the manageable's
 * counters and print only when DebugModes is set.
 */
package com.syrorio.jts.core;

import com.syrorio.jbroker.api.admin.ManageableBase;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The server's transaction manager: associates one transaction at a time with a
 * thread and completes it over its enlisted XA resources (see TransactionImpl).
 * Its settings and counters are the properties of its manageable.
 */
public class TransactionManagerImpl implements TransactionManager {

	/**
	 * The thread's current transaction, null when it has none.
	 */
	private final ThreadLocal m_current = new ThreadLocal();
	/**
	 * Per-thread timeout in seconds, null to use the manageable's TransactionTimeout.
	 */
	private final ThreadLocal m_timeout = new ThreadLocal();
	private final ManageableBase m_manageable = new ManageableBase();

	public TransactionManagerImpl() {
		m_manageable.setProperty("ServiceID", "TransactionService");
		m_manageable.setProperty("TransactionTimeout", Integer.valueOf(0));
		m_manageable.setProperty("DebugModes", "");
		// The recovery log settings are kept for the admin; this manager writes no log.
		m_manageable.setProperty("LogType", "none");
		m_manageable.setProperty("LogDirectory", "");
		m_manageable.setProperty("LogFileMaxSize", Integer.valueOf(0));
		m_manageable.setProperty("LogFilePreAlloc", Boolean.FALSE);
		m_manageable.setProperty("RecoveryWorkerThreads", Integer.valueOf(1));
		m_manageable.setProperty("RecoveryResourceRetryMinutes", Integer.valueOf(0));
		String[] counters = { "TransactionsTotal", "TransactionsCommitted", "TransactionsRolledback",
				"TransactionsTimedOut", "ForeignTransactionsTotal", "ForeignTransactionsActive" };
		// Counters start as Long values, which count needs since it casts each value to Long.
		for (int i = 0; i < counters.length; i++)
			m_manageable.setProperty(counters[i], Long.valueOf(0));
	}

	/** The settings (TransactionTimeout in seconds, 0 for none) and counters of this manager. */
	public ManageableBase getManageable() {
		return m_manageable;
	}

	void count(String counter) {
		// Locking the manageable makes reading and bumping a counter one step, so transactions
		// completing at once lose no counts.
		synchronized (m_manageable) {
			long n = ((Long) m_manageable.getProperty(counter)).longValue();
			m_manageable.setProperty(counter, Long.valueOf(n + 1));
		}
	}

	void trace(String msg) {
		Object modes = m_manageable.getProperty("DebugModes");
		// Traces print only when DebugModes is non-empty; the empty string set at construction
		// keeps them off.
		if (null != modes && modes.toString().length() > 0)
			System.out.println("jts: " + msg);
	}

	public void begin() throws NotSupportedException, SystemException {
		// A thread holds one transaction at a time; a second begin fails instead of nesting.
		if (null != m_current.get())
			throw new NotSupportedException("nested transactions are not supported");
		Integer timeout = (Integer) m_timeout.get();
		if (null == timeout)
			timeout = (Integer) m_manageable.getProperty("TransactionTimeout");
		TransactionImpl tx = new TransactionImpl(this, timeout.intValue());
		count("TransactionsTotal");
		m_current.set(tx);
		trace("begin " + tx);
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
			SecurityException, IllegalStateException, SystemException {
		TransactionImpl tx = current();
		// Unbound before completion, so the thread has no transaction afterwards even when commit
		// throws.
		m_current.set(null);
		tx.commit();
	}

	public void rollback() throws IllegalStateException, SecurityException, SystemException {
		TransactionImpl tx = current();
		m_current.set(null);
		tx.rollback();
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException {
		current().setRollbackOnly();
	}

	public int getStatus() throws SystemException {
		Transaction tx = getTransaction();
		return null == tx ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
	}

	public Transaction getTransaction() throws SystemException {
		return (Transaction) m_current.get();
	}

	public void setTransactionTimeout(int seconds) throws SystemException {
		if (seconds < 0)
			throw new SystemException("negative timeout");
		// Zero returns the thread to the manageable's default rather than meaning no timeout.
		m_timeout.set(0 == seconds ? null : Integer.valueOf(seconds));
	}

	public Transaction suspend() throws SystemException {
		Transaction tx = getTransaction();
		// Returns null when the thread had none; the transaction stays as it is and may be resumed
		// on any thread.
		m_current.set(null);
		return tx;
	}

	public void resume(Transaction tx) throws InvalidTransactionException, IllegalStateException,
			SystemException {
		if (null != m_current.get())
			throw new IllegalStateException("thread already has a transaction");
		// Only this manager's transactions are accepted; null fails here too.
		if (!(tx instanceof TransactionImpl))
			throw new InvalidTransactionException();
		m_current.set(tx);
	}

	private TransactionImpl current() {
		TransactionImpl tx = (TransactionImpl) m_current.get();
		// Calls made without a current transaction get IllegalStateException.
		if (null == tx)
			throw new IllegalStateException("no transaction");
		return tx;
	}
}
