/*
 * Fixes the six statistic indexes for the business objects of a database and the single
 * descriptor, built once when the class loads, that names them. The TRIGGER_* indexes are running
 * counts of events fired, and BUSCLASS_ACTIVE is the only LEVEL.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of business objects of a database, by index.
 */
public class AgoBusObjsStats
{
    public static final int BUSCLASS_ACTIVE = 0;
    public static final int BUSCLASS_ADD = 1;
    public static final int BUSCLASS_REMOVE = 2;
    public static final int TRIGGER_DATASRC_EVENTS = 3;
    public static final int TRIGGER_INVOKED_EVENTS = 4;
    public static final int TRIGGER_SERVLET_EVENTS = 5;

    /**
     * The three arrays run in index order and must stay the same length, so
     * TRIGGER_SERVLET_EVENTS, 5, maps to "Servlet events".
     */
    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Active", "Added", "Removed", "Data source events", "Invoked events", "Servlet events"},
        new String[] {"Business object classes loaded", "Classes added", "Classes removed", "Data source events fired", "Invoked events fired", "Servlet requests served"},
        new Integer[] {AgoStatsDescriptor.LEVEL, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
