package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of one server thread.
 */
public class AgoThreadStats
{
    public static final int BUSY_COUNT = 0;
    public static final int BUSY_TIME = 1;

    private static final AgiStatisticsDescriptor s_descriptor = new AgoStatsDescriptor(new Object[][] {
        { "BusyCount", "Times the thread became busy", Integer.valueOf(AgoStatsDescriptor.KIND_COUNT) },
        { "BusyTime", "Milliseconds spent busy", Integer.valueOf(AgoStatsDescriptor.KIND_COUNT) },
    });

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return s_descriptor;
    }
}
