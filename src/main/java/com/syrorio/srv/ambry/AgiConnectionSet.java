package com.syrorio.srv.ambry;

import com.syrorio.srv.sql.AgConnection;

import java.sql.Connection;

/**
 * A pool of connections to one database, such as a webbase's (AmbryWebbase.getConnectionSet), a
 * com.syrorio.srv.dbpool.AgConnectionSet on the resource pool.
 */
public interface AgiConnectionSet
{
    /**
     * A connection from the pool; with timeout set, waits until one is free.
     */
    public AgConnection getConnection(boolean timeout) throws DBXFailedToConnect;

    /**
     * A connection from the pool, without waiting.
     */
    public AgConnection getConnectionNoWait() throws DBXFailedToConnect;

    public void releaseConnection(AgConnection conn);

    public void releaseConnection(Connection conn);

    /**
     * Removes the connection from the pool for good.
     */
    public void closeConnection(AgConnection conn);

    public void closeAll();

    public int getConnectionCount();

    public int getUnallocatedConnectionCount();
}
