/*
 * Fixes the one statistic over all server threads, THREADS_ACTIVE at index 0, a LEVEL of threads
 * running, with its shared descriptor of count 1.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of the server threads, by index.
 */
public class AgoThreadsStats
{
    public static final int THREADS_ACTIVE = 0;

    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Threads"},
        new String[] {"Threads running"},
        new Integer[] {AgoStatsDescriptor.LEVEL});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
