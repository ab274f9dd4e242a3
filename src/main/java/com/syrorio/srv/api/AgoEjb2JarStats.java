package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of an EJB 2 jar, by index.
 */
public class AgoEjb2JarStats
{
    public static final int EJBHOME_ACTIVE = 0;

    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Active"},
        new String[] {"Homes deployed"},
        new Integer[] {AgoStatsDescriptor.LEVEL});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
