package com.syrorio.srv.resourcepool;

/**
 * This thread is used to facilitate the smooth shutdown and interruption of shutdown
 * procedures of an AgiShutdownable. The shutdownable is fixed at construction.
 * The shutdown cycle calls the shutdownable's soft shutdown method repeatedly, waiting
 * SOFT_SHUTDOWN_WAIT_INTERVAL milliseconds between calls, until isShutDown() returns true.
 * If the soft shutdown fails, its timeout (getSoftShutDownTimeout(), in seconds) expires,
 * or force mode is requested, a hard shutdown is performed.
 * One should proceed by the following:
 * 	shutdownManager.startShutDown( force );
 * Later, if you decide to stop the shutdown then:
 * 	shutdownManager.stopShutDown();
 * If you decide to resume shutdown then:
 * 	shutdownManager.startShutDown( force );
 */
public class AgShutdownManager extends Thread {
	
	// Declarations for shutdown feature
	public final static int SOFT_SHUTDOWN_WAIT_INTERVAL = 2000;

	/**
	 * Written by startShutDown and stopShutDown under this thread's monitor, and read by run()
	 * inside the same monitor.
	 */
	private boolean m_stopped = false;
	private boolean m_force = false;
	// Either a pool or pool manager
	private AgiShutdownable m_shutdownable;

	/**
	 * Creates the shutdown thread for the given shutdownable.
	 * @param shutdownable
	 * @param force
	 * @throws IllegalArgumentException if shutdownable is null
	 */
	public AgShutdownManager( AgiShutdownable shutdownable, boolean force ) {
		if ( null == shutdownable ) {
			throw new IllegalArgumentException();
		}
		m_force = force;
		m_shutdownable = shutdownable;
	}

	/**
	 * Repeatedly calls the soft shutdown of the shutdownable, waiting between calls,
	 * and falls back to a hard shutdown when forced.
	 */
	public void run() {
		// A forced start skips the soft loop and goes straight to hard shutdown.
		if ( !m_force ) {
			long start = System.currentTimeMillis();
			do {
				try {
					m_shutdownable.softShutDown();
				}
				catch ( Exception e ) { 
					// Any exception from soft shutdown switches to a hard one.
					m_force = true;  // Indicates that there was a problem in soft shut down
					break;
				}
				if ( !m_shutdownable.isShutDown() ) {
					try {
						// This is synchronized to this thread, not the shutdownable, although
						// the monitor itself is a mutex if shared between the both.
						synchronized ( this ) {
							this.wait( SOFT_SHUTDOWN_WAIT_INTERVAL );
							if ( m_force ) {
								break;
							}
							// The timeout is in seconds and is checked after each 2000 ms wait.
							// For example, 30 s expires once elapsed passes 30000 ms, so the hard
							// shutdown starts up to about one interval later. A value of 0 or less
							// means no timeout.
							if ( 0 < m_shutdownable.getSoftShutDownTimeout() ) {
								long elapsed = System.currentTimeMillis() - start; 
								if ( elapsed > m_shutdownable.getSoftShutDownTimeout() * 1000 ) {
									// Then timeout is reached and expired
									// Convert seconds to milliseconds and compare
									m_force = true;
									break;
								}
							}
							if ( m_stopped ) {
								// Paused until startShutDown notifies. Resuming with force ends
								// the soft loop.
								this.wait();
								start = System.currentTimeMillis();
								if ( m_force ) {
									break;
								}
							}
						}
					}
					catch ( InterruptedException e ) {
						// Ignored
					}
				}
			} while ( !m_shutdownable.isShutDown() );
		}
		if ( m_force ) {
			if ( !m_shutdownable.isShutDown() ) {
				m_shutdownable.hardShutDown();
			}
		}
	}
	
	public void startShutDown( boolean force ) {
		// Only a running thread is notified. Before start() or after run() ends, the call changes
		// nothing.
		if ( isAlive() ) {
			synchronized ( this ) {
				m_stopped = false;
				m_force = force;
				this.notify();
			}
		}
	}
	
	public void stopShutDown() {
		// A forced shutdown cannot be paused, and neither can a finished thread.
		if ( !m_force && isAlive() ) {
			synchronized ( this ) {
				m_stopped = true;
				this.notify();
			}
		}
		else {
           	throw new IllegalStateException( PoolRsrc.getString( 17 ) );
		}
	}
	
	/**
	 * @return boolean
	 */
	public boolean getShutDownMode() {
		return m_force;
	}

}
