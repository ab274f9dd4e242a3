package com.syrorio.srv.resourcepool;

import java.io.PrintWriter;

/**
 * AgPseudoPoolManager can provide for functionality of the AgiPoolManager interface, when full
 * functionality is not required or available.  Any Pool Manager alternative that provides this
 * functionality may subclass AgPseudoPoolManager and specify things that it will do differently
 * from the way they occur in the base class.
 */
public class AgPseudoPoolManager extends AgShutdownable implements AgiPoolManager {

	/**
	 * This will kill the resource.
	 *	
	 * @param oResource the resource on which to take action
	 * @throws IllegalArgumentException if the parameter is null
	 * @throws IllegalStateException if this PoolManager is shut down 
	 */
	public void destroyResource( AgPooledResource oResource ) {
		// Arguments are checked before shutdown state, so a null resource reports
		// IllegalArgumentException even after shutdown.
		if ( null == oResource ) {
			throw new IllegalArgumentException();
		}
		
		// In this class isShutDown() returns isShuttingDown(), so destroying is refused as soon as
		// a shutdown is requested, not only once it has completed.
		if ( isShutDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 15 ) );
		}

        // Attempt to destroy the resource using the ResourceAdapter		
        AgiResourceAdapter oResourceAdapter = oResource.getResourceAdapter();
		// A ResourceAdapterException from the adapter is swallowed, so the caller cannot tell
		// whether the resource was actually destroyed.
		try {
			oResourceAdapter.destroyResource( oResource );
		}
		catch ( ResourceAdapterException e ) {
			// Consume
		}
		oResourceAdapter = null;
		oResource = null;
	}
		
	/**
	 * Destroys the resource.  Releasing a resource back into a pool is not
	 * possible because this Pool Manager does not provide the pooling 
	 * mechanism where that would be possible.
	 * 
	 * @param oResource
	 * @throws IllegalArgumentException if the parameter is null
	 * @throws IllegalStateException if this PoolManager is shut down 
	 * @throws ResourcePoolException
	 */
	public void releaseResource( AgPooledResource oResource ) 
		throws ResourcePoolException {
		if ( null == oResource ) {
			throw new IllegalArgumentException();
		}
		
		if ( isShutDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 15 ) );
		}

		// With no pool to return to, releasing a resource always destroys it. destroyResource
		// repeats the checks above.
		destroyResource( oResource );
	}
	
	/**
	 * Always throws a ResourcePoolException.  Getting a resource is not possible 
	 * because this Pool Manager does not provide the pooling mechanism where 
	 * that would be possible.
	 * 
	 * @param oResourceDescriptor
	 * @throws IllegalArgumentException if the parameter is null
	 * @throws IllegalStateException if this PoolManager is shutting down 
	 * @throws ResourcePoolException always
	 */
	public AgPooledResource getResourceAvailable( AgiResourceDescriptor oResourceDescriptor ) 
		throws ResourcePoolException {
		if ( null == oResourceDescriptor ) {
			throw new IllegalArgumentException();
		}
		
		if ( isShuttingDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}
		
		// Reached only with a non-null descriptor before shutdown. There is never an idle resource
		// to hand out.
		throw new ResourcePoolException( PoolRsrc.getString( 5 ) );
	}
	
	/**
	 * Always creates a new resource of the type identified by the provided 
	 * resource descriptor through the resource adapter.
	 * 
	 * @param oResourceDescriptor identifies the resource connection 
	 * @param oResourceAdapter provides the means to communicate with the resource
	 * @throws IllegalArgumentException if any parameter is null
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 * @throws ResourcePoolException 
	 *
	 */
	public AgPooledResource getResourceNoWait( AgiResourceDescriptor oResourceDescriptor, AgiResourceAdapter oResourceAdapter ) 
		throws ResourcePoolException {
		if ( null == oResourceDescriptor || null == oResourceAdapter ) {
			throw new IllegalArgumentException();
		}
		
		if ( isShuttingDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}

		// Nothing is reused. Every call makes a new resource through the adapter, exactly as
		// getResource does.
		return createResource( oResourceDescriptor, oResourceAdapter );
	}
	
	/**
	 * Always creates a new resource of the type identified by the provided 
	 * resource descriptor through the resource adapter.
	 * 
	 * @param oResourceDescriptor identifies the resource connection 
	 * @param oResourceAdapter provides the means to communicate with the resource
	 * @throws IllegalArgumentException if any parameter is null
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 * @throws ResourcePoolException 
	 *
	 */
	public AgPooledResource getResource( AgiResourceDescriptor oResourceDescriptor, AgiResourceAdapter oResourceAdapter ) 
		throws ResourcePoolException {
		if ( null == oResourceDescriptor || null == oResourceAdapter ) {
			throw new IllegalArgumentException();
		}
		
		if ( isShuttingDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}

		// Same behaviour as getResourceNoWait. Nothing here blocks on a pool.
		return createResource( oResourceDescriptor, oResourceAdapter );
	}
	
	/**
	 * Always throws a ResourcePoolException.  Waiting for a resource is not possible 
	 * because this Pool Manager does not provide the pooling mechanism where 
	 * that would be possible.
	 * 
	 * @param oResourceDescriptor
	 * @param timeout
	 * @throws IllegalArgumentException if the descriptor is null or timeout is
	 * negative
	 * @throws IllegalStateException if this PoolManager is shutting down 
	 * @throws ResourcePoolException always
	 */
	public AgPooledResource waitForResource( AgiResourceDescriptor oResourceDescriptor, int timeout ) 
		throws ResourcePoolException {
		// A timeout of 0 is accepted and only negative values are rejected. Either way, nothing is
		// waited for.
		if ( null == oResourceDescriptor || 0 > timeout ) {
			throw new IllegalArgumentException();
		}
		
		if ( isShuttingDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}
		
		throw new ResourcePoolException( PoolRsrc.getString( 5 ) );
	}
	
	/**
	 * Stays null until setLogWriter is given a writer. A null writer is rejected, so once set it
	 * cannot be cleared back to null.
	 */
	private PrintWriter m_logWriter;

	/**
	 * Sets the character log to be used to log pool-related events and 
	 * the reasons for them.
	 *
	 * @param out the log writer
	 * @throws IllegalArgumentException if the parameter is null
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 */
	public void setLogWriter( PrintWriter out ) {
		if ( null == out ) {
			throw new IllegalArgumentException();
		}
		
		if ( isShuttingDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}

		m_logWriter = out;
	}

	/** 
	 * Returns the character log to be used to log pool-related events and the
	 * reasons for them.  If the log has not been set the return will be null.
	 * 
	 * @return character log writer; null if not set
	 */
	public PrintWriter getLogWriter() {
		return m_logWriter;
	}

	/**
	 * This is intended to specify how long a pool manager should block while 
	 * it waits for the availability of a resource in the pool.  Because this 
	 * Pool Manager does not provide the pooling mechanism where that would 
	 * be possible, this method does nothing.
	 * 
	 * @param timeout
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 */
	public void setWaitTimeout( int timeout ) {
		// The timeout is not stored, and getWaitTimeout reports 0 whatever was passed here. Only
		// the shutdown check has an effect.
		if ( isShuttingDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}
	}

	/**
	 * This returns how long a pool manager will block while waiting for the
	 * availability of a resource in the pool.  Because this Pool Manager does 
	 * not provide the pooling mechanism where that would be possible, this 
	 * method does nothing and returns 0.
	 * 
	 * @return 0
	 */
	public int getWaitTimeout() {
		return 0;
	}
	
	/**
	 * Always throws a ResourcePoolException.  Creating resources is not possible 
	 * because this Pool Manager does not provide the pooling mechanism where 
	 * that would be possible.
	 * 
	 * @param numToCreate
	 * @param oResourceDescriptor
	 * @param oResourceAdapter
	 * @throws ResourcePoolException always
	 *
	 */
	public int createResources( 
			int numToCreate, 
			AgiResourceDescriptor oResourceDescriptor, 
			AgiResourceAdapter oResourceAdapter ) 
		    throws ResourcePoolException {
		// Throws without checking its arguments or the shutdown state, so even null arguments
		// produce a ResourcePoolException.
		throw new ResourcePoolException( PoolRsrc.getString( 5 ) );
	}
	
	/** 
	 * This is intended to return an available resource, if there is one, after 
	 * removing it from the pool. Because this Pool Manager does not provide the 
	 * pooling mechanism where that would be possible, this method always 
	 * throws a ResourcePoolException.
	 * 
	 * @param oResourceDescriptor
	 * @return AgPooledResource
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 * @throws IllegalArgumentException if the parameter is null
	 * @throws ResourcePoolException always
	 */
	public AgPooledResource removeResource( AgiResourceDescriptor oResourceDescriptor )
		throws ResourcePoolException {
		if ( null == oResourceDescriptor ) {
			throw new IllegalArgumentException();
		}
		
		if ( isShuttingDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}

		throw new ResourcePoolException( PoolRsrc.getString( 5 ) );
	}

	/**
	 * This is intended to remove the provided resource from the pool.  
	 * Because this Pool Manager does not provide the pooling mechanism where
	 * that would be possible, this method always throws a 
	 * ResourcePoolException.
	 * 
	 * @param oResource
	 * @return boolean - identifies whether it could be removed
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 * @throws IllegalArgumentException if the parameter is null
	 * @throws ResourcePoolException always
	 */
	public boolean getResource( AgPooledResource oResource )
		throws ResourcePoolException {
		if ( null == oResource ) {
			throw new IllegalArgumentException();
		}
		
		if ( isShuttingDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}

		throw new ResourcePoolException( PoolRsrc.getString( 5 ) );
	}

	/**
	 * This identifies that the resource may be destroyed.  This Pool Manager
	 * does not govern any destroying restrictions, so this method always
	 * returns true when the resource is not null and shutdown has not started.
	 * 
	 * @param oResource
	 * @return boolean - always true
	 * @throws IllegalArgumentException if the parameter is null
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 */
	public boolean isDestroyable( AgPooledResource oResource ) {
		if ( null == oResource ) {
			throw new IllegalArgumentException();
		}
		
		if ( isShuttingDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}

		// Only a null argument or the shutdown state can stop this. No pool size rule applies
		// here.
		return true;
	}

	//
	//  ---- Custom Pool Manager Shutdown Support ----
	//

	/**
	 * This controls a pool manager's ability to shut down smoothly in a defined period of time.
	 */
	public void softShutDown() {
        // Soft and hard shutdown only set the flag, since no resources are held to close. Because
        // isShutDown() reads the same flag, an AgShutdownManager ends after its first softShutDown
        // call.
        setShuttingDown();
	}

	/**
	 * This controls a pool manager's ability to make sure that any remaining pooled resources are
	 * closed immediately during shutdown.
	 */
	public void hardShutDown() {
        setShuttingDown();
	}

	/**
	 * This defines whether a Pool can be considered to be "shut down"
	 */
	public boolean isShutDown() {
        // Shut down and shutting down are one state here, and restart() clears both.
        return isShuttingDown();
	}

	//
	// ---- Public utilities ----
	//

	/**
	 * Allows a pool manager to add contained resources to a resource pool.
	 */
	protected AgPooledResource createResource( AgiResourceDescriptor oResourceDescriptor, AgiResourceAdapter oResourceAdapter ) 
	throws ResourceAdapterException {
		// This method is protected and callable directly by subclasses, so the public entry
		// points' null and shutdown checks are repeated here.
		if ( null == oResourceDescriptor || null == oResourceAdapter ) {
           	throw new IllegalArgumentException();
		}
		if ( isShuttingDown() ) {
           	throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}
		// This manager is handed to the adapter as the new resource's pool manager.
		return oResourceAdapter.createResource( oResourceDescriptor, this );
	}

    /* (non-Javadoc)
     * @see com.syrorio.srv.resourcepool.AgiPoolManager#getResourcePool()
     */
    public AgiResourcePool getResourcePool() {
        // There is no backing pool, so callers must handle null.
        return null;
    }

	/**
	 * Does nothing; this Pool Manager raises no pool events.
	 */
	public void addResourcePoolEventListener(AgiResourcePoolEventListener oAgiResourcePoolEvemtListener) {
		
	}

	/**
	 * Does nothing; this Pool Manager raises no pool events.
	 */
	public void removeResourcePoolEventListener(
			AgiResourcePoolEventListener oAgiResourcePoolEvemtListener) {
		
	}
}
