package com.syrorio.srv.dbpool;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.srv.ambry.AgiConnectionSet;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.rm.AgRMCFStatisticsGatherer;
import com.syrorio.srv.sql.AgConnection;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import javax.sql.ConnectionEvent;

/**
* The default implementation of {@link com.syrorio.srv.ambry.AgiConnectionSet}.  AgConnectionSet delegates to the
* ResourcePool API.
* <p>
* AgiConnectionSet provides access to a pool of database connections.
* <p>
* In order to connect to a database, you must first acquire a connection. To acquire a connection, call the
* getConnection method. The method will return an instance of
* com.syrorio.srv.sql.AgConnection. See
* {@link com.syrorio.srv.ambry.AgiConnectionSet#getConnection(boolean)} for more details.
* <p>
* To release a connection back to the pool, call the releaseConnection method.
* <p>
* For example:
*
* <PRE>
* try {
*      dbEnv conEnv = new dbEnv(...);
*      AgiConnectionSet cSet = new AgConnectionSet(conEnv, 2, 10, null, false);
*      ...
*      AgConnection drc = cSet.getConnection(false);
*      ...
*      drc.close();
*      ...
*      cSet.closeAll();
* } catch (Exception e) { // handle e }
* </PRE>
*
* @see javax.sql.XAConnection
* @see java.sql.Connection
*/
public class AgConnectionSet extends AgDataSource implements AgiConnectionSet {

    /**
     * Maps a connection to its pooled resource. closeConnection consumes the entry.
     */
    private Hashtable m_conn2resource = new Hashtable();
    private boolean m_debug;

    public AgConnectionSet(dbEnv env,
                            int initialSize,
                            int maxSize,
                            AgiStatistics stats,
                            boolean debug) throws SQLException {
        // Debug maps to log level 1 here, while setDebug(true) uses level 3.
        super(env, initialSize, maxSize, 0, 0, debug?1:0, false, false);
        m_debug = debug;
        // Statistics are optional. With null stats no gatherer is registered and m_stats is not
        // assigned here.
        if (null != stats) {
            AgRMCFStatisticsGatherer statsGatherer = new AgRMCFStatisticsGatherer(stats);

            m_stats = stats;

            // Register the stat gatherer as a listener
            m_poolMgr.addResourcePoolEventListener(statsGatherer);
        }
    }

    /**
     * Get a connection, may wait if there are no connections
     * available in the pool. <code>timeout</code> indicates
     * whether to wait.
     *
     * There is no guarantee that the connection you receive is
     * same as one you already have.
     */
    public AgConnection getConnection(boolean timeout) throws DBXFailedToConnect {
        try {
            // true makes the same pool call as getConnectionWait. false delegates to
            // getConnectionNoWait.
            if (timeout)
                return (AgConnection)getConnectionFromPool(0, true, m_defaultDescriptor);
            else
                return getConnectionNoWait();
        } catch (SQLException e) {
            // Only the message is kept. The cause and SQL state of the SQLException are lost.
            throw new com.syrorio.srv.ambry.DBXFailedToConnect(e.getMessage());
        }
    }

    /**
      This method will block until a connection is available.
    */
    public AgConnection getConnectionWait() throws DBXFailedToConnect, InterruptedException {
        try {
            return (AgConnection) getConnectionFromPool(0, true, m_defaultDescriptor);
        } catch (SQLException e) {
            throw new com.syrorio.srv.ambry.DBXFailedToConnect(e.getMessage());
        }
    }

    /**
      Get a connection, returns immediately if there are no connections
      available
     */
    public AgConnection getConnectionNoWait() throws DBXFailedToConnect {
        try {
            return (AgConnection)getConnectionFromPool(1, true, m_defaultDescriptor);
        } catch (SQLException e) {
            throw new com.syrorio.srv.ambry.DBXFailedToConnect(e.getMessage());
        }
    }

    /**
     * Get an unused existing connection. If no connection is currently available
     * in the pool, null will be returned.
     */
    public AgConnection getFreeConnection() {
        try {
            // Any SQLException is swallowed, so a failure looks the same as an empty pool.
            return (AgConnection)getConnectionFromPool(2, true, m_defaultDescriptor);
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
      Releases a connection back to the pool for reuse.  This does the same
      thing as <code>conn.close()</code>.
     */
    public void releaseConnection(AgConnection conn) {
        try {
            // A null conn throws NullPointerException. An SQLException from close is ignored.
            conn.close();
        } catch (SQLException e) {
        }
    }


    /**
     * Close all connections.
     */
    public void closeAll() {

        super.shutDown(); // Do super call
    }

    public dbEnv getDBEnv() {
        return m_dbEnv;
    }

    public void dumpConnections(PrintStream out) {
        m_poolMgr.reportResources(out);
    }

    /**
     * @return The number of allocated connections in the pool
     */
    public int getConnectionCount() {
        return m_poolMgr.getPoolSize();
    }

    /**
     * @return The number of currently unallocated connections we can still create an instance of.
     */
    public int getUnallocatedConnectionCount() {
        // Example: a maximum of 10 with 4 allocated gives 6.
        return m_poolMgr.getMaxPoolSize() - m_poolMgr.getPoolSize();
    }

    /**
     * Destroys the pooled resource registered for the connection, else that of its pooled connection.
     */
    public void closeConnection(AgConnection conn) {
        // A registered entry is removed before its resource is destroyed.
        Object resource = m_conn2resource.get(conn);
        m_conn2resource.remove(conn);

        if (null != resource) {
            ((AgPooledResource)resource).getPoolManager().destroyResource((AgPooledResource)resource);
        } else if (null != conn.getPooledConnection()) {
            // The pool keeps the resource to itself: as for a fatal error, the pooled connection's
            // error listener destroys it instead of returning it to the pool.
            conn.getPooledConnection().connectionErrorOccurred(new ConnectionEvent(conn.getPooledConnection()));
        }
    }

    /**
     *  Get a connection, may wait if there are no connections
     *  available in the pool.
     *
     *  There is no guarantee that the connection you receive is
     *  same as one you already have.
     */
    public Connection getJDBCConnection(boolean timeout) throws DBXFailedToConnect {
        Connection result = null;
        try {
            // With timeout false this makes the same pool call as getFreeConnection, but a failure
            // throws instead of returning null.
            if (timeout)
                result = (Connection)getConnectionFromPool(3, true, m_defaultDescriptor);
            else
                result = (Connection)getConnectionFromPool(2, true, m_defaultDescriptor);
        } catch (SQLException e) {
            throw new com.syrorio.srv.ambry.DBXFailedToConnect(e.getMessage());
        }

        return result;
    }

    /**
      This method simply calls Connection.close.
     */
    public void releaseConnection(Connection connection) {
        try {
            // A null connection throws NullPointerException. An SQLException from close is
            // ignored.
            connection.close();
        } catch (SQLException e) {
        }
    }

    /**
     * On sets log level 3 and off sets 0. m_debug only records the flag.
     */
    public void setDebug(boolean debug) {
        if (debug) {
            setLogLevel(3);
        } else {
            setLogLevel(0);
        }
        m_debug = debug;
    }

    public boolean getDebug() {
        return m_debug;
    }
}
