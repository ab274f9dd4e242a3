package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of the databases of the server.
 */
public class AgoWebbasesStats
{
    public static final int WEBBASES_OPEN = 0;
    public static final int WEBBASES_OPENED = 1;

    private static final AgiStatisticsDescriptor s_descriptor = new AgoStatsDescriptor(new Object[][] {
        { "Open", "Databases open", Integer.valueOf(AgoStatsDescriptor.KIND_LEVEL) },
        { "Opened", "Databases opened since the start", Integer.valueOf(AgoStatsDescriptor.KIND_COUNT) },
    });

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return s_descriptor;
    }
}
