/*
 * Shutdown contract: shutDown takes a hard flag, soft shutdown has a configurable timeout, restart
 * can fail, and two methods report whether the pool is shutting down or shut down.
 */
package com.syrorio.srv.resourcepool;

public interface AgiShutdownable {

	public void shutDown(boolean hard);

	public boolean isShuttingDown();

	public void restart() throws ResourcePoolException;

	public void setSoftShutDownTimeout(int timeout);

	public int getSoftShutDownTimeout();

	public void softShutDown() throws ResourceAdapterException, ResourcePoolException;

	public void hardShutDown();

	public boolean isShutDown();

}
