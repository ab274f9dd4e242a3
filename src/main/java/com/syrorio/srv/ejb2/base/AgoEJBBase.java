package com.syrorio.srv.ejb2.base;

/**
 * What the container keeps for each deployed bean, a home or a message-driven entry: the bean
 * it serves.
 */
public abstract class AgoEJBBase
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
