package com.syrorio.srv.admin;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.orb.api.AgiORBPlatformMgr;
import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.orb.api.AgiOrbQuery;
import com.syrorio.orb.api.OrbNotSupportedException;
import com.syrorio.orb.util.AgoOrbPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgDateHelper;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.Qsort;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoAcl;
import com.syrorio.rts.acl.AgoAclEntry;
import com.syrorio.rts.acl.AgoBadPrincipalException;
import com.syrorio.rts.adminapi.AgiAdmCertificate;
import com.syrorio.rts.adminapi.AgiAdmConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmJTS;
import com.syrorio.rts.adminapi.AgiAdmMailAccount;
import com.syrorio.rts.adminapi.AgiAdmServerConsole;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.rts.adminapi.AgiAdmStatSet;
import com.syrorio.rts.adminapi.AgiAdmStatistics;
import com.syrorio.rts.adminclient.PvAdmCertificate;
import com.syrorio.rts.adminclient.PvAdmDatabasePlatform;
import com.syrorio.rts.adminclient.PvAdmServerProps;
import com.syrorio.rts.rtsutil.AgLogHelper;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.rts.rtsutil.POP3User;
import com.syrorio.rts.rtsutil.StatHelper;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.sorter.Sorter;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.api.AgiCluster;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiMailAccount;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.SrvAdmResources;
import com.syrorio.srv.busobj.AgiDataSourceEventProducer;
import com.syrorio.srv.busobj.AgiInitDatas;
import com.syrorio.srv.busobj.AgiInvokedEventProducer;
import com.syrorio.srv.busobj.AgiScheduledEventProducer;
import com.syrorio.srv.busobj.AgiServerListener;
import com.syrorio.srv.busobj.AgiServletInvokerEventProducer;
import com.syrorio.srv.busobj.AgoDataSourceProducer;
import com.syrorio.srv.busobj.AgoHttpErrorEvent;
import com.syrorio.srv.busobj.AgoInvoker;
import com.syrorio.srv.busobj.AgoScheduler;
import com.syrorio.srv.busobj.AgoServerDeactivatedEvent;
import com.syrorio.srv.busobj.AgoServerDeactivatingEvent;
import com.syrorio.srv.busobj.AgoServerErrorEvent;
import com.syrorio.srv.busobj.AgoServerStartEvent;
import com.syrorio.srv.busobj.AgoServerStopEvent;
import com.syrorio.srv.busobj.AgoServletInvoker;
import com.syrorio.srv.busobj.AgoUserLoginEvent;
import com.syrorio.srv.busobj.AgoUserLogoutEvent;
import com.syrorio.srv.busobj.ObjectHolderEntry;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.connector.AgEISResourceAdapterManager;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.dbutil.AgUserLicenseHelper;
import com.syrorio.srv.dbutil.CertificateHelper;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.http.SilverSession;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.AgAdminResource;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.AgWebbaseRootResource;
import com.syrorio.srv.resources.CipherSuiteData;
import com.syrorio.srv.resources.CipherSuiteEntry;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.LDAPRealmResource;
import com.syrorio.srv.resources.ResourcesRsrc;
import com.syrorio.srv.resources.SecurityRealmResource;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class AgoServer extends PvSrvContainer implements
                                            AgiServer,
                                            PiSrvAllowsPropertyChanges,
                                            PiSrvAllowsPermissionsChanges,
                                            PiSrvAllowsChanges
{
    private final static String DIR_RESOURCE_CLASS =
                           AGC.getStringFromIni("com.syrorio.srv.ambry.ResourceClass.Directory", "com.syrorio.srv.resources.AgDirectoryResource");
    private final static String SERVLET_RESOURCE_CLASS =
                           AGC.getStringFromIni("com.syrorio.srv.ambry.ResourceClass.Servlet", "com.syrorio.srv.resources.AgServletResource");

    private Principal m_world;
    private String m_ambryAdministration;
    private String m_classname;
    private int m_port;

    private Vector m_addedLicenses;

    private Vector m_certsChg;

    private Vector m_setMailAccts;

    //the actual server
    private httpd m_httpServer = null;
    private AgiSession m_session = null;

    //cache allocated stat elements
    private Hashtable m_statElemCache;

    //Cached info about the supported database platforms
    private static AgMetaData g_platforms;

    private static String[] g_orbKeys;
    private static String[] g_orbDisplayNames;

    //Variable to remember newest info in properties object. See getProperty.
    private int m_serverPropsVersion = 0;

        // Used in filter validation
    private final static char L_PAREN = '(';
    private final static char R_PAREN = ')';


    /**********************************************************************************
     PUBLIC METHODS
    **********************************************************************************/

    /**
     *
     * Constructor.
     *
     */
    public AgoServer(httpd theServer, AgiSession session)
    {
        super();
        m_httpServer = theServer;
        String name = m_httpServer.getHost(); // gettin host to pass it in ...
        m_session = session;
        m_classname = getClass().getName();
        m_statElemCache =null;
        try{
           //send in supposedly the server's URL
            int port = m_httpServer.getPort();
            URL url;
            if (port == 80)
               url = new URL("http", m_httpServer.getHost(), "/") ;
            else
            url = new URL("http", m_httpServer.getHost(), port, "/") ;
            // m_webbase is set before super.init, so the base class already has it during init.
            m_webbase = AgWebbaseMgr.getWebbaseMgr().getWebmaster();  //webbase will be exactly the same as PvSrvCont
            super.init(name, "Server", url, this);
            m_ambryAdministration = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Admin",
                                                                                       "SilverStream/Administration");
            m_world = null;
        } catch (MalformedURLException mue) {
            // The malformed URL is wrapped so the constructor throws only unchecked exceptions.
            throw new AgoApplicationException (mue, mue.getMessage());
        }
    }

    private AgoServer() {
        super();
    }

    public String getHostName() {
        return m_name;
    }

    public String getName() {
        return m_name;
    }

        /*
         * Checks if a running client version is compatible with the server.
         * This implementation always returns true.
         */
    public boolean isCompatible() throws AgoUnrecoverableSystemException,
                                                                           AgoSecurityException
    {
          return true;
    }

    public AgiMailAccount getMailAccount(String account_name)
    {
        POP3User user = null;
        Vector pop3_accounts = DBRegistry.getMailUsers();

        if (pop3_accounts == null)
                return null;

        for (int i=0;i< pop3_accounts.size(); i++) {
               user = (POP3User) pop3_accounts.elementAt(i);
               // The first account whose user name matches exactly, case included, is returned. It
               // gives null when there is no registry or no match.
               if (user.getUser().equals(account_name)) {
                       AgoMailAccount mail_acct = new AgoMailAccount(m_httpServer, user.getUser(), user.getServer(), user.getPort(),
                                                         user.getPassword(), user.getProtocol(), user.getMailopt(), m_session);
                       return mail_acct;
               }
                }
           return null;
    }

    public java.util.Enumeration enumMailAccounts()
    {
        POP3User p3u = null;
        AgoMailAccount mail;

            Vector pop3_accounts = DBRegistry.getMailUsers();
        Vector mailAccounts = new Vector(31);

            // Unlike getMailAccounts, this method skips the security check and gives null rather
            // than an empty enumeration when no registry exists.
            if (pop3_accounts == null) return null;

            for (int i=0;i< pop3_accounts.size(); i++) {
               p3u = (POP3User) pop3_accounts.elementAt(i);
               mail = new AgoMailAccount(m_httpServer, p3u.getUser(), p3u.getServer(), p3u.getPort(),
                                         p3u.getPassword(), p3u.getProtocol(), p3u.getMailopt(),
                                         m_session);
               mailAccounts.addElement(mail);
            }
            return mailAccounts.elements();
    }

    public Enumeration getMailAccounts() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);

                POP3User p3u = null;
        Vector pop3_accounts = DBRegistry.getMailUsers();
        Vector mail_accts = new Vector();

        if (pop3_accounts == null) {
            return mail_accts.elements();
        }

            for (int i=0;i< pop3_accounts.size(); i++) {
               p3u = (POP3User) pop3_accounts.elementAt(i);
               AgoMailAccount mail = new AgoMailAccount(m_httpServer, p3u.getUser(), p3u.getServer(),
                                                                                   p3u.getPort(), p3u.getPassword(), p3u.getProtocol(), p3u.getMailopt(), m_session);
               mail_accts.addElement(mail);
            }
            return mail_accts.elements();
    }

    public void setMailAccounts(Enumeration accounts) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);

        Hashtable change = new Hashtable();
        change.put("SetMailAccounts", accounts);
        // The new list is only registered here. It replaces the stored accounts when saveChanges
        // runs.
        m_chgMgr.registerChange(this, 3,
                                                            change, null);
    }

    /**
     * Adds a licence to the system database when saveChanges runs. The licence is checked first,
     * as the licence resource checks it.
     */
    public void addLicense(String licenseString) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);
        try {
            new com.syrorio.srv.http.AgUserLicense(licenseString);
        }
        catch (com.syrorio.srv.dbutil.AgUserLicenseException e) {
            throw new AgoUnrecoverableSystemException(e, m_IC, 225, licenseString, null);
        }

        Hashtable change = new Hashtable();
        change.put(PiSrvAllowsChanges.SRV_CHANGE_ADD_LICENSE, licenseString);
        m_chgMgr.registerChange(this, PvSrvHelper.CHANGE_SRV_RELATED, change, null);
    }

    /** The database of that name, in any letter case; null when none is registered. */
    public AgiDatabase getDatabase(String dbname)
    {
        for (Enumeration e = getDBNames(); e.hasMoreElements(); )
            if (((String) e.nextElement()).equalsIgnoreCase(dbname))
                return new AgoDatabase(dbname,this,m_httpServer);
        return null;
    }

    public AgiServer getAgiServer() {
          // Each call builds a new wrapper around the same httpd and session. The fire methods use
          // it only to log.
          return new AgoServer(m_httpServer,m_session);
    }

    public void errlog(String msg) {
        m_httpServer.errlog(msg);
    }

    public Enumeration getDBNames()
    {
        return AgWebbaseMgr.getWebbaseMgr().getDBNames();
    }

    /**
     * Database names that differ only in case give a single database, and whichever name comes
     * first wins. Hashtable order means the result is unordered.
     */
    public Enumeration getDatabases()
    {
        Enumeration dbnames = getDBNames();
        Hashtable databases = new Hashtable(31);

        while (dbnames.hasMoreElements()) {
            String dbname = (String) dbnames.nextElement();
            String lcdbname = dbname.toLowerCase();

            // skip names that differ only in case
            if (databases.get(lcdbname) == null)
                databases.put(lcdbname, new AgoDatabase(dbname, this, m_httpServer));
        }

        return databases.elements();
    }

    public void addChild(Hashtable childProps) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC,
                                                        1, m_IC.getString(3), null);
    }

    // the databases are sorted by name when flags is 1
    public Enumeration getChildren(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector dbs = null;
        Enumeration names;
        Vector dbs_unsorted = new Vector(30);
        Hashtable unsorted_dbs = new Hashtable();

        names = AgWebbaseMgr.getWebbaseMgr().getDBNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            dbs_unsorted.addElement(getDatabase(name));

            if (flags == 1 ) {
                unsorted_dbs.put(name, getDatabase(name));
            }

        }
        if (flags != 1)
                return dbs_unsorted.elements();

        //now sort
        dbs = Sorter.sortStringKeys(unsorted_dbs);

        Vector dbs_sorted = new Vector(dbs.size());

        for (int i = 0; i < dbs.size(); i++) {
            // The sorted keys are the same names used for unsorted_dbs, so every lookup finds its
            // database.
            dbs_sorted.addElement(unsorted_dbs.get((String)dbs.elementAt(i)));
        }
        return dbs_sorted.elements();
    }

    public AgiScheduledEventProducer getScheduler()
    {
        return new AgoScheduler(m_httpServer);
    }

    public AgiInvokedEventProducer getInvoker()
    {
        return new AgoInvoker(m_httpServer);
    }

    public AgiDataSourceEventProducer getDataSourceEventProducer()
    {
        return new AgoDataSourceProducer(m_httpServer);
    }

    public AgiServletInvokerEventProducer getServletInvoker() {
        return new AgoServletInvoker(m_httpServer);
    }

    public AgiCluster getClusterProducer() {
        return new AgoCluster(m_httpServer,m_session);
    }

    public void addListener(String name, String db, boolean persistent) {
        m_httpServer.getServerObjectHolder().add(name, db, persistent);
    }

    public boolean removeListener(String name, String db) {
        return m_httpServer.getServerObjectHolder().remove(name, db);
    }

    public AgMetaData listAsMeta(String db) {
        return m_httpServer.getServerObjectHolder().listAsMeta(db);
    }

    /**
     *
     * Inform all the server listeners that the server has started.
     *
     */
    public void fireServerStartListeners()
    {
         if (m_httpServer.isTrace())
             m_httpServer.trace("Firing ServerStart listeners");

         // save the context classloader
        Thread thr = Thread.currentThread();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();

        // Every fire method below follows the same pattern. Listeners run in holder order, each
        // under its own context class loader, which is put back in the finally block even when the
        // listener throws. A listener's exception is logged and the next listener still runs. Each
        // event's data stores are closed after its listener returns.
        for (Enumeration listeners = m_httpServer.getServerObjectHolder().elements(); listeners.hasMoreElements(); )
        {
            ObjectHolderEntry ohe = (ObjectHolderEntry)listeners.nextElement();

             if (m_httpServer.isTrace())
                 m_httpServer.trace("Firing " + ohe.getName());

            AgiServerListener l = (AgiServerListener) ohe.getObject();

            if (l == null)  {
                 continue;  //nothing to fire
            }

            AgoServerStartEvent e = new AgoServerStartEvent(this, ohe.getDatabase(), m_session);
            // The event's data stores are set up by the entry name before the listener's class
            // loader is installed.
            e.initAgDatas(ohe.getName());

            try {
                // set the current classloader to the classloader of the object that is
                // being set for this interface. Do this so that the user object can
                // load its resources properly from a package perspective.

                ClassLoader newContextClassLoader = ohe.getClassLoader();

                thr.setContextClassLoader(newContextClassLoader);

                try {
                    if (l instanceof AgiInitDatas)
                        ((AgiInitDatas) l).ag_initDataStores(e);
                    else  {   // user class does not implement AgiInitDatas, so just use system objects
                        e.ag_initDataStoresAutomatically();
                    }
                    // The data stores are set up inside the try so that a failure there is logged
                    // like a listener failure and does not stop the loop.
                    l.serverStarted(e);
                }
                catch (Exception x) {
                    getAgiServer().errlog("Exception running server start listeners: " + x);
                }
            }
            finally {
                      // restore the old context class loader
                thr.setContextClassLoader(oldContextClassLoader);
            }

            e.closeAllAgaDatas();
        }
        if (m_httpServer.isTrace())
            m_httpServer.trace("Finished firing all ServerStart listeners");
    }

    /**
     *
     * Inform all the server listeners that the server is stopping.
     */
    public void fireServerStopListeners()
    {
         if (m_httpServer.isTrace())
             m_httpServer.trace("Firing ServerStop listeners");

        // save the context classloader
        Thread thr = Thread.currentThread();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();

        for (Enumeration listeners = m_httpServer.getServerObjectHolder().elements(); listeners.hasMoreElements(); )
        {
                ObjectHolderEntry ohe = (ObjectHolderEntry)listeners.nextElement();

                 if (m_httpServer.isTrace())
                     m_httpServer.trace("Firing " + ohe.getName());

                AgiServerListener l = (AgiServerListener) ohe.getObject();

                if (l == null) {
                     continue;  // nothing to fire
                }

                AgoServerStopEvent e = new AgoServerStopEvent(this, ohe.getDatabase(), m_session);
                e.initAgDatas(ohe.getName());

                try {
                    // set the current classloader to the classloader of the object that is
                    // being set for this interface. Do this so that the user object can
                    // load its resources properly from a package perspective.

                    ClassLoader newContextClassLoader = ohe.getClassLoader();

                    thr.setContextClassLoader(newContextClassLoader);

                    try   {
                        if (l instanceof AgiInitDatas)
                            ((AgiInitDatas) l).ag_initDataStores(e);
                        else  {   // user class does not implement AgiInitDatas, so just use system objects
                            e.ag_initDataStoresAutomatically();
                        }

                        l.serverStopped(e);

                    } catch (Exception x) {
                        getAgiServer().errlog("Exception running server stop listeners: " + x);
                    }
                }
                finally {
                    // restore the old context class loader
                    thr.setContextClassLoader(oldContextClassLoader);
                }

                e.closeAllAgaDatas();
        }
        ((AgoServletInvoker)getServletInvoker()).cleanup();

        if (m_httpServer.isTrace())
            m_httpServer.trace("Finished firing all ServerStop listeners");
    }

    /**
     * Inform all of the server listeners that the server has encountered an error.
     * @param   ex  the Exception that has been thrown for the server
     */

    public void fireServerErrorListeners(Exception ex)
    {
        if (m_httpServer.isTrace())
            m_httpServer.trace("Firing ServerError listeners");

         // save the context classloader
        Thread thr = Thread.currentThread();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();

        for (Enumeration listeners = m_httpServer.getServerObjectHolder().elements(); listeners.hasMoreElements(); )
        {
            ObjectHolderEntry ohe = (ObjectHolderEntry)listeners.nextElement();

             if (m_httpServer.isTrace())
                 m_httpServer.trace("Firing " + ohe.getName());

            AgiServerListener l = (AgiServerListener) ohe.getObject();

            if (l == null)  {
                 continue;  //nothing to fire
            }

            AgoServerErrorEvent e = new AgoServerErrorEvent(this, ohe.getDatabase(), m_session,  ex);
            e.initAgDatas(ohe.getName());

            try {
                // set the current classloader to the classloader of the object that is
                // being set for this interface. Do this so that the user object can
                // load its resources properly from a package perspective.

                ClassLoader newContextClassLoader = ohe.getClassLoader();

                thr.setContextClassLoader(newContextClassLoader);

                try {
                    if (l instanceof AgiInitDatas)
                        ((AgiInitDatas) l).ag_initDataStores(e);
                    else  {   // user class does not implement AgiInitDatas, so just use system objects
                        e.ag_initDataStoresAutomatically();
                    }
                    l.serverError(e);
                }
                catch (Exception x) {
                    getAgiServer().errlog("Exception running server error listeners: " + x);
                }
            }
            finally {
                      // restore the old context class loader
                thr.setContextClassLoader(oldContextClassLoader);
            }

            e.closeAllAgaDatas();
        }
        if (m_httpServer.isTrace())
            m_httpServer.trace("Finished firing all ServerError listeners");
    }


    /**
     *
     * Inform all of the server listeners that a user has successfully logged onto <br>
     * the server.
     *
     */
     public boolean fireUserLoginListeners(Principal newUser, HttpServletRequest request)
     {
        if (m_httpServer.isTrace())
            m_httpServer.trace("Firing UserLogin listeners");

         // save the context classloader
        Thread thr = Thread.currentThread();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();

        for (Enumeration listeners = m_httpServer.getServerObjectHolder().elements(); listeners.hasMoreElements(); )
        {
           ObjectHolderEntry ohe = (ObjectHolderEntry)listeners.nextElement();

            if (m_httpServer.isTrace())
                m_httpServer.trace("Firing " + ohe.getName());

           AgiServerListener l = (AgiServerListener) ohe.getObject();

           if (l == null)  {
                continue; // nothing to fire
           }

           String db = ohe.getDatabase();

            AgoUserLoginEvent e = new AgoUserLoginEvent(this, db, m_session,
                            (AgUser) newUser, request);
           e.initAgDatas(ohe.getName());

           try {
               // set the current classloader to the classloader of the object that is
               // being set for this interface. Do this so that the user object can
               // load its resources properly from a package perspective.

               ClassLoader newContextClassLoader = ohe.getClassLoader();

               thr.setContextClassLoader(newContextClassLoader);

               try  {
                   if (l instanceof AgiInitDatas)
                       ((AgiInitDatas) l).ag_initDataStores(e);
                   else  {   // user class does not implement AgiInitDatas, so just use system objects
                       e.ag_initDataStoresAutomatically();
                   }

                   // The first listener that returns false vetoes the login. Later listeners are
                   // not called, and false goes back to the caller. The finally block still
                   // restores the class loader and closes the data stores on this return. A
                   // listener that throws is logged and does not veto.
                   if (!l.userLogin(e) ) {   //dont let anyone else try it
                            return false;
                        }
               }
               catch (Exception x) {
                   getAgiServer().errlog("Exception running user login listeners: " + x);

               }
           }
           finally {
                   // restore the old context class loader
                   thr.setContextClassLoader(oldContextClassLoader);
                   e.closeAllAgaDatas();
           }
        }
        if (m_httpServer.isTrace())
            m_httpServer.trace("Finished firing all UserLogin listeners");
        // True means no listener vetoed, including when there are no listeners at all.
        return true;
    }

    /**
     *
     *Inform all of the server listeners that a user has logged off of the server.
     *
     */
     public void fireUserLogoutListeners(AgiSession userSession)
     {
        if (m_httpServer.isTrace())
            m_httpServer.trace("Firing UserLogout listeners");

         // save the context classloader
        Thread thr = Thread.currentThread();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();

        for (Enumeration listeners = m_httpServer.getServerObjectHolder().elements(); listeners.hasMoreElements(); )
        {
            ObjectHolderEntry ohe = (ObjectHolderEntry)listeners.nextElement();

            if (m_httpServer.isTrace())
                m_httpServer.trace("Firing " + ohe.getName());

            AgiServerListener l = (AgiServerListener) ohe.getObject();

            if (l == null)  {
                 continue; //nothing to fire
            }

            AgoUserLogoutEvent e = new AgoUserLogoutEvent (this, ohe.getDatabase(), m_session, userSession);
            e.initAgDatas(ohe.getName());

            try {
                // set the current classloader to the classloader of the object that is
                // being set for this interface. Do this so that the user object can
                // load its resources properly from a package perspective.

                ClassLoader newContextClassLoader = ohe.getClassLoader();

                thr.setContextClassLoader(newContextClassLoader);

                try   {
                    if (l instanceof AgiInitDatas)
                        ((AgiInitDatas) l).ag_initDataStores(e);
                    else  {   // user class does not implement AgiInitDatas, so just use system objects
                        e.ag_initDataStoresAutomatically();
                    }
                    l.userLogout(e);
                }
                catch (Exception x) {
                    getAgiServer().errlog("Exception running user logout listeners: " + x);
                }
            }
            finally {
                    // restore the old context class loader
                    thr.setContextClassLoader(oldContextClassLoader);
            }

            e.closeAllAgaDatas();
        }
        if (m_httpServer.isTrace())
            m_httpServer.trace("Finished firing all UserLogout listeners");
    }

    /**
     *
     * Inform all of the server listeners that the server is in the process of
     * deactivating.
     *
     */
    public void fireServerDeactivatingListeners()
    {
         if (m_httpServer.isTrace())
            m_httpServer.trace("Firing ServerDeactivating listeners");

         // save the context classloader
        Thread thr = Thread.currentThread();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();

        for (Enumeration listeners = m_httpServer.getServerObjectHolder().elements(); listeners.hasMoreElements(); )
        {
           ObjectHolderEntry ohe = (ObjectHolderEntry)listeners.nextElement();

           if (m_httpServer.isTrace())
               m_httpServer.trace("Firing " + ohe.getName());

            AgiServerListener l = (AgiServerListener) ohe.getObject();

            if (l == null)  {
                continue;  //nothing to fire
            }

            AgoServerDeactivatingEvent e = null;
                try {
               // set the current classloader to the classloader of the object that is
               // being set for this interface. Do this so that the user object can
               // load its resources properly from a package perspective.

               ClassLoader newContextClassLoader = ohe.getClassLoader();
               thr.setContextClassLoader(newContextClassLoader);

               Class[] args = new Class[1];
               args[0] = AgoServerDeactivatingEvent.class;
               try {
                  // getDeclaredMethod finds only methods declared in the listener's own class. A
                  // serverDeactivating inherited from a superclass is not found, and that listener
                  // is skipped. The continue still runs the finally block, so the class loader is
                  // restored.
                  l.getClass().getDeclaredMethod("serverDeactivating", args);
               } catch (NoSuchMethodException ex) {
                  // not implemented, so bail
                  continue;
               }

               e = new AgoServerDeactivatingEvent(this, ohe.getDatabase(), m_session);
               e.initAgDatas(ohe.getName());

                    if (l instanceof AgiInitDatas) {
                           ((AgiInitDatas) l).ag_initDataStores(e);
                       }
                   else  {   // user class does not implement AgiInitDatas, so just use system objects
                           e.ag_initDataStoresAutomatically();
                   }
                    l.serverDeactivating(e);

            }
        catch (Exception x) {
            // Unlike the other fire methods, this one also prints the stack trace before logging.
            x.printStackTrace();
            getAgiServer().errlog("Exception running server deactivating listeners: " + x);
            }
            finally {
                    // restore the old context class loader
                    thr.setContextClassLoader(oldContextClassLoader);
            }
            e.closeAllAgaDatas();
        }
        if (m_httpServer.isTrace())
            m_httpServer.trace("Finished firing all ServerDeactivating listeners");
    }

    /**
     *
     * Inform all of the server listeners that the server is deactivated.
     *
     */
    public void fireServerDeactivatedListeners()
    {
         if (m_httpServer.isTrace())
             m_httpServer.trace("Firing ServerDeactivated listeners");

         // save the context classloader
        Thread thr = Thread.currentThread();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();

        for (Enumeration listeners = m_httpServer.getServerObjectHolder().elements(); listeners.hasMoreElements(); )
        {
           ObjectHolderEntry ohe = (ObjectHolderEntry)listeners.nextElement();

            if (m_httpServer.isTrace())
                m_httpServer.trace("Firing " + ohe.getName());

           AgiServerListener l = (AgiServerListener) ohe.getObject();

           if (l == null)  {
                continue; //nothing to fire
           }

           AgoServerDeactivatedEvent e = null;
               try {
              // set the current classloader to the classloader of the object that is
              // being set for this interface. Do this so that the user object can
              // load its resources properly from a package perspective.

              ClassLoader newContextClassLoader = ohe.getClassLoader();

              thr.setContextClassLoader(newContextClassLoader);


              Class[] args = new Class[1];
              args[0] = AgoServerDeactivatedEvent.class;
              try {
                 // As with deactivating, only a serverDeactivated declared directly in the
                 // listener's class counts. Other listeners are skipped.
                 l.getClass().getDeclaredMethod("serverDeactivated", args);
              } catch (NoSuchMethodException ex) {
                 // not implemented, so bail
                 continue;
              }

              e = new AgoServerDeactivatedEvent(this, ohe.getDatabase(), m_session);
              e.initAgDatas(ohe.getName());

              if (l instanceof AgiInitDatas)
                 ((AgiInitDatas) l).ag_initDataStores(e);
              else   {  // user class does not implement AgiInitDatas, so just use system objects
              e.ag_initDataStoresAutomatically();
              }
              l.serverDeactivated(e);
           }
           catch (Exception x) {
            getAgiServer().errlog("Exception running server deactivated listeners: " + x);
           }
            finally {

                   // restore the old context class loader
                   thr.setContextClassLoader(oldContextClassLoader);
               }
           e.closeAllAgaDatas();
        }
        if (m_httpServer.isTrace())
            m_httpServer.trace("Finished firing all ServerDeactivated listeners");
    }

    /**
     * Inform all of the server listeners that an exception has happened during <br>
     * an http request.
     *
     * The event handler method has the following signature.
     *  public boolean httpError(AgoHttpErrorEvent event)
     * If the error is resolved, return true; otherwise return false. Other listeners
     * will be notified if the error is not resolved.
     *
     * @param   req         the HTTP request
     * @param   res         the HTTP response
     * @param   error       the error description
     * @param   detail      the error detail
     * @param   ex          the exception that is being caught (null if no exception)
     */
    public boolean fireHttpErrorListeners(AgiHttpServletRequest req,
                        AgiHttpServletResponse res, String error, String detail, Throwable ex)
    {
        if (m_httpServer.isTrace())
            m_httpServer.trace("Firing HttpError listeners");

        // Only a listener's return value changes handled. Since the loop stops at the first true,
        // a listener that throws leaves it false.
        boolean handled = false;

         // save the context classloader
        Thread thr = Thread.currentThread();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();

        for (Enumeration listeners = m_httpServer.getServerObjectHolder().elements(); listeners.hasMoreElements(); )
        {
           ObjectHolderEntry ohe = (ObjectHolderEntry)listeners.nextElement();

            if (m_httpServer.isTrace())
                m_httpServer.trace("Firing " + ohe.getName());

           AgiServerListener l = (AgiServerListener) ohe.getObject();

           if (l == null) {
               continue;  //nothing to fire
           }

           AgoHttpErrorEvent e = null;
               try {
              // set the current classloader to the classloader of the object that is
              // being set for this interface. Do this so that the user object can
              // load its resources properly from a package perspective.

               ClassLoader newContextClassLoader = ohe.getClassLoader();
               thr.setContextClassLoader(newContextClassLoader);

              // see if the listener implements httpError. if it doesn't, then just
              // continue on with the next listener.

               Class[] args = new Class[1];
               args[0] = AgoHttpErrorEvent.class;
               try {
                       // Only listeners whose own class declares httpError(AgoHttpErrorEvent) are
                       // notified. An inherited method is not found here.
                       l.getClass().getDeclaredMethod("httpError", args);
               } catch (NoSuchMethodException nme) {
                       // not implemented, so bail
                       continue;
               }

               e = new AgoHttpErrorEvent(this, ohe.getDatabase(), m_session, req, res, error, detail, ex);
               e.initAgDatas(ohe.getName());

               if (l instanceof AgiInitDatas)
                      ((AgiInitDatas) l).ag_initDataStores(e);
                else   {  // user class does not implement AgiInitDatas, so just use system objects
                      e.ag_initDataStoresAutomatically();
                }

                handled = l.httpError(e);
           }
           catch (Exception x) {
               x.printStackTrace();
               getAgiServer().errlog("Exception running server httpError listeners: " + x);
           }
           finally {
                   // restore the old context class loader
                   thr.setContextClassLoader(oldContextClassLoader);
           }

           e.closeAllAgaDatas();

           // if the listener fully handled the error, then don't fire any of the
           // other listeners, just unwind out and return true.

           if (handled) {
                   // The first listener that reports the error as handled stops the loop, so later
                   // listeners never see it.
                   break;
           }
        }
        if (m_httpServer.isTrace())
            m_httpServer.trace("Finished firing all httpError listeners");
        // False when no listener handled the error, including when none implement httpError.
        return handled;
    }


    /**
     * Gets an element from the Server.
     *
     * Depending on the element type, there could be additional information contained in the supplied
     * Hashtable.
     *
     * @param <b>name</b>  String value corresponding to the name of the object to be obtained.
     * @param <b>type</b>  String value corresponding to the type of the object to be obtained.
     * @param <b>info</b>  Hashtable containing additional information about the object to be obtained.
     * @return <b>AgiAdmElementBase</b>  Administration API object.
     * @exception  <b>AgoUnrecoverableSystemException</b>  Thrown
     *                if the method has reported an unrecoverable error.
     * @exception  <b>AgoSecurityException</b>  Thrown
     *                if access to this method is denied.
     *
     */
    public AgiAdmElementBase getElement(String name, String type, Hashtable info )
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        //check the name and type
        AgiAdmElementBase  element=null;
        // The Database entry in info is optional and may be null. It is passed on to the
        // directory, table and design element types.
        String database = (info!=null) ? (String) info.get("Database") : null;
        AgoDatabase db = null;
        if (StringMisc.isEmpty(name) || StringMisc.isEmpty(type)) {
              throw new AgoApplicationException(null, m_IC,
                                                        55);
        }
        try {
            if (type.equals("Server"))
            {
                // The server itself is never returned as an element.
                throw new AgoApplicationException(null, m_IC,
                                                        1, m_IC.getString(2), null);
            }

            //database
            else if (type.equals("Database"))
            {
                element = (AgoDatabase) getDatabase(name);
            }

            //directories
            else if (type.equals("Tables") || type.equals("Forms") || type.equals("Views") ||
                      type.equals("EJB JARs & Media") || type.equals("Pages") || type.equals("Objects")  ||
                      type.equals("General") || type.equals("Images") || type.equals("Sounds") || type.equals("Jars") )
            {
                element = new PvSrvDirectory(type, type, database, null, this);
            }

            //security directories
            else if (type.equals("Security") || type.equals("SilverSecurity") ||
                     type.equals("NTSecurity") || type.equals("LDAPSecurity") || type.equals("NISPLUSSecurity") ||
                     type.equals("CertificateSecurity")||type.equals("Domain")|| type.equals("LDAPServer")|| type.equals("NISPLUSServer")||
             type.equals("SilverUsers")|| type.equals("NTUsers")|| type.equals("LDAPUsers")||
             type.equals("NISPLUSUsers")|| type.equals("SilverGroups")|| type.equals("NTGroups")||
             type.equals("LDAPGroups")||type.equals("NISPLUSGroups"))
            {
                 element = new PvSrvDirectory(type, type, database, info, this);
            }

            //users/groups/world
            else if (type.equals("SilverGroup") || type.equals("NTGroup") || type.equals("LDAPGroup")
             || type.equals("NISPLUSGroup") || type.equals("World"))
            {
                element = new PvSrvGroup(name, type, info, this);
            }
            else if (type.equals("SilverUser") || type.equals("NTUser") || type.equals("LDAPUser")
             || type.equals("NISPLUSUser") || type.equals("CertificateUser") )
            {
                element = new PvSrvUser(name, type, info, this);
            }

            //user reference
            else if (type.equals("UserReference"))
            {
                // A user reference needs info for its Group entry. For the same reason an
                // application object needs info for ParentURL.
                if (info == null)
                    throw new AgoApplicationException(null, m_IC,
                                                        55);

                String group = (String) info.get("Group");
                element = new PvSrvUserReference(name, type, group, this);
            }
            //table
            else if (type.equals("Table"))
            {
                db = (AgoDatabase) getDatabase(database);
                element = new AgoTable(name, db,m_httpServer);
            }

            //deployed object
            else if (type.equals("Deployed Object"))
            {
                element = new PvSrvDeployedObject(name, type, database, this);
            }

            //all class files
            else if (type.equals("Form") || type.equals("View") || type.equals("Image")
               || type.equals("Sound") || type.equals("Page") || type.equals("General element"))
            {
               element = new PvSrvDesignElement(name, type, database, this);
            }

            //application object; the caller supplies the parent URL
            else if (type.equals("Application Object"))
            {
                URL parentURL = null;

                if (info == null)
                    throw new AgoApplicationException(null, m_IC,
                                                        55);

                if ((parentURL = (URL) info.get("ParentURL")) == null) {
                    throw new AgoApplicationException(null, m_IC,
                                                        17, m_IC.getString(61), null);
                }
                element = new PvSrvDesignElement(name, type, database, this, parentURL);
            }
            //package directories
            else if (type.equals("Package"))
            {
                element = new PvSrvDirectory(type, type, database, info, this);
            }
            else
            {
                throw new AgoApplicationException(null, m_IC, 0, type, null);
            }
        }
        catch (Exception ex) {
            // Application, security and unrecoverable exceptions pass through unchanged. Anything
            // else is wrapped as unrecoverable.
            if (ex instanceof AgoUnrecoverableSystemException)
                throw (AgoUnrecoverableSystemException) ex;
            else if (ex instanceof AgoSecurityException)
                throw (AgoSecurityException) ex;
            else if (ex instanceof AgoApplicationException)
                throw (AgoApplicationException) ex;
            else throw new AgoUnrecoverableSystemException(ex, m_IC, 62);
        }

        return element;

    }

    /**
     * Saves all changes made to this container and its child objects to the repository.
     */
        public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException {

        m_chgMgr.fireChanges();
    }

    /**
     * Login the user for this session. Not supported.
     */
    public boolean loginUser() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
       //abandon ship
        throw new AgoUnrecoverableSystemException (null, m_IC,
                                                        44);
    }

    /**
     * Logout the user for this session.
     */
    public void logoutUser() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
       m_session.invalidate();
    }

    /**
     * Reloads the properties from the running server and records its props version. getProperty
     * uses that version to tell whether the loaded set is out of date.
     */
    public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);

        DaemonProperties props = m_httpServer.getProperties();

       // strip off the extra properties
        Properties tempProps = props.stripHandler(m_httpServer.getIdentifier());
        m_serverPropsVersion = m_httpServer.getPropsVersion();

        m_props = PvAdmServerProps.convertProperties (tempProps);

        Hashtable copy = cloneProperties();

        return copy;
    }
    public Object getProperty (String propName) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);

        // The properties are reloaded on first use, and again whenever the server's props version
        // has moved past the one last loaded.
        if ((m_props == null) || (m_serverPropsVersion < m_httpServer.getPropsVersion())) {
            getProperties();
        }

        Object prop = m_props.get(propName);
        return prop;
    }

    /**
     * Every key is checked before the change is registered, so one bad name refuses the whole
     * table. Nothing is applied until saveChanges fires the registered changes.
     */
    public void setProperties (Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);

        Enumeration enumeration = props.keys();
        while (enumeration.hasMoreElements()) {
                String property = (String) enumeration.nextElement();
                if (PvAdmServerProps.isValidProperty(property,false) == null)
                    throw new AgoApplicationException (null, m_IC, 0, property, null);
        }
        m_chgMgr.registerChange(this, 1,
                                                            props, null);
    }

        // Helper method
    public void setProperty(String property, Object value) throws AgoUnrecoverableSystemException, AgoSecurityException {
        // Null names and values are refused here because the change table cannot hold them.
        if ( (property == null) || (value == null) )
            throw new AgoApplicationException(null, m_IC, 0, property, null);
        Hashtable props = new Hashtable();
        props.put(property, value);
        setProperties(props);
    }


