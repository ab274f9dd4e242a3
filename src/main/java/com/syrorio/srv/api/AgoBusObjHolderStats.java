package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of the business objects held for one table of a database.
 */
public class AgoBusObjHolderStats
{
    public static final int BUSCLASS_ACTIVE = 0;
    public static final int BUSCLASS_ADD = 1;
    public static final int BUSCLASS_REMOVE = 2;
    public static final int TRIGGER_DATASRC_EVENTS = 3;

    private static final Integer COUNT = Integer.valueOf(AgoStatsDescriptor.KIND_COUNT);

    private static final AgiStatisticsDescriptor s_descriptor = new AgoStatsDescriptor(new Object[][] {
        { "BusClassActive", "Business object classes loaded", Integer.valueOf(AgoStatsDescriptor.KIND_LEVEL) },
        { "BusClassAdd", "Business object classes added", COUNT },
        { "BusClassRemove", "Business object classes removed", COUNT },
        { "TriggerDataSrcEvents", "Data source events", COUNT },
    });

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return s_descriptor;
    }
}
