/*
 * Runs one global transaction over XA resources: enlistResource and delistResource start and end
 * one branch per resource, and commit or rollback first ends every branch still started, then
 * completes them all. Status, branches and synchronizations are shared state guarded by the
 * object's lock; commit runs the beforeCompletion callbacks outside that lock and the rest inside
 * it. Every path to completion ends in finish, which records the final status, bumps the manager's
 * counters and tells each synchronization.
 */
package com.syrorio.jts.core;

import com.syrorio.jts.api.OnePhaseResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A transaction over XA resources. Each enlisted resource gets its own branch.
 * Commit runs two phases when more than one resource takes part: all two-phase
 * resources prepare, then the one OnePhaseResource (if any) commits, then the
 * prepared ones commit; a failure before that point rolls everything back. A
 * single resource commits in one phase.
 */
class TransactionImpl implements Transaction {

	/**
	 * Format id put in every Xid made here; equals only matches Xids that carry it.
	 */
	private static final int FORMAT_ID = 0x4a54;
	/**
	 * Last id handed out, shared by all transactions and guarded by the class lock so that ids
	 * keep rising.
	 */
	private static long s_lastId;

	private final TransactionManagerImpl m_tm;
	private final byte[] m_gtrid;
	private final long m_deadline;
	private int m_status = Status.STATUS_ACTIVE;
	/**
	 * Branches in enlist order; an index plus one is the branch number used in the Xid and in
	 * rollback traces.
	 */
	private final List m_branches = new ArrayList();
	private final List m_syncs = new ArrayList();

	/** One enlisted resource with its branch id and whether it is started (associated). */
	private static class Branch {
		XAResource res;
		XidImpl xid;
		boolean started;
		boolean suspended;
		boolean readOnly;
	}

	/**
	 * Branch id: the transaction's gtrid plus a two-byte big-endian branch number.
	 */
	private static class XidImpl implements Xid {
		private final byte[] m_gtrid;
		private final byte[] m_bqual;

		XidImpl(byte[] gtrid, int branch) {
			m_gtrid = gtrid;
			// Only the low 16 bits of the number are kept, e.g. branch 1 gives {0, 1} and branch
			// 258 gives {1, 2}.
			m_bqual = new byte[] { (byte) (branch >> 8), (byte) branch };
		}

		public int getFormatId() {
			return FORMAT_ID;
		}

		public byte[] getGlobalTransactionId() {
			// Copies are handed out so callers cannot change the ids held here.
			return m_gtrid.clone();
		}

		public byte[] getBranchQualifier() {
			return m_bqual.clone();
		}

		public boolean equals(Object o) {
			// Compares by content with any Xid, not only this class, so an Xid that a resource
			// gives back still matches; hashCode uses the same two arrays.
			return o instanceof Xid && ((Xid) o).getFormatId() == FORMAT_ID
					&& Arrays.equals(m_gtrid, ((Xid) o).getGlobalTransactionId())
					&& Arrays.equals(m_bqual, ((Xid) o).getBranchQualifier());
		}

		public int hashCode() {
			return Arrays.hashCode(m_gtrid) * 31 + Arrays.hashCode(m_bqual);
		}
	}

	TransactionImpl(TransactionManagerImpl tm, int timeoutSeconds) {
		m_tm = tm;
		long id;
		synchronized (TransactionImpl.class) {
			// Current time in milliseconds times 1000, forced strictly above the last id: two
			// calls within the same 5 ms give 5000 then 5001, and a clock that goes back still
			// yields a larger id.
			id = Math.max(System.currentTimeMillis() * 1000, s_lastId + 1);
			s_lastId = id;
		}
		// gtrid is the id in hex, then "@" and the manager's identity hash in hex, as bytes in the
		// platform charset.
		m_gtrid = (Long.toHexString(id) + "@" + Integer.toHexString(System.identityHashCode(tm))).getBytes();
		// A 30-second timeout gives now plus 30000 ms; zero or a negative timeout gives 0, which
		// means no deadline.
		m_deadline = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0;
	}

	public synchronized int getStatus() {
		return m_status;
	}

	public synchronized void setRollbackOnly() {
		// Marking again once marked is allowed, but not after commit or rollback has begun.
		if (m_status != Status.STATUS_ACTIVE && m_status != Status.STATUS_MARKED_ROLLBACK)
			throw new IllegalStateException("transaction is completing");
		m_status = Status.STATUS_MARKED_ROLLBACK;
	}

