package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.resourcepool.ResourcePoolException;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Superclass listener for tracking resource events that do not support
 * invocation context.
 * 
 */
public class AgNonTxResourceListener implements AgiTxResourceListener {

	// resource being tracked
	protected final AgTxResource m_resource;

	// indicates whether listener is currently active
	protected volatile boolean m_isActive = true;

	// set of event producers to which listener listens
	private HashSet m_eventProducers;

	/**
	 * Constructor for the AgNonTxResourceListener.
	 * 
	 * @param resource
	 *            to track.
	 */
	AgNonTxResourceListener(AgTxResource resource) {
		m_resource = resource;
	}

	/**
	 * Gets the TX resource being tracked.
	 * 
	 * @return TX resource
	 */
	public AgTxResource getTxResource() {
		return m_resource;
	}

	/**
	 * Handles resource closed event.
	 */
	public synchronized void resourceClosed() {
		// The active flag makes close and error one-shot: the first event wins and later ones are
		// ignored. Synchronized so that two threads cannot both pass this check.
		if (!m_isActive)
			return;

		m_isActive = false;

		notifyClosed();
	}

	/**
	 * Handles resource error event.
	 */
	public synchronized void resourceErrorOccured() {
		if (!m_isActive)
			return;

		m_isActive = false;

		notifyErrorOccured();
	}

	/**
	 * Handles invocation context destroyed event.
	 */
	public synchronized void invocationContextDestroyed() {
		if (!m_isActive)
			return;

		// Context destruction is handled exactly like a close. The monitor is reentrant, so the
		// nested synchronized call does not block.
		resourceClosed();
	}

	/**
	 * Activates a new event producer to this listener.
	 * 
	 * @param producer
	 *            the new event producer
	 */
	public void activateEventProducer(AgiResourceEventProducer producer) {
		if (null == producer)
			throw new IllegalStateException();

		// The set is created only when the first producer is attached.
		if (null == m_eventProducers)
			m_eventProducers = new HashSet();

		m_eventProducers.add(producer);

		// Added to the set before activate registers this listener with the producer, so the
		// producer is deactivated at close.
		producer.activate(this);
	}

	/**
	 * Deactivates all event producers attached to this listener. Called by the
	 * listener itself to notify event producers that no more events will be
	 * taken at disconnect.
	 */
	private void deactivateEventProducers() {
		if (null != m_eventProducers) {
			Iterator iter = m_eventProducers.iterator();

			while (iter.hasNext()) {
				AgiResourceEventProducer producer = (AgiResourceEventProducer) iter
						.next();

				producer.deactivate();
			}

			// Cleared so that a second call has nothing left to deactivate.
			m_eventProducers = null;
		}
	}

	/**
	 * Closes resource and returns it to the pool. Called by the pooled resource
	 * to notify listeners at disconnect.
	 * 
	 */
	protected void notifyClosed() {
		// Producers are detached first, so no further events arrive while the resource is
		// released.
		deactivateEventProducers();

		try {
			// remove listener from resource
			m_resource.setTxResourceListener(null);

			// The listener must already be cleared here, because getTxResource rejects a pooled
			// resource that still carries one.
			m_resource.getPoolManager().releaseResource(m_resource);
		} catch (ResourcePoolException e) {
			// resource could not be returned to pool -- destroy it
			m_resource.getPoolManager().destroyResource(m_resource);
		}
	}

	/**
	 * Destroys resource when listener receives an error notification. Called by
	 * the pooled resource to notify listeners of a catastrophe.
	 * 
	 */
	protected void notifyErrorOccured() {
		deactivateEventProducers();

		// remove listener from resource
		m_resource.setTxResourceListener(null);

		// destroy resource
		m_resource.getPoolManager().destroyResource(m_resource);
	}

}
