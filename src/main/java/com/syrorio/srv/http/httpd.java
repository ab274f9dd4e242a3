package com.syrorio.srv.http;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.phaos.SSL.SSLCertificate;
import com.syrorio.orb.api.AgiORBPlatformMgr;
import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.orb.api.OrbNotSupportedException;
import com.syrorio.orb.util.AgoOrbPlatformMgr;
import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.jbroker.api.PortableServer.POA;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.shr.http.HttpCookie;
import com.syrorio.shr.http.HttpCookieList;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpSetCookie;
import com.syrorio.shr.http.HttpSetCookieList;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.admin.AgoServer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.api.AgiClassLoaderMgr;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgoThreadsStats;
import com.syrorio.srv.api.AgiLoginContextStack;
import com.syrorio.srv.api.AgiHttpdStatistics;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiThreadPool;
import com.syrorio.srv.busobj.MailPoller;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.busobj.PvBusinessObject;
import com.syrorio.srv.cluster.AgClusterMgr;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.cl.AgoFilesystemLoaderMgr;
import com.syrorio.srv.cl.AgoJarLoaderMgr;
import com.syrorio.srv.cl.AgoLoaderMgr;
import com.syrorio.srv.cl.AgoPackageLoaderMgr;
import com.syrorio.srv.cl.AgoTreeLoaderMgr;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.daemon.ServerHandler;
import com.syrorio.srv.daemon.ServerHandlerInitException;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.dbutil.CertificateHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.ejb.AgoEJBContainer;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.jms.AgJMSProviderCtx;
import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.jndi.AgInitServerCtx;
import com.syrorio.srv.resources.AgContentCache;
import com.syrorio.srv.resources.AgDirectoryListResource;
import com.syrorio.srv.resources.AgSessionsResource;
import com.syrorio.srv.resources.AgServerURLStreamHandlerFactory;
import com.syrorio.srv.resources.AgUserManager;
import com.syrorio.srv.resources.CipherSuiteData;
import com.syrorio.srv.resources.CipherSuiteEntry;
import com.syrorio.srv.resources.ErrorLogResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.ResourceStore;
import com.syrorio.srv.resources.ResourceStoreManager;
import com.syrorio.srv.security.AgPrincipal;
import com.syrorio.srv.security.AgoCsiv2SecurityPolicyMgr;
import com.syrorio.srv.security.AgoLoginContextStack;
import com.syrorio.srv.security.UserHelper;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.shr.util.AgX509;

import com.syrorio.srv.trans.AgTransactionManager;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;

/**
 * The HTTP server. initialize reads the "<id>." settings, opens the system database (the
 * webmaster), takes the settings stored there, loads its root resource and opens the runtime,
 * designer and admin listeners. Each request is matched to its client session (JSESSIONID cookie
 * or ";jsessionid=" path parameter), looked up in the resource tree and performed by its target
 * resource.
 *
 * The ORB starts when com.syrorio.srv.iiop.listen is on; the server is in the cluster that the
 * system database's cluster settings list it in (AgClusterMgr).
 */
public class httpd implements ServerHandler, AgiHttpd
{
    public static final String SOFTWARE = "Syrorio-Server/1.0";

    protected String m_identifier = null;
    protected DaemonProperties m_props = null;
    protected boolean m_trace = false;
    protected String m_host = null;
    private AgClusterMgr m_clusterMgr = new AgClusterMgr(this);
    protected int m_port = 80;
    protected InetAddress m_bindAddress = null;
    protected int m_keepAliveTimeout = 30000;
    protected int m_sessionTimeout = 1800;
    protected boolean m_allowCreateOnPost = true;
    protected boolean m_cookieSessions = true;
    protected boolean m_disableDirListing = false;
    protected String m_webmasterName = null;
    protected String m_serverUUID = null;
    protected int m_propsVersion = 0;
    protected dbEnv m_env = null;

    protected AmbryWebbase m_webmaster = null;
    protected HTTPResource m_root = null;
    protected ResourceStoreManager m_storeManager = null;
    protected SilverSessionManager m_sessionManager = null;
    protected java.util.Timer m_sessionSweeper = null;
    protected ServerSession m_session = null;
    protected AgUserManager m_userManager = null;
    protected AgDirectoryListResource m_dirListResource = null;
    protected AgContentCache m_contentCache = null;
    protected AgiThreadPool m_servletPool = null;
    protected AgoTimerQueue m_agentTimer = null;
    protected Hashtable m_scheduledTimers = new Hashtable();
    protected Hashtable m_objectHolders = new Hashtable();
    protected Hashtable m_loaderMgrs = new Hashtable();
    protected AgoLoginContextStack m_loginContextStack = null;
    protected AgoCsiv2SecurityPolicyMgr m_securityPolicyMgr = null;
    protected Vector m_popPollServers = new Vector();
    protected MailPoller m_mailPoller = null;

    protected HttpListener m_listener_rt = null;
    protected HttpListener m_listener_des = null;
    protected HttpListener m_listener_admin = null;

    /** The HTTPS listeners' kinds, as their settings name them, and by kind their ports, switches and listeners. */
    static final String[] HTTPS_KINDS = {"rsa_rt", "rsa_des", "rsa_admin", "dsa_rt", "dsa_des", "dsa_admin"};
    protected int[] m_httpsPorts = new int[HTTPS_KINDS.length];
    protected boolean[] m_httpsOn = new boolean[HTTPS_KINDS.length];
    protected HttpsListener[] m_https = new HttpsListener[HTTPS_KINDS.length];
    protected AgoRMIServer m_rmiServer = null;
    protected int m_nameServicePort = -1;
    protected volatile boolean m_shutdown = false;
    protected Thread m_stopper = null;
    protected AgoMemoryUsageMonitor m_memoryMonitor = null;
    protected final AgoStatistics m_clientStats =
        new AgoStatistics("Clients", "Client threads", AgoThreadsStats.getDescriptor());
    protected long m_startTime = 0;
    protected AgiHttpdStatistics m_statistics = null;

    private static boolean g_urlHandlers = false;

    public static String getSoftware()
    {
        return SOFTWARE;
    }

    // ---- ServerHandler -----------------------------------------------------------------

    public String getIdentifier()
    {
        return m_identifier;
    }

    public String getName()
    {
        return m_identifier;
    }

    public void errlog(String message)
    {
        System.err.println("[" + m_identifier + "] " + message);
    }

    public void log(String message)
    {
        System.out.println("[" + m_identifier + "] " + message);
    }

    /** Logs an error of the server; server agents hear it (serverError). */
    public void log(Exception ex)
    {
        errlog(AgoException.getExceptionMessage(ex));
        if (m_trace)
            ex.printStackTrace();
        if (runServerAgents())
            m_session.getAgiServer().fireServerErrorListeners(ex);
    }

    public boolean isTrace()
    {
        return m_trace;
    }

    public void trace(String message)
    {
        if (m_trace)
            System.out.println("[" + m_identifier + "] " + message);
    }

