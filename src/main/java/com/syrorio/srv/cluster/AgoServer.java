package com.syrorio.srv.cluster;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A server of a cluster (table AgServer): its host, the port it takes requests on and its weight
 * when requests are spread over the cluster.
 */
public class AgoServer
{
    /** Inserts only into a cluster that exists, so a server of an unknown cluster changes no row. */
    private static final String s_INSERT = "INSERT INTO AgServer (ClusterID, ServerHost, ServerPort, ServerWeight)"
        + " SELECT ClusterID, ?, ?, ? FROM AgCluster WHERE ClusterID = ?";
    private static final String s_DELETE = "DELETE FROM AgServer WHERE ClusterID = ? AND ServerHost = ? AND ServerPort = ?";
    private static final String s_SELECT = "SELECT ServerHost, ServerPort, ServerWeight FROM AgServer WHERE ClusterID = ?";

    /** The listener settings of each protocol a server may take requests in. */
    private static final String[][] s_PROTOCOLS = {
        { "HTTP", "com.syrorio.srv.http.listen", "true" },
        { "HTTPS", "com.syrorio.srv.https.listen_rsa", "false" },
        { "HTTPSD", "com.syrorio.srv.https.listen_dsa", "false" },
    };
    private static final String[] s_KINDS = { "", "_rt", "_des", "_admin" };

    private int m_clusterID;
    private String m_host;
    private int m_port;
    private int m_weight;

    public AgoServer(int clusterID, String host, int port, int weight)
    {
        m_clusterID = clusterID;
        m_host = host;
        m_port = port;
        m_weight = weight;
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public int getWeight()
    {
        return m_weight;
    }

    /** The lower-cased host, ":" and the port. */
    public String getName()
    {
        return AgoGroup.getMemberName(m_host, m_port);
    }

    /**
     * Stores the server in its cluster.
     *
     * @throws SQLException also when no cluster has the server's cluster id
     */
    public boolean insert(AgConnection dbConn) throws SQLException
    {
        if (0 == AgoGroup.update(dbConn, s_INSERT, m_host, m_port, m_weight, m_clusterID))
            throw new SQLException("No cluster has the ID " + m_clusterID);
        return true;
    }

    public boolean delete(AgConnection dbConn) throws SQLException
    {
        return 1 == AgoGroup.update(dbConn, s_DELETE, m_clusterID, m_host, m_port);
    }

    /** The servers of a cluster, by name. */
    public static Hashtable lookup(AgConnection dbConn, int clusterID) throws SQLException
    {
        Hashtable servers = new Hashtable();
        for (Enumeration e = AgoGroup.query(dbConn, s_SELECT, clusterID).elements(); e.hasMoreElements();) {
            Object[] row = (Object[])e.nextElement();
            AgoServer server = new AgoServer(clusterID, (String)row[0], AgoGroup.intValue(row[1]), AgoGroup.intValue(row[2]));
            servers.put(server.getName(), server);
        }
        return servers;
    }

    public AgMetaData getMetaData()
    {
        AgMetaData meta = new AgMetaData("Server");
        meta.setValue("Name", getName());
        meta.setValue("Host", m_host);
        meta.setValue("Port", m_port);
        meta.setValue("ServerWeight", m_weight);
        return meta;
    }

    /**
     * The protocols a server of the cluster takes requests in, comma separated: HTTP, HTTPS (an
     * RSA certificate) and HTTPSD (a DSA one). A protocol is on when one of its listeners is;
     * each setting is taken from meta (the server's settings as "Property" entries of Name and
     * Value), else from the settings shared by the cluster, else its default.
     */
    public static String getProtocols(AgConnection dbConn, int clusterID, String serverName, AgMetaData meta)
        throws SQLException, IOException
    {
        Properties settings = new Properties();
        PropertiesHelper shared = PropertiesHelper.lookup(dbConn, clusterID, "_SHARED_");
        if (null != shared)
            putSettings(settings, shared.getProperties());
        Properties own = new Properties();
        for (AgMetaData prop = meta.getFirstChild(); null != prop; prop = prop.getNextMetaData())
            if (null != prop.getStringValue("Value", null))
                own.setProperty(prop.getStringValue("Name", ""), prop.getStringValue("Value", null));
        putSettings(settings, own);

        StringBuffer protocols = new StringBuffer();
        for (int i = 0; i < s_PROTOCOLS.length; i++) {
            boolean on = false;
            for (int k = 0; k < s_KINDS.length; k++)
                on |= Boolean.valueOf(settings.getProperty(s_PROTOCOLS[i][1] + s_KINDS[k], s_PROTOCOLS[i][2])).booleanValue();
            if (on)
                protocols.append((protocols.length() > 0) ? "," : "").append(s_PROTOCOLS[i][0]);
        }
        return protocols.toString();
    }

    /** Puts the settings of from into to, without their "http-server." prefix. */
    private static void putSettings(Properties to, Properties from)
    {
        for (Enumeration e = from.propertyNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            to.setProperty(name.startsWith("http-server.") ? name.substring("http-server.".length()) : name,
                from.getProperty(name));
        }
    }
}
