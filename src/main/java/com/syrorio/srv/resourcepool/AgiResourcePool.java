/*
 * Storage contract: put adds a resource, get takes one for a descriptor, and getPoolSize counts
 * the resources.
 */
package com.syrorio.srv.resourcepool;

public interface AgiResourcePool {
	public void put(AgPooledResource resource) throws ResourcePoolException;
	public AgPooledResource get(AgiResourceDescriptor descriptor) throws ResourcePoolException;
	public int getPoolSize();
}
