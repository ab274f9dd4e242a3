/*
 * Puts an HTTP directory resource in front of a database-backed webbase and routes requests either
 * to itself or to the webbase's own root resource. A PUT reads connection parameters from the
 * request body (plain properties or metadata), creates one or two dbEnv objects, builds the
 * webbase and its resource tree, and records the "webbase-name" value. Until that value is set,
 * lookups stop at this resource. Once it is set, lookups and every method except PUT and DELETE go
 * to a root resource that loadWebbaseRoot loads lazily and caches in m_rootResource. The instance
 * fields m_rootWebbase, m_rootSID, m_webbaseName and m_rootResource are shared by the load, PUT,
 * table-list and DELETE paths; DELETE cancels timers, removes holder and info entries, deletes
 * both resources and clears those fields.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.busobj.PvBusinessObject;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.ejb.AgoEJBContainer;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.HTTPFilter;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.httpd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Acts as a directory resource for one webbase and as the holder of that webbase's resource store;
 * most container calls are forwarded to the webbase root resource.
 */
public class AgWebbaseResource extends AgDirectoryResource implements ResourceStoreHolder {
  /**
   * Registry index for the "child-webbase-name" attribute; it stays -1 until the static block
   * below registers it.
   */
  protected static int ATTR_CHILD_WEBBASE_NAME = -1;
  protected static int ATTR_WEBBASE_NAME = -1;

  static {
    Attribute attribute = null;
    Class cls = null;
    try {
      // The Class object is needed to register the attributes; if it cannot be obtained, the JVM
      // exits because no attribute index can be assigned.
      cls = Class.forName("com.syrorio.srv.resources.AgWebbaseResource");
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }

    // Register the attributes.
    attribute = new StringAttribute("child-webbase-name", null, 4);
    // loadWebbaseRoot reads this index through getString when m_webbaseName has not been set yet.
    ATTR_CHILD_WEBBASE_NAME = AttributeRegistry.registerAttribute(cls, attribute); // the webbase name, from child resource

    attribute = new StringAttribute("webbase-name", null, 13);
    // The lookup, put and commit paths test this attribute by its string key through
    // g_webbaseNameKey, not through this index.
    ATTR_WEBBASE_NAME = AttributeRegistry.registerAttribute(cls, attribute);
      // the webbase name, stored once the webbase has been created.
  }

  /**
   * Root container of the webbase's resource store; null until loadWebbaseRoot succeeds, and set
   * back to null by delete(Request). A non-null value makes loadWebbaseRoot return at once.
   */
  ContainerResource m_rootResource;
  /**
   * Name used for the AgWebbaseMgr lookup, as the store's directory and in error messages; filled
   * from the child-webbase-name attribute on the first load if still null.
   */
  String m_webbaseName;
  /**
   * SID of the webbase's default object. createResources sets it during PUT, otherwise it is read
   * from the webbase; its text becomes the file name under the webbase directory.
   */
  Integer m_rootSID;
  /**
   * Set by put through createWebbase, or by AgWebbaseMgr.lookup during the lazy load.
   */
  AmbryWebbase m_rootWebbase;

  /**
   * The three metadata fields are filled only from a "text/x-silver-metadata" PUT body;
   * m_pDBTablesMeta is also overwritten by the table-list methods and is passed to createWebbase.
   */
  AgMetaData m_pInputMeta = null;
  AgMetaData m_pDBInfoMeta = null;
  AgMetaData m_pDBTablesMeta = null;

  /**
   * Connection settings for the primary database (p prefix) and for the system database (s prefix)
   * used when shadowed. Each field is overwritten only when the request supplies a value, so
   * values from an earlier call remain.
   */
  String m_pDBName, m_pUser, m_pPasswd, m_pJdbcURL, m_pJdbcURLAttr, m_pLdsKey, m_pDBDriver;
  String m_sDBName, m_sUser, m_sPasswd, m_sJdbcURL, m_sJdbcURLAttr, m_sLdsKey, m_sDBDriver;

  /**
   * Only ever set to true by the parsers; nothing in this class sets it back to false.
   */
  boolean m_shadowed = false;
  
  /**
   * One-time guard for initializeBusObj; put clears it because it initializes the containers and
   * business objects itself.
   */
  boolean m_initBizObj = true;
        
  private static final String g_webbaseNameKey = "webbase-name";
  /**
   * Path of the entities resource below the webbase root, resolved once when the class loads and
   * used by syncTableResources.
   */
  private final static String g_entitiesResrcStr;
  // Initialize this string once.
  static {
	  g_entitiesResrcStr = AGC.getEntitiesPath();
  }

  //-----------------------------------------------------------------------------------------------------------------------------------------------
  // Webbase Root Resource functionality
  //-----------------------------------------------------------------------------------------------------------------------------------------------

  // Load the Webbase Root Resource, turning failures into 404 replies.
  protected void getWebbaseRoot(Request request)
    throws HTTPException {
    // Negative statuses come from loadWebbaseRoot: -1 means no webbase name is known, -2 means the
    // store had no root resource.
    int status=0;
    try {
    	AgiSession sess = null;
    	
    	// A null Request here indicates that getWebbaseRoot is being invoked due to application initialization.
    	if(request != null)
    		sess = request.getClient().getSession();
    	// The private overload loads the root and, on status 0, runs the one-time business object
    	// setup.
    	status = getWebbaseRoot(sess);

      if (status < 0) {
        String xmsg;
        if (status == -1)
          xmsg = "Unknown database name in Webbase resource";
        else if (status == -2)
          xmsg = new StringBuffer().append("The database ").append(m_webbaseName).append(" doesn't exist.").append(" The server is misconfigured.").toString();
        else
          xmsg = "Unknown error looking up Webbase";

        // With no request (application start-up), the HTTPException carries only the message and a
        // null reply.
        Reply error = null;
        if (request != null) {
          error = request.makeReply(404);
          error.setContent(xmsg);
        }
        // The exception is thrown for each negative status, so callers that return normally can
        // rely on m_rootResource being set.
        throw new HTTPException(xmsg, error);
      }
      
      return;
    } catch (com.syrorio.srv.ambry.DBXFailedToConnect dbxE) {
      // Connection, initialization and root-load failures are all reported as 404 when there is a
      // request to reply to.
      String xmsg = new StringBuffer().append("Unable to connect to webbase ").append(m_webbaseName).append(": ").append(dbxE.toString()).toString();
      if (null != request) {
        Reply error = request.makeReply(404);
        error.setContent(xmsg);
        throw new HTTPException(error);
			}
      else throw new HTTPException(xmsg, null);
    } catch (com.syrorio.srv.ambry.DBXFailedInitialization dbxE) {
      String xmsg = new StringBuffer().append("Unable to initialize database ").append(m_webbaseName).append(": ").append(dbxE.getMessage()).toString();
      if (null != request) {
        Reply error = request.makeReply(404);
        error.setContent(xmsg);
        throw new HTTPException(error);
      }
			else throw new HTTPException(xmsg, null);
    } catch (InvalidResourceException ex) {
      String xmsg = new StringBuffer().append("Unable to load root resource from database ").append(m_webbaseName).append(": ").append(ex.getMessage()).toString();
      if (null != request) {
        Reply error = request.makeReply(404);
        error.setContent(xmsg);
        throw new HTTPException(error);
      }
			else throw new HTTPException(xmsg, null);
    }
  }

