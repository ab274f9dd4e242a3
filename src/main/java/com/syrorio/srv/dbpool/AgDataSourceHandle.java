package com.syrorio.srv.dbpool;

import com.syrorio.srv.compctx.AgoResourceRefInfo;
import com.syrorio.srv.resourcepool.AgUPPairDescriptor;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A handling class that handles the binding between JNDI and the data source.
 * <p>
 * The AgDataSourceHandle provides a light-weight proxy to the target data
 * source by keeping only minimal information about it and by delegating any
 * functionality to the target data source object itself.
 */
public class AgDataSourceHandle implements DataSource, Serializable
{

    /**
     * Not final: checkRestart may swap in a restarted data source of the same name. For that
     * reason every delegating method reads this field only after calling checkRestart.
     */
    private AgDataSource m_dataSource;
    private boolean      m_isShared;
    private boolean      m_isContainerManaged;

    /**
     * Create a data source handle object using given arguments.
     * <p>
     *
     * @param dataSource      target data source
     * @param resRef          target data source reference information
     */
    AgDataSourceHandle ( AgDataSource dataSource, AgoResourceRefInfo resRef )
    {
        // Both arguments are required. The sharing and container-managed flags are read once into
        // primitives, so later changes to resRef do not reach this handle.
        if( null == dataSource || null == resRef ){
            throw new IllegalArgumentException();
        }
        
        m_dataSource = dataSource;
        m_isShared = resRef.isConnShared();
        m_isContainerManaged = resRef.isContainerManaged();
    }

    /**
     * Attempt to establish a database connection.
     * <p>
     *
     * @return a connection to the data source
     * @exception SQLException if no connection can be obtained
     */
    public Connection getConnection ()
    throws SQLException 
    {
        // The two getConnection forms are mutually exclusive. A container-managed handle accepts
        // only this no-argument form and takes its credentials from the default descriptor.
        if( ! m_isContainerManaged ){
            throw new SQLException( DbPoolRsrc.getString( 41 ) );
        }

        checkRestart();
        return m_dataSource.getConnectionFromPool( 0,
                                                   m_isShared,
                                                   m_dataSource.getDefaultDescriptor() );
    }

    /**
     * Attempt to establish a database connection using supplied username and password.
     * <p>
     *
     * @param username the database user
     * @param password user's password
     * @return a connection to the data source
     * @exception SQLException if no connection can be obtained
     */
    public Connection getConnection ( String username, String password )
    throws SQLException 
    {
        // A handle that is not container-managed must be given explicit credentials; the
        // no-argument form is refused.
        if( m_isContainerManaged ){
            throw new SQLException( DbPoolRsrc.getString( 40 ) );
        }

        checkRestart();
        // The caller's user name and password become the descriptor handed to the pool, in place
        // of the default one.
        AgUPPairDescriptor descriptor = new AgUPPairDescriptor( username,
                                                                password );
        return m_dataSource.getConnectionFromPool( 0, m_isShared, descriptor );
    }

    /** 
     * Get the log writer for this data source.
     * <p>
     * The log writer is a character output stream to which all logging and 
     * tracing messages for this data source will be printed.
     *
     * @return the log writer for this data source
     */
    public PrintWriter getLogWriter ()
    {
        checkRestart();
        return this.m_dataSource.getLogWriter();
    }

    /**
     * Set the log writer for this data source.
     * <p>
     * The log writer is a character output stream to which all logging and 
     * tracing messages for this data source will be printed.
     *
     * @param out - the new log writer; to disable, set to null
     * @exception SQLException - if a database access error occurs
     */
    public void setLogWriter ( java.io.PrintWriter out )
    throws SQLException 
    {
        checkRestart();
        this.m_dataSource.setLogWriter( out );
    }

    /**
     * Get the maximum time in seconds that this data source will wait for a
     * connection.
     * <p>
     *
     * @return the login time limit in seconds
     */
    public int getLoginTimeout ()
    {
        checkRestart();
        return this.m_dataSource.getLoginTimeout();
    }

    /**
     * Set the maximum time in seconds that this data source will wait for a
     * connection.
     * <p>
     *
     * @param seconds - the new login time limit in seconds; to disable,
     * set to zero
     * @exception SQLException - if a database access error occurs
     */
    public void setLoginTimeout ( int seconds )
    throws SQLException 
    {
        checkRestart();
        this.m_dataSource.setLoginTimeout( seconds );
    }

    /**
     * Runs before every delegated call, so a handle bound before its data source was shut down
     * follows a restarted instance looked up by the same name.
     */
    private void checkRestart() {

        if( m_dataSource.isShutDown() ){
            /*
             * If target DS is down, and there is a new instance
             * of it available use it. Otherwise stay with the old
             * instance so a call to DS acquire connection will throw
             * an exception.
             */
            AgDataSource ds;
            ds = (AgDataSource)AgJDBCPoolSystemManager.getJDBCPoolSystemManager()
                    .lookupFactory( m_dataSource.getName() );
            // If no replacement is registered, or the lookup returns the same object, the
            // shut-down instance is kept.
            if( null != ds && ds != m_dataSource ){
                m_dataSource = ds;
            }
        }
    }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        return m_dataSource.getParentLogger();
    }

    /** The handle wraps the pooled data source. */
    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
        return iface.isInstance(this) ? iface.cast(this) : m_dataSource.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this) || m_dataSource.isWrapperFor(iface);
    }
}
