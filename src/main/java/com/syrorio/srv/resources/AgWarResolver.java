package com.syrorio.srv.resources;

import com.syrorio.srv.api.AgiWarContentsHelper;
import com.syrorio.srv.busobj.AgoWarResourceRequestDispatcher;
import com.syrorio.srv.busobj.AgoWarServletContext;
import com.syrorio.srv.busobj.AgoWarServletRequestDispatcher;
import com.syrorio.srv.busobj.AgoWebApplication;

import javax.servlet.RequestDispatcher;

/**
 * The AgWarResolver class provides a single place for all resolution
 * of a URL into either a servlet, a resource or a directory of a
 * web application.
 */

public class AgWarResolver
  implements ResourceLocker {

  //
  // Private member variables -
  //

  /**
   * Will be set to true if a servlet class or resource was found
   * on the path
   */
  private boolean m_resolvable = false;

  /**
   * Reference to the Web application to which we are bound
   */
  private AgoWebApplication  m_webApplication = null;

  /**
   * Reference to the resource that we are working on.
   */
  private AgWarResource m_resource = null;

  /**
   * Reference to a class loader to be used in loading classes
   */
  private ClassLoader m_classLoader = null;

  /**
   * Holder of the servlet the path resolved to.
   */
  private AgWarServletHolder m_servletHolder = null;

  /**
   * For "Named Dispatchers" in the RequestDispatcher -- if this
   * is set at instantiation, the resolver will search for and look
   * only for the specified servlet class.
   */
  private String m_namedServletClass = null;

  /**
   * Will contain the name of the servlet class if a class
   * mapping is found on the filter path
   */
  private String m_className = null;

  /**
   * Will contain the name of the resource if a resource
   * is found on the filter path
   */
  private String m_resourceName = null;

  /**
   * Will contian the name of the directory if a directory is found
   * on the filter path.
   */
  private String m_directoryName = null;

  /**
   * Will contain the extension if a resource or servlet
   * class is found
   */
  private String m_extension = null;

  /**
   * This will contain the value of the internal path as derived during get path mapped servlet
   */
  private String m_internalPath = null;

  /**
   * This will contain the compiler errors if the compile fails.
   */
  private String m_compilerError = null;

  /**
   * The URI path that was passed in to resolve -- with the query
   * and any ; parameters stripped.
   */
  private String m_uriPath = null;

  /**
   * If a servlet class, resource or directory is found, its path
   * will be set into this field.
   */
  private String m_servletPath = null;

  /**
   * Path info following the servlet path; null if there is none.
   */
  private String m_pathInfo = null;

  /**
   * Set to true if the calling method was service()
   */
  private boolean m_calledFromService = false;

  /**
   * Set when a directory was requested without a trailing slash
   */
  private boolean m_needsDirectoryRedirect = false;


  ///////////////////////////////////////////////////////////////////
  // CONSTRUCTORS ///////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////

  /**
   * Constructor for resolution within a web application.
   *
   * @param resource AgWarResource - reference to the resource that holds this web app
   * @param webApplication AgoWebApplication - reference to the web application
   * that this resolver is working for
   * @param uriPath String - The path to resolve
   * @param calledFromService boolean - true if this path resolution is for service()
   */
  public AgWarResolver(AgWarResource resource,
                       AgoWebApplication webApplication,
                       String uriPath,
                       boolean calledFromService)
  {
    //
    // Set private variables
    //
    m_resource = resource;
    m_webApplication = webApplication;
    // A null path is treated as empty. resolve() then maps it to the application root and asks for
    // a redirect.
    if (uriPath == null)
      m_uriPath = "";
    else
      m_uriPath = uriPath;
    m_calledFromService = calledFromService;

    //
    // Do the resolve -
    //
    try
    {
      // The class loader must be set before resolve(), because the loop and the compiler use it.
      // Any exception here leaves the resolver unresolved rather than propagating.
      m_classLoader = resource.getClassLoader();
      resolve();
    }
    catch (Exception ex)
    {
      if (webappDebug(3))
      {
        ex.printStackTrace();
      }
      m_resolvable = false;
    }
  }

  /**
   * Constructor for named dispatchers
   *
   * @param resource AgWarResource - reference to the resource that holds this web app
   * @param webApplication AgoWebApplication - reference to the web application
   * that this resolver is working for
   * @param namedServletClass - The servlet class to retrieve
   */
  public AgWarResolver(AgWarResource resource,
                         AgoWebApplication webApplication,
                         String namedServletClass)
  {
    //
    // Set private variables
    //
    m_resource = resource;
    m_webApplication = webApplication;
    // "/" makes the resolve loop run exactly once. lastIndexOf('/') is 0, so the first pass is
    // also the last, and the named class is looked up directly.
    m_uriPath = "/";
    m_namedServletClass = namedServletClass;
    m_calledFromService = false;
    try
    {
      m_classLoader = resource.getClassLoader();
      resolve();
    }
    catch (Exception ex)
    {
      if (webappDebug(3))
      {
        ex.printStackTrace();
      }
      m_resolvable = false;
    }
  }


  ///////////////////////////////////////////////////////////////////
  // PUBLIC INTERFACE ///////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////


  /**
   * Returns true if a servlet class, resource or directory was found at the
   * specified path.  If this is true, you can use getClassName(),
   * getResourceName() and getResourceExtension() to return what was found.
   *
   * @return boolean true if resolvable; false otherwise
   */
  public boolean isResolved()
  {
    return m_resolvable;
  }

  /**
   * Returns true if a JSP compiler error occurred.
   *
   * @return boolean true if compiler error; false otherwise
   */
  public boolean hasCompilerError()
  {
    // A compiler error only counts when a filesystem helper exists, because only that helper
    // compiles JSPs.
    if (m_webApplication.getWarFilesystemHelper() != null
        && m_compilerError != null)
    {
      return true;
    }
    return false;
  }

  /**
   * if hasCompilerError() is true, returns the compiler errors.
   * Otherwise, returns null
   *
   * @return String The compiler Errors
   */
  public String getCompilerError()
  {
    return m_compilerError;
  }

  /**
   * Returns true if the resolved was a servlet class; false if it was
   * a resource name.
   *
   * @return boolean true if class; false if resource
   */
  public boolean isClass()
  {
    if (m_resolvable && m_className != null)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns true if the resolved was a resource name -- false if it was a
   * class name;
   *
   * @return boolean true if resource; false if class
   */
  public boolean isResource()
  {
    if (m_resolvable && m_resourceName != null)
    {
      return true;
    }
    return false;
  }

  public boolean isDirectory()
  {
    if (m_resolvable && m_directoryName != null)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns the full class name of the servlet class, or null
   * if no servlet class exists at this path.
   *
   * @return String className if it was a servlet class; null if none found
   * at this path.
   */
  public String getClassName()
  {
    if (!m_resolvable)
      return null;

    return m_className;
  }

  /**
   * Returns the full URL of the resource name, or null if no resource name
   * exists at this path.
   *
   * @return String resourceName if it was a resource; null if none found at
   * this path.
   */
  public String getResourceName()
  {
    if (!m_resolvable)
      return null;

    return m_resourceName;
  }

  /**
   * Returns the full URL of the directory name, or null if no directory name
   * exists at this path.
   *
   * @return String directoryName if it was a directory; null if none found at
   * this path.
   */
  public String getDirectoryName()
  {
    if (!m_resolvable)
      return null;

    return m_directoryName;
  }

  /**
   * Returns the lowercased extension for the resolved path.
   *
   * If the extension is non-zero length, it is guaranteed to have a leading
   * dot attached.
   *
   * @return String extension of the resource; blank if no extension; null if
   * not resolved
   */
  public String getResourceExtension()
  {
    if (!m_resolvable)
      return null;

    return m_extension;
  }


  /**
   * Return the URI path passed to resolve() minus the query and
   * any ; parameters.
   *
   * @return String - URI path, with all elements stripped
   */
  public String getURIPath()
  {
    if (!m_resolvable)
      return null;

    return m_uriPath;
  }

  /**
   * Return the servletPath reflecting the path that mapped to the servlet.
   *
   * @return String - servletPath
   */
  public String getServletPath()
  {
    if (!m_resolvable)
      return null;

    return m_servletPath;
  }

  /**
   * Return the PathInfo in the request.
   *
   * @return String - pathInfo
   */
  public String getPathInfo()
  {
    if (!m_resolvable)
      return null;

    return m_pathInfo;
  }

  /**
   * Returns the holder of the resolved servlet.
   *
   * @return AgWarServletHolder - the servlet holder; null if the path maps
   * to a resource.
   */
  public AgWarServletHolder getServletHolder()
  {
    if (!m_resolvable)
      return null;

    return m_servletHolder;
  }


  /**
   * Returns a request dispatcher (servlet or resource) for this resolved
   * path.
   *
   * @param uriPath String - the passed-in URI path to mesh with this resolver
   * @return RequestDispatcher implementation used to forward or include the
   * resolvable to/in any response; null if it is neither servlet nor resource.
   */
  public RequestDispatcher getRequestDispatcher(String uriPath)
  {
    if (!m_resolvable)
      return null;

    if (isClass())
      return new AgoWarServletRequestDispatcher(m_webApplication, uriPath,
                                                m_servletPath, m_pathInfo,
                                                this,
                                                (m_namedServletClass != null));
    else if (isResource())
      return new AgoWarResourceRequestDispatcher(m_webApplication, this,
                                                 (m_namedServletClass != null));

    return null;
  }

  /**
   * True if a directory was requested without a trailing slash
   */
  public boolean isDirectoryRedirectNeeded()
  {
    return m_needsDirectoryRedirect;
  }


  ///////////////////////////////////////////////////////////////////
  // PRIVATE /////// ////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////


/**
 * Resolve the URL to see whether a servlet class or a resource exists
 */
synchronized private void resolve()
{
  // WEB-INF content is never served to a direct service() request. Forwards and includes are still
  // allowed in.
  if(m_calledFromService && m_uriPath.startsWith("/WEB-INF"))
  {
    if(webappDebug(1)) { dp("resolve(): Request for resource in /WEB-INF rejected"); }
    m_resolvable = false;
    return;
  }

  // The query is cut before ';' parameters. For example, "/a;x=1?y=2" becomes "/a;x=1" and then
  // "/a".
  int qmark = m_uriPath.indexOf("?");
  if(qmark > -1)
  {
    m_uriPath = m_uriPath.substring(0, qmark);
  }

  int semi = m_uriPath.indexOf(";");
  if(semi > -1)
  {
    m_uriPath = m_uriPath.substring(0, semi);
  }

  String proposedServletPath = m_uriPath;


  // An empty path addresses the application root.
  if("".equals(proposedServletPath))
  {
    m_directoryName = "";
    m_servletPath = "";
    m_needsDirectoryRedirect = true;
    m_resolvable = true;
    return;
  }

  // Get the extension of the original passed-in path
  String ext = AgWarResolver.getExtensionFromPath(proposedServletPath);

  AgiWarContentsHelper contentsHelper = m_webApplication.getWarContentsHelper();

  boolean lastPass = false;
  boolean firstPass = true;

  // Each pass tries the current prefix and then drops its last segment. For example, "/a/b/c" is
  // tried, then "/a/b", then "/a", and an empty prefix ends the loop.
  while (!proposedServletPath.equals(""))
  {
    if (webappDebug(3)) { dp("proposedServletPath is "+proposedServletPath);}

    // A single leading slash marks the last pass, as in "/a" or "/". Extension, resource and
    // default matches are only tried then.
    if(proposedServletPath.lastIndexOf('/') == 0)
    {
      lastPass = true;
    }

    String proposedResourceName = null;
    String proposedClassName = null;
    AgWarServletHolder holder = null;

    // Lock over here. Only one jsp gets compiled at a time.
    // This avoids multiple compile calls for the same jsp
    AgWarFilesystemHelper fsHelper = m_webApplication.getWarFilesystemHelper();
    // Only .jsp paths are compiled, and not for named dispatch or direct WEB-INF requests.
    // Compiling first means the class can be found by the mapping steps below.
    if (fsHelper != null
        && !(m_calledFromService && proposedServletPath.startsWith("/WEB-INF"))
        && m_namedServletClass == null
        && proposedServletPath.endsWith(".jsp"))
    {
        // Holding the helper's monitor lets only one compile run at a time for this application.
        synchronized (fsHelper)
        {
          int result = 0;
          try
          {
            result = fsHelper.compile(proposedServletPath,
                                      m_classLoader,
                                      m_webApplication.getCompileClasspath(),
                                      m_webApplication.getStructureMappings());
          }
          catch (Throwable thr)
          {
            thr.printStackTrace();
            m_resolvable = false;
            m_compilerError = "The JSP compiler encountered a fatal error " +
                               thr.getMessage();
            return;
          }
          // A non-zero result is treated as a compile failure. The helper's error text is kept for
          // getCompilerError().
          if (result != 0)
          {
            m_resolvable = false;
            m_compilerError = fsHelper.getCompilerErrors();
            return;
          }
        }
    }

    //
    // For Named Dispatchers, we know *exactly* how to resolve -- just send
    // back the exact servlet class that was requested.
    //
    if (m_namedServletClass != null)
    {
      // See if this class exists in the Web application
      // If it exists, use it. If not, this resolver must fail as if
      // the servlet does not exist.
      holder = m_resource.getServletHolderByClass(m_namedServletClass);
      // An unknown named class fails outright. There is no fallback to path-based rules.
      if (holder == null)
      {
        m_resolvable = false;
        return;
      }
      proposedClassName = m_namedServletClass;
    }

    //
    // Rule Order:
    // 0) Structure mappings
    // 1) Exact mappings
    // 2) Path mappings
    // 3) Extension mappings
    // 4) Default mapping (servlet MUST exist to be used; otherwise resource)
    //
    else if ((holder = getStructureMappedServlet(proposedServletPath)) != null)
    {
      proposedClassName = holder.getClassName();
    }
    // If this is the first pass, we can resolve it right here to the first
    // possible exact mapping
    else if (firstPass && (holder = getExactMappedServlet(proposedServletPath))
                         != null)
    {
      proposedClassName = holder.getClassName();
    }
    // URL path mapping -- need to check below to see whether it is right or wrong.
    else if ((holder = getPathMappedServlet(proposedServletPath)) != null)
    {
      proposedClassName = holder.getClassName();
      proposedServletPath = m_internalPath;
    }
    // Extension mappings can only be applicable if we are on the last pass
    // through the resolution loop.  Otherwise, it would start matching on any
    // ancestor paths that happen to have the same extension.  So if we are not
    // on the last pass through the loop, we do not even run looking for an
    // extension mapping
    else if (lastPass && ((holder = getExtMappedServlet(ext)) != null))
    {
      proposedClassName = holder.getClassName();
      // An extension match claims the whole URI as servlet path, so path info ends up null.
      proposedServletPath = m_uriPath;
    }
    else if(lastPass && contentsHelper.exists(m_uriPath.substring(1)) &&
            !contentsHelper.isDirectory(m_uriPath.substring(1)))
    {
      // exact match in the WAR
      // Resources are fair game on the last pass -- not otherwise
      // We return null for className, indicating that we have
      // a resource only
      proposedClassName = null;
      proposedResourceName = m_uriPath.substring(1);
      if (webappDebug(2))
      {
        dp("resolve(): Found exact match in for "+m_uriPath
              +" in WAR "+getWebappName());
      }
    }

    //
    // Directory request: look for a welcome file in it
    //
    else if(proposedServletPath.endsWith("/"))
    {
      // Get rid of the leading slash
      String dirName = proposedServletPath.substring(1);
      // A dirName of "" is the application root. It is taken as a directory without checking.
      if("".equals(dirName) || contentsHelper.isDirectory(dirName))
      {
        String[] welcomeFiles = m_webApplication.getWelcomeFiles();
        if(welcomeFiles != null && welcomeFiles.length > 0)
        {
          int count = welcomeFiles.length;
          for (int i = 0; i < count; i++)
          {
            // dirName ends in "/", so "docs/" plus "index.html" gives "docs/index.html". Welcome
            // files are tried in configured order, and the first that exists wins.
            String welcomePath = dirName + welcomeFiles[i];

            if(contentsHelper.exists(welcomePath))
            {
              // A welcome file with a structure mapping is served by that servlet. Any other
              // welcome file is served as a resource. Either way the URI is rewritten, so path
              // info is computed against the welcome file.
              if ((holder = getStructureMappedServlet("/"+welcomePath)) != null)
              {
                proposedClassName = holder.getClassName();
                m_uriPath = "/"+welcomePath;
                proposedServletPath = "/"+welcomePath;
                break;
              }
              proposedResourceName = welcomePath;
              m_uriPath = "/"+welcomePath;
              break;
            }
          }
        }

        // No welcome file was found, so the directory itself is the result. Its name has no
        // leading slash, and "" means the root.
        if (proposedClassName == null && proposedResourceName == null)
        {
          // This is a directory
          m_directoryName = dirName;
          m_servletPath = dirName;
          m_resolvable = true;
          return;
        }
      }
    }
    else if (firstPass && ("/".equals(proposedServletPath) ||
             contentsHelper.isDirectory(proposedServletPath.substring(1)+"/")))
    {
      // Exact match in the WAR -- redirect to the dir with a trailing slash
      m_servletPath = proposedServletPath.substring(1);
      m_needsDirectoryRedirect = true;
      m_resolvable = true;
      return;
    }
    else if (lastPass && ((holder = getDefaultServlet()) != null))
    {
      proposedClassName = holder.getClassName();
      proposedServletPath = m_uriPath;
    }
    else
    {
      proposedClassName = null;
      proposedResourceName = null;
    }

    if (webappDebug(3))
    {
      dp("proposedClassName is "+proposedClassName);
      dp("proposedResourceName is "+proposedResourceName);
    }


    // A mapped holder is accepted as is. A bare class name is accepted only if the class loader
    // can load it.
    if (proposedClassName != null &&
        (holder != null ||
         AgoWarServletContext.isClass(proposedClassName, m_classLoader)))
    {
      // Then use this servlet
      m_className = proposedClassName;
      m_servletPath = proposedServletPath;

      //calculate pathInfo
      int servletPathLength = (proposedServletPath == null)? 0 : proposedServletPath.length();
      m_pathInfo = m_uriPath.substring(servletPathLength);

      // If there is no pathInfo set it to null
      if( "".equals( m_pathInfo ) ){
        m_pathInfo = null;
      }
      m_extension = ext;

      //
      // Determine the holder for the servlet
      //

      // Not registered.
      if (holder == null)
      {
        // An unregistered class gets a holder keyed by its class name and added to the resource.
        // Later resolutions of the same class then reuse that holder.
        holder = m_resource.getServletHolderByClass(proposedClassName);
        if (holder == null)
        {
          // Create a holder for the class.
          // registrationId is same as ServletName
          // className  is same as servletClass
          holder  = new AgWarServletHolder(
            proposedClassName
            , proposedClassName
            ,m_webApplication.getGlobalRoleNames()
          );

          // added to the resource
          m_resource.addServletHolder( holder );
        }
      }
      m_servletHolder = holder;
      m_resolvable = true;

      if (webappDebug(1))
      {
        dp("resolve(): Resolved class "+proposedClassName
          +" in WAR "+getWebappName());
        if (webappDebug(4))
        {
          dp("resolve(): Servlet Path is "+m_servletPath);
          dp("resolve(): Path Info is "+m_pathInfo);
        }
      }
      return;
    }
    else if (proposedResourceName != null &&
             !(m_calledFromService &&
              proposedResourceName.startsWith("WEB-INF")))
    {
      // Existence is checked again before the resource is accepted. A failed check falls through
      // to the next shorter prefix.
      if (contentsHelper.exists(proposedResourceName))
      {
        // Exact match if here
        m_resourceName = proposedResourceName;
        m_servletPath = "/"+proposedResourceName;
        m_extension = AgWarResolver.getExtensionFromPath(proposedResourceName);
        m_resolvable = true;
        if (webappDebug(1))
        {
          dp("resolve(): Resolved resource "+proposedResourceName
            +" in WAR "+getWebappName());
          if (webappDebug(4))
          {
            dp("resolve(): Servlet Path is "+m_servletPath);
            dp("resolve(): Path Info is "+m_pathInfo);
          }
        }
        return;
      }
    }

    if (webappDebug(4))
    {
      dp("resolve(): "+proposedServletPath+" is neither class nor resource,"
        +" reducing and looping...");
    }

    // Cut off the last path segment and try again
    int slash = proposedServletPath.lastIndexOf('/');
    if(slash < 0)
    {
      // No slash left: reduce to the empty path, which ends the loop
      slash = 0;
    }
    proposedServletPath =
      proposedServletPath.substring(0,slash);
    firstPass = false;
  }

  // Every prefix was tried without a match.
  m_resolvable = false;
}


  ///////////////////////////////////////////////////////////////////
  // STATIC METHODS /////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////

  /**
   * Returns the lowercased extension from the path, including its leading
   * dot, taken from the last dot in the final path segment.
   *
   * @param path String - the path to check
   * @return String - the extension, including the dot, or blank if none;
   * null if the path was null.
   */
  public static String getExtensionFromPath(String path)
  {
    // A null path has no extension. An empty return means the path has no dot.
    if(path == null)
    {
      return null;
    }

    int dot = -1;
    dot = path.lastIndexOf('.');

    if (dot > -1 && dot > path.lastIndexOf('/'))
    {
        // Everything from the last dot is returned, including the dot. For example, "img/Logo.PNG"
        // gives ".png".
        return path.substring(dot).toLowerCase();
    }

    return "";
  }

  /**
   * Returns true if the pattern is a path mapping (in a filter
   * map), false otherwise.
   *
   * A pattern is a path mapping if it starts with a "/" and ends with
   * a "/*".
   *
   * @param pattern String - the url path mapping pattern
   * @return boolean - true means it is a path mapping; false otherwise.
   */
  public static boolean isPathMapping(String pattern)
  {
    if (
         (pattern == null)
         ||
         (pattern.length() < 2)
       )
    {
      return false;
    }

    return ((pattern.charAt(0) == '/') && pattern.endsWith("/*"));
  }


  /**
   * Returns true if the pattern is an extension mapping (in a filter
   * map), false otherwise.
   *
   * A pattern is an extension mapping if it starts with "*.".
   *
   * @param pattern String - the pattern
   * @return boolean - true means it is an extension mapping; false otherwise.
   */
  public static boolean isExtensionMapping(String pattern)
  {
    if (
         (pattern == null)
         ||
         (pattern.length() < 2)
       )
    {
      return false;
    }

    // "*." alone also counts as an extension mapping.
    return (("*.".equals(pattern.substring(0,2))));
  }

  /**
   * Returns true if the pattern is an default mapping (in a filter
   * map), false otherwise.
   *
   * A pattern is an default mapping if it is equal to /
   *
   * @param pattern String - the pattern
   * @return boolean - true means it is an default mapping; false otherwise.
   */
  public static boolean isDefaultMapping(String pattern)
  {
    if (pattern == null)
    {
      return false;
    }

    return ("/".equals(pattern));
  }

  /**
   * Returns true if the pattern is NOT a path mapping, an extension
   * mapping or the default mapping, false otherwise.
   *
   * @param pattern The url pattern for matching
   * @return boolean - true if exact mapping; false if path, extension or
   * default mapping, or null
   */
  public static boolean isExactMapping(String pattern)
  {
    if (pattern == null)
    {
      return false;
    }
    // Any non-null pattern not caught by the three other tests counts as exact, including "".
    return (!isPathMapping(pattern) && !isExtensionMapping(pattern)
            && !isDefaultMapping(pattern));
  }

  /**
   * Returns the matching servlet holder with a path-mapping to the
   * URL path contained in the passed-in parameter, or null if
   * no path mapping exists in the webapp that would match the
   * passed-in path parameter.
   *
   * This will return a match for /hello/* if /hello was passed in.
   * A single-segment path also matches a /* mapping.
   *
   * @param path String - the path passed in to check
   * @return AgWarServletHolder - reference to the servlet mapping info
   * object, or null if none exists.
   *
   * @see AgWarServletHolder
   */
  public AgWarServletHolder getPathMappedServlet(String path)
  {
    if(webappDebug(4)) dp("getPathMappedServlet(): Entering with path = "+path);
    if (path == null ||  m_webApplication.getUrlPathMappings() == null)
    {
      return null;
    }

    String servletName = (String)m_webApplication.getUrlPathMappings().get(path+"/*");
    m_internalPath = path;
    if(servletName == null)
    {
      int index = path.substring( 1 ).indexOf( "/" );
      if(index == -1)
      {
        servletName = (String)m_webApplication.getUrlPathMappings().get("/*");
        m_internalPath = "";
      }
    }

    AgWarServletHolder holder = null;
    if(servletName != null)
    {
      // Path mappings name a servlet, so the holder is found by servlet name.
      holder = m_resource.getServletHolderByName(servletName);
    }

    if (holder == null)
    {
      if(webappDebug(4)) dp("getPathMappedServlet(): No path maps matched.");
      return null;
    }
    if (webappDebug(2))
    {
      dp("getPathMappedServlet(): Got a path mapping for "+path
        +" to "+holder.getClassName()
        +" in "+getWebappName());
    }
    return holder;
  }

  /**
   * Returns the matching servlet holder with a structure-mapping to the
   * URL path contained in the passed-in parameter, or null if
   * no structure mapping exists in the webapp that would match the
   * passed-in path parameter.  The path is looked up both with and
   * without its leading slash.
   *
   * @param path String - the path passed in to check
   * @return AgWarServletHolder - reference to the servlet mapping info
   * object, or null if none exists.
   *
   * @see AgWarServletHolder
   */
  public AgWarServletHolder getStructureMappedServlet(String path)
  {
    if(webappDebug(4))
    {
      dp("getStructureMappedServlet(): Entering with path = "+path);
    }
    if (path == null ||  m_webApplication.getStructureMappings() == null)
    {
      if(webappDebug(4))
      {
        dp("getStructureMappedServlet(): No structure maps matched.");
      }
      return null;
    }

    // Structure mappings never expose WEB-INF to a direct service() request.
    if(m_calledFromService && path.startsWith("/WEB-INF"))
    {
      if(webappDebug(4))
      {
        dp("getStructureMappedServlet(): No structure maps matched.");
      }
      return null;
    }

    String className = (String)
      m_webApplication.getStructureMappings().get(path);

    if ((null == className ) && (path.startsWith("/")))
    {
        // try to chop off the leading slash because that is how the config file uses the path
        // or patterns
        className = (String) m_webApplication.getStructureMappings()
         .get(path.substring(1));
    }

    AgWarServletHolder holder = null;
    if (className != null)
    {
      // Structure mappings hold class names, so the holder is found by class rather than servlet
      // name.
      holder = m_resource.getServletHolderByClass(className);
    }

    if (holder == null)
    {
      if(webappDebug(4))
      {
        dp("getStructureMappedServlet(): No structure maps matched.");
      }
      return null;
    }
    if (webappDebug(2))
    {
      dp("getStructureMappedServlet(): Got a structure mapping for "+path
        +" to "+holder.getClassName()
        +" in "+getWebappName());
    }
    return holder;
  }

  /**
   * Find an servlet for an extension mapping that matches the passed-in
   * extension.  extension must be in the format ".abc" or it will never
   * match a servlet in the context.
   * @param ext String - extension of servlet mapping to check
   * @return AgWarServletHolder - holder of the mapped servlet, or null if none
   *
   * @see AgWarServletHolder
   */
  public AgWarServletHolder getExtMappedServlet(String ext)
  {
    if(webappDebug(4))
      dp("getExtMappedServlet(): Entering with ext = "+ext);
    if (
        (ext == null)
        || "".equals(ext)
        || (m_webApplication.getUrlExtensionMappings() == null))
    {
      if(webappDebug(4))
      {
        dp("getExtMappedServlet(): No extension maps matched.");
      }
      return null;
    }

    // Extension mappings are keyed with a leading "*"
    String extMatcher = "*"+ext;

    // The key is "*" plus the extension. For example, ".jsp" looks up "*.jsp".
    String servletName = (String)
       m_webApplication.getUrlExtensionMappings().get(extMatcher);

    AgWarServletHolder holder = null;
    if(servletName != null)
    {
      holder = m_resource.getServletHolderByName(servletName);
    }

    if (holder == null)
    {
      if(webappDebug(4))
      {
        dp("getExtMappedServlet(): No extension maps matched.");
      }
      return null;
    }
    if (webappDebug(2))
    {
      dp("getExtMappedServlet(): Got an extension mapping for "+extMatcher
        +" to "+holder.getClassName()
        +" in "+getWebappName());
    }


    return holder;
  }

  /**
   * Return the holder of the servlet whose exact mapping matches the passed-in
   * path, or null if none exists.
   *
   * @param path String - the path to check
   * @return AgWarServletHolder - holder of the mapped servlet, if exists; null
   * if none
   *
   * @see AgWarServletHolder
   */
  public AgWarServletHolder getExactMappedServlet(String path)
  {
    if(webappDebug(4)) { dp("getExactMappedServlet(): Entering with path = "+path); }
    if(path == null ||
       m_webApplication.getUrlExactMappings() == null)
    {
      return null;
    }

    String servletName = (String)
      m_webApplication.getUrlExactMappings().get(path);
    AgWarServletHolder holder = null;
    if(servletName != null)
    {
      holder = m_resource.getServletHolderByName(servletName);
    }

    if (holder == null)
    {
      if(webappDebug(4)) dp("getExactMappedServlet(): No exact mappings matched.");
      return null;
    }
    if (webappDebug(2))
    {
      dp("getExactMappedServlet(): Got an exact mapping for "+path
        +" to "+holder.getClassName()
        +" in "+getWebappName());
    }

    return holder;
  }

  /**
   * Return the holder of the default servlet configured for the web
   * application.
   *
   * @return AgWarServletHolder - reference to the servlet mapping info for the default
   * servlet, or null if none is defined.
   *
   * @see AgWarServletHolder
   */
  public AgWarServletHolder getDefaultServlet()
  {
    if(webappDebug(4)) dp("AgWarResolver.getDefaultServlet(): Entering");
    if(m_webApplication.getDefaultServlet() == null)
    {
      return null;
    }

    // Returns null both when no default servlet is configured and when its name has no registered
    // holder.
    AgWarServletHolder holder = m_resource.getServletHolderByName(
      m_webApplication.getDefaultServlet());
    if (holder == null)
    {
      if(webappDebug(4))
      {
        dp("AgWarResolver.getDefaultServlet(): No default servlet defined in "
          +getWebappName());
      }
      return null;
    }

    if (webappDebug(2))
    {
      dp("AgWarResolver.getDefaultServlet(): Found a default servlet, "
        +holder.getClassName()+", in "+getWebappName());
    }
    return holder;
  }

  /**
   * Drops the reference to the resource whose lock was broken.
   *
   * @param resource Resource object
   */
  public synchronized void notifyResourceLockBreak(Resource resource)
  {
    // Drops the reference without unlocking, so releaseResource() and finalize() will not unlock a
    // lock that was already broken.
    m_resource = null;
  }

  /**
   * Unlocks and releases the resource.
   */
  synchronized protected void releaseResource()
  {
    // Clearing the reference after unlocking makes a second call do nothing. It also keeps
    // finalize() from unlocking again.
    if(m_resource != null)
    {
      m_resource.unlock(this);
      m_resource = null;
    }
  }

  /**
   * Get the name of the enclosing war or dir file
   *
   * @return String - Web application name
   */
  private String getWebappName()
  {
    return m_webApplication.getWebappName();
  }

  /**
   * If the resource hasn't been unlocked yet, do it when the GC occurs.
   */
  protected void finalize()
  throws Throwable
  {
    super.finalize();
    // Unlocks here only if releaseResource() was never called and the lock was not broken.
    if(m_resource != null)
    {
      m_resource.unlock(this);
    }
  }

  /**
   * Returns true if the current agent debug level is at least
   * as high as the passed-in param
   *
   * @param debugLevel int - debug level to check against
   */
  protected boolean webappDebug(int debugLevel)
  {
    // Debug output is on when the server's agent debug level is at least the level asked for.
    return (
      m_webApplication.getServer().getAgentDebug()
      >= debugLevel);
  }

  private void dp(String string)
  {
    System.out.println("AgWarResolver."+string);
  }


} // End class AgWarResolver
