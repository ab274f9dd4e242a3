/*
 * Fixes the one cluster statistic, SERVERS_ACTIVE at index 0, and its shared descriptor, whose
 * count is 1.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of a cluster, by index.
 */
public class AgoClusterStats
{
    public static final int SERVERS_ACTIVE = 0;

    /**
     * LEVEL: a current number of servers, not a running total.
     */
    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Servers"},
        new String[] {"Servers running in the cluster"},
        new Integer[] {AgoStatsDescriptor.LEVEL});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
