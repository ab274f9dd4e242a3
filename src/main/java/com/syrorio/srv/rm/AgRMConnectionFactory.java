/*
 * Abstract base for resource-manager connection factories. Subclasses supply the name, type, XA
 * resource handling, statistics and lifecycle; getApplication defaults to null.
 */
package com.syrorio.srv.rm;

import com.syrorio.rt.util.AgiStatistics;

import javax.transaction.xa.XAResource;

public abstract class AgRMConnectionFactory implements AgiRMConnectionFactory {

	public AgRMConnectionFactory() {
	}
	
	public abstract String getName();
	public abstract String getType();
	
	public String getApplication() {
		return null; // default application
	}
	
	public abstract XAResource getXAResource();
	public abstract void releaseXAResource();
	
	public abstract AgiStatistics getStatistics();
	
	public abstract void shutDown();
	public abstract boolean isShutDown();
	public abstract void restart() throws ConnectionFactoryException;
}
