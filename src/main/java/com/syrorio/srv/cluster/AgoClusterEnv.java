package com.syrorio.srv.cluster;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The cluster environment of the system database (table AgClusterEnv, one row): the active
 * cluster and the cache and load manager groups it works with, each by name and id as given.
 */
public class AgoClusterEnv
{
    private static final String s_COLUMNS = "Name, ClusterID, CacheMgrGroup, CacheMgrGroupID, LoadMgrGroup, LoadMgrGroupID";
    private static final String s_SELECT = "SELECT " + s_COLUMNS + " FROM AgClusterEnv";
    private static final String s_INSERT = "INSERT INTO AgClusterEnv (" + s_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?)";
    private static final String s_DELETE = "DELETE FROM AgClusterEnv";

    private String m_cluster;
    private int m_clusterID;
    private String m_cmGroup;
    private int m_cmGroupID;
    private String m_lmGroup;
    private int m_lmGroupID;

    public AgoClusterEnv(String cluster, int clusterID, String cmGroup, int cmGroupID, String lmGroup, int lmGroupID)
    {
        m_cluster = cluster;
        m_clusterID = clusterID;
        m_cmGroup = cmGroup;
        m_cmGroupID = cmGroupID;
        m_lmGroup = lmGroup;
        m_lmGroupID = lmGroupID;
    }

    public int getClusterID()
    {
        return m_clusterID;
    }

    public int getLoadMgrGroupID()
    {
        return m_lmGroupID;
    }

    /** The stored environment, or null when there is none. */
    public static AgoClusterEnv lookup(AgConnection dbConn) throws SQLException
    {
        Vector rows = AgoGroup.query(dbConn, s_SELECT);
        if (rows.isEmpty())
            return null;
        Object[] row = (Object[])rows.firstElement();
        return new AgoClusterEnv((String)row[0], AgoGroup.intValue(row[1]), (String)row[2], AgoGroup.intValue(row[3]),
            (String)row[4], AgoGroup.intValue(row[5]));
    }

    public static boolean delete(AgConnection dbConn) throws SQLException
    {
        return 0 < AgoGroup.update(dbConn, s_DELETE);
    }

    public boolean save(AgConnection dbConn) throws SQLException
    {
        return 1 == AgoGroup.update(dbConn, s_INSERT, m_cluster, m_clusterID, m_cmGroup, m_cmGroupID, m_lmGroup, m_lmGroupID);
    }

    /** The environment under the names the cluster administration sets it with. */
    public AgMetaData getMetaData()
    {
        AgMetaData meta = new AgMetaData("ClusterEnv");
        meta.setValue("ActiveCluster", m_cluster);
        meta.setValue("ClusterID", m_clusterID);
        meta.setValue("CacheMgrGroup", m_cmGroup);
        meta.setValue("CacheMgrGroupID", m_cmGroupID);
        meta.setValue("LoadMgrGroup", m_lmGroup);
        meta.setValue("LoadMgrGroupID", m_lmGroupID);
        return meta;
    }
}
