/*
 * Fixes the four statistic indexes over all connection pools and their shared descriptor.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of the connection pools, by index.
 */
public class AgoConnectionPoolsStats
{
    public static final int POOLS_ACTIVE = 0;
    public static final int POOLS_ADD = 1;
    public static final int POOLS_REMOVE = 2;
    public static final int POOLS_TOTAL = 3;

    /**
     * POOLS_ACTIVE, 0, is a LEVEL, the pools open now; POOLS_ADD, POOLS_REMOVE and POOLS_TOTAL are
     * COUNTs, running totals.
     */
    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Active", "Added", "Removed", "Total"},
        new String[] {"Pools open", "Pools added", "Pools removed", "Pools ever opened"},
        new Integer[] {AgoStatsDescriptor.LEVEL, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
