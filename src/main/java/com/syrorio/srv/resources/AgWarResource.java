package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoServletHandlingException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.ReadWriteLock;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.http.AgoServletException;
import com.syrorio.srv.agents.AgentTable;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXception;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiWarContentsHelper;
import com.syrorio.srv.busobj.AgoFilterChain;
import com.syrorio.srv.busobj.AgoHttpReplyEvent;
import com.syrorio.srv.busobj.AgoHttpRequestEvent;
import com.syrorio.srv.busobj.AgoServletConfig;
import com.syrorio.srv.busobj.AgoServletContext;
import com.syrorio.srv.busobj.AgoWarServletContext;
import com.syrorio.srv.busobj.AgoWebApplication;
import com.syrorio.srv.busobj.ResourceLockException;
import com.syrorio.srv.cl.AgoJ2EEClassLoader;
import com.syrorio.srv.cl.AgoJSPFSClassLoader;
import com.syrorio.srv.compctx.AgInvocationCtxMgrFactory;
import com.syrorio.srv.compctx.AgResourceReferences;
import com.syrorio.srv.compctx.AgiInvocationContextMgr;
import com.syrorio.srv.connector.AgEISResourceAdapterManager;
import com.syrorio.srv.forms.ParameterHolder;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.SilverSession;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.jndi.AppEnvMetaDataConverter;
import com.syrorio.srv.jsp.AgoJspFactory;
import com.syrorio.srv.management.AgiStateManagement;
import com.syrorio.srv.management.AgoStateManagementException;
import com.syrorio.srv.security.AgPrincipal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.jsp.JspFactory;

/** 
  * The AgWarResource provides a runtime for Web Application Archives.
  *
  */

