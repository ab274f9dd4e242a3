package com.syrorio.srv.api;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * A pooled database connection as the connection pools and the connections they hand out see
 * it: it is its own PooledConnection and hears the events of the connection it wraps.
 */
public interface AgiPooledConnection extends PooledConnection, ConnectionEventListener
{
    public long getId();

    public boolean isInitialized();

    public void setInitialized();

    /**
     * False once the pool has been reset since the version a user connection was handed out
     * under.
     */
    public boolean isVersionInSynch(long version);

    public PooledConnection getPooledConnection();

    public void connectionClosed(ConnectionEvent event);

    public void connectionErrorOccurred(ConnectionEvent event);
}
