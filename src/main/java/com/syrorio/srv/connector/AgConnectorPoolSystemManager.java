/*
 * Runs connector connection pools as connection factories, on top of the resource-manager factory
 * base class, through one lazily created shared instance. A pool is started by building an admin
 * pool object for its name and calling createPool. startAllFactories does this for every name
 * listed under the connector pool key, and getFactoryNames filters that same list by each pool's
 * ResourceAdapterName property. The notify methods keep running factories in step with
 * configuration: an added pool starts only if no factory of that name is found, a removed one goes
 * to removeFactory, and an update passes the pool's unfiltered properties to the connection
 * manager factory.
 */
package com.syrorio.srv.connector;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.srv.admin.AgoConnectionPool;
import com.syrorio.srv.admin.AgoConnectorConnectionPool;
import com.syrorio.srv.rm.AgRMConnectionFactoriesStatistics;
import com.syrorio.srv.rm.AgRMConnectionFactoryManager;
import com.syrorio.srv.rm.AgiRMCFFactory;
import com.syrorio.srv.rm.FactoryManagerException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AgConnectorPoolSystemManager
  extends AgRMConnectionFactoryManager
{
  /**
   * volatile so the unlocked null check in getConnectorPoolSystemManager sees a fully built
   * instance once it is set.
   */
  private static volatile AgConnectorPoolSystemManager m_manager = null;
  
private AgConnectorPoolSystemManager(AgiRMCFFactory cff) {
 super(cff);
}

/**
 * The first null test skips locking after creation. The second test, made inside the lock, stops
 * two threads that both saw null from each building an instance.
 */
public static AgConnectorPoolSystemManager getConnectorPoolSystemManager() {
   if (null == m_manager) {
     Class c;
     // The Class object is resolved by name once and cached in the static field below, where it
     // serves as the lock.
     if (class$com$sssw$srv$connector$AgConnectorPoolSystemManager == null) {
       c = class$("com.syrorio.srv.connector.AgConnectorPoolSystemManager");
       class$com$sssw$srv$connector$AgConnectorPoolSystemManager = c;
     } else {
       c = class$com$sssw$srv$connector$AgConnectorPoolSystemManager;
     }
     synchronized (c) {
       if (null == m_manager) {
         // The base class keeps this connection manager factory and uses it to build the factories
         // it manages.
         AgiRMCFFactory cff = AgoConnectionManagerFactory.getConnectionManagerFactory();
         m_manager = new AgConnectorPoolSystemManager(cff);
       }
     }
   }
   return m_manager;
}  

/**
 * A failure while building the pool object or in createPool is rethrown as a
 * FactoryManagerException with message 22 and the pool name.
 */
public void startFactory(String name)
  throws FactoryManagerException
{
  try {
    AgoConnectorConnectionPool pool = new AgoConnectorConnectionPool(name,
                                                                     "ConnectorConnectionPool", null);
    pool.createPool();
  } catch (Exception e) {
    throw new FactoryManagerException(e, ConnectorRsrc.getIC(), 22, name,
                                      e.getMessage());
  }
}

public void startAllFactories()
  throws FactoryManagerException
{
  Enumeration names = null;
  try {
    // If the pool names cannot be listed, nothing is started and the failure is rethrown with
    // message 26.
    names = AgoConnectionPool.getPoolNames("**CONNECTOR_CP**");
  } catch (Exception e) {
    throw new FactoryManagerException(e, ConnectorRsrc.getIC(),
                                      26, e.getMessage(),
                                      null);
  }
  if (null != names) {
    while (names.hasMoreElements()) {
      try {
        // Each pool is started on its own and its exception is dropped, so one pool that fails to
        // start does not stop the rest.
        startFactory((String)names.nextElement());
      } catch (Exception e) {}
    }
  }
}


public Enumeration getFactoryNames(String raName)
  throws FactoryManagerException
{
  Enumeration names = null;
  try {
    names = AgoConnectionPool.getPoolNames("**CONNECTOR_CP**");
  } catch (Exception e) {
    throw new FactoryManagerException(e, ConnectorRsrc.getIC(),
                                      26, e.getMessage(),
                                      null);
  }
  
  // Only matching names are collected. A null name list, or no matches, gives an empty enumeration
  // rather than null.
  Vector namesCollection = new Vector();
  if (null != names) {
    while (names.hasMoreElements()) {
      String poolName = (String)names.nextElement();
      try {
        AgoConnectorConnectionPool pool = new AgoConnectorConnectionPool(poolName, "ConnectorConnectionPool",
                                                                         null);
        // A pool whose properties cannot be read is skipped by the catch below, and the loop moves
        // on to the next name.
        Hashtable props = pool.getProperties();
        if(null != props) {
          String adapterName = (String)props.get("ResourceAdapterName");
          if(adapterName.equals(raName))
            namesCollection.add(poolName);
        }
      } catch (Exception e) {}
    }
  }
  return namesCollection.elements();
}

/**
 * synchronized so the statistics object, held in the base class field m_stats, is built once and
 * the same one is returned on later calls.
 */
public synchronized AgiStatistics getStatistics()
{
  if (null == m_stats) {
    m_stats = new AgRMConnectionFactoriesStatistics("Connector connection pools statistics",
                                                    "Statistics for Connector connection pool subsystem",
                                                    this);
  }
  return m_stats;
}

public void notifyConnectionPoolAdded(String name)
{
  // A pool is started only when no factory of that name is registered, so a repeated add
  // notification for a running pool does nothing.
  if (null == lookupFactory(name)) {
    try {
      startFactory(name);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

public void notifyConnectionPoolRemoved(String name)
{
  try {
    removeFactory(name);
  } catch (FactoryManagerException e) {
    e.printStackTrace();
  }
}

public void notifyConnectionPoolUpdated(String name)
{
  // The unfiltered properties are handed to the connection manager factory under the pool name.
  // Errors are printed, not thrown to the notifier.
  AgoConnectionPool pool = new AgoConnectorConnectionPool(name, "ConnectorConnectionPool", null);
  try {
    Hashtable props = pool.getUnfilteredProperties();
    AgiRMCFFactory cff = AgoConnectionManagerFactory.getConnectionManagerFactory();
    
    cff.update(name, props);
  } catch (Exception e) {
    e.printStackTrace();
  }
}

static Class class$com$sssw$srv$connector$AgConnectorPoolSystemManager;

/**
 * Resolves a class by name and rethrows ClassNotFoundException as NoClassDefFoundError.
 */
static Class class$(String className)
{
  try {
    return Class.forName(className);
  } catch (ClassNotFoundException e) {
    throw new NoClassDefFoundError(e.getMessage());
  }
}
}