  /**
   * Idempotent loader that fills only the fields that are still null, so a later call reuses work
   * from an earlier partial attempt. For example, webbase "sales" with default SID 7 gives the
   * store file new File("sales", "7"). It returns 0 when loaded, -1 when no name is known, and -2
   * when the store has no resource named after the webbase.
   */
  public int loadWebbaseRoot(AgiSession sess)
  		throws DBXFailedToConnect, DBXFailedInitialization, InvalidResourceException {
	    
    // Get the Webbase Root Resource, if it isn't already loaded.
    if (m_rootResource != null)
      return 0;

    // Fall back to the webbase name stored in the child-webbase-name attribute.
    if (m_webbaseName == null) {
      // Returning -1 leaves every other field untouched; the public getWebbaseRoot turns it into
      // the unknown-name message.
      m_webbaseName = getString(ATTR_CHILD_WEBBASE_NAME, null);
      if (m_webbaseName == null) {
        return -1;
      }
    } 

    // Use the Webbase Manager's lookup method to retrieve an AmbryWebbase object for the requested database name.
    if (m_rootWebbase == null)
      m_rootWebbase = AgWebbaseMgr.lookup(m_webbaseName);

    // Obtain the SID of the webbase's default object.
    if (m_rootSID == null) {
      // The int from getDefaultObject is boxed so that null can keep meaning "not read yet".
      m_rootSID = new Integer(m_rootWebbase.getDefaultObject());
    }

    // Webbase resource stores must be in a dir with the same name as the webbase.
    File root_repository = new File(m_webbaseName, m_rootSID.toString());
    // Load up the Webbase Resource Store and it's Root Resource, if they haven't been loaded.
    ResourceStore newResourceStore =
      getServer().getResourceStoreManager().loadResourceStore(this, root_repository);
    // Load up the Root Resource for this Webbase.
    Hashtable defs = new Hashtable(11);
    // These defaults let the loaded root resource share this resource's store entry, URL and
    // server; because initialize appends a trailing slash, the URL passed here ends in "/".
    defs.put("resource-store", newResourceStore);
    defs.put("url", getURL());
    defs.put("server", getServer());
    // The store's resource must be a ContainerResource, and later an AgWebbaseRootResource; any
    // other type fails with a ClassCastException.
    m_rootResource = (ContainerResource)newResourceStore.loadResource(m_webbaseName, defs);
    // m_rootResource stays null here, so the next request tries the load again.
    if (m_rootResource == null) {
      return -2;
    }
    // Tell the root resource for the Webbase about the Webbase Resource.
    m_rootWebbase.setRootResource(m_rootResource);
    ((AgWebbaseRootResource)m_rootResource).setWebbaseResource(this);
    
    return 0;
  }

  /**
   * Keeps the business object setup out of the path when the load reports a nonzero status.
   */
  private int getWebbaseRoot(AgiSession sess)
    throws DBXFailedToConnect, DBXFailedInitialization, InvalidResourceException {
    	
    // Business object setup runs only when the load succeeded; the status reaches the caller
    // afterwards.
    int result = loadWebbaseRoot(sess);
    if (result == 0)
      initializeBusObj(sess);
    
    return result;
  }


  /**
   * Synchronized so that concurrent first requests run the setup only once. The flag is cleared
   * only after all three steps finish, so an exception leaves it true and the next call retries.
   * The inner loadWebbaseRoot returns at once when the root is already loaded.
   */
  public synchronized void initializeBusObj(AgiSession sess)
		  throws DBXFailedToConnect, DBXFailedInitialization, InvalidResourceException {

	    // Only done once: set up the EJB containers and business objects for the webbase.
	    if(m_initBizObj){
	      // Ensures m_rootWebbase and the root are in place when this method is called directly
	      // rather than through getWebbaseRoot.
	      loadWebbaseRoot(sess);
	      initEJBContainer(sess);
	      PvBusinessObject.initializeBusObjs(m_rootWebbase);
	      m_initBizObj = false;
	    }
	    
	  }
  
  
  /**
   * Creates both containers only inside the branch where the first container is missing; if the
   * webbase already has one, nothing is built. A null session, as on the start-up path, is
   * replaced by the server's own session.
   */
  private void initEJBContainer(AgiSession sess) {
    // Initialize the EJB Container
    AgiEJBContainer ejbCont = m_rootWebbase.getEJBContainer();
    AgiEJB2Container ejb2Cont = m_rootWebbase.getEJB2Container();
    if (ejbCont == null) {
      if (null == sess) {
	httpd server = getServer();
	if ( null == server )
	  throw new RuntimeException("System is corrupted - Attempting to init EJB without a valid httpd server");

	// Without a session there is no AgiServer to reach the database through, so the server session
	// stands in on the start-up path.
	sess = server.getSession();
      }
      
      AgiServer serv = sess.getAgiServer();
      // The AgiDatabase is found by the webbase name and shared by both containers together with
      // the server's user manager.
      AgiDatabase db = serv.getDatabase( m_webbaseName );

      ejbCont = new AgoEJBContainer( getServer(), db, getServer().getUserManager(), new StringBuffer().append("EJB Container for ").append(m_webbaseName).toString() );
      m_rootWebbase.setEJBContainer( ejbCont );
      
      if ( ejb2Cont == null ) {
	ejb2Cont = new AgoEJB2Container( getServer(), db, getServer().getUserManager(), new StringBuffer().append("EJB Container for ").append(m_webbaseName).toString() );
	m_rootWebbase.setEJB2Container( ejb2Cont );
      }
    }
  } // end initEJBContainer

