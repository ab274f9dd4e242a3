/*
 * Runs one request through a web application's servlet filters and then serves whatever the
 * resolver has already found as the target. Each doFilter call reads and advances a shared index.
 * The call at index 0 sets up the per-request context, role references and the session's custom
 * policy state. Calls below the filter count hand control to the next filter, which calls back
 * into this same chain. The call at index equal to the count dispatches to a servlet, a cached or
 * extracted static resource, a directory redirect or a generated directory listing, and its
 * finally block writes session and policy state back.
 */
package com.syrorio.srv.busobj;

import com.syrorio.orb.util.AgoCustomPolicyController;
import com.syrorio.orb.util.AgoCustomPolicyStateHolder;
import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.srv.api.AgiLoginContextStack;
import com.syrorio.srv.api.AgiWarContentsHelper;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.jsp.AgoJspFactory;
import com.syrorio.srv.resources.AgCachedResourceHolder;
import com.syrorio.srv.resources.AgContentCache;
import com.syrorio.srv.resources.AgContentCacheEntry;
import com.syrorio.srv.resources.AgServletLockedException;
import com.syrorio.srv.resources.AgWarResolver;
import com.syrorio.srv.resources.AgWarResourceNotFoundException;
import com.syrorio.srv.resources.AgWarServletHolder;
import com.syrorio.srv.security.AgLoginContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.jsp.JspFactory;

public class AgoFilterChain implements javax.servlet.FilterChain
{
   /**
    * Filters run in list order; each element is cast to Filter when its turn comes.
    */
   private List              m_filters        = null;
   /**
    * Cached list size, so a null list gives 0 and the first doFilter call goes straight to
    * dispatch.
    */
   private int               m_numFilters     = 0;
   /**
    * Position in the chain: 0 means per-request setup is still due, a value equal to m_numFilters
    * means dispatch is next, and anything higher means the chain has finished and further calls do
    * nothing.
    */
   private int               m_index          = 0;
   private AgoWebApplication m_webApplication = null;
   /**
    * Holds the already-computed target kind (servlet class, resource, directory, redirect or
    * unresolved) that the final chain step acts on.
    */
   private AgWarResolver     m_resolver       = null;

   //--------------------------------------------------
   // Public methods
   //--------------------------------------------------
   public AgoFilterChain( AgoWebApplication webApp, List filters, AgWarResolver resolver )
   {
      m_filters = filters;
      // A null filter list is treated the same as an empty one.
      m_numFilters = (filters == null) ? 0 : filters.size();
      m_index = 0;
      m_webApplication = webApp;
      m_resolver = resolver;
   }

   /**
    * Runs the next element of the chain, always creating a new request context.
    */
   public void doFilter( ServletRequest request, ServletResponse response ) throws ServletException, IOException
   {
      doFilter( request, response, true );
   }

