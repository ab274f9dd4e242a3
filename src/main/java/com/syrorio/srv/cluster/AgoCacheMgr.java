/*
 * Maps one AgCacheMgr row, keyed by group id, host and port, to a cache manager and back. Rows are
 * read through AgoGroup.query and written through AgoGroup.update, and each manager is kept under
 * the name AgoGroup.getMemberName builds.
 */
package com.syrorio.srv.cluster;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A cache manager of a group (table AgCacheMgr): the host and port it listens on.
 */
public class AgoCacheMgr
{
    private static final String s_INSERT = "INSERT INTO AgCacheMgr (CMGroupID, CMHost, CMPort) VALUES (?, ?, ?)";
    private static final String s_DELETE = "DELETE FROM AgCacheMgr WHERE CMGroupID = ? AND CMHost = ? AND CMPort = ?";
    private static final String s_SELECT = "SELECT CMHost, CMPort FROM AgCacheMgr WHERE CMGroupID = ?";

    private int m_groupID;
    private String m_host;
    private int m_port;

    public AgoCacheMgr(int groupID, String host, int port)
    {
        m_groupID = groupID;
        m_host = host;
        m_port = port;
    }

    /**
     * For host "CacheHost" and port 8000 the name is "cachehost:8000", the key used by lookup and
     * by the group's member table.
     */
    public String getName()
    {
        return AgoGroup.getMemberName(m_host, m_port);
    }

    /**
     * True only when exactly one row changed; delete matches on all three columns as they were
     * stored.
     */
    public boolean insert(AgConnection dbConn) throws SQLException
    {
        return 1 == AgoGroup.update(dbConn, s_INSERT, m_groupID, m_host, m_port);
    }

    public boolean delete(AgConnection dbConn) throws SQLException
    {
        return 1 == AgoGroup.update(dbConn, s_DELETE, m_groupID, m_host, m_port);
    }

    /** The cache managers of a group, by name. */
    public static Hashtable lookup(AgConnection dbConn, int groupID) throws SQLException
    {
        Hashtable mgrs = new Hashtable();
        for (Enumeration e = AgoGroup.query(dbConn, s_SELECT, groupID).elements(); e.hasMoreElements();) {
            Object[] row = (Object[])e.nextElement();
            // A NULL port column reads as -1 through intValue.
            AgoCacheMgr mgr = new AgoCacheMgr(groupID, (String)row[0], AgoGroup.intValue(row[1]));
            // Rows whose hosts differ only in case and share a port get the same name, so the
            // later row replaces the earlier one.
            mgrs.put(mgr.getName(), mgr);
        }
        return mgrs;
    }

    public AgMetaData getMetaData()
    {
        AgMetaData meta = new AgMetaData("CacheMgr");
        meta.setValue("Name", getName());
        meta.setValue("Host", m_host);
        meta.setValue("Port", m_port);
        return meta;
    }
}
