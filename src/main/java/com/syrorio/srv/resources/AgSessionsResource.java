/*
 * Serves a snapshot of the server's sessions to administrators, after refusing requests for its
 * own access permissions and checking admin security on the administration resource. The access
 * mode parameter picks the output: absent or HTML gives an escaped HTML table sorted by session
 * name, text or binary gives the whole snapshot streamed as metadata, and any other mode fails
 * with 400. Each rendering takes a fresh snapshot from the session manager per request.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.SubMetaDataEnumeration;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A resource to get a list of active sessions
 */
public class AgSessionsResource extends HTTPResource
{
	/**
	 * Return a snapshot of this administration server's sessions
	 * @param request the HTTP request
	 * @return the HTTP reply with a list of information on this session
	 */
	public Reply get (Request request) throws HTTPException
	{
		Reply reply = null;
		request.getClient();
		int SID = -1;
		ResourceAccessRights rar = null;

		// Parameters are parsed once and read twice below: first the data parameter to refuse a
		// permissions request, then the access mode to pick the rendering.
		AgRequestParameters agrequest = processRequestParameters(request);

		String dataParam = agrequest.getValue(g_dataParam);
		// A request for this resource's permissions is refused with 400 before any security check,
		// because access here is governed by the administration resource instead.
		if (dataParam!=null && (dataParam.equals(g_security)))
		{
			Reply error = 
				ErrorLogResource.errorReply((HTTPResource)getWebbase().getRootResource(),
				request, HttpURLConnection.HTTP_BAD_REQUEST,
				"Illegal attempt to get access permissions for sessions resource",
				"The sessions resource does not have access permissions; it is protected by the administration resource", 
				null);

			throw new HTTPException(error);
		}

		//
		// allow only server admins
		//
		(AgAdminResource.getAdminResource()).checkSecurityHttp(request,1);

		String accessMode = agrequest.getValue(g_accessMode);
		// A null mode or the HTML mode falls through to the table; text and binary both go to the
		// metadata path, differing only in streaming format and content type.
		if (accessMode!=null && !accessMode.equals(g_accessModeHTML))
		{
			if (accessMode.equals(g_accessModeText)||accessMode.equals(g_accessModeBinary))
				return getSessionsMeta(request,accessMode.equals(g_accessModeText));
			else
			{
				Reply error = ErrorLogResource.errorReply((HTTPResource)getWebbase().getRootResource(),
					request, HttpURLConnection.HTTP_BAD_REQUEST,
					("The access mode " + accessMode + 
						" requested for this access is unrecognized and not supported."), null, null);
				throw new HTTPException(error);
			}
		}
		return getSessionsHTML(request);
	}

	private Reply getSessionsHTML (Request request)
	{
		final String sess_tbl = 
			"<p>Sessions:</p><table border>" +
			"<tr><th align=\"center\">Session ID</th>" +
			"<th align=\"center\">User</th>" +
			"<th align=\"center\">Logged on</th>" +
			"<th align=\"center\">Host</th>" +
			"<th align=\"center\">State</th>" +
			"<th align=\"center\">Idle (sec)</th>" +
			"<th align=\"center\">Client IDs</th>" +
			"</tr>";

		HtmlGenerator g = new HtmlGenerator("Sessions");

		AgMetaData sessMeta = getServer().getSessionManager().snapshot();

		g.append("<h2>SilverStream Server Sessions at " + new Date() + "</h2>");
		g.append(sess_tbl);

		//
		// TreeMap to sort entries in Session Name order
		//
		TreeMap tm = new TreeMap();
		// Snapshot entries are re-keyed by Name so iteration follows string order; a session
		// lacking a Name is keyed as noname, and sessions sharing a key keep only the last one
		// put.
		Enumeration subMeta = new SubMetaDataEnumeration(sessMeta,"Session");
		while (subMeta.hasMoreElements())
		{
			AgMetaData sMeta = (AgMetaData)subMeta.nextElement();
			tm.put(sMeta.getStringValue("Name","noname"),sMeta);
		}

		for (Iterator it = tm.values().iterator();it.hasNext();)
		{
			AgMetaData sMeta = (AgMetaData)it.next();
			g.append("<tr>");
			// Every string cell goes through escapeHtml, so a missing value shows as the text null
			// rather than failing.
			g.append("<td align=\"center\">" + escapeHtml(sMeta.getStringValue("Name")) + "</td>");
			g.append("<td align=\"center\">" + escapeHtml(sMeta.getStringValue("User")) + "</td>");
			g.append("<td align=\"center\">" + (new Boolean(
				sMeta.getBooleanValue("IsLoggedOn",false))).toString() +
				"</td>");
			g.append("<td align=\"center\">" + escapeHtml(sMeta.getStringValue("Host")) + "</td>");
			g.append("<td align=\"center\">" + escapeHtml(sMeta.getStringValue("State")) + "</td>");
			g.append("<td align=\"center\">" + Integer.toString(sMeta.getIntValue("Idle",0)) + "</td>");

			// Client IDs share one cell, each escaped and joined by single spaces, so a list of a
			// and b renders as a b.
			String[] clientList = sMeta.getStringArrayValue("ClientList");
			//
			// Put out client list
			//
			g.append("<td align=\"center\">");
			//
			// If no clients, add a blank cell
			//
			if (clientList==null)
			{
				g.append("&nbsp");
			}
			else
			{
				//
				// Put out clients separated by blanks
				//
				for(int ii=0; ii < clientList.length; ii++)
				{
					if (ii > 0) g.append(" ");
					g.append(escapeHtml(clientList[ii]));
				}
			}
			g.append("</td>");
			g.append("</tr>");
		}
		g.append("</table>");

		Reply reply = request.makeReply(HttpURLConnection.HTTP_OK);
		reply.setContentType(MimeType.TEXT_HTML);
		reply.setStream(g);
		return reply;
	}

	/**
	 * Escapes HTML special characters; null becomes "null".
	 */
	public static String escapeHtml(String s)
	{
		// String.valueOf turns null into the text null, so this never returns null; five
		// characters become entities and all others are copied, so a<b&c becomes a&lt;b&amp;c.
		String text = String.valueOf(s);
		// The input length is only the starting capacity; the buffer grows as entities lengthen
		// the output.
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private Reply getSessionsMeta(Request request, boolean textMode) throws HTTPException
	{
		AgMetaData sessMeta = getServer().getSessionManager().snapshot();

		AgByteBuffer byteBuffer = null;
		try
		{
			int flags = 0;
			// Text mode sets the text-format flag for the streamer; binary mode leaves the flags
			// at zero.
			if (textMode)
				flags |= 0x10000;  // text format
			byteBuffer = MetaDataStreamer.toByteBuffer(sessMeta,null,flags);
		}
		catch (IOException ex)
		{
			handleException((HTTPResource)getWebbase().getRootResource(),request,
				HttpURLConnection.HTTP_INTERNAL_ERROR, 
				"Failure Streaming Session Info",null, ex);
		}

		Reply reply = request.makeReply(HttpURLConnection.HTTP_OK);
		// The content type follows the same switch: plain text, or an octet stream for binary.
		if (textMode)
			reply.setContentType(MimeType.TEXT_PLAIN);
		else
			reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
		reply.setContent(byteBuffer);
		return reply;
	}
}
