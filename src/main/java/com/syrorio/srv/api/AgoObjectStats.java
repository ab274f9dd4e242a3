/*
 * Fixes the six statistic indexes of one business object and their shared descriptor. The indexes
 * run as in AgoBusObjsStats, but the first three count instances rather than classes.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of one business object, by index.
 */
public class AgoObjectStats
{
    public static final int BUSOBJ_ACTIVE = 0;
    public static final int BUSOBJ_ADD = 1;
    public static final int BUSOBJ_REMOVE = 2;
    public static final int TRIGGER_DATASRC_EVENTS = 3;
    public static final int TRIGGER_INVOKED_EVENTS = 4;
    public static final int TRIGGER_SERVLET_EVENTS = 5;

    /**
     * Only BUSOBJ_ACTIVE is a LEVEL; for example, TRIGGER_INVOKED_EVENTS, 4, maps to "Invoked
     * events", a COUNT.
     */
    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Active", "Added", "Removed", "Data source events", "Invoked events", "Servlet events"},
        new String[] {"Instances alive", "Instances created", "Instances removed", "Data source events fired", "Invoked events fired", "Servlet requests served"},
        new Integer[] {AgoStatsDescriptor.LEVEL, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
