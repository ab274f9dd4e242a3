/*
 * Hands out logical connections over one physical database connection, which is either a plain
 * JDBC Connection or a driver PooledConnection, chosen by the constructor. getConnection and
 * getLocalTransactionHandle both pass the current version number to AgConnectionFactory. cleanUp
 * closes the shared local-transaction handle and any connection drawn from the pooled connection.
 * It then restores the isolation, read-only and autocommit defaults and bumps the version. close
 * also bumps the version, so isVersionInSynch returns false for handles built earlier. Connection
 * events are forwarded to registered listeners, except while cleanUp closes the local-transaction
 * handle.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.db.api.AgiJdbcConnMgr;
import com.syrorio.srv.api.AgiPooledConnection;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.AgJdbcConnMgr;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * The AgPooledConnection class is an implementation of PooledConnection.
 * It is a wrap for a logical data source such as com.syrorio.db.db or 
 * oracle.jdbc.pool.OracleConnectionPoolDataSource.
 *
 */
public class AgPooledConnection 
implements AgiPooledConnection {
    /**
     * Exactly one of m_conn and m_pooledConn is non-null, and that choice decides whether cleanUp
     * closes m_activeConn or restores defaults on m_conn.
     */
    private Connection		m_conn;
    private PooledConnection	m_pooledConn;
    /**
     * The physical connection currently given to the factory; cleanUp nulls it so the next handle
     * starts afresh.
     */
    private Connection		m_activeConn;
    private AgConnection	m_localTransaction;
    private HashSet		m_listeners = new HashSet(1);
    private boolean             m_listenersDisabled = false;
    /**
     * Incremented by cleanUp and close; each logical connection is created with the value at that
     * moment, so a handle made at version 2 is out of sync once the version reaches 3.
     */
    private long		m_version = 0;
    private boolean             m_initialized = false;

    private dbEnv		m_dbEnv;
    private AgiJdbcConnMgr m_connMgr;

    /**
     * Each new instance takes the next value, so the first two print as AgPC-0 and AgPC-1.
     */
    private static long g_absId = 0;
    private long                m_id = g_absId++;

    /**
     * Set false when the driver throws on reading isolation, which makes cleanUp skip restoring
     * it.
     */
    private boolean             m_isSupportIsolation = true;
    private int                 m_defaultIsolation; 

    private boolean             m_isSupportReadOnly = true;
    private boolean             m_defaultReadOnly;

    /**
     * Not read from the connection; cleanUp always forces autocommit back to true.
     */
    private boolean		m_defaultAutoCommit = true;

    /**
     * Constructs an AgPooledConnection object.
     * @param env The dbEnv configuration object.
     */
    public AgPooledConnection(dbEnv env, Connection conn)
	throws SQLException {
	if (null == conn || null == env) {
	    throw new IllegalArgumentException();
	}
	m_dbEnv = env;
	m_connMgr = AgJdbcConnMgr.getJdbcConnMgr
	    (env.getLogicalDataSourceKey());
	m_pooledConn = null;
	m_conn = conn;
	try {
	    // Defaults are captured here, before any client handle can change them, so cleanUp has
	    // values to restore.
	    m_defaultIsolation = m_conn.getTransactionIsolation();
	}
	catch (SQLException ce) {
	    m_isSupportIsolation = false;
	    m_defaultIsolation = -1;
	}

	try {
	    m_defaultReadOnly = m_conn.isReadOnly();
	}
	catch (SQLException ce) {
	    m_isSupportReadOnly = false;
	    m_defaultReadOnly = false;
	}

    }

    /**
     * Constructs an AgPooledConnection object.
     * @param env The dbEnv configuration object.
     */
    public AgPooledConnection(dbEnv env, PooledConnection pooledConn) {
	if (null == pooledConn || null == env) {
	    throw new IllegalArgumentException();
	}
	m_dbEnv = env;
 	m_connMgr = AgJdbcConnMgr.getJdbcConnMgr
	    (env.getLogicalDataSourceKey());
	m_pooledConn = pooledConn;
	// No defaults are captured in this mode; m_conn is null, so cleanUp never runs the restore
	// steps.
	m_conn = null;
    }

    public String toString() {
        return(new StringBuffer().append("AgPC-").append(m_id).toString());
    }

    public long getId() {
        return m_id;
    }

    public boolean isInitialized() {
        return(m_initialized);
    }

    public void setInitialized() {
        m_initialized = true;
    }
    /**
     * The finally block runs even when a close fails, so the version bump and clearing of both
     * handles always happen.
     */
    protected void cleanUp() {
	// explicit close localTransaction and activeConn
	// pooledConn close operation is done by container
	try {
	    if (null != m_localTransaction 
		&&!m_localTransaction.isClosed()) {

                // disable event notification during calling close()
                m_listenersDisabled = true;

		m_localTransaction.close();

                // enable event notification
                m_listenersDisabled = false;
	    }
	    // Only in pooled mode is the active connection closed; in direct mode it is m_conn itself,
	    // which must stay open for reuse.
	    if (null != m_activeConn && null != m_pooledConn 
		&& !m_activeConn.isClosed()) {
		m_activeConn.close();
	    }
	    if (null != m_conn) {
		try {
		// Each restore step has its own try, so a failed isolation reset does not skip the
		// read-only reset; an autocommit failure falls to the outer catch.
		if (m_isSupportIsolation 
		    && m_conn.getTransactionIsolation()
		    != m_defaultIsolation) {
		    m_conn.setTransactionIsolation(m_defaultIsolation);
		}
		}
		catch (SQLException e) {
		    // continue with the remaining restore steps
		}
		try {
		if (m_isSupportReadOnly 
		    && m_conn.isReadOnly()
		    != m_defaultReadOnly) {
		    m_conn.setReadOnly(m_defaultReadOnly);
		}
		}
		catch (SQLException e) {
		    // continue with the remaining restore steps
		}
		if (m_conn.getAutoCommit() != m_defaultAutoCommit) {
		    m_conn.setAutoCommit(m_defaultAutoCommit);
		}
	    }
	}
	catch (SQLException e) {
	    // ignore this exception;
	}
	finally {
	    m_version++;

            // set the m_activeConn to null, to prevent the local
            // tx connection to affect the global tx in the same
	    // db connection
	    m_activeConn = null;
	    m_localTransaction = null;

	    m_listenersDisabled = false;
	}
    }

    public boolean isVersionInSynch(long version) {
	return(m_version == version);
    }

    /**
     * return the shared localTransaction handle
     */
    protected final AgConnection getLocalTransactionHandle()
	throws SQLException {
	// Created at most once until cleanUp clears it, so all callers between cleanUps share one
	// handle and its version.
	if (null == m_localTransaction) {
	    Connection conn = getActiveConnection();
	    try {
	        m_localTransaction = 
		    AgConnectionFactory
			.create(m_dbEnv, conn, m_connMgr, this, m_version);
	    }
	    catch (Exception e) {
		throw new SQLException(DbPoolRsrc.getString
		    (7) + e.getMessage());
	    }
	}
	return m_localTransaction;
    }

    /*
     * Returns the physical connection in use, obtaining it from the
     * pooled connection on first use.
     */
    private Connection getActiveConnection()
	throws SQLException {
	// In pooled mode the driver connection is fetched once and reused until cleanUp; in direct
	// mode m_conn is returned every time.
	if (null != m_pooledConn) {
	    if (null == m_activeConn) {
		m_activeConn = m_pooledConn.getConnection();
	    }
	}
	else {
	    m_activeConn = m_conn;
	}
	return m_activeConn;
    }

    /* (non-Javadoc)
     * @see com.syrorio.srv.api.AgiPooledConnection#getPooledConnection()
     */
    public PooledConnection getPooledConnection() {
	return m_pooledConn;
    }

    /* (non-Javadoc)
     * @see com.syrorio.srv.api.AgiPooledConnection#getConnection()
     */
    public Connection getConnection()
	throws SQLException {
	// Unlike getLocalTransactionHandle, each call builds a new logical handle over the same active
	// connection.
	Connection conn = getActiveConnection();
	try {
	    return AgConnectionFactory
		.create(m_dbEnv, conn, m_connMgr, this, m_version);
	}
	catch (Exception e) {
	    throw new SQLException(DbPoolRsrc.getString
		(7) + e.getMessage());
	}
    }

    /* (non-Javadoc)
     * @see com.syrorio.srv.api.AgiPooledConnection#close()
     */
    public void close() throws SQLException {
	// The version is bumped before closing, so outstanding handles go out of sync even if the
	// close throws.
	m_version++;
	if (null != m_pooledConn) {
	    m_pooledConn.close();
	}
	else {
	    m_conn.close();
	}
    }

    /* (non-Javadoc)
     * @see com.syrorio.srv.api.AgiPooledConnection#addConnectionEventListener(javax.sql.ConnectionEventListener)
     */
    public void addConnectionEventListener(ConnectionEventListener listener) {
	m_listeners.add(listener);
    }

    /* (non-Javadoc)
     * @see com.syrorio.srv.api.AgiPooledConnection#removeConnectionEventListener(javax.sql.ConnectionEventListener)
     */
    public void removeConnectionEventListener
	(ConnectionEventListener listener) {
	m_listeners.remove(listener);
    }

    /* (non-Javadoc)
     * @see com.syrorio.srv.api.AgiPooledConnection#connectionClosed(javax.sql.ConnectionEvent)
     */
    public void connectionClosed(ConnectionEvent event) {
        if (!m_listenersDisabled) {
            // Iterating a copy lets a listener add or remove listeners during notification without
            // disturbing the loop.
            Set listeners = (Set) m_listeners.clone();
            Iterator iter = listeners.iterator();
            while(iter.hasNext()) {
                ConnectionEventListener listener =
                    (ConnectionEventListener) iter.next();
                listener.connectionClosed(event);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.syrorio.srv.api.AgiPooledConnection#connectionErrorOccurred(javax.sql.ConnectionEvent)
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
        if (!m_listenersDisabled) {
            Set listeners = (Set) m_listeners.clone();
            Iterator iter = listeners.iterator();
            while(iter.hasNext()) {
                ConnectionEventListener listener =
                    (ConnectionEventListener) iter.next();
                listener.connectionErrorOccurred(event);
            }
        }
    }

    /** Statement events come from the driver's pooled connection; a connection opened directly has none. */
    public void addStatementEventListener(javax.sql.StatementEventListener listener) {
        // A directly opened connection has no pooled connection, so the call does nothing.
        if (null != m_pooledConn)
            m_pooledConn.addStatementEventListener(listener);
    }

    public void removeStatementEventListener(javax.sql.StatementEventListener listener) {
        if (null != m_pooledConn)
            m_pooledConn.removeStatementEventListener(listener);
    }
}
