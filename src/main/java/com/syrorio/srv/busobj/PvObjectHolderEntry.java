/*
 * Keeps the class name and database of a business object, loads that class through a class loader
 * taken from a locked agent resource, and hands out instances of it. Persistent entries share one
 * instance per "db:name" key through a static synchronized map, and replace it once its class
 * loader reports dirty. Non-persistent entries create a fresh instance on every getObject call.
 * Entries are recycled through a static pool: get pops one and re-initialises it through set, and
 * release clears it and pushes it back. The resource lock is taken lazily and freed by set,
 * release, a lock-break notice or finalization.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.agents.AgentsRsrc;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.api.AgoObjectStats;
import com.syrorio.srv.cl.AgoBaseClassLoader;
import com.syrorio.srv.resources.AgAgentResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.Resource;
import com.syrorio.srv.resources.ResourceLocker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class PvObjectHolderEntry implements ObjectHolderEntry, ResourceLocker {
    /**
     * Replaced by get when a pooled entry is reused for a different class name, after the old
     * statistics are marked as having no owner; reuse under the same name keeps the existing
     * counters even if the database changes.
     */
    public AgiStatistics m_stats;

    /**
     * application class name
     */
    private String m_name;

    /**
     * database name
     */
    private String m_db;

    /**
     * if true then object is cached in memory
     */
    private boolean m_persistent;

    /**
     * true once the init method of the object has been called
     */
    private boolean m_initCalled = false;

    /**
     * cached object
     */
    private Object m_object;

    /**
     * Locked resource whose class loader loads m_name; null until getResource first succeeds, and
     * cleared again by releaseResource or a lock-break notice.
     */
    private Resource m_resource = null;

    /**
     * Key of the form "db:name", recomputed by set(); used as the key into the shared cache.
     */
    private String m_internalName;

    // cache of persistent objects, keyed by unique name (db:name)
    private static Map m_pObjs = Collections.synchronizedMap(new HashMap());

    /**
     * set runs before the statistics exist, which is harmless because its releaseResource call
     * does nothing while m_resource is still null.
     */
    public PvObjectHolderEntry(String name, String db, boolean persistent) {
        set(name, db, persistent);
        m_stats = new AgoStatistics(name, "statistics for business object "
                + name, AgoObjectStats.getDescriptor());
    }

    public void set(String name, String db, boolean persistent) {
        m_name = name;
        m_db = db;
        m_persistent = persistent;
        // Resetting the init flag and the instance, and unlocking any resource held for the
        // previous name and database, keeps a recycled entry from handing back the previous
        // class's object or loader.
        m_initCalled = false;
        m_object = null;
        releaseResource();
        // For name "com.x.Order" and db "sales" the key is "sales:com.x.Order".
        m_internalName = PvObjectHolderEntry.getUniqueName(name, db);
    }

    /**
     * Pool of released entries shared by all threads; get pops under this stack's monitor.
     */
    private static Stack m_pool = new Stack();

    /**
     * Takes an entry from the pool, or creates a new one if the pool is empty.
     */
    public static ObjectHolderEntry get(String name, String db,
            boolean persistent) {
        PvObjectHolderEntry ohe;
        synchronized (m_pool) {
            if (m_pool.empty()) {
                ohe = new PvObjectHolderEntry(name, db, persistent);
            } else {
                ohe = (PvObjectHolderEntry) m_pool.pop();
                // Only a change of class name swaps the statistics, because counters belong to one
                // business object class.
                if (!ohe.matchName(name)) {
                    ohe.m_stats.markOwnerObjectUnavailable();
                    ohe.m_stats = new AgoStatistics(name, "statistics for business object "
                            + name, AgoObjectStats.getDescriptor());
                }
                ohe.set(name, db, persistent);
            }
        }
        return ohe;
    }

    /**
     * Removes the shared instance under this key, so a later getObject whose own m_object is null
     * builds a new one. The resource is unlocked before the entry enters the pool, so pooled
     * entries hold no lock. The active count drops and the remove count rises.
     */
    public void release() {
        m_object = null;
        m_pObjs.remove(getUniqueName());
        releaseResource();
        m_pool.push(this);
        m_stats.dec(AgoObjectStats.BUSOBJ_ACTIVE);
        m_stats.inc(AgoObjectStats.BUSOBJ_REMOVE);
    }

    public String getName() {
        return m_name;
    }

    public boolean isPersistent() {
        return m_persistent;
    }

    public String getDatabase() {
        return m_db;
    }

    public String getUniqueName() {
        return m_internalName;
    }

    public static String getUniqueName(String name, String db) {
        StringBuffer buf = new StringBuffer(64);
        buf.append(db);
        buf.append(":");
        buf.append(name);
        return buf.toString();
    }

    /**
     * 
     * @param uniqueName
     * @param db
     * @return true if the unique name belongs to the database db
     */

    public static boolean isSameDB(String uniqueName, String db) {
        // The colon is part of the prefix, so for db "sales" the key "sales:A" matches but
        // "salesArchive:A" does not; the comparison is case-sensitive, unlike matchDatabase.
        return uniqueName.startsWith(db + ":");
    }

    /**
     * Persistent entries return the cached instance, or build one and store it in the shared map;
     * other entries build a new instance on each call and leave m_object null.
     */
    public Object getObject() {
        Object object = null;

        if (m_persistent) {
            // Checks this entry's own instance first; the cast requires the instance's class to
            // come from an AgoBaseClassLoader.
            if (m_object != null && ((AgoBaseClassLoader) m_object.getClass()
                    .getClassLoader()).isDirty()) {
                m_object = null;
                m_initCalled = false;
            }
            if (m_object == null) {
                String uname = getUniqueName();
                // Lookup and creation happen under the map's lock, so two entries with the same
                // key cannot both create and store an instance; the cached instance may have been
                // stored by another entry.
                synchronized (m_pObjs) {
                    m_object = m_pObjs.get(uname);
                    if (m_object != null) {
                        // drop the cached object if its class loader is stale
                        AgoBaseClassLoader loader = (AgoBaseClassLoader) m_object
                                .getClass().getClassLoader();
                        // The shared instance can be stale even when this entry held none, so it
                        // is checked again here.
                        if (loader.isDirty()) {
                            m_pObjs.remove(uname);
                            m_object = null;
                        }
                    }
                    if (m_object == null) {
                        // A null result from a failed load is stored as well; because m_object
                        // stays null, the next call repeats the lookup and tries to load again.
                        m_object = instantiateObject();
                        m_pObjs.put(uname, m_object);
                    }
                }
             }
            object = m_object;
        } else {
            object = instantiateObject();
        }
        return object;
    }

    /**
     * The context class loader is set to the agent loader while the class loads and its
     * constructor runs, and finally restores the caller's loader. The class needs an accessible
     * no-argument constructor. Counters change only on success. A null loader returns before the
     * context loader is touched.
     */
    private Object instantiateObject() {
        ClassLoader loader = getClassLoader();
        ClassLoader oldloader = Thread.currentThread().getContextClassLoader();

        if (loader == null) {
            return null;
        }

        try {
            Thread.currentThread().setContextClassLoader(loader);

            Class c = loader.loadClass(m_name);
            Object obj = c.newInstance();
            m_stats.inc(AgoObjectStats.BUSOBJ_ACTIVE);
            m_stats.inc(AgoObjectStats.BUSOBJ_ADD);
            return obj;
        } catch (ClassNotFoundException x) {
            x.printStackTrace();
            return null;
        } catch (InstantiationException x) {
            x.printStackTrace();
            return null;
        } catch (IllegalAccessException x) {
            x.printStackTrace();
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(oldloader);
        }
    }

    public boolean matchName(String name) {
        return m_name.equals(name);
    }

    public boolean matchDatabase(String db) {
        return m_db.equalsIgnoreCase(db);
    }

    public boolean matchNameAndDB(String name, String db) {
        return (m_name.equals(name) && m_db.equalsIgnoreCase(db));
    }

    public boolean matchObject(Object o) {
        return m_object.equals(o);
    }

    /**
     * Loads both classes through this entry's loader; a missing loader or an unknown class gives
     * false rather than an exception.
     */
    public boolean isAssignableFrom(String className) {
        ClassLoader oldloader = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader loader = getClassLoader();

            if (loader == null) {
                return false;
            }

            Thread.currentThread().setContextClassLoader(loader);

            Class objClass = loader.loadClass(m_name);
            Class testClass = loader.loadClass(className);
            return testClass.isAssignableFrom(objClass);
        } catch (ClassNotFoundException x) {
            return false;
        } finally {
            Thread.currentThread().setContextClassLoader(oldloader);
        }
    }

    /**
     * Names compare case-sensitively and databases case-insensitively; hashCode uses only the
     * name, so equal entries always share a hash.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ObjectHolderEntry)) {
            return false;
        }
        ObjectHolderEntry other = (ObjectHolderEntry) o;
        return (m_name.equals(other.getName()) && m_db
                .equalsIgnoreCase(other.getDatabase()));
    }

    public int hashCode() {
        return m_name.hashCode();
    }

    public AgiStatistics getAgiStatistics() {
        return m_stats;
    }

    public void incStatistic(int statisticIndex) {
        m_stats.inc(statisticIndex);
    }

    /**
     * Called to indicate that the init method of object has been called
     */
    public void setInitCalled() {
        m_initCalled = true;
    }

    /**
     * to determined if the object has been initialized
     * 
     * @return true if object has been initialized
     */
    public boolean initCalled() {
        return m_initCalled;
    }

    // ************* code for managing classloader resource ****************

    static final String g_agentsPath = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Agents");

    /**
     * Builds the path from the agents location plus the class name with dots turned into slashes,
     * for example "com.x.Order" becomes "com/x/Order". It returns the held resource if there is
     * one, and otherwise resolves the path under the database's webbase root and locks it. A
     * refused lock throws message 67, and connection, initialization or internal failures are
     * wrapped as message 44. The method is synchronized so that concurrent callers cannot lock
     * twice.
     */
    private synchronized Resource getResource() throws ResourceLockException {

        String url = g_agentsPath + m_name.replace('.', '/');

        if (m_resource != null)
            return m_resource;

        try {
            AmbryWebbase wb = AgWebbaseMgr.lookup(m_db);
            HTTPResource root = (HTTPResource) wb.getRootResource();
            Resource r = HTTPResource.lookupResource(root, url);

            // This entry is registered as the lock owner, so a broken lock is reported back
            // through notifyResourceLockBreak.
            if (!r.lock(this))
                throw new ResourceLockException(null, AgentsRsrc.getIC(),
                        67, url, null);
            m_resource = r;

            return m_resource;

        } catch (DBXFailedInitialization x) {
            throw new ResourceLockException(x, AgentsRsrc.getIC(),
                    44, url, null);
        } catch (DBXFailedToConnect x) {
            throw new ResourceLockException(x, AgentsRsrc.getIC(),
                    44, url, null);
        } catch (AmbryInternalException x) {
            throw new ResourceLockException(x, AgentsRsrc.getIC(),
                    44, url, null);
        }
    }

    /**
     * Any failure, including a refused lock or a resource that is not an AgAgentResource, is
     * printed and turned into null, which instantiateObject treats as null and isAssignableFrom
     * treats as false.
     */
    public ClassLoader getClassLoader() {
        try {
            Resource r = getResource();
            AgAgentResource aar = (AgAgentResource) r;
            return aar.getClassLoader();
        } catch (Exception x) {
            x.printStackTrace();
            return null;
        }
    }

    /**
     * Drops the reference without unlocking; the next getResource looks the resource up and locks
     * it again.
     */
    public synchronized void notifyResourceLockBreak(Resource resource) {
        m_resource = null;
    }

    protected synchronized void releaseResource() {
        if (m_resource != null) {
            m_resource.unlock(this);
            m_resource = null;
        }
    }

    /**
     * Cleans up for an entry collected without a release: it marks the statistics as having no
     * owner, drops the shared instance and unlocks the resource.
     */
    protected void finalize() throws Throwable {
        super.finalize();

        m_stats.markOwnerObjectUnavailable();
        m_pObjs.remove(this.getUniqueName());
        if (m_resource != null)
            m_resource.unlock(this);
    }
}
