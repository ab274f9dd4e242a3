/*
 * Manages a stored resource adapter archive descriptor. Uploaded content is parsed as metadata and
 * recorded in the agent table, and a standalone adapter is started by registering it with the
 * connector manager and creating its connection pools. m_metaData caches the parsed descriptor;
 * removeRAR unregisters the adapter and clears that cache, the class loader and the contents
 * cache, so later cacheMeta calls parse the stored content again. start, terminate and
 * stateManagementEventType form a small state machine (3 not started, 0 starting, 1 started). In a
 * cluster, creation and deletion are broadcast as invalidators, and invalidateResource repeats the
 * matching unregister or restart on the other servers.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.srv.admin.AgoConnectorConnectionPool;
import com.syrorio.srv.agents.AgentTable;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXception;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.cl.AgoJ2EEClassLoader;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.connector.AgEISResourceAdapter;
import com.syrorio.srv.connector.AgEISResourceAdapterManager;
import com.syrorio.srv.connector.ConnectorManagerException;
import com.syrorio.srv.management.AgiStateManagement;
import com.syrorio.srv.management.AgoStateManagementException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class AgRARResource extends AgFileResource implements AgiStateManagement {
    /**
     * Parsed descriptor, loaded lazily by cacheMeta and reset to null by removeRAR; most methods
     * call cacheMeta before reading it.
     */
    private AgMetaData m_metaData = null;
    /**
     * True from newContent until the next successful start; it makes startPools build pools from
     * descriptor properties and makes start broadcast the cluster CREATE notice.
     */
    private boolean    m_new      = false;
    /**
     * Volatile so getClassLoader can return it without taking the lock once it is set; removeRAR
     * clears it.
     */
    private volatile AgoJ2EEClassLoader m_classLoader = null;
    
    /**
     * Replaces the resource with uploaded descriptor content. Parsing comes first, so bad input
     * fails before any adapter is touched; the name clash check, removal of the old registration,
     * the database write and, for standalone adapters, startup follow in that order.
     */
    protected synchronized void newContent(InputStream in, int newContentLength, Hashtable query, AgiSession session) 
            throws IOException, AgResourceException, InvalidResourceException, DBXception {
        m_new = true;
        flushContentsCache();

        if (agentDebug(2)) {
            dp("AgRARResource.newContent(): Entering for " + getURL());
        }
        
        AgMetaData meta = null;
        try {
            getServer().getSession();
            meta = MetaDataParser.fromStreamNE(in);
            in.close();
        } catch (Exception e) { 
            if (agentDebug(3)) {
                e.printStackTrace();
            }
            // Any parse or stream failure becomes message 740 with the cause text; a parser that
            // returns null instead is rejected just below with the same message.
            throw new InvalidResourceException(ResourcesRsrc.getIC().buildMessage(740, e.getMessage(), null));
        }
        
        if (meta == null) {
            throw new InvalidResourceException(ResourcesRsrc.getIC().buildMessage(740, null));
        }

        AmbryWebbase wb = getWebbase();
        int sid = getSID();
        boolean success = false;
        int flags = 0;
        InputStream streamedMeta = MetaDataStreamer.toInputStream(meta, null, flags);
        // The adapter name drives both the duplicate check and the agent table row inserted below.
        String raName = meta.getStringValue("ResourceAdapterName", null);
        
        AgEISResourceAdapter ra = AgEISResourceAdapterManager.getEISResourceAdapterManager().getResourceAdapter(raName);
        // With no agent row yet for this resource, an adapter already registered under the same
        // name belongs to another resource, so the upload is refused and the error names that
        // adapter's URL (message 746).
        if (!AgentTable.checkAgentExists(wb, sid) && null != ra) {
            if (agentDebug(2)) {
                dp("AgRARResource.newContent(): Resource adapter with the name " + raName + 
                 " is already deployed in the system, the deployed adapter URL is " + ra.getResourceURL());
            }
            throw new InvalidResourceException(ResourcesRsrc.getIC().buildMessage(746, raName, ra.getResourceURL()));
        }
        
        // Reached on a re-upload of this resource or after an earlier load. The old adapter is
        // unregistered and the state is reset to not started, so start() runs in full again.
        // removeRAR takes the name from cached or stored metadata, not from meta.
        if (null != ra || null != m_metaData) {
            try {
                removeRAR();
                terminate();
            } catch (Exception e) {
                if (agentDebug(3)) {
                    e.printStackTrace();
                }
                throw new InvalidResourceException(ResourcesRsrc.getIC().buildMessage(739, raName, e.getMessage()));
            }
        }
        
        // An existing row is updated with the new serialized metadata; otherwise a row is inserted
        // under the adapter name.
        if (AgentTable.checkAgentExists(wb, sid)) {
            success = AgentTable.updateAgent(wb, sid, "RAR", streamedMeta);
        } else {
            success = AgentTable.insertAgent(wb, sid, raName, "RAR", streamedMeta);
        }
        if (!success ) {
          throw new DBXception(null, ResourcesRsrc.getIC(), -1, getURL(), null);
        }

        // Non-standalone adapters are not started here; isStandalone loads the metadata through
        // cacheMeta, since removeRAR may have cleared it.
        if (this.isStandalone()) {
            try {
                start(); // start the resource adapter if it is standalone
            } catch (AgoStateManagementException smex) {
                throw new AgResourceException(smex, ResourcesRsrc.getIC(), 765, getURL(), smex.getMessage());
            }
        }
        
        if (agentDebug(2)) {
            dp("AgRARResource.newContent(): Done for " + getURL());
        }
    }
    
    /**
     * Unregisters the adapter, resets the state, removes the agent row and the stored content,
     * then tells other cluster members to unregister too. A terminate failure is only printed
     * under debug, so deletion goes on.
     */
    protected synchronized void deleteContent(AgiSession session) throws AmbryException, AgResourceException {
        if (agentDebug(2)) {
            dp("AgRARResource.deleteContent():Entering for " + getURL());
        }

        removeRAR();
        try {
            terminate();
        } catch (AgoStateManagementException smex) {
            if (agentDebug(3)) {
                smex.printStackTrace();
            }
        }
        getURL();
        AmbryWebbase wb = getWebbase();
        int sid = getSID();
        
        AgentTable.deleteAgent(wb, sid);

        super.deleteContent(session);
        if (inServerCluster) {
            getServer().notifyInvalidation(this.getURL(), new AgRARResourceInvalidator(AgRARResourceInvalidator.DELETE));
        }
        
        if (agentDebug(2)) {
            dp("AgRARResource.deleteContent():Done for " + getURL());
        }
    }

    /**
     * Cluster callback run on the other servers; any parameter that is not an
     * AgRARResourceInvalidator is ignored. DELETE drops the local registration and unloads, and
     * CREATE repeats the restart that newContent did on the uploading server. Errors are logged,
     * not rethrown.
     */
    public synchronized void invalidateResource(Serializable param) {
        if ((null != param ) && (param instanceof AgRARResourceInvalidator)) {
            AgRARResourceInvalidator inv = (AgRARResourceInvalidator) param;                
            if (inv.getAction() == AgRARResourceInvalidator.DELETE) {
                try {
                    // only unregister when the metadata is loaded
                    if (null != m_metaData) {
                        removeRAR();
                    }
                } catch (Exception e) {
                    getServer().errlog("Error invalidating RAR resource : " + AgoException.getExceptionMessage(e));
                } finally {
                    // removeRAR's finally block clears m_metaData on its normal path, so the
                    // unload usually follows; it is skipped only when m_metaData is still set.
                    if (null == m_metaData) {
                        unload(param);
                    }
                }
            }
            if (inv.getAction() == AgRARResourceInvalidator.CREATE) {
                // flush content cache
                flushContentsCache();
                try {
                    // Unregister the old adapter and drop its cached metadata so the new content
                    // is loaded and started below.
                    removeRAR();
                    terminate();
                } catch (Exception e) {
                    getServer().errlog("Error invalidating RAR resource : " + AgoException.getExceptionMessage(e));
                }
                try {
                    // Parse failures are swallowed here; m_metaData then stays null and the start
                    // below is skipped.
                    cacheMeta();
                } catch ( Exception e) {
                    if (agentDebug(2)) {
                        e.printStackTrace();
                    }
                }

                // only start the resource adapter if it is standalone
                try {                   
                    // m_new is false here unless newContent ran on this instance, so startPools
                    // recreates pools by the names the pool manager knows and no further CREATE is
                    // broadcast.
                    if (null != m_metaData && this.isStandalone()) {
                        start();
                    }
                } catch (Exception e) {
                    getServer().errlog("Error invalidating RAR resource : " + AgoException.getExceptionMessage(e));
                }
            }
        }
    }
    
    /**
     * Builds an AgEISResourceAdapter from the descriptor and adds it to the shared manager. start
     * calls it after any earlier registration was removed; a descriptor that cannot be read
     * becomes message 765.
     */
    public void initRAR() throws ConnectorManagerException, AgResourceException {
        try {
            cacheMeta();
        } catch (Exception e) {
            throw new AgResourceException(e, ResourcesRsrc.getIC(), 765, getURL(), e.getMessage());
        }
        
        String raName = (String) m_metaData.getStringValue("ResourceAdapterName", null);
        
        if (agentDebug(2)) {
            dp("AgRARResource.initRAR(): registering resource adapter " + raName + " in the system");
        }
        
        if (agentDebug(5)) {
            m_metaData.DEBUGDump();
        }
        
        String  mcf = (String) m_metaData.getStringValue("ManagedConnectionFactoryClassName", null);
        boolean reauth = m_metaData.getBooleanValue("ReauthenticationSupport", false);
        String  txSupport = (String) m_metaData.getStringValue("TransactionSupport", null);
        // TransactionSupport maps to 0, 1 or 2; for example "LocalTransaction" gives 1. A missing
        // or other value, such as "local", fails with message 741 before anything is registered.
        int     txSupportType = 0; // no transaction support
        if ("NoTransaction".equals(txSupport)) {
            txSupportType = 0;
        } else if ("LocalTransaction".equals(txSupport)) {
            txSupportType = 1;
        } else if ("XATransaction".equals(txSupport)) {
            txSupportType = 2;
        } else {
            throw new AgResourceException(null, ResourcesRsrc.getIC(), 741, null, null);
        }
        String appName = (String) m_metaData.getStringValue("AppName", null);
        String displayName = (String) m_metaData.getStringValue("DisplayName", null);
        String description = (String) m_metaData.getStringValue("Description", null);
        AgMetaData configProps = m_metaData.findChild("MCFProperties", null, null);
        
        AgEISResourceAdapter ra = null;
        try {
            ra = new AgEISResourceAdapter( raName, // name
                                           mcf,    // MCF class name
                                           reauth, // reauthentication support
                                           txSupportType, // transaction support
                                           appName, // application name
                                           getURL(), // resource adapter URL
                                           displayName, // display name                                        
                                           description, // description
                                           configProps); // config props                                        
        } catch (IllegalArgumentException e) {
            // Arguments the adapter constructor rejects are reported with the same message 741 as
            // a bad transaction value.
            throw new AgResourceException(e, ResourcesRsrc.getIC(), 741, null, null);
        }
        
        AgEISResourceAdapterManager manager = AgEISResourceAdapterManager.getEISResourceAdapterManager();
        manager.addResourceAdapter(ra);
        
        if (agentDebug(2)) {
            dp("AgRARResource.initRAR(): resource adapter " + raName + " has been registered succesfully");
        }
    }

    /**
     * Creates connection pools for the adapter being started. For newly uploaded content, pools
     * come from the descriptor's PoolsConfigurationProperties, and one failure undoes them all.
     * Otherwise the pools the pool manager lists for this adapter are recreated one by one, and
     * failures are only logged.
     */
    private void startPools() throws AgResourceException {
        String raName = (String) m_metaData.getStringValue("ResourceAdapterName", null);
        if (m_new) {
            List poolsConfigProps = (List) m_metaData.getObjectValue("PoolsConfigurationProperties");         
            ArrayList m_pools = new ArrayList();
            if (null != poolsConfigProps) {
                Iterator iter = poolsConfigProps.iterator();
                while (iter.hasNext()) {
                    Hashtable poolConfigProps = (Hashtable) iter.next();
                    // Null entries in the list are skipped.
                    if (null != poolConfigProps) {
                        String poolName = (String) poolConfigProps.get("ConnectionPoolName");
                        if (agentDebug(2)) {
                            dp("AgRARResource.startPools(): creating connection pool " + poolName + 
                               " based on resource adapter " + raName);
                        }
                        AgoConnectorConnectionPool pool = new AgoConnectorConnectionPool(poolName, "ConnectorConnectionPool", null);
                        try {
                            pool.createPool(poolConfigProps);
                            m_pools.add(pool);
                        } catch (Exception e) {
                            if (agentDebug(2)) {
                                dp("AgRARResource.startPools(): exception creating connection pool " + poolName + ", message " + e.getMessage());
                                e.printStackTrace();
                            }
                            HTTPResource root = (HTTPResource) getWebbase().getRootResource();
                            ErrorLogResource.logError(root, e.getMessage(), e);
                            if (agentDebug(2)) {
                                dp("AgRARResource.startPools(): removing succesfully created pools");
                            }
                            
                            // Deletes every pool created so far in this call; a failing delete
                            // does not stop the loop.
                            Iterator ite = m_pools.iterator();
                            while (ite.hasNext()) {
                                AgoConnectorConnectionPool p = (AgoConnectorConnectionPool)ite.next();
                                try {
                                    p.delete();
                                } catch (Throwable ex) {
                                    if (agentDebug(2)) {
                                        dp("AgRARResource.startPools(): exception removing connection pool " + p.getName() + ", message " + ex.getMessage());
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // unregister the resource adapter as well
                            
                            removeRAR();
                            throw new AgResourceException(e, ResourcesRsrc.getIC(), 742, poolName, raName);
                        }
                    }
                }
            }
        } else {
            Enumeration poolNames = null;
            try {
                // A lookup failure is logged and leaves poolNames null, so no pools are created
                // and start still succeeds.
                poolNames = AgConnectorPoolSystemManager.getConnectorPoolSystemManager().getFactoryNames(raName);
            } catch (Exception e) {
                if (agentDebug(2)) {
                    dp("AgRARResource.startPools(): exception starting connection pools for resource adapter " + raName + ", message " + e.getMessage());
                    e.printStackTrace();
                }
                HTTPResource root = (HTTPResource) getWebbase().getRootResource();
                ErrorLogResource.logError(root, e.getMessage(), e);
            }
            if (null != poolNames) {
                while (poolNames.hasMoreElements()) {
                    String poolName = (String) poolNames.nextElement();
                    try {
                        if (agentDebug(2)) {
                            dp("AgRARResource.startPools(): creating connection pool " + poolName 
                               + " based on resource adapter " + raName);
                        }
                        AgoConnectorConnectionPool pool = new AgoConnectorConnectionPool(poolName, "ConnectorConnectionPool", null);
                        pool.createPool();
                        if (agentDebug(2)) {
                            dp("AgRARResource.startPools(): connection pool " + poolName + " has been created succesfully");                        
                        }
                    } catch (Exception e) {
                        if (agentDebug(2)) {
                            dp("AgRARResource.startPools(): exception creating connection pool " + poolName + ", message " + e.getMessage());
                            e.printStackTrace();
                        }
                        HTTPResource root = (HTTPResource) getWebbase().getRootResource();
                        ErrorLogResource.logError(root, e.getMessage(), e);
                    }
                }
            }
        }
    }
    
    /**
     * Unregisters the adapter that the stored metadata names (loaded again after a restart
     * dropped it). Does nothing if there is none.
     */
    private void removeRAR() throws AgResourceException {
        try {
            cacheMeta();
        } catch (Exception e) {
            // Missing or unparsable content means there is no adapter to unregister; the caches
            // are not cleared on this path.
            return;
        }
        String raName = (String) m_metaData.getStringValue("ResourceAdapterName", null);
        AgEISResourceAdapterManager manager = AgEISResourceAdapterManager.getEISResourceAdapterManager();
        try {
            // An adapter that is not registered under this name is left alone, but the caches
            // below are still cleared.
            if (null != manager.getResourceAdapter(raName)) {
                if (agentDebug(2)) {
                    dp("AgRARResource.removeRAR(): unregistering resource adapter " + raName + " from the system");
                }
                manager.removeResourceAdapter(raName);
                if (agentDebug(2)) {
                    dp("AgRARResource.removeRAR(): unregistered resource adapter " + raName + " succesfully");
                }
            }
        } catch (ConnectorManagerException e) {
            if (agentDebug(2)) {
                dp("AgRARResource.removeRAR(): exception unregistering resource adapter " + raName);
                e.printStackTrace();
            }
            throw new AgResourceException(e, ResourcesRsrc.getIC(), 739, e.getMessage(), null);
        } finally {
            // Runs on success and on failure, so after any attempt the class loader and metadata
            // are rebuilt from stored content on next use.
            setDirtyLoader();
            flushContentsCache();
            m_classLoader = null;
            m_metaData = null;
        }
    }
    
    /**
     * Lazily supplies the loader for a standalone adapter: the manager's shared standalone loader,
     * with this adapter's JARs added. An adapter with a parent application gets message 747 as an
     * IOException; its loader must be set with setClassLoader.
     */
    public ClassLoader getClassLoader() throws com.syrorio.srv.ambry.AmbryException, java.io.IOException {
        // J2EE standalone loader
        if (m_classLoader != null) {
            return m_classLoader;
        }
        synchronized (this) {
            // Re-test/check after gaining lock
            if (m_classLoader != null) {
                return m_classLoader;
            }

            cacheMeta();
            String parentName = (String) m_metaData.getProperty("J2EEParentName");
            if (parentName != null) {
                // Has a parent application
                throw new java.io.IOException(ResourcesRsrc.getString(747));
            } else {
                // standalone adapter
                AgoJ2EEClassLoader standaloneLoader = AgEISResourceAdapterManager.getEISResourceAdapterManager().getStandaloneAdapterLoader();
                populateClassLoader(standaloneLoader);
                m_classLoader = standaloneLoader; 
            }
        }
        return m_classLoader;
    }

    /**
     * Adds this adapter's JARs to a loader the caller supplies and keeps that loader, so
     * getClassLoader returns it without the standalone check.
     */
    public synchronized void setClassLoader(AgoJ2EEClassLoader loader) throws com.syrorio.srv.ambry.AmbryException, java.io.IOException {
        populateClassLoader(loader);
        m_classLoader = loader;
    }    

    private synchronized void populateClassLoader(AgoJ2EEClassLoader loader) throws com.syrorio.srv.ambry.AmbryException, java.io.IOException {
        cacheMeta();
        // Each JAR becomes a repository in the resource's database; for example database main and
        // JAR a.jar give sssw:main:a.jar. Without a JAR list nothing is added.
        String[] raJars = (String[])m_metaData.getProperty("ResourceAdapterJARs");
        if (raJars != null) {
            int count = raJars.length;
            for(int i=0;i<count; i++) {
                loader.addRepository("sssw:" + getWebbase().getDBName() + ":" + raJars[i]);                        
            }
        }
    }

    /**
     * Loads the descriptor once from the stored content and keeps it until removeRAR clears it. A
     * null parse result raises an IOException and leaves the cache empty, so the next call tries
     * again.
     */
    private void cacheMeta() throws AmbryException, IOException {
        if (m_metaData != null) {
            return;
        }
        AmbryWebbase wb = getWebbase();
        HTTPResource root = (HTTPResource) wb.getRootResource();
        AgiSession session = root.getServer().getSession();
        InputStream in = super.getContent(session);
        AgMetaData meta = MetaDataParser.fromStreamNE(in);
        in.close();
        if (null == meta) {
            throw new IOException();
        }
        m_metaData = meta;
    }
    
    /**
    * Utility flag that returns whether or not this object
    * should debug
    */
    protected boolean agentDebug(int level) {
        // Example: a server debug level of 2 enables messages at levels 1 and 2, but not the stack
        // traces at 3 or the metadata dump at 5.
        return getServer().getAgentDebug() >= level;
    }

    private long startTime;
    /**
     * 3 means not started or terminated, 0 starting and 1 started; only start and terminate change
     * it.
     */
    private int stateManagementEventType = 3; // never started

    /**
     * Starts no child resources; it does the same as start.
     */
    public void startRecursive() throws AgoStateManagementException {
        start();
    }

    /**
     * Start up the resource
     *
     * @exception com.syrorio.srv.management.AgoStateManagementException state management error occurred
     */
    public void start() throws AgoStateManagementException {
        // Lightweight test outside sync block (1 = started, 0 = starting)
        if (stateManagementEventType == 1 ||
              stateManagementEventType == 0) {
            return;
        }
        synchronized (this) {
            // Re-test/check after gaining lock
            if (stateManagementEventType == 1 ||
                  stateManagementEventType == 0) {
                return;
            }
            // Setting state 0 under the lock lets one caller go on. The rest of startup runs
            // outside the lock, and other callers return at once without waiting for it to finish.
            stateManagementEventType = 0;
        }

        if (agentDebug(1)) {
            dp("AgRARResource.start(): Beginning startup of " + this.getURL() + " " +  this);
        }

        try {
            initRAR();
            startPools();
            // Only the server that received the upload broadcasts CREATE. Clearing m_new
            // afterwards keeps later restarts from rebuilding pools from the descriptor or
            // broadcasting again.
            if (m_new && inServerCluster) {
                getServer().notifyInvalidation(getURL(), new AgRARResourceInvalidator(AgRARResourceInvalidator.CREATE));
            }            
            m_new = false;
        } catch (Exception ex) {
            // Back to 3 so a later start can retry.
            stateManagementEventType = 3;
            throw new AgoStateManagementException(ex,  ResourcesRsrc.getIC().buildMessage(765, this.getURL(), ex.getMessage()));
        }
        stateManagementEventType = 1;

        if (agentDebug(1)) {
            dp("AgRARResource.start(): Completed startup of " + this.getURL());
        }
    }

    /**
     * Shut down the resource.
     *
     * @exception com.syrorio.srv.management.AgoStateManagementException state management error occurred
     */
    synchronized public void stop() throws AgoStateManagementException {
        if (agentDebug(1)) {
            dp("AgRARResource.stop(): Beginning shutdown of " + this.getURL());
        }
        
        // do nothing
     
        if (agentDebug(1)) {
            dp("AgRARResource.stop(): Completed shutdown of " + this.getURL());                
        }
    }

    /**
     * Release resources used by the resource object.
     *
     * @exception com.syrorio.srv.management.AgoStateManagementException state management error occurred
     */
    synchronized public void terminate() throws AgoStateManagementException {
        // Only resets the state; every caller here runs removeRAR first to unregister the adapter.
        if (agentDebug(1)) {
            dp("AgRARResource.terminate(): Beginning shutdown of " + this.getURL());
        }
        
        stateManagementEventType = 3; // the next start() registers the adapter again
     
        if (agentDebug(1)) {
            dp("AgRARResource.terminate(): Completed shutdown of " + this.getURL());                
        }
    }

    public boolean isStandalone() {
        try {
            cacheMeta();
            // Standalone means the descriptor has no J2EEParentName. If the descriptor cannot be
            // loaded, the stack trace is printed and true is returned.
            return (m_metaData.getProperty("J2EEParentName")) == null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }
}
