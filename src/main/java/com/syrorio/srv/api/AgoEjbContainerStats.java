/*
 * Fixes the three statistic indexes of an EJB container and their shared descriptor;
 * AgoEjbJarStats extends this class to use the same ones.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of an EJB container, by index.
 */
public class AgoEjbContainerStats
{
    public static final int EJBHOME_ACTIVE = 0;
    public static final int EJBHOME_CREATE = 1;
    public static final int EJBHOME_REMOVE = 2;

    /**
     * EJBHOME_ACTIVE is a LEVEL, while EJBHOME_CREATE and EJBHOME_REMOVE are running COUNTs.
     */
    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Active", "Created", "Removed"},
        new String[] {"Homes deployed", "Homes created", "Homes removed"},
        new Integer[] {AgoStatsDescriptor.LEVEL, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