  /**
   * Uses the session bound to the current thread. It returns null when the load status is nonzero
   * or when any exception is thrown, and the exception is discarded.
   */
  public ContainerResource getWebbaseRootResource() {
    ContainerResource rootRes = null;
    try {
      if (getWebbaseRoot(AmbryThread.getCurrentSession()) == 0) {
        rootRes = m_rootResource;
      }
    } catch (Exception e) {
    }
    return rootRes;
  }

  public void registerResource(String name, Resource child, Hashtable defs) {
    // Requires the root to be loaded already; unlike lookup(LookupState, LookupResult), this does
    // not trigger the lazy load.
    m_rootResource.registerResource(name, child, defs);
  }

  //-----------------------------------------------------------------------------------------------------------------------------------------------
  // Container Resource functionality
  //-----------------------------------------------------------------------------------------------------------------------------------------------

  public Enumeration enumerateResourceIdentifiers() {
    // Like lookup(String) and createDefaultResource, this forwards straight to the root resource
    // with no lazy load, so m_rootResource must already be set.
    return(m_rootResource.enumerateResourceIdentifiers());
  }

  public HTTPResource lookup(String name) {
    return(m_rootResource.lookup(name));
  }

  public HTTPResource createDefaultResource(String name) {
    return(m_rootResource.createDefaultResource(name));
  }

  public boolean cacheLookup(LookupState ls, LookupResult lr)
    throws HTTPException {
    // Answering false before the root exists makes the caller take the full lookup path, which
    // loads the root.
    if (m_rootResource == null)
      return(false);
    return(m_rootResource.cacheLookup(ls, lr));
  }

  public boolean lookup(LookupState ls, LookupResult lr) throws HTTPException {

    // the "webbase-name" value is null until we create a new webbase. If this value is null then 
    // set the target as this and return true. If we don't do this, we will get a nullpointerexception
    // from the getWebbase() method below since it's trying to access the root resource that isn't
    // set yet.
    if (null == getValue(g_webbaseNameKey, null)) {
      lr.setTarget(this);
      return true;
    }

    // The request can be null, so the session below may stay null and the access check is then
    // skipped.
    Request request = ls.getRequest();

    if (m_rootResource == null)
      getWebbaseRoot(request);

    // Certain methods at the Database resource level such as DELETE are exempted from the below checks. They are handled by the Database resource.
	  //
	AgiSession session = null;
	if (request != null)
	  session = request.getClient().getSession();

    // A DELETE that ends at this resource skips both the access check and the delegation to the
    // root, leaving the request with this resource.
    if (null != m_rootResource && !ls.hasMoreComponents() && null != request && request.getMethod().equals("DELETE")) {
      return true;
    }
    else {
      ResourceAccessRights rar = getAccess();
      // The rights check runs only when rights exist, their first access ID is positive and a
      // session is known.
      if (rar != null && rar.getAccessID(0) > 0 && session != null) {
	try {
	  if (!getWebbase().checkResourceSecurity(rar, 1)) {
	    String sPrefix = ls.getCurrentPath();
	    // An empty current path gives a violation with no URL; a deeper path gives a different
	    // message id that includes this resource's URL.
	    if (sPrefix.length() == 0)
	      throw new AccessRightsViolation(null,
					      ResourcesRsrc.getIC(),
					      9,
					      null,
					      null);
	    throw new AccessRightsViolation(null,
					    ResourcesRsrc.getIC(),
					    8,
					    getURL(),
					    null);
	  }
	}
	catch (SQLException e) {
	  // Failures in the check map to status codes: SQL errors to 404, I/O errors to 400, and
	  // rights violations to 403, with the message again chosen by whether the current path is
	  // empty.
	  handleException(request,
			  404,
			  ResourcesRsrc.getIC(),
			  83,
			  null,
			  null,
			  84,
			  null,
			  null,
			  e);
	}
	catch (IOException e) {
	  handleException(request,
			  400,
			  ResourcesRsrc.getIC(),
			  86,
			  null,
			  null,
			  -1,
			  null,
			  null,
			  e);
			}
	catch (com.syrorio.srv.ambry.AccessRightsViolation e) {
	  String sPrefix = ls.getCurrentPath();
	  if (sPrefix.length() == 0)
	    handleException(request,
			    403,
			    ResourcesRsrc.getIC(),
			    135,
			    null,
			    null,
			    -1,
			    null,
			    null,
			    e);
	  else
	    handleException(request,
			    403,
			    ResourcesRsrc.getIC(),
			    2,
			    null,
			    null,
			    -1,
			    null,
			    null,
			    e);
			}
      }
    }
    
    // Lookups that get past the checks continue in the webbase root resource, which resolves the
    // rest of the path.
    return(m_rootResource.lookup(ls, lr));
  }

  //-----------------------------------------------------------------------------------------------------------------------------------------------
  // ResourceStoreHolder
  //-----------------------------------------------------------------------------------------------------------------------------------------------

  public boolean notifyStoreUnload(ResourceStore store) {
    // Answers false for every store and keeps no per-store state.
    return(false);
  }

  public void notifyStoreShutdown(ResourceStore store) {
  }

  /**
   * Answers true for every store.
   */
  public boolean notifyStoreStabilize(ResourceStore store) {
    return(true);
  }

  //-----------------------------------------------------------------------------------------------------------------------------------------------
  // HTTP methods
  //-----------------------------------------------------------------------------------------------------------------------------------------------

  public Reply perform(Request request, HTTPFilter[] filters)
    throws HTTPException, ClientException {

    // PUT and DELETE requests are handled by the AgWebbaseResource. If not,
    // pass the processing to the Root Resource.

    Reply reply = null;

    String reqType = request.getMethod();

    // PUT and DELETE go to the superclass dispatch; every other method needs the root resource.
    if (reqType.equals("PUT") || reqType.equals("DELETE")) {
      reply = super.perform(request, filters);
    }
    else {
      if (m_rootResource == null)
	getWebbaseRoot(request);

      reply = m_rootResource.perform(request, filters);
    }

    return reply;
  }

