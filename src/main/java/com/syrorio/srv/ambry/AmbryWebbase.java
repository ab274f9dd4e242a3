package com.syrorio.srv.ambry;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.expreval.GetData;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoBusObjsStats;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.dbpool.AgConnectionSet;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.ObjectHelper;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.ResourcePoolException;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.GroupHelper;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One open database ("webbase"): its connections, opened through the platform layer and kept for
 * reuse, the cached schema of its tables (kept in the system database's AgInfo row), the root of
 * its resource tree once the server has loaded it, and the resource, content and security
 * operations on its Ag tables. The webbase manager opens one per database name; the system
 * database ("webmaster") is one of them.
 *
 * A shadowed webbase keeps its Ag tables in a system database and its user tables in a separate
 * data database: getDBEnv is the system side, getDataDBEnv the data side.
 */
public class AmbryWebbase
{
    private static int g_sqlDebug = Integer.getInteger("com.syrorio.srv.sqldebug", 0).intValue();

    private String m_dbname;
    private dbEnv m_env;
    private dbEnv m_dataEnv;
    private AgInfo m_sysInfo;
    private AgInfo m_dataInfo;
    private AgConnectionSet m_connSet;
    private AgConnectionSet m_dataConnSet;
    private AgMetaData m_dbSchema;
    private AgMetaData m_profile;
    private Object m_rootResource;
    private AgiEJBContainer m_ejbContainer;
    private AgiEJB2Container m_ejb2Container;
    private AgoStatistics m_dbStats;
    private AgoStatistics m_triggerStats;
    private final Hashtable m_objectHolders = new Hashtable();
    private final Object m_schemaMonitor = new Object();
    private boolean m_lower;
    private boolean m_upper;

    /**
     * Opens the pool on env. info is the database's AgInfo row (its schema and default object);
     * dataEnv/dataInfo are set only for a shadowed webbase.
     */
    AmbryWebbase(String dbname, dbEnv env, AgInfo info, dbEnv dataEnv, AgInfo dataInfo, int minConns, int maxConns)
        throws DBXFailedToConnect, DBXFailedInitialization
    {
        m_dbname = dbname;
        m_env = env;
        m_sysInfo = info;
        m_dataEnv = dataEnv;
        m_dataInfo = dataInfo;
        m_dbSchema = (null != info) ? info.getDBSchema() : null;
        m_dbStats = new AgoStatistics(dbname, "Statistics for database " + dbname, AgoWebbaseStats.getDescriptor());
        m_triggerStats = new AgoStatistics(dbname, "Business objects of database " + dbname, AgoBusObjsStats.getDescriptor());
        try {
            m_connSet = new AgConnectionSet(env, minConns, Math.max(minConns, maxConns), m_dbStats, false);
            if (null != dataEnv)
                m_dataConnSet = new AgConnectionSet(dataEnv, minConns, Math.max(minConns, maxConns), null, false);
        } catch (SQLException x) {
            closePools();
            throw new DBXFailedToConnect(dbname + ": " + x.getMessage());
        }
        AgConnection conn = null;
        boolean ok = false;
        try {
            conn = m_connSet.getConnection(true);
            m_lower = conn.isIdLowerCase();
            m_upper = conn.isIdUpperCase();
            m_profile = conn.getDBMSPlatform().getMeta();
            if (null == m_dbSchema)
                m_dbSchema = PvDBMeta.getDatabaseSchema(conn);
            ok = true;
        } catch (SQLException x) {
            throw new DBXFailedInitialization(x, dbname);
        } finally {
            releaseConnection(conn);
            if (!ok)
                closePools();
        }
    }

    public static int getSQLDebug()
    {
        return g_sqlDebug;
    }

    // ---------------------------------------------------------------- identity and environment

    public String getDBName()
    {
        return m_dbname;
    }

    /**
     * The name of the database holding this webbase's Ag tables.
     */
    public String getSysDBName()
    {
        return m_env.getDBName();
    }

    public dbEnv getDBEnv()
    {
        return m_env;
    }

    public dbEnv getDataDBEnv()
    {
        return (null != m_dataEnv) ? m_dataEnv : m_env;
    }

    public boolean isShadowed()
    {
        return null != m_dataEnv;
    }

    public AgInfo getSystemInfo()
    {
        return m_sysInfo;
    }

    public AgInfo getDataInfo()
    {
        return (null != m_dataInfo) ? m_dataInfo : m_sysInfo;
    }

    public AmbryWebbase getWebbase()
    {
        return this;
    }

    /**
     * The platform profile (the platform layer's metadata) of this database.
     */
    public AgMetaData getProfile()
    {
        return m_profile;
    }

    public boolean getLower()
    {
        return m_lower;
    }

    public boolean getUpper()
    {
        return m_upper;
    }

    /**
     * Identifiers are case sensitive unless the database folds them to one case.
     */
    public boolean isCaseSensitive()
    {
        return !m_lower && !m_upper;
    }

    public int getDefaultObject()
    {
        return (null != m_sysInfo) ? m_sysInfo.getDefaultObject() : InfoHelper.g_DefaultRootSID.intValue();
    }

    public Object getRootResource()
    {
        return m_rootResource;
    }

    public void setRootResource(Object root)
    {
        m_rootResource = root;
    }

    public AgiEJBContainer getEJBContainer()
    {
        return m_ejbContainer;
    }

    public void setEJBContainer(AgiEJBContainer container)
    {
        m_ejbContainer = container;
    }

    public AgiEJB2Container getEJB2Container()
    {
        return m_ejb2Container;
    }

    public void setEJB2Container(AgiEJB2Container container)
    {
        m_ejb2Container = container;
    }

    public AgiStatistics getDBStatistics()
    {
        return m_dbStats;
    }

    public AgiStatistics getTriggerStatistics()
    {
        return m_triggerStats;
    }

    public void incTriggerStatistic(int index)
    {
        m_triggerStats.inc(index);
    }

    public void decTriggerStatistic(int index)
    {
        m_triggerStats.dec(index);
    }

    /**
     * The business-object holder of a table, made on first use.
     */
    public synchronized ObjectHolder getObjectHolder(String tableName)
    {
        ObjectHolder holder = (ObjectHolder)m_objectHolders.get(tableName);
        if (null == holder) {
            holder = new ObjectHolder(tableName);
            m_objectHolders.put(tableName, holder);
        }
        return holder;
    }

    // ---------------------------------------------------------------- connections

    public AgiConnectionSet getConnectionSet()
    {
        return m_connSet;
    }

    /**
     * A pooled connection to the database of the Ag tables; waits for a free one.
     */
    public AgConnection getConnection() throws SQLException
    {
        try {
            return m_connSet.getConnection(true);
        } catch (DBXFailedToConnect x) {
            throw new SQLException(x.getMessage());
        }
    }

    /**
     * Gives a connection back to the pool; a null connection is ignored.
     */
    public void releaseConnection(AgConnection conn)
    {
        if (null != conn)
            m_connSet.releaseConnection(conn);
    }

    /**
     * A connection to the data database (the same database when not shadowed).
     */
    public AgConnection getDataConn() throws SQLException
    {
        if (null == m_dataConnSet)
            return getConnection();
        try {
            return m_dataConnSet.getConnection(true);
        } catch (DBXFailedToConnect x) {
            throw new SQLException(x.getMessage());
        }
    }

    public void releaseDataConn(AgConnection conn)
    {
        if (null == conn)
            return;
        if (null == m_dataConnSet)
            releaseConnection(conn);
        else
            m_dataConnSet.releaseConnection(conn);
    }

    /**
     * Closes the idle connections that no longer answer.
     */
    void dropDeadConnections()
    {
        m_connSet.pingConnections();
        if (null != m_dataConnSet)
            m_dataConnSet.pingConnections();
    }

    /**
     * Sizes the pool of the Ag tables (sys) or of the data database; -1 keeps a size. A lowered
     * maximum closes connections as they come back.
     */
    public void setPoolSizes(boolean sys, int minConns, int maxConns)
    {
        AgConnectionSet set = (sys || null == m_dataConnSet) ? m_connSet : m_dataConnSet;
        int min = (minConns < 0) ? set.getMinConnCount() : minConns;
        int max = Math.max(min, (maxConns < 0) ? set.getMaxConnCount() : maxConns);
        if (max >= set.getMinConnCount()) {
            set.setMaxConnCount(max);
            set.setMinConnCount(min);
        } else {
            set.setMinConnCount(min);
            set.setMaxConnCount(max);
        }
    }

    /**
     * Closes the pooled connections nobody uses, down to the pools' minimum sizes.
     */
    public void disconnectIdleConnections()
    {
        closeIdle(m_connSet);
        if (null != m_dataConnSet)
            closeIdle(m_dataConnSet);
    }

    private static void closeIdle(AgConnectionSet set)
    {
        AgiPoolManager mgr = (AgiPoolManager)set.getPoolManager();
        try {
            for (AgPooledResource r; null != (r = mgr.removeResource(set.getDefaultDescriptor()));)
                mgr.destroyResource(r);
        } catch (ResourcePoolException x) {
        }
    }

    /**
     * Closes the pools; the webbase is unusable afterwards.
     */
    public void shutdown()
    {
        closePools();
        AgWebbaseMgr.getWebbaseMgr().remove(m_dbname);
    }

    /**
     * Closes whichever of the two pools exist. A failing constructor calls this rather than
     * shutdown(), which would also remove the webbase from the manager.
     */
    private void closePools()
    {
        if (null != m_connSet)
            m_connSet.closeAll();
        if (null != m_dataConnSet)
            m_dataConnSet.closeAll();
    }

    // ---------------------------------------------------------------- schema

    public AgMetaData getDBSchema()
    {
        return m_dbSchema;
    }

    public AgMetaData getDBSchemaClone()
    {
        synchronized (m_schemaMonitor) {
            return (null == m_dbSchema) ? null : (AgMetaData)m_dbSchema.clone();
        }
    }

    public Object getDBSchemaMonitor()
    {
        return m_schemaMonitor;
    }

    /**
     * The schema entry (TABLE or VIEW) of a table, matched without regard to case; null if none.
     */
    public AgMetaData getTableMeta(String tableName)
    {
        synchronized (m_schemaMonitor) {
            if (null == m_dbSchema)
                return null;
            AgMetaData meta = DBDatabase.getTable(m_dbSchema, tableName);
            if (null == meta)
                meta = m_dbSchema.findChildIgnoreCase("VIEW", "Name", tableName);
            return meta;
        }
    }

    public Vector getTableAndViewNames()
    {
        Vector names = new Vector();
        synchronized (m_schemaMonitor) {
            if (null != m_dbSchema)
                for (AgMetaData m = m_dbSchema.getFirstChild(); null != m; m = m.getNextMetaData())
                    if ("TABLE".equalsIgnoreCase(m.getType()) || "VIEW".equalsIgnoreCase(m.getType()))
                        names.addElement(m.getNameProperty());
        }
        return names;
    }

    /**
     * Reloads the schema stored in AgInfo, as another server may have changed it.
     */
    public void refreshSchema() throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            AgMetaData schema = InfoHelper.getSchema(conn, getDataDBName());
            if (null != schema)
                synchronized (m_schemaMonitor) {
                    m_dbSchema = schema;
                }
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * Adds what the live database has and the stored schema lacks, and stores the result.
     */
    public void syncDBSchema() throws SQLException, IOException
    {
        AgConnection dataConn = getDataConn();
        AgMetaData live;
        try {
            live = PvDBMeta.getDatabaseSchema(dataConn);
        } finally {
            releaseDataConn(dataConn);
        }
        synchronized (m_schemaMonitor) {
            if (null == m_dbSchema)
                m_dbSchema = live;
            else
                DBTable.mergeMeta(live, m_dbSchema);
            saveSchema();
        }
    }

    /**
     * Compares the stored schema with the live database; throws AmbryException when they differ.
     */
    public void checkDBSchema() throws SQLException, IOException, AmbryException
    {
        AgConnection dataConn = getDataConn();
        try {
            Vector diffs = PvDBMeta.compareDBSchema(dataConn, getDBSchema(), PvDBMeta.getDatabaseSchema(dataConn));
            if (null != diffs && diffs.size() > 0)
                throw new AmbryException("Schema differs from database " + getDataDBName() + ": " + diffs);
        } finally {
            releaseDataConn(dataConn);
        }
    }

    /**
     * Merges one schema entry into the cached schema; with save, the schema is stored in AgInfo.
     */
    public void dbSchemaMerge(AgMetaData meta, boolean save) throws SQLException, IOException
    {
        synchronized (m_schemaMonitor) {
            AgMetaData wrapper = new AgMetaData(m_dbSchema.getType());
            wrapper.addChild((AgMetaData)meta.clone());
            DBTable.mergeMeta(wrapper, m_dbSchema);
            if (save)
                saveSchema();
        }
    }

    private void saveSchema() throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            InfoHelper.updateSchema(conn, getDataDBName(), m_dbSchema);
        } finally {
            releaseConnection(conn);
        }
    }

    private String getDataDBName()
    {
        return getDataDBEnv().getDBName();
    }

    /**
     * Creates the table in the data database (when create is set) and adds it to the schema.
     */
    public void createTable(AgMetaData tableMeta, boolean create) throws AmbryTableException, AmbryInternalException
    {
        AgConnection dataConn = null;
        try {
            if (create) {
                dataConn = getDataConn();
                PvDatabase.createTable(dataConn, tableMeta);
                releaseDataConn(dataConn);
                dataConn = null;
            }
            dbSchemaMerge(tableMeta, true);
            if (AgVersionTable.versioningOn(tableMeta))
                createVersionTable(tableMeta);
        } catch (SQLException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), 1, tableMeta.getNameProperty(), null);
        } catch (Exception x) {
            throw new AmbryInternalException(x, AmbryRsrc.getIC(), 1, tableMeta.getNameProperty(), null);
        } finally {
            releaseDataConn(dataConn);
        }
    }

    /**
     * Creates the version table that a versioned table names in "^VersionedName": the same
     * columns, without keys.
     */
    private void createVersionTable(AgMetaData tableMeta) throws Exception
    {
        AgMetaData vTable = (AgMetaData)tableMeta.clone();
        vTable.setValue("Name", tableMeta.getStringValue("^VersionedName", null));
        vTable.deleteProperty("^VersionedName");
        for (AgMetaData m = vTable.getFirstChild(); null != m;) {
            AgMetaData next = m.getNextMetaData();
            if (!"COLUMN".equalsIgnoreCase(m.getType()))
                m.remove();
            m = next;
        }
        createTable(vTable, true);
    }

    /**
     * Applies the changes marked in the new table entry (State 1 adds a column, 2 drops one)
     * through the platform's ALTER TABLE statements, then replaces the table's schema entry.
     * Messages about what could not be changed go to xMsgs.
     */
    public void alterTable(AgMetaData newTableMeta, Vector xMsgs) throws AmbryTableException, AmbryInternalException
    {
        String name = newTableMeta.getNameProperty();
        AgConnection dataConn = null;
        try {
            dataConn = getDataConn();
            String[] stmts = dataConn.getDBMSPlatform().getDDLGenerator().generateAlterStmts(newTableMeta, xMsgs, dataConn);
            for (int i = 0; null != stmts && i < stmts.length; i++)
                dataConn.executeUpdate(stmts[i]);
            releaseDataConn(dataConn);
            dataConn = null;
            AgMetaData table = (AgMetaData)newTableMeta.clone();
            for (AgMetaData m = table.getFirstChild(); null != m;) {
                AgMetaData next = m.getNextMetaData();
                if (MDUtil.getState(m) == 2)
                    m.remove();
                else
                    m.deleteProperty("State");
                m = next;
            }
            AgMetaData cur;
            synchronized (m_schemaMonitor) {
                cur = getTableMeta(name);
                if (null != cur)
                    cur.remove();
                m_dbSchema.addChild(table);
                saveSchema();
            }
            if (AgVersionTable.addVersioning(cur, table))
                createVersionTable(table);
        } catch (SQLException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), 2, name, null);
        } catch (Exception x) {
            throw new AmbryInternalException(x, AmbryRsrc.getIC(), 2, name, null);
        } finally {
            releaseDataConn(dataConn);
        }
    }

    /**
     * Drops the table (unless keepTable) and removes it from the schema. Without force, a failed
     * drop keeps the schema entry.
     */
    public void dropTable(String tableName, boolean force, boolean keepTable) throws AmbryTableException
    {
        AgMetaData meta = getTableMeta(tableName);
        AgConnection dataConn = null;
        try {
            if (!keepTable) {
                dataConn = getDataConn();
                try {
                    PvDatabase.dropTable(dataConn, tableName, meta);
                } catch (SQLException x) {
                    if (!force)
                        throw x;
                }
                releaseDataConn(dataConn);
                dataConn = null;
            }
            if (null != meta)
                synchronized (m_schemaMonitor) {
                    meta.remove();
                    saveSchema();
                }
        } catch (SQLException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), 3, tableName, null);
        } catch (IOException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), 3, tableName, null);
        } finally {
            releaseDataConn(dataConn);
        }
    }

    // ---------------------------------------------------------------- resources

    public int retrieveRootSID() throws SQLException
    {
        AgConnection conn = getConnection();
        try {
            return ResourceHelper.getRootSID(conn);
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * Writes the named child of parentSID to out; null when there is no such resource.
     */
    public ResourceHelper getResource(String name, int parentSID, OutputStream out) throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            return ResourceHelper.getResource(conn, parentSID, name, out);
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * Writes the named child of parentSID to out and fills rar; the SID, or -1 if none.
     */
    public int getResource(String name, int parentSID, OutputStream out, ResourceAccessRights rar)
        throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            return ResourceHelper.getResource(conn, name, parentSID, out, rar);
        } finally {
            releaseConnection(conn);
        }
    }

    public int lookupResourceSID(String name, int parentSID) throws SQLException
    {
        AgConnection conn = getConnection();
        try {
            return ResourceHelper.lookupResourceSID(conn, name, parentSID);
        } finally {
            releaseConnection(conn);
        }
    }

    public int insertResource(String name, int parentSID, UUID uuid, InputStream attrs) throws SQLException, IOException,
        DBNotSupportedException, InstantiationException, IllegalAccessException, MalformedMetaDataException
    {
        AgConnection conn = getConnection();
        try {
            return ResourceHelper.insertResource(conn, name, parentSID, uuid, attrs,
                DBDatabase.getTable(m_dbSchema, ResourceHelper.s_AGRESOURCES_TABLE));
        } finally {
            releaseConnection(conn);
        }
    }

    public boolean updateAttribute(int sid, InputStream attrs) throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            return ResourceHelper.updateAttribute(conn, sid, attrs);
        } finally {
            releaseConnection(conn);
        }
    }

    public void renameResource(int sid, int newParentSID, String newName) throws SQLException, AgoException
    {
        AgConnection conn = getConnection();
        try {
            ResourceHelper.renameResource(conn, sid, newParentSID, newName);
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * Removes the resource with its contents and access rights.
     */
    public boolean deleteResource(int sid) throws SQLException
    {
        AgConnection conn = getConnection();
        try {
            ContentHelper.deleteContents(conn, sid);
            return ResourceHelper.deleteResource(conn, sid);
        } finally {
            releaseConnection(conn);
        }
    }

    public Enumeration enumerateResourceIdentifiers(int parentSID) throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            return ResourceHelper.enumerateResourceIdentifiers(conn, parentSID);
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * The path of a resource below the webbase's root ("a/b/doc.html"); with full, the URL path
     * from the server's root ("/db/a/b/doc.html"). Null when there is no such resource.
     */
    public String getURLForSID(Integer sid, boolean full) throws SQLException
    {
        AgConnection conn = getConnection();
        try {
            int root = ResourceHelper.getRootSID(conn);
            StringBuffer path = new StringBuffer();
            for (int cur = sid.intValue(); cur != root; cur = ResourceHelper.getResourceParent(conn, cur)) {
                String name = (cur > 0) ? ResourceHelper.getResourceName(conn, cur) : null;
                if (null == name)
                    return null;
                path.insert(0, (path.length() > 0) ? name + "/" : name);
            }
            return full ? "/" + m_dbname + "/" + path : path.toString();
        } finally {
            releaseConnection(conn);
        }
    }

    public String getURLForUUID(UUID uuid, boolean full) throws SQLException
    {
        int sid;
        AgConnection conn = getConnection();
        try {
            sid = ResourceHelper.getResourceSIDByUUID(conn, uuid);
        } finally {
            releaseConnection(conn);
        }
        return (sid <= 0) ? null : getURLForSID(Integer.valueOf(sid), full);
    }

    public boolean updateDefaultObjectSID(Integer sid) throws SQLException
    {
        AgConnection conn = getConnection();
        try {
            boolean ok = InfoHelper.updateDefaultObjectSID(conn, sid.intValue(), m_dbname);
            if (ok)
                m_sysInfo = InfoHelper.noSchemaLookup(conn, m_dbname);
            return ok;
        } catch (IOException x) {
            throw new SQLException(x.getMessage());
        } finally {
            releaseConnection(conn);
        }
    }

    // ---------------------------------------------------------------- contents

    public boolean checkContentExist(int sid) throws SQLException
    {
        AgConnection conn = getConnection();
        try {
            return ContentHelper.checkContentExist(conn, sid);
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * The stored contents of a resource; null when there are none. The returned helper's stream
     * is read over a connection of this webbase, which closing the stream gives back.
     */
    public ContentHelper getContents(int sid, AgiSession session) throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            ContentHelper ch = ContentHelper.getContents(conn, sid);
            if (null != ch) {
                ch.setInputStream(new AmbryConnectionInputStream(this, conn, ch.getInputStream()));
                conn = null;
            }
            return ch;
        } finally {
            if (null != conn)
                releaseConnection(conn);
        }
    }

    public boolean insertContents(int sid, int length, InputStream in) throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            return ContentHelper.init(conn, sid, length, in).insertContents(conn);
        } finally {
            releaseConnection(conn);
        }
    }

    public boolean updateContents(int sid, int length, InputStream in) throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            return ContentHelper.init(conn, sid, length, in).updateContents(conn);
        } finally {
            releaseConnection(conn);
        }
    }

    // ---------------------------------------------------------------- security

    /** The names of the access types in the security metadata, by index (bit 1 << index). */
    private static final String[] s_ACCESS_NAMES = {"Read", "Write", "Protect", "Select", "Execute"};

    /**
     * Gives a resource the rights of masterRAR for each access type in accessTypes (1 read, 2 write,
     * 4 protect, 8 select, 16 execute), over the rights it has now; an empty or "true" expression
     * removes the type's restriction. A resource without rights of its own starts from the rights
     * of its nearest ancestor that has some. newRAR gets the rights the resource keeps.
     */
    public boolean setSecurityRAR(int sid, ResourceAccessRights masterRAR, ResourceAccessRights newRAR, int accessTypes)
        throws SQLException
    {
        AgConnection conn = getConnection();
        try {
            ResourceAccessRights cur = ResourceHelper.getResourceAccessRights(conn, sid);
            ResourceAccessRights above = null;
            if (null != cur)
                cur.copy(newRAR);
            for (int p = sid, q; null == cur && null == above && (q = ResourceHelper.getResourceParent(conn, p)) > 0 && q != p; p = q)
                above = ResourceHelper.getResourceAccessRights(conn, q);
            boolean ok = true;
            for (int i = 0; i < 5; i++) {
                ResourceAccessRights from = (0 != (accessTypes & (1 << i))) ? masterRAR : above;
                if (null == from || (from == above && above.getAccessID(i) <= 0))
                    continue;
                String expr = from.getExpression(i);
                if (null == expr || expr.trim().length() == 0 || "true".equalsIgnoreCase(expr.trim())) {
                    ok &= ResourceHelper.deleteResourceSecurity(conn, sid, newRAR, i);
                    continue;
                }
                newRAR.setExpression(expr, from.getExpressionByteArray(i), new PrincipalData(conn, null), i);
                if (newRAR.getAccessID(i) > 0)
                    ok &= ResourceHelper.updateResourceSecurity(conn, sid, newRAR, i);
                else
                    ok &= ResourceHelper.insertResourceSecurity(conn, sid, newRAR, getAccessRightsMeta(), i);
            }
            return ok;
        } catch (SQLException x) {
            throw x;
        } catch (Exception x) {
            throw new SQLException(AgoException.getExceptionMessage(x));
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * As setSecurityRAR, with the rights named by the security metadata: a child per access type,
     * its Name (Read, Write, Protect, Select, Execute) and Expression; None set grants the access to
     * all. A type the metadata doesn't name keeps its rights.
     */
    public boolean setSecurityMeta(int sid, AgMetaData meta, ResourceAccessRights newRAR, int accessTypes) throws SQLException
    {
        ResourceAccessRights master = new ResourceAccessRights();
        int named = 0;
        for (int i = 0; i < 5; i++) {
            AgMetaData m = meta.findChild(null, "Name", s_ACCESS_NAMES[i]);
            if (null == m)
                continue;
            named |= 1 << i;
            master.setExpression(m.getBooleanValue("None", false) ? "true" : m.getStringValue("Expression", "true"), i);
        }
        return setSecurityRAR(sid, master, newRAR, accessTypes & named);
    }

    public boolean setTableSecurityRAR(int sid, ResourceAccessRights curRAR, ResourceAccessRights newRAR, int iType)
        throws SQLException
    {
        return setSecurityRAR(sid, curRAR, newRAR, iType);
    }

    public boolean setTableSecurityMeta(int sid, AgMetaData meta, ResourceAccessRights newRAR, int iType)
        throws SQLException
    {
        return setSecurityMeta(sid, meta, newRAR, iType);
    }

    /**
     * Stores all five access types of rar for the resource.
     */
    public boolean setSecurityRights(int sid, ResourceAccessRights rar) throws SQLException, IOException, AgoException
    {
        AgConnection conn = getConnection();
        try {
            return ResourceHelper.insertResourceSecurity(conn, sid, rar, getAccessRightsMeta());
        } catch (SQLException x) {
            throw x;
        } catch (IOException x) {
            throw x;
        } catch (AgoException x) {
            throw x;
        } catch (Exception x) {
            throw new SQLException(x.toString());
        } finally {
            releaseConnection(conn);
        }
    }

    public boolean removeSecurityRights(int sid, ResourceAccessRights rar) throws SQLException
    {
        AgConnection conn = getConnection();
        try {
            boolean ok = true;
            for (int i = 0; i < 5; i++)
                ok &= ResourceHelper.deleteResourceSecurity(conn, sid, rar, i);
            return ok;
        } catch (SQLException x) {
            throw x;
        } catch (Exception x) {
            throw new SQLException(x.toString());
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * True when the user of the current session passes the resource's expressions of every
     * access type in access (1 read, 2 write, 4 protect, 8 select, 16 execute). A type without an
     * expression does not restrict; an expression that can't be decided denies.
     */
    public boolean checkResourceSecurity(ResourceAccessRights rar, int access) throws SQLException, IOException
    {
        if (null == rar || rar.noAccessID(access))
            return true;
        AgConnection conn = getConnection();
        try {
            GetData user = new PrincipalData(conn, AmbryThread.getCurrentPrincipal());
            for (int i = 0; i < 5; i++) {
                if (0 == (access & (1 << i)) || rar.getAccessID(i) <= 0)
                    continue;
                TreeExpression expr;
                byte[] code = rar.getExpressionByteArray(i);
                String text = rar.getExpression(i);
                if ((null == code || 0 == code.length) && (null == text || 0 == text.trim().length()))
                    continue;
                try {
                    expr = (null != code && 0 != code.length) ? TreeExpression.fromByteArray(code)
                                          : ExpressionParser.fromString(text, null, 64, null);
                } catch (IOException x) {
                    throw x;
                } catch (Exception x) {
                    throw new IOException("Bad access expression: " + x.getMessage());
                }
                if (!Boolean.TRUE.equals(expr.evaluateExpressionBool(user, null)))
                    return false;
            }
            return true;
        } finally {
            releaseConnection(conn);
        }
    }

    private AgMetaData getAccessRightsMeta()
    {
        return DBDatabase.getTable(m_dbSchema, "AgAccessRights");
    }

    // ---------------------------------------------------------------- AgInfo entries

    /**
     * Writes the AgInfo row of env's database into the database of conn, with a fresh UUID and the
     * root resource found there as the default object. The credentials also go to the registry.
     */
    public static boolean createInfoEntry(AgConnection conn, dbEnv env, String dataDB, String desc, AgMetaData schema,
        int minConns, int maxConns) throws SQLException, IOException
    {
        int rootSID;
        try {
            rootSID = ResourceHelper.getRootSID(conn);
        } catch (SQLException x) {
            rootSID = -1;
        }
        if (rootSID <= 0)
            rootSID = InfoHelper.g_DefaultRootSID.intValue();
        String version = null;
        if (null != schema && null != schema.getObjectValue("_SchemaVerMajor"))
            version = schema.getStringValue("_SchemaVerMajor") + "." + schema.getStringValue("_SchemaVerMinor", "0");
        return InfoHelper.insert(conn, env.getDBName(), dataDB, UUID.generate(), desc, env.getJdbcURL(),
            env.getJdbcURLAttributes(), env.getLogicalDataSourceKey(), env.getDBDriver(), null, rootSID, minConns,
            maxConns, version, schema, env.getUser(), env.getPasswd());
    }

    /**
     * Stores env's connection settings and credentials in the AgInfo row of dbname.
     */
    public static boolean updateEnvEntry(AgConnection conn, String dbname, dbEnv env) throws SQLException, IOException
    {
        return InfoHelper.updateInfo(conn, dbname, env.getJdbcURL(), env.getJdbcURLAttributes(),
            env.getLogicalDataSourceKey(), env.getDBDriver(), env.getUser(), env.getPasswd());
    }

    public boolean updateEnvEntry(String dbname, dbEnv env) throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            return updateEnvEntry(conn, dbname, env);
        } finally {
            releaseConnection(conn);
        }
    }

    public boolean removeInfoEntry(String dbname) throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            return InfoHelper.deleteInfoEntry(conn, dbname);
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * The names of the databases registered in this (system) database's AgInfo table; the rows of
     * connection pools (DataDB a classpath marker of AgInfo) are no databases.
     */
    public Enumeration enumerateNames() throws SQLException
    {
        AgConnection conn = getConnection();
        try {
            Hashtable names = InfoHelper.getNames(conn);
            names.values().removeAll(Arrays.asList(AgInfo.FLOATING_CP, AgInfo.CONNECTOR_CP));
            return names.keys();
        } finally {
            releaseConnection(conn);
        }
    }

    // ---------------------------------------------------------------- adding a database

    /**
     * The Ag table schema that a new webbase gets, as stored by the boot tool; null when it can't
     * be read.
     */
    public AgMetaData getBaseWebbaseMeta()
    {
        try {
            return getStoredObject("BaseWebbaseTables");
        } catch (SQLException | IOException x) {
            return null;
        }
    }

    public AgMetaData getBaseResourcesMeta() throws SQLException, IOException
    {
        return getStoredObject("BaseResourcesMeta");
    }

    private AgMetaData getStoredObject(String id) throws SQLException, IOException
    {
        AgConnection conn = getConnection();
        try {
            ObjectHelper oh = ObjectHelper.getObject(conn, id);
            return (null == oh || null == oh.getInputStream()) ? null : MetaDataParser.fromStreamNE(oh.getInputStream());
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * Sorts the tables of the data database against the wanted table list (tablesInfo): what is
     * new, what is gone, what is invalid. True when anything changed.
     */
    public boolean analyzeTableListChanges(AgMetaData tablesInfo, AgMetaData baseMeta, Vector tables, Vector views,
        Vector invalidTables, Vector patternsNotResolved, Vector removedTableNames, Vector removedTableNamePatterns,
        Vector newTableNames, Vector newTableNamePatterns) throws SQLException
    {
        AgConnection dataConn = getDataConn();
        try {
            PvDBMeta.getTableAndViewNames(dataConn, tablesInfo, tables, views, invalidTables, patternsNotResolved);
        } finally {
            releaseDataConn(dataConn);
        }
        Vector current = getTableAndViewNames();
        for (Enumeration e = current.elements(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            if (null != DBDatabase.getTable(baseMeta, name))
                continue;
            if (!containsIgnoreCase(tables, name) && !containsIgnoreCase(views, name))
                removedTableNames.addElement(name);
        }
        Vector all = new Vector(tables);
        all.addAll(views);
        for (Enumeration e = all.elements(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            if (!containsIgnoreCase(current, name))
                newTableNames.addElement(name);
        }
        return newTableNames.size() > 0 || removedTableNames.size() > 0;
    }

    /**
     * Applies an analyzed table list: the schema entries of removed tables go, those of the new
     * ones are read from the database and added; the names of the new tables go to existingTables.
     */
    public void commitTableListChanges(AgMetaData tablesInfo, AgMetaData baseMeta, String desc, Vector tables,
        Vector views, Vector invalidTables, Vector removedTableNames, Vector removedTableNamePatterns,
        Vector existingTables, int minConns, int maxConns) throws SQLException, IOException
    {
        synchronized (m_schemaMonitor) {
            for (Enumeration e = removedTableNames.elements(); e.hasMoreElements();) {
                AgMetaData meta = getTableMeta((String)e.nextElement());
                if (null != meta)
                    meta.remove();
            }
            AgConnection dataConn = getDataConn();
            try {
                AgMetaData live = PvDBMeta.getDatabaseSchema(dataConn, tables, views);
                for (AgMetaData m = live.getFirstChild(); null != m; m = m.getNextMetaData())
                    if (null == getTableMeta(m.getNameProperty()))
                        existingTables.addElement(m.getNameProperty());
                DBTable.mergeMeta(live, m_dbSchema);
            } finally {
                releaseDataConn(dataConn);
            }
            saveSchema();
        }
    }

    private static boolean containsIgnoreCase(Vector v, String s)
    {
        for (Enumeration e = v.elements(); e.hasMoreElements();)
            if (s.equalsIgnoreCase((String)e.nextElement()))
                return true;
        return false;
    }

    /**
     * Makes a new webbase: the Ag tables of baseMeta are created in env's database where they are
     * missing (the names created go to createdTables), the tables of tablesInfo (all when null)
     * found in the data database (dataEnv, or env when null) make up its schema and, but for the
     * Ag tables, go to existingTables, and its AgInfo row is written into
     * the system database. Returns null when tables of tablesInfo are invalid (listed in
     * invalidTables).
     */
    public static AmbryWebbase createWebbase(dbEnv env, dbEnv dataEnv, AgMetaData baseMeta, String desc,
        AgMetaData tablesInfo, Vector existingTables, Vector createdTables, Vector invalidTables,
        Vector patternsNotResolved, int minConns, int maxConns) throws Exception
    {
        dbEnv data = (null == dataEnv) ? env : dataEnv;
        AgConnection conn = AgConnectionFactory.create(env, false);
        AgMetaData schema;
        try {
            Vector existing = new Vector();
            PvDBMeta.getAgTableNames(conn, existing);
            for (AgMetaData m = baseMeta.getFirstChild(); null != m; m = m.getNextMetaData()) {
                if (!"TABLE".equalsIgnoreCase(m.getType()) || containsIgnoreCase(existing, m.getNameProperty()))
                    continue;
                PvDatabase.createTable(conn, m);
                createdTables.addElement(m.getNameProperty());
            }
        } finally {
            conn.close();
        }
        AgConnection dataConn = AgConnectionFactory.create(data, false);
        try {
            Vector tables = new Vector();
            Vector views = new Vector();
            PvDBMeta.getTableAndViewNames(dataConn, tablesInfo, tables, views, invalidTables, patternsNotResolved);
            if (invalidTables.size() > 0)
                return null;
            schema = PvDBMeta.getDatabaseSchema(dataConn, tables, views);
            DBTable.mergeMeta(baseMeta, schema);
            for (Enumeration e = tables.elements(); e.hasMoreElements();) {
                String name = (String)e.nextElement();
                if (null == DBDatabase.getTable(baseMeta, name))
                    existingTables.addElement(name);
            }
        } finally {
            dataConn.close();
        }
        AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        AgConnection sysConn = webmaster.getConnection();
        try {
            if (null != dataEnv)
                createInfoEntry(sysConn, env, dataEnv.getDBName(), desc, null, minConns, maxConns);
            createInfoEntry(sysConn, data, null, desc, schema, minConns, maxConns);
        } finally {
            webmaster.releaseConnection(sysConn);
        }
        return AgWebbaseMgr.lookup(data.getDBName());
    }

    /**
     * Undoes createWebbase: drops the tables it created in env's database.
     */
    public static void deleteWebbase(dbEnv env, Vector createdTables, AgMetaData tablesMeta) throws Exception
    {
        AgConnection conn = AgConnectionFactory.create(env, false);
        try {
            for (Enumeration e = createdTables.elements(); e.hasMoreElements();) {
                String name = (String)e.nextElement();
                try {
                    PvDatabase.dropTable(conn, name, null);
                } catch (SQLException x) {
                    // keep dropping the others
                }
            }
        } finally {
            conn.close();
        }
    }

    /**
     * The user and group data the access expressions read, for one principal: the users and
     * groups of the security realms, as this database's AgPrincipals records them.
     */
    private static class PrincipalData implements GetData
    {
        private final AgConnection m_conn;
        private final String m_userName;

        PrincipalData(AgConnection conn, Principal user)
        {
            m_conn = conn;
            m_userName = (null == user) ? null : new AgoPrincipalName(user.getName()).getQualifiedNameString();
        }

        public Object getData(int colid)
        {
            return null;
        }

        public String getUserName()
        {
            return m_userName;
        }

        public UUID getUserID()
        {
            return (null == m_userName) ? null : getUserID(m_userName);
        }

        public UUID getUserID(String userName)
        {
            AgUser user = AgUser.getUser(userName, m_conn, null);
            return (null == user) ? null : user.getUUID();
        }

        /** The id of the group; an LDAP group found in the directory is recorded first. */
        public UUID getGroupID(String groupName)
        {
            AgGroup group = AgGroup.getGroup(groupName, m_conn, null);
            return (null == group) ? null : group.getUUID();
        }

        public String getGroupName(UUID uuid)
        {
            try {
                AgoPrincipalName name = GroupHelper.lookupGroupName(m_conn, uuid);
                return (null == name) ? null : name.getQualifiedNameString();
            } catch (SQLException x) {
                return null;
            }
        }

        /** The members of the group, as its realm knows them (the directory for LDAP groups). */
        public String[] getGroupUsers(String groupName)
        {
            AgGroup group = AgGroup.getGroup(groupName, m_conn, null);
            if (null == group)
                return null;
            Vector users = new Vector();
            for (Enumeration e = group.enumerateUsers(); null != e && e.hasMoreElements();)
                users.addElement(((AgUser)e.nextElement()).getQualifiedNameString());
            String[] result = new String[users.size()];
            users.copyInto(result);
            return result;
        }
    }
}
