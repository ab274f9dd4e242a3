package com.syrorio.srv.ejb2.message;

/**
 * The container's entry for a message-driven bean, which has no home.
 */
public class AgoEJBMessageBase
{
    private AgoMessageBeanInfo m_beanInfo;

    public AgoMessageBeanInfo getBeanInfo()
    {
        return m_beanInfo;
    }

    public void setBeanInfo(AgoMessageBeanInfo info)
    {
        m_beanInfo = info;
    }
}
