package com.syrorio.srv.resourcepool;

import java.util.Iterator;

/**
 * This PoolManager allows developers to limit the maximum number of resources in the pool 
 * and the maximum number of resources in each subpool.
 * 
 * The pool-level restriction is a strict limit. If the pool size is at this maximum level,
 * no more resources may be added to the pool until a resource is released back into this 
 * pool. Two values define the nature of this maximum:
 * -1: pool only restricted by machine resources
 *  0: no resources may be created within this class
 * The developer must also consider that the maximum pool size defines and overrides the
 * subpool size limits and that subpool size limits that are greater than max pool size 
 * set values have no affect.
 * 
 * The subpool level restriction limits how large the pool may grow for resources associated
 * with one descriptor.
 * 
 * Given the two levels of restriction, a Restricted pool size has a largest possible value
 * and a smallest possible value.  The developer should not count on pool size being able 
 * to exceed its maximum as defined.
 * 
 * An acceptable pool size can be as large as 2^31 (or just over 2 billion) resources.
 * If no pool size is set then 0 minimum and an no maximum exists.
 * If the minimum is below 0 an error occurs.
 * If the maximum is below 0 then no maximum exists.
 * The developer may determine either size at any time via get methods.
 * If the developer attempts to define a minimum larger than the maximum an error occurs.
 */
public class AgRestrictedPoolManager extends AgRestrictedSubpoolManager {

	/**
	 * The minimum defaults to 0 and the maximum to -1. Any negative maximum leaves the pool size
	 * unbounded.
	 */
	private int m_minPoolSize = 0;
	private int m_maxPoolSize = -1;
	/**
	 * Created once when the class loads and thrown as the same instance whenever a full pool
	 * refuses an existing descriptor.
	 */
	protected final static PoolCapacityReachedException m_CapacityReachedException = new PoolCapacityReachedException( PoolRsrc.getString( 0 ) );

	/**
	 * The createValidatedResource method creates a resource through the resource adapter and
	 * force validates it.  If the resource is not valid, it is destroyed and the validation
	 * exception is thrown.  If it is valid, it is either released into the pool or destroyed,
	 * depending on the destroy flag.  If releasing it into the pool fails, the resource is destroyed.
	 * 
	 * @param oResourceDescriptor from which to create a PooledResource
	 * @param oResourceAdapter by which to create a PooledResource
	 * @param destroy : true = will not add resource to pool, false = will release resource to pool
	 * @throws InvalidResourceException if the resource cannot be created or fails validation
	 */
	public void createValidatedResource( 
		AgiResourceDescriptor oResourceDescriptor, 
		AgiResourceAdapter oResourceAdapter,
		boolean destroy )
		throws InvalidResourceException {
			
		// Only the shutdown state is checked. The descriptor and adapter are used as given.
		if ( isShuttingDown() ) {
            throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}
		AgPooledResource oResource = null;						
		try {
			oResource = oResourceAdapter.createResource( oResourceDescriptor, this );
		}
		catch ( ResourceAdapterException e ) {
			// The adapter's wrapped cause, when present, becomes the cause of the
			// InvalidResourceException so the underlying failure is visible.
			Throwable rootException = e;
			if (null != e.getRootException() ) {
				rootException = e.getRootException();
			}
			throw new InvalidResourceException( rootException );
		}
		// An adapter that returns null instead of throwing is treated as a failed creation.
		if ( null == oResource ) {
			throw new InvalidResourceException( PoolRsrc.getString( 18 ) );
		}
		
		InvalidResourceException ire = null;
		boolean isValid = true;
		
		// force validation
		try {
			oResourceAdapter.validateResource( oResource );
		}
		catch ( InvalidResourceException e ) {
			ire = e;
		}
		// A resource that fails validation is destroyed through the adapter before the validation
		// exception is rethrown. Errors from that destroy are dropped, so the validation failure
		// is what the caller sees.
		if ( null != ire ) {
			try {
				oResourceAdapter.destroyResource( oResource );
			}
			catch ( ResourceAdapterException e ) {
				// Ignored
			}
			throw ire;
		}

		try {
			if ( !destroy ) {
				releaseResource( oResource );
			}
			else {
				oResourceAdapter.destroyResource( oResource );
			}
		}
		catch ( ResourcePoolException e ) {
			// If the pool refuses the release, the resource is destroyed rather than left outside
			// the pool. With destroy set, such an exception is simply dropped.
			if ( !destroy ) {
				destroyResource( oResource );
			}
		}
	}


