package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The server properties kept in the system database's AgProperties table: one block per cluster
 * id and server name, stored as properties text. The boot tool stores the defaults as the block
 * (-1, "_DEFAULTS_"); a server without a block of its own starts from those. Settings that belong
 * to one machine (where the database is and how to reach it) are local and stay in the server's
 * properties file.
 */
public class PropertiesHelper
{
    private static final String s_DEFAULTS = "_DEFAULTS_";
    private static final int s_DEFAULTS_CLUSTER = -1;
    private static final String s_HANDLER = "http-server";

    private static final String s_SELECT =
        "SELECT Props, DateCreated FROM AgProperties WHERE ClusterID = ? AND ServerName = ?";
    private static final String s_SELECT_ALL = "SELECT ClusterID, ServerName FROM AgProperties";
    private static final String s_SELECT_CLUSTER = "SELECT ClusterID FROM AgProperties WHERE ServerName = ?";
    private static final String s_INSERT =
        "INSERT INTO AgProperties (ClusterID, ServerName, DateCreated, DateModified, Props) VALUES (?,?,?,?,?)";
    private static final String s_UPDATE =
        "UPDATE AgProperties SET DateModified = ?, Props = ? WHERE ClusterID = ? AND ServerName = ?";
    private static final String s_DELETE = "DELETE FROM AgProperties WHERE ClusterID = ? AND ServerName = ?";

    /**
     * Keys (without the handler prefix) that are local to a machine.
     */
    private static final String[] s_LOCAL_PREFIXES = {
        "com.syrorio.srv.http.webmaster", "com.syrorio.srv.sminit", "com.syrorio.db.dbplatforms",
        "com.syrorio.srv.propfile", "Jdbc.", "DB.Driver", "DB.User", "DB.Passwd",
    };

    private int m_clusterID;
    private String m_serverName;
    private DaemonProperties m_props;
    private Timestamp m_dateCreated;

    public PropertiesHelper(int clusterID, String serverName, Properties props)
    {
        m_clusterID = clusterID;
        m_serverName = serverName;
        m_props = (props instanceof DaemonProperties) ? (DaemonProperties)props : new DaemonProperties(props);
    }

    public PropertiesHelper(int clusterID, String serverName, DaemonProperties props)
    {
        this(clusterID, serverName, (Properties)props);
    }

    /**
     * A block whose properties are those of meta.
     */
    public PropertiesHelper(int clusterID, String serverName, AgMetaData meta, Timestamp dateCreated,
        Timestamp dateModified)
    {
        this(clusterID, serverName, meta.getProperties());
        m_dateCreated = dateCreated;
    }

    public DaemonProperties getProperties()
    {
        return m_props;
    }

    /**
     * True for settings that belong to the machine rather than the cluster.
     */
    public static boolean isLocalProperty(String property)
    {
        String name = property;
        if (name.startsWith(s_HANDLER + "."))
            name = name.substring(s_HANDLER.length() + 1);
        for (int i = 0; i < s_LOCAL_PREFIXES.length; i++)
            if (name.startsWith(s_LOCAL_PREFIXES[i]))
                return true;
        return false;
    }

    // ---------------------------------------------------------------- the table

    /**
     * Creates the AgProperties table as the schema file defines it.
     */
    public static void createTable(AgConnection dbConn, String schemaFile, String propsFile, String dbname,
        boolean verbose) throws SQLException, IOException
    {
        AgMetaData schema = MetaDataParser.fromFileNE(schemaFile);
        AgMetaData table = DBDatabase.getTable(schema, "AgProperties");
        if (null == table)
            throw new SQLException("No AgProperties table in " + schemaFile);
        try {
            PvDatabase.createTable(dbConn, table);
        } catch (SQLException x) {
            throw x;
        } catch (Exception x) {
            throw new SQLException(x.toString());
        }
    }

