/*
 * Fixes the two statistic indexes over all databases and their shared descriptor: WEBBASES_OPEN,
 * 0, is a LEVEL of databases open now, and WEBBASES_OPENED, 1, is a COUNT since the start.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of the databases, by index.
 */
public class AgoWebbasesStats
{
    public static final int WEBBASES_OPEN = 0;
    public static final int WEBBASES_OPENED = 1;

    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Open", "Opened"},
        new String[] {"Databases open", "Databases opened since the start"},
        new Integer[] {AgoStatsDescriptor.LEVEL, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
