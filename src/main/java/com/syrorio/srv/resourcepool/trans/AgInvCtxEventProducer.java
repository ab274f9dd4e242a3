package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.compctx.AgInvocationCtxEvent;
import com.syrorio.srv.compctx.AgInvocationCtxMgrFactory;
import com.syrorio.srv.compctx.AgiInvCtxListener;
import com.syrorio.srv.compctx.AgiInvocationContext;

/**
 * This class listens to events produced by the Invocation Context service and
 * produces resource events for the resource adapters to take action on.
 * 
 */
public class AgInvCtxEventProducer implements AgiResourceEventProducer,
		AgiInvCtxListener {

	private AgiTxResourceListener m_listener;

	private AgiInvocationContext m_ic;

        /**
         * Static, so a single call to initialize changes the behaviour of every producer. Until
         * then, resources are released.
         */
        private static boolean m_releaseRes = true;

	/**
	 * Constructor for the AgInvCtxEventProducer. 
         * @param ic A reference to the Invocation Context
	 */
	AgInvCtxEventProducer(AgiInvocationContext ic) {
		m_ic = ic;
	}

        /**
         * Called by the Resource Adapter Factory to initialize the Resource Pool
         *
         * @param releaseRes - true  = Will release Component Resources back to the pool.
         *                   - false = Will NOT Release Component Resources back to the pool.
         */
        public static void initialize(boolean releaseRes){
          m_releaseRes = releaseRes;
        }

	/**
	 * Called by the resource factory to activate the event producer.
	 * 
	 * @param listener
	 *            the listener to notify events.
	 */
	public void activate(AgiTxResourceListener listener) {
		// A context that is already destroyed would never deliver the destroy event, so it is
		// refused. The listener must be non-null because beforeDeactivating dereferences it.
		if (m_ic.isDestroyed() || null == listener)
			throw new IllegalStateException();

		m_listener = listener;

		m_ic.addInvCtxListener(this);
	}

	/**
	 * Called by the resource factory to deactivate the event producer.
	 */
	public void deactivate() {
		if (null == m_listener)
			throw new IllegalStateException();

		// A destroyed context is not asked to remove this listener.
		if (!m_ic.isDestroyed())
			m_ic.removeInvCtxListener(this);
	}

	/**
	 * Callback invoked when the component instance is deactivated by the
	 * container.
	 */
	public void beforeDeactivating(AgInvocationCtxEvent evt,
			boolean isDestroying) {
		if (null == m_listener)
			throw new IllegalStateException();

		// Only destruction of the context releases the resource; plain deactivation leaves it with
		// the listener. With release switched off, the resource stays out of the pool and is
		// reported only under debug.
		if (isDestroying) {
                    if(m_releaseRes)
                        m_listener.invocationContextDestroyed();
                    else if (AgInvocationCtxMgrFactory.getDebug()|| AgInvocationCtxMgrFactory.getDeepDebug())
                       System.out.println(" WARNING! Pooled Resource [ "+ m_listener.getTxResource()+ " ] has not been returned to the pool");

		}
	}
}
