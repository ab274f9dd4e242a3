/*
 * Counts connection-pool events into a statistics object: retrieve, release, create, destroy, wait
 * and wait-timeout each increment their own counter. Failed asynchronous creation, shutdown,
 * restart and listener add/remove leave the counters unchanged. The statistics are either supplied
 * by the caller or built here with the connection-pool descriptor, and getStatistics exposes them.
 */
package com.syrorio.srv.rm;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgoConnectionPoolStats;
import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.AgiResourcePoolEventListener;

public class AgRMCFStatisticsGatherer implements AgiResourcePoolEventListener {

	private AgiStatistics m_stats;
	
	/**
	 * Constructor.
	 */
	public AgRMCFStatisticsGatherer(String name, String description) {
		// Lays the counters out by the connection-pool stats descriptor, so the indices used below
		// match its slots.
		m_stats = new AgoStatistics(name, description, AgoConnectionPoolStats.getDescriptor());
	}
	
	public AgRMCFStatisticsGatherer(AgiStatistics stats) {
		// Rejecting null lets every event method increment without a check.
		if (null == stats)
			throw new IllegalArgumentException();
		m_stats = stats;
	}
	
	public AgiStatistics getStatistics() {
		return m_stats;
	}

	public void resourceRetrieved(AgPooledResource resource) {
		m_stats.inc(AgoConnectionPoolStats.CONN_RETRIEVE);
	}
	
	public void resourceReleased(AgPooledResource resource) {
		m_stats.inc(AgoConnectionPoolStats.CONN_RELEASE);
	}
	
	public void resourceCreated(AgPooledResource resource) {
		m_stats.inc(AgoConnectionPoolStats.CONN_CREATE);
	}
	
	public void resourceDestroyed(AgPooledResource resource) {
		 m_stats.inc(AgoConnectionPoolStats.CONN_DESTROY);
	}
	
	public void waitingForResource (AgiResourceDescriptor descriptor) {
		m_stats.inc(AgoConnectionPoolStats.CONN_WAIT);
	}

	public void waitingForResourceTimeout (AgiResourceDescriptor descriptor){
	    m_stats.inc(AgoConnectionPoolStats.CONN_TIMEOUT);
	}

	public void resourceAsyncCreationFailed(Throwable exc) {
	}
	
	public void resourcePoolShutDown(AgiPoolManager poolManager) {
	}

	public void resourcePoolRestarted(AgiPoolManager poolManager) {
	}

	public void listenerAdded(AgiPoolManager poolManager) {
	}

	public void listenerRemoved(AgiPoolManager poolManager) {
	}
}