   /**
    * Runs the next filter in the chain; once all filters have run, serves the
    * resolved target (servlet, resource, directory listing or redirect).
    */
   public void doFilter( ServletRequest request, ServletResponse response, boolean createRequestContext ) throws ServletException, IOException
   {
      // The scope of the AgoHttpRequestContext is a single request/response for an HttpServlet
      if( m_index == 0 )
      {
         // Create the per-request storage for the request and response.
         AgoHttpRequestEvent reqEvent = AgoHttpRequestEvent.getRequestEvent( request );
         AgoHttpReplyEvent   repEvent = AgoHttpReplyEvent.getReplyEvent( response );
         // With createRequestContext false, a context already attached to the request is kept; the
         // caller's context survives only in that case.
         AgoHttpRequestContext   requestContext = reqEvent.getRequestContext( false );
         // The one-argument doFilter always passes true, so a fresh context replaces any existing
         // one at the start of the chain.
         if( requestContext == null || createRequestContext )
         {
            requestContext = new AgoHttpRequestContext( m_webApplication.getServletContext() );
            reqEvent.setRequestContext( requestContext );
         }

         //
         // Set the per-request role references
         //
         AgWarServletHolder holder = null;
         // Only servlet targets have a holder, so role references and the reply's servlet name are
         // set only when the request resolves to a class.
         if( m_resolver.isResolved() && m_resolver.isClass() )
            holder = m_resolver.getServletHolder();

         if( holder != null )
         {
            reqEvent.setRoleRefs( holder.getRoleRefs() );         // Per-servlet role references
            reqEvent.setGlobalRoleRefs( m_webApplication.getGlobalRoleNames() ); // webapp global role references
            repEvent.setServletName( holder.getName() );
         }

         // Make the custom policy state holder available to the custom policy controller.
         AgoHttpSession httpSess = (AgoHttpSession) reqEvent.getSession( false );
         // With no session returned, the policy controller is left untouched for this request.
         if( httpSess != null )
         {
            AgoCustomPolicyController custPolicyController = AgoOrbSingleton.getOrbSingleton().getCustomPolicyController();
            // Installed before any filter or servlet runs; the finally block after dispatch reads
            // the holder back from the controller into the session.
            custPolicyController.setCustomPolicyStateHolder( httpSess.getCustomPolicyStateHolder() );
         }

      }

      // Each filter gets the chain itself as its FilterChain, so a filter that calls
      // chain.doFilter re-enters this method at the next index.
      if( m_index < m_numFilters )
      {
         // Get the next filter in the chain
         Filter filter = (Filter) m_filters.get( m_index );
         if( webappDebug( 2 ) )
            dp( "doFilter(): Running filter " + filter.getClass().getName() );

         // The index is advanced before the filter runs, so the filter's call back into the chain
         // reaches the next element instead of repeating this one.
         m_index++;
         filter.doFilter( request, response, this );
      }
      else if( m_index == m_numFilters )
      {
         // Advanced before dispatch, so a second doFilter call after the last filter matches
         // neither branch and the target is served only once.
         m_index++;

         // try/finally makes the session save and policy write-back happen even when dispatch
         // throws.
         try
         {
            //
            // Service the request. The resolver object should already have the
            // resolution data; all we need to do here is execute.
            //
            if( !m_resolver.isResolved() )
            {
               if( webappDebug( 2 ) )
                  dp( "doFilter(): Finished filter chain. The target resource does not exist" );

               // An unresolved target ends the chain with a not-found exception for the caller to
               // turn into a response.
               throw new AgWarResourceNotFoundException() ;
            }
            else if( m_resolver.isDirectoryRedirectNeeded() )
            {
               // A successful redirect ends the request; a failed one falls through to the same
               // not-found exception.
               if( doDirectoryRedirect( request, response ) )
                  return;

               if( webappDebug( 2 ) )
                  dp( "doFilter(): Finished filter chain. The target resource does not exist" );

               throw new AgWarResourceNotFoundException() ;
            }
            else if( m_resolver.isDirectory() )
            {
               // A false result covers both a failed security check and a write failure; either
               // becomes not-found.
               if( doDirectoryListing( request, response ) )
                  return;

               if( webappDebug( 2 ) )
                  dp( "doFilter(): Finished filter chain. Unable to generate directory list" );

               throw new AgWarResourceNotFoundException() ;
            }
            else if( m_resolver.isClass() )
            {
               if( webappDebug( 2 ) )
                  dp( "doFilter(): Finished filter chain. Running servlet " + m_resolver.getClassName() );

               doServlet( request, response );
            }
            else if( m_resolver.isResource() )
            {
               if( webappDebug( 2 ) )
                  dp( "doFilter(): Finished filter chain. Running resource " + m_resolver.getResourceName() );

               doResource( request, response );
            }
            else
            {
               // Reached only if the resolver reports resolved but matches none of the kinds
               // checked above.
               throw new IllegalStateException();
            }

         }
         finally
         {
            AgoWarServletContext warContext = (AgoWarServletContext) m_webApplication.getServletContext();
            AgoHttpRequestEvent reqEvent = AgoHttpRequestEvent.getRequestEvent( request );
            AgoHttpSession httpSess = (AgoHttpSession) reqEvent.getSession( false );
            if( httpSess != null )
            {
               // Only recoverable applications passivate and save the session after each request.
               if( warContext.isRecoverableApplication() )
                  warContext.passivateAndSaveSession( httpSess );   // de-activate, and save most recently used session

               AgoCustomPolicyController custPolicyController = AgoOrbSingleton.getOrbSingleton().getCustomPolicyController();
               AgoCustomPolicyStateHolder stateHolder = httpSess.getCustomPolicyStateHolder();
               // The controller is given the session's current holder and may return a different
               // one; storing the result back keeps policy state changed during the request.
               stateHolder = custPolicyController.getCustomPolicyStateHolder( stateHolder );
               httpSess.setCustomPolicyStateHolder( stateHolder );
            }
         }
      }
   }