  /**
   * Normalizes the URL to end in a slash, for example "/dbs/sales" becomes "/dbs/sales/", so that
   * child URLs built from it join correctly.
   */
  public void initialize(Object[] values) {
    super.initialize(values);

    String url = getURL();
    
    if (url != null && !url.endsWith("/")) {
      setValue(ATTR_URL, new StringBuffer().append(url).append("/").toString());
    }
  }

  /**
   * Reads the request body as Java properties, with keys such as "_DbName", "User", "Passwd" and
   * "sUser". A key that is absent leaves the matching field unchanged. Any validation or I/O
   * failure sets deleteResrc, and the finally block then removes this resource.
   */
  private void parseDBParameters(Request request)
    throws HTTPException {

    boolean deleteResrc = false;
    try {
      // Grab the database connection parameters from the request.
      Properties dbProps = new Properties();
      dbProps.load(request.getInputStream());
      String str;

      // Properties returns an empty string for a key with no value, so "Shadowed" alone is enough
      // to set the flag.
      if (null != (str = dbProps.getProperty("Shadowed", null)))
        m_shadowed = true;
      if (null != (str = dbProps.getProperty("_DbName")))
        m_pDBName = str;
      if (null != (str = dbProps.getProperty("User")))
        m_pUser = str;
      if (null != (str = dbProps.getProperty("Passwd")))
        m_pPasswd = str;
      if (null != (str = dbProps.getProperty("JdbcURL")))
        m_pJdbcURL = str;
      if (null != (str = dbProps.getProperty("JdbcURLAttr")))
        m_pJdbcURLAttr = str;
      if (null != (str = dbProps.getProperty("LDSKey")))
        m_pLdsKey = str;
      if (null != (str = dbProps.getProperty("DBDriver")))
        m_pDBDriver = str;

      if (null != (str = dbProps.getProperty("sDBName")))
        m_sDBName = str;
      if (null != (str = dbProps.getProperty("sUser")))
        m_sUser = str;
      if (null != (str = dbProps.getProperty("sPasswd")))
        m_sPasswd = str;
      if (null != (str = dbProps.getProperty("sJdbcURL")))
        m_sJdbcURL = str;
      if (null != (str = dbProps.getProperty("sJdbcURLAttr")))
        m_sJdbcURLAttr = str;
      if (null != (str = dbProps.getProperty("sLdsKey")))
        m_sLdsKey = str;
      if (null != (str = dbProps.getProperty("sDBDriver")))
        m_sDBDriver = str;

      // The check tests the fields rather than the properties just read, so credentials kept from
      // an earlier call also satisfy it.
      if (null == m_pUser || null == m_pPasswd) {
        deleteResrc = true;
        errorReply(request, 400, new StringBuffer().append("Must specify user/password account for Database ").append(m_pDBName).toString(), null);
      }

      // The system database account is required only when the request asked for shadowing.
      if (m_shadowed && (null == m_sUser || null == m_sPasswd)) {
        deleteResrc = true;
        errorReply(request, 400, new StringBuffer().append("Must specify user/password account for application server System Database ").append(m_sDBName).toString(), null);
      }
    } catch (IOException ioX) {
      deleteResrc = true;
      errorReply(request, 400, "IOException occurred while parsing Database parameters", ioX);
    } finally {
      // The finally block runs whether or not errorReply threw, so the resource is deleted on
      // every failure path; errors from delete are ignored.
      if (deleteResrc)
        try { delete(); } catch (Exception xx) {}
    }    
  }

  /**
   * Parses the metadata body and returns its top-level "DATABASE" child, or null if there is none.
   * It changes no fields, which lets callers pass the result to analyzeTableListChanges or
   * commitTableListChanges.
   */
  public com.syrorio.rt.util.AgMetaData parseDBTablesInfo(Request request)
    throws HTTPException {
    com.syrorio.rt.util.AgMetaData inputMeta = null;
    com.syrorio.rt.util.AgMetaData dbTablesInfo = null;

    // Grab the database connection parameters and names 
    // of the database tables/views from the request.
    InputStream in = null;
    try {
      in = request.getInputStream();
      inputMeta = com.syrorio.rt.util.MetaDataParser.fromStreamNE(in);
      dbTablesInfo = inputMeta.findChild("DATABASE", null, null);
    } catch (IOException ioX) {
      errorReply(request, 400, "IOException occurred while parsing Database parameters and table/view names", ioX);
      // No need for us to catch this because it is an HTTP Exception and
      // it will be passed on for the client to deal with it.
    } finally {
      // Any IOException from close is ignored, so closing never hides the parse result.
      try {in.close();} catch (IOException xx) {}
    }

    return dbTablesInfo;
  }

