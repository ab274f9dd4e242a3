/*
 * Fixes the one statistic of an EJB home, BEAN_ACTIVE at index 0, a LEVEL of beans alive, with its
 * shared descriptor; AgoEjb2HomeStats extends this class to reuse both.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of an EJB home, by index.
 */
public class AgoEjbHomeStats
{
    public static final int BEAN_ACTIVE = 0;

    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Active"},
        new String[] {"Beans alive"},
        new Integer[] {AgoStatsDescriptor.LEVEL});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