	/**
	 * This overrides the Base method to include pool- level and subpool- level constraints.
	 * 	
	 * To be specifically clear see also:<br>
	 * 		AgBasePoolManager.createResource( AgiResourceDescriptor, AgiResourceAdapter )
	 * 		AgiResourceAdapter.createResource( AgiResourceDescriptor, AgiPoolManager )
	 * 
	 * @param oResourceDescriptor from which to create a PooledResource
	 * @param oResourceAdapter by which to create a PooledResource
	 * 
	 * @return either a valid resource or null
	 * 
	 * @throws IllegalArgumentException if any parameter is null
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 * @throws ResourceAdapterException if thrown by a custom 
	 * 		ResourceAdapter.createResource(AgiResourceDescriptor, AgiPoolManager) method.
	 * @throws PoolCapacityReachedException if pool size is at capacity.
	 * @throws SubpoolCapacityReachedException if supplied resource descriptor's subpool is at capacity.
	 * @throws MaximumNumberOfSubpoolsException if the maximum number of defined subpools is exceeded.
	 * @throws ResourcePoolException if no pool slot could be freed for a new descriptor
	 * 
	 */
	protected AgPooledResource createResource( AgiResourceDescriptor oResourceDescriptor, AgiResourceAdapter oResourceAdapter ) 
		throws ResourceAdapterException, PoolCapacityReachedException, MaximumNumberOfSubpoolsException, SubpoolCapacityReachedException, ResourcePoolException {
		if ( null == oResourceDescriptor || null == oResourceAdapter ) {
			throw new IllegalArgumentException();  // Tested in superclass
		}
		AgPooledResource resource = null;
		// There are three paths. Room in the pool means plain creation. A full pool with a known
		// descriptor, or with the subpool count limit reached, throws. A full pool with a new
		// descriptor bursts by freeing a slot of the largest subpool.
		if ( !isPoolFull() ) {
			// Only exactly -1 skips the lock. Other negative maximums also mean unbounded but take
			// the synchronized path.
			if ( -1 == getMaxPoolSize() ) {
				resource = super.createResource( oResourceDescriptor, oResourceAdapter );
			}
			else {
				// Avoid overrunning the maximum number of resources per pool
				synchronized ( this ) {
					// Re-checked under the lock because another thread may have filled the pool
					// since the first check. In that case null is returned instead of an
					// exception.
					if ( !isPoolFull() ) {
						resource = super.createResource( oResourceDescriptor, oResourceAdapter );
					}
				}
			}
		}
		else if ( !isNewDescriptor( oResourceDescriptor ) || isMaxSubpoolsNumberReached() ) { // If the full pool does not have the case of resource descriptor then the pool may not be addedto...  
			// A known descriptor already has slots in the pool, so it is refused rather than
			// allowed to burst.
			if ( !isNewDescriptor( oResourceDescriptor ) ) {
				throw m_CapacityReachedException;
			}
			throw m_MaximumNumberOfSubpoolsException;
		}
		else {
			synchronized ( this ) {
				// Re-checked under the lock. If another thread created this descriptor's subpool
				// or reached the subpool limit meanwhile, nothing is created and null is returned.
				if ( isNewDescriptor( oResourceDescriptor ) && !isMaxSubpoolsNumberReached() ) { // enables bursting
					boolean poolSlotCleared = !isPoolFull() || freePoolSlot();
					if ( poolSlotCleared ) {
						resource = super.createResource( oResourceDescriptor, oResourceAdapter );
					}
					else {
						throw new ResourcePoolException( PoolRsrc.getString( 1 ) );
					}
				}
			}
		}
		return resource;
	}
	

