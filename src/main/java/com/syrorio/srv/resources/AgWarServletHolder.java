package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.busobj.AgoServletConfig;

import java.security.Principal;
import java.security.acl.Group;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.SingleThreadModel;

/**
 * Holds one servlet instance with its deployment settings. It enforces one caller at a time for
 * SingleThreadModel servlets and tracks temporary or permanent unavailability.
 */
public class AgWarServletHolder {
    private boolean m_servletIsInitialized = false;       // fallows servlets init-declared state
    private Servlet m_servlet = null;                     // servlet instance
    private boolean m_locked = false;                     // mutually exclusive lock for servlets with SingleThreadModel
    private AgoServletConfig m_servletConfig = null;      // servlet configuration API object
    private boolean m_implementsSingleThreadModel = false;// implements interface SingleThreadModel
    private String m_name = null;                         // servlet name
    private String m_className = null;                    // servlet class name
    private int m_loadOnStartup = -1;                     // load on startup
    private String [] m_initParams = null;                // servlet config init parameters
    private String [] m_roleRefs = null;                  // list of security role refrences
    private long m_availableTime = -1;                    // when we shall invalidat the servlet after an Unavailable
    private boolean m_permanentlyUnavailable = false;     // is this servlet permanently unavailable
    private Principal m_runAsIdentity = null;             // run as user/principal

    /**
     * Constructor.
     *
     * @param AgMetaData meta
     * @param List globalRoleNames
     * @param Map globalRoleMap
     * @throws AgWarConfigurationException
     */
    public AgWarServletHolder(AgMetaData meta, List globalRoleNames, Map globalRoleMap) throws AgWarConfigurationException {
        // meta must not be null; it is dereferenced here.
        m_name = meta.getStringValue("Name");
        m_className = meta.getStringValue("WarServletClass");

        // if name not set, use class name instead
        if(m_name == null) m_name = m_className;

        String loadOnStartup = meta.getStringValue("WarLoadOnStartup", "-1");
        try {
            // Empty or unparsable values mean -1. Integer parsing does not trim, so " 5" also ends
            // up as -1.
            if(loadOnStartup == null || loadOnStartup.equals("")) loadOnStartup = "-1";
            Integer loadInt = new Integer(loadOnStartup);
            m_loadOnStartup = loadInt.intValue();
        } catch(NumberFormatException nfex) {
            m_loadOnStartup = -1;
        }

        // Kept as the metadata's own array, unlike the role refs below, which are copied.
        m_initParams = (String [])meta.getProperty("WarServletInitParams");

        // copy
        String [] roleRefs = (String [])meta.getProperty("WarSecurityRoleRefs");
        if(roleRefs != null) m_roleRefs = (String [])roleRefs.clone();

        String runAsIdentity = meta.getStringValue("J2EERunAsIdentity", null);
        // The run-as name is resolved only when a role map is supplied; otherwise no run-as
        // identity is set.
        if(runAsIdentity != null && globalRoleMap != null) {
            // The run-as name is looked up as a role. It must map to exactly one principal, and
            // that principal may not be a Group; anything else fails construction.
            Principal [] principals = (Principal[])globalRoleMap.get(runAsIdentity);
            if(principals == null) {
                throw new AgWarConfigurationException("No principal specified");
            }
            if(principals.length != 1) {
                throw new AgWarConfigurationException("Only single principal allowed");
            }
            m_runAsIdentity = principals[0];
            if(m_runAsIdentity instanceof Group) {
                throw new AgWarConfigurationException("No groups allowed");
            }
        }
    }

    /**
     * Constructor; the run-as identity is left unset.
     *
     * @param String name
     * @param String className
     * @param List globalRoleNames
     */
    public AgWarServletHolder(String name, String className, List globalRoleNames) {
        // This form leaves load-on-startup at -1 and has no init params or role refs.
        m_name = name;
        m_className = className;
        m_runAsIdentity = null;
    }

    // Servlet operations

    /**
     * Get servlet, here we claim lock if SingleThreadModel.
     *
     * @return Servlet
     * @throws AgServletLockedException
     */
    public synchronized Servlet getServlet() throws AgServletLockedException {
        // With no servlet set, null is returned and no lock is taken.
        if(m_servlet != null) {
            if(m_implementsSingleThreadModel) {
                // A second caller fails with AgServletLockedException instead of waiting, until
                // releaseServlet is called.
                lock();
            }
        }
        return m_servlet;
    }

