package com.syrorio.srv.ejb2.base;

import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.ejb2.message.AgoEJBMessageBase;
import com.syrorio.srv.ejb2.message.AgoMessageBeanInfo;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.AgUserManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The EJB 2 container of a database: it keeps the homes (and message-driven entries) of the
 * beans its EJB jars deploy, each with the bean it serves. It is a registry only: it runs no
 * bean instances, which the deployer's generated classes would.
 */
public class AgoEJB2Container implements AgiEJB2Container
{
    private final httpd m_server;
    private final AgiDatabase m_database;
    private final AgUserManager m_userManager;
    private final String m_name;
    /** Homes (AgiLocalHome, AgiRemoteHome) and AgoEJBMessageBase entries, in deployment order. */
    private final Vector m_entries = new Vector();

    public AgoEJB2Container(httpd server, AgiDatabase db, AgUserManager userManager, String name)
    {
        m_server = server;
        m_database = db;
        m_userManager = userManager;
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public void addEJB(AgiLocalHome home, AgoRemoteLocalBeanInfo info)
    {
        add(home, info);
    }

    public void addEJB(AgiRemoteHome home, AgoRemoteLocalBeanInfo info)
    {
        add(home, info);
    }

    public void addEJB(AgoEJBMessageBase base, AgoMessageBeanInfo info)
    {
        base.setBeanInfo(info);
        m_entries.addElement(base);
    }

    private void add(Object home, AgoBeanInfo info)
    {
        if (home instanceof AgoHome)
            ((AgoHome) home).setBeanInfo(info);
        m_entries.addElement(home);
    }

    public void removeHome(AgiLocalHome home)
    {
        m_entries.removeElement(home);
    }

    public void removeHome(AgiRemoteHome home, boolean undeployed)
    {
        m_entries.removeElement(home);
    }

    public void removeMessageBase(AgoEJBMessageBase base)
    {
        m_entries.removeElement(base);
    }

    public Enumeration enumerateHomes()
    {
        return ((Vector) m_entries.clone()).elements();
    }

    /** The entries of the beans deployed from the named jar. */
    public ArrayList getAllHomesForJar(String jarName)
    {
        ArrayList list = new ArrayList();
        for (Enumeration e = enumerateHomes(); e.hasMoreElements();)
        {
            Object entry = e.nextElement();
            AgoBeanInfo info = (entry instanceof AgoHome) ? ((AgoHome) entry).getBeanInfo()
                : (entry instanceof AgoEJBMessageBase) ? ((AgoEJBMessageBase) entry).getBeanInfo() : null;
            if (info != null && jarName != null && jarName.equals(info.getJarFileName()))
                list.add(entry);
        }
        return list;
    }

    public String getLocalJNDILookupName(AgoRemoteLocalBeanInfo info)
    {
        return info.getLocalJNDIName();
    }

    public String getRemoteJNDILookupName(AgoRemoteLocalBeanInfo info)
    {
        return info.getRemoteJNDIName();
    }
}
