/*
 * Fixes the four statistic indexes of one session and their shared descriptor, which describe the
 * values that AgiSession.getSessionStatistics holds. All four are COUNTs: one each for business
 * object calls, dynamic page gets, dynamic page posts and servlet calls.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of a session, by index.
 */
public class AgoSessionStats
{
    public static final int BO_INVOKE = 0;
    public static final int DPAGE_GET = 1;
    public static final int DPAGE_POST = 2;
    public static final int SERVLET_INVOKE = 3;

    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Invocations", "Page gets", "Page posts", "Servlets"},
        new String[] {"Business objects invoked", "Dynamic pages got", "Dynamic pages posted", "Servlets invoked"},
        new Integer[] {AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
