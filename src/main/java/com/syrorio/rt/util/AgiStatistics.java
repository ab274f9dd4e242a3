package com.syrorio.rt.util;

/**
 * A set of counters kept for one object of the server (a pool, a database, a session...), laid
 * out by an AgiStatisticsDescriptor. When the object goes away its statistics are marked so.
 */
public interface AgiStatistics
{
    long getValue(int index);

    long[] getArrayofValues();

    void inc(int index);

    void dec(int index);

    void set(int index, long value);

    boolean isOwnerObjectAlive();

    void markOwnerObjectUnavailable();

    /** A copy of the counters as they are now. */
    Object clone();
}
