/*
 * Fixes the three HTTP server statistic indexes and their descriptor. AgiHttpdStatistics sizes its
 * value array from getStatisticsCount, which is 3, and addRequest and addError bump HITS, BYTES
 * and ERRORS at these indexes.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of the HTTP server, by index.
 */
public class AgoHttpdStats
{
    public static final int HITS = 0;
    public static final int BYTES = 1;
    public static final int ERRORS = 2;

    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"Hits", "Bytes", "Errors"},
        new String[] {"Requests served", "Body bytes sent", "Error replies sent"},
        new Integer[] {AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
