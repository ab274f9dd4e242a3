/*
 * Keeps resource adapters by name in one lazily created shared instance, together with a single
 * class loader for standalone adapters. Adding an adapter rejects a name already present. Removing
 * an adapter first deletes its pools in two passes: running connection managers bound to that
 * adapter, then configured pools whose ResourceAdapterName matches. Only after both passes is it
 * dropped from the map.
 */
package com.syrorio.srv.connector;

import com.syrorio.srv.admin.AgoConnectorConnectionPool;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.cl.AgoJ2EEClassLoader;
import com.syrorio.srv.resources.AgAdminResource;
import com.syrorio.srv.rm.FactoryManagerException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public class AgEISResourceAdapterManager {
  private static volatile AgEISResourceAdapterManager m_manager = null;  
  /**
   * Created together with the shared instance, with the system class loader as parent and the
   * server and database name taken from the admin and webbase managers.
   */
  private AgoJ2EEClassLoader m_standaloneAdapterLoader =  
    new AgoJ2EEClassLoader("Stanalone Resource Adapter Class Loader",
                           AgAdminResource.getAdminResource().getServer(),
                           ClassLoader.getSystemClassLoader(),
                           AgWebbaseMgr.getWebbaseMgr().getWebmaster().getDBName());
  /**
   * Stays null until the first add, so lookups before then return null.
   */
  private HashMap m_adapters = null;
  
  private AgEISResourceAdapterManager() {
  }

  /**
   * Once the instance is set it is returned without locking. Otherwise it is created under a lock
   * on the class object, with a second null check inside.
   */
  public static AgEISResourceAdapterManager getEISResourceAdapterManager() {
    if (null != m_manager) {
      return m_manager;
    }
    
    Class c;
    if (class$com$sssw$srv$connector$AgEISResourceAdapterManager == null) {
      c = class$("com.syrorio.srv.connector.AgEISResourceAdapterManager");
      class$com$sssw$srv$connector$AgEISResourceAdapterManager = c;
    } else {
      c = class$com$sssw$srv$connector$AgEISResourceAdapterManager;
    }
    synchronized (c) {
      if (null == m_manager) {
        m_manager = new AgEISResourceAdapterManager();
      }
    }

    return m_manager;
  }

  public AgEISResourceAdapter getResourceAdapter(String name) {
    if (null != m_adapters) {
      return (AgEISResourceAdapter)m_adapters.get(name);
    }
    return null;
  }

  /**
   * synchronized so the duplicate check and the put happen as one step. A second adapter with the
   * same name gets ConnectorManagerException with message 29.
   */
  public synchronized void addResourceAdapter(AgEISResourceAdapter ra)
    throws ConnectorManagerException {
    String name = ra.getName();
    if (null != getResourceAdapter(name)) {
      throw new ConnectorManagerException(ConnectorRsrc
                                          .getString(29));
    }

    if (null == m_adapters) {
      m_adapters = new HashMap(1);
    }
    
    m_adapters.put(name, ra);
  }

  public void removeResourceAdapter(String name)
    throws ConnectorManagerException {
    // An unknown name leaves everything as it was.
    AgEISResourceAdapter ra = getResourceAdapter(name);
    AgConnectorPoolSystemManager poolMgr =
      AgConnectorPoolSystemManager.getConnectorPoolSystemManager();
    Enumeration pools = null;

    if (null != ra) {
      // AgEISResourceAdapter has no equals of its own, so the loop below matches only connection
      // managers that hold this very adapter object.
      pools = poolMgr.getFactories();

      if (null != pools) {
        AgConnectionManager cm;
        while (pools.hasMoreElements()) {
          cm = (AgConnectionManager)pools.nextElement();
          if (cm.getEISResourceAdapter().equals(ra)) {
            try {
              AgoConnectorConnectionPool pool =
                new AgoConnectorConnectionPool(cm.getName(),
                                               "ConnectorConnectionPool", null);
              
              // A failed deletion is dropped so the remaining pools are still processed.
              pool.delete();
            } catch (Exception e) {
            }
          }
        }
      }

      // delete every configured pool that still names this adapter
      try {
        pools = poolMgr.getFactoryNames(name);
      } catch (FactoryManagerException e) {
        // If the pool names cannot be listed, removal stops with message 30 and the adapter stays
        // registered.
        throw new ConnectorManagerException(ConnectorRsrc
                                            .getString(30));
      }
      
      String poolName;
      if (null != pools) {
        while (pools.hasMoreElements()) {
          poolName = (String)pools.nextElement();
          try {
            AgoConnectorConnectionPool pool =
              new AgoConnectorConnectionPool(poolName, "ConnectorConnectionPool", null);
            
            pool.delete();
          } catch (Exception e) {
          }
        }
      }
      
      m_adapters.remove(name);
    }
  }

  /**
   * Returns an iterator over a shallow copy of the map, so later adds or removals do not affect
   * the caller. Returns null, not an empty iterator, if no adapter was ever added.
   */
  public Iterator getResourceAdapterNames() {
	HashMap names = null;
    if (null != m_adapters) {
      names = (HashMap)m_adapters.clone();
    }

    if (null == names) {
      return null;
    }

    return names.keySet().iterator();
  }

  public AgoJ2EEClassLoader getStandaloneAdapterLoader() {
    return m_standaloneAdapterLoader;
  }
  
  static Class class$com$sssw$srv$connector$AgEISResourceAdapterManager;
  static Class class$(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
