package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatisticsDescriptor;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Describes the statistics of one kind of server element: their names, descriptions and kinds
 * (COUNT for a running total, LEVEL for a current value), by index.
 */
class AgoStatsDescriptor implements AgiStatisticsDescriptor
{
    static final Integer COUNT = new Integer(0);
    static final Integer LEVEL = new Integer(1);

    private final String[] m_names;
    private final String[] m_descriptions;
    private final Integer[] m_kinds;

    AgoStatsDescriptor(String[] names, String[] descriptions, Integer[] kinds)
    {
        m_names = names;
        m_descriptions = descriptions;
        m_kinds = kinds;
    }

    public int getStatisticsCount()
    {
        return m_names.length;
    }

    public Enumeration getStatisticNames()
    {
        return new Vector(Arrays.asList(m_names)).elements();
    }

    public Enumeration getStatisticDescriptions()
    {
        return new Vector(Arrays.asList(m_descriptions)).elements();
    }

    public Enumeration getStatisticsKinds()
    {
        return new Vector(Arrays.asList(m_kinds)).elements();
    }
}
