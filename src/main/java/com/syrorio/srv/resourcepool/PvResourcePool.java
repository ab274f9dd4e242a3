package com.syrorio.srv.resourcepool;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>Title: PvResourcePool</p>
 * <p>Description:
 * This class is a data object containing pooled resources, grouped into
 * subpools by their resource descriptor. This class is supplied with
 * additional methods for easy access of the resources.
 * It also supports quick availability information check for a specific
 * resource descriptor.
 * </p>
 */
public class PvResourcePool implements AgiResourcePool {

	/**
	 * Subpools keyed by descriptor; each value is the collection the descriptor supplied and holds
	 * only available resources. The map itself is locked only to create a subpool or list keys.
	 */
	private Map m_resourcePools = Collections.synchronizedMap(new HashMap());

	/**
	 * Every resource linked to this pool, available or taken. Lock order is m_resources before a
	 * subpool or m_resourcePools, never the reverse.
	 */
	private HashSet m_resources = new HashSet();

	/**
	 * Puts a new resource that is not in the pool yet to the data object that
	 * holds it. If there are descriptors that are already in the pool, this
	 * resource will be registered as an available resource of the
	 * corresponding to those descriptors type.
	 *
	 * E.g. a resource may be likened to a sandwich. The sandwich maker creates
	 * the sandwich and labels it. The BLT would be one type of descriptor and
	 * the PB&J another type (descriptor). Each time you make a BLT sandwich,
	 * you put it on the "BLT rack" (the component pool). When you take the
	 * sandwich from the "BLT rack", it is gone, but you can go check and see
	 * how many sandwiches or what kind you have left on the various "racks"
	 * in the component pool.
	 *
	 * @param resource A new resource that is not in the pool yet.
	 */
	public void put(AgPooledResource resource) throws ResourcePoolSystemException {
		throwIfWrongPool(resource);
		if(resource.isDestroyed()) {
			throw new ResourcePoolSystemException(PoolRsrc.getString(PoolRsrc.POOL_SYS_RETURNING_DESTROYED));
		}
		// A resource without a pool is new, so it is linked and counted. A linked one is being
		// returned and must not be available already, or it would be added to its subpool again.
		if(null == resource.getResourcePool()) {
			resource.setResourcePool(this);
			synchronized (m_resources) {
				m_resources.add(resource);
			}
		} else {
			if(resource.isAvailable()){
				throw new ResourcePoolSystemException(PoolRsrc.getIC().buildMessage(PoolRsrc.POOL_SYS_RETURNING_NOT_TAKEN, resource.toString(), null));
			}
		}
		AgiResourceDescriptor descriptor = resource.getResourceDescriptor();
		Collection subPool = (Collection) m_resourcePools.get(descriptor);
		if(null == subPool) {
			subPool = createSubpool(descriptor);
		}
		// The flag is set before the add; get clears it only after removal.
		resource.setAvailable(true);
		synchronized (subPool) {
			subPool.add(resource);
		}
	}

	/**
	 * Create a subpool.
	 *
	 * @param descriptor The resource descriptor. It should not be null.
	 * @return The collection object where the pool is going to be stored.
	 * @throws ResourcePoolSystemException If the descriptor supplies no collection.
	 */
	private Collection createSubpool(AgiResourceDescriptor descriptor) throws ResourcePoolSystemException{
		if (null == descriptor) throw new IllegalArgumentException();
		Collection subPool = (Collection) m_resourcePools.get(descriptor);
		if(null == subPool) {
			synchronized (m_resourcePools) {
				// Checked again under the map lock so two threads creating the same subpool end up
				// sharing one collection.
				subPool = (Collection) m_resourcePools.get(descriptor);
				if(null == subPool) {
					// The descriptor decides the collection type.
					subPool = descriptor.getCollection();
					if(null == subPool) {
						throw new ResourcePoolSystemException(PoolRsrc.getString(PoolRsrc.POOL_SYS_SUBPOOL_COLLECTION_NOT_SPECIFIED));
					}
					m_resourcePools.put(descriptor, subPool);
				}
			}
		}
		return subPool;
	}