   //--------------------------------------------------
   // Private methods
   //--------------------------------------------------
   private void doServlet( ServletRequest request, ServletResponse response ) throws ServletException, IOException
   {
      // Set when the shared instance is locked; the request then gets a private instance that is
      // initialized here, destroyed in the finally block and never stored in the holder.
      boolean localServletInstance = false;

      // Installs a default JSP factory the first time none is registered.
      if( JspFactory.getDefaultFactory() == null )
         JspFactory.setDefaultFactory( new AgoJspFactory() );

      AgWarServletHolder holder = m_resolver.getServletHolder();
      String className = m_resolver.getClassName();

      if( !holder.isAvailable() )
      {
         if( webappDebug( 2 ) )
            dp( "doServlet(): Servlet, " + className + ", in " + getWebappName() + ", is currently unavailable." );

         // The message is built in the client's session locale from the servlet and application
         // names.
         throw new UnavailableException( makeMsg( request, 0, holder.getName(), getWebappName() ) );
      }

      //
      // We'll grab a servlet from the holder, and if not, make one.
      //
      Servlet servlet = null;
      httpd server = m_webApplication.getServer();
      boolean pushedLoginContext = false;
      try
      {
         // If the servlet is "locked", fall back to instantiating a new one.
         try{ servlet = holder.getServlet(); }
         catch( AgServletLockedException lockex )
         {
            // A locked holder is treated like an empty one, except that the new instance stays
            // local to this request.
            servlet = null;
            localServletInstance = true;

            if( webappDebug( 4 ) )
               dp( "doServlet(): Servlet " + className + " is locked (busy). Instantiating a new one from from " + getWebappName() );
         }
         // Null here means either the servlet was locked or the holder had no instance yet.
         if( servlet == null )
         {
            if( webappDebug( 4 ) )
               dp( "doServlet(): Servlet cache MISS on " + className + ", newing up one from " + getWebappName() );

            try
            {
               ClassLoader cl = ((AgoWarServletContext)m_webApplication.getServletContext()).getClassLoader();
               Class cls = cl.loadClass( className );
               if( localServletInstance )
               {
                  // A private instance is created without taking the holder lock, so a busy shared
                  // servlet does not block this request.
                  servlet = (Servlet) cls.newInstance();
               }
               else
               {
                  synchronized (holder)
                  {
                     // Re-read under the holder lock so that two requests that both missed create
                     // only one shared instance.
                     servlet = holder.getServlet();
                     if( servlet == null )
                     {
                        servlet = (Servlet) cls.newInstance();
                        holder.setServlet( servlet );
                     }
                  }
               }
            }
            catch( Exception ex )
            {
               ex.printStackTrace();
               // Any class-loading or instantiation failure is reported as a ServletException that
               // keeps the cause.
               throw new ServletException( makeMsg( request, 1, className, getWebappName() ), ex );
            }
         }
         else if( webappDebug( 4 ) )
         {
            dp( "doServlet(): Servlet cache HIT on " + className + " in " + getWebappName() );
         }

         //
         // Get the servlet config object for init().
         //
         AgoServletConfig config = null;
         // The config is created once per holder, checked again under the lock as with the
         // servlet; private instances share it.
         if( (config = holder.getServletConfig()) == null )
         {
            synchronized (holder)
            {
               if( (config = holder.getServletConfig()) == null )
               {
                  String servletName = holder.getName();
                  String[] initParams = holder.getInitParams();

                  config = new AgoServletConfig( servletName, m_webApplication.getServletContext(), initParams );
                  holder.setServletConfig( config );
               }
            }
         }

         //
         // Set up any run-as identity.
         //
         Principal runAsPrincipal = holder.getRunAsIdentity();
         if( runAsPrincipal != null )
         {
            // The asserted login context for the run-as principal is pushed onto the server's
            // stack for the service call; pushedLoginContext makes the finally block pop only what
            // was pushed here.
            AgiLoginContextStack ctxtStack = server.getLoginContextStack();
            try
            {
               AgLoginContext lc = server.getUserManager().getAssertedLoginContext( runAsPrincipal.getName() );
               ctxtStack.pushCurrentLoginContext( lc );
               pushedLoginContext = true;
            }
            catch( LoginException ex )
            {
               // A failed run-as login stops the request before init or service is called.
               throw new ServletException( "XXX - Login of run-as identity user, " + runAsPrincipal.getName() + ", failed.", ex );
            }
         }

         //
         // Get my servlet running.
         //
         if( localServletInstance || !holder.servletInitialized() )
         {
            // A private instance is initialized on every use; the shared one only once.
            if( localServletInstance )
            {
               if( webappDebug( 1 ) )
                  dp( "doServlet(): Calling init() on servlet " + className );

               servlet.init( config );
            }
            else
            {
               synchronized (holder)
               {
                  // The initialized flag is set only after init returns, so an init that throws
                  // leaves the flag clear and the next request tries again.
                  if( !holder.servletInitialized() )
                  {
                     if( webappDebug( 1 ) )
                        dp( "doServlet(): Calling init() on servlet " + className + " in " + getWebappName() );

                     servlet.init( config );
                     holder.setInitialized( true );
                  }
               }
            }
         }

         if( webappDebug( 1 ) )
            dp( "doServlet(): Calling service() on servlet " + className + " in " + getWebappName() );

         try
         {
            // ServletException and IOException pass through unchanged; any other exception, such
            // as a runtime exception, is wrapped in a ServletException.
            servlet.service( request, response );
         }
         catch( ServletException ex )
         {
            throw ex;
         }
         catch( IOException ex )
         {
            throw ex;
         }
         catch( Exception ex )
         {
            throw new ServletException( ex );
         }
      }
      finally
      {
         // Only private instances are destroyed; the shared servlet stays in the holder for later
         // requests.
         if( localServletInstance && servlet != null )
         {
            if( webappDebug( 1 ) )
               dp( "doServlet(): Calling destroy() on servlet " + className + " in " + getWebappName() );

            servlet.destroy();
         }

         if( pushedLoginContext )
         {
            AgiLoginContextStack ctxtStack = server.getLoginContextStack();
            ctxtStack.popCurrentLoginContext();
         }

         // Both shared and private instances are handed back to the holder after use.
         if( holder != null && servlet != null )
         {
            holder.releaseServlet( servlet );
         }
      }
   }

