/*
 * Manager contract that joins the factory and shutdown operations with pool administration:
 * creating batches through an adapter, removing and destroying resources, and registering event
 * listeners. The stale inspector calls getResource on a specific resource, then isDestroyable,
 * then either destroyResource or releaseResource.
 */
package com.syrorio.srv.resourcepool;

public interface AgiPoolManager extends AgiResourceFactory {
	public AgPooledResource removeResource(AgiResourceDescriptor descriptor) throws ResourcePoolException;

	public int createResources(int amount, AgiResourceDescriptor descriptor, AgiResourceAdapter adapter) throws ResourcePoolException;

	public void destroyResource(AgPooledResource resource);

	public void addResourcePoolEventListener(AgiResourcePoolEventListener resourcePoolEventListener);

	public void removeResourcePoolEventListener(AgiResourcePoolEventListener resourcePoolEventListener);

	public AgiResourcePool getResourcePool();

	/**
	 * A false result means the resource could not be taken, and the inspector then stops.
	 */
	public boolean getResource(AgPooledResource resource) throws ResourcePoolException;

	public boolean isDestroyable(AgPooledResource resource);
}
