/*
 * Fixes the two statistic indexes of one server thread and their shared descriptor. Both are
 * COUNTs, so BUSY_TIME keeps adding milliseconds over the thread's life rather than timing only
 * the current task.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of a server thread, by index.
 */
public class AgoThreadStats
{
    public static final int BUSY_COUNT = 0;
    public static final int BUSY_TIME = 1;

    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Busy", "Busy time"},
        new String[] {"Times the thread became busy", "Milliseconds spent busy"},
        new Integer[] {AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
