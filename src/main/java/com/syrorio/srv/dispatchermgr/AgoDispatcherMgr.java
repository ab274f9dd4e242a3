package com.syrorio.srv.dispatchermgr;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.cluster.AgoGroup;
import com.syrorio.srv.sql.AgConnection;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A dispatcher of a group (table AgDispatcherMgr): its host, the registry port it is found at
 * and the ports it takes requests on (HTTP, HTTPS with an RSA and HTTPSD with a DSA certificate,
 * each for runtime, design and administration).
 */
public class AgoDispatcherMgr
{
    /** The port columns after DMPort, in the order the constructor takes the ports. */
    private static final String[] s_PORT_COLUMNS = {
        "HTTPPortRt", "HTTPPortDes", "HTTPPortAdmin", "HTTPSPortRt", "HTTPSPortDes", "HTTPSPortAdmin",
        "HTTPSDPortRt", "HTTPSDPortDes", "HTTPSDPortAdmin",
    };
    /** The same ports as the cluster administration names them. */
    private static final String[] s_PORT_NAMES = {
        "HTTPPortRuntime", "HTTPPortDesign", "HTTPPortAdministration", "HTTPSPortRuntime", "HTTPSPortDesign",
        "HTTPSPortAdministration", "HTTPSDPortRuntime", "HTTPSDPortDesign", "HTTPSDPortAdministration",
    };
    private static final String s_PORTS = String.join(", ", s_PORT_COLUMNS);
    private static final String s_INSERT = "INSERT INTO AgDispatcherMgr (DMGroupID, DMHost, DMPort, " + s_PORTS
        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String s_DELETE = "DELETE FROM AgDispatcherMgr WHERE DMGroupID = ? AND DMHost = ? AND DMPort = ?";
    private static final String s_SELECT = "SELECT DMHost, DMPort, " + s_PORTS + " FROM AgDispatcherMgr WHERE DMGroupID = ?";

    private int m_groupID;
    private String m_host;
    private int m_registryPort;
    private int[] m_ports;
    private AgoRemoteDispatcher m_dispatcher;

    public AgoDispatcherMgr(int groupID, String host, int registryPort, int httpRt, int httpDes, int httpAdmin,
        int httpsRt, int httpsDes, int httpsAdmin, int httpsdRt, int httpsdDes, int httpsdAdmin)
    {
        m_groupID = groupID;
        m_host = host;
        m_registryPort = registryPort;
        m_ports = new int[] { httpRt, httpDes, httpAdmin, httpsRt, httpsDes, httpsAdmin, httpsdRt, httpsdDes, httpsdAdmin };
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_registryPort;
    }

    /** The lower-cased host, ":" and the registry port. */
    public String getName()
    {
        return AgoGroup.getMemberName(m_host, m_registryPort);
    }

    public boolean insert(AgConnection dbConn) throws SQLException
    {
        Object[] values = new Object[3 + m_ports.length];
        values[0] = m_groupID;
        values[1] = m_host;
        values[2] = m_registryPort;
        for (int i = 0; i < m_ports.length; i++)
            values[3 + i] = m_ports[i];
        return 1 == AgoGroup.update(dbConn, s_INSERT, values);
    }

    public boolean delete(AgConnection dbConn) throws SQLException
    {
        return 1 == AgoGroup.update(dbConn, s_DELETE, m_groupID, m_host, m_registryPort);
    }

    /** The dispatchers of a group, by name. */
    public static Hashtable lookup(AgConnection dbConn, int groupID) throws SQLException
    {
        Hashtable mgrs = new Hashtable();
        for (Enumeration e = AgoGroup.query(dbConn, s_SELECT, groupID).elements(); e.hasMoreElements();) {
            Object[] row = (Object[])e.nextElement();
            int[] p = new int[row.length - 1];
            for (int i = 0; i < p.length; i++)
                p[i] = AgoGroup.intValue(row[1 + i]);
            AgoDispatcherMgr mgr = new AgoDispatcherMgr(groupID, (String)row[0], p[0], p[1], p[2], p[3], p[4], p[5],
                p[6], p[7], p[8], p[9]);
            mgrs.put(mgr.getName(), mgr);
        }
        return mgrs;
    }

    /** Finds the dispatcher program at its host and registry port (a stand-in, see AgoRemoteDispatcher). */
    public void lookupRemoteDispatcher(String host, int registryPort) throws RemoteException
    {
        m_dispatcher = AgoRemoteDispatcher.lookup(host, registryPort);
    }

    /** Has the dispatcher write its properties file with these ports; nothing before it is found. */
    public void initPropFile(int registryPort, int httpRt, int httpDes, int httpAdmin, int httpsRt, int httpsDes,
        int httpsAdmin, int httpsdRt, int httpsdDes, int httpsdAdmin) throws RemoteException
    {
        if (null != m_dispatcher)
            m_dispatcher.initPropFile(new int[] { registryPort, httpRt, httpDes, httpAdmin, httpsRt, httpsDes,
                httpsAdmin, httpsdRt, httpsdDes, httpsdAdmin });
    }

    public AgMetaData getMetaData()
    {
        AgMetaData meta = new AgMetaData("DispatcherMgr");
        meta.setValue("Name", getName());
        meta.setValue("Host", m_host);
        meta.setValue("Port", m_registryPort);
        for (int i = 0; i < m_ports.length; i++)
            meta.setValue(s_PORT_NAMES[i], m_ports[i]);
        return meta;
    }
}
