package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringSort;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.HttpCacheControl;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpTokenList;
import com.syrorio.shr.mime.MimeHeaders;
import com.syrorio.shr.mime.MimeHeadersFactory;
import com.syrorio.shr.mime.MimeParser;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.mime.MultipartInputStream;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.AgUser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

// -----------------------------------------------------------------------------
/** An AgDirectoryResource represents a directory. It delegates file access
 * to its encapsulated ResourceStore.
 */
// -----------------------------------------------------------------------------
public class AgDirectoryResource
    extends ContainerResource
    implements ResourceStoreHolder
{

    // +------------------+
    // | Static Members   |
    // +------------------+

    protected static int ATTR_RELOCATE = -1;
    protected static int ATTR_EXTENSIBLE = -1;
    protected static int ATTR_INDEX  = -1;
    protected static int ATTR_ICONDIR  = -1;
    protected static int ATTR_DIRSTAMP  = -1;
    protected static int ATTR_NEGOTIABLE  = -1;

    static
    {
      Attribute attribute = null;

      // Get the Class
      Class cls = null;
      try { cls = Class.forName("com.syrorio.srv.resources.AgDirectoryResource"); }
      catch (Exception ex) { ex.printStackTrace(); System.exit(1); }

      // Register the Attributes
      attribute = new BooleanAttribute("relocate",Boolean.TRUE,2);
      ATTR_RELOCATE = AttributeRegistry.registerAttribute(cls, attribute);
      attribute = new BooleanAttribute("extensible",Boolean.TRUE,2);
      ATTR_EXTENSIBLE = AttributeRegistry.registerAttribute(cls, attribute);
      attribute = new StringAttribute("index",null,2);
      ATTR_INDEX = AttributeRegistry.registerAttribute(cls, attribute);
      attribute = new StringAttribute("icondir",null,2);
      ATTR_ICONDIR = AttributeRegistry.registerAttribute(cls, attribute);
      attribute = new DateAttribute   ("dirstamp",null,1);
      ATTR_DIRSTAMP = AttributeRegistry.registerAttribute(cls, attribute);
      
      
      attribute = new BooleanAttribute("negotiable",Boolean.FALSE,2);
      ATTR_NEGOTIABLE = AttributeRegistry.registerAttribute(cls, attribute);
      
    }

    private static final String g_indexParam = 
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.IndexNameParam", "index"); 

    private static final String g_accessModeIndex = 
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeIndex", "index");
    private static final String g_accessModeLong = 
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeLong", "long");

    protected static final String g_indexUpdate = g_indexParam + "="; 

    // +------------------+
    // | Members          |
    // +------------------+

    /** The ResourceStore managed by this Resource */
    protected ResourceStore children = null;
    protected HtmlGenerator listing = null;
    protected AgMetaData metaListing = null;
    private AgByteBuffer metaByteBuffer = null;

    protected long listing_stamp = -1;
    protected long metaListing_stamp = -1;

    private File repository = null;  // cached "repository" name for the directory

    private static final String dir_tbl =
      "<p><table border>" +
      "<tr><th align=\"center\">Name<th align=\"center\">Class<th align=\"center\">Type<th align=\"center\">Size<th align=\"center\">Modified</tr>" +
      "<tr>";

   // +------------------+
   // | Methods          |
   // +------------------+

   // -- Miscellaneous / Private --------------------------------------------------

    /**
     * If necessary, load the resource store holding the children
     * of this directory.
     */
    protected synchronized void acquireChildren() 
    {
        if (children == null) {
            ResourceStoreManager mgr = getServer().getResourceStoreManager(); 
            children = mgr.loadResourceStore(this, getRepository());
        }
    }

   // -- Class Info ---------------------------------------------------------------

    /** Return the AccessType for the Resource.*/
    public int getAccessType() { return 23; }

    public Object getClone(Object []values)
    {
        AgDirectoryResource cl = (AgDirectoryResource) super.getClone(values);
        return cl;
    }

    /**
     * Returns the part of the name before its first '.'.
     * 
     * @return The unextended name or null if the name is not extended
     *         or starts with '.'.
     */
    private String getUnextendedName(String name)
    {
        String unextend = null;
        int strlen = name.length();

        for (int i=0; i<strlen; i++) {
            if (name.charAt(i) == '.') {
                if (i == 0) {
                    return null;
                }
                
                // Now, we have the unextended name.
                unextend = name.substring(0, i);
                break;
            }
        }

        return unextend;
    }

    /**
     * Hook for updating this directory's negotiable sub resources
     * after a resource was created; does nothing here.
     * 
     * @param name
     *          A name of a sub resource that has 
     *          been created. This may or may not 
     *          have an extension.
     */
    public synchronized void updateNegotiableResource(String name) {
    }

    /** Set an attribute value.
     *
     * @param idx The index of the attribute, from its registration.
     * @param value The new value of the attribute.
     *
     */
    public synchronized void setValue(int idx, Object value)
    {
        super.setValue(idx, value);
    }

    /**
     * Does not create a default resource; always returns null.
     */
    public synchronized HTTPResource createDefaultResource(String name)
    {

        return null;
    }

    protected HTTPResource createResource(String name, Request request)
    {
        MimeType rtype = null;  // resource type from the request

        if (request.hasContentType())
        {
            rtype = request.getContentType();
        }
        return createResource(name, null, rtype,
                                 request.getClient().getUser());
    }

    public HTTPResource createResource(String name, String className,
      MimeType mimeType, AgUser user)
    {
        if (isTrace())
        {
            trace("AgDir: createResource " + name);
        }

        // Get the ResourceStore
        acquireChildren();
    
        // Setup the default arguments for creation and loading.
        Hashtable defs = new Hashtable(10);
        defs.put("identifier", name);
        defs.put("parent", this);
        defs.put("url", getURL() + name);
        defs.put("putable", Boolean.TRUE);
        defs.put("server", getServer());
        defs.put("resource-store", children);
        defs.put("creator-username", ((user == null) ? "" : user.getQualifiedNameString()));
        defs.put("creator-domain", ((user == null) ? "" : user.getQualifiedAuthority()));
        
        Class cls = null;
        HTTPResource newResource = null;
        if (null != mimeType) {
            defs.put("content-type", mimeType);
            
            if (className == null) {
                className = mimeType.getParameterValue("resource-class");
            }
        }
        
        // If a className was derived, try to use it to load
        // the resource. Otherwise the mime type of the file to be
        // created was not set or doesn't have a 'resource-class' parameter.
        if (null != className) {
            try {
                cls = Class.forName(className, false, AgDirectoryResource.class.getClassLoader()).asSubclass(HTTPResource.class);
                newResource = (HTTPResource) cls.newInstance();

                if (newResource instanceof AgWebbaseResource) {
                  defs.put("child-webbase-name", name);
                  defs.put("webbase", getWebbase());
                  defs.put("webmaster", getWebmaster());
                }
            }
            catch(Exception ex) {
                logException(ex, ResourcesRsrc.getIC(), 128, name, className);
                return null;
            }
        }
        
        if (newResource == null) {
            newResource = new AgFileResource(); // default resource class
        }

        if (newResource != null) {
            newResource.initialize(defs);
            newResource.setJustCreated(true);
            children.addResource(newResource);
            
            // Check if this directory has a negotiable resource
            // flag set, and if so, then update the negotiable
            // resources.
            if (getNegotiableFlag()) {
                updateNegotiableResource(name);
            }
            
            markModified();
            if (inServerCluster) {
               getServer().notifyInvalidation(getURL(), null);
            }
        }
        
        return newResource;
    }

   // -- Children Management -------------------------------------------------------

    /**
     * Registers a new resource in the directory and initializes it.
     *
     */
    public synchronized void registerResource(String identifier, Resource resource, Hashtable defs)
    {
        acquireChildren();
        
        // If nothing was passed in to help initialize the resource,
        // start from an empty Hashtable.
        if (defs == null)
        {
            defs = new Hashtable(11);
        }
        defs.put("identifier", identifier);
        defs.put("parent", this);
        defs.put("resource-store", children);
        defs.put("server", getServer());
        defs.put("url", getURL() + identifier);
        defs.put("directory", new File(getDirectory(), identifier));
        
        // Initialize the new resource and register it.
        resource.initialize(defs);
        children.addResource(resource);
        markModified();
        if (inServerCluster) {
           getServer().notifyInvalidation(getURL(), null);
        }
    }

    /** Unregisters an resource that has been registered as a child of
     * the directory.
     * This must be done to remove an resource from the directory which was
     * registered with registerResource.
     *
     * @param identifier The identifier under which an resource was registered.
     */
    public synchronized void unregisterResource(String identifier)
    {
        acquireChildren();
        children.removeResource(identifier);
    
        markModified();
        if (inServerCluster)
        {
            getServer().notifyInvalidation(getURL(), null);
        }
    }


   // -- Management ---------------------------------------------------------------

    /**
     * Saves the resource store of this directory's children, if it is loaded.
     */
    public synchronized void save()
    {
        if (children != null)
        {
          children.save();
        }
    }


    /**
     * Return the SID as a file name;
     *
     */
    public File getDirectory ()
    {
      return new File(getSID().toString());
    }

   /**
    * Get the ResourceStore repository file name
    */
    public File getRepository ()
    {
        if (repository == null) {

            String webbaseName = getWebbase().getDBName();
            if (webbaseName == null) {
                return null;
            }

            String rpath = getSID().toString();
            if (rpath == null) {
                return null;
            }

            repository = new File(webbaseName, rpath);
        }

        return repository;
    }


   /**
    * Return the relocate flag
    */
    public boolean getRelocateFlag ()
    {
        return getBoolean(ATTR_RELOCATE, true);
    }

   /**
    * Return the extensible flag
    */
    public boolean getExtensibleFlag ()
    {
        return getBoolean(ATTR_EXTENSIBLE, true);
    }

   /**
    * Return String index
    */
    public String getIndex ()
    {
        return (String) getValue(ATTR_INDEX, null);
    }

   /**
    * Return String icondir
    */
    public String getIconDirectory ()
    {
        return getString(ATTR_ICONDIR, "/icons");
    }

   /**
    * Return the directory stamp.
    * Returns -1 if no entry.
    */
    public long getDirStamp ()
    {
        return getLong(ATTR_DIRSTAMP, -1);
    }
   
    /**
     * Return whether or not this directory has a negotiable resource
     * @return
     *      Returns whether this directory has a negotiable resources or not
     */
    public boolean getNegotiableFlag ()
    {
        return getBoolean(ATTR_NEGOTIABLE, false);
    }
   
   // -- HTTPResource and LookupTarget -------------------------------------------------

    /**  Initialize the resource. */
    public void initialize(Object[] values)
    {
        super.initialize(values);

        // Ensure that our resource root ends in "/"
        String url = getURL();
        if (url != null && !url.endsWith("/"))
        {
          setValue(ATTR_URL, url + "/");
        }
    }

   // -- ResourceStoreHolder -------------------------------------------------------

    /** Notification that a managed store is about to be unloaded.
     * Forgets the store if it is this directory's children store;
     * any other store causes a RuntimeException.
     */
    public synchronized boolean notifyStoreUnload(ResourceStore store)
    {
        if (store != children)
            throw new RuntimeException(ResourcesRsrc.getString(117));

        children = null;

        return true;
    }

    /** Notification that a managed store is about to be shutdown.
     * Forgets the store if it is this directory's children store;
     * any other store causes a RuntimeException.
     */
    public synchronized void notifyStoreShutdown(ResourceStore store)
    {
        if (store != children)
            throw new RuntimeException(ResourcesRsrc.getString(118));

      // The store is dead. Forget about it.
        children = null;
    }

    /**
     * Notification from the store that it can grant a stabilization request.
     */
    public synchronized boolean notifyStoreStabilize(ResourceStore store)
    {
      try 
      {
        store.save();
        return true;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        return false;
      }
    }


   // -- Resource Lookup ---------------------------------------------------------

    /**
     * Return an enumeration that enumerates the identifiers of resources managed by
     * this directory.
     *
     */
    public Enumeration enumerateResourceIdentifiers()
    {
        acquireChildren();
    
        return children.enumerateResourceIdentifiers();
    }


    /**
     * Unload a given child resource from the resource store.
     *
     */
    public synchronized void unloadChild(String name)
    {
       acquireChildren();
       children.unloadResource(name);
    }

    /**
     * Invalidate this child resource. This is issued when some nonspecific
     * invalidation must be issued; this is common in clustered environments.
     */
    public void invalidateResource(Serializable param)
    {
        // For directories, the essential invalidation is that
        // the class loader be marked out of date
        setDirtyLoader();

        try 
        {
            HTTPResource parent = getParent();
            if ((null != parent) 
            && parent.getIdentifier().equals("Jars")) 
            {
                parent.unloadChild(getIdentifier());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Look up a resource given a LookupState and a LookupResult.
     *  The LookupState specifies the URL path to be mapped to a resource and
     *  associated information (e.g., the server request being processed).
     *  The LookupResult allows the target resource and associated information
     *  (e.g., a server reply) to be communicated back to the caller.
     *
     */ 
    public boolean cacheLookup (LookupState ls, LookupResult lr)
      throws HTTPException
    {
       if (super.cacheLookup(ls, lr))
      {
          return true;
      }

    //
    // Try to compute the next component, then use that
    // to try to find the child target in the resource store.
    //

    acquireChildren();

    String name = ls.getNextComponent();
    HTTPResource resource = (HTTPResource) children.lookupResourceFlushCache(name);

    lr.setTarget(resource);  // process this partial success

    return (null != resource) ? resource.cacheLookup(ls, lr) : false;
 }

    /**
     * Lookup and load a resource given its name,
     * first in the cache and then in the resource store. Failing that, return
     * a null resource.
     */
    protected HTTPResource lookupStore(String name, Hashtable defs)
    {
        acquireChildren();
    
        // First look in the cache
        HTTPResource child = (HTTPResource) children.lookupResource(name);
        if (child != null)
        {
          return child;
        }
    
        if (defs == null)  {
            defs = new Hashtable(5);
            defs.put("parent", this);
            defs.put("resource-store", children);
            defs.put("server", getServer());
            defs.put("url", getURL() + name);
        }

      // Load it from the store.
      try
      {
        return (HTTPResource) children.loadResource(name, defs);
      }
      catch (InvalidResourceException ex)
      {
          logException(ex, ResourcesRsrc.getIC(), 129, getURL(), null);
          return null;
      }
    }

    /** Locate the resource identified with the given name.
     * The ResourceStore is asked to return the resource whose identifier matches
     * that specified as the parameter. The store typically looks to its internal
     * cache first and then to the underlying storage mechanism for a resource.
     *
     */
    protected HTTPResource lookupStore(String name)
    {
       return lookupStore(name, null);
    }

    /** Locate the resource identified with the given name.
     * The resource store is asked to return the resource whose identifier matches
     * that specified as the parameter. The store typically looks to its internal
     * cache first and then to the underlying storage mechanism for a resource.
     *
     */
    public HTTPResource lookup(String name)
    {
        return lookupStore(name, null);
    }

    /**
     * Looks up the next component of an HTTPRequest path and returns a suitable instance
     * of an extension of HTTPResource. A missing child may be created on PUT or POST.
     *
     */
    public boolean lookup (LookupState ls, LookupResult lr)
      throws HTTPException
    {
        if (super.lookup(ls, lr))
        {
          return true;
        }

        // If possible, check for authorization immediately.

        Request request = ls.getRequest();
        if (request != null)
        {
          checkSecurityHttp(request, 1);
        }

        // Get the path component
        String name = ls.getNextComponent();

        HTTPResource resource = lookup(name);

        if ((!ls.hasMoreComponents()) &&
            (resource instanceof AgDirectoryResource) &&
            (!ls.isDirectory()) && 
            (!ls.isInternal()))
        {
            if (request == null) {
                lr.setTarget(null);
                return true;
            }
    
            // Respond with a *directory relocation* message
            String url = resource.getURL();

            if( request.hasState("frag") ) {
                // restore fragment state
                url += "#" + request.getState("frag");
            }

            if( request.hasState("query") ) {
                // restore query state
                url += "?" + request.getState("query");
            }

            String msg = ResourcesRsrc.getIC().buildMessage(21,
              request.getClient().getSession().getLocale(), url, url);

            if (((AgDirectoryResource) resource).getRelocateFlag())
            {
                // Create relocation reply
                Reply reloc =  request.makeReply(302);
                reloc.setContent(msg);
                reloc.setLocation(url);

                lr.setTarget(null);
                lr.setReply(reloc);

                return true;
            }
            else
            {
                // Create error reply
                Reply error =  request.makeReply(404);
                error.setContent(msg);

                lr.setTarget(null);
                lr.setReply(error);

                return true;
            }
        }
        else if ((resource == null) &&
            (!ls.hasMoreComponents()) &&
            (request != null) &&
            (request.getMethod().equals("PUT") ||
            ((request.getMethod().equals("POST")) &&
             getServer().getAllowCreateOnPost())))
        {
            String className = null;

            if (request.hasContentType()) {
                MimeType rtype = request.getContentType();
                className = rtype.getParameterValue("resource-class");
            }

            if ((className != null) &&
                className.equals("com.syrorio.srv.resources.AgWebbaseResource"))
            {
                checkAdminPort(request);

                // Check the security for creating any web base within this admin server.
                AgAdminResource.getAdminResource().checkSecurityHttp(request, 2);
            }
            else
            {
                checkSecurityHttp(request, 2, 1);
            }

            // Give the directory the opportunity to create the child.
            resource = createResource(name, request);
        }

        lr.setTarget(resource);

        return (resource != null) ? resource.lookup(ls, lr) : false;
    }


     public Reply get(Request request) throws HTTPException, ClientException
     {
        HTTPResource resCheck = this;
        AgRequestParameters agrequest = null;
  
         try
         {
             // Require a logged-on user if forced log-on is set
             checkForceLogOn();

             agrequest = AgRequestParameters.createParameters(request);
             //  This should handle requests for WBR at
             //  /Meta/Webbase/Webbases/<name>
             if (this instanceof AgMetaWebbasesResource || this instanceof AgWebbaseRootResource) {
                 AmbryWebbase web = getWebmaster();
                 String resourceName = agrequest.getValue(g_name);

                 if (resourceName != null) {
                     // name= is given; strip its first and last characters
                     if (resourceName.length() > 1) {
                         resourceName = resourceName.substring(1, resourceName.length() - 1);
                     }
                 }
                 else if ((resourceName = request.getURLPath()) != null) {
                     
                     // If no name= String is given, use the URL path without
                     // its leading '/' and any query part.

                     int queryIndex = resourceName.indexOf('?');
                     if (queryIndex == -1) {
                         if (resourceName.length() > 1) {
                             resourceName = resourceName.substring(1, resourceName.length() - 1);
                         }
                     }
                     else {
                         if (queryIndex > 1) {
                             resourceName = resourceName.substring(1, queryIndex-1);
                         }
                     }
                 }

                 HTTPResource r = null;

                 AgDirectoryResource webmasterRoot = (AgDirectoryResource) web.getRootResource();
                 r = webmasterRoot.lookup(resourceName);

                 if (r != null) {
                     resCheck = r;
                 }
             }

             String resName = resCheck.getURL().toString();
             String action = agrequest.getValue(g_action);
             if ((resName.indexOf("/SilverStream/Meta/Agents/Types") != -1) &&
                 (action != null) && action.equalsIgnoreCase("gaci") ) {

                 request.getClient().getSession();
                 try {
                     if (!accessAllowed(1) &&
                         !accessAllowed(4)) {
                         AccessRightsViolation e = new AccessRightsViolation(null,
                           ResourcesRsrc.getIC(), 8,
                           getURL(), null);
                         handleException(request, 403, ResourcesRsrc.getIC(),
                           2, null, null, -1, null, null, e);
                     }
                 } catch (SQLException e) {
                      handleException(request, 404, ResourcesRsrc.getIC(),
                        90, null, null, 91, null, null, e);
                 } catch (IOException e) {
                      handleException(request, 400, ResourcesRsrc.getIC(),
                        96, null, null, -1, null, null, e);
                 }
             } else  {
                 resCheck.checkSecurityHttp(request, 1);
             }
             String accessMode = null;

             // There is an accessMode parameter 
             if ((accessMode = agrequest.getValue(g_accessMode)) != null) {
                 checkDirectoryListSecurity(request);

                 if (accessMode.equals(g_accessModeText)) {
                     return getDirectoryListingMeta(request, 65536);
                 }

                 else if (accessMode.equals(g_accessModeXML)) {
                     return getDirectoryListingMeta(request, 262144);
                 }

                 else if (accessMode.equals(g_accessModeBinary)) {
                     return getDirectoryListingMeta(request, 0);
                 }

                 else if (accessMode.equals(g_accessModeHTML)) {
                    return getDirectoryListing (request);
                 }

                 else if (accessMode.equals(g_accessModeLong)) {
                    return getDirectoryListingLong (request);
                 }

                 else if (accessMode.equals(g_accessModeIndex)) {
                     return getDirectoryIndex(request);
                 }
             }

             String index = getIndex();

             if (index != null) {
                 HTTPResource rindex = lookupIndexResource(index);
                 if (rindex == null) {
                     Reply error = request.makeReply(404);
                     error.setContent(ResourcesRsrc.getIC().buildMessage(120,
                       request.getClient().getSession().getLocale(), index, null));

                     throw new HTTPException(error);
                 }

                // Format the proper URL for the index file. If the result
                // is an AgWarURLResource, the URL must start with
                // "/webbasename". Otherwise the URL of the resource
                // is used as is.
                 String indexURL = null;
                 if (rindex instanceof AgWarURLResource) {
                    String dbName = rindex.getWebbase().getDBName();
                    if (index.startsWith("/" + dbName)) {
                        indexURL = index;
                    }
                    else {
                        indexURL = "/" + rindex.getWebbase().getDBName() + index;
                    }
                 }
                 else {
                     indexURL = rindex.getURL();
                 }

                 Reply reloc =  request.makeReply(302);
                 reloc.setContent(ResourcesRsrc.getIC().buildMessage(121,
                   request.getClient().getSession().getLocale(), indexURL, null));

                 URL reqURL;
                 try {
                     reqURL = request.getURL();
                     URL url = new URL(reqURL.getProtocol(), reqURL.getHost(),
                       reqURL.getPort(), indexURL);
                     indexURL = url.toString();
                 } catch (MalformedURLException e) {
                     handleException(request, 500, ResourcesRsrc.getIC(),
                       88, null, null, 89, null, null, e);
                 }

                 reloc.setLocation(indexURL);    // Redirect to the index file.
                 return reloc;
             }
         } catch (AmbryInternalException e) {
             handleException(request, 404, ResourcesRsrc.getIC(),
               92, null, null, 93, null, null, e);
         } catch (URLDecoderException e) {
             handleException(request, 400, ResourcesRsrc.getIC(),
               94, null, null, 95, null, null, e);
         } catch (IOException e) {
             handleException(request, 400, ResourcesRsrc.getIC(),
               96, null, null, -1, null, null, e);
         }

         // Default to getting a directory listing.
         checkDirectoryListSecurity(request);
         return getDirectoryListing(request);
    }

    // -- PUT Management ------------------------------------------------------------------------

   /**  PUT operation.
    *
    */
    public synchronized Reply put(Request request) 
      throws HTTPException, ClientException
    {
      InputStream in = null;
      Client client = request.getClient();
      if (isTrace())
      {
        client.trace("Directory Resource: put " + getIdentifier());
      }

      checkSecurityHttp(request, 2, 1);
      try {

        // Get the input stream
        in = request.getInputStream();

        // Send a Continue response so the client keeps sending.
        sendContinue(request);

        // Mark this resource as modified
        markModified();

        if (inServerCluster)
           {
                getServer().notifyInvalidation(getURL(), null);
           }

      } catch (IOException e) {
            handleException(request, 400,
              ResourcesRsrc.getIC(), 98,
              null, null, -1, null, null, e);
      } finally {
            if (in != null) {
                try { consumeInputStream(in); }
                catch (IOException ex) {}
                in = null;  // Let GC take it...
            }
        }
    
        // Create a return reply with empty content
        Reply reply = createDefaultReply(request, 200);
        reply.setContentType(MimeType.TEXT_HTML);
        reply.setContentLength(0);
    
        return reply;
    }

   /**  POST operation.
    *
    */
    public synchronized Reply post(Request request) 
      throws HTTPException, ClientException
    {
        return post(request, true);
    }

   /**  POST operation.
    *   Either sets the index URL of this directory, or reads a
    *   multipart form data body.
    *
    */
    public synchronized 
    Reply post(Request request, boolean bDesigner) 
      throws HTTPException, ClientException
    {

      Client client = request.getClient();
      
      
      if (isTrace())
      {
        client.trace("Directory Resource: post " + getIdentifier());
      }

      if (bDesigner) {
          checkSecurityHttp(request, 2, 1);
      }
      else {
          checkSecurityHttp(request, 2, 2);
      }

      Reply reply = null;   // the HTTPReply to return.

      AmbryWebbase db = getWebbase();
      HTTPResource rootresource = (HTTPResource) db.getRootResource();

      AgRequestParameters agrequest = null;
      try {
          agrequest = AgRequestParameters.createParameters(request);
      }
      catch (IOException ex) {
          throw new ClientException(client, ex);
      }
      catch (URLDecoderException e) {
          handleException(request, 400, ResourcesRsrc.getIC(),
            94, null, null, 95, null, null, e);
      }

      // Is there a request to set the index URL? This is detected by checking
      // if the index parameter exists in the request.

      String indexURL = null;
      try {
          indexURL = agrequest.getValue(g_indexParam);
    
          // If the index parameter name exists, it is an index change request. The
          // value may be empty to unset an index, or it may be valid.

          if (indexURL != null) {
              sendContinue(request);

              // Set the indexURL and send a confirmation message back.
              setIndexUrl((indexURL.length() > 0) ? indexURL : null);

              reply = createDefaultReply(request, 200);
              if (indexURL == null) {
                  reply.setContent(ResourcesRsrc.getIC().getString(123,
                    request.getClient().getSession().getLocale()));
              }
              else {
                  reply.setContent(ResourcesRsrc.getIC().buildMessage(124,
                    request.getClient().getSession().getLocale(), indexURL, null));
              }
              return reply;
          }
      }
      catch (AgoApiException ex) {
          // The index resource was not found; notify
          // the client that the request is invalid.
          Reply error = request.makeReply(400);
          error.setContent(ResourcesRsrc.getIC().buildMessage(122,
            request.getClient().getSession().getLocale(), indexURL, null));
          throw new HTTPException(error);

      }
      catch (AmbryInternalException ex) {
          handleException(request, 400, ResourcesRsrc.getIC(),
            99, null, null, 100, null, null, ex);
      }

      // Continue with the POST: the posted contents must be
      // 'multipart form data' with a boundary; otherwise an error is returned.
      // Each part is read and discarded.

      try {
        
          // Send a Continue response so the client keeps sending.
          sendContinue(request);
          MimeType type = request.getContentType();
          if (type.match(MimeType.MULTIPART_FORM_DATA) < 0 || !type.hasParameter("boundary")) {
              Reply error = request.makeReply(400);
              error.setContent(ResourcesRsrc.getIC().getString(125,
                request.getClient().getSession().getLocale()));

              throw new HTTPException(error);
          }

          String sbound = type.getParameterValue("boundary");

          // Get the boundary bytes for splitting the parts
          byte []boundary = new byte[sbound.length()];
          sbound.getBytes(0, boundary.length, boundary, 0);
    
          try {
              MultipartInputStream in = null;
              MimeHeadersFactory factory = new MimeHeadersFactory();
              in = new MultipartInputStream(request.getInputStream(), boundary);
              MimeParser parser = new MimeParser(in, factory);
              while (in.nextInputStream()) {
                  MimeHeaders headers = (MimeHeaders) parser.parse();
                  headers.getValue("content-disposition");
                  String ctype = headers.getValue("content-type");
                  if (null == ctype) {
                      dp("No Content Type, Assume text");
                      ctype = "text/plain";
                  }
                     
                  int got = -1;
                  byte [] buffer = new byte[4096];
                  InputStream body = parser.getInputStream();
    
                  // Drain the body of this part.
                  while ((got = body.read(buffer)) > 0) 
                  {
                    
                  }

              }
          } 
          catch (Exception ex) {
              handleException(request, 500, ResourcesRsrc.getIC(),
                126, null, null, -1, null, null, ex);
          }

          reply = createDefaultReply(request, 200);
          reply.setContentType(MimeType.TEXT_HTML);
          reply.setContent(ResourcesRsrc.getIC().getString(133,
            request.getClient().getSession().getLocale()));

          if (isTrace()) {
              client.trace("AgDirectory: post " + getIdentifier() +
                " returning successful reply");
          }
      }
    
      catch (ClientException cx) {
          handleException(request, 500, ResourcesRsrc.getIC(),
            110, null, null, -1, null, null, cx);
      }

      return reply;
    }

    /*
     * Release the resource store when this directory is unloaded.
     */
    public synchronized void notifyUnload ()
    {
        if (children != null) {
            ResourceStoreManager man = getServer().getResourceStoreManager();
            man.unholdResourceStore(this, getRepository());
            children = null;
        }

        super.notifyUnload();
    }

   /**  HEAD operation.
    *
    */
    public Reply head(Request request) 
      throws HTTPException, ClientException
    {
        // Reget relevant headers if stale
        updateCachedHeaders();

        // In order to check to see what actual content (if any) should be sent
        // we need to run through the same check of the index that we do in the get
        // method.

       // Check access
       checkSecurityHttp(request, 1);

        // Check if this resource has been modified since the If-Modified-Since header.
        if (checkIfModifiedSince(request) == 1){
            return createDefaultReply(request, 304);
        }

        AgRequestParameters agrequest = null;
        String accessMode = null;

        try {
            agrequest = AgRequestParameters.createParameters(request);
            accessMode = agrequest.getValue(g_accessMode);
        } catch (URLDecoderException e) {
            handleException(request, 400, ResourcesRsrc.getIC(),
              94, null, null, 95, null, null, e);
        } catch (IOException e) {
            handleException(request, 400, ResourcesRsrc.getIC(),
              96, null, null, -1, null, null, e);
        }

        String index = getIndex();

        // If this request is not a no-follow request and there is an index name,
        // follow the index URL.
        if ((!g_accessModeNoFollow.equals(accessMode)) && (index != null)) {
            HTTPResource rindex = null;

            try {
                rindex = lookupIndexResource(index);
            } catch (AmbryInternalException e) {
               handleException(request, 404, ResourcesRsrc.getIC(),
                 101, null, null, 102, null, null, e);
            }
            if (rindex == null) {
                Reply error = request.makeReply(404);
                error.setContent(ResourcesRsrc.getIC().buildMessage(127,
                  request.getClient().getSession().getLocale(), index, null));

                throw new HTTPException(error);
            }

           // If the result is an AgWarURLResource, adjust the path;
           // pass the request along.

            if (rindex instanceof AgWarURLResource) {
                request.setURLPath(rindex.getURL());
            }
            Reply reply = rindex.head(request);

            // Set the Content-Location header to the index resource URL.
            reply.setContentLocation(rindex.getURL());

            return reply;
        }

        return createDefaultReply(request, 200);
    }

    /** Handle a DELETE request.
     */
    public synchronized Reply delete(Request request) throws HTTPException, ClientException {
      Client client = request.getClient();
        
        if (isTrace()) {
            client.trace("Directory Resource: put " + getIdentifier());
        }

        // Check access
        getIdentifier();
        String myURL = getURL();

        checkSecurityHttp(request, 2);

        // Get the list of children
        Enumeration enumeration = enumerateResourceIdentifiers();

        // In order to delete a directory it must be empty.
        if (enumeration.hasMoreElements()) {
            handleException(request, 409, ResourcesRsrc.getIC(),
              134, null, null, -1, null, null, null);
        }

        delete();

        Reply reply = request.makeReply(200);
        reply.setLocation(myURL);
        reply.setContent(ResourcesRsrc.getIC().buildMessage(196,
          request.getClient().getSession().getLocale(), myURL, null));

        return reply;
    }

    /** Delete this directory, deleting its children first unless it is
     *  a web base directory.
     */ 
    public synchronized void delete() {
        setBoolean(ATTR_EXTENSIBLE, false);
    
        // Web base directories skip the explicit deletion of children.
        if (this instanceof AgWebbaseResource || this instanceof AgWebbaseRootResource) {
            super.delete();
            return;
        }

        Enumeration enumeration = enumerateResourceIdentifiers(); 

        while (enumeration.hasMoreElements()) { 
            HTTPResource resource = lookup((String) enumeration.nextElement());
            if (resource != null) {
              resource.delete();
            }
        }
    
        if (inServerCluster) {
           getServer().notifyInvalidation(getURL(), null);
        }

       super.delete();
    }

    /** Delete the named child, if it exists.
     */ 
    public void delete(String child) {
        HTTPResource resource = lookup(child);
        if (resource != null) {
            resource.delete();
        }
    }

    /**
     * Return the HTTPResource for a given URL 
     *
     */

     private HTTPResource lookupIndexResource(String indexURL) throws AmbryInternalException {
          HTTPResource indexRsrc = null;
          if (indexURL.charAt(0) != '/') {
              // Relative name: look it up in this directory.
              indexRsrc = lookup(indexURL);
          }
          else {
              HTTPResource root = (HTTPResource) getWebbase().getRootResource();
              indexRsrc = (HTTPResource) lookupResource((HTTPResource) getWebbase().getRootResource(), indexURL);
          }

          return indexRsrc;
     }

     protected void checkDirectoryListSecurity(Request request) throws HTTPException {
         if (request != null) {
             getServer().getDirectoryListResource().checkSecurityHttp(request, 1);
         }
     }

    /**
     * Method to isolate special checks for ACL update so that the
     * special WBR version can override
     */
    protected boolean setSecurityMeta(int rsrcID, AgMetaData metaIn,
      ResourceAccessRights newRAR) throws SQLException 
    {
        boolean bRet = false;
        ResourceAccessRights mRAR = (ResourceAccessRights) metaIn.
          getProperty("MasterAccessRights");

        if (mRAR == null) {
            bRet = getWebbase().setSecurityMeta(
              rsrcID, metaIn, newRAR, getAccessType());
        }
        else {
            bRet = getWebbase().setSecurityRAR(
              rsrcID, mRAR, newRAR, getAccessType());
        }
        return bRet;
    }

    /**
     * Set the security expressions on this resource and apply
     * to all this resources descendants if the ApplyToDescendents
     * property is true in the AgMetaData object. 
     */
    public void setSecurityExpressions(AgMetaData metaIn, boolean bTop, Vector vErrs)
      throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        boolean bChildReadAllowed = false;

        boolean copyToDescendents =
          metaIn.getBooleanValue("ApplyToDescendents", false);

        try {
            if (copyToDescendents) {
                bChildReadAllowed = 
                  accessAllowed(1) ||
                  accessAllowed(4);
            }

            // If the access right has been granted,
            // then we can set security on this resource.
            if(accessAllowed(4)) {
                //
                // This will set security on this resource
                //
                ResourceAccessRights newRAR = new ResourceAccessRights();
                if (!setSecurityMeta(getResourceSID(), metaIn, newRAR)) {
                    throw new AgoUnrecoverableSystemException(null,
                      ResourcesRsrc.getIC(), 20, getURL(), null);
                }

                setAccess(newRAR);
                if (bTop && copyToDescendents) {
                    metaIn.setProperty("MasterAccessRights", newRAR);
                }

                HTTPResource parent = getParent();
                if (parent!=null) {
                    parent.markModified(false);
                }

                if (inServerCluster) {
                    getServer().notifyInvalidation(getURL(), null);
                }

                if (metaIn != null) {
                    if (getBoolean(ATTR_SUPPORT_FORCELOGON, false)) {
                        setBoolean(ATTR_FORCELOGON, metaIn.getBooleanValue("ForceLogOn", false));

                    }
                }
            }
            else {

                if (bTop && !copyToDescendents) {
                    throw new AgoSecurityException(null, ResourcesRsrc.getIC(),
                      12, getURL(), null);
                }
                vErrs.addElement(getURL()+'\n');
            }

            if (copyToDescendents) {
                if (!bChildReadAllowed) {
                    bChildReadAllowed = 
                      accessAllowed(1) ||
                      accessAllowed(4);
                }
                if (bChildReadAllowed) {
                    copySecurityExpressions(metaIn, vErrs);
                }
                else {
                    String msg = ResourcesRsrc.getIC().buildMessage(
                      61, AmbryThread.getCurrentSession().getLocale(), null, null);
                    vErrs.addElement(msg+getURL()+'\n');
                }
            }

            if (bTop && vErrs.size() > 0) {
                Locale locale  = AmbryThread.getCurrentSession().getLocale();
                String bufText = ResourcesRsrc.getIC().buildMessage(62, locale, null, null);  
                StringBuffer buf = new StringBuffer(bufText);
                bufText = ResourcesRsrc.getIC().buildMessage(63, locale, null, null);  
                for (int i = 0; i < vErrs.size(); i++){
                    buf.append(bufText + (String)vErrs.elementAt(i));
                }
                bufText = ResourcesRsrc.getIC().buildMessage(64, locale, null, null);  
                buf.append(bufText);
                AccessRightsViolation e = new AccessRightsViolation(buf.toString());

                throw new AgoSecurityException(e, ResourcesRsrc.getIC(),
                  65, null, null);
            }
        }
        catch (IOException ioe) {
            throw new AgoUnrecoverableSystemException (ioe, ResourcesRsrc.getIC(),
              18, getURL(), null);
        }
        catch (SQLException sqle) 
        {
            throw new AgoUnrecoverableSystemException (sqle, ResourcesRsrc.getIC(),
              19, getURL(), null);
        }
    } 

    /**
     * Performs the actual setting of security on this directory.
     */
    public Reply setSecurityExpressions(Request request, AgMetaData metaIn, Vector vErrs)
      throws HTTPException {
        try {
            setSecurityExpressions (metaIn, true, vErrs);
        } 
        catch (AgoUnrecoverableSystemException urse) {
            handleException(request, 500, ResourcesRsrc.getIC(),
              4, null, null, -1, null, null, urse);
        } 
        catch (AgoSecurityException se) {
            Throwable exParent = AgoException.getParentException(se);
            if (exParent != null && exParent instanceof AccessRightsViolation
              && vErrs.size() > 0) {
                AccessRightsViolation arex = (AccessRightsViolation)exParent;
                String detail = arex.getMessage();
                handleException(request, 403, ResourcesRsrc.getIC().
                  getString(65), detail, null);
            } 
            else {
                se.printStackTrace();
                handleException(request, 403, ResourcesRsrc.getIC(),
                  4, null, null, -1, null, null, se);
            }
        }
        Reply reply = request.makeReply(200);
        reply.setLocation(getURL());
        reply.setContent(ResourcesRsrc.getIC().getString(552,
          request.getClient().getSession().getLocale()));

        return reply;
    }

    /**
     *  Take the contents of this directory and all of its
     *  descendents and copy the security expressions from the metaIn
     *  parameter.
     */
      protected void copySecurityExpressions(AgMetaData metaIn, Vector vErrs) 
        throws AgoUnrecoverableSystemException, AgoSecurityException
      {
        Enumeration enumeration = enumerateResourceIdentifiers();
        if (enumeration != null) {
             
              while (enumeration.hasMoreElements()) {
                    // Get the child name
                    String rname = (String) enumeration.nextElement();
             
                    // Lookup the child

                    HTTPResource resource = lookupStore(rname);
                    if (resource == null) {
                      throw new AgoUnrecoverableSystemException(null, ResourcesRsrc.getIC(),
                      17, rname, null);
                    }

                    resource.setSecurityExpressions(metaIn, false, vErrs);
              }
         }

      }

   //UNIT TEST. 
  
    public static void main(String []args) throws Exception
    {
      String resourceSID = args[0];
      String url = args[1];
      String identifier = args[2];
      String outfile = args[3];
      
      // Get the Class
      Class cls = null;
      try { cls = Class.forName("com.syrorio.srv.resources.AgDirectoryResource"); }
      catch (Exception ex) { ex.printStackTrace(); System.exit(1); }
  
      // Get a Store
      ResourceStore store = new SimpleResourceStore();
      ResourceStoreManager mgr = null;
      store.initialize(mgr, new File(resourceSID));
      
      // Get the class attributes
      AttributeRegistry.getClassAttributes(cls);
      
      // Create the resource
      AgDirectoryResource resource = new AgDirectoryResource();
      Hashtable defs = new Hashtable(11);
      defs.put("identifier", identifier);
      defs.put("url", url);
      defs.put("resource-store", store);
      defs.put("repository", resourceSID);
      
      resource.initialize(defs);
      
      DataOutputStream os = 
        new DataOutputStream(new FileOutputStream(outfile));
      
      // Pickle the resource
      resource.pickle(os);
      os.close();

      
      store.shutdown();
    }

    // ------------------------------------------------------------------------------
    /**
     * Does nothing.
     */
    // ------------------------------------------------------------------------------
    void loadWebbases ()
    {
    }


    public synchronized void setIndexUrl(String indexURL) throws AgoApiException, AmbryInternalException {
        
        getIndex();

        if (indexURL != null) {
            HTTPResource indexRsrc = lookupIndexResource(indexURL);
            if (indexRsrc == null) {
             throw new AgoApiException(null, ResourcesRsrc.getIC(),
                122, indexURL, null);
            }

        }

        setValue(ATTR_INDEX, indexURL);

        markModified();

        if (inServerCluster)
        {
            String invalURL = getURL().toString();
            String param = (null == indexURL) ? g_indexUpdate : (g_indexUpdate + indexURL);
            getServer().notifyInvalidation(invalURL, param);
        }
    }
    
    
    /**
     * Return whether this directory is empty, that is, has
     * no sub resources or not.
     * 
     * @return
     *  Returns true if this directory is empty, and has no sub resources.
     */
    public boolean isEmpty() {
        acquireChildren();
        
        Enumeration enumeration = children.enumerateResourceIdentifiers();
        if (enumeration.hasMoreElements()) {
            return false;
        }
        
        return true;
    }

    
    /** Directory Listing. Prepare an HTML directory listing for this directory.
     *  The listing is cached for clients with a session cookie.
     *  @param request The HTTP request being serviced.
     */
     public Reply getDirectoryListing(Request request) throws HTTPException
     {
    
      
      if( getServer().getDisableDirListing() )
      {
        handleException(request, 403,
            ResourcesRsrc.getIC(), 119,
            null, null, -1, null, null, null);
      }
    
      
      Reply reply = createDefaultReply(request, 200);
    
      HtmlGenerator cachedListing = getCachedDirectoryListing();
    
      
      long stamp = listing_stamp;

      if (cachedListing==null || !request.getClient().hasSessionCookie())
      {
          // Use the last modified time of this directory as the listing stamp.
        
         stamp = getLastModified();
     
         // Get the enumeration of children
         Enumeration enumeration = enumerateResourceIdentifiers();

         if ( enumeration == null )
         {
          handleException(request, 500,
            ResourcesRsrc.getIC(), 108,
            null, null, -1, null, null, null);
         }
    
         StringSort sorter = new StringSort(request.getClient().getSession().getLocale());
         enumeration = sorter.sort(enumeration, false);

         AgiHttpServletResponse sReply = reply.getServletResponse(request);

        HtmlGenerator g = new HtmlGenerator(ResourcesRsrc.getIC().buildMessage(
          130, request.getClient().getSession().getLocale(), AgSessionsResource.escapeHtml(getIdentifier()), null));
        g.append("<h1>" + AgSessionsResource.escapeHtml(getIdentifier()) + "</h1>");
        g.append("<pre>");
    
         while (enumeration.hasMoreElements())
         {
            // Get resource identifier
            String name = (String) enumeration.nextElement();
            
            // Fetch the resource. If it is null, skip it.
                
            HTTPResource resource = lookupStore(name);
            if (resource == null)
            {
                continue;
            }
    
            // Generate the line entry for this resource
            String icon =  resource.getIcon();
            if (icon != null)
            {
              g.append("<img src=\"" + getIconDirectory() + "/" + icon + "\">");
            }

            g.append("<a href=\"" + AgSessionsResource.escapeHtml(sReply.encodeURL(resource.getURL())) + "\">" + AgSessionsResource.escapeHtml(name) + "</a>");
            String title = resource.getTitle();
            if (title != null)
            {
              g.append(" " + title);
            }

            g.append("\r\n");
    
         }
    
          g.append("</pre>");
        g.close();
    
        if (!request.getClient().hasSessionCookie()) {
            HttpCacheControl CACHE_CONTROL_NOCACHE 
              = HttpFactory.makeCacheControl();
            CACHE_CONTROL_NOCACHE.setNoCache();
            String [] nocache = {"no-cache"}; 
            HttpTokenList PRAGMA_NOCACHE
              = HttpFactory.makeStringList(nocache);
            reply.setHeaderValue(Reply.H_CACHE_CONTROL, CACHE_CONTROL_NOCACHE);
            reply.setHeaderValue(Reply.H_EXPIRES, HttpFactory.makeString("0"));
            reply.setHeaderValue(Reply.H_PRAGMA, PRAGMA_NOCACHE);
            
        }
        else {
            cacheDirectoryListing(g, stamp);
        }
        cachedListing = g;


      }

      if(checkIfModifiedSince(request) == 1){
          return createDefaultReply(request, 304);
      }
      
      // And issue the reply
       reply.setLastModified(stamp);
       reply.setStream(cachedListing);
       
       return reply;
     }

     private synchronized HtmlGenerator getCachedDirectoryListing() 
     {
         if ((listing != null) && (getLastModified() <= listing_stamp)) {
             return listing;
         }

         listing = null;

         return listing;
     }

     private synchronized void cacheDirectoryListing(HtmlGenerator g, long stamp) {
        listing_stamp = stamp;
        listing = g;
     }

 /**
  * Write a second, more detailed directory listing 
  *
  */

     public Reply getDirectoryListingLong (Request request)
       throws HTTPException
     {

        
        if(getServer().getDisableDirListing() )
        {
          handleException(request, 403,
            ResourcesRsrc.getIC(), 119,
            null, null, -1, null, null, null);
        }
    
        // Last modified
        long tlm = getLastModified();
    
        // Get the enumeration of children

        Enumeration enumeration = enumerateResourceIdentifiers();
        if (enumeration == null)
        {
        handleException(request, 500,
          ResourcesRsrc.getIC(), 109,
          null, null, -1, null, null, null);
        }

     Reply reply = null;
     reply = createDefaultReply(request, 200);

     getURL();
    
     StringSort sorter = new StringSort(request.getClient().getSession().getLocale());
     enumeration = sorter.sort(enumeration, false);

     AgiHttpServletResponse sReply = reply.getServletResponse(request);

    HtmlGenerator g = new HtmlGenerator(ResourcesRsrc.getIC().buildMessage(
      130, request.getClient().getSession().getLocale(), AgSessionsResource.escapeHtml(getIdentifier()), null));
    g.append("<h1>" + AgSessionsResource.escapeHtml(getIdentifier()) + "</h1>");
    g.append(dir_tbl);
    while (enumeration.hasMoreElements())
        {
            
            // Get resource identifier
            String name = (String) enumeration.nextElement();
            
            // Fetch the resource. If it is null, skip it.
                
            HTTPResource resource = lookupStore(name);
            if (resource == null)
            {
                continue;
            }
    
            // Generate line entry for resource
        g.append("<th align=\"center\">");
            
        String url = sReply.encodeURL(resource.getURL());
        String contentType = resource.getContentType().toString();

            if (resource instanceof AgDirectoryResource) {
            url += "?" + g_accessMode + "=" + g_accessModeLong;
            if (MimeType.isPackage(contentType)) {
              contentType = MimeType.SILVERSTREAM_PACKAGE.toString();
            }
            else {
              contentType = MimeType.SILVERSTREAM_DIR.toString();
            }
            }
            else {
            url += "?" + g_accessMode + "=" + g_accessModeText;
        }

        g.append("<a href=\"" + AgSessionsResource.escapeHtml(url) + "\">" + AgSessionsResource.escapeHtml(name) + "</a>");

        String servingObject = AgServletResource.getServingObject(resource, url);

        if (servingObject != null) {
            g.append("<br> (");
            g.append(servingObject);
            g.append(")");
        }

        g.append("<th align=\"center\">");
            g.append(resource.getClass().getName());

            g.append("<th align=\"center\">");

        int semi = contentType.indexOf(';');
        if ( semi > 0 )
        {
          contentType = contentType.substring(0, semi);
        }
        g.append(contentType);

            g.append("<th align=\"center\">");
        int contentLength = resource.getContentLength();
        if (contentLength >= 0 )
        {
        g.append(Integer.toString(contentLength));
        }
        else
        {
        g.append(" ");
        }
            
            g.append("<th align=\"center\">");
        long resTLM = resource.getLastModified();
        Date mod = new Date(resTLM);
        g.append(mod.toString());
            g.append("</tr><tr>");
    
        // Update the modification time for the directory.
        if (resTLM > tlm)
        {
        tlm = resTLM;
        }
     }
    
    
      g.append("</table>");

    if (!request.getClient().hasSessionCookie()) {
        HttpCacheControl CACHE_CONTROL_NOCACHE 
          = HttpFactory.makeCacheControl();
        CACHE_CONTROL_NOCACHE.setNoCache();
        String [] nocache = {"no-cache"}; 
        HttpTokenList PRAGMA_NOCACHE
          = HttpFactory.makeStringList(nocache);
          reply.setHeaderValue(Reply.H_CACHE_CONTROL, CACHE_CONTROL_NOCACHE);
          reply.setHeaderValue(Reply.H_EXPIRES, HttpFactory.makeString("0"));
          reply.setHeaderValue(Reply.H_PRAGMA, PRAGMA_NOCACHE);
    }

     reply.setLastModified(tlm);
     reply.setStream(g);

     return reply;
     }

     /**
     * Comparable to a HTTPResource, the
     * the checkIfModifiedSince method compares a listing
     * to the If-Modified-Since header on a client request
     * to determine if it should return a 304 (Not Modified) response.
     *
     * @param request
     *       The Http Request to determine if the listing has not
     *       been modified since the If-Modified-Since header.
     *
     * @return
     *      Returns 0 if the request has no IMS, 1 if the listing is
     *      not newer than the IMS, and 2 if a new listing needs to be rendered.
     * @see com.syrorio.srv.resources.AgDirectoryResource#getDirectoryListing
     *
     */
    public int checkIfModifiedSince(Request request) {
        long ims = request.getIfModifiedSince();
        if (ims >= 0) {
           return (listing_stamp > 0) && (listing_stamp - 1000) <= ims ? 1 : 2;
        }
        return 0;
    }

    /** 
     * Build the directory listing as AgMetaData in the default format.
     *
     */
    public AgMetaData getMeta()
    {
        return getMeta(0);
    }

    /** 
     * Build the directory listing as AgMetaData, one entry per child.
     *
     * @param flags 
     *   The format of the listing
     *
     */
    public AgMetaData getMeta (int flags)
    {
        MimeType dirMimeType;

        if( (flags & 0x50000) != 0 )
        {
            // For text and xml return text/plain
            dirMimeType = MimeType.TEXT_PLAIN; 
        }
        else
        {
            dirMimeType = MimeType.SILVERSTREAM_DIR;
        }
        AgMetaData dirMeta =  new AgMetaData();
        String      name, contentType;
        int         len;
        long        modTime;


        Enumeration enumeration = enumerateResourceIdentifiers();

        HTTPResource resource;
        AgMetaData   entryMeta;
        while (enumeration.hasMoreElements())
        {
            // Get resource identifier
            name = (String) enumeration.nextElement();
            // Fetch the resource. If it is null, skip it.
            resource = lookupStore(name);
            if (resource == null)
            {
                continue;
            }
            entryMeta = new AgMetaData();
            entryMeta.setProperty ("Name", name);

            if (resource instanceof AgDirectoryResource) {
                contentType = resource.getContentType().toString();
                if (MimeType.isPackage(contentType))
                {
                    entryMeta.setProperty ("Content-Type",
                        MimeType.SILVERSTREAM_PACKAGE.toString());
                }
                else
                {
                    String newContentType = dirMimeType.toString();
                    if (contentType != null)
                    {
                        if (contentType.startsWith(newContentType))
                        {
                            String subType = ContentType.getSubtype(contentType);
                            if (!Misc.emptyString(subType))
                            {
                                newContentType = ContentType.setSubtype(newContentType, subType);
                            }
                        }
                    }
                    entryMeta.setProperty ("Content-Type", newContentType);
                }
            }
            else
            {
                entryMeta.setProperty ("Content-Type",
                    resource.getContentType().toString());
            }

            len = resource.getContentLength();
            if (len != -1)
            {
               entryMeta.setProperty ("Content-Length", new Integer(len));
            }

            modTime = resource.getLastModified();
            if (modTime != -1L)
            {
               entryMeta.setProperty ("Last-Modified", new Long(modTime));
            }

            String creator = resource.getCreatorUsername();
            if ((creator != null) && (creator.length() > 0))
            {
               entryMeta.setProperty ("_Creator", creator);
            }

            String checkout_user = resource.getString(ATTR_CHECKOUT_USER, null);
            if ((checkout_user != null) && (checkout_user.length() > 0))
            {
               entryMeta.setProperty ("CheckoutUser", checkout_user);
            }

            String client_string = resource.getString(ATTR_CLIENT_STRING, null);
            if ((client_string != null) && (client_string.length() > 0))
            {
               entryMeta.setProperty ("ClientString", client_string);
            }

            dirMeta.appendTail (entryMeta);

        }

        return dirMeta;
    }


   /**
    * Reply with the directory listing metadata streamed into a byte buffer.
    * @param flags how to get the metadata
    */

    public Reply getDirectoryListingMeta(Request request, int flags) 
      throws HTTPException
    {

      if(getServer().getDisableDirListing() )
      {
        String userAgent = request.getUserAgent();

        // Only non-text, non-xml requests from a SilverStream user agent
        // are allowed when directory listing is disabled.
        if( ((flags & 0x50000) != 0 ) ||
            userAgent == null ||
            ! AgVersionResource.isSilverStreamUserAgent(userAgent)
          )
        {
          handleException(request, 403, ResourcesRsrc.getIC(),
            119, null, null, -1, null, null, null);
        }
      }

        AgByteBuffer byteBuffer = null;
        AgMetaData dirMeta = getMeta (flags);

        flags = flags | 3;

        byteBuffer = streamMetaToByteBuffer(dirMeta.getFirstChild(), flags, this , null, request, null);

        MimeType dirMimeType;
        if( (flags & 0x50000) != 0 )
        {
            // For text and xml return text/plain
            dirMimeType = MimeType.TEXT_PLAIN;
        }
        else
        {
            dirMimeType = MimeType.SILVERSTREAM_DIR;
        }

        Reply reply = createDefaultReply(request, 200);
        reply.setContentType(dirMimeType);
        reply.setContent(byteBuffer);

        return reply;

    }


   /** 
    * Like checkIfModifiedSince, but for the meta listing stamp.
    */

    public int checkMetaIfModifiedSince(Request request) 
       {
           long ims = request.getIfModifiedSince();
           if (ims >= 0)
           {
               return (metaListing_stamp > 0) && (metaListing_stamp - 1000) <= ims ? 1 : 2;
           }
           return 0;
       }


   /**
    * Reply with the index of this directory as plain text.
    *
    */


   public Reply getDirectoryIndex(Request request)
         throws HTTPException
     {
        Reply reply = createDefaultReply(request, 200);
        reply.setContentType(MimeType.TEXT_PLAIN);

        String index = getIndex();
        if (index != null)
          {
            reply.setContent(index);
          }
        else
             {
                 reply.setContent("");
             }

        return reply;
    }

}//AgDirectoryResource
