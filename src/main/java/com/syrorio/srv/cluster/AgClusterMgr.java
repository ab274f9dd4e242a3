package com.syrorio.srv.cluster;

import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.jndi.AppEnvMetaDataConverter;
import com.syrorio.srv.loadmgr.AgoLoadMgr;
import com.syrorio.srv.sql.AgConnection;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The cluster of the running server. The server is in a cluster when the cluster environment of
 * the system database (AgClusterEnv) names an active cluster that lists this server, by its host
 * and runtime port. The settings are read at each question, so a change made through the cluster
 * administration counts at once. The other servers of the cluster are active from the report of
 * their start to that of their stop.
 */
public class AgClusterMgr
{
    private httpd m_server;
    private Vector m_started = new Vector();

    public AgClusterMgr(httpd server)
    {
        m_server = server;
    }

    /**
     * The corbaname URL of the name space that the cluster's remote objects are bound in. A server
     * outside a cluster has its own: the name service of the server that the server's initial
     * context knows.
     */
    public static String getClusterNamespaceURL() throws RemoteException
    {
        try
        {
            Context root = (Context) new InitialContext().lookup("");
            AgiHttpd server = (AgiHttpd) root.getEnvironment().get("SilverStream Server");
            return AppEnvMetaDataConverter.convertToCorbanameUrl(null, server);
        }
        catch (NamingException ex)
        {
            throw new RemoteException(ex.getMessage(), ex);
        }
    }

    /** This server's name in a cluster: its host and runtime port. */
    public String getServerName()
    {
        return AgoGroup.getMemberName(m_server.getHost(), m_server.getPort());
    }

    /**
     * The active cluster when it lists this server; null when the server is in none (also when
     * the system database has no cluster settings to read).
     */
    public AgoCluster getCluster()
    {
        return findCluster(false);
    }

    /** The id of the server's cluster; 0 when it is in none. */
    public int getClusterID()
    {
        AgoCluster cluster = getCluster();
        return (null == cluster) ? 0 : cluster.getClusterID();
    }

    /** This server, then the other servers of its cluster that reported their start. */
    public synchronized Enumeration getActiveMembers()
    {
        Vector members = new Vector();
        members.addElement(getServerName());
        if (null != getCluster())
            members.addAll(m_started);
        return members.elements();
    }

    public synchronized void memberStarted(String serverName)
    {
        if (!m_started.contains(serverName))
            m_started.addElement(serverName);
    }

    public synchronized void memberStopped(String serverName)
    {
        m_started.removeElement(serverName);
    }

    /**
     * Shuts down the load managers of the environment's load manager group when this server is
     * in the active cluster; a load manager that can't be reached is logged.
     */
    public void shutdownLoadMgrs()
    {
        findCluster(true);
    }

    /** The server's cluster, or null; with shutdown, its load managers are shut down first. */
    private AgoCluster findCluster(boolean shutdown)
    {
        AmbryWebbase webmaster = null;
        AgConnection dbConn = null;
        try {
            webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
            dbConn = webmaster.getConnection();
            AgoClusterEnv env = AgoClusterEnv.lookup(dbConn);
            AgoCluster cluster = null;
            for (Enumeration e = AgoCluster.lookup(dbConn, true).elements(); null != env && e.hasMoreElements();) {
                AgoCluster c = (AgoCluster)e.nextElement();
                if (c.getClusterID() == env.getClusterID() && c.m_members.containsKey(getServerName()))
                    cluster = c;
            }
            if (shutdown && null != cluster) {
                for (Enumeration e = AgoLoadMgr.lookup(dbConn, env.getLoadMgrGroupID()).elements(); e.hasMoreElements();) {
                    AgoLoadMgr mgr = (AgoLoadMgr)e.nextElement();
                    try {
                        mgr.registerWithLB();
                        mgr.shutdown();
                    } catch (Exception x) {
                        m_server.errlog("cluster shutdown: load manager " + mgr.getName() + ": " + x.getMessage());
                    }
                }
            }
            return cluster;
        } catch (Exception x) {
            return null;
        } finally {
            if (null != dbConn)
                webmaster.releaseConnection(dbConn);
        }
    }
}
