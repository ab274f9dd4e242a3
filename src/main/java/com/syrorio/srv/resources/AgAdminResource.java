package com.syrorio.srv.resources;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.MonitoredPrintStream;
import com.syrorio.rt.util.MuxPrintStream;
import com.syrorio.rts.adminapi.AgiAdmCipherSuite;
import com.syrorio.rts.adminapi.AgiAdmConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmDatabasePlatform;
import com.syrorio.rts.adminapi.AgiAdmJTS;
import com.syrorio.rts.adminapi.AgiAdmMailAccount;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.adminapi.AgiAdmThread;
import com.syrorio.rts.adminapi.AgiAdmUser;
import com.syrorio.rts.adminclient.PvAdmDatabase;
import com.syrorio.rts.adminclient.PvAdmServerProps;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.admin.AgoConnectionPool;
import com.syrorio.srv.admin.AgoMailAccount;
import com.syrorio.srv.admin.AgoServer;
import com.syrorio.srv.admin.PvSrvCipherSuite;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.connector.AgEISResourceAdapter;
import com.syrorio.srv.connector.AgEISResourceAdapterManager;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.httpd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * The main administration resource, rooted at /SilverStream/Administration.<p>
 */
public class AgAdminResource extends HTTPResource {
  public static final String g_getDebugAddress = "getdebugaddr";

  private static Integer NO_RIGHTS    = Misc.getInteger(0);
  private static Integer READ_RIGHTS  = Misc.getInteger(1);
  private static Integer WRITE_RIGHTS = Misc.getInteger(2);

  public static final String g_AdminResourceName = "AgAdminResource";

  private static AgAdminResource g_AdminResource = null;

  static
  {
    lookupAdminResource();
  }

  private static void lookupAdminResource()
  {
    try
    {
     HTTPResource Root = (HTTPResource)AgWebbaseMgr.getWebbaseMgr().
                                               getWebmaster().getRootResource();
     g_AdminResource = (AgAdminResource)lookupResource(Root,
                                                       "SilverStream/Administration");
    }
    catch (Exception ex)
    {
    }
  }

   /** Looked up again once the server that loaded it has let its resources go (a restart). */
   public static AgAdminResource getAdminResource()
    {
       if (g_AdminResource == null || g_AdminResource.getServer() == null)
         lookupAdminResource();
       return g_AdminResource;
    }


  private static AgMetaData g_platforms = null;
  private static AgMetaData g_driversets = null;
  private static String[] g_orbKeys;
  private static String[] g_orbDisplayNames;


  /**
   * Override our get processing.  Typically, we are ONLY going to do a get
   * against the servers.  Therefore, we need only parse arguments and provide
   * returns to the caller.
   *
   * @param req The HTTP request we are to process.
   * @exception HTTPException On any failure.
   */
  public Reply get(Request req) throws HTTPException
  {
    Reply                 rep = null;
    AgRequestParameters    arp = processRequestParameters(req);
    String             action = arp.getValue(g_action);

    if (action == null)
    {
      // default would be getProperties
      rep = getProperties(req);
    }
    else if (action.equals("getProperties"))
    {
      rep = getProperties(req);
    }
    else if (action.equals("getDbParams"))
    {
      rep = getDBParams(req, arp);
    }
    else if (action.equals("getVersion"))
    {
      rep = getBuildDescription(req);
    }
    else if (action.equals("getPopUsers"))
    {
      rep = getMailAccounts(req, arp);
    }
    else if (action.equals("getThreads"))
    {
      rep = getThreads(req, arp);
    }
    else if (action.equals("getDbDrivers"))
    {
      rep = getDatabaseDriverList(req, arp);
    }
    else if (action.equals("getJdbcDrivers"))
    {
      rep = getJdbcDriverList(req, arp);
    }
    else if (action.equals("getLdsKeys"))
    {
      rep = getLdsKeyList(req, arp);
    }
    else if (action.equals("getDbPlatforms"))
    {
      rep = getDatabasePlatformList(req, arp);
    }
    else if (action.equals("getLoggedInUser"))
    {
      rep = getCurrentPrincipal(req);
    }
    else if (action.equals(g_getDebugAddress))
    {
      rep = getDebugAddress(req);
    }
    else if (action.equals("getOrbKeyList"))
    {
      rep = getOrbKeyList(req, arp);
    }
    else if (action.equals("getOrbDisplayNameList"))
    {
      rep = getOrbDisplayNameList(req, arp);
    }
    else if (action.equals("getConnectionPools") ||
             action.equals("getconnectionpools"))
    {
      rep = getConnectionPools(req, arp);
    }
    else if (action.equals("getResourceAdapters"))
    {
      rep = getResourceAdapters(req, arp);
    }
    else if (action.equals("getRaProperties"))
    {
      rep = getResourceAdapterProperties(req, arp);
    }
    else if (action.equals("getCpProperties"))
    {
      rep = getCpProperties(req, arp);
    }
    else if (action.equals("getDriverSets"))
    {
      rep = getDriverSets(req, arp);
    }
    else if (action.equals("getCipherSuites") ||
             action.equals("getciphersuites"))
    {
      rep = getCipherSuites(req, arp);
    }
    else if (action.equals("getJTSProperties"))
    {
      rep = getJTSProperties(req, arp);
    }
    else if (action.equals("getCpShutdownFlag"))
    {
      rep = getCpShutdownFlag(req, arp);
    }
    else if (action.equals("getDefaultUrl"))
    {
      rep = getDefaultUrl(req, arp);
    }
    else if (action.equals("getLog"))
    {
      rep = getLog(req, arp);
    }
    else
    {
      rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
      rep.setContent(ResourcesRsrc.getIC().
                     buildMessage(437,
                                  req.getClient().getSession().getLocale(),
                                  action,
                                  null));
      throw new HTTPException(rep);
    }

    return(rep);
  }


  /**
   * Process a POST by handing it to the PUT processing.
   *
   * @param req The HTTP request we are to process.
   * @exception HTTPException On any failure.
   */
  public Reply post(Request req) throws HTTPException, ClientException
  {
    return(put(req));
  }


  /**
   * Process a PUT, dispatching on the requested admin action.
   *
   * @param req The HTTP request we are to process.
   * @exception HTTPException On any failure.
   */
  public Reply put(Request req) throws HTTPException, ClientException
  {
    Reply                 rep = null;
    AgRequestParameters    arp = processRequestParameters(req);
    String             action = arp.getValue(g_action);

    if (action == null)
    {
      rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
      rep.setContent(ResourcesRsrc.getIC().getString(438,
                                                          req.getClient().getSession().getLocale()));
      throw new HTTPException(rep);
    }
    else if (action.equals("shutdown") ||
             action.equals("restart") ||
             action.equals("deactivate") ||
             action.equals("deactivateShutdown") ||
             action.equals("deactivateRestart") ||
             action.equals("disconnectIdleDbConnections"))
    {
      sendContinue(req);
      rep = shutdown(action, req, arp);
    }
    else if (action.equals("setProperty"))
    {
      sendContinue(req);
      rep = setProperty(req, arp);
    }

    else if (action.equals("setDbParams"))
    {
      sendContinue(req);
      rep = setDBParams(req, arp);
    }
    else if (action.equals("setPopUsers"))

    {
      sendContinue(req);
      rep = setMailAccounts(req, arp);
    }
    else if (action.equals("redirectio"))
    {
      sendContinue(req);
      rep = redirectAndRestore(req, arp, true);
    }
    else if (action.equals("restore"))
    {
      sendContinue(req);
      rep = redirectAndRestore(req, arp, false);
    }
    else if (action.equals("getServingObject"))
    {
      sendContinue(req);
      rep = getServingObject(req, arp);
    }
    else if (action.equals("setCipherSuites") ||
             action.equals("setciphersuites"))
    {
      sendContinue(req);
      rep = setCipherSuites(req, arp);
    }
    else if (action.equals("resetDbParams"))
    {
      sendContinue(req);
      rep = resetDbParams(req, arp);
    }
    else if (action.equals("setCpProperties") ||
             action.equals("createCp") ||
             action.equals("deleteCp") ||
             action.equals("shutdownCp") ||
             action.equals("restartCp"))
    {
      sendContinue(req);
      rep = handleConnectionPoolAction(action, req, arp);
    }
    else if (action.equals("setJTSProperties"))
    {
      sendContinue(req);
      rep = setJTSProperties(req, arp);
    }
    else if (action.equals("setDefaultUrl"))
    {
      sendContinue(req);
      rep = setDefaultUrl(req, arp);
    }
    else if (action.equals("clearDefaultUrl"))
    {
      sendContinue(req);
      rep = clearDefaultUrl(req, arp);
    }
    else if (action.equals("clearLog"))
    {
      sendContinue(req);
      rep = clearLog(req, arp);
    }
    else
    {
      rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
      rep.setContent(ResourcesRsrc.getIC().
                     buildMessage(437,
                                  req.getClient().getSession().getLocale(),
                                  action,
                                  null));
      throw new HTTPException(rep);
    }

    return(rep);
  }

