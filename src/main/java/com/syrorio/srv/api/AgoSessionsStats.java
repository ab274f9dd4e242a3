/*
 * Fixes the two statistic indexes over all sessions and their shared descriptor: SESSIONS_ACTIVE,
 * 0, is a LEVEL of sessions open, and SESSIONS_CREATE, 1, is a COUNT of sessions created.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of the sessions, by index.
 */
public class AgoSessionsStats
{
    public static final int SESSIONS_ACTIVE = 0;
    public static final int SESSIONS_CREATE = 1;

    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Active", "Created"},
        new String[] {"Sessions open", "Sessions created"},
        new Integer[] {AgoStatsDescriptor.LEVEL, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