   /**
    * Serves a static resource: answers a conditional GET with 304, otherwise streams the content
    * from the resource cache or, on a miss, from the WAR contents, which then fills the cache.
    */
   private void doResource( ServletRequest request, ServletResponse response ) throws ServletException, IOException
   {
      //
      // Get the stream associated with the resource. First check the cache, then
      // fall back to the WAR contents.
      //
      String resourceName = m_resolver.getResourceName();
      // When files are on disk, the later of deploy time and file time is used, e.g. deployed at
      // 1000 ms and file changed at 5000 ms gives 5000 for both the 304 check and Last-Modified.
      long deployedTime = ((AgoWarServletContext)m_webApplication.getServletContext()).getDeployedTime();
      File resourceFile = null;
      if( runningFromFilesystem() )
      {
         resourceFile = new File( m_webApplication.getWarFilesystemHelper().getBaseDir(), resourceName );
         deployedTime = Math.max( deployedTime, resourceFile.lastModified() );
      }
      if( webappDebug( 3 ) )
         dp( "doResource(): Entering for " + resourceName );

      AgoHttpRequestEvent reqEvent = AgoHttpRequestEvent.getRequestEvent( request );
      InputStream in = null;
      int contentLength = -1;

      //
      // If the resource has not been modified since the client previously
      // fetched it, we return 304 (Not Modified). It should be noted that
      // the deployment time is only good for to the nearest second. So we
      // mask off the resource time in the request, allowing for the deployTime
      // to be "newer", even if it is less by a second.
      //
      if( !isResourceModifiedSinceLastRequest( reqEvent.getRequest(), deployedTime ) &&
           response instanceof javax.servlet.http.HttpServletResponse )
      {
         ((javax.servlet.http.HttpServletResponse)response).setStatus( javax.servlet.http.HttpServletResponse.SC_NOT_MODIFIED );
         // Only the 304 status is set; no content type, length or body is written.
         return;
      }

      //
      // We start with the AgWarResourceCache. If the resource is not cached,
      // we extract data from the WAR, and put in the the cache. Then we
      // write out the cached data.
      //
      AgCachedResourceHolder resHolder = null;
      AgContentCacheEntry cacheEntry = null;

      // When files are on disk, a file newer than the cached copy's recorded time forces a miss so
      // edits are served without redeploying.
      resHolder = m_webApplication.getWarResourceCache().get( resourceName );
      if( runningFromFilesystem() )
      {
         // If we have the web application files available in the filesystem,
         // check the file's modification date to see if the cache needs to
         // be refreshed.
         if( resHolder != null && resourceFile.lastModified() > resHolder.getModifiedTime() )
            resHolder = null;    // Enforce a cache miss.
      }

      if( resHolder != null )
      {
         try
         {
            // A null entry leaves the input stream null, so the miss path below reloads the
            // resource.
            cacheEntry = resHolder.getCacheEntry();
            if( cacheEntry != null )
            {
               in = cacheEntry.getContents();
               // Length comes from the holder, not the stream, and feeds the Content-Length header
               // below.
               contentLength = resHolder.getContentLength();

               // Mark the entry as having been used.
               cacheEntry.useEntry();

               if( webappDebug( 4 ) )
                  dp( "doResource(): Resource cache HIT for " + resourceName + " in " + getWebappName() );
            }
         }
         catch( IOException ioex )
         {
            // Failure loading from backing store.
            // Remove entry from cache and then attempt
            // to load resource directly.
            m_webApplication.getWarResourceCache().remove( resourceName );
         }
      }

      // On a miss the whole resource is read into a byte buffer and the original stream is closed,
      // so it is served from memory either way.
      if( in == null )
      {
         if( webappDebug( 4 ) )
            dp( "doResource(): Resource cache MISS for " + resourceName + " in " + getWebappName() );

         // Handle cache miss and load resource from the WAR contents
         in = m_webApplication.getWarContentsHelper().getResourceAsStream( resourceName );
         // A resource the resolver found but the WAR cannot open is reported as a
         // ServletException.
         if( in == null )
            throw new ServletException( makeMsg( request, 2, resourceName, getWebappName() ) );

         AgByteBuffer buf = new AgByteBuffer( in );
         in.close();
         ByteBufferInputStream bbin = new ByteBufferInputStream( buf );

         // Hand-off storage of resource content to cache
         AgContentCache cacheMgr = m_webApplication.getWarResourceCache().getContentCache();
         // Outside the filesystem case the recorded time stays 0, and the newer-file check above
         // is never applied to such entries.
         long cachedTime = 0;
         if( runningFromFilesystem() )
            cachedTime = resourceFile.lastModified();
         resHolder = new AgCachedResourceHolder( cacheMgr, buf, cachedTime );
         // The holder decides whether the content was actually cached; the buffer is served even
         // when it was not stored.
         if( resHolder.isCached() )
            m_webApplication.getWarResourceCache().put( resourceName, resHolder );
         in = bbin;
         contentLength = buf.size();
      }

      //
      // Set the content type and length.
      //
      String ext         = AgWarResolver.getExtensionFromPath( resourceName );
      // The MIME type is looked up by extension; an unknown extension falls back to
      // application/octet-stream.
      String contentType = m_webApplication.getServletContext().getMimeType( ext );
      if( contentType == null )
         response.setContentType( "application/octet-stream" );
      else
         response.setContentType( contentType );

      // A length of 0 or the initial -1 leaves Content-Length unset.
      if( contentLength > 0 )
         response.setContentLength( contentLength );

      //
      // Set the deployment Last Modified time. This will allow us to compare
      // a returning If-Modified-Since request header with this and know
      // whether or not to resend the file.
      //
      if( response instanceof javax.servlet.http.HttpServletResponse )
         ((javax.servlet.http.HttpServletResponse)response).setDateHeader( "Last-Modified", deployedTime );

      if( webappDebug( 1 ) )
         dp( "doResource(): Returning resource " + resourceName );

      AgoHttpReplyEvent.getReplyEvent( response );
      ServletOutputStream out = null;
      PrintWriter writer = null;
      try
      {
         // The servlet API throws IllegalStateException here when a writer has already been
         // obtained for this response.
         out = response.getOutputStream();
      }
      catch( java.lang.IllegalStateException ex )
      {
         // If this is a character-based stream (ie: of "text" type), fall over to getWriter() semantics.
         if( contentType == null || contentType.startsWith( "text" ) )
            writer = response.getWriter();
         else
            throw ex;
      }

      if( out != null )
      {
         StreamHelper.copyOut( in, out );
      }
      else if( writer != null )
      {
         // The reader decodes with the platform default charset.
         InputStreamReader isr = new InputStreamReader( in );
         StreamHelper.copyOut( isr, writer );
      }
   }