	/** 
	 * Facilitates the bursting functionality where a new subpool may take a slot of a full pool.  
	 * This method destroys one available resource of the largest subpool, if that subpool holds 
	 * more than one resource.
	 * 
	 * @return true if a slot was freed
	 */
	private synchronized boolean freePoolSlot() {
		// Bursting requires a full pool. Arriving here otherwise means the caller's checks and the
		// pool state disagree.
		if ( !isPoolFull() ) {
			throw new ResourcePoolSystemException( PoolRsrc.getString( 12 ) );
		}

		int maxsize = 0;
		Iterator it = getDescriptors().iterator();
		AgiResourceDescriptor descriptor = null;
		AgiResourceDescriptor largestSubpool = null;
		while ( it.hasNext() ) {
			descriptor = (AgiResourceDescriptor)it.next();
			// Strictly greater keeps the first descriptor met on a tie. Example: counts A=3, B=5,
			// C=1 pick B.
			if ( getTotalCount( descriptor ) > maxsize ) {
				maxsize = getTotalCount( descriptor );
				largestSubpool = descriptor;
			}
		}
		// With no subpools, or with the largest subpool holding one resource, nothing is taken, so
		// every subpool keeps at least one.
		if ( null == largestSubpool || 1 == maxsize ) {

			// No resources available to be moved
			return false;
		}

		AgPooledResource resource = null;
		try {
			// Recycle the resource from the largest subpool
			resource = waitForResource( largestSubpool, 0 );
		}
		catch ( ResourcePoolException e ) {};
		if ( null != resource ) {
			// The idle resource taken from the largest subpool is destroyed, and its slot goes to
			// the new descriptor.
			destroyResource( resource );
			return true;
		}
		return false;
	}
	
	/** 
	 * This allows the developer to add a resource back to the pool after it is no longer in use.
	 * If the pool size exceeds its maximum, the resource is destroyed instead.
	 * 
	 * @param oResource
	 * @throws ResourceAdapterException
	 * @throws ResourcePoolException
	 */
	public void releaseResource( AgPooledResource oResource ) 
	throws ResourceAdapterException, ResourcePoolException {
	
		if ( isShutDown() ) {
			throw new IllegalStateException( PoolRsrc.getString( 15 ) );
		}
		// Exceeded means strictly above the maximum. With max 10, size 11 destroys the returned
		// resource while size 10 still keeps it.
		if ( isCapacityExceeded() ) {  // Fixes the case where bursting (freePoolSlot()) does not free up resources fast enough!
			synchronized (this) {
				if ( isCapacityExceeded() ) {
					destroyResource( oResource );
				}
				else {
					super.releaseResource( oResource );
				}
			}
		}
		else {
			super.releaseResource( oResource );
		}
	}


	/**
	 * If an available AgPooledResource of the defined type is not available in the pool, it 
	 * will be created using the resourceAdapter if the pool is not full.
	 * 
	 * @param oResourceDescriptor from which to create a PooledResource
	 * @param oResourceAdapter by which to create a PooledResource
	 * 
	 * @return either a valid resource or null
	 * @throws IllegalArgumentException if any parameter is null
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 * @throws ResourceAdapterException if thrown errors are not recoverable.
	 * 		Exception must be thrown by custom ResourceAdapter createResource()
	 * 		method.
	 * @throws MaximumNumberOfSubpoolsException if defined maximum is reached.
	 */
	public AgPooledResource getResource( AgiResourceDescriptor oResourceDescriptor, AgiResourceAdapter oResourceAdapter ) 
		throws ResourceAdapterException, MaximumNumberOfSubpoolsException, ResourcePoolException {

		if ( null == oResourceDescriptor || null == oResourceAdapter ) {
			throw new IllegalArgumentException();
		}
		if ( isShuttingDown() ) {
			throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}

		// An idle resource is preferred. Creation is tried only when none is available.
		AgPooledResource resource = getResourceAvailable( oResourceDescriptor );  
		if ( null == resource ) {
			try {
				resource = createResource( oResourceDescriptor, oResourceAdapter );
			}
			catch ( PoolCapacityReachedException e ) {
				// Ignored
			}
			catch ( SubpoolCapacityReachedException e ) {
				// Ignored
			}
			// Pool and subpool capacity refusals are swallowed above, so the caller falls back to
			// waiting. A MaximumNumberOfSubpoolsException still propagates.
			if ( null == resource ) {
				resource = waitForResource( oResourceDescriptor, m_waitTimeout );
			}
		}
		return resource;
	}
		