  /**
   * Expects a "CONNECTION_OPTIONS" node containing "DATABASE_TABLES", and reads string settings
   * from the inner node; empty strings count as absent. If either node is missing, the method
   * replies 400 and returns, and the finally block closes the stream and deletes this resource.
   */
  private void parseDBParamAndDBTablesInfo(Request request)
    throws HTTPException {
    String str = null;
    boolean deleteResrc = false;

    // Grab the database connection parameters and names 
    // of the database tables/views from the request.
    InputStream in = null;
    try {
      in = request.getInputStream();
      m_pInputMeta = com.syrorio.rt.util.MetaDataParser.fromStreamNE(in);
      // The whole parsed tree is dumped only when the agent debug level is above 4.
      if (getServer().getAgentDebug() > 4)
        m_pInputMeta.DEBUGDump();
      com.syrorio.rt.util.AgMetaData db_conn = m_pInputMeta.findChild("CONNECTION_OPTIONS", null, null);
      if (db_conn == null) {
        deleteResrc = true;
        errorReply(request, 400, new StringBuffer().append("Must specify user/password account for Database ").append(m_pDBName).toString(), null);
        return;
      }
      m_pDBInfoMeta = db_conn.findChild("DATABASE_TABLES", null, null);
      if (m_pDBInfoMeta == null) {
        deleteResrc = true;
        errorReply(request, 400, new StringBuffer().append("Must specify user/password account for Database ").append(m_pDBName).toString(), null);
        return;
      }
      str = m_pDBInfoMeta.getStringValue("Shadowed");
      // Unlike the properties path, an empty "Shadowed" value does not set shadowing here.
      if (null != str && !str.equals("")) m_shadowed = true;
      str = m_pDBInfoMeta.getStringValue("DatabaseName");
      if (null != str && !str.equals("")) m_pDBName = str;
      str = m_pDBInfoMeta.getStringValue("User");
      if (null != str && !str.equals("")) m_pUser = str;
      str = m_pDBInfoMeta.getStringValue("Passwd");
      if (null != str && !str.equals("")) m_pPasswd = str;
      str = m_pDBInfoMeta.getStringValue("JdbcURL");
      if (null != str && !str.equals("")) m_pJdbcURL = str;
      str = m_pDBInfoMeta.getStringValue("JdbcURLAttr");
      if (null != str && !str.equals("")) m_pJdbcURLAttr = str;
      str = m_pDBInfoMeta.getStringValue("LDSKey");
      if (null != str && !str.equals("")) m_pLdsKey = str;
      str = m_pDBInfoMeta.getStringValue("DBDriver");
      if (null != str && !str.equals("")) m_pDBDriver = str;
      str = m_pDBInfoMeta.getStringValue("sDBName");
      if (null != str && !str.equals("")) m_sDBName = str;
      str = m_pDBInfoMeta.getStringValue("sUser");
      if (null != str && !str.equals("")) m_sUser = str;
      str = m_pDBInfoMeta.getStringValue("sPasswd");
      if (null != str && !str.equals("")) m_sPasswd = str;
      str = m_pDBInfoMeta.getStringValue("sJdbcURL");
      if (null != str && !str.equals("")) m_sJdbcURL = str;
      str = m_pDBInfoMeta.getStringValue("sJdbcURLAttr");
      if (null != str && !str.equals("")) m_sJdbcURLAttr = str;
      str = m_pDBInfoMeta.getStringValue("sLdsKey");
      if (null != str && !str.equals("")) m_sLdsKey = str;
      str = m_pDBInfoMeta.getStringValue("sDBDriver");
      if (null != str && !str.equals("")) m_sDBDriver = str;
      // As in parseDBParameters, the test is made on the fields, so values kept from an earlier
      // call count.
      if (null == m_pUser || null == m_pPasswd) {
        deleteResrc = true;
        errorReply(request, 400, new StringBuffer().append("Must specify user/password account for Database ").append(m_pDBName).toString(), null);
      }
      if (m_shadowed && (null == m_sUser || null == m_sPasswd)) {
        deleteResrc = true;
        errorReply(request, 400, new StringBuffer().append("Must specify user/password account for application server System Database ").append(m_sDBName).toString(), null);
      }
      // The table list comes from the top-level "DATABASE" node, not from inside
      // "CONNECTION_OPTIONS".
      m_pDBTablesMeta = m_pInputMeta.findChild("DATABASE", null, null);
    } catch (IOException ioX) {
      deleteResrc = true;
      errorReply(request, 400, "IOException occurred while parsing Database parameters and table/view names", ioX);
      // No need for us to catch this because it is an HTTP Exception and
      // it will be passed on for the client to deal with it.
    } finally {
      try {in.close();} catch (IOException xx) {}
      if (deleteResrc)
        try { delete(); } catch (Exception xx) {}
    }    
  }

  /**
   * Compares the requested table list with the webmaster's base webbase schema and fills the
   * caller's vectors with the classified names. It returns whether anything changed. It uses
   * m_rootWebbase as already set and does not load the root itself.
   */
  public synchronized boolean analyzeTableListChanges(Request request, com.syrorio.rt.util.AgMetaData dbTablesInfo, Vector tables, Vector views, Vector invalidTables, Vector patternsNotResolved, Vector removedTableNames, Vector removedTableNamePatterns, Vector newTableNames, Vector newTableNamePatterns)
    throws HTTPException, SQLException, IOException, DBXFailedInitialization, DBXFailedToConnect {
    AmbryWebbase webbase = null;
    AmbryWebbase webmaster = null;
    com.syrorio.rt.util.AgMetaData metaDB = null;
    boolean changed = false;
    String packedInvalidTables = null;
    String packedRemovedTables = null;

    if (isTrace())
      trace(new StringBuffer().append("AgWebbaseResource::analyzeTableListChanges - ").append(getIdentifier()).toString());

    // The requested table list is kept in m_pDBTablesMeta before the comparison, even if the
    // comparison later fails.
    m_pDBTablesMeta = dbTablesInfo;
    try {
      webmaster = getWebmaster();
      webbase = m_rootWebbase.getWebbase();
      metaDB = webmaster.getBaseWebbaseMeta();
      // Without base schema metadata there is nothing to compare against, so the request gets a
      // 500 naming the primary database.
      if (null == metaDB)
        handleException((HTTPResource)webmaster.getRootResource(), request, 500, ResourcesRsrc.getIC().buildMessage(598, request.getClient().getSession().getLocale(), m_pDBName, null), null, null);
      changed = webbase.analyzeTableListChanges(m_pDBTablesMeta, metaDB, tables, views, invalidTables, patternsNotResolved, removedTableNames, removedTableNamePatterns, newTableNames, newTableNamePatterns);
    } catch (Exception x) {
      // Every exception from the comparison, including one raised inside the try, is reported as a
      // 500 through the webmaster's root resource.
      handleException((HTTPResource)webmaster.getRootResource(), request, 500, ResourcesRsrc.getIC().buildMessage(597, request.getClient().getSession().getLocale(), null, null), null, x);
    }

    return changed;
  }