   /**
    * Redirects a directory request to the same path with a trailing slash, keeping any query
    * string, e.g. /app/docs?x=1 becomes /app/docs/?x=1; returns false on failure so the caller
    * reports not-found.
    */
   private boolean doDirectoryRedirect( ServletRequest request, ServletResponse response )
   {
      javax.servlet.http.HttpServletRequest  httpRequest  = (javax.servlet.http.HttpServletRequest) request;
      javax.servlet.http.HttpServletResponse httpResponse = (javax.servlet.http.HttpServletResponse) response;
      String queryString = httpRequest.getQueryString();
      if( queryString == null )
         queryString = "";
      else
         queryString = "?" + queryString;

      AgoHttpRequestEvent reqEvent = AgoHttpRequestEvent.getRequestEvent( request );
      URL url = null;
      try
      {
         // Construct and encode the redirect URL (takes care of session ID encoding, etc)
         // Note that we explicitly add a forward slash at the end of the URI, since
         // the URI points to a directory.
         url = new URL( reqEvent.getDatabaseURL(), httpRequest.getRequestURI() + "/" + queryString );
      }
      catch( MalformedURLException ex )
      {
         if( webappDebug( 1 ) )
            ex.printStackTrace();

         return false;
      }
      // Encoding may add the session ID to the URL.
      final String encodedURL = httpResponse.encodeRedirectURL( url.toExternalForm() );

      if( webappDebug( 2 ) )
         dp( "doDirectoryRedirect(): Redirecting to " + encodedURL );

      try{ httpResponse.sendRedirect( encodedURL ); }
      catch( IOException ex )
      {
         if( webappDebug( 1 ) )
            ex.printStackTrace();

         return false;
      }

      return true;
   }