  /**
   * Override the invalidateResource method so we can perform admin
   * invalidation for settings changes.
   *
   * @param param the Serializable object which is used to perform the
   * invalidation.
   */
  public void invalidateResource(Serializable param)
  {
    try {
      AdminRsrcInvalidator inv = (AdminRsrcInvalidator) param;
      inv.performInvalidation(getServer());
    } catch (AgoException ex) {
      getServer().errlog(ex.toString());
    }
  }

  /**
   * Get properties associated with the HTTPServer, such as ports, versions, etc.
   *
   * @param req The HTTP request we are to process.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  private Reply getProperties(Request req) throws HTTPException
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try
    {
      Hashtable hProps = admServer.getProperties();
      Properties  props = PvAdmServerProps.convertProperties(hProps);

      ByteBufferOutputStream bout = new ByteBufferOutputStream();

      props.save(bout, "Written by application server");

      rep = req.makeReply(HttpServletResponse.SC_OK);
      rep.setContentType(MimeType.TEXT_PLAIN);
      rep.setContent(bout.getBuffer());
      bout.close();
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Get the database parameters for a Database in the SilverMaster.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getDBParams(Request req,
                           AgRequestParameters arp) throws HTTPException {
    AgByteBuffer   bb = null;
    Reply         rep = null;
    String     dbname = arp.getValue("dbName");
    String accessMode = null;
    int          flags = 0;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer   admServer = req.getClient().getSession().getAgiServer();

    try
    {
      AgiAdmDatabase db = registeredDatabase(req, (AgoServer)admServer, dbname);
      Hashtable hshProps = db.getProperties();
      AgMetaData meta = PvAdmDatabase.dbPropsToMetaData(hshProps);

      rep = req.makeReply(HttpServletResponse.SC_OK);
      accessMode = arp.getValue(HTTPResource.g_accessMode);
      if (HTTPResource.g_accessModeText.equals(accessMode))
      {
         flags |= 0x10000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else if (HTTPResource.g_accessModeXML.equals(accessMode))
      {
         flags |= 0x40000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else
      { // default is binary
         rep.setContentType(MimeType.APPLICATION_OCTET_STREAM);
      }
      bb = MetaDataStreamer.toByteBuffer(meta, null, flags);
      rep.setContent(bb);
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Get the build description.  The API call is made, but the reply
   * carries the version of this server.
   *
   * @param req The HTTP request we are to process.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getBuildDescription(Request req) throws HTTPException
  {
    Reply          rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiServer          admServer = req.getClient().getSession().getAgiServer();

    try
    {
      admServer.getBuildDescription();
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }


    rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.setContentType(MimeType.TEXT_PLAIN);
    rep.setContent(getServer().getVersion());
    return(rep);
  }


  /**
   * Get mail account information.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getMailAccounts(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try
    {
      Enumeration e = admServer.getMailAccounts();

      AgMetaData meta = new AgMetaData();
      String namesOnly = arp.getValue("namesOnly");
      if (namesOnly != null)
      {
        Vector mNames = new Vector();
        while (e.hasMoreElements())
        {
          AgiAdmMailAccount ma = (AgiAdmMailAccount)e.nextElement();
          mNames.add(ma.getUserName());
        }
        String[] sNames = new String[mNames.size()];
        meta.setValue("PopUser", mNames.toArray(sNames));
      }
      else
      {
        StringBuffer  buf = new StringBuffer();
        boolean  bNeedSep = false;
        while (e.hasMoreElements())
        {
          AgiAdmMailAccount ma = (AgiAdmMailAccount)e.nextElement();

          if (bNeedSep)
            buf.append('|');
          else
            bNeedSep = true;

          buf.append(ma.getServerName()).append('|');
          buf.append(String.valueOf(ma.getPort())).append('|');
          buf.append(URLEncoder.encode(ma.getUserName())).append('|');
          buf.append(URLEncoder.encode(ma.getPassword())).append('|');
          buf.append(ma.getProtocol()).append('|');
          buf.append(ma.getMailopt());
        }
        meta.setValue("PopUser", buf.toString());
      }
      AgByteBuffer bb =
        MetaDataStreamer.toByteBuffer(meta, null, 65536);
      rep = req.makeReply(HttpServletResponse.SC_OK);
      rep.setContentType(MimeType.TEXT_PLAIN);
      rep.setContent(bb);
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }

  
  /**
   * Get the list of thread objects known to the server.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getThreads(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();


    try
    {
       // Returns an enumeration of threads
       Enumeration enumThreads = admServer.getThreads();

       AgMetaData threadsMeta = new AgMetaData();

       while (enumThreads.hasMoreElements()) {
         AgiAdmThread thr = (AgiAdmThread) enumThreads.nextElement();
         AgMetaData thrMeta = new AgMetaData();
         thrMeta.setType("Thread");
         thrMeta.setValue("Name", thr.getName());
         thrMeta.setValue("State", thr.getState());
         thrMeta.setValue("StartDate", thr.getStartDate());
         thrMeta.setValue("BusyTime",  thr.getBusyTime());
  
         if (thr.hasAssociatedSession()) {
           AgMetaData sessMeta = new AgMetaData();
           AgiAdmSession sess = thr.getAssociatedSession();
           sessMeta.setType("Session");
           sessMeta.setProperty("Name", sess.getID());
           sessMeta.setProperty("UUID", sess.getServerUUID());
           sessMeta.setProperty("User", sess.getUserName());
           sessMeta.setProperty("State", sess.getState());
           sessMeta.setProperty("Host", sess.getHost());
           sessMeta.setValue("Idle", new Integer(sess.getIdleTime()));
           sessMeta.setValue("IsLoggedOn", new Boolean(sess.isUserLoggedIn()));
  
           String verNum = sess.getProtocolVersionNumber();
           if (verNum != null) {
             AgVersionNumber agVer = AgVersionNumber.valueOf(verNum);
             sessMeta.setValue("VersionMajor", agVer.getMajor());
             sessMeta.setValue("VersionMinor", agVer.getMinor());
           }
  
           thrMeta.addChild(sessMeta);
         }
         threadsMeta.addChild(thrMeta);
       }

       //prepare stream for output
       int flags = 0;
       MimeType type = MimeType.APPLICATION_OCTET_STREAM;
       String accessMode = arp.getValue(HTTPResource.g_accessMode);
       if (HTTPResource.g_accessModeText.equals(accessMode))
       {
         flags |= 0x10000;
         type = MimeType.TEXT_PLAIN;
       }
       else if (HTTPResource.g_accessModeXML.equals(accessMode))
       {
         flags |= 0x40000;
         type = MimeType.TEXT_PLAIN;
       }

       AgByteBuffer byteBuffer = null;
       try
       {
          byteBuffer = MetaDataStreamer.toByteBuffer(threadsMeta, null, flags);
       }
       catch (IOException ex)
       {
          Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
          error.setContent("Failure Streaming Thread Info");
          throw new HTTPException(error);
       }
       rep = req.makeReply(HttpServletResponse.SC_OK);
       rep.setContentType(type);
       rep.setContent(byteBuffer);
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Get a list of Database Drivers supported on the server.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getDatabaseDriverList(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try
    {
      Vector v = new Vector();
      Enumeration enumList = admServer.getDatabaseDriverList();

      while (enumList.hasMoreElements())
      {
        String drvName = (String)enumList.nextElement();
        v.add(drvName);
      }

      rep = req.makeReply(HttpServletResponse.SC_OK);
      String accessMode = arp.getValue(HTTPResource.g_accessMode);
      int          flags = 0;
      if (HTTPResource.g_accessModeText.equals(accessMode))
      {
         flags |= 0x10000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else if (HTTPResource.g_accessModeXML.equals(accessMode))
      {
         flags |= 0x40000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else
      { // default is binary
         rep.setContentType(MimeType.APPLICATION_OCTET_STREAM);
      }
      AgMetaData meta = new AgMetaData("DBDRIVERS");
      String[] drvList = new String[v.size()];
      meta.setProperty("DBDriverList", v.toArray(drvList));
      rep.setContent(MetaDataStreamer.toByteBuffer(meta, null, flags));
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * GET the JDBC Driver List available on the server.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply getJdbcDriverList(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try
    {
      Vector v = new Vector();
      Enumeration enumList = admServer.getJdbcDriverList();

      while (enumList.hasMoreElements())
      {
        String drvName = (String)enumList.nextElement();
        v.add(drvName);
      }
      rep = req.makeReply(HttpServletResponse.SC_OK);
      String accessMode = arp.getValue(HTTPResource.g_accessMode);
      int          flags = 0;
      if (HTTPResource.g_accessModeText.equals(accessMode))
      {
         flags |= 0x10000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else if (HTTPResource.g_accessModeXML.equals(accessMode))
      {
         flags |= 0x40000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else
      { // default is binary
         rep.setContentType(MimeType.APPLICATION_OCTET_STREAM);
      }
      AgMetaData meta = new AgMetaData("JDBCDRIVERS");
      String[] drvList = new String[v.size()];
      meta.setProperty("JdbcDriver", v.toArray(drvList));
      rep.setContent(MetaDataStreamer.toByteBuffer(meta, null, flags));
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Get a list of LDS Keys.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getLdsKeyList(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try
    {
      Vector v = new Vector();
      Enumeration enumList = admServer.getLdsKeyList();

      while (enumList.hasMoreElements())
      {
        String key = (String)enumList.nextElement();
        v.add(key);
      }

      rep = req.makeReply(HttpServletResponse.SC_OK);
      String accessMode = arp.getValue(HTTPResource.g_accessMode);
      int          flags = 0;
      if (HTTPResource.g_accessModeText.equals(accessMode))
      {
         flags |= 0x10000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else if (HTTPResource.g_accessModeXML.equals(accessMode))
      {
         flags |= 0x40000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else
      { // default is binary
         rep.setContentType(MimeType.APPLICATION_OCTET_STREAM);
      }
      AgMetaData meta = new AgMetaData("LDSKEYS");
      String[] keyList = new String[v.size()];
      meta.setProperty("DBLDSList", v.toArray(keyList));
      rep.setContent(MetaDataStreamer.toByteBuffer(meta, null, flags));
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Get the list of database platforms supported by the server, with
   * the default drivers and the JDBC URL hint of each.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getDatabasePlatformList(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try
    {
      AgMetaData metaPlatform = new AgMetaData();
      Enumeration enumList = admServer.getDatabasePlatformList();

      while (enumList.hasMoreElements())
      {
        AgiAdmDatabasePlatform dbP = (AgiAdmDatabasePlatform)enumList.nextElement();

        AgMetaData m = new AgMetaData("DBMS");
        m.setProperty("LDSKey", dbP.getLdsKey());
        m.setProperty("Platform", dbP.getName());
        m.setProperty("JdbcDriver", dbP.getDefaultJdbcDriver());
        m.setProperty("DBDriver", dbP.getDefaultDatabaseDriver());
        m.setProperty("DriverSet", dbP.getDriverSet());
        m.setProperty("Hint", dbP.getJdbcUrlHint());
        m.setProperty("JdbcDriverVersion", dbP.getDriverVersion());
        int dualMode = dbP.isDualDatabaseModeEnforced() ? 0 : 1;
        m.setProperty("SingleDatabase", new Integer(dualMode));
        metaPlatform.appendTail(m);
      }
      rep = req.makeReply(HttpServletResponse.SC_OK);
      String accessMode = arp.getValue(HTTPResource.g_accessMode);
      int          flags = 0;
      if (HTTPResource.g_accessModeText.equals(accessMode))
      {
         flags |= 0x10000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else if (HTTPResource.g_accessModeXML.equals(accessMode))
      {
         flags |= 0x40000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else
      { // default is binary
         rep.setContentType(MimeType.APPLICATION_OCTET_STREAM);
      }
      rep.setContent(MetaDataStreamer.toByteBuffer(metaPlatform, null, flags));
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Get the properties (as user properties, such as login name, etc)
   * of the user currently logged into the attached server.
   *
   * @param req The HTTP request we are to process.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getCurrentPrincipal(Request req) throws HTTPException
  {
    Reply        rep = null;
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try
    {
      AgiAdmUser user = (AgiAdmUser)admServer.getCurrentPrincipal();
      AgMetaData meta = new AgMetaData();
     
      meta.setProperty("Name", user.getProperty("FullyQualifiedName"));
      meta.setProperty("FullyQualifiedName", user.getProperty("FullyQualifiedName"));
      meta.setProperty("FullName", user.getProperty("FullName"));
      meta.setProperty("Description", user.getProperty("Description"));

      // need to know if we have admin or 'locksmith' permissions
      boolean bLock = ((Boolean)user.getProperty("IsLocksmith")).booleanValue();
      int lockVal = bLock ? 16384 : 0;
      meta.setProperty("Permissions", String.valueOf(lockVal));

      AgByteBuffer  bb = null;
      bb = MetaDataStreamer.toByteBuffer(meta, null, 65536);
      rep = req.makeReply(HttpServletResponse.SC_OK);
      rep.setContentType(MimeType.TEXT_PLAIN);
      rep.setContent(bb);
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Get the debug address configured for the server, or an empty
   * string if there is none.
   *
   * @param req The HTTP request we are to process.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getDebugAddress(Request req) throws HTTPException
  {
    checkAdminPort(req);
    checkSecurityHttp(req, WRITE_RIGHTS.intValue());

    Reply rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.setContentType(MimeType.TEXT_PLAIN);
    String debugaddr = req.getClient().getServer().getDebugAddress();
    rep.setContent(debugaddr == null ? "" : debugaddr);

    return(rep);
  }


  /**
   * Get orb key list configured for the system.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   *
   */
  public Reply getOrbKeyList(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer admServer = req.getClient().getSession().getAgiServer();

    try
    {
      Enumeration enumList = admServer.getOrbKeyList();
      Vector orbKeys = new Vector();
      
      while (enumList.hasMoreElements())
        orbKeys.add((String) enumList.nextElement());
      
      AgMetaData platforms = new AgMetaData("ORBPLATFORMS");
      if (!orbKeys.isEmpty())
      {
        String[] keyList = new String[orbKeys.size()];
        platforms.setProperty("Names", orbKeys.toArray(keyList));
      }
      rep = req.makeReply(HttpServletResponse.SC_OK);

      int flags = 0;
      String accessMode = arp.getValue(HTTPResource.g_accessMode);
      if (HTTPResource.g_accessModeText.equals(accessMode))
      {
         flags |= 0x10000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else if (HTTPResource.g_accessModeXML.equals(accessMode))
      {
         flags |= 0x40000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else
      { // default is binary
         rep.setContentType(MimeType.APPLICATION_OCTET_STREAM);
      }
      
      AgByteBuffer bb = MetaDataStreamer.toByteBuffer(platforms, null, flags);
      rep.setContent(bb);
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Get orb list configured for the system.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   *
   */
  public Reply getOrbDisplayNameList(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer admServer = req.getClient().getSession().getAgiServer();

    try
    {
      Enumeration enumList = admServer.getOrbDisplayNameList();
      Vector orbNames = new Vector();
      
      while (enumList.hasMoreElements())
        orbNames.add((String) enumList.nextElement());
      
      AgMetaData platforms = new AgMetaData("ORBPLATFORMS");
      if (!orbNames.isEmpty())
      {
        String[] dispList = new String[orbNames.size()];
        platforms.setProperty("DisplayNames", orbNames.toArray(dispList));
      }
      rep = req.makeReply(HttpServletResponse.SC_OK);

      int flags = 0;
      String accessMode = arp.getValue(HTTPResource.g_accessMode);
      if (HTTPResource.g_accessModeText.equals(accessMode))
      {
         flags |= 0x10000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else if (HTTPResource.g_accessModeXML.equals(accessMode))
      {
         flags |= 0x40000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else
      { // default is binary
         rep.setContentType(MimeType.APPLICATION_OCTET_STREAM);
      }
      
      AgByteBuffer bb = MetaDataStreamer.toByteBuffer(platforms, null, flags);
      rep.setContent(bb);
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }

  /*
   * Get the list of connection pools known to the server.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getConnectionPools(Request req, AgRequestParameters arp) throws HTTPException {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try {

       AgMetaData meta = new AgMetaData();

       int types = 0;
       try {
         types = Integer.parseInt(arp.getValue("type"));
       } catch (NumberFormatException e) {
         String strTypes = arp.getValue("types");
         if ("all".equalsIgnoreCase(strTypes) || "webbases".equalsIgnoreCase(strTypes))
           types |= 2;
         if ("all".equalsIgnoreCase(strTypes) || "floating".equalsIgnoreCase(strTypes))
           types |= 4;
         if ("all".equalsIgnoreCase(strTypes))
           types |= 8;
       }

       // Returns an enumeration of Connection Pools
       Enumeration enumList = admServer.getConnectionPools(types);

       while (enumList.hasMoreElements()) {
         AgiAdmConnectionPool pool = (AgiAdmConnectionPool) enumList.nextElement();
         AgMetaData child = meta.addChild();
         child.setValue("Name", pool.getName());
         child.setValue("Type", pool.getType());
       }

       AgByteBuffer bb =
         MetaDataStreamer.toByteBuffer(meta, null, 65536);
       rep = req.makeReply(HttpServletResponse.SC_OK);
       rep.setContentType(MimeType.TEXT_PLAIN);
       rep.setContent(bb);
    }
    catch (Exception ex) {
      handleApiException(req, ex);
    }

    return(rep);
  }

  /*
   * Get the list of resource adapter names on the server
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getResourceAdapters(Request req, AgRequestParameters arp) throws HTTPException {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try {

       Enumeration resourceAdapters = admServer.getResourceAdapters();

       AgMetaData meta = new AgMetaData();
       while (resourceAdapters.hasMoreElements())
       {
         AgMetaData child = meta.addChild();
         child.setValue("Name", resourceAdapters.nextElement());
       }

       AgByteBuffer bb =
         MetaDataStreamer.toByteBuffer(meta, null, 65536);
       rep = req.makeReply(HttpServletResponse.SC_OK);
       rep.setContentType(MimeType.TEXT_PLAIN);
       rep.setContent(bb);
    }
    catch (Exception ex) {
      handleApiException(req, ex);
    }

    return(rep);
  }

  /*
   * Get properties from a ResourceAdapter
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getResourceAdapterProperties(Request req, AgRequestParameters arp) 
                                                                throws HTTPException 
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkSecurityHttp(req, READ_RIGHTS.intValue());
    req.getClient().getSession().getAgiServer();

    try {
      String raName = arp.getValue("name"); 

      if (raName == null) {
        rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        rep.setContent(ResourcesRsrc.getIC().buildMessage(
                       744,
                       req.getClient().getSession().getLocale(), null, null));
        throw new HTTPException(rep);
      }
      
      AgEISResourceAdapterManager eisRAmanager = 
                             AgEISResourceAdapterManager.getEISResourceAdapterManager();
      AgEISResourceAdapter ra = eisRAmanager.getResourceAdapter(raName);
      if (ra == null) {
        rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        rep.setContent(ResourcesRsrc.getIC().buildMessage(
                       745,
                       req.getClient().getSession().getLocale(), null, null));
        throw new HTTPException(rep);
      }
      AgMetaData meta = ra.getAdminProperties();

      AgByteBuffer bb =
        MetaDataStreamer.toByteBuffer(meta, null, 65536);
      rep = req.makeReply(HttpServletResponse.SC_OK);
      rep.setContentType(MimeType.TEXT_PLAIN);
      rep.setContent(bb);
    }
    catch (Exception ex) {
      handleApiException(req, ex);
    }

    return(rep);
  }

  /*
   * Get properties from the named connection pool
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getCpProperties(Request req, AgRequestParameters arp) throws HTTPException {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try {
      String poolName = arp.getValue("name"); 

      if (poolName == null) {
        rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        rep.setContent(ResourcesRsrc.getIC().buildMessage(
                       754, 
                       req.getClient().getSession().getLocale(),
                       null, null));
        throw new HTTPException(rep);
      }

      String poolType = arp.getValue("type");
      if (poolType == null) {
        rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        rep.setContent(ResourcesRsrc.getIC().buildMessage(
                       755, 
                       req.getClient().getSession().getLocale(),
                       null, null));
        throw new HTTPException(rep);
      }

      int flags;

      if (poolType.equals("SilverStreamDatabase"))
        flags = 2;
      else if (poolType.equals("FloatingConnectionPool"))
        flags = 4;
      else if (poolType.equals("ConnectorConnectionPool"))
        flags = 8;
      else {
        rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        rep.setContent(ResourcesRsrc.getIC().buildMessage(
                       756, 
                       req.getClient().getSession().getLocale(),
                       poolType, null));
        throw new HTTPException(rep);
      }

       // Returns an enumeration of Connection Pools
       Enumeration enumList = admServer.getConnectionPools(flags);

       while (enumList.hasMoreElements()) {
         AgoConnectionPool pool = (AgoConnectionPool) enumList.nextElement();

         if (pool.getName().equals(poolName)) {
           AgMetaData meta = pool.getMetaData();

           AgByteBuffer bb =
             MetaDataStreamer.toByteBuffer(meta, null, 65536);
           rep = req.makeReply(HttpServletResponse.SC_OK);
           rep.setContentType(MimeType.TEXT_PLAIN);
           rep.setContent(bb);
           break;
         }
       }
    }
    catch (Exception ex) {
      handleApiException(req, ex);
    }

    return(rep);
  }

  /*
   * Get Shutdown Flag from named connection pool
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getCpShutdownFlag(Request req, AgRequestParameters arp) throws HTTPException {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try {
      String poolName = arp.getValue("name");

      if (poolName == null) {
        rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        rep.setContent(ResourcesRsrc.getIC().buildMessage(
                       754,
                       req.getClient().getSession().getLocale(),
                       null, null));
        throw new HTTPException(rep);
      }

      String poolType = arp.getValue("type");
      if (poolType == null) {
        rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        rep.setContent(ResourcesRsrc.getIC().buildMessage(
                       755,
                       req.getClient().getSession().getLocale(),
                       null, null));
        throw new HTTPException(rep);
      }

      int flags;

      if (poolType.equals("SilverStreamDatabase"))
        flags = 2;
      else if (poolType.equals("FloatingConnectionPool"))
        flags = 4;
      else if (poolType.equals("ConnectorConnectionPool"))
        flags = 8;
      else {
        rep = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        rep.setContent(ResourcesRsrc.getIC().buildMessage(
                       756,
                       req.getClient().getSession().getLocale(),
                       poolType, null));
        throw new HTTPException(rep);
      }

       // Returns an enumeration of Connection Pools
       Enumeration enumList = admServer.getConnectionPools(flags);

       while (enumList.hasMoreElements()) {
         AgoConnectionPool pool = (AgoConnectionPool) enumList.nextElement();

         if (pool.getName().equals(poolName)) {
           String isShutDown = new Boolean(pool.isShutDown()).toString();
           rep = req.makeReply(HttpServletResponse.SC_OK);
           rep.setContentType(MimeType.TEXT_PLAIN);
           rep.setContent(isShutDown);
           break;
         }
       }
    }
    catch (Exception ex) {
      handleApiException(req, ex);
    }

    return(rep);
  }


  /**
   * Get the list of driver sets known to the server.  The list is
   * built once from the platform metadata and kept in memory.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information about
   * The query string, which is used for the accessMode of the
   * response.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public synchronized Reply getDriverSets(Request req, AgRequestParameters arp) throws HTTPException
  {
    AgByteBuffer      bb = null;
    Reply            rep = null;
    String     accessMode = null;
    int              flags = 0;

    checkSecurityHttp(req, READ_RIGHTS.intValue());

    if (g_driversets == null)
    {
      AgDBMSPlatformMgr mgr = (AgDBMSPlatformMgr)AgDBMSPlatformMgr.getDBPlatformMgr();
      AgMetaData platforms = mgr.getPlatformMeta();
      g_driversets = new AgMetaData();
      for (AgMetaData platformMeta = platforms.getFirstChild(); null != platformMeta; platformMeta = platformMeta.getNextMetaData())
      {
        AgMetaData metadbSupported = platformMeta.findChild("SUPPORTED", null, null);
        String platformName = platformMeta.getNameProperty();
        AgMetaData _platform = new AgMetaData("PLATFORM");
        _platform.setProperty("Name", platformName);
        g_driversets.appendTail(_platform);
        for (AgMetaData drvMeta = platformMeta.getFirstChild(); null != drvMeta; drvMeta = drvMeta.getNextMetaData())
        {
          if (drvMeta.getType().equals("DRIVER"))
          {
            AgMetaData metaSupported = drvMeta.findChild("SUPPORTED", null, null);
            String jdbcDriver = drvMeta.getStringValue("JdbcDriver", platformMeta.getStringValue("DefaultJdbcDriver", null));
            String dbDriver = drvMeta.getStringValue("DBDriver", platformMeta.getStringValue("DefaultDBDriver", null));
            String ldsKey = drvMeta.getNameProperty();
            String driverSet = drvMeta.getStringValue("DriverSet", "No description available");
            String jdbcURLHint = drvMeta.getStringValue("Hint", "No hint available");
            int jdbcURLOverride = drvMeta.getIntValue("Override", 0);

            AgMetaData m = new AgMetaData("DRIVERSET");
            m.setProperty("LDSKey", ldsKey);
            m.setProperty("JdbcDriver", jdbcDriver);
            m.setProperty("DBDriver", dbDriver);
            m.setProperty("DriverSet", driverSet);
            m.setProperty("Hint", jdbcURLHint);
            m.setProperty("Override", new Integer(jdbcURLOverride));
            int singleDatabase = 0;
            // the driver's own SUPPORTED entry wins over the platform's
            if (null != metaSupported)
            {
              singleDatabase = metaSupported.getIntValue("SingleDatabase", 0);
            }
            else if (null != metadbSupported)
            {
              singleDatabase = metadbSupported.getIntValue("SingleDatabase", 0);
            }
            m.setProperty("SingleDatabase", new Integer(singleDatabase));
            _platform.appendTail(m);
            m = null;
          }
        }
      }
    }

    rep = req.makeReply(HttpServletResponse.SC_OK);
    try
    {
      accessMode = arp.getValue(HTTPResource.g_accessMode);
      if (HTTPResource.g_accessModeText.equals(accessMode))
      {
         flags |= 0x10000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else if (HTTPResource.g_accessModeXML.equals(accessMode))
      {
         flags |= 0x40000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else
      { // default is binary
         rep.setContentType(MimeType.APPLICATION_OCTET_STREAM);
      }
      bb = MetaDataStreamer.toByteBuffer(g_driversets, null, flags);
    }
    catch (IOException x)
    {
      req.getTargetResource().handleException(req,
               HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
               ResourcesRsrc.getIC(),
               443,
               null, null, -1, null, null, x);
    }

    rep.setContent(bb);
    return(rep);
  }

  /**
   * Get the list of CipherSuites available on the server, and
   * enabled status for each.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getCipherSuites(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    AgiAdmServer        admServer = req.getClient().getSession().getAgiServer();

    try
    {
      int types = 0;
      try {
        types = Integer.parseInt(arp.getValue("type"));
      } catch (NumberFormatException e) {
        String strTypes = arp.getValue("types");
        if ("all".equalsIgnoreCase(strTypes) || "rsa".equalsIgnoreCase(strTypes))
          types |= 4;
        if ("all".equalsIgnoreCase(strTypes) || "dsa".equalsIgnoreCase(strTypes))
          types |= 2;
        if ("corba".equalsIgnoreCase(strTypes))
          types |= 8;
      }

      AgMetaData meta = new AgMetaData();
      Enumeration enumSuites = admServer.getCipherSuites(types);

      while (enumSuites.hasMoreElements())
      {
        AgiAdmCipherSuite cs = (AgiAdmCipherSuite)enumSuites.nextElement();
        AgMetaData entryMeta = new AgMetaData();

        entryMeta.setProperty("Name", cs.getName());
        entryMeta.setProperty("Type", cs.getType());
        entryMeta.setProperty("Description", cs.getDescription());
        entryMeta.setProperty("Enabled",new Boolean(cs.isEnabled()));
        meta.appendTail(entryMeta);
      }

      rep = req.makeReply(HttpServletResponse.SC_OK);

      int flags = 0;
      String accessMode = arp.getValue(HTTPResource.g_accessMode);
      if (HTTPResource.g_accessModeText.equals(accessMode))
      {
         flags |= 0x10000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else if (HTTPResource.g_accessModeXML.equals(accessMode))
      {
         flags |= 0x40000;
         rep.setContentType(MimeType.TEXT_PLAIN);
      }
      else
      { // default is binary
         rep.setContentType(MimeType.APPLICATION_OCTET_STREAM);
      }
      AgByteBuffer bb = MetaDataStreamer.toByteBuffer(meta, null, flags);
      rep.setContent(bb);
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Get the properties from the JTS Admin system.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply getJTSProperties(Request req,
                                AgRequestParameters arp) throws HTTPException {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());
    try {
       AgiAdmServer admServer = req.getClient().getSession().getAgiServer();
       AgiAdmJTS       admJTS = admServer.getJTSAdmin();

       Properties props = new Properties();

       props.setProperty("ServiceID", admJTS.getServiceID());
       props.setProperty("RecoveryWorkerThreads", "" + admJTS.getRecoveryWorkerThreads());
       props.setProperty("LogFileMaxSize", "" + admJTS.getLogFileMaxSize());
       props.setProperty("RecoveryResourceRetryMinutes", "" + admJTS.getRecoveryResourceRetryMinutes());
       props.setProperty("LogFilePreAlloc",  "" + admJTS.getLogFilePreAlloc());
       props.setProperty("TransactionTimeout", "" + admJTS.getTransactionTimeout());
       props.setProperty("LogType", admJTS.getLogType());
       props.setProperty("LogDirectory", admJTS.getLogDirectory());

       // stats
       props.setProperty("TransactionsTotal", "" + admJTS.getStatTransactionsTotal());
       props.setProperty("TransactionsCommit", "" + admJTS.getStatTransactionsCommit());
       props.setProperty("TransactionsRollback", "" + admJTS.getStatTransactionsRollback());
       props.setProperty("TransactionsTimedOut", "" +admJTS.getStatTransactionsTimedOut());
       props.setProperty("ForeignTransactionsTotal", "" + admJTS.getStatForeignTransactionsTotal());
       props.setProperty("ForeignTransactionsActive", "" + admJTS.getStatForeignTransactionsActive());
       ByteArrayOutputStream bos = new ByteArrayOutputStream();
       props.save(bos, "");
       bos.close();

       rep = req.makeReply(HttpServletResponse.SC_OK);
       rep.setContentType(MimeType.TEXT_PLAIN);
       rep.setContent(new AgByteBuffer(bos.toByteArray()));
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Shut down, restart or deactivate the attached server, or disconnect
   * its idle database connections.
   *
   * @param action The action to perform ('shutdown', 'restart',
   * 'deactivate', 'deactivateShutdown', 'deactivateRestart' or
   * 'disconnectIdleDbConnections').
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply shutdown(String action, Request req, AgRequestParameters arp) throws HTTPException
  {
    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());
    AgiAdmServer admServer = req.getClient().getSession().getAgiServer();

    try
    {
      if (action.equals("shutdown"))
        admServer.shutdown(false, false, (String[][])null);
      else if (action.equals("restart"))
        admServer.shutdown(false, true, (String[][])null);
      else if (action.equals("deactivate"))
        admServer.deactivate();
      else if (action.equals("deactivateShutdown"))
        admServer.shutdown(true, false, (String[][])null);
      else if (action.equals("deactivateRestart"))
        admServer.shutdown(true, true, (String[][])null);
      else if (action.equals("disconnectIdleDbConnections"))
        admServer.deleteIdleDatabaseConnections();
      else {
         req.getTargetResource().handleException(req,
                  HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                  ResourcesRsrc.getIC(),
                  437,
                  null, null, -1, null, null, null);
      }
    }
    catch (Exception e)
    {
      handleApiException(req, e);
    }

    int dialectCode = req.getClient().getSession().getDialectcode();

    Reply rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.addPragma("no-cache");
    rep.setNoCache(null);
    rep.setContent(ResourcesRsrc.getIC().getString(
                               439,
                               dialectCode));
    return(rep);
  }


  /**
   * Set the property for the server.
   *
   * Typically this would be called in conjunction with getProperties,
   * wherein the properties are returned and manipulated in the client
   * application and then written back to the server by calling this method.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the caller
   * @exception HTTPException On any failure.
   */
  public Reply setProperty(Request req, AgRequestParameters arp) throws HTTPException {
    Reply        rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());

    String property = arp.getValue("property");
    String value    = arp.getValue("value");

    AgiAdmServer admServer = req.getClient().getSession().getAgiServer();

    try
    {
      admServer.setProperty(property, value);
      admServer.saveChanges();

      rep = req.makeReply(HttpServletResponse.SC_OK);
      rep.addPragma("no-cache");
      rep.setContent(ResourcesRsrc.getIC().getString(
                               441,
                               req.getClient().getSession().getDialectcode()));
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Set the database parameters for the specific Database.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply setDBParams(Request req, AgRequestParameters arp) throws HTTPException {
    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());

    boolean          update = false;
    AmbryWebbase    webbase = null;
    InputStream          in = null;
    AgMetaData         meta = null;

    Reply           rep = null;
    String       dbname = arp.getValue("dbName");

    try
    {
      in = req.getInputStream();
      meta = MetaDataParser.fromStreamNE(in);
      String str;
      if (meta != null && null != (str = arp.getValue("dumpmeta")))
      {
        System.out.println("============= MetaData ===============");
        meta.DEBUGDump();
      }
    }
    catch (IOException x)
    {
      req.getTargetResource().handleException(req,
               HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
               ResourcesRsrc.getIC(),
               445,
               dbname, null, -1, null, null, x);
    }

    AgiAdmServer admServer = req.getClient().getSession().getAgiServer();

    try
    {
      AgiAdmDatabase db = registeredDatabase(req, (AgoServer)admServer, dbname);
      db.setProperties(PvAdmDatabase.dbPropsFromMetaData(meta, false));
      db.saveChanges();
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.setContent(ResourcesRsrc.getIC().getString(
                     446,
                     req.getClient().getSession().getDialectcode()));

    return(rep);
  }


  /** The registered database of that name; a 404 when there is none, as resetDbParams answers. */
  private AgiAdmDatabase registeredDatabase(Request req, AgoServer admServer, String dbName) throws HTTPException
  {
    AgiAdmDatabase db = admServer.getDatabase(dbName);
    if (db == null)
    {
      Reply rep = req.makeReply(HttpServletResponse.SC_NOT_FOUND);
      rep.setContent(ResourcesRsrc.getIC().getString(455, req.getClient().getSession().getDialectcode()));
      throw new HTTPException(rep);
    }
    return db;
  }

  /**
   * Reset the max-min connections for the specific Database(s).
   * db = null implies all dbs.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @return The Reply object for returning to the client
   * @exception HTTPException On any failure.
   */
  public Reply resetDbParams(Request req, AgRequestParameters arp) throws HTTPException {
    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());

    // Admin server
    AgiServer admServer = req.getClient().getSession().getAgiServer();
    Reply rep = null;

    // Database name
    String dbName = arp.getValue("dbName");
    AgiDatabase db = null;
    if (dbName != null)
    {
      // Get db for validation purpose
      db = admServer.getDatabase(dbName);
      if (db == null)
      {
        rep = req.makeReply(HttpServletResponse.SC_NOT_FOUND);
        rep.setContent(ResourcesRsrc.getIC().getString(
                         455,
                         req.getClient().getSession().getDialectcode()));
        throw new HTTPException(rep);
      }
    }

    // Fetch values from request and ini
    String min = arp.getValue(AGC.getStringFromIni(
                              "com.syrorio.srv.ambry.HTTP.DbMinConn",
                              "min"));
    String max = arp.getValue(AGC.getStringFromIni(
                              "com.syrorio.srv.ambry.HTTP.DbMaxConn",
                              "max"));
    String sysmin = arp.getValue(AGC.getStringFromIni(
                                 "com.syrorio.srv.ambry.HTTP.sDbMinConn",
                                 "sysmin"));
    String sysmax = arp.getValue(AGC.getStringFromIni(
                                 "com.syrorio.srv.ambry.HTTP.sDbMaxConn",
                                 "sysmax"));

    // Determine reset flags from request parameters
    boolean resetMin = min != null && min.equalsIgnoreCase("true");
    boolean resetMax = max != null && max.equalsIgnoreCase("true");
    boolean resetSysMin = sysmin != null && sysmin.equalsIgnoreCase("true");
    boolean resetSysMax = sysmax != null && sysmax.equalsIgnoreCase("true");

    try {
      // Reset conn. pool(s)
      admServer.resetMinMaxDatabaseConnections(resetMin,
                                               resetMax,
                                               resetSysMin,
                                               resetSysMax,
                                               db);
    }
    catch (Exception e) {
      handleApiException(req, e);
    }

    // Set response
    rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.setContent(ResourcesRsrc.getIC().getString(
                     446,
                     req.getClient().getSession().getDialectcode()));

    return(rep);
  }


  /**
   * Set the list of mail accounts on the server.  The accounts are passed
   * in the 'value' parameter of the query string, as '|'-separated groups
   * of six fields.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply setMailAccounts(Request req, AgRequestParameters arp) throws HTTPException {
    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());
    AgiAdmServer admServer = req.getClient().getSession().getAgiServer();
    String valueName = AGC.getStringFromIni(
                     "com.syrorio.srv.ambry.HTTP.Value",
                     "value") + "=";
    String value = null;

    String rStr = req.getQueryString();
    int vIdx = rStr == null ? -1 : ("&" + rStr).indexOf("&" + valueName);
    if (vIdx != -1)
    {
      rStr = rStr.substring(vIdx+valueName.length());
      vIdx = rStr.indexOf("&");
      if (vIdx != -1)
        value = rStr.substring(0,vIdx);
      else
        value = rStr;
    }

    if (value == null)
    {
      Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
      error.setContent(ResourcesRsrc.getIC().getString(
                         448,
                         req.getClient().getSession().getDialectcode()));
      throw new HTTPException(error);
    }

    StringTokenizer st = new StringTokenizer(value, "|");
    int len = st.countTokens();

    if (len%6 != 0)
    {
      Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
      error.setContent(ResourcesRsrc.getIC().getString(
                         449,
                         req.getClient().getSession().getDialectcode()));
      throw new HTTPException(error);
    }

    Vector acctVector = new Vector(len/6);
    for (int ii = 0; ii < len; ii+=6)
    {
      String mailServer = st.nextToken();
      Integer   mailPort = null;
      try
      {
        mailPort = new Integer(st.nextToken());
      }
      catch (NumberFormatException nfe)
      {
        Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        error.setContent(ResourcesRsrc.getIC().getString(
                           449,
                           req.getClient().getSession().getDialectcode()));
        throw new HTTPException(error);
      }
      String   mailUser = st.nextToken();
      String   mailPassword = st.nextToken();
      String   mailProtocol = st.nextToken();
      String   mailOptions = st.nextToken();

      AgoMailAccount acct = new AgoMailAccount();

      acct.init(mailUser, mailPassword, mailServer, mailPort.intValue(),
                mailProtocol, mailOptions);

      acctVector.addElement(acct);
    }

    try
    {
      admServer.setMailAccounts(acctVector.elements());
      admServer.saveChanges();
    }
    catch (Exception e)
    {
      handleApiException(req, e);
    }
    Reply rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.addPragma("no-cache");
    rep.setContent(ResourcesRsrc.getIC().getString(
                               451,
                               req.getClient().getSession().getLocale()));
    return(rep);
  }


  /**
   * Redirect System.out and System.err to a socket at the host and port
   * given in the request body.  A restore request does nothing further.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @param redirect True if this request is for redirection (else,
   * we are restoring the connection).
   * @exception HTTPException On any failure.
   */
  public synchronized Reply redirectAndRestore(Request req,
                                               AgRequestParameters arp,
                                               boolean redirect) throws HTTPException {
    Reply          rep = null;
    AgMetaData metaIn = null;

    checkAdminPort(req);
    checkSecurityHttp(req, WRITE_RIGHTS.intValue());

    try
    {
      if (redirect)
      {
        InputStream in = req.getInputStream();

        if (in == null)
        {
          Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
          error.setContent(ResourcesRsrc.getIC().getString(
                             170));
          throw new HTTPException(error);
        }

        // Parse the metadata
        metaIn = MetaDataParser.fromStreamNE(in);
        in.close();

        if (metaIn == null)
        {
          Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
          error.setContent(ResourcesRsrc.getIC().getString(
                             53));
          throw new HTTPException(error);
        }

        // Extract host and port from metadata
        String        hostAddr = metaIn.getStringValue("Host", null);
        InetAddress    inaddr = InetAddress.getByName(hostAddr);
        int                port = metaIn.getIntValue("Port", 0);

        // Connect the socket to the specified host and port
        Socket sock = new Socket(inaddr, port);

        // Redirect I/O for the current VM
        MuxPrintStream.makeSystemOutErrMultiplexer();

        // Make a multiplexed input/output pair for the socket
        InputStream  sockIn  = sock.getInputStream();
        OutputStream sockOut = sock.getOutputStream();
        MonitoredPrintStream mps = new MonitoredPrintStream(sockIn,
                                                            new PrintStream(sockOut));

        // Now, link it into the multiplexers in shutdown aware configuration
        MuxPrintStream muxps = (MuxPrintStream)System.out;
        muxps.addStream(mps);
        mps.addListener(muxps);

        muxps = (MuxPrintStream)System.err;
        muxps.addStream(mps);
        mps.addListener(muxps);
      }
    }
    catch (IOException ex)
    {
      req.getTargetResource().handleException(req,
               HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
               ResourcesRsrc.getIC(), 558, null, null, -1, null, null, ex);
    }
    rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.setContent(ResourcesRsrc.getIC().getString(559,
                                                    req.getClient().getSession().getLocale()));


    return(rep);
  }


  /**
   * Perform the getServingObject call against the server.<p>
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply getServingObject(Request req, AgRequestParameters arp) throws HTTPException {
    checkAdminPort(req);
    checkSecurityHttp(req, READ_RIGHTS.intValue());

    String[]       servedURLs = null;

    try {
      InputStream in = req.getInputStream();
      AgMetaData mdIn = MetaDataParser.fromStreamNE(in);
      AgMetaData mdRet = AgServletResource.getServingObjects(mdIn);
      AgByteBuffer bb = MetaDataStreamer.toByteBuffer(mdRet, null, 65536);
      Reply rep = req.makeReply(HttpServletResponse.SC_OK);
      rep.setContentType(MimeType.TEXT_PLAIN);
      rep.setContent(bb);

      return rep;
      }
    catch(AmbryInternalException aie) {
      Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
      error.setContent(ResourcesRsrc.getIC().getString(
                              448,
                              req.getClient().getSession().getDialectcode()));
      throw new HTTPException(error);
    }
    catch(IOException ioe) {
      Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
      error.setContent(ResourcesRsrc.getIC().getString(
                              448,
                              req.getClient().getSession().getDialectcode()));
      throw new HTTPException(error);
    }
  }


  /**
   * Set the list of CipherSuites on the server.  The suites are passed
   * in the request body as MetaData.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply setCipherSuites(Request req, AgRequestParameters arp) throws HTTPException {
    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());
    AgMetaData meta = null;
    InputStream in = null;
    Reply rep = null;

    try
    {
      in = req.getInputStream();

      // Parse the metadata
      if (in != null)  // user might be removing the list
      {
        meta = MetaDataParser.fromStreamNE(in);
        if (meta != null)
          meta = meta.getFirstChild();
        if (meta == null) {
          req.getTargetResource().handleException(req,
             HttpServletResponse.SC_BAD_REQUEST,
             ResourcesRsrc.getIC(),
             53,
             null, null, -1, null, null, null);
        }
      }
    }
    catch (IOException e)
    {
      req.getTargetResource().handleException(req,
               HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
               ResourcesRsrc.getIC(),
               447,
               null, null, -1, null, null, e);
    }
    AgiAdmServer admServer = req.getClient().getSession().getAgiServer();
    Vector suites = new Vector();

    while (meta != null)
    {
      PvSrvCipherSuite entry =
        new PvSrvCipherSuite(meta.getStringValue("Name"),
                             meta.getStringValue("Type"),
                             meta.getStringValue("Description"),
                             (Boolean)meta.getObjectValue("Enabled"),
                             (AgiServer)admServer);
      suites.addElement(entry);
      meta = meta.getNextMetaData();
    }

    try
    {
      admServer.setCipherSuites(suites.elements());
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.setContent(ResourcesRsrc.getIC().getString(
                               441,
                               req.getClient().getSession().getDialectcode()));

    return(rep);
  }


  /**
   * Handle action on a connection pool.
   *
   * @param action The action to take on the connection pool.
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply handleConnectionPoolAction(String action, Request req,
                                          AgRequestParameters arp) throws HTTPException {
    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());

    String name = arp.getValue("name");
    String type = arp.getValue("type");
    AgMetaData poolMeta = null;
    InputStream in = null;

    try {
      in = req.getInputStream();

      // Parse the metadata
      if (in != null) {
        poolMeta = MetaDataParser.fromStreamNE(in);
        if (poolMeta == null) {
          req.getTargetResource().handleException(req,
             HttpServletResponse.SC_BAD_REQUEST,
             ResourcesRsrc.getIC(),
             53,
             null, null, -1, null, null, null);
        }
      }
    }
    catch (IOException e) {
      req.getTargetResource().handleException(req,
               HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
               ResourcesRsrc.getIC(),
               447,
               null, null, -1, null, null, e);
    }

    AgiSession    sess = req.getClient().getSession();
    AgiServer     serv = sess.getAgiServer();

    AgoConnectionPool pool = AgoConnectionPool.getConnectionPool(name, type, serv);

    try {
      if (action.equalsIgnoreCase("createCp"))
        pool.createPool(poolMeta);
      else if (action.equalsIgnoreCase("deleteCp"))
        pool.delete();
      else if (action.equalsIgnoreCase("setCpProperties")) {
        pool.setProperties(poolMeta);
        pool.saveChanges();
      }
      else if (action.equalsIgnoreCase("shutdownCp"))
        pool.shutDown();
      else if (action.equalsIgnoreCase("restartCp"))
        pool.restart();

      // Pass the change on to the other servers of the cluster
      httpd server = req.getClient().getServer();
      if (server.isRunningInCluster()) {
        AdminRsrcInvalidator inval = new AdminRsrcPoolInvalidator(name, type, action);
        server.notifyInvalidation(req.getTargetResource().getURL().toString(),
                                  inval);
      }
    }
    catch (Exception ex) {
      handleApiException(req, ex);
    }

    Reply rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.setContent(ResourcesRsrc.getIC().getString(
                               441,
                               req.getClient().getSession().getDialectcode()));

    return(rep);
  }


  /*
   * Set the JTS Properties.  The changes are passed in the request
   * body in Properties format.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply setJTSProperties(Request req,
                                AgRequestParameters arp) throws HTTPException {
    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());

    InputStream    in = null;
    Reply         rep = null;
    Properties change = new Properties();

    try
    {
      in = req.getInputStream();

      // Load the properties
      if (in != null)
      {
        change.load(in);
        in.close();
      }
    }
    catch (Exception e)
    {
      req.getTargetResource().handleException(req,
               HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
               ResourcesRsrc.getIC(),
               447,
               null, null, -1, null, null, e);
    }

    try {
       AgiAdmServer admServer = req.getClient().getSession().getAgiServer();
       AgiAdmJTS       admJTS = admServer.getJTSAdmin();

       Enumeration e = change.propertyNames();
       while (e.hasMoreElements())
       {
           String key = (String)e.nextElement();
           String val = (String)change.getProperty(key);

           if (key.equals("RecoveryWorkerThreads"))
               admJTS.setRecoveryWorkerThreads(Integer.parseInt(val));
           else if (key.equals("LogFileMaxSize"))
               admJTS.setLogFileMaxSize(Integer.parseInt(val));
           else if (key.equals("RecoveryResourceRetryMinutes"))
               admJTS.setRecoveryResourceRetryMinutes(Integer.parseInt(val));
           else if (key.equals("LogFilePreAlloc"))
               admJTS.setLogFilePreAlloc(Boolean.valueOf(val).booleanValue());
           else if (key.equals("TransactionTimeout"))
               admJTS.setTransactionTimeout(Integer.parseInt(val));
           else if (key.equals("LogType"))
               admJTS.setLogType(val);
           else if (key.equals("LogDirectory"))
               admJTS.setLogDirectory(val);
       }
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }
    rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.setContent(ResourcesRsrc.getIC().getString(
                               441,
                               req.getClient().getSession().getDialectcode()));
    return(rep);
  }


  /**
   * Get the defaultUrl associated with the named Database, or the
   * Master/'None' database if no dbName is passed.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply getDefaultUrl(Request req, AgRequestParameters arp) throws HTTPException
  {
    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());

    String dbName = arp.getValue("dbName");

    AgiServer admServer = req.getClient().getSession().getAgiServer();
    String     defaultUrl = null;

    try
    {
      defaultUrl = admServer.getDefaultUrl(dbName);
    }
    catch (Exception ex)
    {
      int msgId = dbName == null ? 774 :
                                   775;
      req.getTargetResource().handleException(req,
               HttpServletResponse.SC_BAD_REQUEST,
               ResourcesRsrc.getIC(),
               msgId, dbName, null, -1, null, null, ex);
    }

    Reply rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.setContentType(MimeType.TEXT_PLAIN);
    AgMetaData meta = new AgMetaData();

    if (defaultUrl != null)
      meta.setProperty("URL", defaultUrl);

    try
    {
      rep.setContent(MetaDataStreamer.toByteBuffer(meta, null, 65536));
    }
    catch (IOException ex)
    {
      handleApiException(req, ex);
    }
    return(rep);
  }


  /**
   * Clear the defaultUrl associated with the named Database, or the
   * Master/'None' database if no dbName is passed.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply clearDefaultUrl(Request req, AgRequestParameters arp) throws HTTPException
  {
    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());

    String dbName = arp.getValue("dbName");

    AgiServer admServer = req.getClient().getSession().getAgiServer();

    try
    {
      admServer.clearDefaultUrl(dbName);
    }
    catch (Exception ex)
    {
      int msgId = dbName == null ? 772 :
                                   773;
      req.getTargetResource().handleException(req,
               HttpServletResponse.SC_BAD_REQUEST,
               ResourcesRsrc.getIC(),
               msgId, dbName, null, -1, null, null, ex);
    }
    Reply rep = req.makeReply(HttpServletResponse.SC_OK);
    return(rep);
  }


  /**
   * Set the defaultUrl associated with the named Database, or the
   * Master/'None' database if no dbName is passed.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply setDefaultUrl(Request req, AgRequestParameters arp) throws HTTPException
  {
    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());

    String dbName = arp.getValue("dbName");

    AgiServer admServer = req.getClient().getSession().getAgiServer();
    String newDefaultUrl = null;
    AgMetaData metaIn = null;
    InputStream in = null;

    try
    {
      in = req.getInputStream();

      if (in == null)
      {
        Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        error.setContent(ResourcesRsrc.getIC().getString(
                           170));
        throw new HTTPException(error);
      }

      metaIn = MetaDataParser.fromStreamNE(in);
      in.close();

      if (metaIn == null)
      {
        Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        error.setContent(ResourcesRsrc.getIC().getString(
                           53));
        throw new HTTPException(error);
      }

      newDefaultUrl = metaIn.getStringValue("URL", null);

      if (newDefaultUrl == null)
      {
        Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
        error.setContent(ResourcesRsrc.getIC().getString(
                           770));
        throw new HTTPException(error);
      }
      admServer.setDefaultUrl(dbName, newDefaultUrl);
    }
    catch (IOException ex)
    {
      req.getTargetResource().handleException(req,
               HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
               ResourcesRsrc.getIC(), 558, null, null, -1, null, null, ex);

    }
    catch (Exception ex)
    {
      int msgId = dbName == null ? 776:
                                   777;
      req.getTargetResource().handleException(req,
               HttpServletResponse.SC_BAD_REQUEST,
               ResourcesRsrc.getIC(),
               msgId, newDefaultUrl, dbName, -1, null, null, ex);
    }

    Reply rep = req.makeReply(HttpServletResponse.SC_OK);
    return(rep);
  }


  /**
   * Clear the named (passed in) log table.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply clearLog(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply          rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, WRITE_RIGHTS.intValue());

    String logTable = arp.getValue("name");

    if (logTable == null)
    {
      Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
      error.setContent(ResourcesRsrc.getIC().
                        getString(780,
                                  req.getClient().getSession().getLocale()));
      throw new HTTPException(error);
    }

    AgiServer admServer = req.getClient().getSession().getAgiServer();

    try
    {
      admServer.clearLog(logTable);
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }

    rep = req.makeReply(HttpServletResponse.SC_OK);
    return(rep);
  }


  /**
   * Get the named (passed in) log table.
   *
   * @param req The HTTP request we are to process.
   * @param arp The Request Parameters containing information from the
   * URL query string.
   * @exception HTTPException On any failure.
   */
  public Reply getLog(Request req, AgRequestParameters arp) throws HTTPException
  {
    Reply          rep = null;

    checkAdminPort(req);
    checkClientSecurity(req, READ_RIGHTS.intValue());

    String logTable = arp.getValue("name");

    if (logTable == null)
    {
      Reply error = req.makeReply(HttpServletResponse.SC_BAD_REQUEST);
      error.setContent(ResourcesRsrc.getIC().
                        getString(780,
                                  req.getClient().getSession().getLocale()));
      throw new HTTPException(error);
    }

    AgiServer admServer = req.getClient().getSession().getAgiServer();
    Enumeration logRecords = null;

    try
    {
      logRecords = admServer.getLog(logTable);
    }
    catch (Exception ex)
    {
      handleApiException(req, ex);
    }

    AgMetaData rootMeta = new AgMetaData();
    while (logRecords.hasMoreElements())
    {
      AgMetaData meta = new AgMetaData();
      Object[] oa    = (Object[])logRecords.nextElement();
      meta.setProperty("Value", oa);
      rootMeta.appendTail(meta);
    }

    rep = req.makeReply(HttpServletResponse.SC_OK);
    rep.setContentType(MimeType.APPLICATION_OCTET_STREAM);
    int flags = 0;
    try
    {
      AgByteBuffer bb = MetaDataStreamer.toByteBuffer(rootMeta, null, flags);
      rep.setContent(bb);
    }
    catch (Exception ex)
    {
      handleApiException(req,ex);
    }
    return(rep);
  }


  // This function is a hook for enabling stricter security on some of the
  // Admin API calls.
  private void checkClientSecurity(Request req, int mode) throws HTTPException {
    if (m_privServSecurity)

       checkSecurityHttp(req, mode);
  }
}
