package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.dbutil.AgUserLicenseException;
import com.syrorio.srv.dbutil.AgUserLicenseHelper;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.http.AgUserLicense;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Resource for the state document containing certificate license strings
 * allowed to connect into the server.
 */
public class AgLicenseResource extends AgFileResource
{

  /**
   * String used to name a parameter in the PUT method query string to contain
   * the name of the State Server.  This is required when a new user license
   * certificate is being added.
   */
  static String str_StateServer = "UserLicServer";

  /**
   * Methods this resource answers; the static block below turns them into the allowed-method list.
   */
  static String[] str_allow = { "GET", "PUT", "DELETE", };
  static
  {
    _allowed = HttpFactory.makeStringList( str_allow );
    Attribute a = null;
    Class c = null;
    try
    {
      c = Class.forName( "com.syrorio.srv.resources.AgLicenseResource" );
    }
    catch (Exception x)
    {
      x.printStackTrace();
      System.exit( 0 );
    }
  }

  final static String s_IOEXCEPT = "An I/O error occurred while accessing User Licenses.";
  final static String s_SQLEXCEPT = "A database error occurred while accessing User Licenses.";


// COMMAND
  public void initialize( Object[] values )
  {
    super.initialize( values );
    // Marks the resource as accepting PUT, which the "new" action relies on when it forwards to
    // put.
    setBoolean( ATTR_PUTABLE, true );
  }


// OPERATION
  public synchronized Reply post( Request request )
  throws HTTPException, ClientException
  {
    // The admin port is checked before the query is parsed, so requests on other ports are refused
    // whatever the action.
    checkAdminPort( request );
    String queryStr, actStr;
    queryStr = request.getQueryString();
    if (queryStr == null)
    {
      // throwHTTPExcept always throws, so a null query string never reaches the decoder.
      throwHTTPExcept( request, 400, "Query string missing", null );
    }
    // Parse Query String parameters
    AgoURLDecoder d = new AgoURLDecoder( new StringBufferInputStream( queryStr ) );
    try
    {
      d.parse();
    }
    catch (Exception e)
    {
      throwHTTPExcept( request, 400, "URL parameter parse error", "Decoder raised exception: " + e );
    }
    // Get the 'action' parameter
    if (null == (actStr = d.getValue( "action" )))
    {
      throwHTTPExcept( request, 400, "Missing action field in query string", null );
    }
    // This is a NEW
    if (actStr.equals( "new" ))
    {
      // Appends this server's host to the query under str_StateServer, so newContent can compare
      // it with the server named in the license, e.g. "action=new" becomes
      // "action=new&UserLicServer=" plus the host.
      request.setState( "query", request.getQueryString() + "&" + str_StateServer + "=" +
                                 request.getClient().getServer().getHost() );
      return put( checkWritePermission( request ) );
    }
    // This is a DELETE
    if (actStr.equals( "delete" ))
    {
      deleteLic( checkWritePermission( request ) );
      Reply reply = request.makeReply( 200 );
      reply.setLocation( getURL() );
      reply.setContent( "<p>License was successfully deleted" );
      return reply;
    }
    // if we get here, the 'action' param is invalid or missing
    throwHTTPExcept( request, 400, "Invalid action " + actStr + " in query string",
                     null );
    // Never reached because throwHTTPExcept always throws; Java still requires a return here.
    return null;
  }

  /**
   * Since there is no state to hang off the content resource, we will just
   * check security and return the request.
   */
  private Request checkWritePermission( Request request )
  throws HTTPException
  {
    // Changing licenses checks level 2, while reading them in getContent checks level 1.
    AgAdminResource.getAdminResource().checkSecurityHttp( request, 2 );
    return request;
  }


  /**
   * Get a stream that contains a meta formatted list of all user licenses.
   * This should encapsulate everything in this resource.
   */
  public synchronized InputStream getContent( AgiSession session )
  throws AgCertLicException
  {
    try
    {
      // Access is checked before a connection is taken, so a refused caller gets 403 without
      // touching the database.
      AgAdminResource.getAdminResource().checkAccess( 1 );
    }
    catch (java.io.IOException e)
    {
      throw new AgCertLicException( s_IOEXCEPT, 500, e.getMessage(), e );
    }
    catch (java.sql.SQLException e)
    {
      throw new AgCertLicException( s_SQLEXCEPT, 500, e.getMessage(), e );
    }
    catch (AccessRightsViolation arv)
    {
      throw new AgCertLicException("Request for User License information denied", 403, arv.getMessage(), arv);
    }

    InputStream inp = null;
    AgConnection dbConn = null;
    AmbryWebbase wbs = getWebbase();
    try
    {
      // The loop is bounded by the count getLicenses returns, not by the vector's size.
      Vector lic = new Vector();
      AgMetaData meta, rootMeta;
      int cnt = 0;
      rootMeta = new AgMetaData();
      // Establish a database connection.
      dbConn = wbs.getConnection();
      // Get a list of all licenses
      cnt = AgUserLicenseHelper.getLicenses( dbConn, lic );
      // Remap the lic structure into a meta-tag stream.  Easier to do it this
      // way than to send it via the stateDictionary
      // <val>user license cert string<val>
      // <val>..</val>
      for (int i = 0; i < cnt; i++)
      {
        // Each license becomes one child node with a single "Value" property, in the order
        // returned; no licenses give an empty root.
        meta = new AgMetaData();
        meta.setProperty( "Value", (String) lic.elementAt( i ) );
        rootMeta.appendTail( meta );
      }
      // convert to an InputStream
      inp = MetaDataStreamer.toInputStream( rootMeta, null, 0 );
    }
    catch (java.io.IOException e)
    {
      throw new AgCertLicException( s_IOEXCEPT, 500, e.getMessage(), e );
    }
    catch (java.sql.SQLException e)
    {
      throw new AgCertLicException( s_SQLEXCEPT, 500, e.getMessage(), e );
    }
    finally
    {
      // The connection is handed back on every path, including failures.
      wbs.releaseConnection( dbConn );
    }
    return inp;
  }


