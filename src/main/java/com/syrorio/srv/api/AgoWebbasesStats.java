package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of the databases, by index.
 */
public class AgoWebbasesStats
{
    public static final int WEBBASES_ACTIVE = 0;

    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Databases"},
        new String[] {"Databases open"},
        new Integer[] {AgoStatsDescriptor.LEVEL});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