/*
 * OVERRIDDEN METHODS FOR PERMISSIONS
 */

    public Hashtable getPermissions() throws AgoUnrecoverableSystemException,
       AgoSecurityException
    {
        return getPermissions(1);
    }

    //gets permissions for the directory
    public Hashtable getPermissions(int flags)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        return internalGetPermissions(m_ambryAdministration, getName(), flags);
    }

    public void setPermissions(Hashtable perms)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // The second parameter is deliberately null for the server-level permission change.
        String[] params = new String[2];
        params[0] = m_ambryAdministration;
        params[1] = null;

        m_chgMgr.registerChange(this, 2, perms, params);
    }


    /**
         * Create an empty ACL that can be set on containers.
         */
    public Acl createAcl() {
        AgoAcl agoAcl = new AgoAcl(this);
        return agoAcl;
    }

    /**
      * Create an entry to be added to an ACL
     */
    public AclEntry createAclEntry () {
        AgoAclEntry agoAclEntry = new AgoAclEntry();
        return agoAclEntry;
    }

    /**
     *  parseUser for server
     */
    public Principal parseUser (String userName) throws  AgoBadPrincipalException {
        if (StringMisc.isEmpty(userName)) {
              throw new AgoApplicationException(null, m_IC,
                                                        55);
        }
        AgoPrincipalName pname = new AgoPrincipalName(userName);
        String type = null;
        // User names must belong to one of the five realms. Certificate users are accepted here,
        // but there is no certificate group in parseGroup.
        if (pname.inSSRealm()) {
           type = "SilverUser";
        } else if (pname.inNTRealm()) {
           type = "NTUser";
        } else if (pname.inLDAPRealm() ) {
           type = "LDAPUser";
        } else if (pname.inNisPlusRealm() ) {
           type = "NISPLUSUser";
        } else if (pname.inCertRealm() ) {
           type = "CertificateUser";
        } else {
           // Principal name should be of the SilverStream, NT, LDAP, NIS+ or certificate
           // security domain
           throw new AgoBadPrincipalException (null, m_IC, 58, null, null);
        }
        Hashtable userInfo = null;
        // Only NT, LDAP and NIS+ users carry their authority, under the key their realm expects.
        // Other realms get null info.
        if (type.equals("NTUser")) {
           userInfo = new Hashtable();
           String domain = pname.getAuthority();
           userInfo.put("DomainName", domain);
        } else if (type.equals("LDAPUser")) {
           userInfo = new Hashtable();
           String ldapServer = pname.getAuthority();
           userInfo.put("LDAPServer", ldapServer);
        } else if (type.equals("NISPLUSUser")) {
           userInfo = new Hashtable();
           String nisPlusServer = pname.getAuthority();
           userInfo.put("NISPLUSServer", nisPlusServer);
        }
        PvSrvUser user = new PvSrvUser(userName, type, userInfo, this);
        return user;
    }

    /**
     *  parseGroup for server
     */
    public Group parseGroup (String groupName) throws  AgoBadPrincipalException {
        if (StringMisc.isEmpty(groupName)) {
              throw new AgoApplicationException(null, m_IC,
                                                        55);
        }
        AgoPrincipalName pname = new AgoPrincipalName(groupName);
        String type = null;
        if (pname.inSSRealm()) {
           type = "SilverGroup";
        } else if (pname.inNTRealm()) {
           type = "NTGroup";
        } else if (pname.inLDAPRealm() ) {
           type = "LDAPGroup";
        } else if (pname.inNisPlusRealm() ) {
           type = "NISPLUSGroup";
        } else {
           // The text in this source is SYS, two backslashes, World. It is compared ignoring case,
           // and only after none of the realms matched.
           if (groupName.equalsIgnoreCase("SYS\\\\World")) {
             return (Group)getWorldPrincipal();
           } else {
             // Group name should be of the SilverStream, NT, LDAP or NIS+
             // security domain
             throw new AgoBadPrincipalException (null, m_IC, 59, null, null);
           }
        }

        Hashtable groupInfo = null;
        if (type.equals("NTGroup")) {
           groupInfo = new   Hashtable();
           String domain = pname.getAuthority();
           groupInfo.put("DomainName", domain);
        } else if (type.equals("LDAPGroup")) {
           groupInfo = new   Hashtable();
           String ldapServer = pname.getAuthority();
           groupInfo.put("LDAPServer", ldapServer);
        } else if (type.equals("NISPLUSGroup")) {
           groupInfo = new   Hashtable();
           String nisPlusServer = pname.getAuthority();
           groupInfo.put("NISPLUSServer", nisPlusServer);
        }
        PvSrvGroup group = new PvSrvGroup(groupName, type, groupInfo, this);
        return group;
    }

    /**
     * Get the system defined principal for representing all users,
     * authenticated or not
     */
    public Principal getWorldPrincipal() {
        // Created on first use and kept per instance with a fixed name and no locksmith flag.
        if (m_world == null) {
            Hashtable groupInfo = new Hashtable();
            groupInfo.put("FullyQualifiedName", "SYS\\\\World");
            groupInfo.put("Description", "");
            groupInfo.put("IsLocksmith", new Boolean(false));
            m_world = new PvSrvGroup("SYS\\\\World", "World", groupInfo, this);
        }
        return m_world;
    }

    /**
     * Check is a Principal represents all users
     */
    public boolean isWorldPrincipal (Principal principal) {
        boolean isworld = false;
        if ((principal != null) && getWorldPrincipal().equals(principal) ) {
            isworld = true;
        }
        return isworld;
    }

    /**
     * Get the principal of the current logged in user (if any)
     */
    public java.security.Principal getCurrentPrincipal() {
        PvSrvUser user = null;
        try {
            // Any failure, such as no current principal or one that is not an AgUser, gives null.
            // A principal in none of the listed realms and not anonymous gets a null type.
            AgUser agUser = (AgUser) AmbryThread.getCurrentPrincipal();
            AgoPrincipalName apName = agUser.getQualifiedName();
            String type = null;
            String prop = null;
            String authority = apName.getAuthority();
            Hashtable userInfo = new Hashtable();
            if (apName.inSSRealm()) {
                type = "SilverUser";
            } else if (apName.inNTRealm()) {
                type = "NTUser";
                userInfo.put("DomainName", authority);
            } else if (apName.inLDAPRealm() ) {
                type = "LDAPUser";
                userInfo.put("LDAPServer", authority);
            } else if (apName.inNisPlusRealm() ) {
                type = "NISPLUSUser";
                userInfo.put("NISPLUSServer", authority);
            } else if (apName.inCertRealm() ) {
                type = "CertificateUser";
            } else if (apName.isAnonymous() ) {
                type = "AnonymousUser";
            }
            userInfo.put("FullyQualifiedName", agUser.getQualifiedNameString());
            prop = agUser.getDescription();
            userInfo.put("Description", (prop==null)?"":prop);
            prop = agUser.getFullName();
            userInfo.put("FullName", (prop==null)?"":prop);
            // 0x4000 is the locksmith privilege bit
            boolean bLock = ( (agUser.getPermissions() & 0x4000) != 0);
            userInfo.put("IsLocksmith", new Boolean(bLock));
            user = new PvSrvUser(apName.getName(), type, userInfo, m_server);
       } catch (Exception e) {
       }

       return user;
    }

    /**
     * Get the licenses registered with this server.
     * @return java.util.Enumeration
     */
    public java.util.Enumeration getLicenses()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);

        AmbryWebbase silvermaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();

        Vector licenseVector = new Vector();
        int licenseCount = 0;

        AgConnection dbConn = null;

        try {
            dbConn = silvermaster.getConnection();
            licenseCount = AgUserLicenseHelper.getLicenses(dbConn, licenseVector);
            // No licenses gives null, not an empty enumeration.
            return (licenseCount == 0) ? null : licenseVector.elements();
        }
        catch (Exception e) {
            throw new AgoUnrecoverableSystemException(e, m_IC, 227);
        }
        finally {
            if (dbConn != null) {
                silvermaster.releaseConnection(dbConn);
            }
        }
    }

    /**
     * Delete the license specified by licenseString.
     * @param licenseString java.lang.String
     * @exception AgoUnrecoverableSystemException Thrown if the license could not be deleted.
     */
    public synchronized void deleteLicense(String licenseString)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);

        AmbryWebbase silvermaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();

        AgConnection dbConn = null;

        // A null license string is refused before a connection is taken.
        if (licenseString == null)  {
            throw new AgoUnrecoverableSystemException(null, m_IC,
                                                        222);
        }
        try {
            dbConn = silvermaster.getConnection();

            if (AgUserLicenseHelper.delLicense(dbConn, licenseString) == 0) {
                throw new AgoUnrecoverableSystemException(null, m_IC,
                                                        223, licenseString, null);
            }
        }
        catch (Exception e) {
            // The error thrown for a license that was not found is wrapped here as well, with the
            // original as its cause.
            throw new AgoUnrecoverableSystemException(e, m_IC,
                                                        226, licenseString, e.getMessage());
        }
        finally {
            if (dbConn != null) {
                silvermaster.releaseConnection(dbConn);
            }
        }
    }


    /**
         * Retrieve all CA certificates.
         *
     * @return java.util.Enumeration  enumerator of AgiAdmCertificates
     * @exception AgoUnrecoverableSystemException
     *  Thrown if the method has an unrecoverable error.
     * @exception AgoSecurityException
     *  Thrown if the method is denied access.
         */
    public java.util.Enumeration getCertificates()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        return getCertificates(1);
    }

    /**
     * Retrieve all certificates.
     *
     * @param flags int  this is a bit mask that defines what kind of certificates to return
     *                   (1 CA, 2 DSA server, 4 RSA server).
     * @return java.util.Enumeration  enumerator of AgiAdmCertificates
     * @exception AgoUnrecoverableSystemException
     *  Thrown if the method has an unrecoverable error.
     * @exception AgoSecurityException
     *  Thrown if the method is denied access.
         */
    public java.util.Enumeration getCertificates(int flags)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);

        // flags is a bit mask. For example, 5 returns CA certificates plus RSA server
        // certificates.
        boolean getCaCerts = ((flags & 1) != 0);
        boolean getDsaCerts = ((flags & 2) != 0);
        boolean getRsaCerts = ((flags & 4) != 0);
        AmbryWebbase silvermaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        AgConnection dbConn = null;
        AgMetaData rootMeta = null;
        PvAdmCertificate admCertificate = null;

        Vector admCertificateVector = new Vector();

        try {
            dbConn = silvermaster.getConnection();

            if (getCaCerts) {
                rootMeta = new AgMetaData();
                CertificateHelper.getCACertInfo(dbConn, rootMeta);

                for (AgMetaData childMeta = rootMeta.getFirstChild(); childMeta != null; childMeta = childMeta.getNextMetaData()) {
                    admCertificate = new PvAdmCertificate("CA_Certificate");
                    admCertificate.initFromMetaData(childMeta);
                    admCertificateVector.addElement(admCertificate );
                }
            }

            if (getDsaCerts || getRsaCerts) {
                rootMeta = new AgMetaData();
                // Server certificates are limited to this server's name, and only DSA or RSA types
                // named in flags are kept.
                CertificateHelper.getCertInfo(dbConn, 1, rootMeta, m_httpServer.getName());  //only the certificates for this server

                for (AgMetaData childMeta = rootMeta.getFirstChild(); childMeta != null; childMeta = childMeta.getNextMetaData()) {

                    String certType = (String)childMeta.getProperty("CertificateType");

                    if ((getDsaCerts && certType.equals("Server_Certificate_DSA")) ||
                        (getRsaCerts && certType.equals("Server_Certificate_RSA")) ) {

                        admCertificate = new PvAdmCertificate(certType);
                        admCertificate.initFromMetaData(childMeta);

                        java.util.Date expiration = AgDateHelper.stringToDate(admCertificate.getExpirationDate());
                        java.util.Date starting = AgDateHelper.stringToDate(admCertificate.getStartDate());
                        java.util.Date now = new java.util.Date();

                        // Server certificates outside their start-to-expiration range are left
                        // out. CA certificates are not filtered by date.
                        if (now.after(expiration) || now.before(starting)) {
                            //never return expired or not started certificates
                        }else {
                            admCertificateVector.addElement(admCertificate );
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a bad date or a missing CertificateType, becomes a single
            // unrecoverable error with the cause attached.
            throw new AgoUnrecoverableSystemException(e, m_IC, 230);
        }
        finally {
            if (dbConn != null) {
                silvermaster.releaseConnection(dbConn);
            }
        }
        return admCertificateVector.elements();
    }

    /**
     * Add the specified certificate to the system.
     *
     * @param sourceDirectory java.lang.String      The directory that the certificate resides in
     * @param sourceName java.lang.String           The name of the certificate
     * @exception AgoUnrecoverableSystemException  Thrown if the certificate could not be added.
     */
    public void addCertificate(String sourceDirectory, String sourceName)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);
        if (StringMisc.isEmpty(sourceDirectory) || StringMisc.isEmpty(sourceName)) {
            throw new AgoApplicationException(null, m_IC, 55);
        }

        AmbryWebbase silvermaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        AgConnection dbConn = null;

        try {
            File file = new File(sourceDirectory, sourceName);
            // The file length is cast to int, and a single read must return the whole file, or the
            // assertion fails.
            int len = (int)file.length();
            byte [] certificate = new byte[ len ];
            FileInputStream in = new FileInputStream(file);
            int len2;
            try {
                len2 = in.read(certificate);
            } finally {
                in.close();
            }
            Assert.isTrue(len == len2, "Read the wrong number of bytes");
            dbConn = silvermaster.getConnection();
            AgMetaData tabmeta = DBDatabase.getTable(silvermaster.getDBSchema(), "AgCertificates");
            if (!CertificateHelper.putCACert(dbConn, certificate, tabmeta)) {
                throw new AgoUnrecoverableSystemException(null, SrvAdmResources.getIC(), 46);
            }
        }
        catch (Exception ex) {
            // Every failure, including the rejected-certificate error thrown just above, is
            // wrapped in this one error with the original as its cause.
            throw new AgoUnrecoverableSystemException(ex, SrvAdmResources.getIC(), 228);
        }
        finally {
            if (dbConn != null) {
                silvermaster.releaseConnection(dbConn);
            }
        }
    }

    /**
     * Delete the specified certificate from the system.
     *
     * @param cert com.syrorio.rts.adminapi.AgiAdmCertificate
     * @exception AgoUnrecoverableSystemException   Thrown if the certificate could not be deleted.
     */
    public void deleteCertificate(AgiAdmCertificate cert)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);

        if (cert == null) {return;}

        AmbryWebbase silvermaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        AgConnection dbConn = null;

        int certId = cert.getID();

        try {
            dbConn = silvermaster.getConnection();
            if (!CertificateHelper.delCACert(dbConn, certId)) {
                throw new AgoUnrecoverableSystemException(null, SrvAdmResources.getIC(), 233);
            }
        }
        catch (Exception ex) {
            // The error thrown above for a failed delete is also wrapped here with its cause.
            throw new AgoUnrecoverableSystemException(ex, SrvAdmResources.getIC(), 229);
        }
        finally {
            if (dbConn != null) {
                silvermaster.releaseConnection(dbConn);
            }
        }
        return;
    }

    /**
     * Get a certificate object from the Administration interface. Always null here.
     * @return com.syrorio.rts.adminapi.AgiAdmCertificate
     */
    public AgiAdmCertificate getCertificateObject() {
        return (AgiAdmCertificate)null;
    }

    /**
     * Get a AgiAdmMailAccount object from the Administration interface. Note that after
     * you have modified the object, you can then add it to the system.
     * @return com.syrorio.rts.adminapi.AgiAdmMailAccount
     */
    public AgiAdmMailAccount getMailAccountObject() {
       return (AgiAdmMailAccount) new AgoMailAccount();
    }

    /**
     * Get the current sessions from the system.
     * @return java.util.Enumeration (of PvSrvSession objects)
     * @exception AgoUnrecoverableSystemException   Thrown if the method has reported an unrecoverable error.
     */
    public java.util.Enumeration getSessions()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);

        Vector v = new Vector();
        AgMetaData sessMeta = m_httpServer.getSessionManager().snapshot();

        for (AgMetaData child = sessMeta.getFirstChild(); child != null; child = child.getNextMetaData()) {
            PvSrvSession session = new PvSrvSession();
            session.initFromMetaData(child);
            v.addElement(session);
        }
        return v.elements();
    }

    /**
     * Retrieve a list of the running threads associated with the Server
     * @return Enumeration(of PvSrvThread objects)
     * @exception AgoUnrecoverableSystemException
     *  Thrown if an unrecoverable error occurrs during the operation
     * @exception AgoSecurityException
     *  Thrown if the method is denied access
     */
    public java.util.Enumeration getThreads()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);

        Thread[] tarray = null;
        PvSrvThread srv_thread =null;
        String state = null;
        // activeCount is only an estimate. enumerate can fill fewer slots, which stay null and are
        // skipped. Threads started after the count are not listed.
        int tcount = Thread.activeCount();
        Vector v = new Vector(tcount);
        tarray = new Thread[tcount];
        Thread.enumerate(tarray);
        for (int i = 0; i < tcount; i++) {
            Thread thr = tarray[i];
            if (thr != null) {
                srv_thread = new PvSrvThread();
                srv_thread.setName(thr.getName());
                // Only AmbryThread instances carry status, session, start time and busy time.
                // Other threads are reported by name only.
                if (thr instanceof AmbryThread) {
                    AmbryThread athr = (AmbryThread)thr;
                    state = athr.getStatus();
                    if (state != null) {
                        srv_thread.setState(state);
                    }
                    AgiSession sess = athr.getSession();
                    if ((sess != null) && (sess instanceof SilverSession)) {
                        PvSrvSession srv_sess = new PvSrvSession();
                        AgMetaData sessMeta = ((SilverSession) sess).snapshot();
                        if (sessMeta != null) {
                            srv_sess.initFromMetaData(sessMeta);
                        }
                        srv_thread.setAssociatedSession(srv_sess);
                    }
                    srv_thread.setStartDate(new Date(athr.getStartTimeMillis()));
                    srv_thread.setBusyTime(athr.getBusyElapsedMillis());
                }
                v.addElement(srv_thread );
            }
        }
        return v.elements();
    }

    /**
    *  Retrieve a statistics container for Server.
        *  @return com.syrorio.rts.adminapi.AgiAdmStatContainer
        *  @exception AgoUnrecoverableSystemException
        *  Thrown if the method has reported an unrecoverable error.
    */

    public AgiAdmStatContainer getStatServer()
        throws AgoUnrecoverableSystemException
    {
        String path = PvSrvStatElement.getChildPath(null, m_httpServer.getHost());
        return (AgiAdmStatContainer) getStatElement(path);
    }

    /**
    *  Retrieve a statistics element for path.
    *  @param path java.lang.String
    *  @return com.syrorio.rts.adminapi.AgiAdmStatElement
    *  @exception AgoUnrecoverableSystemException
    *  Thrown if the method has reported an unrecoverable error.
    */

    public AgiAdmStatElement getStatElement(String path)
        throws AgoUnrecoverableSystemException
    {
        PvSrvStatElement element = null;
        Object[] properties = StatHelper.getElementFromPath(path);
        String name = (String) properties[0];
        String type = (String) properties[1];
        Boolean isContainer = (Boolean) properties[2];
        String className = null;

        // get a cache of allocated stat elements
        if (m_statElemCache == null)
            m_statElemCache = new Hashtable(31);

        //cache the element to avoid multiple instantiations
        synchronized (m_statElemCache) {
                // Elements are cached by path, so repeated lookups of one path share an instance.
                element = (PvSrvStatElement)m_statElemCache.get(path);

                if (null == element) {
                    try {

                        // The path decides whether a container or an element class is
                        // instantiated. Both must have a public no-argument constructor.
                        if (isContainer) {
                            className = PvSrvStatContainer.convertTypeToClassName(type);
                        }
                        else {
                            className = PvSrvStatElement.convertTypeToClassName(type);
                        }
                        Class elementClass = Class.forName(className);
                        element =  (PvSrvStatElement) elementClass.newInstance();
                        element.setName(name);
                        element.setType(type);
                        element.setPath(path);
                        element.setAgiServer(this);
                    }
                    catch (Exception e) {
                        // A failed lookup or instantiation returns null and is not cached, so the
                        // next call for that path tries again.
                        return null;
                    }
                    m_statElemCache.put(path, element);
                }
        }
        return element;
    }

    /**
    *  Retrieve a statistics set.
    *  @return com.syrorio.rts.adminapi.AgiAdmStatSet
    */
    public AgiAdmStatSet getStatSet()
    {
        return new AgoStatSet(this);
    }

    /**
    *  Retrieve a statistics set from a meta data
    *  @param metaStatSet meta data
    *  @return com.syrorio.rts.adminapi.AgiAdmStatSet
    */
    public AgiAdmStatSet getStatSet(AgMetaData metaStatSet)
    {
        AgoStatSet statSet = new AgoStatSet(this, metaStatSet);
        try {
            statSet.initialize();
        }
        catch (Exception e) {
            // A stat set whose metadata cannot be initialized gives null.
            return null;
        }
        return statSet;
    }


    /**
         * Retrieve misc statistics for the Server
         * @return com.syrorio.rts.adminapi.AgiAdmStatistics
         * @exception AgoUnrecoverableSystemException
         *  Thrown if the retrieval operation has failed.
         * @exception AgoSecurityException
         *  Thrown if access to this method is denied.
         */
    public AgiAdmStatistics getStatistics()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        return (AgiAdmStatistics)new PvSrvStatistics(m_httpServer);
    }

    /**
    *  Returns the server build information
    *  @return String the server build information
    */
    public java.lang.String getBuildDescription()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);

        return m_httpServer.getVersion();
    }

    /**
        * Shutdown the Server. This call will return prior to completing the shutdown.
        * @param restart   if true, setup the Server for immediate restart
        * @exception AgoUnrecoverableSystemException   Thrown if the method has reported an unrecoverable error.
        */
    public void shutdown(boolean restart, String[][] options)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        shutdown(false, restart, options);
    }

    /**
     * Shutdown the Server. This call will return prior to completing the shutdown.
     * @param deactivate if true, deactivate the server
     * @param restart   if true (and deactivate is false), setup the Server for immediate restart
     * @exception AgoUnrecoverableSystemException   Thrown if the method has reported an unrecoverable error.
     */
        public void shutdown(boolean deactivate, boolean restart, String[][] options)
            throws AgoUnrecoverableSystemException, AgoSecurityException
    {

        AgAdminResource.getAdminResource().checkSecurity(2);
        // deactivate takes precedence. With deactivate true, restart is passed through to the
        // deactivation and the other branches are skipped.
        if (deactivate)
            m_httpServer.deactivate(true, restart);
        else if (restart) {
            m_httpServer.restart();
        }
        else {
            m_httpServer.shutdown();
        }
    }


    /*
     * Tell the server to deactivate
     */
    public void deactivate() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);

        m_httpServer.deactivate(false, false);
    }