   //------------------------------------------------------------------------------
   // AgoFilterChain.doDirectoryListing
   //------------------------------------------------------------------------------
   private boolean doDirectoryListing( ServletRequest request, ServletResponse response )
   {
      // Access is checked against the server's directory-list resource; a refused check returns
      // false and the caller reports not-found.
      Request req = AgoHttpRequestEvent.getRequestEvent( request ).getRequest();
      try{ m_webApplication.getServer().getDirectoryListResource().checkSecurityHttp( req, 1 ); }
      catch( HTTPException ex ) { return false; }

      // The listing needs the context path, which only an HTTP request provides.
      if( !(request instanceof javax.servlet.http.HttpServletRequest) )
         return false;

      //
      // Generate the directory listing and return...
      //
      String dirName = m_resolver.getDirectoryName();
      String contextPath = ((javax.servlet.http.HttpServletRequest)request).getContextPath();
      StringBuffer buf = new StringBuffer();

      buf.append( "<html>\n" +
                  "<head>\n" +
                  "<title>Directory listing for /" + dirName + "</title>\n" +
                  "</head>\n" );

      buf.append( "<body><table width=\"90%\" cellspacing=\"1\" cellpadding=\"5\" align=\"center\">\n" );
      buf.append( "<tr><td colspan=\"3\"><font size=\"+2\">\n" );
      buf.append( "<strong>Directory listing for /" + dirName + "</strong>\n" +
                  "</font></td></tr>\n" );

      // The root listing has no parent, so no Up link is added.
      if( !"".equals( dirName ) )
      {
         // The trailing slash is dropped before searching, e.g. "a/b/" searches "a/b", finds index
         // 1 and gives parent "a/"; "a/" finds nothing and gives parent "", the root.
         int slash = dirName.substring( 0, dirName.length()-1 ).lastIndexOf( "/" );
         String parent;
         if( slash == -1 )
            parent = "";
         else
            parent = dirName.substring( 0, slash ) + "/";

         buf.append( "<tr><td colspan=\"3\" bgcolor=\"#ffffff\">\n" );
         buf.append( "<a href=\"" + contextPath + parent + "\"> Up To /" + parent + "</a>\n" );
         buf.append( "</tr></td>" );
      }

      buf.append( "<tr bgcolor=\"#cccccc\">\n" );
      buf.append( "<td align=\"left\"><font size=\"+1\"><strong>Filename</strong></font></td>\n" );
      buf.append( "</tr>\n" );

      AgiWarContentsHelper contentsHelper = m_webApplication.getWarContentsHelper();
      // Entries come back as absolute paths, e.g. "/a/c.txt" or "/a/b/".
      Set paths = contentsHelper.getResourcePaths( "/" + dirName ); // contentsHelper needs absolute path
      if( paths != null )
      {
         String displayEntry, entry;
         Iterator itr = paths.iterator();
         while( itr.hasNext() )
         {
            entry = (String) itr.next();

            // We never show the contents of the WEB-INF directory...
            if( entry.startsWith( "/WEB-INF" ) )
               continue;

            buf.append( "<tr><td bgcolor=\"eeeeee\">\n" );

            //
            // Strip out just the base name from the entry for display.
            //
            int slash = entry.substring( 0, entry.length()-1 ).lastIndexOf( "/" );
            displayEntry = entry;
            if( slash > -1 )
               displayEntry = entry.substring( slash + 1 );

            buf.append( "<a href=\"" + contextPath + entry + "\">" + displayEntry + "</a>\n" );
            buf.append( "</tr></td>\n" );
         }
      }

      buf.append( "<tr><td colspan=\"3\" bgcolor=\"#cccccc\">\n" );
      buf.append( "Novell exteNd Application Server 5.0\n" );
      buf.append( "</td></tr>\n" );
      buf.append( "</table>" );
      buf.append( "</body>\n" +
                  "</html>\n" );

      //
      // Send it back
      //
      response.setContentType( "text/html; charset=ISO-8859-1" );
      try
      {
         // Status 200 is set after the body is written; a write failure returns false.
         PrintWriter writer = response.getWriter();
         writer.write( buf.toString() );
         ((javax.servlet.http.HttpServletResponse) response).setStatus( javax.servlet.http.HttpServletResponse.SC_OK );
      }
      catch( IOException ex )
      {
         ex.printStackTrace();
         return false;
      }

      return true;
   }

