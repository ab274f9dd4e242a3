/*
 * Serves the active listeners of a business object over HTTP, for the object, database and
 * argument named in the query. get parses the request parameters, checks security, then picks an
 * output by access mode: an HTML table of agents, or the listener metadata streamed as text or
 * binary. Both output paths fetch the listeners from the session's server through
 * PvBusinessObject.getListeners, and both turn a null result into a 400 error reply.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.SubMetaDataEnumeration;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.busobj.PvBusinessObject;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

/**
 * A resource used to get active listeners of a Pv Business Object
 *
 */
public class AgListenersResource extends HTTPResource {

  // for parsing query strings
  static final String g_dbname = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.DBNameParam", "dbname");
  /**
   * Query parameter name for the listener argument, read from the server ini settings with "arg"
   * as the default.
   */
  static final String g_arg = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.ArgParam", "arg");
  // for parsing html
  private static final String html_header = "<TABLE BORDER><TR><TH ALIGN=\"center\">Name</TH><TH ALIGN=\"center\">Database</TH></TR>";


  public Reply get(Request request) throws HTTPException {
	Reply reply = null;
	AgRequestParameters agrequest = null;
	request.getClient();

	// this can be really lenient here
	agrequest = processRequestParameters(request);
	// Parameters are processed before this check, and checkSecurityHttp at level 1 must pass
	// before any listener lookup is made.
	checkSecurityHttp(request, 1);

	String name = agrequest.getValue(g_name);
	String dbname = agrequest.getValue(g_dbname);
	String arg = agrequest.getValue(g_arg);
    String accessMode = agrequest.getValue(g_accessMode);

	// A missing access mode falls back to HTML, so a plain browser request needs no extra
	// parameter.
	if ( (accessMode == null) || accessMode.equals(g_accessModeHTML) ) {
		return getListenersHTML( request, name, dbname, arg );
	} else if ( accessMode.equals(g_accessModeText) || accessMode.equals(g_accessModeBinary)) {
		// Text and binary share one path; the boolean tells getListenersMeta which encoding and
		// content type to use.
		return getListenersMeta(request, name, dbname, arg, accessMode.equals(g_accessModeText));
	} else {
		// Any other mode gets a 400 error reply, built against the root resource and thrown as an
		// HTTPException.
		Reply error = ErrorLogResource.errorReply((HTTPResource)getWebbase().getRootResource(), request, 400,
								 "The access mode " + accessMode +" requested for this access is unrecognized and not supported.",
								 null, null);
		throw new HTTPException(error);
	}
  }
  
  /**
   * Renders a two-column table of listener names and databases, headed by the current server time.
   */
  private Reply getListenersHTML(Request request, String name, String dbname, String arg)
	  throws HTTPException
  {
	HtmlGenerator g = new HtmlGenerator("application server listeners");
	Enumeration subMeta;
	AgiServer server = request.getClient().getSession().getAgiServer();
	AgMetaData listeners = PvBusinessObject.getListeners(server, name, dbname, arg);

	if ( listeners == null ) {
		Reply error = ErrorLogResource.errorReply((HTTPResource)getWebbase().getRootResource(), request, 400,
								 "Could not get listeners for " + name + " in database " + dbname + " with arg " +arg,
								 null, null);
		throw new HTTPException(error);
	}

	// heading
	g.append("<H1>application server listeners at<BR>" + (new Date()) + "</H1>");

	// begin table - headers
	g.append(html_header);

    // iterate over agents, appending a row for each one
	subMeta = new SubMetaDataEnumeration(listeners, "AGENT");
	// Only children tagged AGENT become rows, each showing its Name and _DbName values; with none,
	// the table holds just the header row.
	while( subMeta.hasMoreElements() ) {
	  // get agent
	  AgMetaData sMeta = (AgMetaData) subMeta.nextElement();
      
	  g.append("<TR>");
	  g.append("<TD ALIGN=\"center\">", sMeta.getStringValue("Name"));
	  g.append("<TD ALIGN=\"center\">", sMeta.getStringValue("_DbName"));
	  g.append("</TR>");
	}

 	// Finish table
	g.append("</TABLE>");

	// put stream back into reply
    Reply reply = request.makeReply(200);
    reply.setContentType(MimeType.TEXT_HTML);
    reply.setStream(g);

	return reply;
  }

  /**
   * Streams the whole listener metadata tree into a byte buffer and sends it as the reply body.
   */
  private Reply getListenersMeta(Request request, String name, String dbname, String arg, boolean textMode)
	  throws HTTPException
  {
	Reply reply = null;
	AgiServer server = request.getClient().getSession().getAgiServer();
	AgMetaData listeners = PvBusinessObject.getListeners(server, name, dbname, arg);
	AgByteBuffer byteBuffer = null;

	if ( listeners == null ) {
		Reply error = ErrorLogResource.errorReply((HTTPResource)getWebbase().getRootResource(), request, 400,
								 "Could not get listeners for " + name + " in database " + dbname + " with arg " +arg,
								 null, null);
		throw new HTTPException(error);
	}

	try {
	  // Flags stay zero for binary output; text mode sets the streamer's text flag.
	  int flags = 0;
	  if ( textMode ) {
		// streamer flag for text output
		flags |= 0x10000;
	  }
	  byteBuffer = MetaDataStreamer.toByteBuffer( listeners, null, flags);
	} catch (java.io.IOException ex) {
	  handleException((HTTPResource) getWebbase().getRootResource(), request, 500, "Failure Streaming Listener Info", null, ex);
	}
	
  	reply = request.makeReply( 200 );
	// Content type follows the mode: plain text for text, octet stream for binary.
	if ( textMode ) {	
	  reply.setContentType(MimeType.TEXT_PLAIN);
	} else {
	  reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
	}
	reply.setContent(byteBuffer);
	return reply;
  }

}
