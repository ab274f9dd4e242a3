/*
 * Fixes the five statistic indexes of the content cache and their shared descriptor, whose arrays
 * are wrapped over two lines each but stay in index order.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The statistics of the content cache, by index.
 */
public class AgoContentCacheStats
{
    public static final int CACHE_NEW = 0;
    public static final int CACHE_HIT = 1;
    public static final int CACHE_LRU = 2;
    public static final int CACHE_FLUSH = 3;
    public static final int CACHE_SIZE = 4;

    /**
     * CACHE_SIZE, 4, is the only LEVEL and is measured in bytes, not entries; CACHE_NEW,
     * CACHE_HIT, CACHE_LRU and CACHE_FLUSH count entries or reads.
     */
    private static final AgiStatisticsDescriptor g_descriptor = new AgoStatsDescriptor(
        new String[] {"New", "Hit", "LRU", "Flush", "Size"},
        new String[] {"Entries added", "Reads served from the cache", "Entries dropped to make room",
                      "Entries flushed", "Bytes in the cache"},
        new Integer[] {AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT, AgoStatsDescriptor.COUNT,
                       AgoStatsDescriptor.COUNT, AgoStatsDescriptor.LEVEL});

    public static AgiStatisticsDescriptor getDescriptor()
    {
        return g_descriptor;
    }
}