   //------------------------------------------------------------------------------
   // AgoFilterChain.isResourceModifiedSinceLastRequest
   //------------------------------------------------------------------------------
   private boolean isResourceModifiedSinceLastRequest( Request request, long deployTime )
   {
      // A negative value means the request carried no If-Modified-Since header, so the resource
      // counts as modified and is sent.
      long requestIfModSince = request.getIfModifiedSince();
      if( requestIfModSince >= 0 )
         // If the deployment date of the resource is later than the If-Modified-Since date,
         // (masked off to nearest sec), we know the resource has been modified.
         // A deployment date of zero (0) never counts as modified here.
         return deployTime > 0 && (deployTime/1000L*1000L) > requestIfModSince;
      else
         return true;
   }

   //------------------------------------------------------------------------------
   // AgoFilterChain.runningFromFilesystem()
   //------------------------------------------------------------------------------
   /**
    * Returns true when the web application's files are available in the filesystem.
    */
   private boolean runningFromFilesystem()
   {
      // A non-null filesystem helper is what enables file-time checks and file-based cache
      // invalidation in doResource.
      return m_webApplication.getWarFilesystemHelper() != null;
   }

   //------------------------------------------------------------------------------
   // AgoFilterChain.makeMsg
   //------------------------------------------------------------------------------
   private static String makeMsg( ServletRequest request, int errorCode, String arg1, String arg2 )
   {
      AgoHttpRequestEvent reqEvent = AgoHttpRequestEvent.getRequestEvent( request );
      // The message is localized for the client session's locale; the code and two arguments
      // select and fill the text.
      java.util.Locale locale = reqEvent.getRequest().getClient().getSession().getLocale();
      return BusobjRsrc.getIC().buildMessage( errorCode, locale, arg1, arg2 );
   }

   //------------------------------------------------------------------------------
   // AgoFilterChain.getWebappName
   //------------------------------------------------------------------------------
   private String getWebappName()
   {
      return m_webApplication.getWebappName();
   }

   //------------------------------------------------------------------------------
   // AgoFilterChain.webappDebug
   //------------------------------------------------------------------------------
   private boolean webappDebug( int level )
   {
      // Higher levels produce more output; each call reads the server's current setting, so a
      // change applies to the next check.
      return m_webApplication.getServer().getAgentDebug() >= level;
   }

   //------------------------------------------------------------------------------
   // AgoFilterChain.dp
   //------------------------------------------------------------------------------
   private void dp( String string )
   {
      // Output goes to standard out, prefixed with the class name and then the method name that
      // the caller includes.
      System.out.println( "AgoFilterChain." + string );
   }
}