/*
 * OVERRIDDEN METHODS
 */

    public void doSetProperties(Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException {
        internalSetProperties(props);
    }

    /**
     * Only the first key of the change table is handled. The tables built for these changes carry
     * one key each. Unknown actions are ignored without error.
     */
    public void doSrvChanges(Hashtable changes) throws AgoUnrecoverableSystemException, AgoSecurityException {
        String action;
        Enumeration keys = changes.keys();
        action = (String) keys.nextElement();

        if (action.equals("AddLicense")) {
            String license = (String) changes.get(action);
            internalAddLicense(license);
        }
        else if (action.equals("AddCertificate")) {
            AgMetaData meta = (AgMetaData) changes.get(action);
            internalAddCertificate(meta);
        }
        else if (action.equals("DeleteCertificate")) {
            AgMetaData meta = (AgMetaData) changes.get(action);
            internalDeleteCertificate(meta);
        }
        else if (action.equals("SetMailAccounts")) {
            Enumeration accts = (Enumeration) changes.get(action);
            internalSetMailAccounts(accts);
        }

    }

/*
 * END OVERRIDDEN METHODS
 */

    public AgiSession getServerSession() {
        return m_session;
    }

    /**
    * Get supported Database Drivers for server installation
    * @return java.util.Enumeration
    */



     public Enumeration getDatabaseDriverList()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
       AgAdminResource.getAdminResource().checkSecurity(1);

        Vector v = new Vector();
        AgMetaData meta = getDBInfo();

        AgMetaData dbDriversMeta = meta.findChild("DBDRIVERS", null,  null, true);
        if (dbDriversMeta != null) {
           String [] drivers = (String []) dbDriversMeta.getProperty("DBDriverList");
           for (int i=0; i<drivers.length; i++) {
               v.addElement(drivers[i]);
           }
        }

        return v.elements();
    }


    /**
    * Get supported JDBC Drivers for server installation
    * @return java.util.Enumeration
    */
    public Enumeration getJdbcDriverList()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {

        AgAdminResource.getAdminResource().checkSecurity(1);
        Vector v = new Vector();

        AgMetaData meta = getDBInfo();

        AgMetaData jdbcDriversMeta = meta.findChild("JDBCDRIVERS", null,  null, true);
        if (jdbcDriversMeta!=null) {
           String [] drivers = (String []) jdbcDriversMeta.getProperty("JdbcDriver");
           for (int i=0; i<drivers.length; i++) {
               v.addElement(drivers[i]);
           }
        }
        return v.elements();
    }

    /**
    * Get supported LDS Keys for server installation
    * @return java.util.Enumeration
    */
    public Enumeration getLdsKeyList()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);

         Vector v = new Vector();
        AgMetaData meta = getDBInfo();

        AgMetaData ldsKeysMeta = meta.findChild("LDSKEYS", null,  null, true);
        if (ldsKeysMeta != null) {
           String [] keys = (String []) ldsKeysMeta.getProperty("DBLDSList");
           for (int i=0; i<keys.length; i++) {
               v.addElement(keys[i]);
           }
        }

        return v.elements();
    }

    /**
    * Get supported Database Platform Definitions for server installation
    * @return java.util.Enumeration (of PvAdmDatabasePlatform objects)
    */
    public java.util.Enumeration getDatabasePlatformList()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {

        AgAdminResource.getAdminResource().checkSecurity(1);

        Vector v = new Vector();

        // Only DBMS children are turned into platforms here. The LDSKEYS, DBDRIVERS and
        // JDBCDRIVERS children at the head of the same metadata are skipped by the type test.
        AgMetaData dbPlatformsMeta = getDBInfo();
        if (dbPlatformsMeta!=null) {

           for (AgMetaData child = dbPlatformsMeta.getFirstChild(); child != null;
                                       child = child.getNextMetaData()) {
                     String metaType = child.getType();
              if ("DBMS".equals(metaType)) {
                 String name = child.getStringValue("Platform");
                 String jdbcDriver = child.getStringValue("JdbcDriver");
                 String dbDriver = child.getStringValue("DBDriver");
                 String ldsKey = child.getStringValue("LDSKey");
                 String driverSet = child.getStringValue("DriverSet");
                 String jdbcUrlHint = child.getStringValue("Hint");
                 // getDBInfo always writes SingleDatabase, so the default of 1 is used only for
                 // metadata from elsewhere. The constructor gets true exactly when the value is 0.
                 int dualModeFlag = child.getIntValue("SingleDatabase", 1);

                 // Figure out the jdbc version really intended for this entry by examining its metadata
                 String version = "1.0";
                 // An entry counts as JDBC "2.0" if it names any of the three JDBC 2.0 data source
                 // classes; otherwise it is "1.0".
                 if ( (null != child.getStringValue("Jdbc20DataSourceFactory", null)) ||
                         (null != child.getStringValue("XADataSource", null)) ||
                             (null != child.getStringValue("ConnectionPoolDataSource", null)) ) {
                     version = "2.0";
                 }

                 PvAdmDatabasePlatform dbp = new PvAdmDatabasePlatform(name, jdbcDriver, dbDriver,
                                                                       ldsKey, driverSet, jdbcUrlHint,
                                                                       dualModeFlag == 0,
                                                                       version);
                 v.addElement(dbp);
              }
           }
        }

        // Sort by unique name before returning enumeration
      int platformCount = v.size();
      String[] uniqueNames = new String[platformCount];

      Hashtable tmpHash = new Hashtable();

      // Fill arrays with keys for sorting
      for (int ii = 0; ii < platformCount; ii++) {
        // This relies on unique names being distinct. With duplicates the Hashtable keeps only the
        // last platform, and it would then fill every slot that sorts to that name.
        uniqueNames[ii] = ((PvAdmDatabasePlatform)v.elementAt(ii)).getUniqueName();
        tmpHash.put(uniqueNames[ii], v.elementAt(ii));
      }

      // Sort key array
      Arrays.sort(uniqueNames);

      // Fill result vector with elements in sorted order
      for (int ii = 0; ii < platformCount; ii++) {
        // Writes the platforms back into the same Vector in ascending unique-name order.
        v.setElementAt(tmpHash.get(uniqueNames[ii]), ii);
      }

        return v.elements();
    }

    /**
     * Builds, once, the driver metadata that the driver, LDS key and platform lists read. The
     * result is held in the static g_platforms and nothing in this class clears it, so later
     * changes to the platform metadata are not seen. The children end up as LDSKEYS, DBDRIVERS and
     * JDBCDRIVERS at the head, because each appendHead goes in front of the last. One DBMS child
     * follows per DRIVER entry, in platform order.
     */
    private synchronized AgMetaData getDBInfo() {
        if (g_platforms != null )
            return g_platforms;

        AgDBMSPlatformMgr mgr = (AgDBMSPlatformMgr)AgDBMSPlatformMgr.getDBPlatformMgr();
                  AgMetaData platforms = mgr.getPlatformMeta();

                      AgMetaData retMeta = new AgMetaData();

                  // collections that hold the unique set of values ...
                  Hashtable knownJdbcDrivers = new Hashtable();
                  Vector knownDBDrivers = new Vector();
                  Vector knownLDSKeys = new Vector();

           for (AgMetaData platformMeta = platforms.getFirstChild();
                          null != platformMeta;
                          platformMeta = platformMeta.getNextMetaData()) {
                              AgMetaData metadbSupported = platformMeta.findChild("SUPPORTED", null , null );
                              String platformName = platformMeta.getNameProperty();

                              for (AgMetaData drvMeta = platformMeta.getFirstChild();
                                 null != drvMeta;
                                 drvMeta = drvMeta.getNextMetaData()) {
                     if (drvMeta.getType().equals("DRIVER")) {
                              AgMetaData metaSupported = drvMeta.findChild("SUPPORTED", null , null);
                              // Values set on a driver entry win over the platform's Default*
                              // values. Driver set and hint fall back to fixed text.
                              String jdbcDriver = drvMeta.getStringValue("JdbcDriver",
                                                                         platformMeta.getStringValue("DefaultJdbcDriver", null));
                              String dbDriver = drvMeta.getStringValue("DBDriver",
                                                                       platformMeta.getStringValue("DefaultDBDriver", null));
                              String ldsKey = drvMeta.getNameProperty();
                              String driverSet = drvMeta.getStringValue("DriverSet",
                                                                         "No description available");
                              String jdbcURLHint = drvMeta.getStringValue("Hint", "No hint available");
                              int jdbcURLOverride = drvMeta.getIntValue("Override", 0);
                              String dsFactory = drvMeta.getStringValue("Jdbc20DataSourceFactory", null);
                              String cpds = drvMeta.getStringValue("ConnectionPoolDataSource", null);
                              String xads = drvMeta.getStringValue("XADataSource", null);

                                      AgMetaData m = new AgMetaData("DBMS");
                         m.setProperty("LDSKey", ldsKey);
                         m.setProperty("Platform", platformName);
                         m.setProperty("JdbcDriver", jdbcDriver);
                         m.setProperty("DBDriver", dbDriver);
                         m.setProperty("DriverSet", driverSet);
                         m.setProperty("Hint", jdbcURLHint);
                         m.setProperty("Override", new Integer(jdbcURLOverride));
                                         m.setProperty("Jdbc20DataSourceFactory", dsFactory);
                                         m.setProperty("ConnectionPoolDataSource", cpds);
                                         m.setProperty("XADataSource", xads);

                         // SingleDatabase comes from the driver's own SUPPORTED child if it has
                         // one, otherwise from the platform's SUPPORTED child. It is 0 when
                         // neither exists, and it is always written, so readers never see it
                         // missing.
                         int singleDatabase = 0;
                         if (null != metaSupported) {
                                 singleDatabase = metaSupported.getIntValue("SingleDatabase", 0);
                             }
                                 else
                             if (null != metadbSupported) {
                                 singleDatabase = metadbSupported.getIntValue("SingleDatabase", 0);
                                     }

                                 m.setProperty("SingleDatabase", new Integer(singleDatabase));
                                 retMeta.appendTail(m);
                                 m = null;

                         // store on our known items ...
                                 knownJdbcDrivers.put(jdbcDriver, jdbcDriver);
                                 knownDBDrivers.addElement(dbDriver);
                                 knownLDSKeys.addElement(ldsKey);
                              }
                              }
                         }

                 // add in the jdbc odbc driver, which is not listed in the
                     // platform metadata
                     knownJdbcDrivers.put("com.ms.jdbc.odbc.JdbcOdbcDriver",
                                                  "com.ms.jdbc.odbc.JdbcOdbcDriver" );

                                       AgMetaData m = new AgMetaData("JDBCDRIVERS");

                                   // convert all of our collections to string arrays ....
                                   String[] drivers = null;
                     int size = knownJdbcDrivers.size();
                 if (size > 0 ) {
                                           drivers = new String[size];

                                       Enumeration e = knownJdbcDrivers.keys();
                                       int i = 0;
                                       while (e.hasMoreElements()) {
                                               // Hashtable key order is not defined, so the JDBC
                                               // driver list comes out in no particular order.
                                               // DBDRIVERS and LDSKEYS keep metadata order.
                                               drivers[i] = (String) e.nextElement();
                                               i++;
                                           }
                                   }

                                   m.setProperty("JdbcDriver", drivers );
                     retMeta.appendHead(m);

                     m = new AgMetaData("DBDRIVERS");
                     drivers = null;
                     size = knownDBDrivers.size();
                     if (size > 0 ) {
                               // The DBDRIVERS and LDSKEYS arrays are left null when no DRIVER
                               // entries exist.
                               drivers = new String[size];

                           Enumeration e = knownDBDrivers.elements();
                           int i = 0;
                           while (e.hasMoreElements()) {
                                   drivers[i] = (String) e.nextElement();
                                   i++;
                           }
                       }

                                   m.setProperty("DBDriverList", drivers );
                     retMeta.appendHead(m);

                     m = new AgMetaData("LDSKEYS");
                     drivers = null;
                     size = knownLDSKeys.size();

                     if (size > 0 ) {
                               drivers = new String[size];

                           Enumeration e = knownLDSKeys.elements();
                           int i = 0;
                           while (e.hasMoreElements()) {
                                   drivers[i] = (String) e.nextElement();
                                   i++;
                           }
                       }

                                   m.setProperty("DBLDSList", drivers );
                     retMeta.appendHead(m);

                     g_platforms = retMeta;
                     return g_platforms;
     }

    /**
    * Get supported ResourceAdapters
    * @return java.util.Enumeration (of resource adapter names)
    */
    public Enumeration getResourceAdapters()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
       AgAdminResource.getAdminResource().checkSecurity(1);

       AgEISResourceAdapterManager eisRAManager = AgEISResourceAdapterManager.getEISResourceAdapterManager();

       Iterator names = eisRAManager.getResourceAdapterNames();
       Vector ra = new Vector();
       if (null != names) {
          while (names.hasNext()) {
             ra.addElement(names.next());
          }
       }
       return ra.elements();
    }

     /**
             * NOT SUPPORTED
             * @exception AgoUnrecoverableSystemException always thrown
         */

       public java.util.Enumeration getDispatcherGroups()
               throws AgoUnrecoverableSystemException, AgoSecurityException
       {
                   //abandon ship
                   throw new AgoUnrecoverableSystemException(null, m_IC,
                                                        44);
       }


    /**
             * NOT SUPPORTED
             * @exception AgoUnrecoverableSystemException always thrown
         */

       public java.util.Enumeration getCacheManagerGroups()
            throws AgoUnrecoverableSystemException, AgoSecurityException
         {
                 //abandon ship
                 throw new AgoUnrecoverableSystemException(null, m_IC,
                                                        44);
         }

    /**
             * NOT SUPPORTED
             * @exception AgoUnrecoverableSystemException always thrown
         */

       public java.util.Enumeration getLoadManagerGroups()
            throws AgoUnrecoverableSystemException, AgoSecurityException
          {
                  //abandon ship
                  throw new AgoUnrecoverableSystemException(null, m_IC,
                                                        44);
          }

    /**
             * NOT SUPPORTED
             * @exception AgoUnrecoverableSystemException always thrown
         */
       public java.util.Enumeration getClusters()
               throws AgoUnrecoverableSystemException, AgoSecurityException
       {
                //abandon ship
                throw new AgoUnrecoverableSystemException(null, m_IC,
                                                        44);
       }

    /**
             * Forcibly close all idle database connections of this server.
             * @exception AgoUnrecoverableSystemException
             *      Thrown if the method has reported an unrecoverable error
             * @exception AgoSecurityException
             *      Thrown if access to this method is denied
         */
       public void deleteIdleDatabaseConnections()
                throws AgoUnrecoverableSystemException, AgoSecurityException
       {
           AgAdminResource.getAdminResource().checkSecurity(2);

           try {
                m_httpServer.disconnectIdleDBConnections();
           }
        catch (Exception ex) {
           if (ex instanceof AgoUnrecoverableSystemException)
                    throw (AgoUnrecoverableSystemException) ex;
           else if (ex instanceof AgoSecurityException)
                    throw (AgoSecurityException) ex;
           else throw new AgoUnrecoverableSystemException(ex, m_IC, 102);
        }

           return;
       }

    /**
    * Get supported ORB key values (for property com.syrorio.orb.orbkey)
    * @return java.util.Enumeration (of Strings)
    */
    public Enumeration getOrbKeyList()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
       AgAdminResource.getAdminResource().checkSecurity(1);

       Vector orbKeyList = new Vector();

       // Loaded on first use and then shared by every instance through the static arrays.
       if (g_orbKeys == null)
          getOrbData();

       for (int i = 0; i < g_orbKeys.length; i++) {
          orbKeyList.add(g_orbKeys[i]);
       }

       return orbKeyList.elements();
    }

    /**
    * Get supported display names for ORBs
    * @return java.util.Enumeration (of Strings)
    */
    public Enumeration getOrbDisplayNameList()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
       AgAdminResource.getAdminResource().checkSecurity(1);

       Vector orbNameList = new Vector();

       if (g_orbDisplayNames == null)
          getOrbData();

       for (int i = 0; i < g_orbDisplayNames.length; i++) {
          orbNameList.add(g_orbDisplayNames[i]);
       }

       return orbNameList.elements();
    }

    // Initialize ORB data
    private synchronized void getOrbData() {

            AgoOrbPlatformMgr mgr = AgoOrbPlatformMgr.getORBPlatformMgr();
                  AgMetaData platforms = mgr.getPlatformMeta();

        Vector knownOrbKeys = new Vector();
        Vector knownOrbDispNames = new Vector();

           for (AgMetaData meta = platforms.getFirstChild(); null != meta; meta = meta.getNextMetaData()) {
              if (meta.getType().equalsIgnoreCase("PLATFORM")) {
                 knownOrbKeys.addElement((String)meta.getProperty("Name"));
                 knownOrbDispNames.addElement((String)meta.getProperty("DisplayName"));
              }
           }

         g_orbKeys = new String[knownOrbKeys.size()];
         knownOrbKeys.toArray(g_orbKeys);

         g_orbDisplayNames = new String[knownOrbDispNames.size()];
         knownOrbDispNames.toArray(g_orbDisplayNames);

    }

    // Fast way to ping the server; always alive.
    public boolean isAlive(boolean force) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        return true;
    }

    public java.util.Enumeration getConnectionPools(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
       // flags: 1 sort, 2 SilverStream databases, 4 floating pools, 8 connector pools

       AgAdminResource.getAdminResource().checkSecurity(1);

       AgoConnectionPool cp = null;
       Vector vPools = new Vector();
       // flags is a bit mask. At least one of 2, 4 or 8 must be set, or the call is refused. For
       // example, 7 returns the known webbase pools plus floating pools, sorted by name.
       boolean bGetSsswDbs = (flags & 2) > 0;
       boolean bGetFloating = (flags & 4) > 0;
       boolean bGetConnector = (flags & 8) > 0;
                    boolean bSort = (flags & 1) > 0;

       if (!bGetSsswDbs && !bGetFloating && !bGetConnector) {
          throw new AgoApplicationException(null, m_IC,
                                                        103);
       }

       try {
          if (bGetSsswDbs) {
             // Get all the databases to start with
             for (Enumeration enumeration = httpd.enumerateKnownWebbaseNames(); enumeration.hasMoreElements(); ) {
                cp = new AgoJDBCConnectionPool((String)enumeration.nextElement(), "SilverStreamDatabase", this);
                vPools.addElement(cp);
             }
          }

          if (bGetFloating) {
             //Get all Floating Connection Pools
             Enumeration poolNames = AgoConnectionPool.getPoolNames("**FLOATING_CP**");
             Enumeration enumeration = poolNames;

             for (; enumeration.hasMoreElements(); ) {
                cp = new AgoJDBCConnectionPool((String)enumeration.nextElement(), "FloatingConnectionPool", this);
                vPools.addElement(cp);
             }
          }

                               if (bGetConnector) {
             // get all connector connection pools eligible for listing
             Enumeration poolNames = AgoConnectionPool.getPoolNames("**CONNECTOR_CP**");
             Enumeration enumeration = poolNames;
             for (; enumeration.hasMoreElements();) {
                cp = new AgoConnectorConnectionPool((String)enumeration.nextElement(), "ConnectorConnectionPool", this);
                vPools.addElement(cp);
             }
                         }
          // Without flag 1 the pools stay grouped in fetch order: webbase pools, then floating
          // pools, then connector pools.
          if (bSort) {
                      //Sort by name
             AgoConnectionPool[] arr = new AgoConnectionPool[vPools.size()];
             vPools.toArray(arr);

             Qsort.sort(arr, false);
             vPools.removeAllElements();
             Misc.addArrayElementsToVector(vPools, arr);
             }
      }
       catch (Exception ex) {
             if (ex instanceof AgoUnrecoverableSystemException)
                throw (AgoUnrecoverableSystemException) ex;
             else if (ex instanceof AgoSecurityException)
                throw (AgoSecurityException) ex;
             else throw new AgoUnrecoverableSystemException(ex, m_IC, 104);
          }

          return vPools.elements();
       }

       public AgiAdmConnectionPool addConnectionPool(String name, String type, Hashtable props)
                            throws AgoSystemDatabaseException, AgoUnrecoverableSystemException, AgoSecurityException
                        {
                      AgAdminResource.getAdminResource().checkSecurity(2);

            AgoConnectionPool pool = null;
                    try {
                       // The pool object is chosen by type, then createPool builds it from props.
                       pool = AgoConnectionPool.getConnectionPool(name, type, this);
                       pool.createPool(props);
        }
                catch ( AgoSystemDatabaseException ex) {
          throw ex;
        }
        catch (AgoUnrecoverableSystemException ex) {
             throw ex;
                 }
          catch ( AgoSecurityException ex) {
             throw ex;
        }

                return pool;
        }

    /**
     * Return all of the cipher suites that are supported.
     * @param flags  bit mask: 1 sorts the result, 2 returns DSA suites,
     *               4 returns RSA suites and 8 returns CORBA suites.
     *                   <p>
     * @return java.util.Enumeration (of PvSrvCipherSuite objects)
     * @exception AgoUnrecoverableSystemException
     *      Thrown if the method has reported an unrecoverable error
     * @exception AgoSecurityException
     *      Thrown if access to this method is denied
     */

   public java.util.Enumeration getCipherSuites(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException
   {
           AgAdminResource.getAdminResource().checkSecurity(1);

           Enumeration singleCipherSuite = null;
           Vector vSuites = new Vector();
           boolean bGetDsa = (flags & 2) > 0;
           boolean bGetRsa = (flags & 4) > 0;
           boolean bGetCorba = (flags & 8) > 0;
                boolean bSort = (flags & 1) > 0;

           // At least one of the DSA, RSA or CORBA bits must be set. Unsorted results come back
           // grouped as RSA, then DSA, then CORBA.
           if (!bGetDsa && !bGetRsa && !bGetCorba) {
              throw new AgoApplicationException(null, m_IC,
                                                        105);
           }

           try {
              if (bGetRsa) {
                        singleCipherSuite = getSingleCipherSuite("rsa");
                        while (singleCipherSuite.hasMoreElements()) {
                                 CipherSuiteEntry cse = (CipherSuiteEntry)singleCipherSuite.nextElement();
                                vSuites.addElement(new PvSrvCipherSuite(cse.getName(), cse.getType(),
                                                                          cse.getDescription(), cse.getEnabled(), this));
          }
          }

              if (bGetDsa) {
                            singleCipherSuite = getSingleCipherSuite("dsa");
                        while (singleCipherSuite.hasMoreElements()) {
                          CipherSuiteEntry cse = (CipherSuiteEntry)singleCipherSuite.nextElement();
                          vSuites.addElement(new PvSrvCipherSuite(cse.getName(), cse.getType(), cse.getDescription(), cse.getEnabled(), this));
                        }

                        }


                 if (bGetCorba) {
                                   singleCipherSuite = getSingleCipherSuite("corba");
                           while (singleCipherSuite.hasMoreElements()) {
                                    CipherSuiteEntry cse = (CipherSuiteEntry)singleCipherSuite.nextElement();
                                  vSuites.addElement(new PvSrvCipherSuite(cse.getName(), cse.getType(), cse.getDescription(), cse.getEnabled(), this));
          }
        }
        if (bSort) {
          //Sort by name
          PvSrvCipherSuite[] arr = new PvSrvCipherSuite[vSuites.size()];
                vSuites.toArray(arr);

                Qsort.sort(arr, false);
          vSuites.removeAllElements();
            Misc.addArrayElementsToVector(vSuites, arr);
          }
    }

    catch (Exception ex) {
          if (ex instanceof AgoUnrecoverableSystemException)
                 throw (AgoUnrecoverableSystemException) ex;
              else if (ex instanceof AgoSecurityException)
                 throw (AgoSecurityException) ex;
          else throw new AgoUnrecoverableSystemException(ex, m_IC, 106);
        }

        return vSuites.elements();
    }

        private Enumeration getSingleCipherSuite(String type) throws AgoException
        {
            CipherSuiteData csd = null;

        if ("rsa".equalsIgnoreCase(type) ) {
           csd = new CipherSuiteData("rsa", m_httpServer);
        }
        else if ("dsa".equalsIgnoreCase(type) ) {
            csd = new CipherSuiteData("dsa", m_httpServer);
        }
        else if ("corba".equalsIgnoreCase(type) ) {
            csd = new CipherSuiteData("corba", m_httpServer);
        }

        // An unknown type, or a data set that fails to init, gives an empty enumeration instead of
        // an error.
        if (csd != null && csd.init()) {
           return csd.enumerateElements();
        } else {
               Vector vec = new Vector();
               return vec.elements();
            }
        }


   /**
    * Enable or disable cipher suites.
    * @param suites            all the suites to be set
    * @exception AgoUnrecoverableSystemException
    *      Thrown if the method has reported an unrecoverable error
    * @exception AgoSecurityException
    *      Thrown if access to this method is denied
    */
   public void setCipherSuites(Enumeration suites) throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      AgAdminResource.getAdminResource().checkSecurity(2);

      CipherSuiteData rsaEntries = new CipherSuiteData("rsa", m_httpServer);
      CipherSuiteData dsaEntries = new CipherSuiteData("dsa", m_httpServer);

      // Both data sets must load before any value is changed, so a failure leaves all settings as
      // they were.
      if (! (rsaEntries.init() && dsaEntries.init())) {
         throw new AgoUnrecoverableSystemException(null, ResourcesRsrc.getIC(), 704, null, null);
      }

      // Figure out where to set each new value
      while (suites.hasMoreElements()) {
         PvSrvCipherSuite cse = (PvSrvCipherSuite)suites.nextElement();
         // Only RSA and DSA suites are stored. Suites of any other type, such as CORBA, are
         // ignored.
         if ("rsa".equalsIgnoreCase(cse.getType()))
               rsaEntries.setElement(cse.getName(), cse.isEnabled() ? Boolean.TRUE : Boolean.FALSE);
         else if ("dsa".equalsIgnoreCase(cse.getType()))
               dsaEntries.setElement(cse.getName(), cse.isEnabled() ? Boolean.TRUE : Boolean.FALSE);
         }

         try {
         // RSA is saved before DSA. If the DSA save fails, the RSA changes are already saved.
         rsaEntries.save();
         dsaEntries.save();
      } catch (IOException ioe) {
         throw new AgoUnrecoverableSystemException(ioe, m_IC, 107);
         } catch (SQLException sqle) {
            throw new AgoUnrecoverableSystemException(sqle, m_IC, 107);
      }
   }


   public void resetMinMaxDatabaseConnections(boolean min, boolean max, boolean sysmin, boolean sysmax,
                                                                      AgiAdmDatabase database)
        throws AgoUnrecoverableSystemException, AgoSecurityException
   {

            AgAdminResource.getAdminResource().checkSecurity(2);
           getHttpServer();

            AgConnection dbConn = null;
            PropertiesHelper ph = null;
        AmbryWebbase webmaster = null;
        AgoDatabase db = (AgoDatabase)database;
        String dbname = null;
        String sdbname =  null;

        // A null database means the server-wide settings. In that case dbname and sdbname stay
        // null and the server's own properties are refreshed afterwards.
        if(null != db) {
               dbname = db.getName();
               sdbname = db.getSysDBName();
           }

        boolean status    = false;
        webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();

           try {
          dbConn = webmaster.getConnection();
          // the running settings, which every later save writes whole (saveProperties)
          ph = new PropertiesHelper(m_httpServer.getClusterID(), m_httpServer.getName(), m_httpServer.getProperties());
          status=ph.resetDBProperties(dbConn,min,max,sysmin,sysmax,dbname,sdbname);
                  if (!status) {
                   throw new AgoUnrecoverableSystemException(null, m_IC,  116,
                             null, null);
               }

            // refresh the cached properties; errors while refreshing a
            // database's properties are ignored
            if(database == null) {
               getProperties();
            } else {
                        try {
                            // A failure while refreshing one database's properties is ignored,
                            // because the reset itself has already succeeded.
                            database.getProperties();
                        } catch (Exception ex) {}
            }

           }catch (Exception e) {
               // This also wraps the failure thrown above, so the caller always sees one error
               // with the cause attached.
               throw new AgoUnrecoverableSystemException(e, m_IC,  116,
                                                                                  null, null);
           }finally{
           if(null != dbConn)
                       webmaster.releaseConnection(dbConn);
           }

    }

        /**
     * Retrieve the Cluster for this server, or null if it does not run in a cluster.
     *
     * @return com.syrorio.srv.api.AgiCluster
     */
    public AgiCluster getCluster() {
            // Null when the server is not running in a cluster.
            if (m_httpServer.isRunningInCluster())
            return getClusterProducer();
           else
            return null;
    }

    /**
     * Fetches the transaction services administration interface.
     *
     * @return AgiAdmJTS The transaction services interface.
     */
    public AgiAdmJTS getJTSAdmin() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        return new AgoAdmJTS(this);
    }

    /**
     * Return the directory the server is installed into.
     * @return java.io.File  The root installation directory for this server
     */
    public File getServerInstallDirectory()  {
        File installDir = null;
          installDir =  AGC.getApplicationRoot();
        return installDir;
    }


     /**
      * Return true if this Object is equal to another based on its class and the underlying httpd object.
      */
     public boolean equals(Object o) {
          if (o == null)
               return false;
          try {
               AgoServer s = (AgoServer) o;
               // Two objects are equal when their class names match by reference and they wrap the
               // same httpd instance. An object of another type ends in ClassCastException and
               // returns false.
               return (s.m_classname == this.m_classname) && (s.m_httpServer == this.m_httpServer);
          }
          catch (ClassCastException x) {
               //The whole point is that we don't want to blow it up if it's the wrong type.
               return false;
          }
     }

     /**
      * Return a hashcode for this object based on its ServerURL
      */
     public int hashCode() {
          // Objects that share an httpd share the URL built from that httpd's host and port. Their
          // hash codes therefore agree with equals.
          return getUniqueName().hashCode();
     }

     /**
      *	Return a simple string representation of this object
     */
    public String toString() {
        String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
            str += m_IC.buildMessage(128, m_url.toString(), null);
        return str;
    }
    public String getUniqueName() {
          return m_url.toString();
     }

     public httpd getHttpServer() {
             return m_httpServer;
     }

    public int getClusterID() {
       return m_httpServer.getClusterID();
    }

    public Enumeration getSupportedHardwareSSLAcceleratorVendors(String strPlatform)
        throws AgoException
    {
        throw new AgoException("Not implemented.");
    }

    public void installServerCertificateDSA (String strCN, String strO,
                                             String strOU, String strL,
                                             String strST, String strC,
                                             int iKeySize)
    	throws AgoHTTPStatusException, AgoException
    {
        throw new AgoException("Not implemented.");
    }

    public String installServerCertificateRSAStep1 (String strCN,
                                                    String strO,
                                                    String strOU,
                                                    String strL,
                                                    String strST,
                                                    String strC,
                                                    int iKeySize)
    	throws AgoHTTPStatusException, AgoUnrecoverableSystemException, AgoSecurityException, MalformedMetaDataException,
        	   AgoException, IOException
    {
        throw new AgoException("Not implemented.");
    }

    public void installServerCertificateRSAStep2 (String strCert)
    	throws AgoHTTPStatusException, AgoException
    {
        throw new AgoException("Not implemented.");
    }

    public String exportServerCertificateRSA (String strCN, String strPass)
        throws MalformedMetaDataException,
               AgoUnrecoverableSystemException, AgoSecurityException,
               AgoException, IOException
    {
        throw new AgoException("Not implemented.");
    }

    public void importServerCertificateRSA (String strPKCS12, String strPass)
        throws AgoHTTPStatusException,
        	   AgoException, IOException
    {
        throw new AgoException("Not implemented.");
    }
    
    public byte[] exportPrivateKeyRSA (String strCN, String strPass)
    	throws MalformedMetaDataException,
    		   AgoUnrecoverableSystemException, AgoSecurityException,
    		   AgoException, IOException
    {
        throw new AgoException("Not implemented.");
    }
    
    public void installServerCertificateRSAWithPrivateKey(String strCert,byte[] bPrivateKey, String strPass)
		throws AgoHTTPStatusException, AgoException
    {
        throw new AgoException("Not implemented.");
    }

    /**********************************************************************************
     PROTECTED METHODS
    **********************************************************************************/

        protected URL getChildrenLocation(int flags)
      throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        URL url = null;

        // there are no valid children, so there is no location

        return url;
    }

        protected AgiAdmElement createChildObject(String childName, String type)
    {
        AgiAdmElement retval = null;

        // Gives null for an unknown type, and also when no factory or webbase of that name exists.
        // The caller therefore gets nothing, not a pool that cannot work.
        if ("FloatingConnectionPool".equals(type)) {
           // create an instance of a floating pool if a factory for it is known
           if (null != AgJDBCPoolSystemManager.getJDBCPoolSystemManager().lookupFactory(childName)) {
              retval = new AgoJDBCConnectionPool(childName, type, this);
           }
        } else if ("SilverStreamDatabase".equals(type)) {
           // verify that the database exists
           AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase(childName);
           if (webbase != null) {
              retval = new AgoJDBCConnectionPool(childName, type, this);
           }
        }
                  else if ("ConnectorConnectionPool".equals(type)) {
                          // create an instance of a connector pool if a factory for it is known
                          if (null != AgConnectorPoolSystemManager.getConnectorPoolSystemManager().lookupFactory(childName)) {
                                  retval = new AgoConnectorConnectionPool(childName, type, this);
                          }
                  }
        return retval;
    }

    protected void internalSetProperties(Hashtable props)
                throws AgoUnrecoverableSystemException, AgoSecurityException
         {
          // Properties are applied one at a time. If one fails, the ones already applied stay
          // saved.
          Enumeration keys = props.keys();
          while (keys.hasMoreElements()) {
              Object key = keys.nextElement();
              // Only String keys are accepted. Any other key is refused, naming the key.
              if (! (key instanceof String)) {
                     throw new AgoApplicationException(null, m_IC, 0, key.toString(), null);
              }
              Object value = props.get(key);
              internalSetProperty( (String) key, value);
          }
          // the running server takes the new values
          m_httpServer.updateLocalProperties();
    }

    protected void internalSetProperty(String property, Object value)
                throws AgoUnrecoverableSystemException, AgoSecurityException
        {
           // The String cast below picks the private String overload. Without it the call would
           // bind to this Object overload again and recurse without end. Booleans become "true" or
           // "false" and Integers become decimal text, for example 8080 becomes "8080".
           if (value instanceof Boolean) {
              boolean val = ( (Boolean) value).booleanValue();
              internalSetProperty(property, val ? "true" : "false");
           }
           else if (value instanceof Integer) {
              internalSetProperty(property, ((Integer) value).toString());
           }
           else if (value instanceof String) {
              internalSetProperty(property, (String) value);
           }
           else {
              // Any other value type is refused, naming the value in the error.
              throw new AgoApplicationException(null, m_IC, 0, value.toString(), null);
           }
    }

    /**
     * Replaces the whole mail account list with the given accounts. Every account is checked and
     * converted before anything is stored, so one bad account leaves the stored list unchanged.
     */
    protected void internalSetMailAccounts(Enumeration accounts)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
          Vector v = new Vector();
        String[] sa = new String[6];

        try {
            while (accounts.hasMoreElements()) {
                  Object obj = accounts.nextElement();
                  if (! (obj instanceof AgiMailAccount))
                         throw new AgoApplicationException(null, m_IC, 0, obj.toString(), null);

                  AgiMailAccount account = (AgiMailAccount) obj;

                  String strServer    = account.getServerName();
               String strPort      = Integer.toString(account.getPort());
                  // User name and password are stored URL-encoded with the platform default
                  // encoding. Example: "a b@c" becomes "a+b%40c". An empty value stays empty, so
                  // the emptiness checks below still work.
                  String strUser      = URLEncoder.encode(account.getUserName());
                  String strPassword  = URLEncoder.encode(account.getPassword());
                  String strProtocol  = account.getProtocol();
                  String strMailopt   = account.getMailopt();

                  AgoMailAccount pvAcct  = null;
                  String secret      = null;
                  // Only AgoMailAccount objects are accepted, because the stored secret and the
                  // password-changed flag come from that class.
                  if (! (account instanceof AgoMailAccount) )
                    throw new AgoApplicationException(null, m_IC, 0, account.toString(), null);


                  pvAcct = (AgoMailAccount)account;
                  secret = pvAcct.getSecret();

                  // An empty password on an account whose password was never changed means "keep
                  // the current one", so the stored secret is used.
                  if (StringMisc.isEmpty(strPassword) && (pvAcct.getPwdChanged() == false))
                     strPassword  = secret;

                  // Every field must be non-empty once the secret has been substituted.
                  if (StringMisc.isEmpty(strServer) || StringMisc.isEmpty(strPort) ||
                          StringMisc.isEmpty(strProtocol) ||
                          StringMisc.isEmpty(strMailopt) || StringMisc.isEmpty(strUser) || StringMisc.isEmpty(strPassword)) {
                     throw new AgoApplicationException(null, m_IC,
                                                        55);
                  }
                  // The order here must match the slot order POP3User.initialize reads: server,
                  // port, user, password, protocol, mail option.
                  sa[0] = strServer;
                  sa[1] = strPort;
                  sa[2] = strUser;
                  sa[3] = strPassword;
                  sa[4] = strProtocol;
                  sa[5] = strMailopt;

                  POP3User user = new POP3User();
                  if (user.initialize(sa)==false) {
                            throw new AgoUnrecoverableSystemException(null, m_IC,  75);
                    }
                  v.addElement(user);
            }

            // The list is persisted before the poll servers are updated and mail is reinitialized.
            // A failed store therefore leaves the running mail setup as it was.
            if (DBRegistry.setMailUsers(v)==false) {
                throw new AgoUnrecoverableSystemException(null, m_IC,  75);
            }
            m_httpServer.setPopPollServers(v);
            m_httpServer.reinitializeMail();
        }
        catch (Exception ex) {
           if (ex instanceof AgoUnrecoverableSystemException)
              throw (AgoUnrecoverableSystemException) ex;
           else if (ex instanceof AgoSecurityException)
              throw (AgoSecurityException) ex;
           else throw new AgoUnrecoverableSystemException(ex, m_IC,  75);
        }
    }

    protected synchronized void internalAddLicense(String licenseString)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AmbryWebbase silvermaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        AgConnection dbConn = null;

        if (licenseString == null)  {
            throw new AgoUnrecoverableSystemException(null, m_IC,
                                                221);
        }
        try {
            dbConn = silvermaster.getConnection();
            if (!AgUserLicenseHelper.putLicense(dbConn, licenseString)) {
                throw new AgoUnrecoverableSystemException(null, m_IC,
                                                224, licenseString, null);
            }
        }
        catch (Exception e) {
            // The error for a rejected license is wrapped here too, with the original as its
            // cause.
            throw new AgoUnrecoverableSystemException(e, m_IC,
                                                225, licenseString, null);
        }
        finally {
            if (dbConn != null) {
                silvermaster.releaseConnection(dbConn);
            }
        }
    }

    protected void internalAddCertificate(AgMetaData meta)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC,
                                                        1, m_IC.getString(3), null);
    }

    protected void internalDeleteCertificate(AgMetaData meta)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC,
                                                        1, m_IC.getString(4), null);
    }


    /**********************************************************************************
     PRIVATE METHODS
    **********************************************************************************/

    private void internalSetProperty(String property, String value)
         throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Order matters. Deprecated port and listen names are handled, saved and finished first.
        // Only the remaining names go through the LDAP handling, the unchanged-value check, the
        // store, the save, and the resource invalidation.
        if (deprecatedProperty(property, value))
            return;

        DaemonProperties props = m_httpServer.getProperties();
        String ldapServer = null;
        String prop2 = null;

        // for ldap properties, the ldap server id is always put at the end of
        // the property ...
        if (property.startsWith("com.syrorio.srv.LDAP")) {

            // trim off the resource id if it's been added to the end. this is used
            // for ldap servers that have more than one resource connected to them.

            int idx = property.indexOf(":", "com.syrorio.srv.LDAP".length());
            // An optional ":resource" suffix is dropped before anything else, so the stored name
            // carries only the server id. Example: "com.syrorio.srv.LDAPUserFilter.srv1:res2" becomes
            // "com.syrorio.srv.LDAPUserFilter.srv1".
            if (idx != -1) {
               property = property.substring(0, idx);
            }

            idx = property.indexOf('.', "com.syrorio.srv.LDAP".length());
            if (idx != -1) {
               // The server id is everything after the first '.' past the "com.syrorio.srv.LDAP"
               // prefix. From "com.syrorio.srv.LDAPUserFilter.srv1" this gives "srv1". A name like
               // "com.syrorio.srv.LDAPServers" has no such dot, so ldapServer stays null and the
               // server-specific realm invalidation below is not used.
               ldapServer = property.substring(idx + 1);
            }

            // check for special LDAP properties.  These include:
            // a) password encoding
            // b) LDAPGroupUsersAttr and LDAPUserGroupsAttr
            // c) filters, which must be non-empty and valid

            if (property.startsWith("com.syrorio.srv.LDAPConnectionPassword.")) {
                // Need to encode the password before storing.
                value = InfoHelper.encodeUP("", value);
            }
            else if (property.startsWith("com.syrorio.srv.LDAPGroupUsersAttr.")) {
                // The group-users and user-groups attributes exclude each other. Setting one to a
                // non-empty value clears the other for the same server, and an empty value leaves
                // the other alone.
                if (value != null && value.length() > 0)
                    prop2 = "com.syrorio.srv.LDAPUserGroupsAttr." + ldapServer;
            }
            else if (property.startsWith("com.syrorio.srv.LDAPUserGroupsAttr.")) {
                if (value != null && value.length() > 0)
                    prop2 = "com.syrorio.srv.LDAPGroupUsersAttr." + ldapServer;
            }
            else if (property.startsWith("com.syrorio.srv.LDAPUserFilter.") ||
                     property.startsWith("com.syrorio.srv.LDAPGroupFilter.")) {
                // Validate the filter
                if ( (value == null) || (value.length() == 0) ||
                     !validLdapFilter(value.toCharArray(), 0, value.length()-1, true)) {
                        // An empty or malformed user or group filter is refused before anything is
                        // stored, so the old filter stays in effect.
                        throw new AgoUnrecoverableSystemException(null, m_IC, 0, property, null);
                }
            }
        }

        // The password was already encoded above, so this comparison is against the encoded form.
        // Saving the same plain password again counts as unchanged only if the encoding gives the
        // same text.
        String oldValue = props.getProperty(props.getPropertyName(m_httpServer, property));
        String oldVal2 = null;

        // An unchanged value returns without saving or invalidating any realm. A missing old value
        // (null) always counts as a change.
        if (oldValue != null && oldValue.equals(value))
            return;

        props.putValue(m_httpServer, property, value);

        // check to see if an additional set has to occur
        if (prop2 != null) {
            // The paired property's old value is read before it is blanked, so the catch block
            // below can put both values back.
            oldVal2 = props.getProperty(props.getPropertyName(m_httpServer, prop2));
            props.putValue(m_httpServer, prop2, "");
        }

        try {
            saveProperties(property);
            // if the property ends with LDAPServers, this is likely a connection info
            // change which requires the invalidation of all ambry resources which uses
            // the old connection. This ensures that the new connection will be used.
            // In this case, we will invalidate the Security realm resource as well as
            // the LDAPSecurity realm resource.

            if (property.endsWith("LDAPServers" ) ||
                property.endsWith("NisPlusServers") ||
                property.endsWith("IgnoreSilverSecurity") ||
                property.endsWith("IgnoreNTSecurity") ||
                property.endsWith("IgnoreLDAPSecurity") ||
                property.endsWith("IgnoreNisPlusSecurity") ||
                property.endsWith("IgnoreCertificateSecurity")) {

                // These properties decide which realms and connections are in use. The cached
                // security realm resource is invalidated after the save so its next use picks up
                // the new settings. Only a change to LDAPServers also invalidates the LDAPSecurity
                // realm under it.
                HTTPResource webmasterRoot = (HTTPResource)AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
                SecurityRealmResource secRes = (SecurityRealmResource)HTTPResource.lookupResource(webmasterRoot,
                                                "SilverStream/Security");

                // notify the invalidation of the security realm, then do this task for the LDAPSecurity
                // realm if the property that has changed is LDAPServers.

                if ( secRes != null) {
                    secRes.notifyInvalidation();
                    if (property.endsWith("LDAPServers")) {
                        LDAPRealmResource lrr = (LDAPRealmResource)secRes.lookup("LDAPSecurity");
                        if (lrr != null) {
                            lrr.notifyInvalidation();
                        }
                    }
                }
            }
            else if (ldapServer != null) {
                // someone is changing the system to point to a different connection
                // for a different ldap server.

                // the ldap realm name is formed as follows:
                //     <Security Base Path> + '/' + "LDAPSecurity" + '/' + server_id

                HTTPResource webmasterRoot = (HTTPResource)AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();

                // The per-server LDAP realm lives at "SilverStream/Security/LDAPSecurity/<server
                // id>". This path must follow the id taken from the property name above.
                String lookupString = "SilverStream/Security/LDAPSecurity/" + ldapServer;

                try {
                    LDAPRealmResource lrr = (LDAPRealmResource)HTTPResource.lookupResource(webmasterRoot, lookupString);
                    if (lrr != null) {
                        lrr.notifyInvalidation();
                    }
                }
                // mask any exceptions thrown due to a search on the resource
                // tree during startup when all of the resources have not been
                // registered.
                catch (Exception e) {
                }
            }

        }
        catch (Exception ex) {
            // If saving or invalidating throws, the in-memory values are put back so memory and
            // storage do not drift. That covers the property and, when one was cleared, its pair.
            // The error is then rethrown wrapped.
            props.putValue(m_httpServer, property, oldValue);

            // check to see if an additional set has to occur
            if (prop2 != null)
               props.putValue(m_httpServer, prop2, oldVal2);

            throw new AgoUnrecoverableSystemException(ex, m_IC, 77, property, null);
        }
    }

    /**
     * Checks the characters from start to end, inclusive, as one LDAP filter (bSingle true) or as
     * exactly two filters side by side (bSingle false). Any span shorter than five characters is
     * rejected up front, because the shortest filter is "(a=b)". Worked example for
     * "(&(a=b)(c=d))", 13 chars, end 12: the outer ')' matches at 12 and the op is '&'. That
     * recurses on 2..11 in pair mode. The first filter closes at 6, which leaves 11-6=5 chars for
     * the second one. The second closes at 11, which is the end, and both "(a=b)" halves pass as
     * single filters.
     */
    private boolean validLdapFilter(char[] buf, int start, int end, boolean bSingle) {
          // Examine the chars from start to end (inclusive) to validate an LDAP filter.
          // If bSingle is true, then the expression is one of the following:
          //    ( & filter filter )
          //    ( | filter filter )
          //    ( ! filter )
          //    ( name = value )
          //    ( name ~= value )
          //    ( name >= value )
          //    ( name <= value )
          // If bSingle is false, then the expression is two consecutive
          // parenthesized filters.

        if ((end - start) < 4)
               return false;

          if (bSingle) {
               // Get the end parenthesis
               if (getEndParen(buf, start, end) != end)
                   return false;

               // Get the op
               char testOp = buf[start+1];

           // '&' and '|' take exactly two operands here and '!' takes exactly one. The inner span
           // is start+2..end-1, which skips "(op" and the closing ')'.
           if ((testOp == '&') || (testOp == '|'))
                       return validLdapFilter(buf, start+2, end-1, false);
               else if (testOp == '!')
                   return validLdapFilter(buf, start+2, end-1, true);
               else {
                   int iEq1 = -1;
                   int iEq2 = -1;
                       // Look for the single '=' which divides the name and value
                   for (int i=start+1; i<end; i++) {
                       if (buf[i] == '=') {
                               // Only one '=' is allowed in a simple filter. Finding a second one
                               // marks the filter invalid and stops the scan.
                               if (iEq1 != -1) {
                                   iEq1 = -1;
                                   break;
                           }
                           else {
                                   iEq2 = i;
                                // For "~=", ">=" and "<=" the name ends before the operator
                                // character, not before '=', so iEq1 is moved back by one.
                                if ((buf[i-1] == '~') || (buf[i-1] == '>') ||
                                                         (buf[i-1] == '<'))
                                           iEq1 = i-1;
                                else
                                   iEq1 = i;
                               }
                           }
                       }

                   // iEq1 > start+1 means at least one name character comes before the comparator.
                   // iEq2 < end-1 means at least one value character comes between '=' and ')'. A
                   // second '=' left iEq1 at -1, so the test fails. Example "(cn>=x)": '=' is at 4
                   // and '>' at 3, so 3 > 1 and 4 < 5 holds, which is valid. "(=x)" and "(cn=)"
                   // both fail.
                   return (iEq1 > start+1) && (iEq2 < end-1);
               }
           }
        else {
               int exp1Start = start;
               int exp1End = getEndParen(buf, start, end);
               // The first filter must close before end and leave at least five characters, the
               // minimum "(a=b)", for the second filter.
               if ( (exp1End == -1) || ( (end - exp1End) < 5) )
                   return false;

                int exp2Start = exp1End+1;
               int exp2End = getEndParen(buf, exp2Start, end);
               if (exp2End != end)
                       return false;

                return validLdapFilter(buf, exp1Start, exp1End, true) && validLdapFilter(buf, exp2Start, exp2End, true);
          }
       }

        /**
         * Returns the index of the ')' that closes the '(' at start, counting nesting, or -1. It
         * also returns -1 when start is not '(' or when the span is empty or inverted. Example:
         * for "(a(b)c)" from 0 it returns 6, not 4. Parentheses inside attribute values are
         * counted the same as structural ones.
         */
        private int getEndParen(char[] buf, int start, int end) {
          if ( (buf == null) || (start < 0) || (end <= start))
                return -1;

          if (buf[start] != L_PAREN)
                return -1;

          int iLevel = 1;

          for (int i=start+1; i<=end; i++) {
               if (buf[i] == L_PAREN)
                       iLevel++;
               else if (buf[i] == R_PAREN)
                       iLevel--;

               if (iLevel == 0)
                   return i;
          }
          return -1;
        }

    /**
     * Keeps the general port and listen names and their "_rt", "_des" and "_admin" variants in
     * step. Setting a general name writes the same value to all three variants, and setting an
     * "_rt" name writes it back to the general name. Returns true whenever the name is one of
     * these, so the caller stops even when nothing changed. For these names value must not be
     * null, since it is compared with equals.
     */
    private boolean deprecatedProperty(String property, String value)
         throws AgoUnrecoverableSystemException
    {
        String[] relProps = new String[3];
        String[] relVals = new String[3];
        int numRel = 0;

        DaemonProperties props = m_httpServer.getProperties();

        // Get the current value in order to determine if the value has changed, even
        // when all the related properties already hold the new value.
        String oldValue = props.getProperty(props.getPropertyName(m_httpServer, property));

        if (property.equals("com.syrorio.srv.port")) {
            relProps[0] = "com.syrorio.srv.port_rt";
            relProps[1] = "com.syrorio.srv.port_des";
            relProps[2] = "com.syrorio.srv.port_admin";
            numRel = 3;
        }
        else if (property.equals("com.syrorio.srv.http.listen")) {
            relProps[0] = "com.syrorio.srv.http.listen_rt";
            relProps[1] = "com.syrorio.srv.http.listen_des";
            relProps[2] = "com.syrorio.srv.http.listen_admin";
            numRel = 3;
        }
        else if (property.equals("com.syrorio.srv.https.port")) {
            relProps[0] = "com.syrorio.srv.https.port_rsa_rt";
            relProps[1] = "com.syrorio.srv.https.port_rsa_des";
            relProps[2] = "com.syrorio.srv.https.port_rsa_admin";
            numRel = 3;
        }
        else if (property.equals("com.syrorio.srv.https.listen_rsa")) {
            relProps[0] = "com.syrorio.srv.https.listen_rsa_rt";
            relProps[1] = "com.syrorio.srv.https.listen_rsa_des";
            relProps[2] = "com.syrorio.srv.https.listen_rsa_admin";
            numRel = 3;
        }
        else if (property.equals("com.syrorio.srv.https.dsa_port")) {
            relProps[0] = "com.syrorio.srv.https.port_dsa_rt";
            relProps[1] = "com.syrorio.srv.https.port_dsa_des";
            relProps[2] = "com.syrorio.srv.https.port_dsa_admin";
            numRel = 3;
        }
        else if (property.equals("com.syrorio.srv.https.listen_dsa")) {
            relProps[0] = "com.syrorio.srv.https.listen_dsa_rt";
            relProps[1] = "com.syrorio.srv.https.listen_dsa_des";
            relProps[2] = "com.syrorio.srv.https.listen_dsa_admin";
            numRel = 3;
        }
        else if (property.equals("com.syrorio.srv.port_rt")) {
            relProps[0] = "com.syrorio.srv.port";
            numRel = 1;
        }
        else if (property.equals("com.syrorio.srv.http.listen_rt")) {
            relProps[0] = "com.syrorio.srv.http.listen";
            numRel = 1;
        }
        else if (property.equals("com.syrorio.srv.https.port_rsa_rt")) {
            relProps[0] = "com.syrorio.srv.https.port";
            numRel = 1;
        }
        else if (property.equals("com.syrorio.srv.https.listen_rsa_rt")) {
            relProps[0] = "com.syrorio.srv.https.listen_rsa";
            numRel = 1;
        }
        else if (property.equals("com.syrorio.srv.https.port_dsa_rt")) {
            relProps[0] = "com.syrorio.srv.https.dsa_port";
            numRel = 1;
        }
        else if (property.equals("com.syrorio.srv.https.listen_dsa_rt")) {
            relProps[0] = "com.syrorio.srv.https.listen_dsa";
            numRel = 1;
        }

        if (numRel > 0) {
            // A change counts even when the main name already holds the new value but any related
            // name differs. Setting the same value again therefore repairs variants that are out
            // of step.
            boolean bChanged = !value.equals(oldValue);

            // update all the related properties (and compare with related value)
            for (int i=0; i<numRel; i++) {
                // The related values are kept in relVals only so the catch block can restore each
                // one on a failed save.
                relVals[i] = props.getProperty(props.getPropertyName(m_httpServer, relProps[i]));
                if (!value.equals(relVals[i]))
                    bChanged = true;
            }

            if (bChanged) {
                props.putValue(m_httpServer, property, value);

                for (int i=0; i<numRel; i++)
                    props.putValue(m_httpServer, relProps[i], value);

                try {
                    // The save is keyed on the main name only. Its local-versus-cluster test
                    // therefore decides where all the related names are written.
                    saveProperties(property);
                }
                catch (Exception ex) {
                    props.putValue(m_httpServer, property, oldValue);

                    for (int i=0; i<numRel; i++)
                        props.putValue(m_httpServer, relProps[i], relVals[i]);

                    throw new AgoUnrecoverableSystemException(ex, m_IC, 77, property, null);
                }
            }
        }

        return (numRel > 0);
    }

    /**
     * Persists the in-memory server properties after a change to the named property. Local
     * properties go to the property file and all others to the system database through
     * PropertiesHelper. The whole set is written, not just the one property.
     */
    private void saveProperties(String property) throws java.sql.SQLException,
                                                        java.io.IOException, AgoUnrecoverableSystemException
    {
       DaemonProperties props = m_httpServer.getProperties();

               if ( property.equalsIgnoreCase("com.syrorio.orb.orbkey") )
       {
            String orbkeyValue = props.getProperty( props.getPropertyName(m_httpServer, property) );
            // When the ORB key is the property being saved, the ORB configuration file is
            // rewritten first from the value already in memory. That happens before the properties
            // themselves are persisted.
            changeOrbKey(m_httpServer, orbkeyValue);
       }

        // if the property is local, does not belong to a particular cluster, then
        // we are saving to a file. Otherwise, we save to the database.

        if (PropertiesHelper.isLocalProperty(property)) {
            File propfile = props.getFile(m_httpServer, "com.syrorio.srv.propfile",
                                                         null);

            // A missing propfile setting and an existing read-only file are both refused before
            // the file is opened. A file that does not exist yet is allowed, because
            // FileOutputStream creates it.
            if (propfile == null)
                throw new AgoUnrecoverableSystemException(null, m_IC, 234);
            else if (propfile.exists() && !propfile.canWrite())
                throw new AgoUnrecoverableSystemException(null, m_IC, 235, propfile.toString(), null);

            // Opening the stream truncates the file. If store fails, the file can be left partly
            // written.
            FileOutputStream fout = new FileOutputStream(propfile);
            try {
                DaemonProperties localProps = m_httpServer.getLocalProperties();

                // saved with the default (Latin-1) encoding
                localProps.store(fout, "Written by Contoso Host");
            } finally {
                fout.close();
            }

            m_httpServer.log("properties " + propfile + " have been saved.");
        }
        else {
            AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
            AgConnection dbConn = null;

            try {
                dbConn = webmaster.getConnection();
                PropertiesHelper ph = new PropertiesHelper(getClusterID(),
                                                           m_httpServer.getName(),
                                                           props);
                ph.save(dbConn);
            }
            finally {
                if (null != dbConn)
                    webmaster.releaseConnection(dbConn);
            }
        }
    }

    /**
     * Writes the ORB configuration file as two lines: the ORB key, then the stub class file name
     * for that ORB. The second line is left empty when the key is not a supported platform. A
     * failed delete or create only prints a warning, because the FileOutputStream below creates or
     * truncates the file either way.
     */
    protected void changeOrbKey( httpd server, String orbkeyValue )
         throws IOException
    {
               String agOrbsConfFilename = AGC.getResourcesPath( "AgOrbs.conf" );

               File agorbFile = new File( agOrbsConfFilename );  // the file is (re)made here
               if ( false == agorbFile.delete() )
                   System.out.println( "warning: AgoServer.changeOrbKey could not delete the '"  +  agOrbsConfFilename  +  "' file." );

               agorbFile = new File( agOrbsConfFilename );
               if ( false == agorbFile.createNewFile() )
       	        System.out.println( "warning: AgoServer.changeOrbKey could not create the '"  +  agOrbsConfFilename  +  "' file." );

        FileOutputStream fout = new FileOutputStream( agorbFile );
        // Autoflush is on, so each println reaches the stream before close.
        PrintStream out = new PrintStream(fout, true);

               out.println( orbkeyValue );
               // write the stub class file name, or an empty line if the orb key is not supported
               try {
            AgiORBPlatformMgr orbmgr = server.getOrbPlatformMgr();
            AgiOrbPlatform orb = orbmgr.getPlatform( orbkeyValue );
            AgiOrbQuery orbq = orb.getOrbQuery();
            out.println( orbq.getStubClassFileName() );
        } catch ( OrbNotSupportedException x ) {

               System.out.println( "warning: AgoServer.changeOrbKey get the orb platform interface for orb " + orbkeyValue );
               out.println("");
        }

        out.close();
        fout.close();
    }

    private Hashtable
    serverPropsToDictionary(Properties props)
       throws AgoUnrecoverableSystemException, AgoSecurityException
    {
       Hashtable hashtab = new Hashtable();
       Object convertedValue = null;
       DaemonProperties dp = (com.syrorio.srv.daemon.DaemonProperties)props;
       String realPropName = null;
       String propName = null;
       String value = null;

       // Only names PvAdmServerProps recognises are returned, and they are returned under their
       // base names. Values are converted to Integer, Boolean or String by the registered type.
       for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
          realPropName = (String)e.nextElement();
          propName = dp.getBasePropertyName(m_httpServer, realPropName);
          Integer propType = PvAdmServerProps.isValidProperty(propName,
                                                                      true);
          if (propType != null) {
             value = props.getProperty(realPropName);
             convertedValue = null;
             if (propType.equals(PvAdmServerProps.PROPVAL_TYPE_INTEGER) ) {
                //try to convert to an integer
                convertedValue = AgConvert.toInteger(value);
             }
             else if (propType.equals(PvAdmServerProps.PROPVAL_TYPE_BOOLEAN) ) {
                //try to convert to a boolean
                convertedValue = AgConvert.toBoolean(value);
             }
             else {
                //default to a String
                convertedValue = value;
             }

             // A value that does not convert, such as "abc" for an integer property, is returned
             // as "" instead of being dropped.
             if (convertedValue == null) convertedValue = "";
             hashtab.put(propName, convertedValue);
          }
       }
       return hashtab;
    }

    private AgWebbaseRootResource getDbRootResource(String dbName) throws AgoUnrecoverableSystemException {
        AmbryWebbase wb = null;
        // A null name means this server's own webbase. An unknown name is refused with its name in
        // the error.
        if (dbName == null) {
            wb = m_webbase;
        } else {
            wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(dbName);
            if (wb == null)
                throw new AgoUnrecoverableSystemException(null,
                                                        m_IC,
                                                        771,
                                                        dbName,
                                                        null);
        }
        return (AgWebbaseRootResource) wb.getRootResource();
    }

    public String getDefaultUrl(String dbName) throws AgoUnrecoverableSystemException, AgoSecurityException {
        AgAdminResource.getAdminResource().checkSecurity(1);
        AgDirectoryResource dbRoot = getDbRootResource(dbName);
        return dbRoot.getIndex();
    }

    public void clearDefaultUrl(String dbName) throws AgoUnrecoverableSystemException, AgoSecurityException {
        AgAdminResource.getAdminResource().checkSecurity(2);
        setDefaultUrl(dbName, null);
    }

    public void setDefaultUrl(String dbName, String newDefaultUrl) throws AgoUnrecoverableSystemException, AgoSecurityException {
        AgAdminResource.getAdminResource().checkSecurity(2);

        // if a (valid) url is being set for the default, make sure
        // it begins with a forward slash, add it in if needed
        String urlToUse = newDefaultUrl;
        // A leading slash is added when missing, so "index.html" becomes "/index.html". Null
        // clears the default instead.
        if (urlToUse != null) {
            if (!urlToUse.startsWith("/"))
                urlToUse = '/' + newDefaultUrl;
        }

        AgWebbaseRootResource dbRoot = getDbRootResource(dbName);

        try {
            dbRoot.setIndexUrl(urlToUse);
        } catch (Exception ex) {
            // The error differs by whether a database name was given.
            throw new AgoUnrecoverableSystemException(ex, m_IC, (dbName == null ? 778 : 779), newDefaultUrl, dbName);
        }
    }

    private AgLogHelper getLogHelper(String logTable) throws AgoUnrecoverableSystemException {
        if (logTable == null)
            throw new AgoUnrecoverableSystemException(null, m_IC, 780);

        AgLogHelper logHelper = AgLogHelper.getLogHelper(logTable);
        if (logHelper == null)
            throw new AgoUnrecoverableSystemException(null, m_IC, 781, logTable, null);

        return logHelper;
    }

    public void clearLog(String logTable) throws AgoUnrecoverableSystemException, AgoSecurityException {
        AgAdminResource.getAdminResource().checkSecurity(2);
        AgLogHelper logHelper = getLogHelper(logTable);
        // A helper without clear SQL is refused before a connection is taken.
        String sqlString = logHelper.getSqlClearString();
        if (sqlString == null)
            throw new AgoUnrecoverableSystemException(null, m_IC, 782, logTable, null);
        AgConnection conn = null;
        Statement stmt = null;
        try {
            conn = m_webbase.getConnection();
            stmt = conn.createStatement();
            stmt.executeUpdate(sqlString);
        } catch (SQLException ex) {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 784, logTable, null);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException ex) {
                // nothing to do here
            }
        }
    }

    public Enumeration getLog(String logTable) throws AgoUnrecoverableSystemException, AgoSecurityException {
        AgAdminResource.getAdminResource().checkSecurity(1);
        AgLogHelper logHelper = getLogHelper(logTable);
        String sqlString = logHelper.getSqlQueryString();
        if (sqlString == null)
            throw new AgoUnrecoverableSystemException(null, m_IC, 783, logTable, null);
        AgConnection conn = null;
        Statement stmt = null;
        Vector v = new Vector();
        ResultSet rs = null;
        Object[] oa;
        int ii, size;
        try {
            size = logHelper.getSize();
            conn = m_webbase.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlString);
            // Each row becomes an Object[] sized by the helper. JDBC columns are 1-based, hence ii
            // + 1. Byte-array columns become Strings in the platform default charset.
            while (rs.next()) {
                oa = new Object[size];
                for (ii = 0; ii < size; ii++) {
                    oa[ii] = rs.getObject(ii + 1);
                    if (oa[ii] != null && oa[ii] instanceof byte[])
                        oa[ii] = new String((byte[]) oa[ii]);
                }
                v.add(oa);
            }
        } catch (SQLException ex) {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 785, logTable, null);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException ex) {
                // nothing to do here
            }
        }
        return v.elements();
    }


    public AgiAdmServerConsole getServerConsole(PrintStream out) throws AgoUnrecoverableSystemException, AgoSecurityException {
        // Always throws; no server console is provided.
        throw new AgoUnrecoverableSystemException(null, m_IC, 44);
    }

}