  /**
   * Add a License Values within this document.
   */
  protected synchronized void newContent( InputStream inp,
                              int newContentLength,
                              Hashtable query )
  throws AgCertLicException, IOException
  {
    AmbryWebbase wbs = getWebbase();
    String lics = null;
    AgConnection dbConn = null;
    // make a metadata of the content
    AgMetaData meta = MetaDataParser.fromStreamNE( inp );

    // An unparsable or empty body is answered with 400.
    if (meta == null)
    {
      throw new AgCertLicException( "The supplied request had no content.",
                       400, "Unable to get metadata from request contents", null );
    }
    // retrieve our value string from the metadata
    lics = meta.getStringValue( "Value", null );
    if (lics == null)
    {
      throw new AgCertLicException( "The supplied request had no content.",
                       400, "Unable to get license string from contents", null );
    }
    try
    {
      AgUserLicense ulic = new AgUserLicense( lics );
      Object server = query.get( str_StateServer );
      // The server name check applies only when the query carries str_StateServer as a String;
      // without it any license is stored.
      if ((server != null) &&
          (server instanceof String) )
      {
        if (ulic.serverNameMatch( (String) server ) == false)
        {
          throw new AgCertLicException( "Server name in license string does not match this server.",
                           400, null, null );
        }
      }
      // Establish a database connection.
      dbConn = wbs.getConnection();
      // The server name is checked before a connection is opened; a false result from putLicense
      // is reported as a duplicate with 409.
      if (AgUserLicenseHelper.putLicense( dbConn, lics ) == false)
      {
        throw new AgCertLicException( "Duplicate license string.",
                         409, null, null );
      }
    }
    catch (AgUserLicenseException e)
    {
      // Helper failures map to 406 and raw SQL errors to 400, unlike the 500 used when reading.
      throw new AgCertLicException( s_SQLEXCEPT, 406, e.getMessage(), e );
    }
    catch (java.sql.SQLException e)
    {
      throw new AgCertLicException( s_SQLEXCEPT, 400, e.getMessage(), e );
    }
    finally
    {
      if (dbConn != null)
        wbs.releaseConnection( dbConn );
    }
  }


  protected synchronized void deleteLic( Request request )
  throws HTTPException, ClientException
  {
    AmbryWebbase wbs = getWebbase();
    AgConnection dbConn = null;
    try
    {
      // Sends the interim continue reply before the body is read.
      sendContinue( request );

      String lics = null;
      InputStream inp = request.getInputStream();
      AgMetaData meta, root;
      if (inp == null)
        throwHTTPExcept( request, 400, "The supplied request had no content.",
                         "Unable to get an input stream from the request message" );
      // Convert input stream into a meta tag container, to get to the contents.
      root = MetaDataParser.fromStreamNE( inp );
      if (root == null)
      {
        throwHTTPExcept( request, 400, "The supplied request had no content.",
                         "Unable to get metadata from request contents" );
      }
      // Establish a database connection.
      dbConn = wbs.getConnection();
      meta = root.getFirstChild();
      // Every child's "Value" is deleted in turn. A child without one stops with 400, and an
      // unknown license stops with 404. Licenses deleted before that stop stay deleted, and a root
      // with no children deletes nothing and succeeds.
      while (meta != null)
      {
        // retrieve our value string from the metadata
        lics = meta.getStringValue( "Value", null );
        if (lics == null)
        {
          throwHTTPExcept( request, 400, "The supplied request had no content.",
                           "Unable to get license string from contents" );
        }
        // Delete the license
        if (0 == AgUserLicenseHelper.delLicense( dbConn, lics ))
          throwHTTPExcept( request, 404, "License string not found.",
                           null );
        // Get the next license entry
        meta = meta.getNextMetaData();
      }
    }
    catch (java.io.IOException e)
    {
      throwHTTPExcept( request, 500, s_IOEXCEPT, e.getMessage() );
    }
    catch (java.sql.SQLException e)
    {
      throwHTTPExcept( request, 500, s_SQLEXCEPT, e.getMessage() );
    }
    finally
    {
      if (dbConn != null)
        wbs.releaseConnection( dbConn );
    }
  }


  /**
   * Create an error reply through ErrorLogResource.errorReply and throw it
   * as an HTTP exception.
   */
  void throwHTTPExcept( Request req, int stat, String msg1, String msg2 )
  throws HTTPException
  {
    // The error page is built against the webbase root resource, then thrown inside the exception.
    Reply err = ErrorLogResource.errorReply((HTTPResource) getWebbase().getRootResource(), req, stat, msg1, msg2, null);
    throw new HTTPException(err);
  }
}
