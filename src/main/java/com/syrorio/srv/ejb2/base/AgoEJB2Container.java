package com.syrorio.srv.ejb2.base;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.ejb2.message.AgoEJBMessageBase;
import com.syrorio.srv.ejb2.message.AgoMessageBeanInfo;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.jndi.JndiRsrc;
import com.syrorio.srv.resources.AgUserManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NameNotFoundException;

/**
 * The EJB 2 container of a database: it keeps the homes (and message-driven entries) of the
 * beans its EJB jars deploy, each with the bean it serves, and their statistics. The local homes
 * of all containers are found by JNDI under "EJBLocalHome/" and their local JNDI name. It is a
 * registry only: it runs no bean instances, which the deployer's generated classes would.
 */
public class AgoEJB2Container implements AgiEJB2Container
{
    private static final String LOCAL_PREFIX = "EJBLocalHome/";
    /** The local homes of all containers, by "EJBLocalHome/" and their local JNDI name. */
    private static final Hashtable g_localHomes = new Hashtable();

    private final httpd m_server;
    private final AgiDatabase m_database;
    private final AgUserManager m_userManager;
    private final String m_name;
    /** Homes (AgiLocalHome, AgiRemoteHome) and AgoEJBMessageBase entries, in deployment order. */
    private final Vector m_entries = new Vector();
    private final AgoStatistics m_stats;
    private final Hashtable m_jarStats = new Hashtable();

    public AgoEJB2Container(httpd server, AgiDatabase db, AgUserManager userManager, String name)
    {
        m_server = server;
        m_database = db;
        m_userManager = userManager;
        m_name = name;
        m_stats = new AgoStatistics(name, "Statistics for EJB container " + name, AgoEjb2ContainerStats.getDescriptor());
    }

    public String getName()
    {
        return m_name;
    }

    /** The local home bound under name ("EJBLocalHome/" and its local JNDI name). */
    public static Object getLocalHome(String name) throws NameNotFoundException
    {
        Object home = g_localHomes.get(name);
        if (home == null)
            throw new NameNotFoundException(JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NAME_NOT_FOUND, name, null));
        return home;
    }

    /** The local homes of all containers, by their names in JNDI. */
    public static Hashtable getLocalHomes()
    {
        return (Hashtable) g_localHomes.clone();
    }

    public void addEJB(AgiLocalHome home, AgoRemoteLocalBeanInfo info)
    {
        add((AgoEJBBase) home, info);
        if (info.getLocalJNDIName() != null)
            g_localHomes.put(LOCAL_PREFIX + info.getLocalJNDIName(), home);
    }

    public void addEJB(AgiRemoteHome home, AgoRemoteLocalBeanInfo info)
    {
        add((AgoEJBBase) home, info);
    }

    public void addEJB(AgoEJBMessageBase base, AgoMessageBeanInfo info)
    {
        add(base, info);
    }

    private synchronized void add(AgoEJBBase entry, AgoBeanInfo info)
    {
        jarStats(info.getJarFileName()).inc(AgoEjb2JarStats.EJBHOME_ACTIVE);
        entry.setBeanInfo(info);
        if (entry instanceof AgoHome)
            ((AgoHome) entry).setHomeStatistics(new AgoStatistics(info.getBeanName(),
                "Statistics for EJB home of " + info.getBeanName(), AgoEjb2HomeStats.getDescriptor()));
        m_entries.addElement(entry);
        m_stats.inc(AgoEjb2ContainerStats.EJBHOME_ACTIVE);
    }

    private AgoStatistics jarStats(String jarName)
    {
        AgoStatistics stats = (AgoStatistics) m_jarStats.get(jarName);
        if (stats == null)
        {
            stats = new AgoStatistics(jarName, "Statistics for EJB jar " + jarName, AgoEjb2JarStats.getDescriptor());
            m_jarStats.put(jarName, stats);
        }
        return stats;
    }

    public void removeHome(AgiLocalHome home)
    {
        if (remove((AgoEJBBase) home))
            g_localHomes.values().remove(home);
    }

    public void removeHome(AgiRemoteHome home, boolean undeployed)
    {
        remove((AgoEJBBase) home);
    }

    public void removeMessageBase(AgoEJBMessageBase base)
    {
        remove(base);
    }

    private synchronized boolean remove(AgoEJBBase entry)
    {
        if (!m_entries.removeElement(entry))
            return false;
        m_stats.dec(AgoEjb2ContainerStats.EJBHOME_ACTIVE);
        jarStats(entry.getBeanInfo().getJarFileName()).dec(AgoEjb2JarStats.EJBHOME_ACTIVE);
        return true;
    }

    /** The entries of all deployed beans, in deployment order. */
    public synchronized ArrayList enumerateHomes()
    {
        return new ArrayList(m_entries);
    }

    /** The entries of the beans deployed from the named jar. */
    public ArrayList getAllHomesForJar(String jarName)
    {
        ArrayList list = enumerateHomes();
        for (int i = list.size() - 1; i >= 0; i--)
        {
            if (jarName == null || !jarName.equals(((AgoEJBBase) list.get(i)).getBeanInfo().getJarFileName()))
                list.remove(i);
        }
        return list;
    }

    public AgiStatistics getEjbContainerStatistics()
    {
        return m_stats;
    }

    /** The statistics of the named jar; null for a jar that deployed nothing here. */
    public AgiStatistics getEjbJarStatistics(String jarName)
    {
        return (AgiStatistics) m_jarStats.get(jarName);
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
