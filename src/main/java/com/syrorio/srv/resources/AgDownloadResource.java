/*
 * HTTP container resource in front of an AmbryDownload. A GET passes the query parameters to the
 * download and returns its output as an uncacheable octet stream. A POST either handles a class or
 * refurl query or passes the body to the download as an update. DELETE, or a
 * connection-termination notice from the session, tears the resource down. initialize must run
 * first: it creates the child table, reads the download and session attributes registered in the
 * static block, and subscribes to session notifications. When a session was supplied, requests
 * from any other session get 403. Changes to the child table stamp m_lastModified.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.shr.http.HttpCacheControl;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpTokenList;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AmbryDownload;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.ClientNotification;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.SilverSession;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class AgDownloadResource extends ContainerResource implements ClientNotification
{
  /**
   * Token list holding GET and POST, filled by the first static block.
   */
  private static HttpTokenList _put_allowed = null;
  
  /*
   *  Retrieve some values from $INIFILE to decide where on the webbase to place the various resources.
   */
  private static final String g_classesDir =
    AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Classes", "SilverStream/Classes");

  /**
   * Parameter name, read from the ini file with default "query", under which processPostQuery
   * reads the query term for the referenced presentation's data sources.
   */
  private static final String g_query_term =
    AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.QueryParam", "query");
    
  /**
   * Parameter name, default "order-by", under which processPostQuery reads the ordering term.
   */
  private static final String g_orderBy_term =
    AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.OrderByParam", "order-by");

   // The download this context represents.
  private AmbryDownload      m_download;
  /**
   * Child resources keyed by identifier. It stays null until initialize runs.
   */
  private Hashtable m_children = null;

  /**
   * Session that owns this download. When it is null, the GET, POST and DELETE handlers skip the
   * session check and initialize does not register for notifications.
   */
  private SilverSession m_session;
  
  /*
   *  Keep an output buffer around for optimization
   */
  AgByteBuffer m_outBuffer = null;

  /**
   * Epoch milliseconds of the last child-table change, or -1 before initialize calls markModified.
   */
  long m_lastModified = -1;

  static
  {
    String[] str_allow = { "GET", "POST" };
    _put_allowed = HttpFactory.makeStringList(str_allow);

  }

  /**
   * Indices returned by AttributeRegistry in the static block below. They stay -1 until that block
   * runs.
   */
  protected static int ATTR_WEBBASE = -1;
  protected static int ATTR_DOWNLOAD = -1;
  protected static int ATTR_SESSION = -1;

  static
  {
    Attribute attr = null;
    final String myname = "com.syrorio.srv.resources.AgDownloadResource";
    Class classx = null;
    try
    {
      // The class is loaded by its own name so the attributes can be registered against it. If
      // that fails, the stack trace is printed and the JVM exits.
      classx = Class.forName(myname);
    }      
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.exit(0);
    }

    attr =
      new ObjectAttribute(
        "webbase",
        "com.syrorio.srv.ambry.AmbryWebbase",
        null,
        13);

    ATTR_WEBBASE = AttributeRegistry.registerAttribute(classx, attr);

    attr =
      new ObjectAttribute(
        "download",
        "com.syrorio.srv.ambry.AmbryDownload",
        null,
        13);

    // initialize passes this index to getValue to fetch the AmbryDownload supplied in the
    // resource's definition values.
    ATTR_DOWNLOAD = AttributeRegistry.registerAttribute(classx, attr);

    attr =
      new ObjectAttribute("session",  "com.syrorio.srv.http.SilverSession",
                          null, 13);

    ATTR_SESSION = AttributeRegistry.registerAttribute(classx, attr);

  }


  public AmbryDownload getDownload() { return m_download; }

  public void markModified()
  {
    m_lastModified = System.currentTimeMillis();
  }

  public long getLastModified()
  {
    return(m_lastModified);
  }

 /*
  *  GET requests are forwarded to the AmbryDownload, whose output
  *  becomes the content of the reply.
  */
  public Reply get(Request request) throws HTTPException, ClientException
  {

    // replyAction is declared outside the synchronized block so the deletion it may ask for can
    // run after the lock is released.
    Reply reply = null;
    int replyAction = 0;
    // The lock serialises GETs because they all write into the shared m_outBuffer. A second GET
    // would otherwise reset the buffer while the first is still filling it.
    synchronized(this)
    {
      AgoURLDecoder urlD = null;
      Client  client = request.getClient();
      if(isTrace())
      client.trace("AgDownload: get " + getIdentifier());

      /*
       * Requests against this download must come from the same
       * session that created it.
       */
      if( m_session instanceof SilverSession )
      {
          // The sessions are compared as object references, so only the exact session object given
          // at initialize passes.
          if( client.getSession() != m_session )
          {
              Reply error = request.makeReply(403);
              // The error text is looked up by message number in the requesting session's dialect.
              error.setContent(ResourcesRsrc.getIC().getString(240, request.getClient().getSession().getDialectcode()));
              throw new HTTPException( error );
          }
      }

      /*
       *  Extract the query-string into key=value pairs.
       */
      try
      {
        urlD = getUrlDecoder(request);
      }
      catch (URLDecoderException e)
      {
          Reply error = request.makeReply(400);
          error.setContent(ResourcesRsrc.getIC().getString(241, request.getClient().getSession().getDialectcode()));

          throw new HTTPException( error );
      }
      catch (IOException e)
      {
          Reply error = request.makeReply(400);
          error.setContent(ResourcesRsrc.getIC().getString(242, request.getClient().getSession().getDialectcode()));

          throw new HTTPException( error );
      }

      Hashtable params = urlD.getValues();

      int replyStatus = 200;

      // The buffer is created on the first GET and reset on later ones, so each reply starts
      // empty.
      if (m_outBuffer == null)
      {
        m_outBuffer = new AgByteBuffer();
      }
      else
      {
        m_outBuffer.reset();
      }

      ByteBufferOutputStream bout = new ByteBufferOutputStream(m_outBuffer);

      try
      {
        // The download writes its output into bout. A return value of 1 means this resource should
        // be deleted once the reply is built.
        replyAction = m_download.handleGetRequests(params, bout,
                                                   client.getUser());

        if(isTrace())
        client.trace("AgDownload: get " + getIdentifier() +
                     " returning successful reply");
      }
      catch (AmbryException ex)
      {
        // On an AmbryException the error is logged, and a 500 reply is still built from whatever
        // output reached the buffer. An IOException instead aborts the request as a
        // ClientException.
        replyStatus = 500;
        ErrorLogResource.logError((HTTPResource)getWebmaster().getRootResource(),
                                  ex.getMessage(),
                                  ex);
      }
      catch (IOException ex)
      {
        throw new ClientException(client,
                                  "I/O error replying to " +
                                  "client on download: " + ex);
      }


      // Build a reply request using the output buffered assembled above.
      reply = createDefaultReply(request,
                                 replyStatus);

      // The content type is always octet-stream, whatever the download wrote.
      reply.setContentType(com.syrorio.shr.mime.MimeType.APPLICATION_OCTET_STREAM);

      reply.setContent(bout.getBuffer());

      // Errors on close are ignored because the buffer has already been handed to the reply.
      try { bout.close(); } catch (IOException ex) { }


      /*
       * Configure the reply to direct Netscape and MS IE to not cache the download outputs.
       */
      final HttpCacheControl CACHE_CONTROL_NOCACHE = HttpFactory.makeCacheControl();
      CACHE_CONTROL_NOCACHE.setNoCache();
      final String[] nocache = new String[]{ "no-cache" } ;
      final HttpTokenList PRAGMA_NOCACHE = HttpFactory.makeStringList(nocache);
      
      reply.setHeaderValue(Reply.H_CACHE_CONTROL, CACHE_CONTROL_NOCACHE);

      reply.setHeaderValue(Reply.H_PRAGMA, PRAGMA_NOCACHE);

      reply.setHeaderValue(Reply.H_EXPIRES, HttpFactory.makeString("0"));


    }
    

    /*
     *  If the download asked for it, delete this download once the
     *  reply has been built.
     */
    if (replyAction == 1)
    {
      // Runs outside the lock. delete closes the download and unregisters this resource from its
      // parent, so this GET is the last one it answers.
      delete();
    }

    return reply;
  }

  /*
   *  POST requests are forwarded to the AmbryDownload as update requests,
   *  unless processPostQuery handles them first.
   */
  public Reply post(Request request) throws HTTPException, ClientException
  {
      Client  client = request.getClient();
      if(isTrace())
      client.trace("AgDownload: post " + getIdentifier());
      
      Reply reply = null;
      
      
      /*
       * Requests against this download must come from the same
       * session that created it.
       */
      if( m_session instanceof SilverSession )
      {
          if( client.getSession() != m_session )
          {
              Reply error = request.makeReply(403);
              error.setContent(ResourcesRsrc.getIC().getString(243, request.getClient().getSession().getDialectcode()));

              throw new HTTPException( error );
          }
      }


      /*
       * Pull out all named values in the query string section of the URL.
       */
      AgoURLDecoder urlD = null;
      
        try
        {
            urlD = getUrlDecoder(request);
        }
        catch (URLDecoderException e)
        {
        	Reply error = request.makeReply(400);
            error.setContent(ResourcesRsrc.getIC().getString(244, request.getClient().getSession().getDialectcode()));
            
            throw new HTTPException( error );
        }
        catch (IOException e)
        {
        	Reply error = request.makeReply(400);
            error.setContent(ResourcesRsrc.getIC().getString(245, request.getClient().getSession().getDialectcode()));
            
            throw new HTTPException( error );
        }
     
        Hashtable params  = urlD.getValues();

      
      /*
       * Requests carrying "class" or "refurl" parameters are answered by processPostQuery.
       */
        InputStream in = null;
        try
        {
            // processPostQuery returns null when neither "class" nor "refurl" is present. Only
            // then is the body read and passed to the download as an update.
            if( (reply  = processPostQuery( request, params )) != null )
            {
                return reply;
            }
            
        	in = request.getInputStream();

            if (in == null)
            {
              Reply error = request.makeReply(400);
              error.setContent(ResourcesRsrc.getIC().getString(246, request.getClient().getSession().getDialectcode()));
              
              throw new HTTPException( error );
            }

            // Called only after the body stream is known to exist, and before the download reads
            // from it.
            sendContinue(request);
        }
        catch (IOException ex)
        {
          throw new ClientException(client, ex);
        }

        // Each POST gets its own buffer because, unlike get, post is not synchronized on this
        // resource.
        ByteBufferOutputStream bout = new ByteBufferOutputStream();
        int replyStatus = 200;

        try
        {
          // The download reads the body from in and writes any reply bytes to bout.
          m_download.handleUpdateRequests(params, in, bout, client.getUser());

          if(isTrace())
          client.trace("AgDownload: post " + getIdentifier() +
                       " returning success");
      }
      catch (AmbryException ex)
      {
        // As in get, an AmbryException gives a logged 500 reply, while an IOException becomes a
        // ClientException.
        replyStatus = 500;
        ErrorLogResource.logError((HTTPResource)getWebmaster().getRootResource(),
                                  ex.getMessage(),
                                  ex);
      }
      catch (IOException ex)
      {
        throw new ClientException(client, ex);
      }

      /*
       *  Form & return response
       */
      reply = createDefaultReply(request,
                                 replyStatus);

      // No content type is set here, unlike in get.
      reply.setContent(bout.getBuffer());
      try { bout.close(); } catch (IOException ex) { }
      return reply;


  }
  
  /**
   * Handles POST requests with a "class" parameter (registers a redirection resource)
   * or a "refurl" parameter (creates downloads for the referenced presentation).
   * Returns null if neither parameter is present.
   * @param params
   * @throws IOException
   * @throws HTTPException
   */
  private synchronized Reply processPostQuery(Request request, Hashtable params) throws HTTPException, IOException
  {
	  // Synchronized, so registering redirections or creating presentation downloads does not
	  // interleave with other changes to the child table.
	  Client  client = request.getClient();
	  AgiSession ap = client.getSession();
      Reply      reply = null;
    try
    {
        // "class" takes precedence: when it is present, "refurl" is never examined.
        String classStr = (String) params.get("class");
        if (classStr != null)
        {
            String pathStr = (String)params.get("path");
            if ( pathStr == null )
            {
                Reply error = request.makeReply(400);
                error.setContent(ResourcesRsrc.getIC().getString(247, request.getClient().getSession().getDialectcode()));
                throw new HTTPException( error );
            }

            // For example, class "Foo" and path "/x", with the default ini value, register at
            // "SilverStream/Classes/Foo" below this resource a redirection to "/x".
            addRedirReference( ap, g_classesDir + "/" + classStr, pathStr );

            /*
             *  Make sure the input stream is fully read before
             *  returning an error
             */
            InputStream in = request.getInputStream();
            if (in == null)
            {
                handleException(request,
                        400,
                        ResourcesRsrc.getIC(),
                        234,
                        null,
                        null,
                        235,
                        null,
                        null,
                        null);
            }

            /*
             *  Consume input stream on HTTP POST
             */
            DataInputStream din = new DataInputStream (in);
            sendContinue(request);
            // The body is drained and then discarded, because a class request carries nothing for
            // the download.
            consumeInputStream(din);

            return createDefaultReply( request, 200 );
        }

        String refUrlStr = (String) params.get("refurl");
        // With neither parameter present, reply is still null, which tells post to treat the
        // request as an update.
        if( refUrlStr == null )
        {
            return reply;
        }

        String refName = (String)params.get("refname");
        // A refname that is missing or empty is passed to handleException with status 400 and
        // message 236.
        if( refName == null || refName.length() == 0 )
        {
              handleException(request,
                      400,
                      ResourcesRsrc.getIC(),
                      236,
                      null,
                      null,
                      -1,
                      null,
                      null,
                      null);
        }
         
        // Either term may be null when the client omits it.
        String queryTerm   = (String)params.get( g_query_term );
        String orderByTerm = (String)params.get( g_orderBy_term );
         
        // The presentation at refUrlStr is found from the root resource. Its data sources are
        // built and named after refname. Their downloads are then created under this resource,
        // together with class directories relative to the request URL.
        AgPresentationResource subPresent = AgPresentationResource.lookupPresentation((HTTPResource)this.getWebmaster().getRootResource(), refUrlStr);
        AgMetaData metaNode = subPresent.createDataSources(ap, queryTerm, orderByTerm);
        metaNode.setProperty("Name", refName);
        subPresent.createDownloadsForDataSources(ap, metaNode, m_download, this);
        subPresent.createDownloadClassDirectories(ap, request.getURL(), this);
         
        /*
         *  Make sure the input stream is fully read before
         *  returning an error
         */
        InputStream in = request.getInputStream();
        if (in == null)
        {
            handleException(request,
                    400,
                    ResourcesRsrc.getIC(),
                    237,
                    null,
                    null,
                    238,
                    null,
                    null,
                    null);
        }

        /*
         *  Consume input stream on HTTP POST
         */
        DataInputStream din = new DataInputStream (in);
        sendContinue(request);
        consumeInputStream(din);

        reply = createDefaultReply( request, 200 );
        reply.setContentType(MimeType.TEXT_PLAIN);

        // A successful reply carries the presentation's applet class as plain text.
        reply.setContent(subPresent.getAppletClass());
        return reply;


    }
    catch( ClientException cx )
    {
        // A ClientException and an AmbryException both map to status 500 with message 239 and this
        // resource's URL.
        handleException(request,
                500,
                ResourcesRsrc.getIC(),
                239,
                getURL(),
                null,
                -1,
                null,
                null,
                cx);
    }
    catch( AmbryException ex )
    {
       // A forced log-on wrapped inside an AmbryException is rethrown in its own type instead of
       // being turned into a 500.
       if (ex.m_parent instanceof AgForceLogOnException)
       {
         throw (AgForceLogOnException)ex.m_parent;
       }
       else
       {
         handleException(request,
                         500,
                         ResourcesRsrc.getIC(),
                         239,
                         getURL(),
                         null,
                         -1,
                         null,
                         null,
                         ex);
       }
    }

    // Reached only when one of the handleException calls above returns normally. reply may then
    // still be null.
    return reply;
  }
  


  public Reply delete (Request request) throws HTTPException, ClientException
  {
      Client client = request.getClient();
	  // The URL is captured before delete, because delete unregisters this resource from its
	  // parent.
	  String myURL = getURL();

      /*
       * Requests against this download must come from the same
       * session that created it.
       */
      if( m_session instanceof SilverSession )
      {
          if( client.getSession() != m_session )
          {
              Reply error = request.makeReply(403);
              error.setContent(ResourcesRsrc.getIC().getString(248, request.getClient().getSession().getDialectcode()));

              throw new HTTPException( error );
          }
      }


      delete();
      
      // 204 with a Location header and a zero length, so the reply has no body.
      Reply reply = request.makeReply(204);
      reply.setLocation(myURL);
      reply.setContentLength(0);
      return(reply);
  }

  /**
   *  This method should flush any data associated with this resource.
   *  It removes itself from its parent (closes itself in effect...)
   */
  public void delete()
  {
      if(isTrace()) trace("AgDownload: delete " + getIdentifier());
      String myName = getIdentifier();
      // Children are deleted one by one only when the "minimize-close-messages" system property is
      // set. Otherwise the table is left as it is. The values are copied to an array first,
      // because each child's delete may call unregisterResource on this table.
      if (m_children != null && System.getProperty("minimize-close-messages")!=null)
      {
        Object[] rsrcs = m_children.values().toArray();
        for(int i =0; i < rsrcs.length; i++)
        {
          Resource rsrc = (Resource)rsrcs[i];
          rsrc.delete();
        }

        m_children = null;
      }

      // Unsubscribing first means a later session termination does not call delete on this
      // resource again.
      if( m_session != null && m_session instanceof SilverSession )
      {
          ((SilverSession)m_session).unRegisterClientNotification( this );
      }

      m_download.close();
      ContainerResource parent = (ContainerResource)getParent();
      // The parent must be a ContainerResource, since the cast has no check.
      parent.unregisterResource(myName);
  }

  /**
   * Session callback. Ending the connection deletes the download and this resource.
   */
  public void connectionTerminationNotification(Object arg)
  {
      if (isTrace())trace("AgDownload: connection termination " + getIdentifier());
      delete();
  }

  /**
   * Registers a redirecting resource at the given local URL below this resource,
   * creating the intermediate directories as needed.
   *
   * @param ap AgiSession
   * @param localURL The local path at which the redirection is registered
   * @param redirURL The URL the registered resource redirects to
   * @throws AmbryException
   */
  public void addRedirReference( AgiSession ap, String localURL, String redirURL )   throws AmbryException
  {

      try
      {
          // createPath builds any missing containers along localURL.
          ContainerResource tempDir = TempDirectoryResource.createPath(this, localURL);
          // The last path segment is the child name, so "SilverStream/Classes/Foo" gives "Foo". A
          // URL with no slash is used whole.
          String identifier = localURL.substring( localURL.lastIndexOf('/')+1 );
          Resource r = null;
          // An existing child with that name is kept, so a repeated class request does not replace
          // the first redirection.
          if( (r = tempDir.lookup( identifier )) == null )
          {
              Hashtable defs = new Hashtable(11);
              defs.put( "location", redirURL );
              RelocateResource redir = new RelocateResource();
              tempDir.registerResource( identifier, redir, defs );
          }
      }
      catch (HTTPException e)
      {
          // The HTTPException is wrapped with message 250, localURL and this resource's URL, so
          // processPostQuery handles it as an AmbryException.
          throw new AmbryException(e,
              ResourcesRsrc.getIC(),
              250,
              localURL,
              this.getURL());
      }
  }


  public synchronized void registerResource(String identifier,
                                            Resource resource,
                                            Hashtable defs)
  {
    // Definition values filled in here overwrite any the caller supplied: the child's identifier,
    // parent, server and URL. The URL is this URL plus "/" plus the identifier.
    if (defs == null) defs = new Hashtable(11);
    defs.put("identifier", identifier);
    defs.put("parent", this);
    defs.put("server", getServer());
    defs.put("url", getURL() + "/" + identifier);
    resource.initialize(defs);
    // Hashtable.put replaces any child already registered under the same identifier.
    m_children.put(identifier, resource);
    markModified();
  }

  /**
   *  Remove the child with the given identifier
   */
  public synchronized void unregisterResource(String identifier)
  {
    // After a delete that cleared the children, this returns without stamping a modification.
    if (m_children == null) return;

    if (m_children.containsKey(identifier))
    {
      m_children.remove(identifier);
    }
    markModified();
  }

  /**
   *   Return the collection of identifiers of this download's children.
   */
  public Enumeration enumerateResourceIdentifiers()
  {
    return(m_children.keys());
  }

  public HTTPResource lookup(String name)
  {
    return (HTTPResource) m_children.get(name);
  }

  /**
   * Returns null, so requests for unknown names never create a child.
   */
  public HTTPResource createDefaultResource(String name)
  {
    return null;
  }

  public boolean lookup(LookupState ls, LookupResult lr) throws HTTPException
  {
    // The base class gets the first chance to resolve the path. Only when it fails is the next
    // component looked up among the children.
    if (super.lookup(ls, lr)) return (true);
    String name = ls.getNextComponent();
    if(isTrace()) trace("AgDownload: lookup " + getURL() + "/[" + name + "]");
    HTTPResource resource = lookup(name);
    lr.setTarget(resource);
    if( isTrace() )
    {
        if(resource == null) trace("AgDownload: lookup failed");
        else trace("AgDownload: lookup succeeded " + resource.getIdentifier());
    }
    // Resolution continues inside the matched child. A missing child ends the lookup with false
    // and a null target.
    return (resource != null ? resource.lookup(ls, lr) : false);
  }   
  

  public void initialize(Object values[])
  {
    super.initialize(values);
    // The child table is created before any child can register.
    m_children = new Hashtable(5);

    m_download =
      (AmbryDownload)getValue(
        ATTR_DOWNLOAD,
        null);

    m_session =
                (SilverSession)getValue(ATTR_SESSION,null);
    // Registers for notifications only when a session attribute was supplied, so
    // connectionTerminationNotification can delete this resource.
    if( m_session instanceof SilverSession )
    {
        m_session.registerClientNotification( this, null );
    }

    markModified();
  }

}