    /**
     * The stored block; null when there is none.
     */
    public static PropertiesHelper lookup(AgConnection dbConn, int clusterID, String serverName)
        throws SQLException, IOException
    {
        PreparedStatement stmt = dbConn.prepareStatement(s_SELECT);
        try {
            stmt.setInt(1, clusterID);
            stmt.setString(2, serverName);
            ResultSet rs = stmt.executeQuery();
            try {
                if (!rs.next())
                    return null;
                Properties props = new Properties();
                byte[] b = rs.getBytes(1);
                if (null != b)
                    props.load(new ByteArrayInputStream(b));
                PropertiesHelper ph = new PropertiesHelper(clusterID, serverName, props);
                ph.m_dateCreated = rs.getTimestamp(2);
                return ph;
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * The stored block of the server, or a new one holding the stored defaults.
     */
    public static PropertiesHelper getPropertiesHelper(AgConnection dbConn, int clusterID, String serverName)
        throws SQLException, IOException
    {
        PropertiesHelper ph = lookup(dbConn, clusterID, serverName);
        if (null == ph) {
            PropertiesHelper defs = lookup(dbConn, s_DEFAULTS_CLUSTER, s_DEFAULTS);
            Properties props = new Properties();
            if (null != defs)
                props.putAll(defs.m_props);
            ph = new PropertiesHelper(clusterID, serverName, props);
        }
        return ph;
    }

    /**
     * The cluster of the server's stored block; the defaults' cluster (-1) when it has none.
     */
    public static int getClusterID(AgConnection dbConn, String serverName) throws SQLException
    {
        PreparedStatement stmt = dbConn.prepareStatement(s_SELECT_CLUSTER);
        try {
            stmt.setString(1, serverName);
            ResultSet rs = stmt.executeQuery();
            try {
                return rs.next() ? rs.getInt(1) : s_DEFAULTS_CLUSTER;
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Writes the block, replacing the stored one: the server's settings ("http-server." keys)
     * without the local ones.
     */
    public boolean save(AgConnection dbConn) throws SQLException, IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Properties plain = new Properties();
        for (Enumeration e = m_props.propertyNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            if (name.startsWith(s_HANDLER + ".") && !isLocalProperty(name))
                plain.setProperty(name, m_props.getProperty(name));
        }
        plain.store(out, null);
        byte[] bytes = out.toByteArray();
        Timestamp now = new Timestamp(System.currentTimeMillis());

        PreparedStatement stmt = dbConn.prepareStatement(s_UPDATE);
        int rc;
        try {
            stmt.setTimestamp(1, now);
            stmt.setBytes(2, bytes);
            stmt.setInt(3, m_clusterID);
            stmt.setString(4, m_serverName);
            rc = stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        if (rc > 0)
            return true;
        stmt = dbConn.prepareStatement(s_INSERT);
        try {
            stmt.setInt(1, m_clusterID);
            stmt.setString(2, m_serverName);
            stmt.setTimestamp(3, (null == m_dateCreated) ? now : m_dateCreated);
            stmt.setTimestamp(4, now);
            stmt.setBytes(5, bytes);
            return dbConn.checkInsertRowCount(stmt.executeUpdate());
        } finally {
            stmt.close();
        }
    }

    public static boolean deleteProperties(AgConnection dbConn, int clusterID, String serverName) throws SQLException
    {
        PreparedStatement stmt = dbConn.prepareStatement(s_DELETE);
        try {
            stmt.setInt(1, clusterID);
            stmt.setString(2, serverName);
            return stmt.executeUpdate() > 0;
        } finally {
            stmt.close();
        }
    }

    /**
     * Sets the server property name (handler "http-server") to value in every stored server
     * block, and, with includeDefaults, in the defaults block too.
     */
    public static boolean updatePropertyAll(AgConnection dbConn, String name, String value, boolean includeDefaults)
        throws SQLException, IOException
    {
        Vector blocks = new Vector();
        PreparedStatement stmt = dbConn.prepareStatement(s_SELECT_ALL);
        try {
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
                blocks.addElement(new Object[] { Integer.valueOf(rs.getInt(1)), rs.getString(2) });
            rs.close();
        } finally {
            stmt.close();
        }
        boolean ok = true;
        for (Enumeration e = blocks.elements(); e.hasMoreElements();) {
            Object[] b = (Object[])e.nextElement();
            int clusterID = ((Integer)b[0]).intValue();
            String server = (String)b[1];
            if (!includeDefaults && s_DEFAULTS_CLUSTER == clusterID && s_DEFAULTS.equals(server))
                continue;
            PropertiesHelper ph = lookup(dbConn, clusterID, server);
            ph.m_props.setProperty(ph.m_props.getPropertyName(s_HANDLER, name), value);
            ok &= ph.save(dbConn);
        }
        return ok;
    }

    // ---------------------------------------------------------------- per-database pool sizes

    /**
     * The value of a per-database setting (such as the pool sizes): the one for the system side
     * of a shadowed database when sys is set, else the one for the data side; else the server's
     * setting key itself. Null when neither is set.
     */
    public String getDBProperty(String key, String dbName, boolean sys)
    {
        return m_props.getProperty(dbKey(key, dbName, sys), m_props.getProperty(key));
    }

    /**
     * Stores the data-side value (when given) and the system-side value (when given) of a
     * per-database setting, and saves the block.
     */
    public boolean setDBProperty(AgConnection dbConn, String key, String dbName, String dataValue, String sysDBName,
        String sysValue) throws SQLException, IOException
    {
        if (null != dataValue)
            m_props.setProperty(dbKey(key, dbName, false), dataValue);
        if (null != sysValue)
            m_props.setProperty(dbKey(key, dbName, true), sysValue);
        return save(dbConn);
    }

    /**
     * Removes the per-database pool sizes of dbName (data side min/max) and sysDBName (system side
     * sysMin/sysMax) as flagged, and saves the block; with no dbName, the server-wide min/max.
     */
    public boolean resetDBProperties(AgConnection dbConn, boolean min, boolean max, boolean sysMin, boolean sysMax,
        String dbName, String sysDBName) throws SQLException, IOException
    {
        final String minKey = s_HANDLER + ".com.syrorio.srv.minDBConnections";
        final String maxKey = s_HANDLER + ".com.syrorio.srv.maxDBConnections";
        if (min)
            m_props.remove(dbKey(minKey, dbName, false));
        if (max)
            m_props.remove(dbKey(maxKey, dbName, false));
        if (sysMin && null != sysDBName)
            m_props.remove(dbKey(minKey, dbName, true));
        if (sysMax && null != sysDBName)
            m_props.remove(dbKey(maxKey, dbName, true));
        return save(dbConn);
    }

    private static String dbKey(String key, String dbName, boolean sys)
    {
        if (null == dbName)
            return key;     // the server-wide setting
        return key + "." + dbName + (sys ? ".sys" : "");
    }

    // ---------------------------------------------------------------- cluster administration

    /**
     * The block as one metadata entry whose properties are the settings.
     */
    public AgMetaData getClusterPropertiesMeta()
    {
        AgMetaData meta = new AgMetaData("Properties");
        for (Enumeration e = m_props.propertyNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            meta.setProperty(name, m_props.getProperty(name));
        }
        return meta;
    }

    /**
     * The block as a "Properties" entry with a "Property" child (Name, Value) per setting.
     */
    public AgMetaData getClusterServerPropertiesMeta()
    {
        return propertyList(null, m_props, false);
    }

    /**
     * Adds the local settings of props to the "Property" children of meta.
     */
    public static AgMetaData mergeStoredAndLocalProperties(AgMetaData meta, DaemonProperties props)
    {
        return propertyList(meta, props, true);
    }

    private static AgMetaData propertyList(AgMetaData list, Properties props, boolean localOnly)
    {
        if (null == list)
            list = new AgMetaData("Properties");
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            if (localOnly && !isLocalProperty(name))
                continue;
            AgMetaData prop = new AgMetaData("Property");
            prop.setValue("Name", name);
            prop.setValue("Value", props.getProperty(name));
            list.appendTail(prop);
        }
        return list;
    }

    /**
     * The settings of the posted metadata that are stored for the whole cluster: all but the
     * local ones.
     */
    public static AgMetaData getClusterPropsMeta(AgMetaData inProps)
    {
        return filterProps(inProps);
    }

    /**
     * The settings of the posted metadata that are stored for one server of the cluster.
     */
    public static AgMetaData getClusterServerPropsMeta(AgMetaData inProps)
    {
        return filterProps(inProps);
    }

    /** The posted "Property" entries (Name, Value) that are not local, as the values of one entry. */
    private static AgMetaData filterProps(AgMetaData inProps)
    {
        AgMetaData meta = new AgMetaData("Properties");
        for (AgMetaData prop = inProps.getFirstChild(); null != prop; prop = prop.getNextMetaData()) {
            String name = prop.getStringValue("Name", null);
            if (null != name && !isLocalProperty(name))
                meta.setProperty(name, prop.getStringValue("Value", ""));
        }
        return meta;
    }

    public boolean saveClusterProperties(AgConnection dbConn) throws SQLException, IOException
    {
        return save(dbConn);
    }

    public boolean saveClusterServerProperties(AgConnection dbConn) throws SQLException, IOException
    {
        return save(dbConn);
    }
}
