package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoConnectionPoolStats;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.rm.AgiRMConnectionFactory;

/**
 * This class is used for storing statistics information about a connection pool
 * object
 *
 */
class PvSrvStatConnectionPool extends PvSrvStatElement implements AgiAdmStatElement {

    /**
     * Constructs a new PvSrvStatConnectionPool instance. It initializes
     * the object with 'name' and 'type'. The format of the path
     * is like it would occur in the SilverStream URLs.
     */
    public PvSrvStatConnectionPool(String name, String type, String path, AgiServer server) {
        super(name, type, path, server);
    }

    /**
     * Initializes the object but does not set any properties.
     */
    protected PvSrvStatConnectionPool() {
        super();
    }

    public void setPath(String path) {
        super.setPath(path);
    }


    /**
     * Equal only to another PvSrvStatConnectionPool with the identical unique name.
     */
    public boolean equals(Object obj) {
        boolean eq = false;
        if (obj != null && obj instanceof PvSrvStatConnectionPool) {
            PvSrvStatConnectionPool info = (PvSrvStatConnectionPool) obj;
            if (this.getUniqueName().equals(info.getUniqueName()))
                eq = true;
        }
        return(eq);
    }

    public String toString() {
        String str = this.getClass().getName() + "@" + Integer.toHexString(this.hashCode()) + ": ";
        String[] summary = new String[3];
        summary[0] = m_name;
        summary[1] = m_IC.getString(133);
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
        m_statDescriptor = AgoConnectionPoolStats.getDescriptor();
        setStatInfos();
    }

    /**
     * Looks up the connection factory of this pool and fetches its
     * statistics, if not already done.
     */
    protected synchronized void setStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException {
        // Statistics are fetched once and reused. If no factory is found, m_statistics stays null
        // and the lookup is repeated on the next call.
        if( null != m_statistics )
        {
            return;
        }
        AgiRMConnectionFactory cf = null;
        // The path entry two levels up chooses which pool manager to ask. Only
        // "JDBCConnectionPools" and "ConnectorConnectionPools" are recognised, ignoring case, and
        // any other value leaves cf null.
        String type = getParentFromPath(m_path,2);
        if( type.equalsIgnoreCase("JDBCConnectionPools") )
        {
            AgJDBCPoolSystemManager psm = AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
            // The factory is looked up by this element's name within the chosen manager.
            cf = psm.lookupFactory(m_name);
        }else if( type.equalsIgnoreCase("ConnectorConnectionPools") )
        {
           AgConnectorPoolSystemManager psm = AgConnectorPoolSystemManager.getConnectorPoolSystemManager();
           cf = psm.lookupFactory(m_name);
        }
        if (null != cf) m_statistics = cf.getStatistics();
    }

}
