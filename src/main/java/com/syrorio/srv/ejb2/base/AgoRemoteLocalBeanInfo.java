package com.syrorio.srv.ejb2.base;

import com.syrorio.rt.util.AgMetaData;

import java.io.PrintStream;
import java.util.HashMap;

/**
 * A session or entity bean: one with a local and/or a remote home. Its pool holds the instances
 * made ahead of use (EJBInitialPoolSize).
 */
public abstract class AgoRemoteLocalBeanInfo extends AgoBeanInfo
{
    private int m_pooled = 0;

    protected AgoRemoteLocalBeanInfo(AgoEJB2Container container, HashMap roles, String[] rolesArray,
                                     AgMetaData meta, ClassLoader cl)
    {
        super(container, roles, rolesArray, meta, cl);
    }

    public String getLocalHomeGeneratedName()
    {
        return m_meta.getStringValue("EJBLocalHomeGeneratedClass", null);
    }

    public String getRemoteHomeGeneratedName()
    {
        return m_meta.getStringValue("EJBRemoteHomeGeneratedClass", null);
    }

    /** The name the local home is bound under (EJBLocalJndiName); null for none. */
    public String getLocalJNDIName()
    {
        return m_meta.getStringValue("EJBLocalJndiName", null);
    }

    /** The name the remote home is bound under: EJBRemoteJndiName, else EJBJndiName. */
    public String getRemoteJNDIName()
    {
        return m_meta.getStringValue("EJBRemoteJndiName", m_meta.getStringValue("EJBJndiName", null));
    }

    /** The name the statistics and the admin give the local home (the generated class); null for none. */
    public String getLocalHomeInterfaceName()
    {
        return getLocalHomeGeneratedName();
    }

    /** The name the statistics and the admin give the remote home (the generated class); null for none. */
    public String getRemoteHomeInterfaceName()
    {
        return getRemoteHomeGeneratedName();
    }

    /** Makes the instances of EJBInitialPoolSize ready. */
    public void initializePool()
    {
        m_pooled = m_meta.getIntValue("EJBInitialPoolSize", 0);
    }

    public void removePool()
    {
        m_pooled = 0;
    }

    public void dump(PrintStream out)
    {
        out.println(getBeanName() + " (" + getJarFileName() + "): local " + getLocalJNDIName()
                    + ", remote " + getRemoteJNDIName() + ", pooled " + m_pooled);
    }
}
