/*
 * Keeps named connection factories in a Hashtable and counts pool additions and removals in
 * statistics that subclasses supply, fetched lazily on first use. Adding rejects null names, null
 * factories and duplicates. Removing and shutting down all stop each factory and count a removal
 * even when shutdown throws. The notify methods shut down or restart a factory by name and print
 * any failure.
 */
package com.syrorio.srv.rm;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.srv.api.AgoConnectionPoolsStats;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class AgRMConnectionFactoryManager {

	private AgiRMCFFactory m_cfFactory;
	protected final Hashtable m_factories = new Hashtable();
	protected AgiStatistics m_stats;
		
	protected AgRMConnectionFactoryManager(AgiRMCFFactory cfFactory) {
		if (null == cfFactory)
			throw new IllegalArgumentException();
		m_cfFactory = cfFactory;
	}
		
	public Enumeration getFactoryNames() {
		return m_factories.keys();	
	}
	
	public Enumeration getFactories() {
		return m_factories.elements();
	}
	
	public AgiRMConnectionFactory lookupFactory(String name) {
		return (AgiRMConnectionFactory)m_factories.get(name);
	}
	
	public void addFactory(String name, AgiRMConnectionFactory cf) throws FactoryManagerException {
		if (null == name)
			throw new FactoryManagerException(null, RMCFRsrc.getIC(), RMCFRsrc.FACTORY_NAME_NOT_SPECIFIED);
		else if (null == cf)
			throw new FactoryManagerException(null, RMCFRsrc.getIC(), RMCFRsrc.FACTORY_INSTANCE_IS_NULL);
		// The existence check and put share one lock, so two callers cannot both add the same
		// name.
		synchronized (m_factories) {
			if (null != m_factories.get(name))
				throw new FactoryManagerException(null, RMCFRsrc.getIC(), RMCFRsrc.FACTORY_ALREADY_EXISTS);
			m_factories.put(name, cf);
			if (null == m_stats)
				m_stats = getStatistics();
			m_stats.inc(AgoConnectionPoolsStats.POOLS_ADD);
		}
	}
	
	public void removeFactory(String name) throws FactoryManagerException {
		if (null == name)
			throw new FactoryManagerException(null, RMCFRsrc.getIC(), RMCFRsrc.FACTORY_NAME_NOT_SPECIFIED);
		AgiRMConnectionFactory cf = null;
		// Get and remove run together under the lock, so only one caller receives the factory;
		// shutdown then runs outside the lock.
		synchronized (m_factories) {
			cf = (AgiRMConnectionFactory)m_factories.get(name);
			m_factories.remove(name);
		}
		if (cf != null) {
			try {
				cf.shutDown();
			}
			catch (Exception e) {
				throw new FactoryManagerException(e, RMCFRsrc.getIC(), RMCFRsrc.ERROR_SHUTTING_DOWN_FACTORY, e.getMessage(), null);
			}
			finally {
				if (null == m_stats)
					m_stats = getStatistics();
				m_stats.inc(AgoConnectionPoolsStats.POOLS_REMOVE);
			}			
		}
	}
	
	public abstract void startFactory(String name) throws FactoryManagerException;
	
	public abstract void startAllFactories() throws FactoryManagerException;
	
	public void shutDownAll() {
		synchronized (m_factories) {
			for (Enumeration enumeration = m_factories.elements(); enumeration.hasMoreElements();) {
				AgiRMConnectionFactory cf = (AgiRMConnectionFactory)enumeration.nextElement();
				// A failing factory is printed and skipped so the rest still shut down; the map is
				// cleared only after all have been tried.
				try {
					cf.shutDown();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					if (null == m_stats)
						m_stats = getStatistics();
					m_stats.inc(AgoConnectionPoolsStats.POOLS_REMOVE);
				}			
			}
			m_factories.clear();
		}
	}
	
	public abstract AgiStatistics getStatistics();
	
	public void notifyConnectionPoolShutDown(String name) {
		try {
			AgiRMConnectionFactory cf = lookupFactory(name);
			cf.shutDown();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void notifyConnectionPoolRestart(String name) {
		try {
			AgiRMConnectionFactory cf = lookupFactory(name);
			cf.restart();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