  /**
   * Applies a table-list change to an existing webbase after the admin security check. It loads
   * the root first, has the webbase commit the changes, creates table resources for any tables the
   * commit reports as existing, and marks this resource modified.
   */
  public synchronized void commitTableListChanges(Request request, com.syrorio.rt.util.AgMetaData dbTablesInfo, Vector tables, Vector views, Vector invalidTables, Vector removedTableNames, Vector removedTableNamePatterns)
    throws HTTPException, SQLException, IOException, DBXFailedInitialization, DBXFailedToConnect {
    com.syrorio.rt.util.AgMetaData dbSchema = null;
    dbEnv pEnv = null, sEnv = null;
    Vector existingTables = null, createdTables = null;
    boolean cleanup = false;

    if (isTrace())
      trace(new StringBuffer().append("AgWebbaseResource::cascadePut - ").append(getIdentifier()).toString());

    m_pDBTablesMeta = dbTablesInfo;
   
    AgAdminResource.getAdminResource().checkSecurityHttp(request, 2);

    boolean modified = false;
    existingTables = new Vector();

    // A resource without a webbase name has no webbase to change, so the request gets a 500.
    if (null == getValue(g_webbaseNameKey, null)) { // This is an invalid resource it has no web base name, return an error as a webbase cannot be found
       handleException((HTTPResource)getWebmaster().getRootResource(), request, 500, ResourcesRsrc.getIC().buildMessage(607, request.getClient().getSession().getLocale(),null,null), null, null);
    }
    else {
      AmbryWebbase webbase = null;
      AmbryWebbase webmaster = null;

      com.syrorio.rt.util.AgMetaData metaDB = null;
      String dbDesc="Existing webbase";
      try {
	// Make sure the Webbase root is loaded before committing the changes.
	getWebbaseRoot(request);
        webmaster = getWebmaster();
        metaDB = webmaster.getBaseWebbaseMeta();
        if (null == metaDB)
          handleException((HTTPResource)webmaster.getRootResource(), request, 500, ResourcesRsrc.getIC().buildMessage(598, request.getClient().getSession().getLocale(), m_pDBName, null), null, null);
        webbase = m_rootWebbase.getWebbase();
        // The commit reports tables that were already present into existingTables; the server's
        // minimum and maximum connection counts size the webbase's pool.
        webbase.commitTableListChanges(dbTablesInfo, metaDB, dbDesc, tables, views, invalidTables, removedTableNames, removedTableNamePatterns, existingTables, getServer().getMinDBConnections(), getServer().getMaxDBConnections());
        if (existingTables.size() > 0) {
          // Failures while creating the table resources are ignored, so the commit itself still
          // counts as done.
          try { syncTableResources(request, existingTables); } catch(com.syrorio.srv.ambry.AmbryInternalException x) {}
        }
        markModified();
      } catch (HTTPException x) {
        // re-throw any Exceptions that were previously processed.
        throw x;
      } 
            
    }

  }

  /**
   * Creates the webbase. After the admin port and security checks, it rejects a second PUT with
   * 409, parses the body according to its content type, builds the database environments, creates
   * the webbase and its resources, records the webbase name, loads the root, and returns 201 with
   * the new location.
   */
  public synchronized Reply put(Request request)
    throws HTTPException, ClientException {
    dbEnv pEnv = null, sEnv = null;
    Vector createdTables = null, removedTables = null;
    boolean cleanup = false;

    if (isTrace())
      trace(new StringBuffer().append("AgWebbaseResource::put - ").append(getIdentifier()).toString());

    checkAdminPort(request);

    AgAdminResource.getAdminResource().checkSecurityHttp(request, 2);

    // A webbase name that is already set means this directory already holds a webbase.
    if (null != getValue(g_webbaseNameKey, null)) // An invalid resource to accept a put in this directory.
      handleException((HTTPResource)getWebmaster().getRootResource(), request, 409, ResourcesRsrc.getIC().buildMessage(602, request.getClient().getSession().getLocale(), getIdentifier(), null), null, null);

    //------------------------------------------------------------
    // If we get this far, we know this is the first time this               
    // PUT request has been made on this URI. How we
    // deal with the request depends on its Content-Type.
    //------------------------------------------------------------       

    sendContinue(request);

    MimeType ctype = request.getContentType();
    String ctypeStr = ctype.toString(); 
    String ctypeSeg = null;

    // Media type parameters are dropped, so "text/plain; charset=UTF-8" is matched as
    // "text/plain".
    int index=ctypeStr.indexOf((int)';');
    if (index != -1) {
      ctypeSeg=ctypeStr.substring(0, index);
    }
    else {
      ctypeSeg=ctypeStr;
    }

    // Any other content type skips parsing, and the environments are built from whatever the
    // fields already hold.
    if (ctypeSeg.equals("text/plain")) {

      // Plain database connection parameters: save them in
      // instance variables for the database creation below.

      if (null != getValue(g_webbaseNameKey, null)) // An invalid resource to accept another parameter set in this directory.
        handleException((HTTPResource)getWebmaster().getRootResource(), request, 409, ResourcesRsrc.getIC().buildMessage(602, request.getClient().getSession().getLocale(), getIdentifier(), null), null, null);


      parseDBParameters(request);
    }
    else if (ctypeSeg.equals("text/x-silver-metadata")) {

      parseDBParamAndDBTablesInfo(request);

    } // end "Content-Type: text/x-silver-metadata"

    //------------------------------------------------------------
    // Try to connect to a database with the parameters
    // in the request and create the webbase Resource.
    // Once the webbase is created, it should be stored in the
    // webbase's root resource.
    //------------------------------------------------------------

    try {
      // At debug level above 3 the connection settings are printed to standard output.
      if(getServer().getAgentDebug()>3){
        System.out.println(new StringBuffer().append("com.syrorio.srv.resources.AgWebbaseResource: adding database ").append(m_pDBName).append(", user=").append(m_pUser).append(", ldskey=").append(m_pLdsKey).append(", url=").append(m_pJdbcURL).append(", driver=").append(m_pDBDriver).append(", url attribute=").append(m_pJdbcURLAttr).toString() );
      }            
      
      pEnv = dbEnv.create(m_pDBName, m_pUser, m_pPasswd,
			  m_pLdsKey,
			  m_pJdbcURL, m_pDBDriver, m_pJdbcURLAttr);

      // A second environment is built only for a shadowed webbase; otherwise sEnv stays null, and
      // createWebbase and the cleanup below use pEnv.
      if (m_shadowed) {
        if(getServer().getAgentDebug()>3){
          System.out.println(new StringBuffer().append("com.syrorio.srv.resources.AgWebbaseResource: adding system database ").append(m_sDBName ).append(", user=").append(m_sUser).append(", ldskey=").append(m_sLdsKey).append(", url=").append(m_sJdbcURL).append(", driver=").append(m_sDBDriver).append(", url attribute=").append(m_sJdbcURLAttr).toString());
        }                    
        sEnv = dbEnv.create(m_sDBName, m_sUser, m_sPasswd,
                            m_sLdsKey,
                            m_sJdbcURL, m_sDBDriver, m_sJdbcURLAttr);
      }
    } catch (MalformedDBEnvException x) {
      // Remove DBAmbry Resource entry in webmaster (corresponding resource).
      try { delete(); } catch (Exception xx) {}

      // Construct a detailed message and return 500 (Internal Server Error) if we can't.
      errorReply(request, 500, new StringBuffer().append(" Unable to connect to the database due to incompatible combination of database URL and JDBC Driver.\n").append(x.getMessage()).toString(), x);
    }

    boolean modified = false;
    createdTables = new Vector();
    Vector existingTables = new Vector();
    removedTables = new Vector();

    Reply reply = null;

    // Create the database if it is missing tables or views
    
    try {
      // From this point on, any HTTPException triggers the rollback in the catch block below.
      m_rootWebbase = this.createWebbase(request, pEnv, sEnv,
                                         "NEW Webbase", m_pDBTablesMeta,
                                         existingTables, createdTables);

      // Set only after createWebbase returns, so the rollback drops created tables only when the
      // webbase itself was created.
      cleanup = true;

      // Create the Resources for the new Webbase.
      this.createResources(request);

      // Recording the name blocks further PUTs with 409 and lets lookup pass requests through to
      // the root.
      setValue(g_webbaseNameKey, getIdentifier()); // don't allow additional entries

      // Clearing the flag makes the load below skip initializeBusObj; the containers and business
      // objects are set up explicitly afterwards with the request's session.
      m_initBizObj = false;
      getWebbaseRoot(request);

      // Tables that already existed in the database get table resources if they lack them;
      // failures are ignored.
      if (existingTables.size() > 0) {
        try { syncTableResources(request, existingTables); } catch(com.syrorio.srv.ambry.AmbryInternalException x) {}
      }

      initEJBContainer(request.getClient().getSession());
      PvBusinessObject.initializeBusObjs(m_rootWebbase);

      markModified();

    } // end try
    catch (HTTPException x) {
      // At this point, it is likely that a portion of the work necessary
      // to create a new webbase has been done. Thus, we want to clean up those
      // portions in order to provide a consistent database state for further
      // requests.

      try { if (true == cleanup) AmbryWebbase.deleteWebbase(null == sEnv ? pEnv : sEnv, createdTables, m_pDBTablesMeta); } catch (Exception ex) {}

      // Removing this resource means a later PUT on the same URI starts again from a clean
      // resource.
      try { super.delete(); } catch (Exception xx) {}

      // re-throw any Exceptions that were previously processed.
      throw x;
    }

    // Point the client to the new url for the Webbase.

    if (inServerCluster) getServer().notifyInvalidation(getURL(), null);
    reply = request.makeReply(201); // 201 - Created
    reply.setLocation(this.getURL());
    reply.setContent(ResourcesRsrc.getIC().buildMessage(605, request.getClient().getSession().getLocale(), m_webbaseName, null));

    return reply;
  }

