package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.resourcepool.AgiResourceDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Cache for storing resources already enlisted in the current transaction.
 * 
 * @see AgTxResource
 */
public class AgTxResourceCache {

	// indexed collection of set of resource belonging to a transaction
	private Map m_txResources = Collections.synchronizedMap(new HashMap());

	// collection of all the resources
	private Set m_cachedResources = Collections.synchronizedSet(new HashSet());

	/**
	 * Inner class for handling synchronization at completion.
	 * 
	 */
	class SynchronizationImpl implements Synchronization {

		// transaction associated with the synchronization object
		Transaction m_tx = null;

		/**
		 * Constructor for the SynchronizationImpl. To be called whenever a new
		 * transaction is found. By design, there should only be one of these
		 * per transaction lifetime.
		 * 
		 * @param tx
		 *            transaction associated with the synchronization object
		 */
		SynchronizationImpl(Transaction tx) {
			if (null == tx)
				throw new IllegalArgumentException();

			m_tx = tx;
		}

		/**
		 * Does the pre-processing before transaction completion. This imple.
		 * does nothing.
		 */
		public void beforeCompletion() {
		}

		/**
		 * Unregisters the transaction.
		 * 
		 * @see AgTxResourceCache#unregisterTransaction(Transaction)
		 */
		public void afterCompletion(int status) {
			// Runs for every outcome, commit or rollback, so resources always leave the
			// per-transaction map when the transaction ends.
			unregisterTransaction(m_tx);
		}

	}

	/**
	 * Determines whether this transaction was seen before.
	 * 
	 * @param tx
	 *            the transaction to check.
	 * @return <code>true</code> if the transaction has not been seen before
	 */
	private boolean isNewTransaction(Transaction tx) {
		if (null == tx)
			throw new IllegalArgumentException();

		// A transaction counts as known once it has an entry in the map, even if its set is empty.
		return !m_txResources.containsKey(tx);
	}

	/**
	 * Registers a new transaction in the cache.
	 * 
	 * @param tx
	 *            transaction to register.
	 */
	void registerTransaction(Transaction tx) throws SystemException,
			RollbackException {
		// The synchronization is registered before the map entry is created. If registration
		// throws, the transaction stays unknown and the next add tries again.
		if (isNewTransaction(tx)) {
			// register synchronization object for transaction completion
			tx.registerSynchronization(new SynchronizationImpl(tx));

			// create the set of resource that will hold the resources
			// associated with the transaction
			m_txResources.put(tx, new HashSet());
		}
	}

	/**
	 * Unregisters a transaction from the cache when it completes. Returns all
	 * unreferenced resources associated with the transaction back to the pool.
	 * 
	 * @param tx
	 *            transaction to remove from cache.
	 */
	void unregisterTransaction(Transaction tx) {
		// remove resource set associated with transaction
		if (null == tx)
			throw new IllegalArgumentException();

		// The entry is removed first, so a later get for this transaction finds nothing to hand
		// out again.
		HashSet txResources = (HashSet) m_txResources.remove(tx);

		if (null != txResources && !txResources.isEmpty()) {
			Iterator iter = txResources.iterator();

			// release the resources associated with the tx
			while (iter.hasNext()) {
				AgTxResource cachedResource = (AgTxResource) iter.next();

				// setTransaction with null never reaches getStatus, so the catch exists only to
				// satisfy the checked exception.
				try {
					// tells the tx resource that since the tx is unregistered
					// there is no need to do an auto-delistment
					cachedResource.setTransaction(null);
				} catch (SystemException e) {
				}

				// Resources still referenced by a client are left to that client; only
				// unreferenced ones are closed now.
				if (!cachedResource.isReferenced())
					// do wrapper finalization on resource
					cachedResource.getTxResourceListener().resourceClosed();
			}
		}
	}

	/**
	 * Caches a resource in its transaction.
	 * 
	 * <p>
	 * A reference to the resource is also kept in a table indexed by
	 * transaction. A resource set for a transaction is kept and updated to
	 * provide the ability to return resource to the pool at completion time.
	 * </p>
	 * 
	 * @param resource
	 *            the {@link AgTxResource} to cache in transaction.
	 * @exception SystemException
	 *                in case of system error while registering the
	 *                transaction.
	 */
	void add(AgTxResource resource) throws SystemException,
			RollbackException {
		if (null == resource)
			throw new IllegalArgumentException();

		// The resource must already be associated with a transaction, which serves as the map key.
		Transaction tx = resource.getTransaction();

		if (null == tx)
			throw new IllegalArgumentException();

		// register transaction
		registerTransaction(tx);

		// get resources associated with this transaction.
		HashSet resources = (HashSet) m_txResources.get(tx);

		// add resource to transaction.
		resources.add(resource);

		// track in the set of all cached resources
		m_cachedResources.add(resource);
	}

	/**
	 * Gets a resource in the given transaction with the given descriptor.
	 * 
	 * @param tx
	 *            transaction in which resource exists.
	 * @param descriptor
	 *            descriptor that indicates the requested resource.
	 * @return cached resource or <code>null</code> if not found.
	 */
	AgTxResource get(Transaction tx,
			AgiResourceDescriptor descriptor) {

		if (null == tx || null == descriptor)
			throw new IllegalArgumentException();

		// get cached resources for this transaction
		HashSet resources = (HashSet) m_txResources.get(tx);

		if (null != resources) {
			Iterator iter = resources.iterator();

			// find resource with same descriptor and is shareable
			while (iter.hasNext()) {
				AgTxResource cachedResource = (AgTxResource) iter
						.next();

				// Only shareable resources are returned, so a non-shareable one enlisted in the
				// same transaction is never given to a second caller. If several share the
				// descriptor, the first one found wins.
				if (cachedResource.getResourceDescriptor().equals(descriptor)
						&& cachedResource.isShareable())
					return cachedResource;
			}
		}

		return null;
	}

	/**
	 * Removes resource from cache.
	 * 
	 * @param resource
	 *            the resource to remove.
	 */
	void remove(AgTxResource resource) {
		if (null == resource)
			throw new IllegalArgumentException();

		// Must run while the resource still has its transaction. Once that is cleared, only the
		// entry in the set of all resources is removed.
		Transaction tx = resource.getTransaction();

		if (null != tx) {
			// get resources associated with this transaction.
			HashSet resources = (HashSet) m_txResources.get(tx);

			if (null != resources)
				// remove resource
				resources.remove(resource);
		}

		// remove from the set of all cached resources
		m_cachedResources.remove(resource);
	}

	/**
	 * Destroys resource cache by rolling back all transactions.
	 */
	void shutDown() {
		// Only transactions that hold resources are rolled back. Errors are swallowed so that one
		// failing rollback does not stop the rest.
		Iterator txIter = new HashMap(m_txResources).entrySet().iterator();

		// prepare to shutdown
		while (txIter.hasNext()) {
			Map.Entry entry = (Map.Entry) txIter.next();

			Transaction tx = (Transaction) entry.getKey();
			HashSet resources = (HashSet) entry.getValue();

			if (null != resources && !resources.isEmpty()) {
				try {
					tx.rollback();
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		// get rid of collections
		m_txResources.clear();
		m_cachedResources.clear();
	}

	/**
	 * Gets the empty status on the cache.
	 * 
	 * @return <code>true</code> if cache is empty; otherwise,
	 *         <code>false</code>.
	 */
	public boolean isEmpty() {
		return m_cachedResources.isEmpty();
	}

}