	public synchronized boolean enlistResource(XAResource res) throws RollbackException,
			IllegalStateException, SystemException {
		if (m_status == Status.STATUS_MARKED_ROLLBACK)
			throw new RollbackException("transaction is marked for rollback");
		if (m_status != Status.STATUS_ACTIVE)
			throw new IllegalStateException("transaction is not active");
		// Resources are matched by identity, so two distinct objects always get separate branches.
		Branch b = find(res);
		// Already associated: start is not called a second time.
		if (null != b && b.started)
			return true;
		// A known branch that was ended before is resumed if it was suspended, else joined.
		int flag = null != b && b.suspended ? XAResource.TMRESUME : XAResource.TMJOIN;
		if (null == b) {
			// At most one one-phase resource, since commit can give only one resource the last
			// word.
			if (res instanceof OnePhaseResource && null != onePhaseBranch())
				throw new IllegalStateException("a transaction takes only one one-phase resource");
			b = new Branch();
			b.res = res;
			// Branch numbers count from 1.
			b.xid = new XidImpl(m_gtrid, m_branches.size() + 1);
			m_branches.add(b);
			flag = XAResource.TMNOFLAGS;
		}
		try {
			b.res.start(b.xid, flag);
		} catch (XAException e) {
			// A new branch whose start failed is dropped, so commit never ends or rolls it back.
			if (flag == XAResource.TMNOFLAGS)
				m_branches.remove(b);
			throw systemException("start", e);
		}
		b.started = true;
		b.suspended = false;
		return true;
	}

	public synchronized boolean delistResource(XAResource res, int flag) throws IllegalStateException,
			SystemException {
		Branch b = find(res);
		if (null == b || !b.started)
			throw new IllegalStateException("resource is not enlisted");
		if (m_status != Status.STATUS_ACTIVE && m_status != Status.STATUS_MARKED_ROLLBACK)
			throw new IllegalStateException("transaction is completing");
		// Cleared before end, so a failed end still leaves the branch unassociated and endAll will
		// not end it again.
		b.started = false;
		try {
			b.res.end(b.xid, flag);
		} catch (XAException e) {
			// A branch that could not be ended cannot commit, so the transaction may only roll
			// back.
			m_status = Status.STATUS_MARKED_ROLLBACK;
			throw systemException("end", e);
		}
		// Remembered so the next enlistResource resumes with TMRESUME instead of joining.
		b.suspended = flag == XAResource.TMSUSPEND;
		if (flag == XAResource.TMFAIL)
			m_status = Status.STATUS_MARKED_ROLLBACK;
		return true;
	}

