package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The layout of one kind of statistics: its counters' names, descriptions and kinds, in index
 * order. Each Ago*Stats class holds one.
 */
final class AgoStatsDescriptor implements AgiStatisticsDescriptor
{
    /** A counter that only grows. */
    static final int KIND_COUNT = 0;
    /** A value that goes up and down. */
    static final int KIND_LEVEL = 1;

    private final Vector m_names = new Vector();
    private final Vector m_descriptions = new Vector();
    private final Vector m_kinds = new Vector();

    /**
     * rows holds name, description and kind (KIND_COUNT or KIND_LEVEL) for each counter.
     */
    AgoStatsDescriptor(Object[][] rows)
    {
        for (int i = 0; i < rows.length; i++) {
            m_names.addElement(rows[i][0]);
            m_descriptions.addElement(rows[i][1]);
            m_kinds.addElement(rows[i][2]);
        }
    }

    public int getStatisticsCount()
    {
        return m_names.size();
    }

    public Enumeration getStatisticNames()
    {
        return m_names.elements();
    }

    public Enumeration getStatisticDescriptions()
    {
        return m_descriptions.elements();
    }

    public Enumeration getStatisticsKinds()
    {
        return m_kinds.elements();
    }
}
