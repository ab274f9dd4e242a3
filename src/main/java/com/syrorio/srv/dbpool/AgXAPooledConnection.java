package com.syrorio.srv.dbpool;

import com.syrorio.srv.dbutil.dbEnv;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * The AgXAPooledConnection class is an implementation of XAConnection. 
 * It is a wrap for a logical data source such as 
 * oracle.jdbc.xa.OracleXAConnection
 *
 */
public class AgXAPooledConnection
extends AgPooledConnection
implements XAConnection {
    private XAResource          m_xares;

    /**
     * @param env The dbEnv configuration object.
     * @param conn The XA connection to wrap.
     */
    public AgXAPooledConnection(dbEnv env, XAConnection conn)
    throws SQLException {
        // An XAConnection is a PooledConnection, so this uses the pooled constructor. The logical
        // connection is fetched lazily on first use.
        super(env, conn);
        // Fetched once and cached. It may be null, and createResource checks for that.
        m_xares = conn.getXAResource();
    }

    /* (non-Javadoc)
     * @see javax.sql.XAConnection#getXAResource()
     */
    public XAResource getXAResource() {
        return m_xares;
    }
}
