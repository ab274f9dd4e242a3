/*
 * Fixes the four statistic indexes of a business object holder and the one shared descriptor that
 * names them; its getStatisticsCount is 4, one slot per index.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of business object classes of a holder, by index.
 */
public class AgoBusObjHolderStats
{
    public static final int BUSCLASS_ACTIVE = 0;
    public static final int BUSCLASS_ADD = 1;
    public static final int BUSCLASS_REMOVE = 2;
    public static final int TRIGGER_DATASRC_EVENTS = 3;

    /**
     * Entry i of each of the three arrays belongs to index i, so BUSCLASS_REMOVE, 2, reads
     * "Removed", a COUNT.
     */
    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Active", "Added", "Removed", "Data source events"},
        new String[] {"Business object classes loaded", "Classes added", "Classes removed", "Data source events fired"},
        new Integer[] {AgoStatsDescriptor.LEVEL, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
