package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.trans.AgTransactionManager;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * This is the class that provides special treatment to connections based on
 * transactions. For instance, enlists connections in a transaction. This is
 * used by the various resource factories for pooling transactional and
 * shareable resources. It is a singleton and can not be instantiated
 * externally.
 * 
 */
public class AgPoolTransactionManager {

	/*
	 * Instance variables initialized at first request.
	 */
	private static AgPoolTransactionManager m_poolTxManager;

        /**
         * Cached class object used as the lock for creating the singleton.
         */
        static Class poolTxManagerClass;

	private AgPoolTransactionManager() {
	}

	/************************************************************/
	/* PUBLIC METHODS */
	/************************************************************/
	/**
	 * Gets the pool transaction manager singleton instance.
	 * 
	 * @return The pool transaction manager instance.
	 */
	public static AgPoolTransactionManager getPoolTransactionManager() {

		// Fast path with no locking once the instance exists.
		if (null != m_poolTxManager)
			return m_poolTxManager;

                // The lock is this class's Class object, looked up by name and cached in a static
                // field. Class.forName returns the same Class object for the same loader, so
                // racing threads lock the same object.
                Class c;
                if(poolTxManagerClass == null){
                   c = loadClass("com.syrorio.srv.resourcepool.trans.AgPoolTransactionManager");
                   poolTxManagerClass = c;
                }
                else{
                   c = poolTxManagerClass;
                }

		// Second null check inside the lock, so that only one instance is created when several
		// threads arrive together.
		synchronized (c) {
			if (null == m_poolTxManager)
				m_poolTxManager = new AgPoolTransactionManager();
		}

		return m_poolTxManager;
	}

	/**
	 * Gets the transaction associated with the current invocation context.
	 * 
	 * @return current transaction instance or null..
	 */
	protected Transaction getTransaction() throws SystemException {
		// return the Transaction associated with the current thread.
		return AgTransactionManager.getTransactionManager().getTransaction();
	}

	/**
	 * Enlist a AgTxResource in a transaction and therefore gets notifications
	 * of the transactions outcome. The AgTxResource should be assoc. and
	 * disassoc. from the transaction using the interface methods provided in the
	 * AgTxResource.
	 * 
	 * @param tx
	 *            transaction to which the resource should be enlisted.
	 * @param resource
	 *            AgTxResource instance.
	 * @exception SystemException
	 *                when unable to enlist the resource.
	 * @exception IllegalStateException
	 *                when the resource is associated with another active
	 *                transaction.
	 */
	public void enlistResource(Transaction tx, AgTxResource resource)
			throws SystemException, RollbackException, IllegalStateException {
		if (null == tx || null == resource)
			throw new IllegalArgumentException();

		// A resource without an XA resource is still recorded against the transaction, but it is
		// not enlisted with the transaction manager.
		XAResource xares = resource.getXAResource();

		// Associated before enlistment, so that a resource still held by another active
		// transaction is rejected first. If tx.enlistResource throws, the resource is
		// disassociated again.
		resource.setTransaction(tx);

		// enlist resource in transaction
		if (null != xares) {
			try {
				tx.enlistResource(xares);
			} catch (Throwable t) {
				resource.setTransaction(null);
				throw t;
			}
		}
	}

	/**
	 * Delist the AgTxResource from the transaction on which is was enlisted.
	 * Note that once the AgTxResource has been delisted, the
	 * AgiTxResourceListener methods using it as the source will not work
	 * properly because they will not be able to obtain the transaction
	 * assoc. with the resource. In fact, the AgiTxResourceListener methods
	 * using the AgTxResource as source require the AgTxResource to be
	 * assoc. with its parent transaction so that it can be disassoc. to
	 * complete its lifecycle.
	 * 
	 * @param resource
	 *            AgTxResource instance.
	 * @param flag
	 *            Either XAResource.TMSUCCESS or XAResource.TMFAIL.
	 * @exception SystemException
	 *                when unable to delist the resource.
	 * @exception IllegalStateException
	 *                when the transaction is in an illegal state.
	 */
	public void delistResource(AgTxResource resource, int flag)
			throws SystemException, IllegalStateException {
		if (null == resource)
			throw new IllegalArgumentException();

		Transaction tx = resource.getTransaction();

		// delist resource in transaction
		if (null != tx) {
			// First disassoc. from the transaction; will reassoc. with the tx
			// at complete phase.
			resource.setTransaction(null);

			// Check the status after disassociating so that it is possible for
			// the AgiTxResourceListener methods to move the resource from
			// active to pool
			int txStatus = tx.getStatus();

			// Delisting happens only while the transaction is active or marked for rollback. In
			// any later status the resource is only disassociated.
			if (txStatus == Status.STATUS_ACTIVE
					|| txStatus == Status.STATUS_MARKED_ROLLBACK) {

				// A failed delist on an active transaction also marks it rollback-only, so that
				// work cannot commit. A transaction that is already marked needs no second mark.
				if (txStatus == Status.STATUS_ACTIVE
						&& flag == XAResource.TMFAIL)
					tx.setRollbackOnly();

				XAResource xares = resource.getXAResource();

				if (null != xares)
					tx.delistResource(xares, flag);
			}
		}
	}

       /**
        * Converts the checked ClassNotFoundException into an Error, so getPoolTransactionManager
        * needs no throws clause.
        */
       static Class loadClass(String name) {
             try{
                return Class.forName(name);
             }
             catch (ClassNotFoundException e) {
                 throw new NoClassDefFoundError(e.getMessage());
             }
       }

}