	/** 
	 * This returns a resource that is available, if there is one, after removing it from the pool. If the pool
	 * is at its minimum size nothing is removed.
	 * 
	 * @param oResourceDescriptor
	 * @return AgPooledResource
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 * @throws IllegalArgumentException if the parameter is null
	 * @throws ResourcePoolException 
	 */
	public AgPooledResource removeResource( AgiResourceDescriptor oResourceDescriptor )
	throws ResourcePoolException {
		if ( null == oResourceDescriptor ) {
			throw new IllegalArgumentException();
		}
		if ( isShuttingDown() ) {
			throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}
		AgPooledResource oResource = null;
		// While the pool size is at or below the minimum, nothing is removed and null is returned.
		if ( !isPoolAtMinimum() ) {
			oResource = ((PvResourcePool)getResourcePool()).remove( oResourceDescriptor );
		}
		return oResource;
	}



	/**
	 * Allows the developer to check that a resource may be destroyed. This shouldn't be done unless we know that the pool size will not fall below this 
	 * minimum lower limit.
	 * 
	 * @param oResource
	 * @return boolean identifies destroyability
	 * @throws IllegalArgumentException if any parameter is null
	 * 
	 */
	public boolean isDestroyable( AgPooledResource oResource ) {
		if ( null == oResource ) {
			throw new IllegalArgumentException();
		}

		if ( isShutDown() ) {
			throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}
		
		// Example: minimum 5 and size 5 give 0 above the minimum, so nothing is destroyable.
		return super.isDestroyable( oResource ) && 0 < getPoolSizeAboveMin();
	}

	/**
	 * WARNING: If the minimum pool size is set to be greater than the current size of the pool then 
	 * it will create the difference asynchronously. This is not a blocking operation.
	 * 
	 * @param minSize
	 * @param oResourceDescriptor
	 * @param oResourceAdapter
	 * 
	 */
	public void setMinPoolSize( 
		int minSize, AgiResourceDescriptor oResourceDescriptor, AgiResourceAdapter oResourceAdapter ) {
		if ( isShuttingDown() ) {
			throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}
		// The minimum must be non-negative and, when a maximum is set, not above it. Max 8 rejects
		// min 9, and max -1 accepts any non-negative minimum.
		if ( 0 > minSize || ( m_maxPoolSize < minSize && 0 <= m_maxPoolSize ) ) {
			throw new IllegalArgumentException();
		}
		m_minPoolSize = minSize;
		if ( m_minPoolSize > getPoolSize() ) {
			// Example: minimum 5 with 2 resources starts creating 3. All of them come from this
			// one descriptor and adapter.
			int creatorThreads = minSize - getPoolSize();  // Increase pool size asynchronously
			createResourcesAsync( creatorThreads, oResourceDescriptor, oResourceAdapter );
		}
	}

	public int getMinPoolSize() {
		return m_minPoolSize;
	}
	

	/**
	 * WARNING: If the maximum pool size is modified to a smaller value
	 * 	than the current size of the pool then it will not take affect 
	 * 	until the pool size falls below this value.  
	 * 
	 * @param maxSize
	 */
	public void setMaxPoolSize( int maxSize ) {
		if ( isShuttingDown() ) {
           throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}
		// A negative maximum is always accepted as unbounded. A non-negative maximum below the
		// current size is allowed and destroys nothing now, but released resources are destroyed
		// while the size stays above it.
		if ( 0 <= maxSize && maxSize < m_minPoolSize ) {
			throw new IllegalArgumentException();
		}
		m_maxPoolSize = maxSize;
	}

	public int getMaxPoolSize() {
		return m_maxPoolSize;
	}

	/**
	 * @return boolean
	 */
	protected final boolean isPoolFull() {
		// The pool is full when its size equals the maximum, whereas isCapacityExceeded needs the
		// size to be above it.
		if ( 0 > getMaxPoolSize() ) {
			return false;  // no maximum has been defined for pool
		}
		return getPoolSize() >= getMaxPoolSize();
	}

	protected final boolean isPoolAtMinimum() {
		return getPoolSize() <= getMinPoolSize();
	}

	/**
	 * @return boolean
	 */
	protected final boolean isCapacityExceeded() {
		if ( 0 > getMaxPoolSize() ) {
			return false;  // no maximum has been defined for pool
		}
		return getPoolSize() > getMaxPoolSize();
	}

	/**
	 * @return int
	 */
	protected final int getPoolSizeReserve() {
		// Only meaningful when a maximum is set. With -1 it is negative, for example -5 at size 4.
		return getMaxPoolSize() - getPoolSize();
	}

	/**
	 * @return int
	 */
	protected final int getPoolSizeAboveMin() {
		return getPoolSize() - getMinPoolSize();
	}

}