  /**
   * Creates the webbase from the webmaster's base schema. When shadowed, the system environment is
   * the first argument and the primary environment the second; otherwise pEnv is first and the
   * second is null. Tables it creates or finds are reported into the caller's vectors.
   */
  public AmbryWebbase createWebbase(Request request, dbEnv pEnv,
                                    dbEnv sEnv,
                                    String dbDesc,
                                    com.syrorio.rt.util.AgMetaData dbTablesInfo,
                                    Vector existingTables,
                                    Vector createdTables)
    throws HTTPException {
    AmbryWebbase webbase = null;
    AmbryWebbase webmaster = null;
    Vector invalidTables = new Vector();
    Vector patternsNotResolved = new Vector();


    if (isTrace())
      trace(new StringBuffer().append("AgWebbaseResource::createWebbase - ").append(getIdentifier()).toString());

    webmaster = getWebmaster();
    com.syrorio.rt.util.AgMetaData metaDB = webmaster.getBaseWebbaseMeta();
    // Without base schema metadata there is nothing to build from, so the request gets a 500
    // naming the primary database.
    if (null == metaDB)
      handleException((HTTPResource)webmaster.getRootResource(), request, 500, ResourcesRsrc.getIC().buildMessage(598, request.getClient().getSession().getLocale(), pEnv.getDBName(), null), null, null);

    try {
      webbase = AmbryWebbase.createWebbase(null == sEnv ? pEnv : sEnv, null == sEnv ? null : pEnv, metaDB,
                                           dbDesc, dbTablesInfo, existingTables, createdTables,
                                           invalidTables, patternsNotResolved, getServer().getMinDBConnections(), getServer().getMaxDBConnections());
      // A null result with invalid tables is reported as a list of names: tables A and B become
      // "\"A\", \"B\"" inside message 606.
      if (null == webbase && invalidTables.size() > 0) {
        String packedInvalidTables = null;
        String invalidTableName = null;
        for (Enumeration invalidEnum = invalidTables.elements();
             invalidEnum.hasMoreElements(); ) {
          invalidTableName = (String)invalidEnum.nextElement();
          if (null == packedInvalidTables)
            packedInvalidTables = new String(new StringBuffer().append('"').append(invalidTableName).append('"').toString());
          else
            packedInvalidTables = packedInvalidTables.concat(new StringBuffer().append(", \"").append(invalidTableName).append('"').toString());
        } // end for
        String msg = ResourcesRsrc.getIC().buildMessage(606, request.getClient().getSession().getLocale(), packedInvalidTables, null);
        dp(new StringBuffer().append("error message is: ").append(msg).toString());
        handleException((HTTPResource)webmaster.getRootResource(), request, 500, msg, null, null);
      } // end if
    } catch (HTTPException x1) {
      // The HTTPException from the invalid-table branch is passed on unchanged; any other
      // HTTPException is wrapped in a generic 500 for the database.
      if (null == webbase && invalidTables.size() > 0)
        throw x1;
      else
        handleException((HTTPResource)webmaster.getRootResource(), request, 500, ResourcesRsrc.getIC().buildMessage(597, request.getClient().getSession().getLocale(), pEnv.getDBName(), null), null, x1);
    }
    catch (Exception x) {
      handleException((HTTPResource)webmaster.getRootResource(), request, 500, ResourcesRsrc.getIC().buildMessage(597, request.getClient().getSession().getLocale(), pEnv.getDBName(), null), null, x);
    }

    return webbase;           
  } // end createWebbase 


