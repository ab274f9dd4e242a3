package com.syrorio.srv.cluster;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.api.AgoClusterStats;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A cluster of servers (tables AgCluster and AgServer): its name, the id the database gave it
 * and its servers by name.
 */
public class AgoCluster extends AgoGroup
{
    private static final String s_SELECT = "SELECT ClusterID, ClusterName FROM AgCluster";
    private static final String s_SELECT_NAME = s_SELECT + " WHERE ClusterName = ?";

    public AgoCluster(int clusterID, String name)
    {
        super(clusterID, name);
    }

    public int getClusterID()
    {
        return m_id;
    }

    /** Stores a new cluster, without servers, under name; tableMeta is the AgCluster table's. */
    public static AgoCluster create(AgConnection dbConn, String name, AgMetaData tableMeta) throws SQLException
    {
        AgoCluster cluster = new AgoCluster(insert(dbConn, tableMeta, new String[] { "ClusterName" }, name), name);
        cluster.m_members = new Hashtable();
        return cluster;
    }

    /** Stores a server in the cluster. */
    public AgoServer add(AgConnection dbConn, String host, int port, int weight) throws SQLException
    {
        AgoServer server = new AgoServer(m_id, host, port, weight);
        server.insert(dbConn);
        m_members.put(server.getName(), server);
        return server;
    }

    /** Deletes the cluster and its servers; false when no cluster had the id. */
    public static boolean delete(AgConnection dbConn, int clusterID) throws SQLException
    {
        return deleteGroup(dbConn, "AgCluster", "AgServer", "ClusterID", clusterID);
    }

    /** The clusters by name, with their servers when withServers. */
    public static Hashtable lookup(AgConnection dbConn, boolean withServers) throws SQLException
    {
        return lookup(dbConn, s_SELECT, withServers, AgoCluster::fromRow);
    }

    /** The cluster of that name with its servers, or null. */
    public static AgoCluster lookup(AgConnection dbConn, String name) throws SQLException
    {
        return (AgoCluster)first(lookup(dbConn, s_SELECT_NAME, true, AgoCluster::fromRow, name));
    }

    private static AgoGroup fromRow(Object[] row)
    {
        return new AgoCluster(intValue(row[0]), (String)row[1]);
    }

    protected Hashtable lookupMembers(AgConnection dbConn) throws SQLException
    {
        return AgoServer.lookup(dbConn, m_id);
    }

    protected AgMetaData getMemberMetaData(Object member)
    {
        return ((AgoServer)member).getMetaData();
    }

    /** The cluster as metadata (Name, Id, a "Server" child per server). */
    public AgMetaData getMetaData(AgConnection dbConn) throws SQLException
    {
        if (null == m_members)
            readMembers(dbConn);
        return getMetaData("Cluster");
    }

    public Enumeration getServers()
    {
        return m_members.elements();
    }

    public Enumeration getServerNames()
    {
        return m_members.keys();
    }

    /**
     * The cluster's statistics (AgoClusterStats) as the database has them: the servers it
     * lists; which of them run, only the running server knows.
     */
    public long[] getSnapshotStatistics()
    {
        long[] stats = new long[AgoClusterStats.getDescriptor().getStatisticsCount()];
        stats[AgoClusterStats.SERVERS_ACTIVE] = m_members.size();
        return stats;
    }

    public long getSnapshotStatistic(int index)
    {
        return getSnapshotStatistics()[index];
    }
}
