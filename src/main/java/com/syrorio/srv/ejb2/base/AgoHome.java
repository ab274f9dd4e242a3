package com.syrorio.srv.ejb2.base;

/**
 * Base of the generated homes: the container gives each home the bean it serves.
 */
public abstract class AgoHome
{
    private AgoBeanInfo m_beanInfo;

    public AgoBeanInfo getBeanInfo()
    {
        return m_beanInfo;
    }

    void setBeanInfo(AgoBeanInfo info)
    {
        m_beanInfo = info;
    }
}
