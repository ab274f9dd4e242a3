package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.compctx.AgInvocationCtxMgrFactory;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.compctx.AgiInvocationContextMgr;
import com.syrorio.srv.resourcepool.AgShutdownable;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceAdapter;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.PoolRsrc;
import com.syrorio.srv.resourcepool.ResourcePoolException;

/**
 * Superclass factory for producing transactional resources that do not provide
 * invocation context binding.
 * 
 */
public class AgNonTxResourceFactory extends AgShutdownable implements
		AgiTxResourceFactory {

	/**
	 * Request codes that getTxResource compares in order. Each must stay distinct, and any other
	 * value is rejected with IllegalArgumentException.
	 */
	protected int REQUEST_RESOURCE_GET_AVAILABLE = 0;

	protected int REQUEST_RESOURCE_GET_NOWAIT = 1;

	protected int REQUEST_RESOURCE_GET = 2;

	protected int REQUEST_RESOURCE_GET_WAITONLY = 3;

	private AgiPoolManager m_poolManager;

	protected AgiInvocationContextMgr m_invCtxMgr;

	/**
	 * Constructor for the AgNonTxResourceFactory.
	 * 
	 * @param poolManager
	 *            underlying resource pool.
	 */
	public AgNonTxResourceFactory(AgiPoolManager poolManager) {
		if (null == poolManager)
			throw new IllegalArgumentException();

		m_poolManager = poolManager;

		// Fetched once here. associateWithInvCtx asks it for the context that is active at each
		// request.
		m_invCtxMgr = AgInvocationCtxMgrFactory.getInvocationContextMgr();
	}

	/**
	 * Getter method for underlying resource pool manager.
	 * 
	 */
	public AgiPoolManager getPoolManager() {
		return m_poolManager;
	}

	/**
	 * Creates the TxResourceListener instance.
	 * 
	 * @param resource
	 *            underlying resource.
	 */
	public AgiTxResourceListener getTxResourceListener(AgTxResource resource) {
		// The transactional subclass overrides this to bind listeners to its cache. This version
		// tracks only close and error events.
		return new AgNonTxResourceListener(resource);
	}

	/**
	 * Associate resource with active invocation context so that state changes in
	 * the invocation context can be monitored.
	 * 
	 * @param resource
	 *            the TX resource.
	 */
	protected void associateWithInvCtx(AgTxResource resource) {
		if (null == resource)
			throw new IllegalArgumentException();

		// With no active context, no producer is attached. The resource then goes back only on a
		// close or error event from its listener.
		AgiInvocationContext ic = m_invCtxMgr.getActiveInvocationContext();

		if (null != ic) {
			AgiTxResourceListener listener = resource.getTxResourceListener();
			AgInvCtxEventProducer icEventProducer = new AgInvCtxEventProducer(
					ic);
			listener.activateEventProducer(icEventProducer);
		}

	}

	/**
	 * Encapsulates the logic for requesting a resource.
	 * 
	 * @param requestType
	 *            of the request.
	 * @param descriptor
	 *            indicating the requested resource.
	 * @param adapter
	 *            with which to create the resource instance if needed.
	 * @param timeout
	 *            to wait for the resource to be available.
	 * @param isShareable
	 *            indicating whether the resource is sharable.
	 * @return resource
	 */
	protected AgTxResource getTxResource(int requestType,
			AgiResourceDescriptor descriptor, AgiResourceAdapter adapter,
			int timeout, boolean isShareable)
			throws TransactionManagerException, ResourcePoolException {
		// Checked before touching the pool, so no resource is handed out once shutdown has begun.
		if (isShuttingDown())
			throw new IllegalStateException(PoolRsrc.getString(14));

		AgTxResource resource = null;

		if (requestType == REQUEST_RESOURCE_GET_AVAILABLE)
			resource = (AgTxResource) m_poolManager
					.getResourceAvailable(descriptor);
		else if (requestType == REQUEST_RESOURCE_GET_NOWAIT)
			resource = (AgTxResource) m_poolManager.getResourceNoWait(
					descriptor, adapter);
		else if (requestType == REQUEST_RESOURCE_GET)
			resource = (AgTxResource) m_poolManager.getResource(descriptor,
					adapter);
		else if (requestType == REQUEST_RESOURCE_GET_WAITONLY)
			resource = (AgTxResource) m_poolManager.waitForResource(descriptor,
					timeout);
		else
			throw new IllegalArgumentException();

		// A null result from the pool skips listener setup and is returned to the caller
		// unchanged.
		if (null != resource) {
			AgiTxResourceListener listener = resource.getTxResourceListener();

			// A resource taken from the pool must carry no listener, because notifyClosed and
			// notifyErrorOccured clear it before release or destruction. A leftover listener is
			// treated as an illegal state.
			if (null != listener)
				throw new IllegalStateException();

			// The listener must be set before associateWithInvCtx, which reads it back from the
			// resource to activate producers.
			listener = getTxResourceListener(resource);
			resource.setTxResourceListener(listener);
			resource.setShareable(isShareable);

			// associate pooled resource with current invocation context
			associateWithInvCtx(resource);
		}

		return resource;
	}

	/**
	 * Gets a resource. If resource is not available, this method tries to
	 * create a new managed connection instance. This method may block if the
	 * pool has exceeded its maxPoolSize capacity.
	 * 
	 * @param descriptor
	 *            descriptor that indicates the requested resource.
	 * @param adapter
	 *            resource adapter that can create the connection.
	 * @param isShareable
	 *            indicating whether the resource is shareable.
	 * @exception ResourcePoolException
	 *                when unable to get resource.
	 */
	public AgTxResource getResource(AgiResourceDescriptor descriptor,
			AgiResourceAdapter adapter, boolean isShareable)
			throws ResourcePoolException {
		// Only the wait-only request reads the timeout, so -1 here is never used.
		return getTxResource(REQUEST_RESOURCE_GET, descriptor, adapter, -1,
				isShareable);
	}

	/**
	 * Gets a resource. If resource is not available, this method throws an
	 * exception. It does not create new instances and does not block.
	 * 
	 * @param descriptor
	 *            descriptor that indicates the requested resource.
	 * @param isShareable
	 *            indicating whether the resource is shareable.
	 * @exception ResourcePoolException
	 *                when unable to get resource.
	 */
	public AgTxResource getResourceAvailable(AgiResourceDescriptor descriptor,
			boolean isShareable) throws ResourcePoolException {
		// No adapter is passed because this request never creates a new instance.
		return getTxResource(REQUEST_RESOURCE_GET_AVAILABLE, descriptor, null,
				-1, isShareable);
	}

	/**
	 * Gets a resource. If resource is not available, this method tries to
	 * create a new managed connection instance. This method does not block if
	 * pool has exceeded its maxPoolSize capacity, but returns with an exception
	 * immediately.
	 * 
	 * @param descriptor
	 *            descriptor that indicates the requested resource.
	 * @param adapter
	 *            resource adapter that can create the connection.
	 * @param isShareable
	 *            indicating whether the resource is shareable.
	 * @exception ResourcePoolException
	 *                when unable to get resource.
	 */
	public AgTxResource getResourceNoWait(AgiResourceDescriptor descriptor,
			AgiResourceAdapter adapter, boolean isShareable)
			throws ResourcePoolException {
		return getTxResource(REQUEST_RESOURCE_GET_NOWAIT, descriptor, adapter,
				-1, isShareable);
	}

	/**
	 * Waits until a resource is returned to the pool. If resource is not
	 * returned within the timeout period, this method throws an exception. It
	 * does not create new instances.
	 * 
	 * @param descriptor
	 *            descriptor that indicates the requested resource.
	 * @param timeout -
	 *            how long to wait in seconds before timing out.
	 * @param isShareable
	 *            indicating whether the resource is shareable.
	 * @exception ResourcePoolException
	 *                when unable to get resource.
	 */
	public AgTxResource waitForResource(AgiResourceDescriptor descriptor,
			int timeout, boolean isShareable) throws ResourcePoolException {
		return getTxResource(REQUEST_RESOURCE_GET_WAITONLY, descriptor, null,
				timeout, isShareable);
	}

	/**
	 * Sets the timeout in seconds for when waiting to soft shutdown (i.e. let
	 * all resources return to the pool).
	 * 
	 * @param timeout
	 *            value in seconds to wait before timing out.
	 */
	public void setSoftShutDownTimeout(int timeout) {
		// Recorded both here and in the pool manager, so both apply the same limit.
		super.setSoftShutDownTimeout(timeout);
		m_poolManager.setSoftShutDownTimeout(timeout);
	}

	/**
	 * Undoes a shutdown and allows the pool to start functioning normally.
	 * 
	 * @exception ResourcePoolException
	 *                when failure occurs during restart.
	 * @see AgShutdownable
	 */
	public void restart() throws ResourcePoolException {
		super.restart();
		m_poolManager.restart();
	}
	
	/**
	 * Shuts down factory in response to termination signal.
	 * 
	 * @exception ResourcePoolException
	 *                when failure occurs during soft shutdown.
	 */
	public void softShutDown() throws ResourcePoolException {
		m_poolManager.softShutDown();
	}

	/**
	 * Shuts down factory immediately.
	 * 
	 */
	public void hardShutDown() {
		m_poolManager.hardShutDown();
	}

	/**
	 * Gets the shutdown status on the factory.
	 * 
	 * @return <code>true</code> if factory has been shutdown; otherwise,
	 *         <code>false</code>.
	 */
	public boolean isShutDown() {
		// Reports the pool manager's status.
		return m_poolManager.isShutDown();
	}

}