	/**
	 * A resource is not placed in a subpool and returned as
	 * available. Instead it is just linked to this pool so utilization
	 * information can be gathered (e.g. how many resources exist for a
	 * specific resource descriptor).
	 *
	 * E.g. A sandwich that has been taken off a rack CAN be eaten on the spot,
	 * or sold to somebody (outside the pool). But the fact that you took this
	 * sandwich from the "BLT rack" (and not the "PB&J rack") is significant
	 * because that allows us to keep statistics about usage and availability
	 * of each type (of sandwiches i.e. descriptors).
	 *
	 * @param resource A resource that is not linked to any pool yet.
	 * @throws IllegalArgumentException If resource is null.
	 * @throws ResourcePoolSystemException Thrown in one of the following cases:
	 * <ul>
	 *   <li>1. resource is already linked to a pool</li>
	 *   <li>2. resource has been marked as destroyed</li>
	 * </ul>
	 */
	protected void addTaken(AgPooledResource resource) throws ResourcePoolSystemException{
		if(null == resource) throw new IllegalArgumentException();
		// Only unlinked resources are accepted. The resource counts as taken, and its subpool is
		// created empty so getDescriptors lists it.
		if (null != resource.getResourcePool()) {
			throw new ResourcePoolSystemException(PoolRsrc.getString(PoolRsrc.POOL_SYS_WRONG_POOL));
		}
			if (resource.isDestroyed()) {
				throw new ResourcePoolSystemException(PoolRsrc.getString(PoolRsrc.POOL_SYS_RETURNING_DESTROYED));
		}
		resource.setResourcePool(this);
		synchronized (m_resources) {
				m_resources.add(resource);
				createSubpool(resource.getResourceDescriptor());
			}
	}

	/**
	 * Gets one resource that corresponds to the specified descriptor or null
	 * if such a resource does not exist or if pool size with that specific
	 * descriptor is zero.
	 *
	 * @param descriptor The descriptor of the resource that is being searched.
	 * @return Resource or null.
	 */
	public AgPooledResource get(AgiResourceDescriptor descriptor) throws ResourcePoolException {
		if(null == descriptor) throw new IllegalArgumentException();
		AgPooledResource resource = null;
		Collection subPool = (Collection) m_resourcePools.get(descriptor);
		// isEmpty is read before locking as a cheap skip. select runs under the subpool lock so no
		// two threads take the same resource.
		if(null != subPool && !subPool.isEmpty()) {
			synchronized (subPool) {
				resource = descriptor.select(subPool);
				if (null != resource) {
					subPool.remove(resource);
				}
			}
			if (null != resource) {
				// It stays linked and counted in m_resources; only its availability changes.
				resource.setAvailable(false);
			}
		}
		return resource;
	}

