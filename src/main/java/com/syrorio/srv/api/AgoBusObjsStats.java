package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of the business objects and triggers of one database.
 */
public class AgoBusObjsStats
{
    public static final int BUSCLASS_ACTIVE = 0;
    public static final int BUSCLASS_ADD = 1;
    public static final int BUSCLASS_REMOVE = 2;
    public static final int TRIGGER_INVOKED_EVENTS = 3;
    public static final int TRIGGER_SERVLET_EVENTS = 4;

    private static final Integer COUNT = Integer.valueOf(AgoStatsDescriptor.KIND_COUNT);

    private static final AgiStatisticsDescriptor s_descriptor = new AgoStatsDescriptor(new Object[][] {
        { "BusClassActive", "Business object classes loaded", Integer.valueOf(AgoStatsDescriptor.KIND_LEVEL) },
        { "BusClassAdd", "Business object classes added", COUNT },
        { "BusClassRemove", "Business object classes removed", COUNT },
        { "TriggerInvokedEvents", "Invoked events", COUNT },
        { "TriggerServletEvents", "Servlet events", COUNT },
    });

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return s_descriptor;
    }
}
