/*
 * Callbacks for resource lifecycle, waiting, shutdown and restart events, plus registration
 * notices. The stale inspector uses the released, retrieved and destroyed events to start and
 * cancel idle timers, and listenerAdded and listenerRemoved to track its manager.
 */
package com.syrorio.srv.resourcepool;

public interface AgiResourcePoolEventListener {
	public void resourceRetrieved(AgPooledResource resource);
	public void resourceReleased(AgPooledResource resource);
	public void resourceCreated(AgPooledResource resource);
	public void resourceDestroyed(AgPooledResource resource);
	public void waitingForResource(AgiResourceDescriptor descriptor);
	public void waitingForResourceTimeout(AgiResourceDescriptor descriptor);
	public void resourcePoolShutDown(AgiPoolManager manager);
	public void resourcePoolRestarted(AgiPoolManager manager);
	public void listenerAdded(AgiPoolManager manager);
	public void listenerRemoved(AgiPoolManager manager);
	public void resourceAsyncCreationFailed(Throwable t);
}
