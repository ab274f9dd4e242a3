package com.syrorio.srv.resourcepool;

import java.util.Set;

/**
 * This PoolManager provides for the restriction of the number of subpools that may be created
 * within the pool. Each different resource descriptor qualifies a new subpool.
 */
public class AgRestrictedSubpoolsManager extends AgBasePoolManager {

	/**
	 * A negative value allows any number of subpools.
	 */
	private int m_maxSubpoolsNumber = -1;
	/**
	 * One shared instance is thrown each time the subpool count refuses a new descriptor.
	 */
	protected final static MaximumNumberOfSubpoolsException m_MaximumNumberOfSubpoolsException = new MaximumNumberOfSubpoolsException( PoolRsrc.getString( 2 ) );

	/**
	 * This overrides the Base method to include subpool-limitation constraints.
	 * 
	 * Note: if a MaximumNumberOfSubpoolsException is thrown, it is impossible to 
	 * get the resource required within the current pool. Another pool must be created,
	 * or the number of subpools defined (or counted) by this pool must decrease. 
	 * 
	 * @param oResourceDescriptor from which to create a PooledResource
	 * @param oResourceAdapter by which to create a PooledResource
	 * @return either a valid resource or null
	 * @throws IllegalArgumentException if any parameter is null
	 * @throws IllegalStateException if shutdown has completed or is in progress
	 * @throws ResourceAdapterException may be thrown by a custom 
	 * 		ResourceAdapter.createResource(AgiResourceDescriptor, AgiPoolManager) method.
	 * @throws MaximumNumberOfSubpoolsException 
	 * @throws ResourcePoolException 
	 * 
	 */
	protected synchronized AgPooledResource createResource( AgiResourceDescriptor oResourceDescriptor, AgiResourceAdapter oResourceAdapter ) 
		throws ResourceAdapterException, MaximumNumberOfSubpoolsException, ResourcePoolException {
		if ( null == oResourceDescriptor || null == oResourceAdapter ) {
			throw new IllegalArgumentException(); // Tested in superclass
		}
		// Only a new descriptor adds a subpool, so existing descriptors are never refused here.
		if ( isNewDescriptor( oResourceDescriptor ) && isMaxSubpoolsNumberReached() ) {
			throw m_MaximumNumberOfSubpoolsException;
		}		
		return super.createResource( oResourceDescriptor, oResourceAdapter );
	}
	
	/**
	 * Sets the maximum number of Subpool resources that a pool
	 * may contain. A negative number defines that there is no
	 * maximum number of subpools.
	 * 
	 * @param maxSubpoolsNumber 
	 * 
	 */
	public void setMaxSubpoolsNumber(int maxSubpoolsNumber) { 
		if ( isShuttingDown() ) {
			throw new IllegalStateException( PoolRsrc.getString( 14 ) );
		}
		// A limit below the current subpool count is rejected. A limit equal to the count is
		// allowed and then blocks new descriptors.
		if ( 0 <= maxSubpoolsNumber && maxSubpoolsNumber < getSubpoolsNumber() ) {
			throw new IllegalArgumentException();
		}
		m_maxSubpoolsNumber = maxSubpoolsNumber;
	}

	/**
	 * Returns the maximum number of subpools allowed.
	 * If getMaxSubpoolsNumber() < 0 then no max has been set.
	 * 
	 * @return int
	 */
	public int getMaxSubpoolsNumber() {
		return m_maxSubpoolsNumber;
	}

	/**
	 * Returns true if the provided descriptor does not yet have a
	 * subpool within this pool.
	 * 
	 * @param oResourceDescriptor
	 * @return boolean
	 * @throws IllegalArgumentException if the parameter is null
	 */
	protected final boolean isNewDescriptor( AgiResourceDescriptor oResourceDescriptor ) {
		if ( null == oResourceDescriptor ) {
			throw new IllegalArgumentException();
		}
		Set descriptors = ((PvResourcePool)getResourcePool()).getDescriptors();
		if ( null != descriptors ) {
			return !descriptors.contains( oResourceDescriptor );
		}
		// When the pool has no descriptor set, every descriptor counts as new.
		return true;
	}

	/**
	 * Returns true if a maximum number of subpools is defined and the
	 * number of subpools within this pool has reached it.
	 * 
	 * @return boolean
	 * @throws ResourcePoolSystemException if the number of subpools is recognized as
	 * 		greater than the maximum number of subpools
	 */
	protected final boolean isMaxSubpoolsNumberReached() throws ResourcePoolSystemException {
		if ( 0 <= m_maxSubpoolsNumber ) {
			// More subpools than the limit points to inconsistent bookkeeping, so it is reported
			// as a system exception rather than as false.
			if ( getSubpoolsNumber() == m_maxSubpoolsNumber ) {
				return true;
			}
			else if ( getSubpoolsNumber() > m_maxSubpoolsNumber ) {
				throw new ResourcePoolSystemException( PoolRsrc.getString( 8 ) );
			}
		}
		return false;
	}

}
