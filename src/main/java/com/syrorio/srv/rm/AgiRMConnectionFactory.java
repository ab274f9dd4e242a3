/*
 * Contract for a named, typed connection factory that hands out and releases an XA resource,
 * reports statistics, and can be shut down and restarted. It also declares default login and idle
 * timeouts.
 */
package com.syrorio.srv.rm;

import com.syrorio.rt.util.AgiStatistics;

import javax.transaction.xa.XAResource;

public interface AgiRMConnectionFactory {
			
	public final static int DEFAULT_LOGIN_TIMEOUT = 30;
	public final static int DEFAULT_IDLE_TIMEOUT = 60;
	
	String getName();
	String getType();
	String getApplication();
	
	XAResource getXAResource();
	void releaseXAResource();
	
	AgiStatistics getStatistics();

	void shutDown();
	boolean isShutDown();
	void restart() throws ConnectionFactoryException;
		
}
