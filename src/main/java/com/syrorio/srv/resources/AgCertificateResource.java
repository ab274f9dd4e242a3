/*
 * Serves certificate data over HTTP on top of the file-resource behaviour it extends. A GET with
 * an action query parameter streams either the client's own certificate bytes or its CA
 * certificate bytes; without one, the admin port is checked and the inherited GET runs. POST reads
 * the action field from the query string and checks write permission against the admin resource.
 * It then either goes to the inherited put or deletes the certificates whose Ids are listed in the
 * request body. getContent streams CA certificate information as metadata. Each database method
 * borrows a connection and releases it in a finally block.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.dbutil.CertificateHelper;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.sql.SQLException;

public class AgCertificateResource extends AgFileResource {

	
	static final String s_IOEXCEPT = "An I/O error occurred while accessing Certificates.";
	static final String s_SQLEXCEPT = "A database error occurred while accessing Certificates.";

	static final Integer g_CertTypeSrv = new Integer( 1 );
	static final Integer g_CertNumbSrv = new Integer( 0 );

	static String[] str_allow = { "GET", "PUT", "DELETE" };
	static {
	    // The allowed-method list is built once from str_allow when the class loads.
	    _allowed = HttpFactory.makeStringList( str_allow );
	    Attribute attribute = null;
	    Class cls = null;
	    try {
		// If the class cannot be found by name, the stack trace is printed and the JVM exits with
		// status 0.
		cls = Class.forName("com.syrorio.srv.resources.AgCertificateResource");
	    }
	    catch (Exception x) {
	      	x.printStackTrace();
	      	System.exit(0);
	    }
	}
	
	@Override
	public void initialize( Object[] values ) {
		super.initialize( values );
		// Marks the resource as accepting PUT, on top of whatever the superclass initialisation
		// set.
		setBoolean( ATTR_PUTABLE, true );
	}
	
	/** Handle an HTTP GET request: exports the client's user certificate when an
	 * action parameter is given, otherwise returns the resource content
	 * @param request the request
	 * @returns the reply
	 * @except HTTPException
	 */
	public Reply get( Request request ) throws HTTPException {
		String query = null;
		Reply reply = null;
		String sAction = null;
	
		try {
			query = request.getQueryString();

			// With no query string, or with no action parameter, control falls through to the
			// admin-port check and the inherited GET.
			if( query != null ) {
				AgoURLDecoder decoder = new AgoURLDecoder( new StringBufferInputStream( query ) );

				decoder.parse();

				sAction = parseString( decoder.getValue( g_action ) );
				if( sAction != null ) {
					// The export returns from here, so checkAdminPort below is not run on this
					// path.
					return exportUserCertificate( request, sAction );
				}
			}
		}
		catch( URLDecoderException ude ) {
			handleException( request, 400, ResourcesRsrc.getIC(), 54, getURL(), null, -1, null, null, ude );
		}
		catch( IOException ioe ) {
			handleException( request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, ioe );
		}
    	        
		checkAdminPort( request );
		return( super.get( request ) );
	}

	/** Handle an http POST request: perform creation or deletion of certificates as
	 * specified by the URL query string parameters.
	 * @param request HTTPRequest object
	 * @returns Reply object
	 * @except HTTPException
	 */
	public synchronized Reply post( Request request ) throws HTTPException, ClientException {

		// The admin-port check runs before any part of the query is parsed.
		checkAdminPort(request);

		String actStr;
		String query  = request.getQueryString();
		// throwHTTPExcept always throws, so a null query never reaches the decoder.
		if( query == null ) 
		   throwHTTPExcept( request, 400, 
			  "Query string missing", null );
	
		AgoURLDecoder decoder = new AgoURLDecoder( new StringBufferInputStream( query ) );

		try {
			decoder.parse();
		} catch( Exception e ) {
			throwHTTPExcept( request, 400,
				"URL parameter parse error",
				"Decoder raised exception: " + e );
		}

		// Unlike in get, the action is read without parseString; the comparisons below are
		// case-sensitive, and new and create are treated the same.
		if( null == (actStr = decoder.getValue( "action" )) )
			throwHTTPExcept( request, 400,
			"Missing action field in query string", null ) ;

		if( actStr.equals("new") ||
			actStr.equals("create") ) {
			// checkWritePermission returns the same request it was given, so the permission check
			// is chained straight into the call.
			return ( put( checkWritePermission( request ) ) );
		} else if( actStr.equals("delete") ) {
			deleteCert( checkWritePermission( request ) );
			Reply reply = request.makeReply( 200 );
			reply.setLocation( getURL() );
			reply.setContent( "<p>Certificate was successfully deleted" );
			return ( reply );
		} else
			throwHTTPExcept( request, 400,
				"Invalid action " + actStr + " in query string", null );

		// Never reached, since every other branch returns or calls throwHTTPExcept, which always
		// throws; Java still requires a return statement here.
		return null;
	}


	/** Checks whether the user has write permission on the administration
	 * resource; throws HTTPException if permission is lacking.
	 */ 
	private Request checkWritePermission( Request request ) throws HTTPException {

		// Delegates to the admin resource's HTTP security check with level 2, while getContent
		// asks checkAccess for level 1.
		AgAdminResource.getAdminResource().checkSecurityHttp( request,
		   2 );

		return request;
	} 

	public synchronized InputStream getContent( AgiSession session ) throws AgCertLicException {

		InputStream inp = null;
		AgConnection dbConn=null;

		AmbryWebbase wbs = getWebbase();
		try {
			// Access is checked before any connection is taken. Each failure type maps to its own
			// status: 500 for I/O and SQL errors, 403 for a rights violation.
			AgAdminResource.getAdminResource().checkAccess( 1 );
		}
		catch( IOException ex ) {
			throw new AgCertLicException( s_IOEXCEPT, 500, ex.getMessage(), ex );
		}
		catch( SQLException ex ) {
			throw new AgCertLicException( s_SQLEXCEPT, 500, ex.getMessage(), ex );
		}
		catch( AccessRightsViolation arv ) {
			throw new AgCertLicException( "Request for Certificate information denied", 403, arv.getMessage(), arv );
		}

		// Any failure while filling or streaming the metadata is reported with the SQL message and
		// status 500. The finally block releases the connection only if one was obtained.
		try {
			AgMetaData rootMeta = new AgMetaData();	// create a root metadata object to fill in
			dbConn = wbs.getConnection();
			CertificateHelper.getCACertInfo( dbConn, rootMeta );	
			inp = MetaDataStreamer.toInputStream(rootMeta, null, 0);
		}
		catch ( Exception ex ) {
			throw new AgCertLicException( s_SQLEXCEPT, 500, ex.getMessage(), ex );
		}
		finally {
			if( null != dbConn )
				wbs.releaseConnection(dbConn);
		}
		return inp;
	}

	protected synchronized void newContent( InputStream inp, int clength ) throws AgCertLicException, IOException {

		AgConnection dbConn=null;
		AgMetaData meta;
		AgMetaData tabmeta;
		AmbryWebbase wbmstr;

		wbmstr = AgWebbaseMgr.getWebbaseMgr().getWebmaster();

		// The body must parse as metadata whose Value entry holds the certificate bytes. A missing
		// tree or a missing Value gives a 400 before any connection is taken.
		meta = MetaDataParser.fromStreamNE(inp);
	
		if (meta == null) {
			throw new  AgCertLicException( "The supplied request had no content.", 400, "Unable to get metadata from request contents", null );
		}

		Object value = meta.getObjectValue("Value");
		if (value == null) {
			throw new  AgCertLicException( "The supplied request had no content.", 400, "Unable to get license string from contents", null );
		}


		try { 
			dbConn = wbmstr.getConnection();

			tabmeta = DBDatabase.getTable( wbmstr.getDBSchema(), "AgCertificates" );

			boolean rc = false;
			// A Value that is not a byte array fails this cast and, like any other failure in this
			// block, ends in the catch below.
			byte[] data = (byte[])value;
			rc = CertificateHelper.putCACert( dbConn, data, tabmeta);
			if ( !rc ) {
				throw new AgCertLicException( s_SQLEXCEPT, 400, "Could not insert certificate", null );
			}

		}
		catch ( Exception ex ) {
			throw new AgCertLicException( s_SQLEXCEPT, 400, "Invalid certificate.", null );
		}
		finally { 
			wbmstr.releaseConnection(dbConn);
		}
	}

	protected synchronized void deleteCert( Request request ) throws HTTPException, ClientException {

		AgConnection dbConn=null;
		InputStream inp;
		AgMetaData root;
		AgMetaData meta;

		AmbryWebbase wbs = getWebbase();
		try { 
			// sendContinue is called before the body stream is requested.
			sendContinue( request );

			if( ( inp = request.getInputStream() ) == null ) {
				throwHTTPExcept( request, 400, "The supplied request had no content.", "Unable to get an input stream from the request message" );
			} 

			root = MetaDataParser.fromStreamNE(inp);
			if (root == null) {
				throwHTTPExcept( request, 400, "The supplied request had no content.", "Unable to get metadata from request contents" );
			}
   
			// Each child of the root names one certificate by its Id. A root with no children
			// deletes nothing and returns normally, so post still replies 200.
			for (meta = root.getFirstChild(); meta != null; meta = meta.getNextMetaData()) {

				boolean rc = false;
				// -1 is the default for a missing Id, so a child without one stops processing with
				// a 400.
				int cnumb = meta.getIntValue("Id", -1);
				if (cnumb == -1) {
					throwHTTPExcept( request, 400, "The supplied request had no content.", "Unable to get license number" );
				}

				try { 
					// The connection is fetched once, for the first child, and reused for the
					// rest.
					if( null == dbConn )
						dbConn = wbs.getConnection();
					rc = CertificateHelper.delCACert(dbConn, cnumb);
				}
				catch ( SQLException ex ) {
					throwHTTPExcept( request, 500, s_SQLEXCEPT, ex.getMessage() );
				}

				// Processing stops at the first certificate that cannot be deleted; deletions
				// already done for earlier children are not reversed here.
				if ( !rc ) {
					throwHTTPExcept( request, 400, "Could not delete certificate " + cnumb, null );
				}
			}
		}
		catch( IOException ex ) {
			throwHTTPExcept( request, 500, s_IOEXCEPT, ex.getMessage() );
		}
		finally {
			if( null != dbConn )
				wbs.releaseConnection(dbConn);
		}
	}

	public Reply exportUserCertificate( Request request, String sAction ) throws HTTPException {
		Reply reply = null;
		ByteArrayInputStream rsi = null;

		// Whether the client has a user certificate is checked before any certificate bytes are
		// read.
		if( !request.getClient().haveUserCertificate() ) {
			handleException( request, 400, ResourcesRsrc.getIC(), 66, null, null, 67, null, null, null );
		}

		try {
			byte[] certBytes;

			// An action equal to g_dataParam, ignoring case, selects the client's own certificate;
			// any other action value selects its CA certificate.
			if( sAction.equalsIgnoreCase( g_dataParam ) ) {
				certBytes = request.getClient().getUserCertificateBytes();
			}
			else {
				certBytes = request.getClient().getUserCACertificateBytes();
			}
			rsi = new ByteArrayInputStream( certBytes );
			reply = createDefaultReply( request, 200 );
			reply.setStream( rsi, certBytes.length );
			reply.setContentType( MimeType.APPLICATION_OCTET_STREAM );
			// Clearing rsi once the reply holds the stream stops the finally block from closing a
			// stream the reply still has to send. If an exception happens earlier, the finally
			// block closes it.
			rsi = null;
		}
		catch( IOException ioe ) {
			handleException( request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, ioe );
		}
		finally {
			try {
				if( rsi != null ) {
					rsi.close();
				}
			}
			catch( IOException ex ) {
				; // ignore
			}
		}

		return reply;
	}

	void throwHTTPExcept( Request req, int stat, String msg1, String msg2 ) throws HTTPException {

		// Builds the error page through the root resource and always throws, which callers rely on
		// to stop after a failed check.
		Reply err = ErrorLogResource.errorReply( (HTTPResource)getWebbase().getRootResource(), req, stat, msg1, msg2, null );
		throw new HTTPException( err );
	}
}