  /**
   * Builds the resource tree for the new webbase from the webmaster's base resources metadata. The
   * root's SID goes into m_rootSID and is recorded as the webbase's default object, which
   * loadWebbaseRoot later reads back through getDefaultObject.
   */
  public void createResources(Request request)
    throws HTTPException {

    if (isTrace())
      trace(new StringBuffer().append("AgWebbaseResource::createResources - ").append(getIdentifier()).toString());

    try {
      com.syrorio.rt.util.AgMetaData metaResources = getWebmaster().getBaseResourcesMeta();

      //------------------------------------------------------------
      // Add _SchemaVerMajor and _SchemaVerMinor meta-data,     
      // if available, to the metaResources.                    
      //------------------------------------------------------------

      com.syrorio.rt.util.AgMetaData metaSchema = getWebmaster().getBaseWebbaseMeta();
      Object majorVer = metaSchema.getObjectValue("_SchemaVerMajor");
      Object minorVer = metaSchema.getObjectValue("_SchemaVerMinor");
      // Schema version values are copied only when both the major and minor values are present, so
      // a partial version never reaches the resources.
      if (null != majorVer && null != minorVer) {
        metaResources.setValue("_SchemaVerMajor", majorVer);
        metaResources.setValue("_SchemaVerMinor", minorVer);
      }

      // createResources in put must run before getWebbaseRoot, because the load relies on this
      // SID.
      m_rootSID = SimpleResourceStore.createResources(m_rootWebbase, metaResources);
      // The id for the top resource is now m_rootSID.

      m_rootWebbase.updateDefaultObjectSID(m_rootSID);
    }
    catch (Exception x) {
      // Any failure while building the tree becomes a 500, which put handles by rolling back.
      handleException((HTTPResource)getWebmaster().getRootResource(), request, 500, ResourcesRsrc.getIC().buildMessage(599, request.getClient().getSession().getLocale(), null, null), null, x);
    }
  }

  /**
   * Creates a table resource for each name unless the entities resource already holds one. If the
   * entities resource is missing, or a lookup fails, a table resource is created for every such
   * name.
   */
  void syncTableResources(Request request, Vector tables)
    throws com.syrorio.srv.ambry.AmbryInternalException {
    HTTPResource rootResource = (HTTPResource)m_rootWebbase.getRootResource();
    AgEntitiesResource entitiesResrc = (AgEntitiesResource)HTTPResource.lookupResource(rootResource, g_entitiesResrcStr);
    for (Enumeration e = tables.elements(); e.hasMoreElements(); ) {
      String tableName = (String)e.nextElement();
      try {
        if (null != entitiesResrc && null != AgEntitiesResource.lookupResource(entitiesResrc, tableName))
          continue;
      } catch (com.syrorio.srv.ambry.AmbryInternalException x) {
        // swallow the subresource exception.
      }
      // The table resource is created through this resource, not through the entities resource.
      AgTableResource.createTableResource(this, tableName);
     } // end for
  } // end syncTableResource


  /**
   * Removes only this resource; the parse failure paths and the PUT cleanup call it before any
   * webbase exists.
   */
  public void delete() {
    super.delete();
  }

  public synchronized Reply delete(Request request)
    throws HTTPException, ClientException {
    String dbName = getIdentifier();
    String url = getURL();
    httpd server = getServer();

    // getWebbase is called before the checks so the database is active for the teardown steps
    // below.
    AmbryWebbase wDB = getWebbase(); // side effect--make sure database is active
    checkAdminPort(request);
    AgAdminResource.getAdminResource().checkSecurityHttp(request, 2);

    try {
      AgiSession wSession = request.getClient().getSession();
      // cancel all timer entries in this DB
      wSession.getAgiServer().getScheduler().cancelTimersForDB( m_rootWebbase.getDBName() );
      
      ObjectHolder.removeDatabaseFromAllHolders( m_rootWebbase.getDBName() );
      AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
      if (null != webmaster) {
        // Remove information entry pertaining to 'sub'ordinate database.
        try { webmaster.removeInfoEntry(m_webbaseName); } catch(Exception x) {}
        // A shadowed webbase also has an info entry under its environment's database name, which
        // must be removed too.
        if (m_rootWebbase.isShadowed())
          try { webmaster.removeInfoEntry(m_rootWebbase.getDBEnv().getDBName()); } catch(Exception x) {}
      }

      try {
        super.delete();
      }
      finally {
        // The root resource is deleted in the finally block even when deleting this resource
        // fails.
        m_rootResource.delete(); // MUST DELETE ROOT RESOURCE SINCE IT'S NO LONGER REACHABLE.
      }
      // Clearing these fields makes loadWebbaseRoot start over on a later call; m_rootSID is left
      // as it is.
      m_rootWebbase.shutdown();
      m_rootWebbase = null;
      m_webbaseName = null;
      m_rootResource = null;

      if (inServerCluster) server.notifyInvalidation(url, "delete");
    } catch (Exception x) {
      // A failure at any step of the teardown is reported as a 500.
      handleException((HTTPResource)getWebmaster().getRootResource(), request, 500, ResourcesRsrc.getIC().buildMessage(604, request.getClient().getSession().getLocale(), null, null), null, x);
    }

    Reply reply = request.makeReply(200); // 200 - OK
    reply.setLocation(url);
    reply.setContent("<p>Database Removed.</p>");

    return reply;
  }

  /**
   * For each name from AgMetaWebbasesResource, looks up the resource at this identifier joined
   * directly with that name under the webbase root, and applies the security expressions to it.
   * Problems are collected in vErrs, and names with no resource are skipped.
   */
  protected void copySecurityExpressions(AgMetaData metaIn, Vector vErrs)
    throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException {
    HTTPResource root = (HTTPResource)getWebbase().getRootResource();
    String[] names = AgMetaWebbasesResource.getMetaNames();

    try {
      for (int i = 0; i < names.length; i++) {
        HTTPResource resource = (HTTPResource)lookupResource(root, new StringBuffer().append(getIdentifier()).append(names[i]).toString());
        if (resource != null)
          resource.setSecurityExpressions(metaIn, false, vErrs);
      }
    }
    catch (com.syrorio.srv.ambry.AmbryInternalException e) {
      // An internal lookup failure is raised as an unrecoverable system error, and the name being
      // processed is not reported.
      throw new com.syrorio.rt.util.AgoUnrecoverableSystemException(null, ResourcesRsrc.getIC(), 4, null, null);
    }
  }
}