    /**
     * Release servlet, here we release lock if SingleThreadModel.
     *
     * @param servlet Servlet
     */
    public synchronized void releaseServlet(Servlet servlet) {
        // Only the instance currently held can release the lock, so an instance handed out before
        // setServlet replaced it releases nothing.
        if(servlet != m_servlet) {
            return;
        }
        if(m_implementsSingleThreadModel) {
            unlock();
        }
    }

    /**
     * set servlet
     *
     * @param srvlt Servlet
     */
    public synchronized void setServlet(Servlet srvlt) {
        // Clearing the servlet also clears the single-thread flag; the lock state is left as it
        // is.
        if(srvlt == null) {
            // not intialized
            m_servlet = null;
            m_implementsSingleThreadModel = false;
            return;
        }
        // check for API
        m_implementsSingleThreadModel = srvlt instanceof SingleThreadModel;
        if(srvlt != m_servlet)
            m_locked = false;
        m_servlet = srvlt;
    }

    /**
     * get servlets initialized state
     *
     * @return boolean
     */
    public boolean servletInitialized() {
        return m_servletIsInitialized;
    }

    /**
     * set servlets initialized state
     *
     * @param isInited boolean
     */
    public void setInitialized(boolean isInited) {
        m_servletIsInitialized = isInited;
    }

    /**
     * lock lock!
     *
     * @throws AgServletLockedException
     */
    private synchronized void lock() throws AgServletLockedException {
        // Non-blocking: an already-held lock throws instead of waiting.
        if(m_locked)
            throw new AgServletLockedException(m_className);
        m_locked = true;
    }

    /**
     * unlock
     */
    private synchronized void unlock() {
        m_locked = false;
    }

    /**
     * get mode
     *
     * @return boolean
     */
    public boolean implementsSingleThreadModel() {
        return m_implementsSingleThreadModel;
    }

    /**
     * get config
     *
     * @return AgoServletConfig
     */
    public AgoServletConfig getServletConfig() {
        return m_servletConfig;
    }

    /**
     * set config
     *
     * @param config AgoServletConfig
     */
    public void setServletConfig(AgoServletConfig config) {
        m_servletConfig = config;
    }

    /**
     * get name
     *
     * @return String
     */
    public String getName() {
        return m_name;
    }

    /**
     * get class name
     *
     * @return String
     */
    public String getClassName() {
        return m_className;
    }

    /**
     * get load on startup
     *
     * @return int
     */
    public int getLoadOnStartup() {
        return m_loadOnStartup;
    }

    /**
     * get params
     *
     * @return String[]
     */
    public String[] getInitParams() {
        return m_initParams;
    }

    /**
     * get role refs
     *
     * @return String[]
     */
    public String[] getRoleRefs() {
        return m_roleRefs;
    }

    /**
     * set seconds
     *
     * @param seconds
     */
    public synchronized void setUnavailableSeconds(long seconds) {
        // Zero or negative clears any temporary unavailability.
        if(seconds <= 0) {
            m_availableTime = -1;
            return;
        }
        // Stored as an absolute time, e.g. 30 seconds becomes now + 30000 ms.
        m_availableTime = System.currentTimeMillis() + seconds * 1000;
    }

    /**
     * set permanent unavailable
     */
    public synchronized void setPermanentlyUnavailable() {
        m_permanentlyUnavailable = true;
    }

    /**
     * are we available?
     *
     * @return boolean
     */
    public synchronized boolean isAvailable() {
        // Permanent unavailability always wins and is never cleared here.
        if(m_permanentlyUnavailable) return false;
        if(m_availableTime < 0) return true;
        // Once the deadline passes it resets to -1, so later calls skip the clock.
        if(m_availableTime < System.currentTimeMillis()) {
           m_availableTime = -1;
           return true;
        }
        return false;
    }

    /**
     * get principal
     *
     * @return Principal
     */
    public Principal getRunAsIdentity() {
        return m_runAsIdentity;
    }

    /**
     * toString
     *
     * @return String
     */
    public String toString() {
        return "AgWarServletHolder:\n"+
                "  Name: " + m_name +"\n" +
                "  Class Name: " + m_className +"\n" +
                "  Holding servlet: " + (m_servlet!=null?m_servlet.toString():"no servlet cached\n");
    }
}
