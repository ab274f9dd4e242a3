package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoClusterStats;
import com.syrorio.srv.cluster.AgoClusterEnv;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.sql.AgConnection;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used for storing statistics information about a cluster object
 *
 */
class PvSrvStatCluster extends PvSrvStatContainer implements AgiAdmStatContainer {

    /**
     * -1 means the cluster ID is either not yet determined or was not found. In both cases every
     * getValue, getValues or getChildren call repeats the database lookup.
     */
    private int m_clusterID = -1;

    /**
     * Constructs a new PvSrvStatCluster instance. It initializes the object
     * with 'name' and 'type'. The format of the path is like it would occur
     * in the SilverStream URLs.
     */
    public PvSrvStatCluster(String name, String type, String path, AgiServer server) {
        super(name, type, path, server);
    }

    /**
     * Initializes the object but does not set any properties.
     */
    protected PvSrvStatCluster() {
        super();
    }

    /**
     * Returns an enumeration with the statistics elements of the servers
     * in the cluster.
     */
    public Enumeration getChildren(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException {
        // m_children is cleared and refilled on each call, and the returned enumeration runs over
        // that same vector. A second call while an earlier enumeration is still in use changes
        // what it sees.
        PvSrvStatElement child = null;
        String path = null;
        Enumeration serverNames = null;

        // Reset all children and only find those which are available
        // each time an enumeration of child statistics elements is asked
        m_children.clear();

        try {
            // Get the cluster object for which we want to retrieve the child servers
            this.setStatistics();
            com.syrorio.srv.cluster.AgoCluster cluster = getClusterObject();
            // If getClusterObject returns null, the NullPointerException here is caught below and
            // rethrown as an unrecoverable system exception, like any other failure in this block.
            serverNames = cluster.getServerNames();
            // Loop through the list of server names and for each one fetch its
            // corresponding statistics object
            while (serverNames.hasMoreElements()) {
                String serverName = (String) serverNames.nextElement();
                path = this.getChildPath(this.getPath(), serverName);
                child = (PvSrvStatElement) m_server.getStatElement(path);
                m_children.addElement(child);
            }
        } catch (Exception e) {
            throw new AgoUnrecoverableSystemException(e, m_IC, 56);
        }

        return(m_children.elements());
    }

    /**
     * Returns all values as an array.
     */
    public long[] getValues() throws AgoUnrecoverableSystemException, AgoSecurityException {
        // Returns null when the cluster ID or the cluster cannot be found. Callers must handle a
        // null array.
        if (-1 == m_clusterID) {
            // If we don't have a cluster ID then we haven't attempted to
            // determine it so do this once
            try {
                this.setStatistics();
            } catch (Exception e) {
                return null;
            }
        }

        // Check to see if we've found a cluster ID and if not then return
        // null rather than attempting to fetch the cluster statistics
        if (-1 == m_clusterID) return null;

        // Get the cluster for which we want to fetch the statistics
        com.syrorio.srv.cluster.AgoCluster cluster = this.getClusterObject();

        // Make sure we have a cluster to get the statistics from
        if (null == cluster) return null;

        // Fetch the statistics for the cluster
        long[] stats = cluster.getSnapshotStatistics();

        // The number of active servers is not available from the database,
        // so it is taken from the HTTP server
        httpd server = m_server.getHttpServer();
        // This entry is always replaced with the live count from the HTTP server, whatever the
        // snapshot held.
        stats[AgoClusterStats.SERVERS_ACTIVE] = server.getNumberOfActiveClusterMembers();

        return stats;
    }

    /**
     * Returns the value of one of the statistics.
     *
     * @param  index the index of the statistic
     */
    public long getValue(int index) throws AgoUnrecoverableSystemException, AgoSecurityException {
        // The number of active servers is not available from the database,
        // so it is taken from the HTTP server
        if (index == AgoClusterStats.SERVERS_ACTIVE) {
            // Answered before any cluster lookup, so this index works even when no cluster ID is
            // known.
            httpd server = m_server.getHttpServer();
            return server.getNumberOfActiveClusterMembers();
        }

        if (-1 == m_clusterID) {
            // If we don't have a cluster ID then we haven't attempted to
            // determine it so do this once
            try {
                this.setStatistics();
            } catch (Exception e) {
                // -99999999 is returned whenever the value cannot be fetched: a lookup failure, no
                // cluster ID, or no matching cluster.
                return -99999999;
            }
        }

        // Check to see if we've found a cluster ID and if not then return
        // an invalid value rather than attempting to fetch the cluster statistics
        if (-1 == m_clusterID) return -99999999;

        // Get the cluster for which we want to fetch the statistics
        com.syrorio.srv.cluster.AgoCluster cluster = this.getClusterObject();

        // Make sure we have a cluster to get the statistics from
        if (null == cluster) return -99999999;

        // Fetch the statistics for the cluster and return the value
        return cluster.getSnapshotStatistic(index);
    }

    /**
     * Equal only to another PvSrvStatCluster with the identical unique name.
     */
    public boolean equals(Object obj) {
        boolean eq = false;
        if(obj != null && obj instanceof PvSrvStatCluster) {
            PvSrvStatCluster info = (PvSrvStatCluster) obj;
            if(this.getUniqueName().equals(info.getUniqueName())) {
                eq = true;
            }
        }
        return(eq);
    }

    public String toString() {
        String str = this.getClass().getName() + "@" + Integer.toHexString(this.hashCode()) + ": ";
        String[] summary = new String[3];
        summary[0] = m_name;
        summary[1] = m_IC.getString(131);
        summary[2] = m_path;
        str += m_IC.buildMessage(130, summary);
        return(str);
    }

    /**
     * Initializes both member variables, which informs an instance of
     * this class about the type of its AgiAdmStatElementDescriptor instance.
     */
    protected synchronized void setStatDescriptor() throws AgoUnrecoverableSystemException, AgoSecurityException {
        // Synchronized and checked for null, so the descriptor and stat infos are set up once even
        // with concurrent callers.
        if( null != m_statDescriptor )
        {
            // already set
            return;
        }
        m_statDescriptor = AgoClusterStats.getDescriptor();
        setStatInfos();
    }


    /**
     * Determines the cluster ID of this server, if it is not yet known.
     */
    protected synchronized void setStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException {
        // Failures are swallowed and leave m_clusterID at -1, so the next call tries again.
        if (-1 == m_clusterID) {
            try {
                this.getServerClusterID();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Looks up the cluster ID of this server.
     */
    private boolean getServerClusterID() {
        // The connection is always released in the finally block. The boolean result is not used
        // by setStatistics, which checks m_clusterID instead.
        AgConnection dbConn = null;
        AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        try {
            dbConn = webmaster.getConnection();
            AgoClusterEnv clusterEnv = AgoClusterEnv.lookup(dbConn);
            if (null == clusterEnv) return false;
            m_clusterID = clusterEnv.getClusterID();
        } catch (Exception e) {
            return false;
        } finally {
            if (null != dbConn) {
                webmaster.releaseConnection(dbConn);
            }
        }
        // No cluster ID means no cluster
        if (-1 == m_clusterID) return false;

        return true;
    }

    /**
     * Get the cluster object that this server is a member of.
     */
    private com.syrorio.srv.cluster.AgoCluster getClusterObject() {
        AgConnection dbConn = null;
        AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        com.syrorio.srv.cluster.AgoCluster cluster = null;
        try {
            dbConn = webmaster.getConnection();
            // Fetches all clusters and looks for the one whose ID equals m_clusterID. Any
            // exception gives null, and the connection is released in every case.
            Hashtable ht = com.syrorio.srv.cluster.AgoCluster.lookup(dbConn, true);
            for (Enumeration e = ht.elements(); e.hasMoreElements(); ) {
                cluster = (com.syrorio.srv.cluster.AgoCluster) e.nextElement();
                if (cluster.getClusterID() == m_clusterID) {
                    return cluster;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (null != dbConn) {
                webmaster.releaseConnection(dbConn);
            }
        }
        return null;
    }

}
