/*
 * Fixes the six statistic indexes of a connection pool and the shared descriptor that names them;
 * every one is a COUNT, a running total. AgoWebbaseStats extends this class and so uses the same
 * indexes and descriptor.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of a connection pool, by index.
 */
public class AgoConnectionPoolStats
{
    /**
     * CONN_CREATE and CONN_DESTROY pair up as CONN_RETRIEVE and CONN_RELEASE do, and there is no
     * LEVEL entry, so the number of connections open now is not kept here.
     */
    public static final int CONN_CREATE = 0;
    public static final int CONN_DESTROY = 1;
    public static final int CONN_RETRIEVE = 2;
    public static final int CONN_RELEASE = 3;
    public static final int CONN_WAIT = 4;
    public static final int CONN_TIMEOUT = 5;

    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Created", "Destroyed", "Retrieved", "Released", "Waits", "Timeouts"},
        new String[] {"Connections created", "Connections closed", "Connections handed out", "Connections given back", "Requests that waited for a connection", "Requests that timed out"},
        new Integer[] {AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