    public InetAddress getInetAddress()
    {
        return m_bindAddress;
    }

    public ServerHandler clone(String id, DaemonProperties props) throws ServerHandlerInitException
    {
        httpd clone = new httpd();
        clone.initialize(id, props);
        return clone;
    }

    /**
     * Reads the settings, opens the system database and takes the settings stored there, loads
     * the root resource, names (or starts) the JMS broker, starts the stored connection pools, the
     * deployed resource adapters (with their pools) and the business objects, and opens the
     * listeners. The thread httpd-shutdown (not a daemon, so the process lives while the server
     * does, listening or not) waits for shutdown and stops it.
     */
    public void initialize(String identifier, DaemonProperties props) throws ServerHandlerInitException
    {
        m_identifier = identifier;
        m_props = props;
        m_startTime = System.currentTimeMillis();
        m_statistics = new AgiHttpdStatistics(m_startTime);
        readSettings();
        m_serverUUID = AgSessionID.generate();
        installURLHandlers();
        log(HttpdRsrc.getIC().buildMessage(HttpdRsrc.SERVER_STARTING, Locale.getDefault(), SOFTWARE, m_webmasterName));

        m_sessionManager = new SilverSessionManager(this);
        m_sessionSweeper = new java.util.Timer("Session-Sweeper", true);
        m_sessionSweeper.schedule(new java.util.TimerTask()
        {
            public void run()
            {
                m_sessionManager.sweep();
            }
        }, 60000, 60000);
        m_session = new ServerSession(this);
        AmbryThread.setCurrentSession(m_session);
        m_storeManager = new ResourceStoreManager(this);
        try
        {
            installInitialContextFactory();
            openWebmaster();
            applyStoredProperties();
            AgPrincipal.initialize(this);
            m_userManager = new AgUserManager(this);
            loadRootResource();
            AgJMSProviderCtx.startProvider(m_props.getString(this, "com.syrorio.srv.jms.broker", null),
                                           m_props.getBoolean(this, "com.syrorio.srv.jms.embeddedBroker", false));
            AgJDBCPoolSystemManager.getJDBCPoolSystemManager().startAllFactories();
            PvBusinessObject.initializeResourceAdapters(m_webmaster);
            AgConnectorPoolSystemManager.getConnectorPoolSystemManager().startAllFactories();
            FullTextIndexer.initialize(this, 0, false);
            initializeBusObjs();
            m_dirListResource = new AgDirectoryListResource();
            Hashtable defs = new Hashtable();
            defs.put("identifier", "directory-listing");
            defs.put("server", this);
            m_dirListResource.initialize(defs);

            startOrb();
            openListener();
            openHttpsListeners();
        }
        catch (ServerHandlerInitException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            if (m_trace)
                ex.printStackTrace();
            throw new ServerHandlerInitException(ex, HttpdRsrc.getIC(), HttpdRsrc.SERVER_INIT_FAILED,
                                                 identifier, AgoException.getExceptionMessage(ex));
        }
        for (Enumeration e = listeners().elements(); e.hasMoreElements();)
            log(HttpdRsrc.getIC().buildMessage(HttpdRsrc.SERVER_LISTENING, Locale.getDefault(),
                String.valueOf(((HttpListener) e.nextElement()).getPort()), null));
        m_memoryMonitor = new AgoMemoryUsageMonitor(this);
        if (runServerAgents())
            m_session.getAgiServer().fireServerStartListeners();
        reinitializeMail();

        m_stopper = new Thread("httpd-shutdown")
        {
            public void run()
            {
                synchronized (httpd.this)
                {
                    while (!m_shutdown)
                    {
                        try
                        {
                            httpd.this.wait();
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }
                }
                stopServer();
            }
        };
        m_stopper.setDaemon(false);
        m_stopper.start();
        Runtime.getRuntime().addShutdownHook(new Thread("httpd-shutdown-hook")
        {
            public void run()
            {
                shutdown();
                try
                {
                    m_stopper.join();
                }
                catch (InterruptedException ex)
                {
                }
            }
        });
    }

    /**
     * Makes the server's URL handlers (webbase: and https:, see AgServerURLStreamHandlerFactory)
     * those of the program, once.
     */
    private synchronized static void installURLHandlers()
    {
        if (g_urlHandlers)
            return;
        g_urlHandlers = true;
        try
        {
            AGC.setURLStreamHandlerFactory(new AgServerURLStreamHandlerFactory());
        }
        catch (Error ex)
        {
            // the program set another factory before this server started
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Reads the "<id>." settings.
     */
    protected void readSettings() throws ServerHandlerInitException
    {
        m_trace = m_props.getBoolean(this, "com.syrorio.srv.http.trace", false);
        m_port = m_props.getInteger(this, "com.syrorio.srv.port_rt", 80);
        m_keepAliveTimeout = m_props.getInteger(this, "com.syrorio.srv.http.keepAliveTimeout", 30) * 1000;
        m_sessionTimeout = m_props.getInteger(this, "com.syrorio.srv.http.sessionTimeout", 1800);
        m_allowCreateOnPost = m_props.getBoolean(this, "com.syrorio.srv.http.allowCreateOnPost", true);
        m_cookieSessions = m_props.getBoolean(this, "com.syrorio.srv.http.cookieSessions", true);
        m_disableDirListing = m_props.getBoolean(this, "com.syrorio.srv.http.disableDirListing", false);
        m_webmasterName = m_props.getString(this, "com.syrorio.srv.http.webmaster", "Silvermaster");
        for (int i = 0; i < HTTPS_KINDS.length; i++)
        {
            // listen_rsa / listen_dsa and port / dsa_port set the three listeners of a key type at once;
            // unset, they are the runtime listener's, as for HTTP (see openListener)
            String type = HTTPS_KINDS[i].substring(0, 3);
            boolean listen = m_props.getBoolean(this, "com.syrorio.srv.https.listen_" + type,
                m_props.getBoolean(this, "com.syrorio.srv.https.listen_" + type + "_rt", false));
            int port = m_props.getInteger(this, type.equals("dsa") ? "com.syrorio.srv.https.dsa_port" : "com.syrorio.srv.https.port",
                m_props.getInteger(this, "com.syrorio.srv.https.port_" + type + "_rt", 443));
            m_httpsOn[i] = m_props.getBoolean(this, "com.syrorio.srv.https.listen_" + HTTPS_KINDS[i], listen);
            m_httpsPorts[i] = m_props.getInteger(this, "com.syrorio.srv.https.port_" + HTTPS_KINDS[i], port);
        }
        String bind = m_props.getString(this, "com.syrorio.srv.http.bindAddress", null);
        try
        {
            m_bindAddress = (bind == null) ? null : InetAddress.getByName(bind);
            m_host = m_props.getString(this, "com.syrorio.srv.host", null);
            if (m_host == null)
                m_host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException ex)
        {
            throw new ServerHandlerInitException(ex, HttpdRsrc.getIC(), HttpdRsrc.SERVER_INIT_FAILED,
                                                 m_identifier, ex.getMessage());
        }
        m_propsVersion++;
    }

    /**
     * Takes the settings without starting anything (as the boot tool needs them); env is the
     * system database.
     */
    public void initializeForProps(String identifier, DaemonProperties props, dbEnv env)
        throws ServerHandlerInitException
    {
        m_identifier = identifier;
        m_props = props;
        m_env = env;
        readSettings();
    }

    /**
     * Reads the settings again after one was changed, and sizes the pools by them.
     */
    public void updateLocalProperties()
    {
        try
        {
            readSettings();
        }
        catch (ServerHandlerInitException ex)
        {
            log(ex);
        }
        for (Enumeration e = AgWebbaseMgr.getWebbaseMgr().getDatabases(); e.hasMoreElements();)
        {
            AmbryWebbase wb = (AmbryWebbase) e.nextElement();
            if (wb.isShadowed())
                sizePool(wb, true, "." + wb.getDBName() + ".sys", -1, -1);
            if (wb == m_webmaster)
                sizePool(wb, false, "." + wb.getDBName(), getMinDBConnections(), getMaxDBConnections());
            else
                sizePool(wb, false, "." + wb.getDBName(), -1, -1);
        }
    }

    /**
     * Sizes a pool of wb by com.syrorio.srv.minDBConnections<suffix> and maxDBConnections<suffix>
     * (the settings AgoDatabase stores per database), else min and max (-1 keeps the size).
     */
    private void sizePool(AmbryWebbase wb, boolean sys, String suffix, int min, int max)
    {
        wb.setPoolSizes(sys, m_props.getInteger(this, "com.syrorio.srv.minDBConnections" + suffix, min),
                        m_props.getInteger(this, "com.syrorio.srv.maxDBConnections" + suffix, max));
    }

    /**
     * Takes the settings stored in the system database (this server's block, else the defaults
     * the boot tool stored) over those of the settings file, and applies them. The stored blocks
     * hold no local settings (PropertiesHelper), so the file keeps those.
     */
    public void applyStoredProperties() throws java.sql.SQLException, java.io.IOException
    {
        AgConnection conn = m_webmaster.getConnection();
        try
        {
            m_props.putAll(PropertiesHelper.getPropertiesHelper(conn, getClusterID(), getName()).getProperties());
        }
        finally
        {
            m_webmaster.releaseConnection(conn);
        }
        updateLocalProperties();
    }

    public DaemonProperties getLocalProperties()
    {
        return m_props;
    }

    public int getPropsVersion()
    {
        return m_propsVersion;
    }

    /**
     * Opens the system database named by com.syrorio.srv.http.webmaster, with the JDBC settings
     * Jdbc.URL, Jdbc.LDSKey, DB.Driver and Jdbc.URL.Attributes and the user registered for it
     * (or DB.User and DB.Passwd); the database platforms are read from the file named by
     * com.syrorio.db.dbplatforms.
     */
    protected void openWebmaster() throws Exception
    {
        String platforms = m_props.getString(this, "com.syrorio.db.dbplatforms", null);
        if (platforms != null)
            AgDBMSPlatformMgr.initialize(platforms);
        String[] userpass = DBRegistry.getDBUserPass(m_webmasterName);
        String user = m_props.getString(this, "DB.User", userpass[0]);
        String password = m_props.getString(this, "DB.Passwd", userpass[1]);
        m_env = dbEnv.create(m_webmasterName, user, password,
                             m_props.getString(this, "Jdbc.LDSKey", null),
                             m_props.getString(this, "Jdbc.URL", null),
                             m_props.getString(this, "DB.Driver", null),
                             m_props.getString(this, "Jdbc.URL.Attributes", null));
        m_webmaster = AgWebbaseMgr.getWebbaseMgr().initWebMaster(m_env, null,
            m_props.getInteger(this, "com.syrorio.srv.minDBConnections", 1),
            m_props.getInteger(this, "com.syrorio.srv.maxDBConnections", 10));
    }

    /**
     * Loads the root resource of the system database, as AgWebbaseResource does for the others.
     */
    protected void loadRootResource() throws Exception
    {
        File repository = new File(m_webmasterName, String.valueOf(m_webmaster.getDefaultObject()));
        ResourceStore store = m_storeManager.loadResourceStore(null, repository);
        Hashtable defs = new Hashtable(11);
        defs.put("resource-store", store);
        defs.put("url", "/");
        defs.put("server", this);
        m_root = (HTTPResource) store.loadResource(m_webmasterName, defs);
        if (m_root == null)
            throw new ServerHandlerInitException("No root resource in " + m_webmasterName);
        m_webmaster.setRootResource(m_root);
    }

    /**
     * Sets up the system database's EJB containers and starts its business objects (agents, EJB
     * jars, applications), as AgWebbaseResource.initializeBusObj does for the others.
     */
    protected void initializeBusObjs()
    {
        AgiDatabase db = m_session.getAgiServer().getDatabase(m_webmasterName);
        String name = "EJB Container for " + m_webmasterName;
        m_webmaster.setEJBContainer(new AgoEJBContainer(this, db, m_userManager, name));
        m_webmaster.setEJB2Container(new AgoEJB2Container(this, db, m_userManager, name));
        PvBusinessObject.initializeBusObjs(m_webmaster);
    }

    /** The server that the default initial contexts know, the one started last. */
    private static volatile httpd g_namingServer = null;

    /**
     * Makes the server's name space the default initial context of the process, so that a plain
     * new InitialContext() in the server (servlets, agents, beans) reaches it, with this server in
     * its environment ("SilverStream Server"); an environment that names its own factory
     * (java.naming.factory.initial) still gets that one.
     */
    protected void installInitialContextFactory() throws NamingException
    {
        g_namingServer = this;
        if (NamingManager.hasInitialContextFactoryBuilder())
            return;
        NamingManager.setInitialContextFactoryBuilder(new InitialContextFactoryBuilder()
        {
            public InitialContextFactory createInitialContextFactory(Hashtable env) throws NamingException
            {
                String factory = (env == null) ? null : (String) env.get(Context.INITIAL_CONTEXT_FACTORY);
                if (factory != null)
                {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    try
                    {
                        return (InitialContextFactory) Class.forName(factory, true,
                            (loader == null) ? httpd.class.getClassLoader() : loader).newInstance();
                    }
                    catch (Exception ex)
                    {
                        NoInitialContextException ne = new NoInitialContextException(factory);
                        ne.setRootCause(ex);
                        throw ne;
                    }
                }
                return new InitialContextFactory()
                {
                    public Context getInitialContext(Hashtable environment)
                    {
                        Hashtable ctxEnv = (environment == null) ? new Hashtable() : (Hashtable) environment.clone();
                        if (!ctxEnv.containsKey("SilverStream Server"))
                            ctxEnv.put("SilverStream Server", g_namingServer);
                        return new AgInitServerCtx(ctxEnv);
                    }
                };
            }
        });
    }

    // ---- serving -----------------------------------------------------------------------

    /**
     * Serves one request: finds its session, looks its target up and performs it. Errors become
     * error replies; a resource that needs a logged-on user gets a 401.
     */
    Reply perform(Request request)
    {
        Client client = request.getClient();
        boolean newSession = attachSession(request, client);
        Reply reply;
        try
        {
            authenticate(request, client);
            LookupState ls = new LookupState(request);
            LookupResult lr = new LookupResult(m_root);
            if (!m_root.lookup(ls, lr))
                lr.setTarget(null);      // the path leads nowhere
            reply = lr.getReply();
            if (reply == null)
            {
                HTTPResource target = lr.getTarget();
                if (target == null)
                    reply = ErrorLogResource.errorReply(null, request, Reply.HTTP_NOT_FOUND,
                        HttpdRsrc.getIC().buildMessage(HttpdRsrc.NOT_FOUND, Locale.getDefault(),
                                                       request.getTarget(), null), null, null);
                else
                {
                    request.setTargetResource(target);
                    reply = target.perform(request, null);
                    if (reply == null)   // the resource found nothing to answer with
                        reply = errorReply(request, Reply.HTTP_NOT_FOUND,
                            HttpdRsrc.getIC().buildMessage(HttpdRsrc.NOT_FOUND, Locale.getDefault(),
                                                           request.getTarget(), null));
                }
            }
        }
        catch (AgForceLogOnException ex)
        {
            reply = unauthorized(request);
        }
        catch (HTTPException ex)
        {
            reply = ex.getReply();
            if (reply == null)
                reply = errorReply(request, Reply.HTTP_INTERNAL_ERROR, ex.getMessage());
            else if ((reply.getStatus() == Reply.HTTP_FORBIDDEN) && !client.isUserLoggedIn())
                reply = unauthorized(request);
        }
        catch (AgoSecurityException ex)
        {
            trace(request.getMethod() + " " + request.getTarget() + ": " + AgoException.getExceptionMessage(ex));
            if (m_trace)
                ex.printStackTrace();
            reply = unauthorized(request);
        }
        catch (Throwable t)
        {
            errlog(request.getMethod() + " " + request.getTarget() + ": " + t);
            if (m_trace)
                t.printStackTrace();
            reply = errorReply(request, Reply.HTTP_INTERNAL_ERROR,
                HttpdRsrc.getIC().buildMessage(HttpdRsrc.INTERNAL_ERROR, Locale.getDefault(),
                                               String.valueOf(t.getMessage()), null));
        }
        finally
        {
            AmbryThread.setCurrentSession(null);
        }
        HttpSetCookieList list = reply.getSetCookie();
        if (newSession && m_cookieSessions && !setsSessionCookie(list))
        {
            // A resource that sets the session cookie itself (log out) keeps its value.
            HttpSetCookie cookie = HttpFactory.makeSetCookie("JSESSIONID", client.getSession().getId());
            cookie.setPath("/");
            if (list == null)
                reply.setSetCookie(HttpFactory.makeSetCookieList(new HttpSetCookie[] {cookie}));
            else
                list.addSetCookie(cookie);
        }
        trace(request.getMethod() + " " + request.getTarget() + " -> " + reply.getStatus());
        return reply;
    }

    private static boolean setsSessionCookie(HttpSetCookieList list)
    {
        HttpSetCookie[] cookies = (list == null) ? new HttpSetCookie[0] : list.getSetCookies();
        for (int i = 0; i < cookies.length; i++)
        {
            if (cookies[i].getName().equals("JSESSIONID"))
                return true;
        }
        return false;
    }

    /**
     * Finds the request's session or makes a new one; true when it is new.
     */
    private boolean attachSession(Request request, Client client)
    {
        SilverSession session = null;
        boolean fromCookie = false;
        HttpCookieList cookies = request.getCookie();
        if (cookies != null)
        {
            HttpCookie c = cookies.getCookie("JSESSIONID");
            if (c != null)
            {
                session = m_sessionManager.getSession(c.getValue());
                fromCookie = (session != null);
            }
        }
        String requested = (cookies == null || cookies.getCookie("JSESSIONID") == null) ? null
            : cookies.getCookie("JSESSIONID").getValue();
        boolean fromParam = false;
        String target = request.getTarget();
        int idx = target.indexOf(";jsessionid=");
        if (idx >= 0)
        {
            if (supportCookielessSessions())
            {
                if (requested == null)
                {
                    requested = target.substring(idx + 12);
                    fromParam = true;
                }
                if (session == null)
                    session = m_sessionManager.getSession(target.substring(idx + 12));
            }
            request.setTarget(target.substring(0, idx));
        }
        client.setRequestedSession(requested, fromParam);
        boolean created = (session == null);
        if (created)
            session = m_sessionManager.createSession();
        InetAddress addr = client.getInetAddress();
        session.touch((addr == null) ? null : addr.getHostAddress());
        client.setSession(session, fromCookie);
        AmbryThread.setCurrentSession(session);
        return created;
    }

    /**
     * Logs the session on with the credentials of an Authorization: Basic header.
     */
    private void authenticate(Request request, Client client) throws AgoException
    {
        String auth = request.getValue("authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
        {
            authenticateCertificate(client);
            return;
        }
        String decoded;
        try
        {
            decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "ISO-8859-1");
        }
        catch (Exception ex)
        {
            return;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0)
            return;
        String user = decoded.substring(0, colon);
        SilverSession session = client.getSession();
        if (session.isUserLoggedIn() && user.equals(session.getAttribute("com.syrorio.srv.http.basicUser")))
            return;
        session.loginUser(user, decoded.substring(colon + 1));
        session.setAuthType("BASIC");
        session.setAttribute("com.syrorio.srv.http.basicUser", user);
    }

    /**
     * Logs the session on as the certificate user (realm CERT) registered with the certificate
     * that the client presented over HTTPS; a certificate that no user holds is refused.
     */
    private void authenticateCertificate(Client client) throws AgoException
    {
        SilverSession session = client.getSession();
        java.security.cert.X509Certificate[] chain = client.getUserCertX509Chain();
        if (chain == null || session.isUserLoggedIn())
            return;
        byte[][] certs = new byte[chain.length][];
        String name;
        try
        {
            for (int i = 0; i < chain.length; i++)
                certs[i] = chain[i].getEncoded();
            name = UserHelper.makeCertName(new AgX509(new java.io.ByteArrayInputStream(certs[0])), true);
        }
        catch (Exception ex)
        {
            throw new AgoSecurityException(ex, ex.getMessage());
        }
        session.loginUser(new AgoPrincipalName(name, null, AgoPrincipalName.CERT_REALM).getQualifiedNameString(), certs);
        session.setAuthType("CLIENT_CERT");
    }

    private Reply unauthorized(Request request)
    {
        Reply reply = errorReply(request, Reply.HTTP_UNAUTHORIZED,
                                 HttpdRsrc.getString(HttpdRsrc.AUTHORIZATION_REQUIRED));
        reply.setValue("WWW-Authenticate", "Basic realm=\"" + m_webmasterName + "\"");
        return reply;
    }

    private Reply errorReply(Request request, int status, String msg)
    {
        Reply reply = request.makeReply(status);
        reply.setContentType(MimeType.TEXT_HTML);
        reply.setContent("<html><head><title>" + status + " " + Reply.getStandardReason(status)
                         + "</title></head><body><h1>" + Reply.getStandardReason(status)
                         + "</h1><p>" + AgSessionsResource.escapeHtml(msg) + "</p></body></html>");
        return reply;
    }

    /**
     * Records a served request in the statistics.
     */
    void countRequest(Request request, Reply reply, long time, int bytes)
    {
        m_statistics.addRequest(request.getURL(), time, bytes);
        if (reply.getStatus() >= 400)
            m_statistics.addError();
        int[] counts = new int[2];
        for (Enumeration e = listeners().elements(); e.hasMoreElements();)
            ((HttpListener) e.nextElement()).addThreadCounts(counts);
        m_statistics.setThreadCounts(counts[0] + counts[1], counts[0], counts[1]);
    }

    // ---- shutdown ----------------------------------------------------------------------

    /**
     * Stops the server: the listeners stop accepting at once and the thread httpd-shutdown does
     * the rest (stopServer), so this returns before the stop is complete and a request that
     * asked for it gets its reply.
     */
    public void shutdown()
    {
        synchronized (this)
        {
            if (m_shutdown)
                return;
            m_shutdown = true;
        }
        log(HttpdRsrc.getString(HttpdRsrc.SERVER_STOPPING));
        httpdShutdownThread watchdog = new httpdShutdownThread(this, m_listener_rt, m_listener_des, m_listener_admin,
                                                               m_https[0], m_https[1], m_https[2], m_https[3], m_https[4], m_https[5]);
        watchdog.setDaemon(true);
        watchdog.start();
        Vector listeners = listeners();
        for (int i = 0; i < listeners.size(); i++)
            ((HttpListener) listeners.elementAt(i)).shutdown();
        for (int i = 0; i < m_https.length; i++)
        {
            if (m_https[i] != null)
                m_https[i].shutdown();
        }
        if (m_rmiServer != null)
            m_rmiServer.deactivate();
        synchronized (this)
        {
            notifyAll();
        }
    }

    /**
     * The requests at work may finish (the watchdog closes their connections after five
     * seconds); then the sessions end, the resource stores are saved, the connection pools and an
     * embedded JMS broker stop and the system database is closed.
     */
    private void stopServer()
    {
        Vector listeners = listeners();
        for (int i = 0; i < listeners.size(); i++)
            ((HttpListener) listeners.elementAt(i)).awaitIdle(4000);
        closeHttpsListeners();
        if (m_sessionSweeper != null)
            m_sessionSweeper.cancel();
        if (m_sessionManager != null)
            m_sessionManager.shutdown();
        if (runServerAgents())
            m_session.getAgiServer().fireServerStopListeners();
        if (m_storeManager != null)
            m_storeManager.shutdown();
        if (m_agentTimer != null)
            m_agentTimer.shutdown();
        FullTextIndexer.terminate();
        if (m_memoryMonitor != null)
            m_memoryMonitor.shutdown();
        AgJDBCPoolSystemManager.getJDBCPoolSystemManager().shutDownAll();
        AgConnectorPoolSystemManager.getConnectorPoolSystemManager().shutDownAll();
        AgJMSProviderCtx.stopProvider();
        if (m_webmaster != null)
            m_webmaster.shutdown();
        log(HttpdRsrc.getString(HttpdRsrc.SERVER_STOPPED));
    }

    /**
     * Stops accepting requests (the listeners are closed), telling the server agents before and
     * after; with restart, the listeners are opened again.
     */
    public void deactivate(boolean wait, boolean restart)
    {
        if (runServerAgents())
            m_session.getAgiServer().fireServerDeactivatingListeners();
        Vector listeners = listeners();
        m_listener_rt = m_listener_des = m_listener_admin = null;
        for (int i = 0; i < listeners.size(); i++)
            ((HttpListener) listeners.elementAt(i)).shutdown();
        closeHttpsListeners();
        if (runServerAgents())
            m_session.getAgiServer().fireServerDeactivatedListeners();
        if (restart)
            reopenListener();
    }

    /**
     * Closes and reopens the listeners and drops the loaded resources, so they are read again;
     * the system database's business objects (agents, EJB jars, applications) start again from
     * them, as at start.
     */
    public void restart()
    {
        deactivate(true, false);
        ObjectHolder.removeDatabaseFromAllHolders(m_webmaster.getDBName());
        m_storeManager.shutdown();
        try
        {
            loadRootResource();
            initializeBusObjs();
        }
        catch (Exception ex)
        {
            log(ex);
        }
        reopenListener();
    }

    /**
     * Opens the runtime, designer and admin listeners: com.syrorio.srv.http.listen_rt, _des and
     * _admin on com.syrorio.srv.port_rt, _des and _admin. Each falls back to the general
     * com.syrorio.srv.http.listen and com.syrorio.srv.port, which fall back to the runtime ones
     * (AgoServer keeps them in step). Kinds given one port share its listener.
     */
    private void openListener() throws java.io.IOException
    {
        boolean listen = m_props.getBoolean(this, "com.syrorio.srv.http.listen",
                                            m_props.getBoolean(this, "com.syrorio.srv.http.listen_rt", true));
        int port = m_props.getInteger(this, "com.syrorio.srv.port", m_port);
        m_listener_rt = openListener("_rt", listen, port);
        m_listener_des = openListener("_des", listen, port);
        m_listener_admin = openListener("_admin", listen, port);
    }

    private HttpListener openListener(String kind, boolean listen, int port) throws java.io.IOException
    {
        if (!m_props.getBoolean(this, "com.syrorio.srv.http.listen" + kind, listen))
            return null;
        port = m_props.getInteger(this, "com.syrorio.srv.port" + kind, port);
        Vector open = listeners();
        for (int i = 0; i < open.size(); i++)
        {
            if (((HttpListener) open.elementAt(i)).getPort() == port)
                return (HttpListener) open.elementAt(i);
        }
        return new HttpListener(this, port, m_bindAddress,
            m_props.getInteger(this, "com.syrorio.srv.http.maxIdleClients", 16));
    }

    /** The open listeners, each once. */
    private Vector listeners()
    {
        HttpListener[] all = {m_listener_rt, m_listener_des, m_listener_admin};
        Vector v = new Vector(3);
        for (int i = 0; i < all.length; i++)
        {
            if (all[i] != null && !v.contains(all[i]))
                v.addElement(all[i]);
        }
        return v;
    }

    /**
     * True when port is the admin listener's (HTTP or HTTPS; the runtime one's while there is no
     * HTTP admin listener): admin operations answer there only.
     */
    public boolean isAdminPort(int port)
    {
        HttpListener listener = (m_listener_admin != null) ? m_listener_admin : m_listener_rt;
        return (listener != null && listener.getPort() == port) || isHttpsKindPort(2, port) || isHttpsKindPort(5, port);
    }

    /**
     * True when port is the designer listener's (HTTP or HTTPS; the runtime one's while there is
     * no HTTP designer listener): design operations answer there only.
     */
    public boolean isDesignPort(int port)
    {
        HttpListener listener = (m_listener_des != null) ? m_listener_des : m_listener_rt;
        return (listener != null && listener.getPort() == port) || isHttpsKindPort(1, port) || isHttpsKindPort(4, port);
    }

    /** True when the HTTPS listener of that kind (HTTPS_KINDS) is open on port. */
    private boolean isHttpsKindPort(int kind, int port)
    {
        return m_httpsOn[kind] && m_httpsPorts[kind] == port && getHttpsListener(port) != null;
    }

    /**
     * Starts the ORB when com.syrorio.srv.iiop.listen is on, with its name service on
     * com.syrorio.srv.iiop.nameServicePort, and binds the remote server object there as
     * RMI/<server name>.
     */
    private void startOrb() throws Exception
    {
        if (!m_props.getBoolean(this, "com.syrorio.srv.iiop.listen", false))
            return;
        int port = m_props.getInteger(this, "com.syrorio.srv.iiop.nameServicePort", 54890);
        ORB orb = AgoOrbSingleton.getOrbSingleton().startOrb(m_host, port);
        POA rootPOA = (POA) orb.resolve_initial_references("RootPOA");
        rootPOA.the_POAManager().activate();
        m_rmiServer = new AgoRMIServer(this, getName());
        org.omg.CORBA.Object ref = rootPOA.servant_to_reference(new AgoRMIServerPOATie(m_rmiServer));
        NamingContextExt names = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
        try
        {
            names.bind_new_context(names.to_name("RMI"));
        }
        catch (AlreadyBound ex)
        {
            // a server started before in this process made it
        }
        names.rebind(names.to_name("RMI/" + getName()), ref);
        m_nameServicePort = port;
    }

    private void reopenListener()
    {
        try
        {
            openListener();
        }
        catch (java.io.IOException ex)
        {
            errlog(HttpdRsrc.getIC().buildMessage(HttpdRsrc.LISTENER_FAILED, Locale.getDefault(),
                                                  ex.getMessage(), null));
        }
        openHttpsListeners();
    }

    /**
     * Opens the HTTPS listeners that com.syrorio.srv.https.listen_<kind> switches on, each on
     * com.syrorio.srv.https.port_<kind>, with the server certificate (RSA or DSA) that the system
     * database holds for getCertHostname and the cipher suites enabled for its key type
     * (com.syrorio.srv.https.rsa_suites / dsa_suites, see CipherSuiteData). Kinds set to one port
     * share its listener.
     */
    private void openHttpsListeners()
    {
        SSLCertificate[] certs = new SSLCertificate[2];
        for (int i = 0; i < HTTPS_KINDS.length; i++)
        {
            if (!m_httpsOn[i] || m_https[i] != null || getHttpsListener(m_httpsPorts[i]) != null)
                continue;
            int type = (i < 3) ? 0 : 1;
            try
            {
                if (certs[type] == null)
                    certs[type] = getServerCertificate(type == 1);
                m_https[i] = new HttpsListener(this, m_httpsPorts[i], m_bindAddress,
                    m_props.getInteger(this, "com.syrorio.srv.http.maxIdleClients", 16), certs[type], getHttpsCipherSuites(type == 1));
                log(HttpdRsrc.getIC().buildMessage(HttpdRsrc.HTTPS_LISTENING, Locale.getDefault(),
                                                   HTTPS_KINDS[i], String.valueOf(m_https[i].getPort())));
            }
            catch (Exception ex)
            {
                errlog(HttpdRsrc.getIC().buildMessage(HttpdRsrc.HTTPS_LISTENER_FAILED, Locale.getDefault(),
                                                      HTTPS_KINDS[i], AgoException.getExceptionMessage(ex)));
            }
        }
    }

    /** The open HTTPS listener on port, or null. */
    private HttpsListener getHttpsListener(int port)
    {
        for (int i = 0; i < m_https.length; i++)
        {
            if (m_https[i] != null && m_httpsPorts[i] == port)
                return m_https[i];
        }
        return null;
    }

    private void closeHttpsListeners()
    {
        for (int i = 0; i < m_https.length; i++)
        {
            if (m_https[i] != null)
            {
                m_https[i].shutdown();
                m_https[i].awaitIdle(4000);
                m_https[i] = null;
            }
        }
    }

    /** The RSA (or DSA) server certificate and key of getCertHostname, from the system database. */
    private SSLCertificate getServerCertificate(boolean dsa) throws Exception
    {
        AgConnection conn = m_webmaster.getConnection();
        try
        {
            SSLCertificate cert = dsa ? CertificateHelper.getServerCertDSA(conn, getCertHostname())
                                      : CertificateHelper.getServerCert(conn, getCertHostname());
            if (cert == null)
                throw new Exception("no " + (dsa ? "DSA" : "RSA") + " server certificate for " + getCertHostname());
            return cert;
        }
        finally
        {
            m_webmaster.releaseConnection(conn);
        }
    }

    /** The names of the cipher suites enabled for RSA (or DSA) certificates. */
    private String[] getHttpsCipherSuites(boolean dsa)
    {
        CipherSuiteData data = new CipherSuiteData(dsa ? "dsa" : "rsa", this);
        data.init();
        Vector names = new Vector();
        for (Enumeration e = data.enumerateElements(); e.hasMoreElements();)
        {
            CipherSuiteEntry entry = (CipherSuiteEntry) e.nextElement();
            if (entry.getEnabled().booleanValue())
                names.addElement(entry.getName());
        }
        String[] suites = new String[names.size()];
        names.copyInto(suites);
        return suites;
    }

    public boolean isShutdown()
    {
        return m_shutdown;
    }

    // ---- accessors ---------------------------------------------------------------------

    public DaemonProperties getProperties()
    {
        return m_props;
    }

    public Object getRootResource()
    {
        return m_root;
    }

    public AgiSession getSession()
    {
        return m_session;
    }

    /**
     * A new session for work that runs without a client; removeEJBSession ends it.
     */
    public AgiSession getEJBSession()
    {
        return m_sessionManager.createEJBSession();
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return (m_listener_rt != null) ? m_listener_rt.getPort() : m_port;
    }

    public int getHttpPortRt()
    {
        return getPort();
    }

    /** The port of the ORB's name service; -1 while the ORB is off. */
    public int getNameServicePort()
    {
        return m_nameServicePort;
    }

    public String getServerUUID()
    {
        return m_serverUUID;
    }

    public String getVersion()
    {
        return SOFTWARE;
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public AgiHttpdStatistics getStatistics()
    {
        return m_statistics;
    }

    int getKeepAliveTimeout()
    {
        return m_keepAliveTimeout;
    }

    int getSessionTimeout()
    {
        return m_sessionTimeout;
    }

    public boolean getAllowCreateOnPost()
    {
        return m_allowCreateOnPost;
    }

    public boolean supportCookieSessions()
    {
        return m_cookieSessions;
    }

    /** Sessions are also found by the ";jsessionid=" path parameter. */
    public boolean supportCookielessSessions()
    {
        return m_props.getBoolean(this, "com.syrorio.srv.http.cookielessSessions", true);
    }

    /**
     * Server agents (business objects that hear server events such as HTTP errors) run when
     * com.syrorio.srv.runServerAgents is set.
     */
    public boolean runServerAgents()
    {
        return m_props.getBoolean(this, "com.syrorio.srv.runServerAgents", false);
    }

    /** The address allowed to ask for debug output (com.syrorio.srv.http.debugAddress), or null. */
    public String getDebugAddress()
    {
        return m_props.getString(this, "com.syrorio.srv.http.debugAddress", null);
    }

    /** The host name of the server certificate. */
    public String getCertHostname()
    {
        return m_host;
    }

    /** The port of the runtime HTTPS listener with the RSA certificate (as set while it is off). */
    public int getHttpsPortRsaRt()
    {
        return getHttpsPort(0);
    }

    public int getHttpsPortDsaRt()
    {
        return getHttpsPort(3);
    }

    private int getHttpsPort(int kind)
    {
        HttpsListener listener = getHttpsListener(m_httpsPorts[kind]);
        return (m_httpsOn[kind] && listener != null) ? listener.getPort() : m_httpsPorts[kind];
    }

    /** The clients of the runtime listener. */
    public HttpListener getClientPool()
    {
        return m_listener_rt;
    }

    /** The statistics of the client threads (AgoThreadsStats), kept by the listeners. */
    public AgiStatistics getClientPoolStatistics()
    {
        return m_clientStats;
    }

    public boolean getDisableDirListing()
    {
        return m_disableDirListing;
    }

    public int getMinDBConnections()
    {
        return m_props.getInteger(this, "com.syrorio.srv.minDBConnections", 1);
    }

    public int getMaxDBConnections()
    {
        return m_props.getInteger(this, "com.syrorio.srv.maxDBConnections", 10);
    }

    public ResourceStoreManager getResourceStoreManager()
    {
        return m_storeManager;
    }

    public SilverSessionManager getSessionManager()
    {
        return m_sessionManager;
    }

    public AgUserManager getUserManager()
    {
        return m_userManager;
    }

    /**
     * The cache of resource contents: entries up to 64 KB in a 4 MB memory cache, up to 1 MB in
     * a 32 MB disk cache in the temporary directory (com.syrorio.srv.http.contentCache.* in KB).
     */
    public synchronized AgContentCache getContentCache()
    {
        if (m_contentCache == null)
        {
            File dir = new File(System.getProperty("java.io.tmpdir"), "syrorio-cache-" + getPort());
            dir.mkdirs();
            m_contentCache = new AgContentCache(
                m_props.getInteger(this, "com.syrorio.srv.http.contentCache.memoryEntry", 64) * 1024,
                m_props.getInteger(this, "com.syrorio.srv.http.contentCache.memory", 4096) * 1024,
                m_props.getInteger(this, "com.syrorio.srv.http.contentCache.diskEntry", 1024) * 1024,
                m_props.getInteger(this, "com.syrorio.srv.http.contentCache.disk", 32768) * 1024,
                dir.getPath());
        }
        return m_contentCache;
    }

    public AgDirectoryListResource getDirectoryListResource()
    {
        return m_dirListResource;
    }

    /**
     * The admin view of this server for a session.
     */
    AgiServer getAgiServer(AgiSession session)
    {
        return new AgoServer(this, session);
    }

    /**
     * The debug level of client requests (com.syrorio.srv.http.clientDebug).
     */
    public int getClientDebug()
    {
        return m_props.getInteger(this, "com.syrorio.srv.http.clientDebug", 0);
    }

    public int getAgentDebug()
    {
        return m_props.getInteger(this, "com.syrorio.srv.agentDebug", 0);
    }

    public int getLoaderDebug()
    {
        return m_props.getInteger(this, "com.syrorio.srv.loaderDebug", 0);
    }

    public int getMailDebug()
    {
        return m_props.getInteger(this, "com.syrorio.srv.mailDebug", 0);
    }

    /**
     * The names of the databases the server knows (registered in the system database).
     */
    public static Enumeration enumerateKnownWebbaseNames()
    {
        return AgWebbaseMgr.getWebbaseMgr().getDBNames();
    }

    /**
     * The cluster the settings of the system database put this server in (AgClusterMgr); 0 when
     * it is in none.
     */
    public int getClusterID()
    {
        return m_clusterMgr.getClusterID();
    }

    public int getNumberOfActiveClusterMembers()
    {
        return Collections.list(getActiveClusterMembers()).size();
    }

    public boolean isHttpsPortRsaRtEnabled()
    {
        return m_httpsOn[0] && getHttpsListener(m_httpsPorts[0]) != null;
    }

    public boolean isHttpsPortDsaRtEnabled()
    {
        return m_httpsOn[3] && getHttpsListener(m_httpsPorts[3]) != null;
    }

    /**
     * The pool the servlets run their background work on.
     */
    public synchronized AgiThreadPool getServletBackgroundThreadPool()
    {
        if (m_servletPool == null)
        {
            final java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newCachedThreadPool();
            m_servletPool = new AgiThreadPool()
            {
                public boolean allocateThread(Runnable work)
                {
                    pool.execute(work);
                    return true;
                }
            };
        }
        return m_servletPool;
    }

    // ---- business objects, loaders, timers ---------------------------------------------

    private synchronized ObjectHolder getObjectHolder(String name)
    {
        ObjectHolder holder = (ObjectHolder) m_objectHolders.get(name);
        if (holder == null)
        {
            holder = new ObjectHolder(name);
            m_objectHolders.put(name, holder);
        }
        return holder;
    }

    /** The server listeners (start, stop, errors). */
    public ObjectHolder getServerObjectHolder()
    {
        return getObjectHolder("Server");
    }

    public ObjectHolder getClusterObjectHolder()
    {
        return getObjectHolder("Cluster");
    }

    public ObjectHolder getDataSourceObjectHolder()
    {
        return getObjectHolder("DataSource");
    }

    public ObjectHolder getScheduledObjectHolder()
    {
        return getObjectHolder("Scheduled");
    }

    public ObjectHolder getInvokedObjectHolder()
    {
        return getObjectHolder("Invoked");
    }

    public ObjectHolder getServletObjectHolder()
    {
        return getObjectHolder("Servlet");
    }

    /** The listeners of a mail account. */
    public ObjectHolder getMailObjectHolder(String account)
    {
        return getObjectHolder("Mail:" + account);
    }

    public synchronized AgoTimerQueue getAgentTimer()
    {
        if (m_agentTimer == null)
            m_agentTimer = new AgoTimerQueue(m_session);
        return m_agentTimer;
    }

    /** The scheduled business objects' timers, by unique name. */
    public Hashtable getScheduledTimers()
    {
        return m_scheduledTimers;
    }

    public synchronized AgiLoginContextStack getLoginContextStack()
    {
        if (m_loginContextStack == null)
            m_loginContextStack = new AgoLoginContextStack(this);
        return m_loginContextStack;
    }

    private synchronized AgiClassLoaderMgr getLoaderMgr(int kind)
    {
        Integer key = new Integer(kind);
        AgiClassLoaderMgr mgr = (AgiClassLoaderMgr) m_loaderMgrs.get(key);
        if (mgr == null)
        {
            switch (kind)
            {
            case AgoLoaderMgr.TREE_LOADER: mgr = new AgoTreeLoaderMgr(this); break;
            case AgoLoaderMgr.JAR_LOADER: mgr = new AgoJarLoaderMgr(this); break;
            case AgoLoaderMgr.PACKAGE_LOADER: mgr = new AgoPackageLoaderMgr(this); break;
            default: mgr = new AgoFilesystemLoaderMgr(this); break;
            }
            m_loaderMgrs.put(key, mgr);
        }
        return mgr;
    }

    public AgiClassLoaderMgr getTreeLoaderMgr()
    {
        return getLoaderMgr(AgoLoaderMgr.TREE_LOADER);
    }

    public AgiClassLoaderMgr getJarLoaderMgr()
    {
        return getLoaderMgr(AgoLoaderMgr.JAR_LOADER);
    }

    public AgiClassLoaderMgr getPackageLoaderMgr()
    {
        return getLoaderMgr(AgoLoaderMgr.PACKAGE_LOADER);
    }

    public AgiClassLoaderMgr getFilesystemLoaderMgr()
    {
        return getLoaderMgr(AgoLoaderMgr.FILESYSTEM_LOADER);
    }

    /** The CSIv2 policies of the EJB containers, over the ORB's security current. */
    public synchronized AgoCsiv2SecurityPolicyMgr getSecurityPolicyMgr()
    {
        if (m_securityPolicyMgr == null)
            m_securityPolicyMgr = new AgoCsiv2SecurityPolicyMgr(this,
                AgoOrbSingleton.getOrbSingleton().getSecurityCurrent());
        return m_securityPolicyMgr;
    }

    public Object getSecurityPolicy(Object csiInfo)
    {
        return getSecurityPolicyMgr().getSecurityPolicy(csiInfo);
    }

    // ---- mail (polled while com.syrorio.srv.mail.popPollInterval is set) ----------------

    /** Minutes between POP3 polls; 0 polls never. */
    public int getPopPollInverval()
    {
        return m_props.getInteger(this, "com.syrorio.srv.mail.popPollInterval", 0);
    }

    public synchronized void setPopPollServers(Vector servers)
    {
        m_popPollServers = (servers == null) ? new Vector() : servers;
    }

    public synchronized Vector getPopPollServers()
    {
        return m_popPollServers;
    }

    /**
     * Polls the mail accounts at once and then every com.syrorio.srv.mail.popPollInterval
     * minutes, firing their mail agents; called at start and when the accounts change.
     */
    public synchronized void reinitializeMail()
    {
        if (getPopPollInverval() <= 0)
            return;
        if (m_mailPoller == null)
            m_mailPoller = new MailPoller(this);
        getAgentTimer().registerTimer(0, m_mailPoller, null);
        trace("mail reinitialized: " + m_popPollServers.size() + " POP3 accounts");
    }

    /** Closes the idle connections of the open databases' pools, down to their minimum sizes. */
    public void disconnectIdleDBConnections()
    {
        for (Enumeration e = AgWebbaseMgr.getWebbaseMgr().getDatabases(); e.hasMoreElements();)
            ((AmbryWebbase) e.nextElement()).disconnectIdleConnections();
    }

    public void errlog(javax.servlet.Servlet servlet, String message)
    {
        errlog(((servlet == null) ? "" : servlet.getClass().getName() + ": ") + message);
    }

    public void errlog(Object source, String message)
    {
        errlog(((source == null) ? "" : source.getClass().getName() + ": ") + message);
    }

    // ---- cluster -----------------------------------------------------------------------

    public Enumeration getActiveClusterMembers()
    {
        return m_clusterMgr.getActiveMembers();
    }

    public void clusterMemberStarted(String serverName)
    {
        m_clusterMgr.memberStarted(serverName);
    }

    public void clusterMemberStoped(String serverName)
    {
        m_clusterMgr.memberStopped(serverName);
    }

    /** Stops the load managers of the server's cluster, then the server. */
    public void clusterShutdown()
    {
        m_clusterMgr.shutdownLoadMgrs();
        shutdown();
    }

    public TransactionManager getTransactionManager()
    {
        return AgTransactionManager.getTransactionManager();
    }

    public UserTransaction getUserTransaction()
    {
        return AgTransactionManager.getUserTransaction();
    }

    public boolean getClientReqAuth()
    {
        return m_props.getBoolean(this, "com.syrorio.srv.client.reqauth", false);
    }

    public boolean isEjb11SecCompatibleModeOn()
    {
        return m_props.getBoolean(this, "com.syrorio.srv.ejb.ejb11SecCompatibleMode", false);
    }

    /** The ORB platforms the server can use. */
    public AgiORBPlatformMgr getOrbPlatformMgr()
    {
        return AgoOrbPlatformMgr.getORBPlatformMgr();
    }

    /** The platform of the ORB the setting com.syrorio.orb.orbkey names; null when none is set or known. */
    public AgiOrbPlatform getOrbPlatform()
    {
        String key = m_props.getString(this, "com.syrorio.orb.orbkey", null);
        try
        {
            return (key == null) ? null : getOrbPlatformMgr().getPlatform(key);
        }
        catch (OrbNotSupportedException ex)
        {
            return null;
        }
    }

    /** The ORB speaks plain IIOP only (no IIOP/SSL listener is set up), so no secure ports are handed out. */
    public int getIiopSslPortMax()
    {
        return -1;
    }

    public int getUnreservedIiopSslPortMin()
    {
        return -1;
    }

    public boolean isRunningInCluster()
    {
        return null != m_clusterMgr.getCluster();
    }

    /**
     * Tells the other members of a cluster that the resource at url changed. Their cache
     * managers (separate programs, not part of this one) would carry it; it is only traced.
     */
    public void notifyInvalidation(String url, Serializable param)
    {
        trace("invalidate " + url);
    }

    public void notifyInvalidation(String url, String[] params)
    {
        trace("invalidate " + url);
    }
}