	/**
	 * Unlike {@link #remove(AgiResourceDescriptor)} this method removes a
	 * specific resource skipping the descriptor matching. Note, though, that
	 * it will set the {@link AgPooledResource#setAvailable(boolean)}
	 * flag to false and unlink the resource from this pool.
	 *
	 * @param resource The resource to be removed from the pool.
	 * @return true if the resource was removed from the pool.
	 * @throws ResourcePoolSystemException When the resource belongs to
	 * another pool instance.
	 */
	public boolean removeAvailable(AgPooledResource resource) {
		// Unlike get(AgPooledResource), this also drops the resource from m_resources and unlinks
		// it, so getPoolSize no longer counts it.
		throwIfWrongPool(resource);
		if (resource.isAvailable()) {
			boolean isRemoved = false;
			synchronized (m_resources) {
				final AgiResourceDescriptor descriptor = resource.getResourceDescriptor();
				Collection subPool = (Collection) m_resourcePools.get(descriptor);
				// The first check skips the subpool lock when the resource is absent. It is
				// repeated under the lock because another thread may have taken it meanwhile.
				if (subPool.contains(resource)) {
					synchronized (subPool) {
						if (subPool.contains(resource)) {
							isRemoved = subPool.remove(resource);
						}
					}
				}
				if (isRemoved) {
					m_resources.remove(resource);
				}
			}
			if (isRemoved) {
				resource.setAvailable(false);
				resource.setResourcePool(null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes a specific available resource out of its subpool but keeps it linked and counted.
	 * Returns false if it was not available or another thread took it first.
	 */
	public boolean get(AgPooledResource resource) {
		throwIfWrongPool(resource);
		if (resource.isAvailable()) {
			boolean isRemoved = false;
			synchronized (m_resources) {
				final AgiResourceDescriptor descriptor = resource.getResourceDescriptor();
				Collection subPool = (Collection) m_resourcePools.get(descriptor);
				if (subPool.contains(resource)) {
					synchronized (subPool) {
						if (subPool.contains(resource)) {
							isRemoved = subPool.remove(resource);
						}
					}
				}
			}
			if (isRemoved) {
				resource.setAvailable(false);
			}
			return isRemoved;
		}
		return false;
	}

	/**
	 * Gets one resource that corresponds to the specified descriptor or null
	 * if such a resource does not exist or if pool size with that specific
	 * descriptor is zero (removes the resource).
	 *
	 * @param descriptor The descriptor of the resource that is being searched.
	 * @return Resource or null.
	 */
	public AgPooledResource remove(AgiResourceDescriptor descriptor) throws ResourcePoolException {
		if(null == descriptor) throw new IllegalArgumentException();
		AgPooledResource resource = get(descriptor);
		if (null != resource) {
			// Unlinks the taken resource entirely, so remove(descriptor) lowers getPoolSize while
			// get does not.
			remove(resource);
		}
		return resource;
	}

	/**
	 * Removes the resource from the pool and unlinks it from this pool.
	 * Invoked internally by other pool classes.
	 *
	 * @param resource The exact resource to be removed from the pool.
	 * @throws IllegalArgumentException Thrown if resource is null.
	 */
	protected void remove(AgPooledResource resource) {
		// Unlinked resources pass the pool check. Removal from m_resources and unlinking happen
		// even when the resource is in no subpool.
		throwIfWrongPool(resource);
		synchronized (m_resources) {
			final AgiResourceDescriptor descriptor = resource.getResourceDescriptor();
			Collection subPool = (Collection) m_resourcePools.get(descriptor);
			if(null != subPool) {
				synchronized (subPool) {
					if (!subPool.isEmpty() && subPool.contains(resource)) {
						subPool.remove(resource);
						resource.setAvailable(false);
					}
				}
			}
			m_resources.remove(resource);
			resource.setResourcePool(null);
		}
	}

	/**
	 * Returns the total number of unique objects that have been added to
	 * the pool including objects (resources) already given out to your
	 * application. If you want to know how many are available in the pool to
	 * distribute to requestors, use {@link #getAvailableSize()}.
	 *
	 * @return The size of the pool.
	 */
	public int getPoolSize() {
		// Counts taken resources too.
		return m_resources.size();
}

	/**
	 * Returns how many pooled resources are available right now
	 * and can be given out to requestors.
	 *
	 * @return The number of currently available resources.
	 */
	public int getAvailableSize(){
		// Sum of subpool sizes. With concurrent puts and gets the total only reflects the moment
		// each subpool was read.
		int size = 0;
		Set descriptors = getDescriptors();
		if(null != descriptors && !descriptors.isEmpty()) {
			AgiResourceDescriptor descriptor = null;
			Iterator iter = descriptors.iterator();
			while (iter.hasNext()) {
				descriptor = (AgiResourceDescriptor) iter.next();
				size += getAvailableCount(descriptor);
			}
		}
		return size;
	}

	/**
	 * Returns the subpool number (found by the descriptors) in this pool.
	 *
	 * @return The number of subpools.
	 */
	public int getSubpoolsNumber(){
		return (m_resourcePools.size());
	}

	/**
	 * Checks how many pooled resources are part of the instance and correspond
	 * to the specified descriptor.
	 * Note: This is not the same as {@link #getAvailableCount(AgiResourceDescriptor)}
	 * method because this method also takes into account all corresponding
	 * resources that have been taken out of the subpool. In other words this
	 * method can return a number no less than the number returned by the
	 * {@link #getAvailableCount(AgiResourceDescriptor)} method.
	 *
	 * @param descriptor You want to know how many resources you have that
	 * correspond to this type.
	 * @return The total number of resources that correspond to that descriptor.
	 */
	public int getTotalCount(AgiResourceDescriptor descriptor) {
		if (null == descriptor) throw new IllegalArgumentException();
		int size = 0;
		HashSet resources = null;
		// Counted over a clone so m_resources is not locked during the scan. Matching uses
		// descriptor equals, e.g. two name and password pairs with equal fields count together.
		synchronized (m_resources) {
			resources = (HashSet) m_resources.clone();
		}
		if(!resources.isEmpty()) {
			Iterator iter = resources.iterator();
			AgPooledResource resource = null;
			while(iter.hasNext()) {
				resource = (AgPooledResource) iter.next();
				if(descriptor.equals(resource.getResourceDescriptor())) {
					size++;
				}
			}
		}
		return (size);
	}

	/**
	 * Checks how many pooled resources are available for the specified
	 * descriptor.
	 *
	 * @param descriptor You want to know how many resources you have that
	 * correspond to this type.
	 * @return The number of available resources that correspond to
	 * that descriptor.
	 */
	public int getAvailableCount(AgiResourceDescriptor descriptor) {
		if(null == descriptor) throw new IllegalArgumentException();
		// Read without locking the subpool.
		Collection subPool = (Collection) m_resourcePools.get(descriptor);
		if(null != subPool) {
			return subPool.size();
		}
		return 0;
	}

	/**
	 * Returns null, not an empty set, when there are no subpools.
	 */
	public Set getDescriptors() {
		Set descriptors = null;
		synchronized (m_resourcePools) {
			for(Iterator iter = m_resourcePools.keySet().iterator(); iter.hasNext();) {
				if (null == descriptors) {
					descriptors = new HashSet();
				}
				descriptors.add(iter.next());
			}
		}
		return descriptors;
	}

	protected void throwIfWrongPool(AgPooledResource resource) {
		// Null is rejected; an unlinked resource passes, and only a link to another pool fails.
		if(null == resource) throw new IllegalArgumentException();
		if(null != resource.getResourcePool() && !resource.getResourcePool().equals(this)) {
			throw new ResourcePoolSystemException(PoolRsrc.getString(PoolRsrc.POOL_SYS_WRONG_POOL));
		}
	}

	public Set getAllResourcesSnapshot() {
		final HashSet all = m_resources;
		Set resultSet = null;
		// Checked empty before locking; returns null for an empty pool, otherwise a copy.
		if(!all.isEmpty()){
			synchronized (all) {
				if (!all.isEmpty()) {
					resultSet = (Set) all.clone();
				}
			}
		}
		return resultSet;
	}

	/**
	 * Union of all subpools; null when every subpool is empty.
	 */
	public Set getAvailableSnapshot() {
		Set resultSet = null;
		Set descriptors = getDescriptors();
		if(null != descriptors && !descriptors.isEmpty()) {
			AgiResourceDescriptor descriptor = null;
			Collection subPool = null;
			Iterator iter = descriptors.iterator();
			while(iter.hasNext()){
				descriptor = (AgiResourceDescriptor)iter.next();
				subPool = (Collection) m_resourcePools.get(descriptor);
				if(!subPool.isEmpty()) {
					synchronized (subPool) {
						if (!subPool.isEmpty()) {
							if(null == resultSet){
								resultSet = new HashSet();
							}
							resultSet.addAll(subPool);
						}
					}
				}
			}
		}
		return resultSet;
	}

	public int getUtilization() {
		long total = 0;
		Set resources = getAllResourcesSnapshot();
		// an empty pool has no snapshot
		if(null == resources) {
			return 0;
		}
		Iterator iter = resources.iterator();
		while(iter.hasNext()) {
			AgPooledResource resource = (AgPooledResource)iter.next();
			// Summed as long so many large values cannot overflow int. E.g. 30, 50 and 71 give 151
			// / 3 = 50, truncated.
			total = total + (long)resource.getUtilization();
		}
		return (int)(total/(long)resources.size());
	}
}
