/*
 * Statistics for the set of connection factories, whose pool totals are computed from the manager
 * on read instead of being counted. All other overrides pass straight through to AgoStatistics.
 */
package com.syrorio.srv.rm;

import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgoConnectionPoolsStats;

import java.util.Enumeration;

public class AgRMConnectionFactoriesStatistics extends AgoStatistics {

	private AgRMConnectionFactoryManager m_manager;
	
	public AgRMConnectionFactoriesStatistics(String name, String description, AgRMConnectionFactoryManager manager) {
		super(name, description, AgoConnectionPoolsStats.getDescriptor());
		m_manager = manager;
	}

	public void inc(int index) {
		super.inc(index);
	}

	public void inc(int index, long increment) {
		super.inc(index, increment);
	}

	public void dec(int index) {
		super.dec(index);
	}

	public void dec(int index, long decrement) {
		super.dec(index, decrement);
	}

	public void set(int index, long value) {
		super.set(index, value);
	}

	public void reset(int index) {
		super.reset(index);
	}

	public synchronized void resetAll(String name, String description) {
		super.resetAll(name, description);
	}
	
	public long getValue(int index) {
		// Each call walks every factory, counting all as total and those not shut down as active,
		// then stores the count for the requested index before reading it back. With three
		// factories and one shut down, POOLS_TOTAL reads 3 and POOLS_ACTIVE reads 2; other indices
		// return their stored value.
		long total = 0;
		long active = 0;
		Enumeration factories = m_manager.getFactories();
		if (null != factories) {
			while (factories.hasMoreElements()) {
				total++;
				AgiRMConnectionFactory cf = (AgiRMConnectionFactory)factories.nextElement();
				if (!cf.isShutDown())
					active++;
			}
		}
		if (index == AgoConnectionPoolsStats.POOLS_TOTAL)
			set(AgoConnectionPoolsStats.POOLS_TOTAL, total);
		else if (index == AgoConnectionPoolsStats.POOLS_ACTIVE)
			set(AgoConnectionPoolsStats.POOLS_ACTIVE, active);
		return super.getValue(index);
	}
		
	public Enumeration getValues() {
		return super.getValues();
	}
	
	public long[] getArrayofValues() {
		return super.getArrayofValues();
	}
}
