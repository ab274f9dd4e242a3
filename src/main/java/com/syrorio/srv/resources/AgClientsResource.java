/*
 * Renders an HTML table of the server's current clients for administrators. get refuses any
 * request whose data parameter asks for access permissions, since this resource has none of its
 * own; otherwise it checks admin security before building the page. getClientsHtml takes a
 * snapshot of the client pool and orders the entries by Id. It writes one row per entry and passes
 * URL, user agent and Via text through escapeHtml.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

public class AgClientsResource extends HTTPResource {

	public Reply get( Request request ) throws HTTPException {
		
		Reply reply = null;

		AgRequestParameters agrequest = processRequestParameters( request );
		String dataParam = agrequest.getValue( g_dataParam );
		
		// A missing data parameter also takes the HTML path; only an exact match with g_security
		// is refused.
		if( dataParam == null || !dataParam.equals( g_security ) ) {
			AgAdminResource.getAdminResource().checkSecurityHttp( request, 1 );
			return getClientsHtml( request );
		}
		
		// you're not allowed to get access permissions for clients, it's protected by the admin resource

		Reply error = ErrorLogResource.errorReply( (HTTPResource)getWebbase().getRootResource(), request, 400,
			"Illegal attempt to get access permissions for clients resource",
			"The clients resource does not have access permissions (it is protected by the administration resource)",
			null );
		throw new HTTPException( error );
	}
	
	private Reply getClientsHtml( Request request ) {
	
		HtmlGenerator g = new HtmlGenerator( "Clients" );
		g.append( "<h2>application server clients at " + new Date() + "</h2>" );
		g.append( "<p>Clients:<table border><tr>");
		g.append( "<th align=\"center\">Client ID</th>" );
		g.append( "<th align=\"center\">Session</th>" );
		g.append( "<th align=\"center\">Status</th>" );
		g.append( "<th align=\"center\">Socket</th>" );
		g.append( "<th align=\"center\">URL for Last Request</th>" );
		g.append( "<th align=\"center\">User Agent for Last Request</th>" );
		g.append( "<th align=\"center\">VIA Headers for Last Request</th>" );
		g.append( "</tr>" );
		
		AgMetaData meta = getServer().getClientPool().snapshot();
		AgMetaData childMeta = null;

		// Keying by Id sorts the rows in ascending order. When two children share an Id, only the
		// later one is kept, and all children without an Id share the key -1.
		TreeMap tm = new TreeMap();
		
		for( childMeta = meta.getFirstChild(); childMeta != null; childMeta = childMeta.getNextMetaData() ) {

			Integer key = new Integer( childMeta.getIntValue( "Id", -1 ) );
			tm.put( key, childMeta );
		}

		Iterator it = tm.values().iterator();
		for( ; it.hasNext(); )
		{
			childMeta = (AgMetaData)it.next();
			g.append( "<tr>" );
			g.append( "<td align=\"center\">" + childMeta.getIntValue( "Id", -1 ) + "</td>" );
			// Session, status and socket values are written without escaping, with &nbsp standing
			// in for a missing value.
			g.append( "<td align=\"center\">" + childMeta.getStringValue( "Session", "&nbsp" ) + "</td>" );
			g.append( "<td align=\"center\">" + childMeta.getStringValue( "Status", "&nbsp" ) + "</td>" );
			g.append( "<td align=\"center\">" + childMeta.getStringValue( "Socket", "&nbsp" ) + "</td>" );
			g.append( "<td align=\"center\">" + escapeHtml( childMeta.getStringValue( "URL", null ), "&nbsp" ) + "</td>" );
			g.append( "<td align=\"center\">" + escapeHtml( childMeta.getStringValue( "UserAgent", null ), "&nbsp" ) + "</td>" );
			g.append( "<td align=\"center\">" );

			// Each Via entry is escaped and followed by a space; a null entry prints as the word
			// null.
			String[] via = childMeta.getStringArrayValue( "Via" );
			if( via == null ) {
				g.append( "&nbsp" );
			}
			else {
				for( int ii = 0; ii < via.length; ii++ ) {
					g.append( escapeHtml( via[ ii ], "null" ) + " " );
				}
			}
			
			g.append( "</td>" );

			g.append( "</tr>" );
		}
		
		g.append( "</table>" );

	   	Reply reply = request.makeReply( 200 );
		reply.setContentType( MimeType.TEXT_HTML );
		reply.setStream( g );

		return reply;
	}

	// client-supplied values are escaped before being written into the page
	private static String escapeHtml( String value, String empty ) {
		// A null value returns the empty argument unescaped, so callers can pass markup such as
		// &nbsp.
		if( value == null ) {
			return empty;
		}
		// Replaces <, >, & and the double quote with entities and copies every other character;
		// for example a<b&c becomes a&lt;b&amp;c.
		StringBuffer sb = new StringBuffer( value.length() );
		for( int i = 0; i < value.length(); i++ ) {
			char ch = value.charAt( i );
			switch( ch ) {
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '&': sb.append( "&amp;" ); break;
				case '"': sb.append( "&quot;" ); break;
				default: sb.append( ch );
			}
		}
		return sb.toString();
	}
}
