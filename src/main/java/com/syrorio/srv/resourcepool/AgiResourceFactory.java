/*
 * Contract for handing out pooled resources by descriptor in several ways (with an adapter,
 * without waiting, only from available ones, or within a timeout) and for taking them back; it
 * inherits the shutdown operations.
 */
package com.syrorio.srv.resourcepool;

public interface AgiResourceFactory extends AgiShutdownable {
	public AgPooledResource getResource(AgiResourceDescriptor descriptor, AgiResourceAdapter resourceAdapter) throws ResourcePoolException;
	public AgPooledResource getResourceAvailable(AgiResourceDescriptor descriptor) throws ResourcePoolException;
	public AgPooledResource getResourceNoWait(AgiResourceDescriptor descriptor, AgiResourceAdapter resourceAdapter) throws ResourcePoolException;
	public AgPooledResource waitForResource(AgiResourceDescriptor descriptor, int timeout) throws ResourcePoolException;
	public void releaseResource(AgPooledResource resource) throws ResourcePoolException;
}
