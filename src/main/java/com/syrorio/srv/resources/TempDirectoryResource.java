/*
 * Keeps an in-memory table of child resources keyed by identifier, lets callers register, look up,
 * unregister and delete them, and answers GET with a sorted HTML listing of the children.
 * registerResource hands each child its identifier, parent, server and url before storing it.
 * Every change to the table moves a last-modified time, which decides when the cached listing is
 * rebuilt and is what conditional requests are compared against. The table is created in
 * initialize and dropped on store shutdown, so the table-based methods need initialize to have run
 * first. createPath builds missing intermediate containers along a path, and main writes a newly
 * initialized instance to a file with pickle.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.StringSort;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.HttpCacheControl;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpTokenList;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.HTTPFilter;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class TempDirectoryResource extends ContainerResource
{
  // ======================================================
  // Attribute definitions used by the class.
  // ======================================================
  protected static int		ATTR_INDEX		= -1;
  /**
   * Each ATTR_ value stays -1 until the static block below registers its attribute and stores the
   * slot number the registry returns; the getters pass that slot to getValue, getString, getLong
   * or getBoolean.
   */
  protected static int		ATTR_ICONDIR	= -1;
  protected static int		ATTR_DIRSTAMP	= -1;
  //whether the resource allows its contents to be
  //negotiated ( by default )
  protected static int		ATTR_NEGOTIABLE	= -1;

  // ======================================================
  // Fields initialized dynamically by the class.
  // ======================================================

  // := null
  protected HtmlGenerator	listing			= null;
  
  // := -1
  protected long			listing_stamp	= -1;

  // := null
  Hashtable					contents		= null;

  // := -1
  long						m_lastModified	= -1;

  // counter used to generate identifiers for
  // resources registered without a name
  int						nextName		= 1;

  // ======================================================
  // Static initialization of the class attributes, and
  // its equivalent data members.
  // ======================================================
  static
  {
    //
    // Attribute definitions used by the class.
    //

    Attribute	attribute	= null;
    Class		cls			= null;
  
    try
    {
      // A failed lookup prints the stack trace and ends the whole JVM with status 1, before any
      // attribute is registered.
      cls = Class.forName("com.syrorio.srv.resources.TempDirectoryResource");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.exit(1);
    }

    // Register the "index" attribute.
    attribute = new StringAttribute("index", null, 2);
    ATTR_INDEX = AttributeRegistry.registerAttribute(cls, attribute);
    
    // Register the "icondir" attribute.
    attribute = new StringAttribute("icondir", null, 2);
    ATTR_ICONDIR = AttributeRegistry.registerAttribute(cls, attribute);
    
    // Register the "dirstamp" attribute.
    attribute = new DateAttribute("dirstamp", null, 1);
    ATTR_DIRSTAMP = AttributeRegistry.registerAttribute(cls, attribute);

    // Register the "negotiable" attribute.
    attribute = new BooleanAttribute("negotiable", Boolean.FALSE, 2);
    // When unset, the negotiable flag reads as false, both from this default and from the one
    // passed in getNegotiableFlag.
    ATTR_NEGOTIABLE = AttributeRegistry.registerAttribute(cls, attribute);
  }
  
  // ======================================================
  // Clones this object, and initializes the data members
  // of the class that do not have an entry in the 
  // AttributeRegistry.  
  // ======================================================
  public Object getClone(Object[] cloneArgs)
  {
    // No field of this class is set here; the clone is exactly what the superclass builds.
    TempDirectoryResource cl = (TempDirectoryResource) super.getClone(cloneArgs);
    return(cl);
  }
  
  // ======================================================
  // Creates a default resource. If your resource is simply
  // a named container, return null.
  // ======================================================
  public synchronized HTTPResource createDefaultResource(String ext)
  {
    // Never builds a default child: every extension yields null.
    return(null);
  }
  
  // ======================================================
  // Creates a named resource.
  // ======================================================
  protected synchronized HTTPResource createResource(String id, Request req)
  {
    // Always null, so a PUT or POST naming a missing child ends lookup with a null target and a
    // false result.
    return(null);
  }

  /**
   * Fills in the arguments the child is initialized with, overwriting any identifier, parent,
   * server or url the caller already put in args. The child url is this container's url plus id,
   * e.g. "/tmp/" and "a" give "/tmp/a", so it relies on the trailing slash that initialize adds.
   * An existing child under the same id is replaced without being deleted. Hashtable rejects null
   * keys and values, so id must not be null, and contents must exist.
   */
  public  synchronized void registerResource(String id, Resource resource,
                                             Hashtable args)
  {
    if ( args == null )
      args = new Hashtable(11);
    
    args.put( "identifier", id );
    args.put( "parent", this );
    args.put( "server", getServer() );
    args.put( "url", getURL() + id );

    // The child is initialized before it is put in the table, so lookup cannot return it before
    // initialize has run.
    resource.initialize( args );
    
    contents.put( id, resource );
    // Moving the modified time past listing_stamp forces the next listing to be rebuilt.
    markModified();
  }

  public synchronized String registerResource(Resource resource, Hashtable args)
  {
    // The counter is incremented before use, so with nextName starting at 1 the first generated id
    // is "2". If "2" is already taken, for example by an explicit registration, the loop moves on
    // to "3" and so on.
    String id = Integer.toString( ++nextName );
    while ( contents.containsKey( id ) )
      {
	id = Integer.toString( ++nextName );
      }
    
    registerResource( id, resource, args );
    return( id );
  }

  public  synchronized void unregisterResource(String id )
  {
    // An absent id removes nothing, but the modified time still advances below, so the next
    // listing is rebuilt anyway.
    if ( contents.containsKey( id ) )
      contents.remove( id );
    
    markModified();
  }

  public synchronized void save()
  {
  }

  public boolean getRelocateFlag()
  {
    // With this false, lookup answers a child container of this class that is requested without
    // directory form with a 404 instead of a 302 redirect.
    return ( false );
  }

  public boolean getExtensibleFlag()
  {
    return ( true );
  }

  public String getIndex()
  {
    // Null when unset; perform then falls back to the superclass instead of serving an index
    // child.
    return ( (String)getValue( ATTR_INDEX, null ) );
  }

  public String getIconDirectory()
  {
    return ( getString( ATTR_ICONDIR, "/icons" ) );
  }

  public long getDirStamp()
  {
    // -1 when no dirstamp has been set.
    return ( getLong( ATTR_DIRSTAMP, -1L ) );
  }

  public void markModified()
  {
    m_lastModified = System.currentTimeMillis();
  }

  public long getLastModified()
  {
    return ( m_lastModified );
  }
  
  public boolean getNegotiableFlag()
  {
    return (getBoolean( ATTR_NEGOTIABLE, false ));
  }
  
  public void initialize( Object[] args )
  {
    super.initialize( args );
    
    // Any earlier table is discarded, so children registered before a repeated initialize are
    // lost.
    contents = new Hashtable( 19 );

    // ensure that trailing slashes are present:
    String myURL = getURL();
    // A url such as "/tmp" becomes "/tmp/" so that registerResource can append child ids directly;
    // a null url is left unset.
    if ( myURL != null )
      if ( ! myURL.endsWith( "/" ) )
	setValue( ATTR_URL, myURL + "/" );

    // increment lastModified:
    markModified();
  }

  public synchronized boolean notifyStoreUnload(ResourceStore store)
  {
    return(false);
  }

  public synchronized void notifyStoreShutdown(ResourceStore store)
  {
    // After shutdown the table is gone, and lookup, enumeration and registration throw
    // NullPointerException until initialize builds a new one.
    contents = null;
  }

  public synchronized boolean notifyStoreStabilize(ResourceStore store)
  {
    return(true);
  }

  public Enumeration enumerateResourceIdentifiers()
  {
    return ( contents.keys() );
  }
  
  public HTTPResource lookup(String id)
  {
    // Returns null for an unknown id.
    return ( (HTTPResource)contents.get( id ) );
  }
  
  public boolean lookup(LookupState state, LookupResult targ)
       throws HTTPException
  {
    // The superclass gets the first chance to resolve the request; this container consumes a path
    // component only when the superclass declines.
    if ( super.lookup( state, targ ) )
      return ( true );

    // Consumes one component, which names the child the lookup is handed on to.
    String id = state.getNextComponent();
    if ( isTrace() )
      trace("TempDir: lookup " + getURL() + "[" + id + "]");

    HTTPResource resource = lookup( id );

    Request req = state.getRequest();
    
    //the lookup has been done successfully, but there are
    //no more components to look up and it is of container type,
    //the request is not for a directory and not internal:
    //the resource is not able to respond to directory listings
    if ( (!state.hasMoreComponents()) && 
	 (resource instanceof TempDirectoryResource) && 
	 !state.isDirectory() &&
	 (!state.isInternal()) )
    {
      // With no request to reply to, the target is cleared and success is reported without any
      // reply.
      if (req == null)
      {
        //let assume they figure out their issues internally
        targ.setTarget( null );
        return(true);
      }
      String cpath = resource.getURL();
      // The text is message 21 in the client's session locale, with the child url passed as both
      // arguments.
      String msg = ResourcesRsrc.getIC().buildMessage(21,req.getClient().getSession().getLocale(), cpath, cpath);

      // Only the child's own flag decides; for this class it is always false, so only a subclass
      // that overrides getRelocateFlag gets the redirect.
      if (( (TempDirectoryResource)resource).getRelocateFlag() )
      {
        //setup a 302 reply and let it be resent by client
        Reply reply = req.makeReply( 302 );
        reply.setContent( msg );
        reply.setLocation( cpath );
        targ.setTarget(null);
        targ.setReply( reply );
        return(true);
      }
      else
      {
        //set reply to 404 and indicate directory is not available to requestor
        Reply reply = req.makeReply( 404 );
        reply.setContent( msg );
        targ.setTarget(null);
        targ.setReply( reply );
        return(true);
      }
    }
    else if ( (resource == null) && (!state.hasMoreComponents()) &&
	      (req != null) && 
	      ( req.getMethod().equals( "PUT" ) || 
		req.getMethod().equals("POST")) )
    {
      // Only a PUT or POST on a missing final component reaches here, and createResource returns
      // null, so the lookup still fails.
      resource = createResource( id, req );
    }
    
    targ.setTarget( resource );
    // A found child continues the lookup with whatever components remain; when none is found the
    // target is null and false is returned.
    return ( resource != null ? resource.lookup( state, targ ) : false );
  }

  public synchronized Reply getDirectoryListing(Request req)
    throws HTTPException
  {
    // When the server disables listings, handleException is asked for a 403 with message 119
    // before any reply is built.
    if ( getServer().getDisableDirListing() )
    {
      handleException(req, 403, ResourcesRsrc.getIC(),
		      119, null, null,
		      -1, null, null, null);
    }
    
    Reply reply = createDefaultReply( req, 200 );

    // The listing is rebuilt when none is cached, when the table changed after the cached copy was
    // made, or whenever the client has no session cookie.
    if ( listing == null ||
         getLastModified() > listing_stamp ||
         !req.getClient().hasSessionCookie() )
    {
      Enumeration list = enumerateResourceIdentifiers();
      Locale loc = req.getClient().getSession().getLocale();
      // need to sort them
      StringSort ss = new StringSort(loc);
      // Identifiers are sorted using the client's locale, so the order can differ between clients.
      list = ss.sort( list, false );

      HtmlGenerator html = new HtmlGenerator(ResourcesRsrc.getIC().buildMessage(130, loc, getIdentifier(), null));
      html.append("<h1>" + getIdentifier() + "</h1>");
      html.append("<pre>");

      //code to handle encodeURL in DirectoryListing
      AgiHttpServletResponse sReply = reply.getServletResponse(req);
      
      while (list.hasMoreElements())
      {
	String id = (String) list.nextElement();
	// Each id is looked up again to read its icon, url and title.
	HTTPResource resource = lookup( id );
	String icon = resource.getIcon();
	
	// Icons are served from the icondir path, "/icons" by default, e.g. icon "dir.gif" gives
	// "/icons/dir.gif".
	if ( icon != null )
	  html.append( "<img src=\"" + getIconDirectory() +
		       "/" + icon + "\">" );
	
	// encodeURL lets the servlet response add session tracking to each link, so the built page is
	// tied to the requesting client's session.
	html.append( "<a href=\""+sReply.encodeURL(resource.getURL())+"\">" + id + "</a>" );

	String title = resource.getTitle();
	if ( title != null )
	  html.append( " " + title );

	html.append( "\r\n" );
      }

      html.append("</pre>");
      html.close();

      // The listing is tagged with the modified time it reflects; both the Last-Modified header
      // and checkIfModifiedSince use this stamp.
      listing_stamp = getLastModified();
      listing = html;

      if (! req.getClient().hasSessionCookie() )
      {
	//setup special cache control and pragma no-cache
	//for directory listings requested by clients w/o session
	//cookies configured

	HttpCacheControl CACHE_CONTROL_NOCACHE =
	HttpFactory.makeCacheControl();
	CACHE_CONTROL_NOCACHE.setNoCache();
	String[] nocache = { "no-cache" };
	HttpTokenList PRAGMA_NOCACHE =
	HttpFactory.makeStringList( nocache);
	reply.setHeaderValue(Reply.H_CACHE_CONTROL, CACHE_CONTROL_NOCACHE);
	reply.setHeaderValue(Reply.H_EXPIRES, HttpFactory.makeString( "0" ));
	reply.setHeaderValue(Reply.H_PRAGMA, PRAGMA_NOCACHE);
      }
    }

    // The page is taken before the cache is cleared, so a cookieless client's listing is served
    // once and never reused for another request.
    HtmlGenerator page = listing;
    if ( ! req.getClient().hasSessionCookie() )
      listing = null;

    // A conditional request whose date covers listing_stamp gets a fresh 304 reply, and the 200
    // reply built above is dropped.
    if ( checkIfModifiedSince( req ) == 1 )
      return ( createDefaultReply( req, 304 ) );
    
    reply.setLastModified( listing_stamp );

    reply.setStream( page );
    return ( reply );
  }

  // returns 1 if not modified, 2 if modified, 0 if unconditional
  public int checkIfModifiedSince(Request req)
  {
    long stamp = req.getIfModifiedSince();
    if ( stamp >= 0 )
      return ( ( listing_stamp > 0 &&
                 listing_stamp-1000 <= stamp ) ? 1 : 2 );
    return ( 0 );
  }
  
  public Reply get(Request req) throws HTTPException
  {
    // GET on this container always serves the directory listing, subject to the checks in
    // getDirectoryListing.
    return ( getDirectoryListing( req ) );
  }

  public synchronized  void notifyUnload()
  {
    super.notifyUnload();
  }

  // delete any substituted resources too:
  public synchronized  void delete()
  {
    // Each child is deleted but left in the table before the container itself is deleted.
    Enumeration list = enumerateResourceIdentifiers();
    while ( list.hasMoreElements() )
    {
      String id = (String)list.nextElement();
      HTTPResource resource = lookup( id );
      if ( resource != null )
        resource.delete();
    }
    
    super.delete();
  }
  
  public void delete( String id )
  {
    // Deletes the child and removes its entry from contents.
    HTTPResource resource = lookup( id );
    if ( resource != null )
    {
      // The child is deleted before its entry is removed; an unknown id changes nothing, not even
      // the modified time.
      resource.delete();
      unregisterResource( id );
    }
  }

  public Reply perform(Request req, HTTPFilter[] filters)
       throws HTTPException, ClientException
  {
    // When an index attribute is set, the child of that name serves the request, e.g. index
    // "home.html" runs that child's perform.
    String indexFile = getIndex();
    if ( indexFile != null )
    {
      HTTPResource resource = lookup( indexFile );
      if ( resource == null )
      {
        // A missing index child is reported as a 404 with message 120, thrown inside an
        // HTTPException rather than returned.
        Reply reply = req.makeReply( 404 );
        reply.setContent(ResourcesRsrc.getIC().buildMessage(120, req.getClient().getSession().getLocale(), indexFile, null));
        throw( new HTTPException( reply ));
      }
      
      Reply reply = resource.perform( req, filters );
      // Content-Location gives the url of the index child that produced the reply, not the
      // directory's url.
      reply.setContentLocation( resource.getURL() );
      
      return( reply );
    }
    else
      return( super.perform( req, filters ) );
  }

  /**
   * Walks a path and returns the container that should hold its last component, creating a
   * TempDirectoryResource for each missing intermediate component. For components a, b and c, a is
   * made under parent and b under a if they are absent, b is returned, and c is neither looked up
   * nor created. A single component returns parent unchanged. An existing intermediate child that
   * is not a ContainerResource causes an HTTPException with message 270 and that child's url.
   */
  public static ContainerResource createPath( ContainerResource parent, String urlName) throws HTTPException
  {
    LookupState state = new LookupState(urlName);
    String id = null;

    while (true)
    {
      id = state.getNextComponent();

      // The component just read is the last one, so the current container is returned without
      // looking that component up.
      if ( !state.hasMoreComponents() )
        return(parent);
      else
      {
        HTTPResource resource = parent.lookup( id );
        if ( resource == null )
        {
          resource = new TempDirectoryResource();
          parent.registerResource(id, resource, null );
        }

        try
        {
          parent = (ContainerResource) resource;
        }
        catch ( ClassCastException ex )
        {
          throw new HTTPException( ex, ResourcesRsrc.getIC(), 270, resource.getURL(), null, null );
        }
      }
    }
  }

  /**
   * Builds one resource and writes its pickled form to the output file; with fewer than four
   * arguments it ends in ArrayIndexOutOfBoundsException.
   */
  public static void main(String [] args) throws Exception
  {
    // expects:
    // args[0] the resource SID
    // args[1] the "url"
    // args[2] the "identifier" and 
    // args[3] the "output file"

    String resourceSID = args[0];
    String url		= args[1];
    String identifier	= args[2];
    String outfile	= args[3];

    Class cls = null;
  
    try
    {
      cls = Class.forName("com.syrorio.srv.resources.TempDirectoryResource");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.exit(1);
    }
    
    AttributeRegistry.getClassAttributes( cls );
    
    TempDirectoryResource resource = new TempDirectoryResource();

    Hashtable args2 = new Hashtable( 11 );
	 
    args2.put("identifier",identifier);
    args2.put("url", url);
	 
    // Only identifier and url are supplied as initialization arguments.
    resource.initialize( args2 );

    // The file is wrapped in a DataOutputStream, which pickle writes to.
    DataOutputStream os = new DataOutputStream( new FileOutputStream(outfile) );

    resource.pickle( os );
    os.close();
  }
}