	public synchronized void registerSynchronization(Synchronization sync) throws RollbackException,
			IllegalStateException, SystemException {
		if (m_status == Status.STATUS_MARKED_ROLLBACK)
			throw new RollbackException("transaction is marked for rollback");
		if (m_status != Status.STATUS_ACTIVE)
			throw new IllegalStateException("transaction is not active");
		m_syncs.add(sync);
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
			SecurityException, IllegalStateException, SystemException {
		// Rejects a transaction already completing and turns an expired deadline into a rollback,
		// counted as a timeout.
		synchronized (this) {
			if (m_status != Status.STATUS_ACTIVE && m_status != Status.STATUS_MARKED_ROLLBACK)
				throw new IllegalStateException("transaction is completing or completed");
			if (m_deadline != 0 && System.currentTimeMillis() > m_deadline) {
				m_tm.count("TransactionsTimedOut");
				m_status = Status.STATUS_MARKED_ROLLBACK;
			}
		}
		// Synchronizations run only while the transaction can still commit; the lock is not held
		// here, so other threads may call into this transaction meanwhile.
		if (m_status == Status.STATUS_ACTIVE)
			beforeCompletion();
		synchronized (this) {
			// Ends the still-started branches, with TMFAIL when rolling back; a failed end marks
			// rollback, which the check just below catches.
			endAll(m_status == Status.STATUS_ACTIVE ? XAResource.TMSUCCESS : XAResource.TMFAIL);
			if (m_status == Status.STATUS_MARKED_ROLLBACK) {
				rollbackAll();
				throw new RollbackException("transaction was marked for rollback");
			}
			// A single resource commits in one phase, with no prepare.
			if (m_branches.size() == 1) {
				Branch b = (Branch) m_branches.get(0);
				m_status = Status.STATUS_COMMITTING;
				try {
					b.res.commit(b.xid, true);
				} catch (XAException e) {
					// Codes from XA_RBBASE to XA_RBEND mean the resource rolled its branch back,
					// so the outcome is known; any other code leaves it unknown.
					if (e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND) {
						finish(Status.STATUS_ROLLEDBACK);
						throw rollbackException(e);
					}
					finish(Status.STATUS_UNKNOWN);
					throw systemException("commit", e);
				}
				finish(Status.STATUS_COMMITTED);
				return;
			}
			// Two-phase path, also taken when there are no branches at all: every loop is then
			// empty and the transaction commits.
			m_status = Status.STATUS_PREPARING;
			for (int i = 0; i < m_branches.size(); i++) {
				Branch b = (Branch) m_branches.get(i);
				// The one-phase resource cannot prepare; it commits only after all the others have
				// prepared.
				if (b.res instanceof OnePhaseResource)
					continue;
				try {
					// A read-only branch has nothing to commit or roll back, so both later loops
					// skip it.
					b.readOnly = b.res.prepare(b.xid) == XAResource.XA_RDONLY;
				} catch (XAException e) {
					// Any prepare failure rolls back every branch that is not read-only, including
					// those already prepared and the one-phase resource.
					rollbackAll();
					throw rollbackException(e);
				}
			}
			m_status = Status.STATUS_PREPARED;
			Branch last = onePhaseBranch();
			if (null != last) {
				try {
					// This commit decides the outcome: if it succeeds, all prepared branches must
					// commit; if it fails, they all roll back.
					last.res.commit(last.xid, true);
				} catch (XAException e) {
					last.readOnly = true; // its local transaction is over either way
					rollbackAll();
					throw rollbackException(e);
				}
			}
			m_status = Status.STATUS_COMMITTING;
			boolean failed = false;
			// Second phase: every prepared branch is committed even after one fails, and any
			// failure makes the outcome mixed.
			for (int i = 0; i < m_branches.size(); i++) {
				Branch b = (Branch) m_branches.get(i);
				if (b == last || b.readOnly)
					continue;
				try {
					b.res.commit(b.xid, false);
				} catch (XAException e) {
					failed = true;
				}
			}
			if (failed) {
				finish(Status.STATUS_UNKNOWN);
				throw new HeuristicMixedException("some resources failed to commit");
			}
			finish(Status.STATUS_COMMITTED);
		}
	}

	public synchronized void rollback() throws IllegalStateException, SystemException {
		if (m_status != Status.STATUS_ACTIVE && m_status != Status.STATUS_MARKED_ROLLBACK)
			throw new IllegalStateException("transaction is completing or completed");
		// Branches still associated are ended with TMFAIL before rollback.
		endAll(XAResource.TMFAIL);
		rollbackAll();
	}

	public String toString() {
		return "Transaction " + new String(m_gtrid);
	}

	private Branch find(XAResource res) {
		for (int i = 0; i < m_branches.size(); i++)
			if (((Branch) m_branches.get(i)).res == res)
				return (Branch) m_branches.get(i);
		return null;
	}

	private Branch onePhaseBranch() {
		for (int i = 0; i < m_branches.size(); i++)
			if (((Branch) m_branches.get(i)).res instanceof OnePhaseResource)
				return (Branch) m_branches.get(i);
		return null;
	}

	private void beforeCompletion() {
		// Calls each synchronization in registration order; the first RuntimeException marks
		// rollback and the rest are not called.
		for (int i = 0; i < m_syncs.size(); i++) {
			try {
				((Synchronization) m_syncs.get(i)).beforeCompletion();
			} catch (RuntimeException e) {
				m_tm.trace("beforeCompletion failed: " + e);
				m_status = Status.STATUS_MARKED_ROLLBACK;
				return;
			}
		}
	}

	/** Ends the branches still associated, as delisting with the flag would. */
	private void endAll(int flag) {
		for (int i = 0; i < m_branches.size(); i++) {
			Branch b = (Branch) m_branches.get(i);
			if (!b.started)
				continue;
			b.started = false;
			try {
				b.res.end(b.xid, flag);
			} catch (XAException e) {
				m_status = Status.STATUS_MARKED_ROLLBACK;
			}
		}
	}

	/** Rolls back every branch that is not over yet; failures are traced and passed over. */
	private void rollbackAll() {
		m_status = Status.STATUS_ROLLING_BACK;
		for (int i = 0; i < m_branches.size(); i++) {
			Branch b = (Branch) m_branches.get(i);
			// Read-only branches, and a one-phase branch whose commit failed, have nothing left to
			// roll back.
			if (b.readOnly)
				continue;
			try {
				b.res.rollback(b.xid);
			} catch (XAException e) {
				m_tm.trace("rollback of branch " + (i + 1) + " failed: " + e.errorCode);
			}
		}
		finish(Status.STATUS_ROLLEDBACK);
	}

	private void finish(int status) {
		m_status = status;
		// Only committed and rolled back are counted; a commit that ends as STATUS_UNKNOWN counts
		// as neither.
		if (status == Status.STATUS_COMMITTED)
			m_tm.count("TransactionsCommitted");
		else if (status == Status.STATUS_ROLLEDBACK)
			m_tm.count("TransactionsRolledback");
		m_tm.trace(this + " completed with status " + status);
		// Every synchronization hears the final status; an exception from one is traced and the
		// rest are still called.
		for (int i = 0; i < m_syncs.size(); i++) {
			try {
				((Synchronization) m_syncs.get(i)).afterCompletion(status);
			} catch (RuntimeException e) {
				m_tm.trace("afterCompletion failed: " + e);
			}
		}
	}

	private static SystemException systemException(String op, XAException e) {
		// The message names the XA operation and error code, and the XAException is kept as the
		// cause.
		SystemException se = new SystemException("XA " + op + " failed, error code " + e.errorCode + ": " + e.getMessage());
		se.initCause(e);
		return se;
	}

	private static RollbackException rollbackException(XAException e) {
		RollbackException re = new RollbackException("transaction rolled back, XA error code " + e.errorCode);
		re.initCause(e);
		return re;
	}
}