public class AgWarResource extends AgFileResource implements
	PviServletURLResource, AgiStateManagement {
      
  /**
   * AgMetaData is the source agent for the contents of the WAR resource.
   */
  private AgMetaData m_meta = null;
  
  /**
   * The classloader for loading all of the servlet classes
   * and support classes including taglib handlers
   */
  private ClassLoader m_classLoader = null;
  
  /** The ServletContext object */
  private ServletContext m_context = null;
  
  /** A variable to indicate whether WAR is initted or not */
  private boolean m_initted = false;
  
  /** The web application */
  private AgoWebApplication m_webApplication = null;
  
  /** The webapp name */
  private String    m_webappName    = null;
  
  /** The webapp display name */
  private String    m_displayName   = null;
  
  /** The base deployment path */
  private String    m_deploymentPath= null;
  
  /** The Welcome File List */
  private String[]  m_welcomeFiles  = null;
  
  /** URL Path Mappings */
  private Map m_urlPathMappings = null;
  
  /** URL Exact Mappings */
  private Map m_urlExactMappings = null;
  
  /** URL Extension Mappings */
  private Map m_urlExtensionMappings = null;
  
  /** JSP structure mappings */
  private Map m_structureMappings = null;
     
  /** The contextURLs */
  private String[]  m_contextURLs   = null;
  
  /** The context init params for the ServletContext */
  private String[]  m_contextInitParams   = null;
  
  /** Mappings from file extensions to MIME types */
  private String[] m_mimeTypes = null;
  
  /** The name of the default servlet */
  private String   m_defaultServlet = null;
  
  /** The authentication method to use for web application beans. */
  private int m_loginAuthMethod = -1;
  
  /** The authentication realm name */
  private String m_loginRealmName = null;
  
  /** The login page for form-based authentication */
  private String m_loginFormLoginPage = null;
  
  /** The error page for form-based authentication */
  private String m_loginFormErrorPage = null;
    
  /** Role names to Principals mappings */
  private HashMap m_roleMap = null;
  
  /** The holder list for servlet classes */
  private List m_servletHolderList = null;
  
  /** The error handler */
  private AgWarErrorHandler m_errorHandler = null;
  
  /** The security constraints */
  private AgWarSecurityConstraint m_securityConstraint = null;
  
  /** The global role names */
  private List m_globalRoleNames = null;
  
  /** The holder list for filter classes */
  private List m_filterHolderList = null;
  
  /** The class that manages filters */
  private AgWarFilterManager m_filterManager = null;
  
  /** The manager for listeners */
  private AgWarListenerManager m_listenerManager = null;
  
  /** The Java Compiler Environment resource references */
  private AgResourceReferences m_resourceReferences = null;

  /** The lock object to mediate all ServletHolder operations */
  private ReadWriteLock m_servletHolderLock = null;
  
  /** The time at which this WAR was deployed */
  private long m_deployedTime = -1;
  
  /** The session timeout for the webapp in seconds (converted from minutes in the deployment descriptor) */
  private Integer m_sessionTimeout = null;

  /** The Java Compiler Environment meta data for this application */
  private AgMetaData m_appEnv = null;
  
  /** An object for accessing the contents of this WAR */
  private AgiWarContentsHelper m_warContentsHelper = null;
  
  /** The resource cache object */
  private AgWarResourceCache m_resourceCache = null;
  
  /** A flag to indicate whether the WAR is executing from the filesystem */
  private Boolean m_runningFromFilesystem = null;
  
  /** An object to help run the WAR from the filesystem */
  private AgWarFilesystemHelper m_warFilesystemHelper = null;
  
  /** The classpath used in compiling JSPs */
  private String m_compileClasspath = null;

  /** The base directory for filesystem execution and development */
  private File m_filesystemBaseDir = null;
  
  /** The EAR resource containing this object */
  private AgEarResource m_earResource = null;
  
  /** The initial size of the various maps */
  private static final int INITIAL_MAP_SIZE = 16;
  
  /** The initial size of the various lists */
  private static final int INITIAL_LIST_SIZE = 10;
  
  /** The enterprise server to which this application belongs */
  private httpd m_server = null;

  /**
   * "j_security_check" keeps the Servlet Spec clean. <br>
   */
  static final String J_SECURITY_CHECK = "j_security_check";
  
  /**
   * "j_username" keeps the Servlet Spec clean. <br>
   */
  static final String J_USERNAME       = "j_username";
  
  /**
   * "j_password" keeps the Servlet Spec clean. <br>
   */
  static final String J_PASSWORD       = "j_password";
  
  public int	getAccessType()
  {
  	return 23;
  }
  
  
  /**
   * The get() method mediates GET requests for resources within the WAR.
   * In normal circumstances, we serve up stuff within the WAR as a binary
   * file. This however is insufficient when rebuilding the file because we
   * need not only the binary portion, we also need the agent and meta data 
   * for each one of those pieces. So in this case we check the request for
   * the access mode. Without an access mode, or with the text or XML mode,
   * we serve up the meta data; with the binary mode we serve up the file.
   */
  public synchronized Reply get(Request request) throws HTTPException
   {
    Reply reply = null;
    InputStream in = null;  
    //We do high-level checks in here that get the
    //result processed by the catch()es
    if(webappDebug(2))
      dp("AgWarResource.get(): Entering for "+getURL());
    try
     {
      checkForceLogOn();
      checkSecurityHttp(request, 1);
      //Check the request for variants
      AgRequestParameters agrequest =
        processRequestParameters(request);
      String accessMode = agrequest.getValue(HTTPResource.g_accessMode);
      // A null, text or XML access mode serves the meta data. The binary mode serves the stored
      // file through the superclass. Any other mode is rejected with status 400.
      if(accessMode != null && !accessMode.equals(HTTPResource.g_accessModeText) &&
        !accessMode.equals(HTTPResource.g_accessModeXML))
       {
        if(accessMode.equals(HTTPResource.g_accessModeBinary))
         {
          reply = super.get(request);
         }
        else
         {
          //currently no other modes are supported so throw an error
          handleException(request, 
            400, ResourcesRsrc.getIC(), 215,
            accessMode, null, -1, null, null, null);
         }
       }
      else
       {
        if(accessMode == null)
          accessMode = HTTPResource.g_accessModeText;
        in = getContent(agrequest.getSession());
        try
         {
          reply = getMetaDataText(request, in, accessMode);
         }
        finally
         {
          // The content stream is closed even when rendering the meta data text fails.
          in.close();
         }
       }
     }
    catch(AccessRightsViolation arv)
     {
      handleException(request, 
        403, ResourcesRsrc.getIC(), 216,
        null, null, 217, null, null, arv);
     }
    catch(AmbryException ae)
     {
      // A forced logon travels wrapped in an AmbryException. It is unwrapped and rethrown so the
      // client gets the logon challenge, not a 500 error.
      if(ae.m_parent != null && ae.m_parent instanceof AgForceLogOnException)
        throw (AgForceLogOnException)ae.m_parent;
      handleException(request, 
        500, ResourcesRsrc.getIC(), 720,
        "WAR", null, -1, null, null, ae);
     }
    catch(IOException ioe)
     {
      handleException(request, 
        500, ResourcesRsrc.getIC(), 721,
        "WAR", null, -1, null, null, ioe);
     }
    if(webappDebug(2))
      dp("AgWarResource.get(): Done for "+getURL());
    
    return(reply);
   } // End get() method
  
  /**
   * Process the binary content resource in the WAR file.
   * It parses the meta data, writes it to the agent table
   * and starts the WAR if it is standalone.
   */
  protected  synchronized void newContent(InputStream in, int newContentLength,
      Hashtable query, AgiSession session) throws DBXception, IOException,
      InvalidResourceException, AgResourceException
   {
    // Make sure the resource is not currently initted
    m_initted = false;    
    if(webappDebug(2))
      dp("AgWarResource.newContent(): Entering for "+getURL());
    
    //Terminate the WAR unless it is already stopped
    try
     {
      // State 3 means already stopped. Any other state is shut down first, so the new content
      // never runs beside servlets from the previous deployment.
      if(m_stateManagementEventType != 3){
          terminate();
      }
     }
    catch(AgoStateManagementException ex)
     {
      if(webappDebug(3))
        ex.printStackTrace();
      throw (new AgResourceException(ex, ResourcesRsrc.getIC(), 
        764,
        getWebappName(),
        ex.getMessage()));
     }
    
    try
     {           
      // The stored agent is built from meta data parsed out of the uploaded stream. A stream that
      // does not parse is rejected before anything is written.
      AgMetaData meta = MetaDataParser.fromStreamNE(in);
      if(meta == null)
        throw new DBXception(null, ResourcesRsrc.getIC(), 285, null, null);
      m_meta = meta;
      //Get a ByteBufferInputStream for this and set it to file contents
      int flags = 0;
      
      // The agent table receives the re-serialized meta data, not the raw upload. The content
      // length recorded below therefore describes this stream.
      InputStream metaStream = MetaDataStreamer.toInputStream(meta,
        null, flags);
      // The length stays -1 unless the streamer returns a ByteBufferInputStream, and -1 is what
      // m_contentLength then records.
      int metaStreamLength = -1;
      if(metaStream instanceof ByteBufferInputStream)
        metaStreamLength = ((ByteBufferInputStream)metaStream).size();

      AmbryWebbase wb = getWebbase();
      int mysid = getSID();
      String name = meta.getStringValue("Name");
      boolean success = false;
      // Check if an agent exists in the agenttable
      if(AgentTable.checkAgentExists(wb, mysid)){
        // Update the WAR's agent in the agents table
        success = AgentTable.updateAgent(wb, mysid, "WAR", metaStream);
      } else {
        // Insert a new WAR agent into the agent table
        success = AgentTable.insertAgent(wb, mysid, name, "WAR", metaStream);
      }
      if(!success)
        throw new DBXception(null, ResourcesRsrc.getIC(), 
          727, getURL(), null);
      if(webappDebug(2))
        dp("AgWarResource.newContent(): Content written to database for " +
          getURL());
      m_contentLength = metaStreamLength; 

      // Clearing the cached flag makes runningFromFilesystem() read it again from the new m_meta,
      // not from the previous deployment.
      m_runningFromFilesystem = null;
      // The old on-disk deployment is moved aside before the new one starts, so a bad new WAR does
      // not overwrite the only good copy.
      if(runningFromFilesystem())
        renameOldFilesystemDeployment(getFilesystemBaseDir());
      
      
      // A WAR inside an EAR is stored but not started here. This early return also skips the
      // cluster invalidation at the end of the method.
      if(!standalone())
       {
        if(webappDebug(2))
          dp("AgWarResource.newContent(): Done for " + getWebappName());
        return;
       }
      
      try {
          //Start the WAR
          start();
      } catch(AgoStateManagementException smex){
          if(webappDebug(3))
              smex.printStackTrace();
           throw (new AgResourceException(smex, ResourcesRsrc.getIC(), 
            763,getURL(),smex.getMessage()));
      }
     }
    catch(Exception x)
     {
      // Every failure in the block, including AgResourceException from start(), reaches the caller
      // as DBXception with message 289 wrapping the cause.
      throw(new DBXception(x, ResourcesRsrc.getIC(), 289, null, null));
     }
    
    // Other cluster members are told to reload only after the agent row was written and, for a
    // standalone WAR, the start succeeded.
    if(inServerCluster)
      getServer().notifyInvalidation(getURL(), new AgWarResourceInvalidator());
    
    if(webappDebug(2))
      dp("AgWarResource.newContent(): Done for " + getURL());
   }
   
  /**
   * Delete WAR resources and release any meta data used
   */
  protected  synchronized void deleteContent(AgiSession session)
  	throws AmbryException, AgResourceException
  {
    //Stop this webapp
    m_initted = false;
    // Save the URL
    String myURL = getURL();
    AmbryWebbase wb = getWebbase();
    int mySid = getSID();
    if(webappDebug(2))
      dp("AgWarResource.deleteContent(): Entering for " + myURL);
      
    // If the meta data cannot be loaded, only the agent row is removed and the resource is
    // forgotten; terminate() is skipped because there is nothing to stop.
    try {
        // Get the meta data
        cacheMeta();
    } catch( Exception ex ){
        if(webappDebug(1)) {
            dp("AgWarResource.deleteContent(): " +
                "Attempt to delete a deployment with invalid (or no) meta data. " +
                "Deleting the WAR resource only.");
        }        
        // Flush the contents and delete the agent from the DB
        flushContentsCache();
        if (!AgentTable.deleteAgent(wb, mySid)){
            throw new AmbryException(null, ResourcesRsrc.getIC(), 
                727, myURL, null);
        }
        // Clear the metadata
        m_meta = null;
        m_classLoader = null;
        return;
    }
    
    try {
        // The webapp is shut down before its agent row is deleted, so no request can run against a
        // deleted deployment.
        terminate();
    } catch(AgoStateManagementException ex){
            throw (new AgResourceException(ex, ResourcesRsrc.getIC(), 
            764,
            getWebappName(),
            ex.getMessage()));
    }
    // Delete the WAR agent from the agent table
    if (!AgentTable.deleteAgent(wb, mySid)){
        // A failed row delete aborts with message 727 after the WAR has already been stopped.
        throw new AmbryException(null, ResourcesRsrc.getIC(), 
            727, myURL, null);
    }
    
    if(inServerCluster)
      getServer().notifyInvalidation(getURL(), new AgWarResourceInvalidator());
    if(webappDebug(2))
       dp("AgWarResource.deleteContent(): Deleted " + myURL);
    // Now flush our cache
    flushContentsCache();
  }
  
  /**
   * Get the contents of the deployed WAR.
   *
   * @param The current session
   * @return The archive stored in the database
   */
  public synchronized InputStream getContent(AgiSession session)
    throws AmbryException {
      
    if(webappDebug(2))
      dp("AgWarResource.getContent(): Entering for " + getURL());
      
    // Loading the meta data first lets later calls such as standalone() and
    // runningFromFilesystem() work from the cached copy.
    try {
        // Get the meta data
        cacheMeta(session);
        // Call the superclass to get the content
        InputStream in = super.getContent(session);
        return (in);
    } catch(IOException e) {
        // I/O failures are reported as DBXception with message 183 wrapping the cause.
        throw new DBXception(e, ResourcesRsrc.getIC(),
          183, null, null);
    }  
  }
  
  /**
   * The service method that gets called from the HTTP server directly
   *
   * @param The HTTP request object
   * @param The HTTP reply object
   * @exception ServletException A servlet exception occurred
   * @exception IOException An I/O error occurred
   * @exception HTTPException An HTTP error occurred
   * @exception AmbryException An Ambry error occurred
   * @exception AgWarConfigurationException A configuration exception occurred in the WAR deployment descriptor
   * @exception AgReplyForwardedException Indicates a reply was forwarded with an internal redirect & processing of this
   *                                      reply should be stopped
   */
  protected void service(Request agrequest, Reply reply)
    throws ServletException, IOException, HTTPException,
      AmbryException, AgWarConfigurationException, AgReplyForwardedException {
    // Check if the resource was not initialized
    if(!m_initted){
        // Only a stopped application is started here; otherwise it is unavailable
        if(m_stateManagementEventType != 3){
            // Only a stopped WAR (state 3) is started on demand here. State 0 rejects the request
            // as unavailable; start() sets it on entry and leaves it set when it declines a WAR
            // with no deployment version. State 2 is set while stop() runs and is rejected the
            // same way.
            throw (new UnavailableException("The application, " + 
              getURL() + " has been disabled"));
        }
        try {
              start();
        } catch(AgoStateManagementException ex){
            if(webappDebug(1))
              ex.printStackTrace();
            // A failed start() reaches the client as UnavailableException, with the start error
            // message appended to the text.
            throw (new UnavailableException("Unable to start the application " +
              getURL() + ": " + ex.getMessage()));
        }
    }
    
    // Initialize the HTTP handlers
    AgiSession sess = 
      agrequest.getClient().getSession();
    AgiServer server = sess.getAgiServer();
    String db = getWebbase().getDBName();
    AgoHttpRequestEvent request = (AgoHttpRequestEvent) agrequest.getServletRequest(
      server.getServletInvoker(), db );
    
    // The request is bound to this webapp's ServletContext before any path resolution or user
    // code.
    request.setRequestContext(m_webApplication.getServletContext());

    // Get the "path info" of the /war suffix
    String warPath = request.getPathInfo();

    AgoHttpReplyEvent response = (AgoHttpReplyEvent) reply.getServletResponse(agrequest);
    
    //Make sure the path is not null to avoid NPE's later on
    if(warPath == null)
      warPath = "";

    // warPath was forced to "" above when the request had no path info, so resolution and the
    // j_security_check test never see null.
    if(webappDebug(3))
      dp("AgWarResource.service(): Looking up " + warPath +
        " in WAR " + getURL());

    //Initialize the error handler for this request. We couldn't do this
    //in initWar() because it requires a request object
    response.setErrorHandler(m_errorHandler);

    //Make sure an appropriate default JspFactory is set
    if(JspFactory.getDefaultFactory() == null)
      JspFactory.setDefaultFactory(new AgoJspFactory());

    //If we are running from the filesystem, check for the
    //existence of the indicator RELOAD file in the webapp dir
    if(runningFromFilesystem())
      checkForJSPFSReload(agrequest, warPath);      
          
    //Get the webapp class loader for resolving servlet classes, taglib
    //handlers, and other support classes
    ClassLoader cl = null;
    // A filesystem RELOAD, checked just above, may have replaced the loader, so it is fetched only
    // after that check.
    try
     {
      cl = getClassLoader();
     }
    catch(IOException ex)
     {
      handleException(agrequest, 500,
                      ResourcesRsrc.getIC(), 709,
                      getURL(), warPath, -1, null, null, ex);
     }            
          
    //Resolve the path string to something we can use.
    AgiInvocationContextMgr icMgr = AgInvocationCtxMgrFactory.getInvocationContextMgr();
    
    // These locals record how far setup got, so the finally block undoes exactly that much. The
    // finally block runs in reverse order: deactivate the invocation context, pop the anonymous
    // login context, restore the thread's class loader, then restore the java:comp/env meta data.
    ClassLoader savedContextClassLoader = null;
    AgMetaData savedAppEnv = AmbryThread.getJavaCompEnvMeta();
    boolean pushedLoginContext = false;
    boolean createdInvocationContext = false;
    try
    {
        //Set the Thread context class loader
        Thread thread = Thread.currentThread();
        savedContextClassLoader = thread.getContextClassLoader();
        // The context class loader is swapped before any user code runs (precompile check, form
        // login, resolution, filters, servlet). Servlet, taglib and support classes then resolve
        // through this webapp's loader.
        thread.setContextClassLoader(cl);
    
        // Set the Environment Meta for this request
        setApplicationEnvironmentMeta();
    
        //If ?jsp_precompile is present, handle it
        handleJspPrecompile(agrequest, warPath);    
    
        //Handle form based login logic, if warPath is j_security_check
        handleFormBasedLogin(agrequest, request, response, warPath);
    
        //Find the servlet class mapped to warPath
        AgWarResolver resolver = new AgWarResolver(this, 
                                                   m_webApplication,
                                                   warPath, true);//do jsp precompilation
    
        /*
         * If we are running from the filesystem and the resolution
         * failed, it could have been caused by a compiler
         * error. Check for it and display the errors to the caller
         */
        if(!resolver.isResolved() && 
           runningFromFilesystem() && 
           resolver.hasCompilerError())
        {
             // handleCompilerError() always throws once it has error text, so the compiler output
             // is returned as a 500 page and the request ends here.
             handleCompilerError(resolver.getCompilerError(),
                                 warPath,
                                 agrequest,
                                 reply);          
        }
    
        //If we got a servlet path back, set the servlet path and
        //path info parts of the HTTPRequest object, and handle
        //security checks for the request
        if(resolver.isResolved())
        {
             //Set the servlet path and path info
             request.setServletPath(resolver.getServletPath());
             // The servlet path and path info must be set before the security checks, which build
             // the access path from the resolver's parts.
             request.setPathInfo(resolver.getPathInfo());
        
             //Check whether access to this resource is permitted
             handleSecurityChecks(request, response, resolver,
                                  resolver.getServletPath());
        }
        
        //Get any filters in the filter chain for this request
        String className = null;
        if(resolver.isClass())
          className = resolver.getServletHolder().getClassName();

        // Filters are matched against the resolved servlet path when there is one, and against the
        // raw request path otherwise.
        String filterPath = warPath;
        if(resolver.isResolved())
          filterPath = resolver.getServletPath();

        //Get a list of filters that apply to this request
        List filters = m_filterManager.getFilterList(filterPath, className);
    
        //Create the FilterChain object for the request
        if(webappDebug(4))
          dp("AgWarResource.service(): Creating FilterChain for " +
             warPath + " in " + getURL());
    
        AgoFilterChain chain = new AgoFilterChain(
            m_webApplication, 
            filters, 
            resolver
        );
    
        /*
         * If the user is anonymous - !getUserPrincipal(), then
         * push an anonymous login context on the login context
         * stack to assume the anonymous privileges
         */
        if(request.getUserPrincipal() == null)
        {
             try
             {
                  LoginContext lc = getServer().getUserManager().getAnonymousLoginContext();
                  getServer().getLoginContextStack().pushCurrentLoginContext(lc);
                  // The flag is set only after the push succeeds, so the finally block pops only a
                  // context that this request pushed.
                  pushedLoginContext = true;
             }
             catch(LoginException ex)
             {
                  handleException(agrequest, 500,
                                  ResourcesRsrc.getIC(), 786,
                                  warPath, getURL(), -1, null, null, ex);
             }
        }
    
        //Now call doFilter on the FilterChain, which invokes the servlet. 
        try
        {        
            if(webappDebug(1))
                dp("AgWarResource.service(): Calling FilterChain.doFilter() on resource in " + getURL());
          
            // Activate the invocation context from the resource references
            icMgr.createInvocationContext(m_webApplication.getResourceReferences(),
                                          1);
            // The flag is set only after createInvocationContext returns, so a failure inside that
            // call leaves nothing for the finally block to deactivate.
            createdInvocationContext = true;
            
            chain.doFilter(request, response, false);
             
            //If the returned HTTP status code indicates an error, then
            //display an error page.
            int status = response.getStatus();
            // Any 4xx or 5xx status left by the chain is routed through the webapp's error page
            // handling before the content is completed.
            if(status >= 400 && status <= 599)
            {
                AgWarServletHolder holder = resolver.getServletHolder();
                String servletName = "";
                if(holder != null)
                    servletName = holder.getName();
                
                m_errorHandler.handleResourceError(
                                request, response, servletName,
                                Integer.toString(status),
                                null, "",
                                getLocale(request.getRequest()));
             }
        
            response.completeContent();
        } catch(UnavailableException ex){
            String servletName = "";
            AgWarServletHolder holder = resolver.getServletHolder();
            if(holder != null)
            {
                // Only a positive wait time is recorded, and isPermanent() separately marks the
                // holder as permanently unavailable. The request itself is answered with 503.
                int waitSeconds = ex.getUnavailableSeconds();
                if(waitSeconds > 0)
                    holder.setUnavailableSeconds(waitSeconds);
          
                if(ex.isPermanent())
                    holder.setPermanentlyUnavailable();
          
                servletName = holder.getName();
            }
            handleError(request, response, servletName, 
                503, ex, 
                717, warPath, getURL());
        } catch(AgWarResourceNotFoundException ex){
            // servletName is null when the path did not resolve to a servlet class. handleError()
            // accepts that.
            String servletName = (resolver.isClass()) ? 
            resolver.getServletHolder().getName() : null;
            handleError(request, response, servletName,
                404, ex,
                716, warPath, getURL());
        } catch(ServletException ex){
            // The servlet's root cause, when present, is what the error page sees; the
            // ServletException wrapper is dropped.
            Throwable thr = ex.getRootCause();
            if(thr == null)
                thr = ex;
              
            String servletName = (resolver.isClass()) ? 
               resolver.getServletHolder().getName() : null;
            handleError(request, response, servletName,
                500, thr, 
                718, warPath, getURL());
         } 
        catch(Throwable thr)
        {
            String servletName = (resolver.isClass()) ? 
                                 resolver.getServletHolder().getName() : null;
            handleError(request, response, servletName,
                        500, thr,
                        718, warPath, getURL());
        }
    }
    finally
    {
        //De-activate the invocation context from the resource references
        if(createdInvocationContext)    
            icMgr.deActivateInvocationContext(true); 
    
        //Pop the anonymous login context if necessary
        if(pushedLoginContext)
            getServer().getLoginContextStack().popCurrentLoginContext();

        //Reset the Thread context class loader
        Thread.currentThread().setContextClassLoader(savedContextClassLoader);

        //Reset the Application Environment Meta
        restoreApplicationEnvironmentMeta(savedAppEnv);
    }
  } //End service() method



  /**
   * Initialize a WAR by constructing the required
   * configuration structures and initializing elements
   * such as servlets and listeners.
   */
  public synchronized void initWar(AgMetaData meta) throws DBXception,
    AmbryException, AgoApiException  {
    if(webappDebug(2))
      dp("AgWarResource.initWar(): Entering for " + getURL());
    // The supplied meta data is installed directly, so cacheMeta() will not read it back from the
    // database.
    m_meta = meta;
    
    // A WAR inside an EAR is not started here.
    if(!standalone())
     {
      if(webappDebug(2))
        dp("AgWarResource.initWar(): Done for " + getWebappName());
      return;
     }

    try {
        start();
    } catch(AgoStateManagementException ex){
        throw new AmbryException(ex,
          "Unable to start the web application, " + getWebappName());
    }
  } // End initWar() method
  
  /**
   * Initialize a WAR by constructing the required
   * configuration structures and initializing
   * elements such as servlets and listeners.
   */
  private synchronized void initializeResource()
    throws AmbryException, AgWarConfigurationException
   {
    try
     {
      //If the current resource is initialized, return
      if( m_initted )
          return;  

      //Create the lock object used to manage 
      //ServletHolder operations
      m_servletHolderLock = new ReadWriteLock();

      //Create the resource cache for this webapp
      m_resourceCache = new AgWarResourceCache(this, getServer().getContentCache());    
    
     try {
        // Get the meta data for the current WAR
        cacheMeta();
    } catch(IOException ex){
        // Meta data that cannot be loaded fails as an AmbryException with no cause attached.
        throw new AmbryException();
    }
    
    //Set the fields to known values
    m_webApplication     =  null;
    m_webappName         =  null;
    m_displayName        =  null;
    m_deploymentPath     =  null;
    m_warFilesystemHelper = null;
    m_runningFromFilesystem = null;
    m_deployedTime        = (long)-1;
    m_welcomeFiles       =  null;
    m_urlPathMappings    =  null;
    m_urlExtensionMappings = null;
    m_urlExactMappings =   null;
    m_structureMappings = null;
    m_contextInitParams  =  null;
    m_roleMap            =  null;
    m_mimeTypes          =  null;
    m_sessionTimeout     = null;
    
    //Get the name of this WAR
    m_webappName = (String)m_meta.getProperty("Name");
    
    //Get the display name of this WAR
    m_displayName = (String)m_meta.getProperty("WarDisplayName");

    //Get the deployment path of this WAR
    m_deploymentPath = (String)m_meta.getProperty("DeploymentPath");
    
    //Get the context URLs for this WAR
    m_contextURLs = getURLs(m_meta);
    
    //Initialize the filesystem details
    if(runningFromFilesystem())
      initFilesystem(getFilesystemBaseDir(), m_meta);

    //Get the deployed time
    Long deployedTime = (Long)m_meta.getProperty("DeployedTime");
    // m_deployedTime stays -1 when the meta data has no DeployedTime.
    if(deployedTime != null)
      m_deployedTime = deployedTime.longValue();
      
    //Get the welcome file list for the WAR
    String[] welcomeFiles =
       (String[])m_meta.getProperty("WarWelcomeFileList");
    // Array clone() gives this resource its own array. Later changes to the field do not touch the
    // meta data's array, though the strings are shared.
    if(welcomeFiles != null)
      m_welcomeFiles  = (String[])welcomeFiles.clone();
    
    //Get the servlet URL mappings
    initURLMappings(m_meta);
    
    //Get JSP structure mappings
    initStructureMappings(m_meta);

    //Get the context initialization parameters
    String[] contextInitParams =
      (String[])m_meta.getProperty("WarContextInitParams");
    if(contextInitParams != null)
      m_contextInitParams = (String[])contextInitParams.clone();

    //Get the file type to MIME mapping
    String[] mimeTypes =
      (String[])m_meta.getProperty("WarMimeMapping");
    if(mimeTypes != null)
      m_mimeTypes  = (String[])mimeTypes.clone();

    //Initialize the role name to Principal mapping
    getRoleMappings();

    //Initialize the application environment meta data
    try
     {
      m_appEnv = AppEnvMetaDataConverter.processEnvironmentMeta(getServer(), m_meta);
      // Every WAR's environment is marked as supporting UserTransaction, whatever its meta data
      // says.
      m_appEnv.setProperty("SupportsUserTransaction", new Boolean(true));
      m_resourceReferences = AppEnvMetaDataConverter.processResourceRefMeta(m_meta);
     }
    catch(AgoUnrecoverableSystemException e)
     {
      throw new AgWarConfigurationException(e.getMessage());
     }
    
    //Create the listener manager
    m_listenerManager = new AgWarListenerManager(getServer(), m_meta, m_appEnv);
        
    //Get the session timeout. Must convert from minutes to seconds.
    String timeout = m_meta.getStringValue("WarSessionTimeout");
    if(timeout != null && !timeout.equals(""))
     {
      try
       {
        // The descriptor value is in minutes and the context wants seconds, so "30" becomes 1800.
        // Text that is not a number leaves the timeout null, and -1 is then passed below. A value
        // above 35791394 overflows int and wraps.
        m_sessionTimeout = new Integer(Integer.parseInt(timeout) * 60);
       }
      catch(NumberFormatException nfex)
       {
        m_sessionTimeout = null;
       }
     }
    
    //Create the ServletContext
    m_context = getServletContext(m_contextURLs, m_contextInitParams, m_mimeTypes, m_listenerManager,
       m_deployedTime, (m_sessionTimeout != null ? m_sessionTimeout.intValue() : -1),
       m_meta.getBooleanValue("RecoverableApp", false),
       m_meta.getIntValue("WarBackgroundThreadsMax", 0));
    
    //Create the error handler
    m_errorHandler = new AgWarErrorHandler(getServer(), 
       getWebbase().getDBName(), m_context, m_meta);
    
    //Get the security constraints for the WAR
    m_securityConstraint = new AgWarSecurityConstraint(m_meta, m_roleMap,getServer());
    
    //Initialize the array to hold servlet holders and initialize all servlets
    // in the WAR
    initServletHolders(m_meta, m_structureMappings, m_roleMap);

    //Get the login config for the WAR
    initLoginConfig(m_meta);
    
    //Create the contents helper to access the contents of this WAR
    try
     {
      // In filesystem mode the helper may already exist from initFilesystem();
      // createContentsHelper() then returns at once.
      createContentsHelper();
     }
    catch(IOException ex)
     {
      throw new AgWarConfigurationException(ex, "Creation of the contents helper failed");
     }
    
    // The AgoWebApplication is built last, from all the fields filled in above. service() reads it
    // for every request.
    m_webApplication = new AgoWebApplication(getServer(),        
      getWebappName(), m_context, m_urlPathMappings,
      m_urlExtensionMappings, m_urlExactMappings,
      m_structureMappings, m_welcomeFiles, m_defaultServlet,
      m_globalRoleNames, m_resourceReferences, m_resourceCache, 
      m_warContentsHelper, m_warFilesystemHelper, m_compileClasspath);
    
    // Indicate that the resource properly initted
    m_initted = true;
    }
    catch(Throwable t)
    {
        // Every failure, checked or unchecked, is rethrown through rethrow() with its original
        // type, even types not in this method's throws clause. m_initted stays false because it is
        // set only as the last step of the try.
        throw rethrow(t);
    }
  } // End initializeResource() 


  /**
   * Private helper method to reload the WAR when the
   * RELOAD indicator file is present.
   */
  private void checkForJSPFSReload(Request agrequest, String warPath) throws HTTPException  
   {
    // The first exists() check runs without the lock, so the usual request pays no synchronization
    // cost.
    File reloadFile = new File(getFilesystemBaseDir(), "RELOAD");
    if(reloadFile.exists())
     {
      synchronized(this)
       {
        // The check is repeated under the lock. A thread that waited while another reloaded finds
        // the file deleted and skips a second reload.
        if(reloadFile.exists())
         {
          if(webappDebug(1))
            dp("AgWarResource.service(): RELOADing " + getURL());

          //Flush the cached contents because they might be out of date
          flushContentsCache();

          UserEnvironmentState state = null;
          
          try
           {
            //First of all we set the user's environment so that
            //pre- and post- requests can be called in context
            state = setUserEnvironment(true); //and push anonymous
            // setUserEnvironment() reports setup failures through the state object, not by
            // throwing. This converts them into an exception for the catch below.
            if(state.setupFailed())
              throw new EnvironmentSetupException(state.getException());

            //Now that the user's (anonymous) environment is setup,
            //destroy the filters and servlets
            destroyServlets();
            // Servlets and filters are destroyed under the anonymous user environment, because
            // their destroy() methods are user code.
            destroyFilters();
           }
          catch(EnvironmentSetupException ex)
           {
            handleException(agrequest, 500,
                            ResourcesRsrc.getIC(), 731,
                            getURL(), null, -1, null, null, (Exception)ex.getExceptionParent());
           }
          finally
           {
            restoreUserEnvironment(state);
           }

          //Clean the list of servlet holders
          cleanServletHolders();
  
          //Flush the cached WAR class loaders
          setDirtyLoader();
  
          //Clear the classloader for this webapp
          m_classLoader = null;

          //Clean any lingering
          //references to JSP page info objects
          m_warFilesystemHelper.cleanJSPs();
    
          // Reinitialize the class loader
          try
           {
            // The loader was cleared above, so this builds a fresh one that picks up the changed
            // classes on disk.
            m_classLoader = getClassLoader();
           }
          catch(Exception ex)
           {
            handleException(agrequest, 500,
                            ResourcesRsrc.getIC(), 709,
                            getURL(), warPath, -1, null, null, ex);
           }
    
          try
           {
            //Set the user's (anonymous) environment
            state = setUserEnvironment(true); //and push anonymous
            // Servlets, filters and listeners are initialized again in this order, each under the
            // anonymous user environment.
            if(state.setupFailed())
              throw new EnvironmentSetupException(state.getException());

            //Now that the user's environment is in place,
            //get the servlets initialized using the 
            //user's environment.
            initServlets();
            
            //Now that the user's environment is in place,
            //get the filters initialized using the
            //user's environment.
            initFilters();
            
            //Reinitialize the ServletContextListeners for this app
            initListeners();
           }
          catch(EnvironmentSetupException ex)
           {
            handleException(agrequest, 500,
                          ResourcesRsrc.getIC(), 731,
                          getURL(), null, -1, null, null, (Exception)ex.getExceptionParent());
           }
          catch(Exception ex)
           {
            handleException(agrequest, 500,
                          ResourcesRsrc.getIC(), 731,
                          getURL(), null, -1, null, null, ex);
           }
          finally
           {
            // restoreUserEnvironment() undoes only the steps the state records, so it is safe
            // after a partial setup.
            restoreUserEnvironment(state);
           }
          
          //The reload is complete. Delete the RELOAD file.
          reloadFile.delete();
          
          if(webappDebug(1))
            dp("AgWarResource.service(): RELOAD of " + 
              getURL() + " complete.");
         } //End if
       } //End synchronized
     } //End if
   } //End checkForJSPFSReload() method


  /**
    * Map role names to the users and groups that
    * the roles represent
    */
  private void getRoleMappings()
    {
      // Roles with no Principals are listed but get no map entry. Principal names are passed to
      // AgPrincipal.getPrincipal() as they stand.
      ArrayList list = new ArrayList();
      m_roleMap  = new HashMap();

      AgMetaData rolesMapping =
          m_meta.findChild("RoleMappingList", null, null);
      if(rolesMapping == null)
          return;  
      for(AgMetaData mappingInfo = rolesMapping.getFirstChild();
        null != mappingInfo; mappingInfo = mappingInfo.getNextMetaData())
      {
       String roleName = mappingInfo.getStringValue("Name");
       list.add(roleName);
       String[] pNames = mappingInfo.getStringArrayValue("Principals");
       if (null != pNames)
       {
        int length = pNames.length;
        Principal[] principals = new Principal[length];
        for (int i=0; i < length; i++)
        {
        principals[i] = AgPrincipal.getPrincipal(pNames[i]);
        }
        m_roleMap.put(roleName, principals);
       }
 } //End for
      // bail if no role names
      int size = list.size();
      // With no role names, m_globalRoleNames keeps whatever value it already had.
      if(size == 0)
          return;
      // This app does have role names - check if any are global
      // Otherwise we are safe to assume that all roles not in that list
      // are app-local. Note that there is no constraint as of now preventing roles with
      // the same name from being both global and local - so be aware of that!
      String[] globalRoleNames = 
          (String[])m_meta.getProperty("WarGlobalRoleNames");
      // Role names in WarGlobalRoleNames are global, and every other role is local to the app. A
      // name may appear in both sets.
      if(globalRoleNames != null)
      {
          m_globalRoleNames = new ArrayList();
          int count = globalRoleNames.length;
          for(int i = 0; i < count; i++)
          m_globalRoleNames.add(globalRoleNames[i]);
      } 
   }
  
  /**
   * Get the default context root for the WAR.
   */
  private String getContextRoot()
   {
    String[] contextRoots = getURLs(m_meta);
    // The first entry of the URL property is the context root. Meta data with no URL property
    // throws NullPointerException here.
    return contextRoots[0];
   }
  
  /**
   * Get the base directory for the WAR when running
   * from the filesystem or developing on disk.
   */
  private synchronized File getFilesystemBaseDir()
   {
    //If it's already initialized, return it
    if(m_filesystemBaseDir != null)
      return m_filesystemBaseDir;

    //Directory for unzipping the WAR file
    final String WEBAPP_DIR = "webapps";

    AmbryWebbase wb = getWebbase();
    // The path is <application root>/webapps/<database name>/<context root>. It is computed once
    // and cached even across stop().
    String filesystemBaseDir = AGC.getApplicationRoot().getAbsolutePath() +
          File.separator + WEBAPP_DIR + File.separator +
          wb.getDBName() + File.separator +
          getContextRoot();
  
    m_filesystemBaseDir = new File(filesystemBaseDir);
    return m_filesystemBaseDir;      
   }


  /**
   * A helper method for deploying a WAR to
   * the filesystem and not the database.
   */
  private void renameOldFilesystemDeployment(File baseDirName)
    throws AgWarConfigurationException, IOException
   {  
    // Only the null check uses the argument; the directory renamed is always
    // getFilesystemBaseDir().
    if(baseDirName == null)
      return;
    
    //If the directory doesn't exist or has no contents,
    //nothing needs to be done.
    File baseDir = getFilesystemBaseDir();
    if(!baseDir.exists())
      return;
    String[] files = baseDir.list();
    // A missing or empty directory is left alone. There is nothing to save.
    if(files == null || files.length <= 0)
     {
      if(webappDebug(4))
        dp("AgWarResource.renameOldFilesystemDeployment(): Deployment directory,"+
          baseDir + ", exists but is empty. Leaving it alone.");
      return;
     }
      

    //The old deployment needs to be saved in
    //case of a malformed WAR file that's discovered
    //after it's been put on disk.
    File saveDir = null;
    // The loop takes the first unused numeric suffix. If "dir.1" and "dir.2" exist, the old
    // deployment becomes "dir.3".
    for(int i = 1;; i++)
     {
      saveDir = new File(baseDir + "." + Integer.toString(i));
      if(!saveDir.exists())
       {
        if(webappDebug(1))
          dp("AgWarResource.renameOldFilesystemDeployment(): Renaming old deployment to " +
            saveDir);
        boolean renameStatus = baseDir.renameTo(saveDir);
        if(!renameStatus)
         {
          if(webappDebug(1))
            dp("AgWarResource.renameOldFilesystemDeployment(): Unable to rename old deployment " +
               "directory. The directory may be in use.");
          // A failed rename aborts the deployment rather than unpacking over the old files.
          throw new IOException("Unable to rename old deployment directory. " +
            "The directory may be in use.");
         }
        return;      
       }
     }
   } //End renameOldFilesystemDeployment() method


  /**
    * Helper method to determine whether a WAR is executing from
    * the filesystem or database. This is true when the WAR's
    * meta data has the deploy-to-filesystem flag set.
    *
    * The method will return false if the meta data for the
    * WAR is null
    */  
  private boolean runningFromFilesystem()
   {
    // With no meta data the answer is false and nothing is cached, so a later call after the meta
    // data loads reads the real flag.
    if(m_meta == null)
      return false;

    if(m_runningFromFilesystem == null)
     {
      // The flag is computed once under the lock and re-checked after acquiring it. newContent(),
      // stop() and a failed initFilesystem() reset or override it.
      synchronized(this)
       {
        //Check whether the variable was set by another thread
        //while blocked
        if(m_runningFromFilesystem == null)
         {
          m_runningFromFilesystem = new Boolean(m_meta.
           getBooleanValue("WarDeployToFilesystem", false));
         }
       }
     }

    return m_runningFromFilesystem.booleanValue();
   }
  
  /**
   * A private helper method to handle initialization in the case
   * of development-on-disk or deployment-to-disk
   */
  private void initFilesystem(File baseDir, AgMetaData meta)
    throws AgWarConfigurationException
   {
    if(baseDir == null)
      throw new IllegalArgumentException();

    //Create the contents helper if necessary
    if(!baseDir.exists())
     {
      try
       {
        m_warContentsHelper = null;
        // The helper is created early only when the base directory does not exist yet. Otherwise
        // it is created later in initializeResource().
        createContentsHelper();
       }
      catch(IOException ex)
       {
        throw new AgWarConfigurationException(ex, "Unable to create the contents helper");
       }
     }
    
    //Create a Map containing mappings from taglib URI to location
    String[] taglibMappingList = (String[])meta.getProperty("WarTaglibMapping");
    Map taglibMapping = new HashMap();
    if(taglibMappingList !=  null)
     {
      int count = taglibMappingList.length;
      // WarTaglibMapping holds pairs: even entries are taglib URIs and odd entries their
      // locations. An odd length throws ArrayIndexOutOfBoundsException.
      for(int i = 0; i < count; i += 2)
       {
        taglibMapping.put(taglibMappingList[i], taglibMappingList[i + 1]);
       }
     }
    
    try
     {
      m_warFilesystemHelper = 
            new AgWarFilesystemHelper(baseDir, taglibMapping, m_globalRoleNames, this);
     }
    catch(AgWarConfigurationException ex)
     {
      dp("AgWarResource.initFilesystem(): Running from filesystem disabled. " +
         "Creation of the filesystem helper failed.");
      if(webappDebug(1))
        ex.printStackTrace();
      // On failure, filesystem mode is forced off for this deployment and the cached base
      // directory is dropped. The compile classpath is left unset.
      m_runningFromFilesystem = Boolean.FALSE;
      m_filesystemBaseDir = null;
      return;
     }

    //Create the compile classpath
    String fsep = File.separator;
    // The classpath order is WEB-INF/classes, the WEB-INF/lib jars under their unmangled names,
    // the ../__support jars, then the JVM class path. An example on Unix is
    // "<base>/WEB-INF/classes:<base>/WEB-INF/lib/a.jar:...".
    String psep = File.pathSeparator;
    
    //Add ${baseDir($WAR)}/WEB-INF/classes
    m_compileClasspath = getFilesystemBaseDir().toString() + 
      fsep + "WEB-INF" + fsep + "classes";
    
    //Add ${baseDir($WAR)}/WEB-INF/lib/*
    String[] libJars = (String[])meta.getProperty("WarLibJars");
    if(libJars != null)
     {
      String jarsDir = getFilesystemBaseDir().toString() + fsep + "WEB-INF" +
         fsep + "lib";
      for(int i = 0; i < libJars.length; i++)
       {
        String origJarName = AgWarFilesystemHelper.unmangleLibJarName(libJars[i]);
        m_compileClasspath = m_compileClasspath + psep + jarsDir + fsep + origJarName;
       }
    }
    
    //Add ../__support/* and any support JARS, if any
    String[] usesJars = (String[])meta.getProperty("UsesJars");
    if(usesJars != null)
     {
      String jarsDir = getFilesystemBaseDir().getParent() + fsep +
        "__support";
      for(int i = 0; i < usesJars.length; i++)
       {
        m_compileClasspath = m_compileClasspath + psep + jarsDir + fsep + usesJars[i];
       }
     }
    
    //Add the VM's class path
    String systemClasspath = System.getProperty("java.class.path");
    if(systemClasspath != null)
     {
      m_compileClasspath = m_compileClasspath + psep + systemClasspath;
     }
    
    
    if(webappDebug(1))
      dp("AgWarResource.initFilesystem(): Running from filesystem enabled.");
   }
   

    
  /** 
   * Get the ServletContext
   *
   * @return The webapp's servlet context
   */
  public ServletContext  getContext()
   {
    return(m_context);
   } 

  
  /**
   * Get the AgoWebApplication object for this webapp.
   *
   * @return The AgoWebApplication object for this webapp
   */
  public AgoWebApplication getWebApplication()
   {
    return m_webApplication;
   }
  

  /** 
   * Create and return a new servlet context (ServletContext) for a given URL
   *
   * @param The context URLs for the new context
   * @return The ServletContext for the new context or null on error
   */
  private synchronized ServletContext
    getServletContext(String[] contextURLs, String[] params, String[] mimeTypes,
      AgWarListenerManager lm, long deployedTime, int sessionTimeout,
      boolean isRecoverableApp, int backgroundThreadsMax)
   {
    ServletContext context = null;
    
    try
     {
      String db = getWebbase().getDBName();
      // The context name is the database name followed by this resource's URL.
      context = new AgoWarServletContext(getServer(), this, db + getURL(),
        contextURLs, params, mimeTypes, m_roleMap, lm, getDisplayName(),
        deployedTime, sessionTimeout, isRecoverableApp, backgroundThreadsMax);

     }
    catch(ResourceLockException x)
     {
      // A lock failure is only printed and null is returned.
      x.printStackTrace();
     }
    
    return context;
   } // End getServletContext() method
   
  /**
   * Get the servlet/tag class name for the given WAR resource name
   *
   * @param The WAR resource name (i.e. /resource.jsp)
   * @return The class name that's used to implement the above resource name
   */
  public String getServletClassByName(String name)
   {
    // A null name returns null at once, since getServletHolderByName() would throw on it.
    if(name == null)
      return null;
    
    AgWarServletHolder holder = getServletHolderByName(name);
    if(holder != null)
      return holder.getClassName();
    
    return null;
   } // End getServletClassByName() method
  
   
  /**
   * Get the servlet init parameters in the WAR web.xml file and create 
   * an AgWarServlet object to hold the information.
   * JSPs from the structure map that are already in the list
   * won't be added again.
   *
   * @param meta The meta data
   * @param roleMap A map of role names to role name to Principal mappings
   */
  private void initServletHolders(AgMetaData meta, Map structureMap, Map roleMap)
    throws AgWarConfigurationException
   {
    //Initialize the list to hold the servlets
    m_servletHolderList = new ArrayList(INITIAL_LIST_SIZE);

    //Do servlet section
    for(AgMetaData child = meta.getFirstChild();
      child != null;
      child = child.getNextMetaData())
     {
      String childType = child.getType();
      AgWarServletHolder holder = null;
      // Only WarServlet children become holders, in meta data order.
      if("WarServlet".equals(childType))
       {
        holder = new AgWarServletHolder(child, m_globalRoleNames, roleMap);
        if(holder != null)
          m_servletHolderList.add(holder);
        
        if(webappDebug(4))
          dp("AgWarResource.initServletHolders(): Adding holder " +
             holder.getName() + " for class " + holder.getClassName());
       } //End if
     } //End for
    
    //Create holders for JSPs encountered from JspStructureMapping
    if(structureMap != null)
     {
      // Each structure mapping entry gives a holder built from its key and value, unless the list
      // already contains the value.
      Iterator itr = structureMap.entrySet().iterator();
      while(itr.hasNext())
       {
        Map.Entry ent = (Map.Entry)itr.next();
        
        //Only create the JSP if there isn't already a holder
        if(!m_servletHolderList.contains(ent.getValue()))
         {
          AgWarServletHolder holder = 
            new AgWarServletHolder((String)ent.getKey(),
              (String)ent.getValue(),
              m_globalRoleNames);
          if(holder != null)
            m_servletHolderList.add(holder);
         }
       } //End while
     } //End if
   } //End initServletHolders() method
   
   
  /**
   * Clean all servlet holders
   */
  private void cleanServletHolders()
    {
     Iterator servletHolderItr = m_servletHolderList.iterator();
     
     //Bail if there is nothing to iterate over
     if(servletHolderItr == null)
      return;
     
     // The list is changed under the write lock, so readers never see a holder half cleaned.
     try
      {
       //Lock the holder list for writing
       m_servletHolderLock.lockForWrite();
       
       //Clear the servlet of every holder and mark it uninitialized
       AgWarServletHolder holder = null;
       while(servletHolderItr.hasNext()) 
        {
         holder = (AgWarServletHolder)servletHolderItr.next();
         if(webappDebug(4))
           dp("AgWarResource.cleanServletHolders(): Cleaning holder " +
              holder.getName() + " for class " + holder.getClassName());
         // Cleared holders stay in the list. Only their servlet instance and initialized flag are
         // reset.
         holder.setServlet(null);
         holder.setInitialized(false);
        } //End while
      }
     finally
      {
       //Unlock the holder list for writing
       m_servletHolderLock.unlockWrite();
      }
    }
    
   /**
   * Get the configuration information for filters from the
   * deployment descriptor and create AgWarFilterHolder objects
   * for all configured filters.
   *
   * @param meta The meta data for this webapp
   * @param context The servlet context for this webapp
   */
  private void initFilterHolders(AgMetaData meta, ServletContext context)
   {
    AgWarFilterHolder holder = null;
    if(webappDebug(2))
      dp("AgWarResource.initFilterHolders(): Entering for WAR " + getURL());

    //Initialize the list to hold the filter holders
    m_filterHolderList = new ArrayList(INITIAL_LIST_SIZE);

    //Do filter section
    for(AgMetaData child = meta.getFirstChild();
      child != null;
      child = child.getNextMetaData())
     {
      String childType = child.getType();
      if("WarFilter".equals(childType))
       {
        holder = new AgWarFilterHolder(child, context);
        if(holder != null)
         {
          //Create and initialize the filter
          FilterConfig filterConfig = holder.getFilterConfig();
          try
           {
            // The filter class is loaded through the webapp loader. setFilter() runs before
            // init(), so a filter whose init() throws still holds its instance.
            ClassLoader cl = getClassLoader();
            Class cls = cl.loadClass(holder.getClassName());
            Filter filter = (Filter)cls.newInstance();
            holder.setFilter(filter);
            filter.init(filterConfig);
           }
          catch(AmbryException aex)
           {
            aex.printStackTrace();
            // A filter that cannot be loaded, created or initialized is skipped. It is not added
            // to the holder list, so it never reaches the filter manager and is never destroyed.
            continue;
           }
          catch(Throwable thr)
           {
            thr.printStackTrace();
            continue;
           }
         }
        else
         {
          //Skip ahead to the next filter
          continue;
         }

        if(webappDebug(4))
          dp("AgWarResource.initFilterHolders(): Adding holder " +
             holder.getName() + " for class " + holder.getClassName());
        m_filterHolderList.add(holder);
       } //End if
     } //End for
   } //End initFilterHolders() method
    
    
  /**
   * Get the servlet mappings for a WAR servlet object.
   *
   * @param meta The meta data for this webapp
   */
  private void initURLMappings(AgMetaData meta)
   {
    String[] urlMappings =
      (String[])meta.getProperty("WarServletMapping");
    // Without WarServletMapping, all three mapping maps stay null.
    if(urlMappings == null)
     return;
      
    m_urlPathMappings = new HashMap(INITIAL_MAP_SIZE);
    m_urlExtensionMappings = new HashMap(INITIAL_MAP_SIZE);
    m_urlExactMappings = new HashMap(INITIAL_MAP_SIZE);

    int count = urlMappings.length;
    // WarServletMapping holds pairs: even entries are URL patterns and odd entries servlet names.
    // Patterns are tested as path, then extension, then exact, then default.
    for(int i = 0; i < count; i += 2)
     {
      if(AgWarResolver.isPathMapping(urlMappings[i]))
       {
        //Path mapping
        if(webappDebug(4))
          dp("AgWarResource.initURLMappings(): Adding path mapping from " +
             urlMappings[i] + " to " + urlMappings[i + 1]);
        
        m_urlPathMappings.put(urlMappings[i], urlMappings[i + 1]);
       }
      else if(AgWarResolver.isExtensionMapping(urlMappings[i]))
       {
        //Extension mapping
        if(webappDebug(4))
          dp("AgWarResource.initURLMappings(): Adding extension mapping from " +
             urlMappings[i] + " to " + urlMappings[i + 1]);

        m_urlExtensionMappings.put(urlMappings[i], urlMappings[i + 1]);
       }
      else if(AgWarResolver.isExactMapping(urlMappings[i]))
       {
        //Exact mapping
        if(urlMappings[i].charAt(0) == '/')
         {
          if(webappDebug(4))
            dp("AgWarResource.initURLMappings(): Adding exact mapping from " +
              urlMappings[i] + " to " + urlMappings[i + 1]);
          m_urlExactMappings.put(urlMappings[i], urlMappings[i + 1]);
         }
        else
         {
          if(webappDebug(4))
            dp("AgWarResource.initURLMappings(): Adding exact mapping from " +
              "/" + urlMappings[i] + " to " + urlMappings[i + 1]);
          // Exact patterns without a leading '/' get one, so "status" is stored as "/status".
          m_urlExactMappings.put("/" + urlMappings[i], urlMappings[i + 1]);
         }
       }
      else if(AgWarResolver.isDefaultMapping(urlMappings[i]))
       {
        //Default mapping
        if(webappDebug(4))
          dp("AgWarResource.initURLMappings(): Adding default mapping to " +
             urlMappings[i + 1]);
        m_defaultServlet = urlMappings[i + 1];
       }
      else
       {
        //Should never happen. Cover this case by treating it as a default mapping.
        if(webappDebug(4))
          dp("AgWarResource.initURLMappings(): Found an unknown mapping from " +
             urlMappings[i] + " to " + urlMappings[i + 1]);
        // Patterns of unknown form are treated as the default servlet. The last default or unknown
        // pattern in the array wins.
        m_defaultServlet = urlMappings[i + 1];
       }
     }
   } //End initURLMappings() method
   

  /**
   * Process and store the structure mappings
   * that arise in merges for use later during
   * JSP resolution.
   *
   * @param meta The meta data for this webapp
   */
  private void initStructureMappings(AgMetaData meta)
   {
    String[] structureMappings = (String[])
     meta.getProperty("WarJspStructureMapping");
    
    //Initialize structure mappings; JSPs compiled from the filesystem add theirs
    m_structureMappings = new HashMap(INITIAL_MAP_SIZE);
    if(structureMappings == null)
      return;
    
    //Add the mappings
    int count = structureMappings.length;
    // WarJspStructureMapping also holds key/value pairs in alternating entries.
    for(int i = 0; i < count; i += 2)
     {
      if(webappDebug(4))
        dp("AgWarResource.initStructureMappings: Adding map entry from " +
           structureMappings[i] + " to " + structureMappings[i + 1]);
      m_structureMappings.put(structureMappings[i], structureMappings[i + 1]);
     }
   }
  
  /**
   * Get the login configuration information for this WAR
   *
   * @param meta The meta data for this webapp
   */
  private void initLoginConfig(AgMetaData meta)
    throws AgWarConfigurationException
   {
    //Bail if meta null - could be when restarting a broken
    //deployment.
    if(meta == null)
      return;    
    //Get the authentication method
    String loginAuthMethod = (String)meta.getProperty("WarAuthMethod");
    if(loginAuthMethod != null)
     {
      // The auth method codes are BASIC 0, DIGEST 1, FORM 2, CLIENT-CERT 3; -1 means none was
      // configured. handleSecurityChecks() branches on these codes. Any other value is a
      // configuration error.
      if(loginAuthMethod.equals("BASIC"))
        m_loginAuthMethod = 0;
      else if(loginAuthMethod.equals("DIGEST"))
        m_loginAuthMethod = 1;
      else if(loginAuthMethod.equals("FORM"))
        m_loginAuthMethod = 2;
      else if(loginAuthMethod.equals("CLIENT-CERT"))
        m_loginAuthMethod = 3;
      else
        throw new AgWarConfigurationException();
     }
    
    //Get the realm name 
    m_loginRealmName = (String)meta.getProperty("WarRealmName");

    //Get the login form login page 
    m_loginFormLoginPage = (String)meta.getProperty(
       "WarFormLoginPage");
    
    //Get the login form error page 
    m_loginFormErrorPage = (String)meta.getProperty(
       "WarFormErrorPage");
    
    //Make sure the form login and error pages begin with a '/'
    if(m_loginFormLoginPage != null && 
      m_loginFormLoginPage.charAt(0) != '/')
      m_loginFormLoginPage = "/" + m_loginFormLoginPage;

    // The form pages are made absolute, so "login.jsp" becomes "/login.jsp". An empty page string
    // throws StringIndexOutOfBoundsException.
    if(m_loginFormErrorPage != null &&
      m_loginFormErrorPage.charAt(0) != '/')
      m_loginFormErrorPage = "/" + m_loginFormErrorPage;
   }

  /**
   * Add a servlet holder.
   * If the holder is already in the list, it won't be
   * added to the list.
   *
   *  @param holder The servlet holder
   */
  public void addServletHolder(AgWarServletHolder holder)
   {
    // The holder list and the lock exist only after initializeResource().
    if(m_servletHolderList == null)
        throw new RuntimeException("AgWarResource.addServletHolder(): No holder list!!");
        
    try
     {
      m_servletHolderLock.lockForWrite();
      
      String name = holder.getName();
      
      //Check if the holder is already in the list
      if(m_servletHolderList.contains(holder))
       {
        //Already there, return
        if(webappDebug(3))
          dp("AgWarResource.addServletHolder(): Holder, " + name +
            ", has already been added to the list.");
        return;
       }
      else
       {
        if(webappDebug(3))
          dp("AgWarResource.addServletHolder(): Adding new holder for " + name);
        m_servletHolderList.add(holder);
       }
     }
    finally
     {
      m_servletHolderLock.unlockWrite();
     }
   } // End addServletHolder() method
   

  /**
   * Remove the servlet holder with the given servlet name
   * from the list of servlets.
   *
   * @param The name of the servlet to remove
   */
   public void removeServletHolderByName(String name)
    {
     if(m_servletHolderList == null)
       throw new RuntimeException("AgWarResource.removeServletHolderByName(): No holder list!!");

     try
      {
       //Lock for writing
       m_servletHolderLock.lockForWrite();
    
       AgWarServletHolder holder;
       Iterator itr = m_servletHolderList.iterator();
       while(itr.hasNext())
        {
         holder = (AgWarServletHolder)itr.next();
         if(holder.getName().equals(name))
         {
          //Remove the holder with this name
          if(webappDebug(3))
            dp("AgWarResource.removeServletHolderByName(): Removing holder for class "+
               holder.getClassName());
          itr.remove();
          // Only the first holder with this name is removed.
          break;
         }
       } //End while
      }
     finally
      {
       //Unlock the lock
       m_servletHolderLock.unlockWrite();
      }
    } //End removeServletHolderByName() method


  /**
   * Get a servlet holder for a given servlet name
   *
   * @param name The servlet name
   * @return The servlet holder for this servlet name or null
   */
  public AgWarServletHolder getServletHolderByName(String name)
   {
    try
     {
      //Lock for reading
      m_servletHolderLock.lockForRead();
      
      //Return null if there are none
      AgWarServletHolder holder;
      // The lock and list must exist; this runs only after initializeResource(). A null name
      // throws NullPointerException.
      Iterator itr = m_servletHolderList.iterator();
      while(itr.hasNext())
       {
        holder = (AgWarServletHolder)itr.next();
        if(name.equals(holder.getName()))
          return(holder);
       } //End while
      return null;
     }
    finally
     {
      //Unlock the lock
      m_servletHolderLock.unlockRead();
     }    
   } //End getServletHolderByName() method
  
  /**
   * Get a servlet holder for a given servlet class
   *
   * @param classname The servlet class
   * @return The servlet holder for this servlet class or null
   */
  public AgWarServletHolder getServletHolderByClass(String classname)
   {
    try
     {
      //Lock for reading
      m_servletHolderLock.lockForRead();
      
      //Return null if there are none
      AgWarServletHolder holder;
      Iterator itr = m_servletHolderList.iterator();
      while(itr.hasNext())
       {
        holder = (AgWarServletHolder)itr.next();
        // A null classname throws NullPointerException. The first holder with that class wins.
        if(classname.equals(holder.getClassName()))
          return(holder);
       } //End while
      return null;
     }
    finally
     {
      //Unlock the lock
      m_servletHolderLock.unlockRead();
     }    
   } // End getServletHolderByClass() method
  
  /**
   * Get the MIME type for a given JSP or HTML path
   *
   * @param The JSP or HTML path
   * @return The MIME type for the specified path
   */
  public String getMimeType(String path) 
   {
    // Returns null until the ServletContext has been created.
    if(m_context == null)
      return null;
    
    String ext = AgWarResolver.getExtensionFromPath(path);

    return m_context.getMimeType(ext);
   } // End getMimeType() method  
  
  /**
   * Get the name of the current WAR file
   *
   * @return The name of the current WAR
   */
  public String getWebappName()
   {
    return(m_webappName);
   }
  
  /**
   * Get the display name of this WAR
   *
   * @return The display name of the current WAR
   */
  public String getDisplayName()
   {
    return m_displayName;
   }
  
  /**
   * Get the name of the current WAR file
   *
   * @return The name of the current WAR
   */
  public String getWarName()
   {
    return(m_webappName);
   }
  
  /**
   * Get the base deployment path for the WAR.
   */
  public String getDeploymentPath()
   {
    return m_deploymentPath;
   }
  
  /**
   * Get the deployment time for the WAR
   */
  public long getDeployedTime()
   {
    return m_deployedTime;
   }

  /**
   * Get a helper object for accessing the contents of the WAR
   */
  public AgiWarContentsHelper getWarContentsHelper()
   {
    return m_warContentsHelper;
   }

  /**
   * Get a list of the JAR names in WEB-INF/lib
   */
  public List getWebInfLibJarNames()
   {
    if(m_meta == null)
      return null;

    ArrayList jarList = new ArrayList();
    String[] libJars = (String[])m_meta.getProperty("WarLibJars");
    if(libJars != null)
     {
      for(int i = 0; i < libJars.length; i++)
       {
        // The paths are reported under their unmangled names, for example "/WEB-INF/lib/" plus the
        // original jar name.
        jarList.add("/WEB-INF/lib/" + 
          AgWarFilesystemHelper.unmangleLibJarName(libJars[i]));
       }
     }
    return jarList;
   }

  /**
   * Get a Principal for NT groups or users from the
   * identities passed in.
   * Used in web.xml file for mapping security role
   * names to Principals
   *
   * @param A list of identities to map
   * @return A list of Principal's from the list
   */
   private Principal[] getPrincipals(String[] identities)
   {
      if(webappDebug(4))
        dp("AgWarResource.getPrincipals(): Entering.");
    
      // A null identity list gives an empty array. Otherwise the result has one slot per identity,
      // null where no Principal was found.
      UUID[] uuids = mapIdentitiesToUUIDs(identities);
      if(uuids == null)
          return new Principal[0];
    
      Principal[] principals = new Principal[identities.length];
      int count = uuids.length;

      //Map the UUIDs to AgPrinicipals
      for(int i = 0; i < count; i++)
       {
        if(uuids[i] != null)
          principals[i] = AgPrincipal.getPrincipal(uuids[i]);
       }
   
      if(webappDebug(4))
        dp("AgWarResource.getPrincipals(): Done.");

      return principals;
  }
  
  /**
    * Map a list of identities to a list of UUIDs
    */
  private UUID[] mapIdentitiesToUUIDs(String[] identities)
   {
    //If no identities passed in, return null
    if(identities == null)
     return null;

    UUID uuid;
    AgPrincipal principal;
    int numIds = identities.length;
    UUID[] uuids = new UUID[numIds];
    for(int i = 0; i < numIds; i++)
     {
      uuid = null;
      principal = AgPrincipal.getPrincipal(identities[i]);
      if(webappDebug(3))
       {
        if(principal != null)
          dp("AgWarResource.mapIdentitiesToUUIDs(): Got mapping from " +
            identities[i] + " to " + principal.toString());
        else
          dp("AgWarResource.mapIdentitiesToUUIDs(): Failed to map " +
            identities[i] + " to a valid Principal or Group");
       }
      if(principal != null)
        uuid = principal.getUUID();
 
      // The result stays parallel to the input: unmatched identities leave a null UUID in their
      // slot.
      uuids[i] = uuid;
     }

    return uuids;
  } //End mapIdentitiesToUUIDs() method
  
  /**
   * Initialize all servlets in the class list of this webapp
   */
  private void initServlets()
    throws AmbryException, AgoApiException
   {
    if(webappDebug(3))
      dp("AgWarResource.initServlets(): Entering");
          
    //If there are no servlets in our list, then leave
    if(m_servletHolderList == null)
        return;
    
    // Initialize the servlets that need it
    AgWarServletHolder holder = null;
    Servlet srvlt = null;
    ClassLoader cl;
    
    //Make a list of the servlets to init, sorted by load on startup order
    ArrayList initList = new ArrayList();
    Iterator itr = m_servletHolderList.iterator();
    while(itr.hasNext()) 
     {
      holder = (AgWarServletHolder)itr.next();
      if(holder != null) 
       {
        Integer loadOrder = new Integer(holder.getLoadOnStartup());
        // Negative load-on-startup values are not initialized at startup. They are left for the
        // resolver to start on first use.
        if(loadOrder.intValue() < 0) 
            continue;
        initList.add(holder);
       }
     } // End (while) loop
    
    //Bail if the init list is empty
    if(initList.size() == 0)
     {
      if(webappDebug(2))
        dp("AgWarResource.initServlets(): No servlets found to init.");
      return;
     }
    
    //Sort the list in load on startup order
    Collections.sort(initList, new LoadOnStartupComparator());
    
    Thread thr = Thread.currentThread();
    thr.getContextClassLoader();
    
    //Get the class loader for this WAR
    try
     {
      cl = getClassLoader();
     }
    catch(IOException ex)
     {
      throw new AmbryException("Unable to get class loader during init()");
     }
    
    //Call init() on each servlet in the list
    itr = initList.iterator();
    ServletConfig config = null;
    
    while(itr.hasNext()) 
     {
      holder = (AgWarServletHolder) itr.next();
      
      try
       {
        // Instantiate the servlet object
        //
        Class cls = cl.loadClass(holder.getClassName());
        srvlt = (Servlet)cls.newInstance();
        
        // Process the init parameters
        //
        config = new AgoServletConfig(holder.getName(), m_context, 
            holder.getInitParams());                
        
        // Add it to the holder and mark it for later
        //
        holder.setServlet(srvlt);
        // The holder is marked initialized before init() runs. A servlet whose init() throws still
        // counts as initialized, and destroyServlets() will call destroy() on it.
        holder.setInitialized(true);
        
        //Log the call to init()
        //
        if(webappDebug(1))
            dp("AgWarResource.initServlets(): Calling init on " + 
              holder.getClassName() + " in WAR " + getURL());

        // Call init() on it
        //
        srvlt.init(config);
       }
      catch(UnavailableException ex)
       {
        int waitSeconds = ex.getUnavailableSeconds();
        // UnavailableException records the wait time or the permanent flag on the holder. Other
        // exceptions are only logged, and the next servlet is still initialized.
        if(waitSeconds > 0)
            holder.setUnavailableSeconds(waitSeconds);
          
        if(ex.isPermanent())
            holder.setPermanentlyUnavailable();
          
        if(webappDebug(1))
           dp("AgWarResource.initServlets(): Initialization of " + holder.getClassName() +
              " in the WAR " + getURL() + " failed: " + ex);
       }
      catch(Exception ex) 
       {
        if(webappDebug(1))
         {
          dp("AgWarResource.initServlets(): Initialization of " +
             holder.getClassName() + " in the WAR " + getURL() + " failed: " + ex);
          ex.printStackTrace();
         }
       } // End (try/catch) block    
     } // End (while) loop
    
    if(webappDebug(3))
      dp("AgWarResource.initServlets(): Done");    
   } // End initServlets() method
   
   
  /**
   * Destroy all servlets in the class list of this webapp
   */
  public void destroyServlets()
   {
    if(webappDebug(2))
      dp("AgWarResource.destroyServlets(): Entering for WAR " + getURL());
          
    //If there are no servlets in our list, then leave
    if(m_servletHolderList == null)
        return;
    
    // Destroy the servlets that need it
    Iterator itr = m_servletHolderList.iterator();
    AgWarServletHolder holder = null;
    while(itr.hasNext())
     {
      holder = (AgWarServletHolder)itr.next();
      Servlet srvlt = null;
      
      //Don't destroy uninitialized servlets
      if(holder == null || !holder.servletInitialized())
        continue;
          
      try
       {
        srvlt = holder.getServlet();
       }
      catch(AgServletLockedException ex)
       {
        // A holder whose servlet is locked is skipped without calling destroy().
        srvlt = null;
       }
      
      if(srvlt != null)
       {
        //Catch any throwable here so that a NoClassDefFound
        //error won't propagate through here.  Throwable is
        //on purpose.
        try
         {
          if( webappDebug(1) )
             dp("AgWarResource.destroyServlets(): Calling destroy() on " +
                holder.getClassName());
            srvlt.destroy();
         }
        catch(Throwable ex)
         {
          if(webappDebug(1))
           {
            dp("AgWarResource.destroyServlets(): Error destroying servlet " +
               holder.getClassName() + ": " + ex.getMessage());
            if(webappDebug(6))
               ex.printStackTrace();
           }
         }
       } // End if
     } // End while
    
    if(webappDebug(2))
      dp("AgWarResource.destroyServlets(): Done for WAR " + getURL());
   } // End destroyServlets() method
  
  /**
    * Initialize the filters for this WAR
    */
  private void initFilters()
   {
    //Create a list of all the filter holders
    initFilterHolders(m_meta, m_context);

    String[] filterURLMap =
        (String[])m_meta.getProperty("WarFilterURLMapping");
    String[] filterServletMap =
        (String[])m_meta.getProperty("WarFilterServletMapping");
    //Copy the filterServletMap object because we need to make changes to it,
    //and it is owned by the deployment descriptor
    String []strs = filterServletMap;
    // The descriptor's array is copied first, because the even entries are about to be
    // overwritten.
    filterServletMap = null;
    if(strs != null){
        filterServletMap = new String[strs.length];
        for(int i=0;i<strs.length;i++) {
            filterServletMap[i] = strs[i];
        }
    }
    //Get the class names for servlet mapping
    if(filterServletMap != null)
     {
      int count = filterServletMap.length;
      
      // Even entries of WarFilterServletMapping are servlet names and are replaced by their class
      // names. A name with no holder becomes null. This needs the servlet holders from
      // initializeResource().
      for(int i = 0; i < count; i += 2)
        filterServletMap[i] = getServletClassByName(filterServletMap[i]);
     }
    //Initialize the filter manager
    m_filterManager =
        new AgWarFilterManager(getServer(), getWebappName(), filterURLMap,
                 filterServletMap, m_filterHolderList);
   }

  /**
    * Destroy all the filters for this WAR
    */
  private void destroyFilters()
   {
    //Bail if there are no filters in the WAR
    if(m_filterHolderList == null)
     {
      if(webappDebug(4))
        dp("AgWarResource.destroyFilters(): No Filters to destroy.");
      return;
     }

    //Destroy all filters
    Iterator itr = m_filterHolderList.iterator();
    while(itr.hasNext())
     {
      AgWarFilterHolder filterHolder = (AgWarFilterHolder)itr.next();
      Filter filter = null;
      if(webappDebug(4))
        dp("AgWarResource.destroyFilters(): Calling destroy() on filter '" +
          filterHolder.getName() + "' in WAR " + getWebappName());

      try
       {
          // Each filter is destroyed on its own; a failure is printed and the rest still run.
          filter = filterHolder.getFilter();
          if(filter != null)
              filter.destroy();
       }
      catch(Throwable thr)
       {
        thr.printStackTrace();
       }
     }
   }
   
  /**
    * Create and inititalize the ServletContextListeners
    * for this servlet information.
    */
  private void initListeners()
    throws AmbryException, AgoApiException
   {
    if(m_listenerManager == null)
      return;

    try
     {
      // Listeners are loaded through the webapp class loader. Its I/O failure becomes an
      // AmbryException with no cause attached.
      m_listenerManager.init(getClassLoader());
     }
    catch(IOException ex)
     {
      throw new AmbryException();
     }
   } //End initListeners() method
   

  /**
   * Get the meta data that values come from
   * and cache it in m_meta
   */
  private void cacheMeta()
    throws AmbryException, IOException
   {
    cacheMeta(getServer().getSession());
   }
  
  /**
   * Get the meta data that values come from
   * and cache it in m_meta
   */
  private void cacheMeta(AgiSession session)
    throws AmbryException, IOException 
    {
     // The database is read only when no meta data is cached. stop() and invalidateResource()
     // clear m_meta to force a reload.
     if(m_meta == null)      
     {
      InputStream in = super.getContent(session);
      AgMetaData meta = MetaDataParser.fromStreamNE(in);
      in.close();
      // Unparseable content is reported as IOException. The stream has already been closed.
      if(meta == null)
        throw new IOException(); //couldn't get the data necessary to proceed
      m_meta = meta;
     }
   }
   

  /**
    * Set the appropriate environment for this web application. This
    * method sets the thread's class loader, pushes an anonymous
    * login context if requested, and sets up access to the Java
    * Compiler Environment.
    *
    * @param assertAnonymous True if an anonymous login context should be pushed.
    */
  private UserEnvironmentState setUserEnvironment(boolean assertAnonymous)
    throws EnvironmentSetupException
   {
    if(m_meta == null)
      throw new IllegalStateException();
    
    UserEnvironmentState state = new UserEnvironmentState();
    try
     {
      ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();
      // The caller's loader is saved first, so restoreUserEnvironment() can put it back even when
      // a later step fails.
      state.setClassLoader(savedLoader);
      
      //Set the thread's class loader
      ClassLoader loader = getClassLoader();
      Thread.currentThread().setContextClassLoader(loader);
    
      //Setup access to JNDI 
      state.setJavaCompEnv(AmbryThread.getJavaCompEnvMeta());
      setApplicationEnvironmentMeta();
      state.setSetupJNDINamespace(true);
      
      //Set anonymous login context if requested
      if(assertAnonymous)
      {
          LoginContext lc = getServer().getUserManager().getAnonymousLoginContext();
          getServer().getLoginContextStack().pushCurrentLoginContext(lc);
          state.setAssertedAnonymous(true);
      }
      
      state.setFailed(false);
     }
    catch(Exception ex)
     {
      // Setup failures are returned, not thrown. Callers must test setupFailed() and still pass
      // the state to restoreUserEnvironment().
      state.setException(ex);
      state.setFailed(true);
      return state;
     }

    state.setFailed(false);
    return state;
   }
  

  /**
    * Restores the environment to what it was before
    * setUserEnvironment() was called. This method pops an
    * anonymous login context if one was pushed, resets
    * access to the Java Compiler Environment, and resets
    * the thread's class loader.
    */
  private void restoreUserEnvironment(UserEnvironmentState state)
   {
    //Pop the anonymous login context if necessary
    if(state.getAssertedAnonymous())
     {
      // Teardown runs in reverse order of setup: login context, java:comp/env meta data, then
      // class loader.
      getServer().getLoginContextStack().popCurrentLoginContext();
     }
    
    //If necessary reset the JNDI namespace
    if(state.getSetupJNDINamespace())
     {
      restoreApplicationEnvironmentMeta(state.getJavaCompEnv());
     }
    
    //Reset the thread's class loader
    if(state.getClassLoader() != null)
     {
      Thread.currentThread().setContextClassLoader(state.getClassLoader());
     }
   }  
  

 /**
   * Set the current application environment meta data 
   */
  protected void setApplicationEnvironmentMeta() {             
	// Set the java:comp/env to this application's environment
	AmbryThread.setJavaCompEnvMeta(m_appEnv);
  }

 /**
   * Restore the application environment meta data 
   */
  protected void restoreApplicationEnvironmentMeta(AgMetaData oldAppEnv) {             
	// Set the java:comp/env back to what it was on entry. Each caller keeps that value of its own
	// thread (service() in a local, setUserEnvironment() in its state), so requests that run at
	// the same time don't put back each other's.
	AmbryThread.setJavaCompEnvMeta(oldAppEnv);
  }
  
  /**
    * Get the parent EAR resource for this WAR
    */
  private AgEarResource getEARResource()
   {
    if(m_earResource != null)
      return m_earResource;

    if(m_meta == null)
      throw new IllegalStateException();

    // Only a WAR with a J2EEParentName has an EAR; calling this on a standalone WAR throws
    // IllegalStateException.
    String parentName = (String)m_meta.getProperty("J2EEParentName");
    if(parentName == null)
      throw new IllegalStateException();

    String dbName = getWebbase().getDBName();
    // The EAR path is "/" + database name + "/" + the jar objects path + the parent name.
    String earPath = "/" + dbName + "/" +
      AGC.getJarObjectsPath() + parentName;

     HTTPResource rootResource =
       (HTTPResource)AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
     Resource resource = null;
     try
      {
       resource = HTTPResource.lookupResource(rootResource, earPath);
      }
     catch(AmbryInternalException ex)
      {
       ex.printStackTrace();
       return null;
      }
    if(resource instanceof AgEarResource)
     {
      // The EAR is cached after the first successful lookup. A failed lookup returns null and is
      // retried on the next call.
      m_earResource = (AgEarResource)resource;
      return ((AgEarResource)resource);
     }  
    return null;
   } //End getEARResource() method
  
  /**
   * Get a classloader that can be used to load all of the servlet classes 
   * needed by the webapp agents. This includes taglib handler classes, extra 
   * classes, and interface classes needed in handling requests for this webapp
   *
   * @return The classloader for this webapp
   */
  public ClassLoader getClassLoader() 
    throws AmbryException, IOException
   {
    //Already have val
    if(m_classLoader != null)
      return( m_classLoader );
      
    synchronized(this)
     {
      // Double-checked under the lock, so only one thread builds the loader.
      if(m_classLoader != null)
        return( m_classLoader );
        
      //Get the meta data if necessary
      cacheMeta();
      
      /*
       * In the case the webapp is running standalone, create its own
       * class loader. In the case where it is running from within
       * an EAR, the class loader comes from the EAR that contains it.
       */
      if(!standalone())
       {
        /*
         * In the case of an EAR and running from the
         * filesystem, each JSPFS WAR references the 
         * EAR's JSPFS class loader.
         */
        if(runningFromFilesystem())
         {
          AgEarResource earResource = getEARResource();
          // In an EAR run from the filesystem, the WAR shares the EAR's JSPFS loader and adds its
          // own repositories to it.
          AgoJSPFSClassLoader loader = earResource.getJSPFSClassLoader(getIdentifier());
          populateFilesystemClassLoader(loader);
          m_classLoader = loader;
          return m_classLoader;
         }
        else
         {
          //Inside an EAR the loader must be set by the EAR
          //through setClassLoader()
          throw new IOException(ResourcesRsrc.getString(747));
         }
       } //End if
      
      //Get the database name for the class loader
      String dbName = getWebbase().getDBName();
          
      //Create the class loader for a standalone WAR
      if(runningFromFilesystem())
       {
        AgoJSPFSClassLoader jspfsLoader =
            new AgoJSPFSClassLoader("WAR (" + getWebappName() + ")", 
            getServer(), getWebbase().getDBName());
        populateFilesystemClassLoader(jspfsLoader); //and add compiler stuff, etc.
        m_classLoader = jspfsLoader;
       }
      else
       {
        // A standalone WAR on the database gets its own J2EE loader, chained to the standalone
        // resource adapter loader.
        AgoJ2EEClassLoader loader =
        new AgoJ2EEClassLoader("WAR (" + getWebappName() + ")",
                               getServer(),
                               AgEISResourceAdapterManager
                                  .getEISResourceAdapterManager()
                                  .getStandaloneAdapterLoader(),
                               dbName);
        //Now, populate the class loader with the WAR's classes and support classes
        populateClassLoader(loader);
        m_classLoader = loader;  
       }
     } //End synchronized
    return( m_classLoader );
   }
  
  /**
   * Create the contents helper used to access the contents of this WAR.
   */
  private void createContentsHelper() throws IOException
   {
    // Created at most once per deployment; stop() closes the helper and clears the field.
    if(m_warContentsHelper != null)
      return;
    
    //Open the contents JAR file and, if it exists, create a receptacle
    String contentsJarName = (String)m_meta.getProperty("WarContentsJar");
    String classesJarName = (String)m_meta.getProperty("WarClassesJar");
    if(contentsJarName != null)
     {      
      String dbName = getWebbase().getDBName();
      // The database or filesystem helper is chosen by the same flag that picks the class loader.
      if(!runningFromFilesystem())
        m_warContentsHelper = new AgWarDBContentsHelper(getServer(), contentsJarName, classesJarName, dbName);
      else  
        m_warContentsHelper = new AgWarJSPFSContentsHelper(getServer(), getContextRoot(),
          contentsJarName, classesJarName, dbName);
     }

    //Open the lib JARs
    String[] mangledLibJars = (String[])m_meta.getProperty("WarLibJars");
    String[] origLibJars = (String[])m_meta.getProperty("WarLibOrigJars");
    if(mangledLibJars != null)
     {
      int count = mangledLibJars.length;
      for(int i = 0; i < count; i++)
       {
        //Pull the jar in with the unmangled name, using the
        //original names when the meta data has them
        String origJarName = origLibJars == null ? 
          AgWarFilesystemHelper.unmangleLibJarName(mangledLibJars[i]) : origLibJars[i];
        // WarLibOrigJars, when present, is read in parallel with WarLibJars by index. Otherwise
        // names are unmangled from the stored jar names.
        m_warContentsHelper.addJarFile(mangledLibJars[i], origJarName);
       }
     }

    //Open the support JAR files
    String[] usesJars = (String[])m_meta.getProperty("UsesJars");
    if(usesJars != null)
     {
      int count = usesJars.length;
      for(int i = 0; i < count; i++)
       {
        m_warContentsHelper.addExternalJarFile(usesJars[i]);
       }
     }
   } //End createContentsHelper() method
   
  /**
   * Set the classloader to the given value. It should only be used in cases where
   * an external class loader is necessary (ie EAR).
   *
   * @param loader The class loader to set
   */
  public synchronized void
    setClassLoader(AgoJ2EEClassLoader loader) 
    throws AmbryException, IOException
   {
    //Ensure the meta data's been retrieved
    cacheMeta();
    // In filesystem mode the loader passed in is ignored, and the EAR's JSPFS loader is used
    // instead.
    if(runningFromFilesystem())
     {
      AgEarResource earResource = getEARResource();
      AgoJSPFSClassLoader jspfsLoader = earResource.getJSPFSClassLoader(getIdentifier());
      populateFilesystemClassLoader(jspfsLoader);
      m_classLoader = jspfsLoader;
     }
    else
     {
      populateClassLoader(loader);
      m_classLoader = loader;
     }
   }
   
  

  /**
   * Add WEB-INF/lib jar files and WEB-INF/classes to a class loader
   *
   * @param loader The class loader to add the JAR files to
   */
  private synchronized void
    populateClassLoader(AgoJ2EEClassLoader loader)
    throws AmbryException, IOException
   {
    /**
     * Now get the meta data. Note: we use the internal meta
     * instance for finding repository IDs 
     * 
     */
    cacheMeta();
    
    //Create the contents helper if necessary, and populate
    //it with the class information for this WAR
    createContentsHelper();

    // The order of repositories is extremely important.
    
    //Load from WAR's WEB-INF/classes repository, if it exists
    String classesJar =
       (String)m_meta.getProperty("WarClassesJar");
    if(classesJar != null)
     {
      loader.addRepository("war:" + classesJar);
     }
    
    //Add WEB-INF/lib jar files, if there are any
    String[] libJars =
       (String[])m_meta.getProperty("WarLibJars");
    if(libJars != null)
     {
      int count = libJars.length;
      
      for(int i = 0; i < count; i++)
       {
        loader.addRepository("war:" + libJars[i]);
       }
     }
    
    //Add the contents JAR, if it exists
    String contentsJar =
       (String)m_meta.getProperty("WarContentsJar");
    if(contentsJar != null)
     {
      loader.addRepository("war:" + contentsJar);
     }      
    
    //Add support JAR files for this WAR, if there are any
    String[] usesJars = 
      (String[])m_meta.getProperty("UsesJars");
    if(usesJars != null)
     {
      int count = usesJars.length;
      
      //Load all support JARs
      for(int i = 0; i < count; i++)
       {
        loader.addRepository("war:" + usesJars[i]);
       }
     }
    
    if(standalone())
     {
      // The bundled XML parser jars and J2EEUserlibJars are added only for a standalone WAR, after
      // the WAR's own repositories.
      boolean excludeJ2EEXMLJars = m_meta.getBooleanValue(
        "J2EEExcludeJ2EEXMLJars", false);
      if(!excludeJ2EEXMLJars)
       {
        //Add the xerces implementation
        loader.addRepository("userlib:" + "xml-apis-2_3_0.jar");
        loader.addRepository("userlib:" + "xercesImpl-2_3_0.jar");
        loader.addRepository("userlib:" + "xalan-2_4_1.jar");
       }

      String[] userlibJars = m_meta.getStringArrayValue(
        "J2EEUserlibJars");
      if(userlibJars != null && userlibJars.length > 0)
       {
        int count = userlibJars.length;
        for(int i = 0; i < count; i++)
         {
          loader.addRepository("userlib:" + userlibJars[i]);
         }
       }
     } //End if(standalone())
    if(webappDebug(2))
      dp("AgWarResource.populateClassLoader(): Populated WAR class loader " +
        getWebappName());
   } //End populateClassLoader() method
   
  /**
   * Add WEB-INF/lib jar files and WEB-INF/classes to a filesystem class loader
   * that support filesystem class loading. 
   *
   * @param loader The class loader to add the JAR files to
   */
  private synchronized void
    populateFilesystemClassLoader(AgoJSPFSClassLoader loader)
    throws AmbryException, IOException
   {
    //Add WEB-INF/classes
    String classesJar =
       (String)m_meta.getProperty("WarClassesJar");
    if(classesJar != null)
     {
      loader.addRepository("jspfs:" + 
        getContextRoot() +
        "/WEB-INF/classes".replace('/', File.separatorChar) + File.separator);
     }
    
    //Add WEB-INF/lib jar files, if there are any
    String[] libJars =
       (String[])m_meta.getProperty("WarLibOrigJars");
    // The filesystem loader uses the original jar names, as unpacked under WEB-INF/lib, not the
    // mangled database names.
    if(libJars != null)
     {
      int count = libJars.length;
      
      for(int i = 0; i < count; i++)
       {
        loader.addRepository("jspfs:" +
          getContextRoot() +
          "/WEB-INF/lib".replace('/', File.separatorChar) + File.separator +
          libJars[i]);
       }
     }
    
    //Add the context root directory, if the WAR has contents
    String contentsJar =
       (String)m_meta.getProperty("WarContentsJar");
    if(contentsJar != null)
     {
      // The context root directory itself is a repository only when the WAR has contents.
      loader.addRepository("jspfs:" + getContextRoot() +
                 File.separator);
     }      
    
    //Add support JAR files for this WAR, if there are any
    String[] usesJars = 
      (String[])m_meta.getProperty("UsesJars");
    if(usesJars != null)
     {
      int count = usesJars.length;
      
      //Load all support JARs
      for(int i = 0; i < count; i++)
       {
        loader.addRepository("jspfs:" + "__support" +
          File.separator + usesJars[i]);
       }
     }
    
    if(standalone())
     {
      boolean excludeJ2EEXMLJars = m_meta.getBooleanValue(
        "J2EEExcludeJ2EEXMLJars", false);
      if(!excludeJ2EEXMLJars)
       {
        //Add the xerces implementation
        loader.addRepository("userlib:" + "xml-apis-2_3_0.jar");
        loader.addRepository("userlib:" + "xercesImpl-2_3_0.jar");
        loader.addRepository("userlib:" + "xalan-2_4_1.jar");
       }

      String[] userlibJars = m_meta.getStringArrayValue(
        "J2EEUserlibJars");
      if(userlibJars != null && userlibJars.length > 0)
       {
        int count = userlibJars.length;
        for(int i = 0; i < count; i++)
         {
          loader.addRepository("userlib:" + userlibJars[i]);
         }
       }
     } //End if(standalone())

    //Add the compiler support to the classpath so that JSPs can be compiled
    loader.addRepository("lib:" + "jsp-compiler.jar");
    // The JSP compiler jars come last, so compiled pages can still be built from this loader.
    loader.addRepository("lib:" + "antlr.jar");
    loader.addRepository("lib:" + "jdom.jar");

    if(webappDebug(2))
      dp("AgWarResource.populateFilesystemClassLoader(): Populated WAR class loader " +
        getWebappName());
   } //End populateFilesystemClassLoader() method
   
  /**
   * A helper method for handling form based login.
   *
   * @param request The HTTP request object
   * @param reqevt The servlet request object
   * @param repevt The servlet reply object
   * @param warPath The path of the servlet request
   */
  private void handleFormBasedLogin(Request request, AgoHttpRequestEvent reqevt,
          AgoHttpReplyEvent repevt, String warPath)
    throws HTTPException, AgReplyForwardedException, ServletException
   {
    //Bail unless the path is j_security_check
    if(warPath == null || !warPath.endsWith(J_SECURITY_CHECK))
      return;
    
    //Form-based auth has been tried. Check it out and return.
    if(webappDebug(3))
      dp("AgWarResource.handleFormBasedLogin(): Form based login request found for " +
         warPath + " in WAR " + getURL());
    
    // Every path past the j_security_check test ends in an exception, so service() never resolves
    // or runs a servlet for the login post.
    SilverSession  sess    = request.getClient().getSession();
    // Without a stored target URL there is nowhere to send the user. handleError() answers with
    // 400 and throws.
    String         requestedUrl = sess.getFormLoginRequestedURL();
    if(requestedUrl == null)
      handleError(reqevt, repevt, m_loginFormLoginPage, 400,
                  null, 787, m_loginFormLoginPage, null);
    
    String formLogin = reqevt.getParameter(J_USERNAME);
    String formPass  = reqevt.getParameter(J_PASSWORD);
    
    // A missing user name or password goes to the form error page.
    if(formLogin == null || formPass == null)
     {
      if(webappDebug(3))
        dp("AgWarResource.handleFormBasedLogin(): Invalid login parameters " +
           "in request  for login to WAR " + getURL());
      handleFormLoginError(request, reqevt, repevt, null);
      throw new AgReplyForwardedException();
     }
    
    if(webappDebug(4))
      dp("AgWarResource.handleFormBasedLogin(): Attempting to authenticate user...");
    try
     {
      sess.loginUser(formLogin,formPass);
      // The saved target is resolved against the database URL. It is cleared only after the login
      // succeeded.
      URL redirectUrl = new URL(reqevt.getDatabaseURL(), requestedUrl);
      String encodedURL = repevt.encodeRedirectURL(redirectUrl.toExternalForm());
      sess.setFormLoginRequestedURL(null);
      sess.setAuthType("FORM");
      repevt.sendRedirect(encodedURL);
      repevt.getReply();
     }
    catch(Exception ex)
     {
      if(webappDebug(3))
       {
        dp("AgWarResource.handleFormBasedLogin(): Login failed on request to WAR file " + getURL());
        if(webappDebug(6))
          ex.printStackTrace();
       }
      handleFormLoginError(request, reqevt, repevt, ex);
      throw new AgReplyForwardedException();
     }  
    if (webappDebug(3))
      dp("AgWarResource.handleFormBasedLogin(): Authentication succeeded for request to " +
         " WAR file " + getURL());
    // Success is also signalled with AgReplyForwardedException, because the redirect already holds
    // the reply.
    throw new AgReplyForwardedException();
   }
  
  /**
   * Handle the various errors relating to form-based errors.
   *
   * @param request The Request object
   * @param reqevt The servlet request object
   * @param repevt The servlet reply object
   * @param ex The exception that caused the need for a failure page
   * @exception HTTPException An HTTP error occurred
  */
  private void handleFormLoginError(Request request,
                    AgoHttpRequestEvent reqevt, AgoHttpReplyEvent repevt, Exception ex)
    throws HTTPException
   {
    if(m_loginFormErrorPage == null)
     {
      handleException(request,
                      404, ResourcesRsrc.getIC(), 733,
                      m_loginFormErrorPage, getURL(), -1, null, null, ex);
     }
    
    String uri = reqevt.getRequestURI();
    String contextPath = ((AgoWarServletContext)m_context).getContextPath(uri);
    try
     {
      // The error page is addressed as context path followed by the page, which initLoginConfig()
      // made start with '/'.
      URL redirectUrl = new URL(reqevt.getDatabaseURL(), contextPath +
                                    m_loginFormErrorPage);
      String encodedURL = repevt.encodeRedirectURL(redirectUrl.toExternalForm());
      repevt.sendRedirect(encodedURL);
      repevt.getReply();
     }
    catch(Exception ex2)
     {
      handleException(request,
                      400, ResourcesRsrc.getIC(), 729,
                      m_loginFormErrorPage, getURL(), -1, null, null, ex2);
     }
   } //End handleFormLoginError() method

  /** 
   * Handle the various security checks, such as
   * checking for SSL, unauthorized access and HTTP digest authentication
   *
   * @param request The servlet request object
   * @param response The servlet reply object
   * @param resolver The resolver for the requested path
   * @param warPath The servlet path of the request
   *
   * @exception AgWarConfigurationException when the WAR jar is bogus
   * @exception HTTPException An HTTP error occurred
   * @exception ServletException An ServletException error occurred
   * @exception AgReplyForwardedException Indicates a reply was forwarded with an internal redirect &amp;
   *                                     processing of this reply should be stopped
   */
  private void handleSecurityChecks(AgoHttpRequestEvent request, AgoHttpReplyEvent response, 
    AgWarResolver resolver, String warPath)
    throws AgWarConfigurationException, HTTPException, ServletException, 
    AgReplyForwardedException
      {
    //If there are no security constraints, then access
    //should be permitted. 
    if(m_securityConstraint == null)
      return;
    
    //Bypass the security check for the form-based login page and error page
    if(m_loginFormLoginPage != null && m_loginFormLoginPage.equals(warPath))
      return;
    
    // The login and error pages bypass the constraints; otherwise an unauthenticated user could
    // never reach them.
    if(m_loginFormErrorPage != null && m_loginFormErrorPage.equals(warPath))
      return;
    
    if(webappDebug(3))
      dp("AgWarResource.doSecurityChecks(): Entering with path " + warPath +
       " in WAR " + getWebappName());
    
    //Check for the transport type
    int txType = 0;
    if(request.isSecure())
     {
      //SSL
      txType = txType | 1;
      // A secure request sets both transport bits.
      txType = txType | 2;
     }
    
    //See whether access to this WAR is allowed
    AgWarServletHolder holder = resolver.getServletHolder();
    String servletName = (holder == null ? null : holder.getName());
    try
     {
      // The access path joins servlet path and path info, so "/app" with "/x" is checked as
      // "/app/x".
      String accessPath = "";
      if(resolver.getServletPath() != null)
        accessPath = accessPath + resolver.getServletPath();
      if(resolver.getPathInfo() != null)
        accessPath = accessPath + resolver.getPathInfo();

      if(!m_securityConstraint.accessAllowed(request, accessPath, 
         resolver.getResourceExtension(), txType))
          handleError(request, response, servletName,
            403, null,
            730,
            resolver.getServletPath(), getURL());
     }
    catch(SSLTransportRequiredException ex)
     {
      //If we aren't running in https, then all resources requiring
      //confidentiality will be unavailable.
      httpd server = getServer();
      // With no HTTPS port enabled, a resource that requires SSL answers 403. handleError() always
      // throws, so no redirect is tried.
      if(!server.isHttpsPortRsaRtEnabled() && !server.isHttpsPortDsaRtEnabled())
       {
        handleError(request, response, servletName,
          403, null,
          730,
          resolver.getServletPath(), getURL());
       }
      
      //Redirect the user to SSL
      int sslPort = -1;
      // The RSA HTTPS port is preferred and the DSA port is the fallback. The redirect keeps the
      // host and the context path plus servlet path.
      if(server.isHttpsPortRsaRtEnabled())
        sslPort = server.getHttpsPortRsaRt();
      else
        sslPort = server.getHttpsPortDsaRt();
      try
       {
        String contextPath = ((AgoWarServletContext)m_context).getContextPath(
          request.getRequestURI());
        URL sslUrl = new URL("https", 
          request.getDatabaseURL().getHost(), sslPort,
          contextPath + warPath);
        response.sendRedirect(
          response.encodeRedirectURL(sslUrl.toExternalForm()));
       }
      catch(IOException ioex)
       {
        handleException(request.getRequest(), 
         500, ResourcesRsrc.getIC(), 
         789, ioex.getMessage(),
         getURL(), -1, null, null, ioex);
       }
      throw new AgReplyForwardedException();
     }
    catch(AgForceLogOnException logex)
     {
      if(webappDebug(4)) 
        dp("AgWarResource.handleSecurityChecks(): accessAllowed threw " +
           "AgForceLogOnException. Looking at authentication possibilities. " +
           "Auth method type is " + m_loginAuthMethod);
      // FORM login needs a configured login page. Without one, the request falls to the final else
      // and is refused with 403.
      if(m_loginAuthMethod == 2 &&
         m_loginFormLoginPage != null)
       {
        try
         {
          //Send a redirect to the URL for logging in to this realm.
          String contextPath = ((AgoWarServletContext)m_context).getContextPath(
          request.getRequestURI());
          URL redirectUrl = new URL(request.getDatabaseURL(), concatenatePath(contextPath,
                                        m_loginFormLoginPage));
          String encodedURL = response.encodeRedirectURL(redirectUrl.toExternalForm());
          
          //Store this URL for use if logging in - in order for
          //the user to be dispatched to the originally requested
          //resource
          SilverSession session = request.getRequest().getClient().getSession();
          // The original URL is stored in the session for handleFormBasedLogin() to redirect to
          // after a successful login.
          session.setFormLoginRequestedURL(request.getRequest().getURL().toString());
          response.sendRedirect(encodedURL);
         }
        catch(Exception ex)
         {
          handleException(request.getRequest(),
                400, ResourcesRsrc.getIC(), 734,
                m_loginFormLoginPage, getURL(), -1, null, null, ex);
         }
        throw new AgReplyForwardedException();
       }
      else if(m_loginAuthMethod == 0)
       {
        //Force basic auth and return unauthorized so the
        //filter can recheck after the authentication and
        //complete processing if the user is allowed access.
        if(webappDebug(4))
          dp("AgWarResource.handleSecurityChecks(): Returning UNAUTHORIZED to get basic auth.");
        // For BASIC auth the logon exception propagates, so the server sends an authentication
        // challenge and the request can be retried.
        throw (logex);
      }
      else if(m_loginAuthMethod == 1)
       {
        // DIGEST auth is answered with 501.
        handleError(request, response, servletName,
              501, null, 732,
              getURL(), null);
      } else if(m_loginAuthMethod == 3){
              System.out.println("%% %% %% Client cert required for auth");
        handleError(request, response, servletName,
              403, null, 730,
              resolver.getServletPath(), getURL());
      } else {
        handleError(request, response, servletName,
              403, null, 730,
              resolver.getServletPath(), getURL());
      }
    }
  } //End handleSecurityChecks method


  /**
   * A private helper method for dumping a JSP compilation error.
   */
  private void handleCompilerError(String error, String jspName, Request request, Reply reply) 
    throws HTTPException
   {
    // Null error text returns without a reply, and the caller's flow goes on.
    if(error == null)
      return;
    
    StringBuffer buf = new StringBuffer();
    buf.append("<html>\n<head>\n<title>JSP Compilation Failure on " + 
               jspName + "</title>\n</head>\n" );
    buf.append("<body>\n<h1>Error Code 500: Internal Server Error</h1>\n");
    buf.append("<p><strong>The compilation of " + jspName + 
               " in the WAR " + getURL() + " failed.</strong></p><br>\n");
    buf.append("<strong>The compilation generated the following output:</strong>\n");
    buf.append("<pre><code>\n");
    buf.append(error);
    buf.append("\n</code></pre>\n\n<HR>\n\n");
    buf.append("Generated by WAR Runtime" + "\n</body>\n</html>\n");

    reply.setContent(buf.toString());
    reply.setStatus(500);
    // The 500 page is set as the reply content and thrown as HTTPException, which ends the
    // request.
    throw new HTTPException(reply);
   }
  
  final String JSP_PRECOMPILE = "jsp_precompile"; 

  /**
   * Handle the ?jsp_precompile request parameter.
   * A value other than empty, "true" or "false" is reported as an error;
   * otherwise the parameter is ignored.
   */
  private void handleJspPrecompile(Request request, String warPath)
    throws HTTPException
   {
    //Bail if there is no query string
    String queryParams = request.getQueryString();
    if(queryParams == null)
      return;

    //Bail if the jsp_precompile paramter isn't present
    int jspPrecompile = queryParams.indexOf(JSP_PRECOMPILE);
    // This is a plain substring test, so any query text containing the name passes it. The value
    // lookup below decides.
    if(jspPrecompile == -1)
      return;

    //Get the value for jsp_precompile
    String value = null;
    try
     {
      value = ParameterHolder.getValueFromQueryString(queryParams, JSP_PRECOMPILE);
     }
    catch(Exception ex)
     {
      // A query string that cannot be parsed counts as an invalid value.
      value = "invalid";
     }

    // An absent, empty, "true" or "false" value is accepted and otherwise ignored. Any other value
    // is answered with 500.
    if(value != null && !"".equals(value) && !"true".equals(value) && !"false".equals(value))
      handleException(request, 
        500, ResourcesRsrc.getIC(), 769,
        warPath, getURL(), -1, null, null, null);
   }

  /** 
   * A helper method to synch servlet context URLs.
   *
   * @param oMeta The old meta data for this WAR
   * @param nMeta The new meta data for this WAR
   * @param session The current session
   */
  private void synchWarContextPathURLs(AgMetaData oMeta, AgMetaData nMeta, AgiSession session)
   throws AgoServletHandlingException
   {
    if(webappDebug(2))
      dp("AgWarResource.synchWarContextPathURLs(): synching context URLs " + getURL());
    AgURLSyncher.synchServletURLs(this, oMeta, nMeta, session, getURL());
   } //End synchWarContextPathURLs() method


  /** 
   * A brother of handleException(). Handles all errors
   * encountered during the execution of servlet services.
   *
   */
  public void handleError(AgoHttpRequestEvent request, AgoHttpReplyEvent response,
     String servletName, int status, Throwable thr, int messageID, 
     String arg1, String arg2)
   throws ServletException, AgReplyForwardedException
   {
    if(webappDebug(2))
      dp("AgWarResource.handleError(): Entering handleError with exception = " +
           (thr == null ? "None" : thr.getClass().getName()) +
           ", status code = " + status + " in WAR " + getURL());
    if(thr != null && webappDebug(4))
      thr.printStackTrace();

    //Get the status code as a string
    String statusStr = (new Integer(status)).toString();
    String message = null;

    //Get a Locale, and build an error message
    Locale locale = getLocale(request.getRequest());
    AgoRsrcMgr rsrcMgr = ResourcesRsrc.getIC();
    // A negative message ID builds no message text.
    if(messageID >= 0)
      message = rsrcMgr.buildMessage(messageID, locale, arg1, arg2);
    
    //Call the error handler to handle the error
    
    try
     {
      m_errorHandler.handleResourceError(request, response, 
          servletName, statusStr, thr, message, locale);
     }
    catch(AgReplyForwardedException ex)
     {
      // An error page that forwarded the reply has its content completed here before the forward
      // is signalled to the caller.
      try
       {
        response.completeContent();
       }
      catch(IOException ioex)
       {
        ioex.printStackTrace();
       }
      throw ex;
     }


    //Construct and throw a ServletException
    handleWarException(status, ResourcesRsrc.getIC(), messageID, arg1, arg2, locale, thr);
   } // End handleError() method
   
  /**
   * A helper method for building and throwing an AgoServletException
   */
  private void handleWarException(int status, AgoRsrcMgr rsrcMgr, int msgID, 
      String msgArg1, String msgArg2, Locale locale, Throwable thr)
   throws ServletException
   {
    String msg = null;
    if(msgID >= 0)
       msg = rsrcMgr.buildMessage(msgID, locale, msgArg1, msgArg2);
    // The thrown AgoServletException carries the cause, the built message and the HTTP status.
    throw new AgoServletException(thr, msg, status);
   }
   
   /** 
    * A helper function to retrieve the Locale from the request.
    */
   private Locale getLocale(Request request)
    {
     //Return the Locale from the session
     return request.getClient().getSession().getLocale();
    }
   
  /**
    * Returns the name of the class used to create resources of this
    * type. Used when re-creating resources from loaded agents.
    */
  public String getServletResourceClassName()
   {
    return "com.syrorio.srv.resources.AgWarURLResource";
   }
  
  /**
    * Derivatives must implement this to indicate whether they
    * should be loaded & instantiate & inserted into the resource
    * tree etc. Useful to weed out cruft while allowing agents that
    * should be tracked but are not normally active (think
    * looplets) to be in. Derivatives of agents for non-servlet
    * based resources will return true w/ default implementation.
    */
  public boolean isActive(AgMetaData md)
   {
      return true;
   }
  
  /**
   * Get a Map of error handlers for this WAR
   */
  private Map getErrorHandlers(AgMetaData meta)
    {
     Map map = new HashMap(INITIAL_MAP_SIZE);
     if(meta == null)
        return map;
        
     for(AgMetaData child = meta.getFirstChild();
        child != null;
        child = child.getNextMetaData())
     {
      String childType = child.getType();
      if("WarErrorPage".equals(childType))
      {
        String errorCode = (String)child.getProperty("WarErrorCode");
        String exType = (String)child.getProperty("WarExceptionType");
        String location = (String)child.getProperty("WarLocation");
        // Entries with no location, or with neither a status code nor an exception type, are
        // skipped.
        if(location == null || (errorCode == null && exType == null))
          continue; 
        // When both are given, the status code is the key and the exception type is ignored.
        if(errorCode != null)
        {
          if(webappDebug(4))
            dp("AgWarResource.getErrorHandlers(): Adding handler " + location +
               " for HTTP status code " + errorCode);
          map.put(errorCode, location);
        }
        else
        {
          if(webappDebug(4))
            dp("AgWarResource.getErrorHandlers(): Adding handler " + location +
               " for exception " + exType);
          map.put(exType, location);
        }
      }
     } //End for
     return map;
    }

  /**
   * Get a copy of the context URLs listed in the "URL" property of the meta data
   */
  public String[] getURLs(AgMetaData md)
   {
    // If the md is not found, then return the null array indicating trouble
    if(md != null)
     {
      String[] val = md.getStringArrayValue("URL");
      if(val != null)
        val = (String[])val.clone();
      return(val);
     }
    return(null);
   }
  
  /**
    * This method is invoked by the ambry notify API
    * when a PVI Resource is modified. A servlet must
    * react upon the notification as appropriate.
    */
  public  synchronized  void invalidateResource(Serializable param)
   {
    if (webappDebug(2))
        dp("AgWarResource.invalidateResource(): Entering for " + getURL());
    
    // A WAR inside an EAR ignores invalidation here.
    if(!standalone())
     {
      if(webappDebug(4))
        dp("AgWarResource.invalidateResource(): We are not standalone. " +
           "The EAR will invalidate " + getURL());
      return;
     }
    
    // Only an AgWarResourceInvalidator triggers a reload. Any other parameter is ignored.
    if(null != param && param instanceof AgWarResourceInvalidator)
     {
      //Someone other than us deleted or updated us.
      
      AgMetaData oldMeta = m_meta;
      
      // Ensure the resource is not currently initted
      m_initted = false;    
      
      try {
          // Stop errors are only printed, and the reload goes ahead.
          if (m_stateManagementEventType != 3)
          {
              stop();
          }
      } catch(AgoStateManagementException ex){
        if(webappDebug(3))
              ex.printStackTrace();
      }
      
      //Now just renew our information and be done.
      
      AmbryWebbase wb = getWebbase();
      HTTPResource root = (HTTPResource)wb.getRootResource();
      AgiSession session = root.getServer().getSession();
      
      // This could fail if the WAR has been deleted;
      // in that case we assume the WAR's been deleted.
      
      try {
        // The cache is dropped so getContent() re-reads the meta data from the database.
        m_meta = null;
        getContent(session).close();
      } catch(Exception ex){
        //No content could be read, so treat the invalidation as a delete
        if(webappDebug(4))
         {
          ex.printStackTrace();
          dp("AgWarResource.invalidateResource(): Unable to get new " +
          "content from database. Assuming we have been deleted.");
         }
        // If the content can no longer be read, the WAR is treated as deleted and unloaded, not
        // restarted.
        unload(param);
        return;
      }
      
      //Restart the WAR agent
      try {
         // A failed restart is only printed. The WAR stays unavailable until service() or another
         // event starts it.
         start();
      } catch(AgoStateManagementException ex){
        if(webappDebug(3))
            ex.printStackTrace();
      }
     } // End if(WAR resource updated)  
   } // End invalidateResource() method
   

  /**
   * Set the dirty flag for the class loaders that
   * may contain this WAR's classes so that they can
   * be removed by the garbage collector.
   */
  protected void setDirtyLoader()
    {
      try 
      {
        // Any failure while getting the loader is swallowed, and then there is no loader to mark.
        ClassLoader loader = getClassLoader();
        if(loader instanceof AgoJ2EEClassLoader)
        {
          ((AgoJ2EEClassLoader)loader).setDirtyLoader();
        }
        else if(loader instanceof AgoJSPFSClassLoader)
        {
          ((AgoJSPFSClassLoader)loader).setDirtyLoader();
        }
      } catch(Exception ex) { } //if it breaks, no loader
   }

  
  /** 
    * Indicate whether the WAR is running within an EAR file. The method
    * returns true if the meta data for the WAR belongs to a standalone
    * WAR file and false otherwise
    */
  private boolean standalone()
   {
    try
     {
      // standalone() may load the meta data as a side effect. A WAR whose meta data cannot be read
      // is treated as standalone.
      cacheMeta();
      return(m_meta.getProperty(
        "J2EEParentName") == null);
     }
    catch(Exception ex)
     {
      //Trouble. Return true by default
      ex.printStackTrace();
      return(true);
     }
   }
  
  /**
   * Concatenate two pieces of a path, insuring only one '/' character
   * is in between.
   */
  private String concatenatePath(String s1, String s2)
   {
    if(s1 == null || s2 == null)
      throw new IllegalArgumentException();

    // Exactly one '/' ends up between the parts: "/ctx/" with "/login.jsp", or "/ctx" with
    // "login.jsp", both give "/ctx/login.jsp". Null parts throw IllegalArgumentException.
    if((s1.endsWith("/") && !s2.startsWith("/")) ||
       (!s1.endsWith("/") && s2.startsWith("/")))
      return s1 + s2;
    else if(s1.endsWith("/") && s2.startsWith("/"))
      return s1 + s2.substring(1);
    else
      return s1 + "/" + s2;
   }

  /**
   * A message at a given level is logged only when the server's agent debug setting is at least
   * that level.
   */
  protected boolean webappDebug(int level)
   {
    return (getServer().getAgentDebug() >= level);
   }

  /**
   * The server is looked up once through the superclass and then cached.
   */
  public httpd getServer()
  {
     if (m_server == null)
        m_server = super.getServer();

     return m_server;
  }
  
  /**
    * WAR start time.
    */
  private long startTime = 0;

  /**
    * The current state management event type; the WAR starts out stopped.
    */
  private int m_stateManagementEventType = 3;

  public synchronized void startRecursive() throws AgoStateManagementException {
     start();
  }
  
  /**
   * Initialize and start a WAR resource and
   * synch its context URLs with the server.
   *
   */
   public synchronized void start() throws AgoStateManagementException {
    // Check if the resource has the correct state    
    if(m_stateManagementEventType == 1){
      // State 1 is the only value that makes start() a no-op. The shown code writes 0 here on
      // entry, 1 once the start completes, 2 at the start of stop() and 3 at its end.
      return; // The server is already started
    }
    // Set new state
    m_stateManagementEventType = 0;
    
    if(webappDebug(1))
      dp("AgWarResource.start(): Beginning startup of " + getWebappName());
    UserEnvironmentState state = null;    
    try{
        //Get the meta data for the current WAR
        cacheMeta();
        
        //Don't load WAR agents without a deployment version
        String strVer = DeploymentVersion.getDeploymentVersion(m_meta); 
        if(null == strVer) {
            //We don't support this ...
            dp("Attention: " + m_meta.getStringValue("Name") +
               " was deployed in a 3.7.x or 4.0 Beta version of the application server." +
               " This WAR is permanently disabled and must be redeployed if you wish to use it");
            // The return leaves the state at 0 and m_initted false. Later requests to service()
            // are then refused as unavailable instead of retrying the start.
            return;
        }
        
        // Initialize the resource
        initializeResource();
        
    } catch(Exception ex){
        // Meta data loading and resource initialization both fail as one
        // AgoStateManagementException. No servlet, filter or listener has run at this point.
        throw new AgoStateManagementException(ex, "WAR resource initialization failed");
    }
    
    try
     {
      // Servlets, filters and listeners are initialized under the webapp class loader, its
      // java:comp/env meta data and an anonymous login context. The finally block restores all
      // three, whichever step fails.
      state = setUserEnvironment(true); //and push anonymous
      if(state.setupFailed()){
         throw new EnvironmentSetupException(state.getException());
      }  
      // Initialize all servlets
      // Also sets the state of the servlets, which can be:
      // UNINITIALIZED, INITIALIZED or PERMANENTLY UNAVAILABLE.
      // Servlets will be started as appropriate when the
      // resolver runs.
      initServlets();
      // Initialize all filters
      initFilters();
      // Initialize all listeners
      initListeners();
      
      // Start up application
      m_listenerManager.contextInitialized(m_context);
     }
    catch(EnvironmentSetupException ex)
     {
      throw new AgoStateManagementException(ex, "Unable to setup environment for running user code.");
     }
    catch(Exception ex){
      throw new AgoStateManagementException(ex, "Unable to startup WAR, " + getWebappName());
    }
    finally
     {
      restoreUserEnvironment(state);
     }
    
    // Create/update context resources
    try {
        // Context URL resources are created only after the user code has initialized. A failure
        // here leaves servlets and listeners running but reports the start as failed.
        synchWarContextPathURLs(null, m_meta, getServer().getSession());
    } catch(AgoServletHandlingException ex){
        throw new AgoStateManagementException(ex,
          "Unable create the context URL resources for WAR, " + getWebappName());
    }
    
    if(webappDebug(1))
      dp("AgWarResource.start(): Completed startup of " + getWebappName());
    
    // Set new state
    m_stateManagementEventType = 1;
   } //End method start()

  private void removeEmptyDirectories(AgMetaData oMeta, AgiSession session)
    throws AgoServletHandlingException {
    if (webappDebug(2))
      dp("AgWarResource.removeEmptyDirectories(): remove empty directories " + getURL());
    
      String[] oURLs = getURLs(oMeta);
      if(oURLs== null)
        return;
        
        HTTPResource hres = this;
        AmbryWebbase wb = hres.getWebbase();
        AgiServer server = session.getAgiServer();
        AgiDatabase db = server.getDatabase(wb.getDBName());       
        //Try to remove all the directories in the URL path
        //if they're empty because it would confuse the user
        //to see old empty directories lying around.
        //Go from right to left in order to have the directories
        //deleted from the inside out.
        try {
          for(int i = 0; i < oURLs.length;i++) {
            String url = oURLs[i];
            int loc = url.lastIndexOf("/");
            // Parent directories are visited from the innermost outward. "/a/b/c" tries "/a/b",
            // then "/a", and stops before the root.
            while(loc > 0) {
              url = url.substring(0, loc);
              db.deleteDirectoryIfEmpty(url);
              loc = url.lastIndexOf("/");
            }
          }
        } catch(AgoUnrecoverableSystemException x) {
          if(webappDebug(2))
            x.printStackTrace();
        }
  }  

  /**
   * Shutdown and un-init a WAR resource
   */
   public synchronized void stop() throws AgoStateManagementException {
    // Check if the resource has the correct state    
    if(m_stateManagementEventType == 3){
      // Stopping an already stopped WAR is a no-op, so terminate() and repeated stop() calls are
      // harmless.
      return; // The server is shutdown
    }
    
    if(webappDebug(1))
      dp("AgWarResource.stop(): Beginning shutdown of " + getWebappName());
    
    // Set new state
    m_stateManagementEventType = 2;
    UserEnvironmentState state = null;    
    try{
        //Get the meta data for the current WAR
        cacheMeta();
    } catch( Exception ex ){
         // State stays 2 when the meta data cannot be loaded, so service() keeps refusing requests
         // until a later start.
         throw new AgoStateManagementException(ex, "WAR resource shutdown failed");
    }
    
    /*
     * Now de-init the current WAR & tell server to de-init
     * any servlets it may have initted.
     */
    
    m_initted = false;
    
    // Remove context resources
    try {
        // m_initted was cleared just above, before the context URLs are removed. Requests arriving
        // during shutdown see state 2 and are refused, and do not run against a half-destroyed
        // webapp.
        AgiSession session = getServer().getSession();
        synchWarContextPathURLs(m_meta, null, session);
        removeEmptyDirectories(m_meta, session);
    } catch(AgoServletHandlingException ex){
        throw new AgoStateManagementException(ex,
          "Unable remove the context URL resources for WAR, " + getWebappName());
    }  
    
    try{
     state = setUserEnvironment(true); //and push anonymous
     if(state.setupFailed()){
          throw new EnvironmentSetupException(state.getException());
     }  
     
     // De-init all servlets in the class list of this WAR
     destroyServlets();
     // De-init all filters in the class list of this WAR
     destroyFilters();
     
     // Shutdown the ServletContext
     ((AgoServletContext)m_context).shutdownContext();
     // Shutdown the listeners in the class list of this WAR
     
     m_listenerManager.contextDestroyed(m_context);
    }
   catch(EnvironmentSetupException ex){
     // Failures while destroying servlets, filters, the context or listeners are only printed.
     // Shutdown continues so the contents helper, cache and class loader are still released.
     ex.getExceptionParent().printStackTrace();
   }
   catch(Exception ex){
     ex.printStackTrace();
   }
   finally{
     restoreUserEnvironment(state);
   }

    //Flush the contents helper & its contents cache
    if(m_warContentsHelper != null){
       try{
        // The helper is cleared only after a successful close. A close failure aborts stop() with
        // the state still 2.
        m_warContentsHelper.close();
        m_warContentsHelper = null;
       }
       catch(IOException ex)
       {
        throw new AgoStateManagementException(ex, "Unable to close the contents helper");
       }
    }

    flushContentsCache();

    //Flush the cached WAR class loaders
    setDirtyLoader();
      
    // Clearing the meta data, the filesystem flag and the loader forces the next start() to reload
    // all three from the stored agent.
    m_meta               =  null;
    m_runningFromFilesystem = null;
    m_classLoader        =  null;
    
    if(webappDebug(1))
      dp("AgWarResource.stop(): Completed shutdown of " + getWebappName());
    
    // Set new state
    m_stateManagementEventType = 3;    
   }
   
   public synchronized void terminate() throws AgoStateManagementException
   {
       // terminate() is stop() with the same locking and state checks.
       stop();
   }

  /**
   * Rethrow a throwable unchanged, even when it is a checked exception.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
    // Erasure turns the cast to T into a no-op, so the original throwable leaves this method
    // unchanged, checked or not. The declared RuntimeException return is never produced; it only
    // lets callers write "throw rethrow(t)" so the compiler sees the branch end.
    throw (T)thrown;
   }
    
}
