package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of one database: its connections.
 */
public class AgoWebbaseStats
{
    public static final int CONN_RETRIEVE = 0;
    public static final int CONN_RELEASE = 1;
    public static final int CONN_CREATE = 2;
    public static final int CONN_DESTROY = 3;

    private static final Integer COUNT = Integer.valueOf(AgoStatsDescriptor.KIND_COUNT);

    private static final AgiStatisticsDescriptor s_descriptor = new AgoStatsDescriptor(new Object[][] {
        { "ConnRetrieve", "Connections handed out", COUNT },
        { "ConnRelease", "Connections given back", COUNT },
        { "ConnCreate", "Connections opened", COUNT },
        { "ConnDestroy", "Connections closed", COUNT },
    });

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return s_descriptor;
    }
}
