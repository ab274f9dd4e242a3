package com.syrorio.srv.resourcepool;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This PoolManager allows developers to limit the maximum number of resources created per subpool.
 * This maximum, if defined, supersedes resource bursting that occurs in a pool.
 * 
 * In this class, the maximum number of defined subpools is enforced as is the 
 * size of the subpool independently of other subpools and the overall pool size.
 */
public class AgRestrictedSubpoolManager extends AgRestrictedSubpoolsManager {

	/**
	 * -1 means no default per-subpool limit. Entries in m_maxSubpoolSizes override this value for
	 * their descriptors.
	 */
	private int m_maxSubpoolSize = -1;
	private Map m_maxSubpoolSizes;

	/**
	 * This overrides the Base method to include subpool- level constraints.
	 * 	
	 * To be specifically clear see also:<br>
	 * 		AgBasePoolManager.createResource( AgiResourceDescriptor, AgiResourceAdapter )
	 * 		AgiResourceAdapter.createResource( AgiResourceDescriptor, AgiPoolManager )
	 * 
	 * @param oResourceDescriptor from which to create a PooledResource
	 * @param oResourceAdapter by which to create a PooledResource
	 * @return either a valid resource or null
	 * @throws IllegalArgumentException if any parameter is null
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 * @throws ResourceAdapterException if thrown by a custom 
	 * 		ResourceAdapter.createResource(AgiResourceDescriptor, AgiPoolManager) method.
	 * @throws SubpoolCapacityReachedException when the defined maximum capacity for the
	 * provided resource descriptor has been reached.
	 * @throws MaximumNumberOfSubpoolsException 
	 * @throws ResourcePoolException 
	 * 
	 */
	protected synchronized AgPooledResource createResource( AgiResourceDescriptor oResourceDescriptor, AgiResourceAdapter oResourceAdapter ) 
		throws ResourceAdapterException, SubpoolCapacityReachedException, MaximumNumberOfSubpoolsException, ResourcePoolException {
		if ( null == oResourceDescriptor || null == oResourceAdapter ) {
			throw new IllegalArgumentException();  // Tested in superclass
		}
		// Synchronized on this manager, the same monitor AgRestrictedPoolManager locks, so this
		// check and the creation are not interleaved with other creations made through these
		// methods.
		if ( isMaxSubpoolSizeReached( oResourceDescriptor ) ) {
			throw new SubpoolCapacityReachedException( PoolRsrc.getString( 3 ), oResourceDescriptor );
		}
		return super.createResource( oResourceDescriptor, oResourceAdapter );
	}
	
