package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.compctx.AgInvocationCtxMgrFactory;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.compctx.AgiInvocationContextMgr;
import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceAdapter;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.ResourceAdapterException;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Superclass class for pooled resources supporting shareability and invocation
 * context sensitivity.
 * 
 */
public class AgTxResource extends AgPooledResource {

	// XA resource associated with pooled resource
	private XAResource m_xares;

	/*
	 * Following state information is only meaningful when the existence of the
	 * resource is associated with a transaction (i.e. transaction is already
	 * enlisted).
	 */

	// transaction currently associated with resource
	private Transaction m_tx;

	// tx resource tracker
	private AgiTxResourceListener m_txResourceListener;

	// indicates whether resource is shareable
	private boolean m_isShareable;

	// reference count on resource
	private int m_refCount;

	// invocation context associated with the resource
	private AgiInvocationContext m_ic;

	// invocation context manager
	protected AgiInvocationContextMgr m_invCtxMgr;

	// flag indicating whether resource is being used by more than one
	// invocation context
	private boolean m_isInMultipleContexts = false;

	/**
	 * Constructor for the AgTxResource.
	 * 
	 * @param resource
	 *            pooled resource
	 * @param xares
	 *            XA resource
	 * @param descriptor
	 *            of the pooled resource
	 * @param adapter
	 *            resource adapter for the pooled resource
	 * @param manager
	 *            resource manager
	 */
	public AgTxResource(Object resource, XAResource xares,
			AgiResourceDescriptor descriptor, AgiResourceAdapter adapter,
			AgiPoolManager manager) {
		super(resource, descriptor, adapter, manager);

		m_xares = xares;

		// The manager is looked up once per resource and used by incRefCount to find the active
		// context.
		m_invCtxMgr = AgInvocationCtxMgrFactory.getInvocationContextMgr();

	}

	/**
	 * Gets the XA resource.
	 * 
	 * @return the XA resource
	 */
	public XAResource getXAResource() {
		return m_xares;
	}

	/**
	 * Associates resource with a transaction. Resource must be disassociated
	 * from previous transaction before it can be reassociated with another.
	 * 
	 * @param tx
	 *            the transaction
	 * @exception SystemException
	 *                in case of system error.
	 * @exception IllegalStateException
	 *                when trying to reassociate with another transaction.
	 */
	void setTransaction(Transaction tx) throws SystemException,
			IllegalStateException {
		// attempting to reassociate with a different transaction that
		// is active?
		if (null != tx && null != m_tx && !tx.equals(m_tx)
				&& m_tx.getStatus() == Status.STATUS_ACTIVE)
			throw new IllegalStateException();

		// Clearing with null is always allowed. So are re-setting the same transaction and
		// replacing one whose status is no longer active.
		m_tx = tx;
	}

	/**
	 * Gets the transaction assoc. with this resource.
	 * 
	 */
	Transaction getTransaction() {
		return m_tx;
	}

	/**
	 * Flags whether resource is shareable and may be used by other clients.
	 * 
	 * @param isShareable
	 *            indicating whether the resource is shareable.
	 */
	void setShareable(boolean isShareable) {
		m_isShareable = isShareable;
	}

	/**
	 * Determines whether resource is shareable and may be used by other
	 * clients.
	 * 
	 * @return <code>true</code> if resource is shareable; otherwise,
	 *         <code>false</code>.
	 */
	public boolean isShareable() {
		return m_isShareable;
	}

	/**
	 * Determines whether resource is shared. Resource can only be shared in
	 * active transactions where it is being used by multiple clients.
	 * 
	 * @return <code>true</code> if resource is shared; otherwise,
	 *         <code>false</code>.
	 */
	public boolean isShared() {
		// Shared means shareable with at least two references. A shareable resource with one
		// reference is not shared.
		return m_isShareable && m_refCount > 1;
	}

	/**
	 * Attaches listener for tracking resource events.
	 * 
	 * @param txResourceListener
	 *            listener for tracking resource events.
	 * @exception IllegalStateException
	 *                when attempting to reattach listener.
	 */
	void setTxResourceListener(
			AgiTxResourceListener txResourceListener) {
		// is listener already attached to this resource?
		if (null != m_txResourceListener && null != txResourceListener)
			throw new IllegalStateException();

		// no listener attached to this resource?
		if (null == m_txResourceListener && null == txResourceListener)
			throw new IllegalStateException();

		// Attaching and detaching must alternate. Setting over an existing listener, or clearing
		// when none is attached, throws. Each checkout therefore gets one listener, which is
		// cleared once.
		m_txResourceListener = txResourceListener;
	}

	/**
	 * Gets the listener for tracking resource events.
	 * 
	 * @return listener for this resource
	 */
	public AgiTxResourceListener getTxResourceListener() {
		return m_txResourceListener;
	}

	/**
	 * Increases the reference count on the resource. If the resource is not
	 * shareable and already has a reference count, this method throws an
	 * exception.
	 * 
	 * @exception IllegalStateException
	 *                when resource is already referenced by another client.
	 */
	void incRefCount() {
		// A non-shareable resource allows exactly one reference. A shareable one can be counted
		// any number of times.
		if (m_refCount > 0 && !m_isShareable)
			throw new IllegalStateException();

		// The first context to reference the resource is remembered. A later reference from a
		// different context sets the flag, which stays set until cleanUp. References made with no
		// active context are counted but not recorded.
		AgiInvocationContext ic = m_invCtxMgr.getActiveInvocationContext();

		if (null != ic) {
			if (null == m_ic)
				m_ic = ic;
			else if (!m_ic.equals(ic))
				m_isInMultipleContexts = true;
		}

		m_refCount++;
	}

	/**
	 * Decreases the reference count on the resource.
	 * 
	 * @exception IllegalStateException
	 *                when the resource reference count is zero.
	 */
	void decRefCount() {
		// A decrement with no matching increment throws instead of going negative.
		if (m_refCount == 0)
			throw new IllegalStateException();

		m_refCount--;
	}

	/**
	 * Determines whether the resource is still being referenced by clients.
	 * 
	 * @return <code>true</code> if the resource is still referenced;
	 *         otherwise <code>false</code>.
	 */
	boolean isReferenced() {
		return m_refCount > 0;
	}

	/**
	 * Determines whether the resource is being referenced in multiple
	 * invocation contexts.
	 * 
	 * @return <code>true</code> if the resource is used in more than one
	 *         invocation context; otherwise <code>false</code>.
	 * @exception IllegalStateException
	 *                when resource is not shareable.
	 */
	boolean isInMultipleContexts() {
		// The flag only means something for shareable resources, since a non-shareable one cannot
		// get a second reference.
		if (!m_isShareable)
			throw new IllegalStateException();

		return m_isInMultipleContexts;
	}

	/**
	 * Releases all resources and/or leaked open resources and returns to state
	 * right before initialized.
	 */
	public void cleanUp() throws ResourceAdapterException {
		// Resets the per-checkout state so a reused resource starts with no context and no
		// references. The transaction and listener are not reset here.
		m_ic = null;
		m_isInMultipleContexts = false;
		m_refCount = 0;

		super.cleanUp();
	}

}
