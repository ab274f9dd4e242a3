package com.syrorio.srv.ejb2.base;

import com.syrorio.rt.util.AgiStatistics;

/**
 * Base of the generated homes: the container gives each home the bean it serves and keeps its
 * statistics.
 */
public abstract class AgoHome extends AgoEJBBase
{
    private AgiStatistics m_stats;

    public AgiStatistics getHomeStatistics()
    {
        return m_stats;
    }

    void setHomeStatistics(AgiStatistics stats)
    {
        m_stats = stats;
    }
}
