package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceAdapter;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.PoolRsrc;
import com.syrorio.srv.resourcepool.ResourcePoolException;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Superclass factory for producing transactional resources.
 * 
 */
public class AgTxResourceFactory extends
		AgNonTxResourceFactory {

	/**
	 * One cache per factory, shared by every listener this factory creates.
	 */
	protected final AgTxResourceCache m_txResourceCache = new AgTxResourceCache();

	protected final AgPoolTransactionManager m_poolTxManager = AgPoolTransactionManager
			.getPoolTransactionManager();

	/**
	 * Constructor for the AgTxResourceFactory.
	 * 
	 * @param poolManager
	 *            underlying resource pool.
	 */
	public AgTxResourceFactory(AgiPoolManager poolManager) {
		super(poolManager);
	}

	/**
	 * Factory for creating the tx resource listener.
	 * 
	 * @param resource
	 *            underlying resource
	 */
	public AgiTxResourceListener getTxResourceListener(AgTxResource resource) {
		AgiTxResourceListener listener = new AgTxResourceListener(
				resource, m_txResourceCache);

		return listener;
	}

	/**
	 * Gets the current transaction and rejects it if it is marked for
	 * rollback.
	 */
	private Transaction getTransaction() throws TransactionManagerException {
		Transaction tx = null;

		try {
			tx = m_poolTxManager.getTransaction();
		} catch (SystemException e) {
			throw new TransactionManagerException(e, null);
		}

		if (null != tx) {
			boolean txRollBackOnly = false;

			try {
				// A transaction already marked for rollback is refused up front, so no resource is
				// enlisted in work that cannot commit.
				if (tx.getStatus() == Status.STATUS_MARKED_ROLLBACK)
					txRollBackOnly = true;
			} catch (SystemException e) {
				throw new TransactionManagerException(e, tx);
			}

			if (txRollBackOnly) {
				throw new TransactionManagerException(TxPoolRsrc
						.getString(0),
						tx);
			}

		}

		return tx;
	}

	/**
	 * Associate resource with active invocation context so that state changes in
	 * the invocation context can be monitored.
	 * 
	 * @param resource
	 *            the TX resource.
	 */
	protected final void associateWithInvCtx(AgTxResource resource) {
		if (null == resource)
			throw new IllegalArgumentException();

		// The invocation-context producer is attached first, then the user-transaction producer,
		// both to the same listener. The method is final so subclasses cannot drop either
		// producer.
		super.associateWithInvCtx(resource);

		AgiInvocationContext ic = m_invCtxMgr.getActiveInvocationContext();

		if (null != ic) {
			AgiTxResourceListener listener = resource.getTxResourceListener();
			AgUserTxEventProducer utEventProducer = new AgUserTxEventProducer(
					resource, this, ic);
			listener.activateEventProducer(utEventProducer);
		}

	}

	/**
	 * Overrides getTxResource() in the super class to add transaction support.
	 */
	protected final AgTxResource getTxResource(int requestType,
			AgiResourceDescriptor descriptor, AgiResourceAdapter adapter,
			int timeout, boolean isShareable)
			throws TransactionManagerException, ResourcePoolException {
		if (isShuttingDown())
			throw new IllegalStateException(PoolRsrc.getString(14));

		// get current transaction
		Transaction tx = getTransaction();

		AgTxResource resource = null;

		// check to see if we can reuse a shared resource
		// on the same transaction.
		if (isShareable && null != tx)
			resource = m_txResourceCache.get(tx, descriptor);

		// A cache hit skips the pool and enlistment; it only gets its reference count raised
		// below.
		if (null == resource) {
			// fetch resource from pool
			resource = super.getTxResource(requestType, descriptor, adapter, timeout, isShareable);

			if (null != resource) {
				// resource better not be referenced at this point
				if (resource.isReferenced())
					throw new IllegalStateException();

				// If enlistment or caching fails, the resource is closed through its listener, and
				// the failure is wrapped together with the transaction.
				try {
					if (null != tx)
						// enlist resource in current transaction
						enlistResource(tx, resource);
				} catch (Exception e) {
					// finalize resource and handler
					resource.getTxResourceListener().resourceClosed();

					throw new TransactionManagerException(e, tx);
				}
			}
		}

		// Counted once per request, whether the resource came from the cache or the pool. For
		// example, two shareable requests in one transaction give one resource with a count of 2,
		// which isShared reports as true.
		if (null != resource)
			// increase reference count
			resource.incRefCount();

		return resource;
	}

	/**
	 * Enlist a AgTxResource in a transaction and therefore gets
	 * notifications of the transactions outcome. The AgTxResource should
	 * be assoc. and disassoc. from the transaction using the interface methods
	 * provided in the AgTxResource.
	 */
	protected void enlistResource(Transaction tx, AgTxResource resource)
			throws SystemException, RollbackException, IllegalStateException {
		if (null == tx || null == resource)
			throw new IllegalArgumentException();

		// enlist resource in transaction
		m_poolTxManager.enlistResource(tx, resource);

		// Cached after enlistment, because add needs the transaction that enlistResource sets on
		// the resource.
		m_txResourceCache.add(resource);
	}

	 /**
    * Shuts down factory in response to termination signal.
    *
    * @exception ResourcePoolException when failure occurs during soft shutdown.
  */
  public void softShutDown() throws ResourcePoolException {
      super.softShutDown();
      // The pool shuts down first, then transactions holding cached resources are rolled back.
      // hardShutDown uses the reverse order.
      m_txResourceCache.shutDown();
  }

	/**
	 * Shuts down factory immediately.
	 * 
	 */
	public void hardShutDown() {
		m_txResourceCache.shutDown();
		super.hardShutDown();
	}

	/**
	 * Get resource cache.
	 * 
	 */
	public AgTxResourceCache getTxResourceCache() {
		return m_txResourceCache;
	}

	 
}
