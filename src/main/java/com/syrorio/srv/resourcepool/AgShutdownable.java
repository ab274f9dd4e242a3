package com.syrorio.srv.resourcepool;

/**
 * This is an abstract class that is completely compliant with the AgiShutdownable
 * interface.  The only hooks left for children of this class are the softShutDown, 
 * hardShutDown, and isShutDown methods.  The added methods provide for the execution of 
 * and control over shutdown processes via a shutdown thread (AgShutdownManager): 
 * shutDown(boolean), setShuttingDown().  
 */
public abstract class AgShutdownable implements AgiShutdownable {

	// Declarations for shutdown feature
	private AgShutdownManager m_shutDownThread;
	private int m_softShutDownTimeout = 0;
	/**
	 * restart() is the only method here that sets it back to false.
	 */
	protected boolean m_shuttingDown = false;  // Set once a shutdown has been requested

	/** 
	 * Allows supplied "force" parameter to initiate a soft shutdown unless one is already in progress. 
	 * If so, and the "force" parameter == true then the current thread will activate a hard shutdown 
	 * given its authority to proceed.
	 * If "force" parameter == false while a hard shutdown is in progress, an exception is thrown. If a 
	 * shutdown is not in progress, then this method causes shutdown to begin.
	 * 
	 * @param force - informs whether the shutdown should be forced, ie hard shutdown.
	 * @throw ResourcePoolSystemException if shutdown is in progress but the shutdown thread does not exist
	 */
	public synchronized void shutDown( boolean force ) {
		if ( isShuttingDown() ) {
			// A shutdown in progress with no thread means it was started through setShuttingDown()
			// rather than shutDown().
			if ( null == m_shutDownThread ) {
	           	throw new ResourcePoolSystemException( PoolRsrc.getString( 11 ) );  // Shutting down without a shutdown thread
			}
			// A finished thread is left alone and nothing is restarted.
			if ( m_shutDownThread.isAlive() ) {  // Thread must still be running and not timed out
				// Soft to hard: the soft loop is paused, then resumed forced so that run() ends in
				// hardShutDown. An IllegalStateException from stopShutDown means the thread is
				// already forced or finished. Asking for the current mode again does nothing.
				if ( !m_shutDownThread.getShutDownMode() && force ) {
					// Switch a soft shutdown in progress to a hard shutdown
					try {
						m_shutDownThread.stopShutDown();
						m_shutDownThread.startShutDown( force );
					}
					catch ( IllegalStateException e ) {
						// Ignored
					}
				}
				else if ( m_shutDownThread.getShutDownMode() != force ) {
					// Can't change from hard shutdown back to soft shutdown
		           	throw new IllegalStateException( PoolRsrc.getString( 16 ) );
				}
			}
		}
		else if ( !isShutDown() ) { // true = shutdown can begin
			// The flag is set before the thread starts, so concurrent calls already see the
			// shutdown.
			m_shuttingDown = true;
			m_shutDownThread = new AgShutdownManager( this, force );  // Passes the shutDown boolean
			m_shutDownThread.start();
			// Wakes run() if it is already waiting. The force value was also given to the
			// constructor.
			m_shutDownThread.startShutDown( force );
		}
	}

	/**
	 * This method directly sets the shutting down status to true.
	 */
	public void setShuttingDown() {
		m_shuttingDown = true;
	}

	/**
	 * This method tells whether a shutdown is in progress.
	 * @return <code>true</code> if shutdown is in progress
	 */
	public boolean isShuttingDown() {
		return m_shuttingDown;
	}
	
	/**
	 * This allows the developer to start an instance of a pool again 
	 * after it has been shut down.
	 * After using this method, the pool may be used as expected.  
	 * Shutting down the pool would require a second 
	 * use of the method.
	 * 
	 * @throws ResourcePoolException if pool is not in a shutdown state
	 */
	public void restart() throws ResourcePoolException {
		if ( !isShutDown() ) {
			throw new ResourcePoolException( PoolRsrc.getString( 4 ) );
		}
		else {
			// Only the flag is cleared. The old thread reference stays until the next shutDown
			// replaces it.
			m_shuttingDown = false;
		}
	}

	/** 
	 * Set the value recognized as an interrupt for a soft shut down.
	 * This defines how long a soft shutdown may continue until it is
	 * forced to perform a hard shutdown. The default is no time-out 
	 * period, meaning that if a shutdownable is not ready to shutdown 
	 * after the soft shutdown wait period, then it will not shut down 
	 * until it determines that it is time to shut down.
	 * 
	 * @param seconds
	 */
	public void setSoftShutDownTimeout( int seconds ) {
		// Not validated. A value of 0 or less disables the timeout in AgShutdownManager.
		m_softShutDownTimeout = seconds;
	}

	/** 
	 * Returns the set value recognized as an interrupt for a soft 
	 * shut down.  See <code>setSoftShutDownTimeout</code> for more
	 * information.
	 * 
	 * @return int, returns seconds
	 */
	public int getSoftShutDownTimeout() {
		return m_softShutDownTimeout;
	}

	/**
	 * Allows for soft shutdown of processes of a pool.  Resources will only 
	 * be destroyed if they are not active or in-use.  All resources - active
	 * or not - are destroyed when hard shutdown is the instigator.
	 * NOTE: Shutdown methods should only have the resource adapter call 
	 * destroyResource when the shutdown method is a soft shutdown. To 
	 * destroy resources during a hard shutdown the pool should destroy 
	 * the active resources itself.
	 * 
	 * @throws ResourceAdapterException 
	 * @throws ResourcePoolException 
	 */
	public abstract void softShutDown() throws ResourceAdapterException, ResourcePoolException;

	/**
	 * Allows for hard shutdown of processes of a pool.  All resources 
	 * are destroyed regardless of their status.
	 * NOTE: Shutdown methods should only have the resource adapter call 
	 * destroyResource when the shutdown method is a soft shutdown. To 
	 * destroy resources during a hard shutdown the pool should destroy 
	 * the active resources itself.
	 */
	public abstract void hardShutDown();

	/**
	 * This defines whether a Pool can be considered to be "shut down".
	 */
	public abstract boolean isShutDown();
}