	/** 
	 * This allows the developer to add a resource back to the pool after it is no longer in use.
	 * If the resource belongs to a pool and its subpool exceeds its maximum size, the resource
	 * is destroyed instead.
	 * 
	 * @param oResource
	 * @throws ResourcePoolException 
	 * 
	 */
	public void releaseResource( AgPooledResource oResource )
		throws ResourcePoolException {

		// Only resources that belong to a pool are held to the subpool limit on release. Others go
		// straight to the superclass.
		AgiResourceDescriptor descriptor = oResource.getResourceDescriptor();
		if ( null != oResource.getResourcePool() && isMaxSubpoolSizeExceeded( descriptor ) ) {  // Fixes the case where bursting (freePoolSlot()) does not free up resources fast enough!
			synchronized (this) {
				// Re-checked under the lock, since another release may have brought the subpool
				// back within its limit.
				if ( null != oResource.getResourcePool() && isMaxSubpoolSizeExceeded( descriptor ) ) {
					super.destroyResource( oResource );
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
	 * will be created using the resourceAdapter if the pool is not full and the maximum 
	 * subpool size is not reached.
	 * 
	 * @param oResourceDescriptor from which to create a PooledResource
	 * @param oResourceAdapter by which to create a PooledResource
	 * @return either a valid resource or null
	 * @throws IllegalArgumentException if any parameter is null
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 * @throws ResourceAdapterException if thrown errors are not recoverable.
	 * 		Exception must be thrown by custom ResourceAdapter createResource()
	 * 		method.
	 * @throws MaximumNumberOfSubpoolsException if defined maximum is reached.
	 * @throws ResourcePoolException 
	 */
	public AgPooledResource getResource( AgiResourceDescriptor oResourceDescriptor, AgiResourceAdapter oResourceAdapter ) 
		throws ResourceAdapterException, MaximumNumberOfSubpoolsException, ResourcePoolException {

		if ( null == oResourceDescriptor || null == oResourceAdapter ) {
			throw new IllegalArgumentException();  // Tested in superclass
		}
		if ( isShuttingDown() ) {
			throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}

		AgPooledResource resource = getResourceAvailable( oResourceDescriptor ); // This must not be synch block.
		if ( null == resource ) {
			try {
				// A full subpool is not an error here. The exception is swallowed and the caller
				// waits up to m_waitTimeout instead.
				resource = createResource( oResourceDescriptor, oResourceAdapter );
			}
			catch ( SubpoolCapacityReachedException e ) {
				// Ignored
			}
			if ( null == resource ) {
				resource = waitForResource( oResourceDescriptor, m_waitTimeout );
			}
		}
		return resource;
	}
	

	//
	// ---- Subpool Storage Maximums ----
	//

	/**
	 * This is the maximum size that a pool can grow for one type of resource. 
	 * Using a negative number will indicate the there is no maximum.
	 * Without defining this maximum the default is to allow the pool to creates
	 * as long as the manager allows.
	 * 
	 * @param maxSize
	 */
	public void setMaxSubpoolSize(int maxSize) {
		// Not validated and allowed during shutdown. Any negative value means unlimited.
		m_maxSubpoolSize = maxSize;
	}

	/** 
	 * This is the maximum size that a pool can grow for any one subpool. 
	 * A negative number indicates that there is no maximum.
	 * 
	 * @return int
	 */
	public int getMaxSubpoolSize() {
		return m_maxSubpoolSize;
	}

	/** 
	 * This specifies the maximum size that a subpool can grow for any given group of 
	 * descriptor(s). 
	 * 
	 * @param maxSizes 
	 * 
	 */
	public void setMaxSubpoolSizes( Map maxSizes ) {
		// Every entry must map an AgiResourceDescriptor to a non-null Integer. One bad entry
		// rejects the whole map, and the previous map is kept. Null clears all per-descriptor
		// limits.
		if ( null != maxSizes ) {
			Set entries = maxSizes.entrySet();
			Iterator iter = entries.iterator();
			Map.Entry entry = null;
			while ( iter.hasNext() ) {
				entry = (Map.Entry)iter.next();
				if ( null == entry.getValue() || !(entry.getValue() instanceof Integer) || !(entry.getKey() instanceof AgiResourceDescriptor) ) {
					throw new IllegalArgumentException();
				}
			}
		}
		// The caller's map itself is stored, not a copy, so later changes to it apply without this
		// check.
		m_maxSubpoolSizes = maxSizes;
	}
	
	/**
	 * Returns Map that restricts subpool growth of defined descriptors. 
	 * 
	 * @return Map
	 */
	public Map getMaxSubpoolSizes() {
		return m_maxSubpoolSizes;
	}
	
	/**
	 * Returns the maximum size that applies to the subpool of the given descriptor.
	 * 
	 * @param oResourceDescriptor
	 * @return int
	 * @throws IllegalArgumentException if parameter is null
	 */
	private int getMaxSubpoolSize( AgiResourceDescriptor oResourceDescriptor ) {
		if ( null == oResourceDescriptor ) {
			throw new IllegalArgumentException();
		}
		int maxSubpoolSize = -1;
		Integer value = null;
		if ( null != m_maxSubpoolSizes ) {
			// Example: with map {D1→4} and default 10, D1 gets 4 and D2 gets 10. A negative value
			// in the map lifts the limit for that descriptor even when a default is set.
			if ( m_maxSubpoolSizes.containsKey( oResourceDescriptor ) ) {
				value = (Integer)m_maxSubpoolSizes.get( oResourceDescriptor );
				maxSubpoolSize = value.intValue();
			}
			else {
				maxSubpoolSize = m_maxSubpoolSize;  // Default for descriptors without their own limit
			}
		}
		else {
			maxSubpoolSize = m_maxSubpoolSize; // Default for descriptors without their own limit
		}
		
		return maxSubpoolSize;
	}

	/** 
	 * Returns true if the provided descriptor has a maximum constraint
	 * and its subpool has reached that limit.
	 * 
	 * @param oResourceDescriptor 
	 * @return boolean 
	 * @throws IllegalArgumentException If the parameter is null
	 * 
	 */
	protected final boolean isMaxSubpoolSizeReached( AgiResourceDescriptor oResourceDescriptor ) {
		if ( null == oResourceDescriptor ) {
			throw new IllegalArgumentException();
		}
		
		int maxSubpoolSize = getMaxSubpoolSize( oResourceDescriptor );
		if ( 0 > maxSubpoolSize ) {
			return false;
		}
		// Reached (>=) blocks creation. With limit 3, a count of 3 is reached but not exceeded.
		if ( getTotalCount( oResourceDescriptor ) >= maxSubpoolSize ) {
			return true;
		}
		return false;
	}

	/** 
	 * Returns true if the provided descriptor has a maximum constraint
	 * and its subpool is larger than that limit.
	 * 
	 * @param oResourceDescriptor 
	 * @return boolean 
	 * @throws IllegalArgumentException If the parameter is null
	 * 
	 */
	protected final boolean isMaxSubpoolSizeExceeded( AgiResourceDescriptor oResourceDescriptor ) {
		if ( null == oResourceDescriptor ) {
			throw new IllegalArgumentException();
		}
		
		int maxSubpoolSize = getMaxSubpoolSize( oResourceDescriptor );
		if ( 0 > maxSubpoolSize ) {
			return false;
		}
		// Exceeded (>) is used on release, so a subpool sitting exactly at its limit keeps
		// returned resources.
		if ( getTotalCount( oResourceDescriptor ) > maxSubpoolSize ) {
			return true;
		}
		return false;
	}

}
