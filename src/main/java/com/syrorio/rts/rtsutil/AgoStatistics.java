/*
 * Holds one long counter per statistic of a descriptor, addressed by the statistic's index,
 * together with a name and description that resetAll can replace. Every read and change of the
 * counters locks the instance, so getArrayofValues, getValues and clone each see one consistent
 * set of values. A clone is a detached snapshot, and the alive flag only ever goes from true to
 * false, since nothing here sets it back.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgiStatisticsDescriptor;

/**
 * The counters of one object of the server, one per statistic of its descriptor.
 */
public class AgoStatistics implements AgiStatistics, Cloneable
{
    private String m_name;
    private String m_description;
    private long[] m_values;
    private boolean m_alive = true;

    public AgoStatistics(String name, String description, AgiStatisticsDescriptor descriptor)
    {
        m_name = name;
        m_description = description;
        // The count is fixed here, so an index outside 0 to count-1 throws
        // ArrayIndexOutOfBoundsException in every accessor.
        m_values = new long[descriptor.getStatisticsCount()];
    }

    public String getName()
    {
        return m_name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public synchronized long getValue(int index)
    {
        return m_values[index];
    }

    public synchronized long[] getArrayofValues()
    {
        // A fresh array, so callers cannot change the live counters; getValue re-enters the lock
        // this method already holds.
        long[] v = new long[m_values.length];
        for (int i = 0; i < v.length; i++)
            v[i] = getValue(i);
        return v;
    }

    /** The values, as Long, in index order (each read through getValue). */
    public synchronized java.util.Enumeration getValues()
    {
        java.util.Vector v = new java.util.Vector();
        for (int i = 0; i < m_values.length; i++)
            v.addElement(Long.valueOf(getValue(i)));
        return v.elements();
    }

    public synchronized void inc(int index)
    {
        // Plain long arithmetic: at Long.MAX_VALUE an increment wraps to Long.MIN_VALUE without
        // error.
        m_values[index]++;
    }

    public synchronized void inc(int index, long increment)
    {
        m_values[index] += increment;
    }

    public synchronized void dec(int index)
    {
        m_values[index]--;
    }

    public synchronized void dec(int index, long decrement)
    {
        m_values[index] -= decrement;
    }

    public synchronized void set(int index, long value)
    {
        m_values[index] = value;
    }

    public synchronized void reset(int index)
    {
        m_values[index] = 0;
    }

    /**
     * Zeroes every counter and renames the statistics.
     */
    public synchronized void resetAll(String name, String description)
    {
        m_name = name;
        m_description = description;
        for (int i = 0; i < m_values.length; i++)
            m_values[i] = 0;
    }

    public boolean isOwnerObjectAlive()
    {
        return m_alive;
    }

    public void markOwnerObjectUnavailable()
    {
        m_alive = false;
    }

    /**
     * A snapshot: the copy's counters no longer change.
     */
    public synchronized Object clone()
    {
        try {
            AgoStatistics copy = (AgoStatistics)super.clone();
            // super.clone shares m_values with the original; swapping in a copy taken under the
            // lock is what freezes the snapshot.
            copy.m_values = getArrayofValues();
            return copy;
        } catch (CloneNotSupportedException x) {
            throw new InternalError(x.toString());
        }
    }
}
