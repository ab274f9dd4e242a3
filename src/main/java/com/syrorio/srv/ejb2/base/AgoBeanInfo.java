package com.syrorio.srv.ejb2.base;

import com.syrorio.rt.util.AgMetaData;

import java.util.HashMap;

/**
 * What the container knows of one deployed bean: its deployment metadata (a child of the jar's
 * EJBBeans), its security roles and the class loader of its jar.
 */
public abstract class AgoBeanInfo
{
    protected AgoEJB2Container m_container;
    protected HashMap m_roles;
    protected String[] m_rolesArray;
    protected AgMetaData m_meta;
    protected ClassLoader m_loader;

    protected AgoBeanInfo(AgoEJB2Container container, HashMap roles, String[] rolesArray,
                          AgMetaData meta, ClassLoader cl)
    {
        m_container = container;
        m_roles = roles;
        m_rolesArray = rolesArray;
        m_meta = meta;
        m_loader = cl;
    }

    /** EJBName, else the entry's Name. */
    public String getBeanName()
    {
        return m_meta.getStringValue("EJBName", m_meta.getNameProperty());
    }

    /** The jar the bean was deployed in (EJBBeanLocation). */
    public String getJarFileName()
    {
        return m_meta.getStringValue("EJBBeanLocation", null);
    }

    public AgMetaData getMetaData()
    {
        return m_meta;
    }

    public ClassLoader getClassLoader()
    {
        return m_loader;
    }
}
