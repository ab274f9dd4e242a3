/*
 * Records timestamped events per thread while recording is switched on, and serves them over HTTP
 * as an HTML table or as streamed metadata in text or binary form. Callers anywhere in the server
 * invoke addTimestamp, which appends to a list keyed by the current thread in a shared static
 * table. get reads the same table under its lock to render it, or empties it when the clear action
 * is requested. Recording stays off until setRecordTimestamps(true) is called, so addTimestamp
 * does nothing by default.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AgTimestampResource extends HTTPResource
{
	/**
	 * Maps each Thread to a Vector of its AgTimestamp objects in recording order; every compound
	 * read or write synchronizes on this table.
	 */
	private static Hashtable g_sessionStamps = new Hashtable();
	/**
	 * Checked first by addTimestamp; switching it off stops new stamps but keeps those already
	 * recorded.
	 */
	private static boolean g_recordTimestamps = false;

	/**
	 * Header row with six columns; each row built in getStampsHTML appends exactly six cells to
	 * match it.
	 */
	private static final String time_tbl = "<p>Timestamped Events:<table border>"+
	"<tr><th align=\"center\">Session<th align=\"center\">Thread<th align=\"center\">Identifier<th "+
	"align=\"center\">Time<th align=\"center\">Elapsed<th align=\"center\">GC Count</tr>";

	/**
	 * Request parameter names come from the ini settings, falling back to the given defaults.
	 */
	private static final String g_action = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.ActionParam", "action");
	private static final String g_clear = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.ClearParam", "clear");

	public Reply get(Request request) throws HTTPException
	{
		Reply reply = null;

      // Runs before any action, so clearing the stamps also requires the security check to pass.
      AgAdminResource.getAdminResource().checkSecurityHttp(request, 1, 2);

		AgRequestParameters agrequest = processRequestParameters(request);

		String actionRequest = agrequest.getValue(g_action);
		if (actionRequest != null && actionRequest.equals(g_clear))
		{
			// Empties the shared table in place under its lock, so every thread's history is
			// discarded at once.
			g_sessionStamps.clear();
			reply = request.makeReply(200);
			reply.setContent("The timestamps have been reset.");
			return reply;
		}
	
		String accessMode = agrequest.getValue(g_accessMode);

		// A missing access mode defaults to the HTML table.
		if (accessMode == null || accessMode.equals(g_accessModeHTML))
		{
			reply = getStampsHTML(request);
		}
		else if (accessMode.equals(g_accessModeText) || accessMode.equals(g_accessModeBinary))
		{
			// Text and binary share the metadata path; the flag only changes the stream format and
			// the content type.
			reply = getStampsMeta(request, accessMode.equals(g_accessModeText));
		}
		else
		{
			Reply error = ErrorLogResource.errorReply((HTTPResource)getWebbase().getRootResource(),
				request, 400, "The access mode " + accessMode +
				" requested for this access is unrecognized and not supported.", null, null);
			throw new com.syrorio.srv.http.HTTPException(error);

		}

		return reply;
	}

	private Reply getStampsHTML(Request request)
	{
		Reply reply = null;
		HtmlGenerator g = new HtmlGenerator("Server Timestamps");
		g.append("<h2>SilverStream Server TimeStamps at "+
		new Date()+"</h2>");
		g.append(time_tbl);
		// The lock is held for the whole walk, so addTimestamp calls on other threads wait until
		// the page is built.
		synchronized (g_sessionStamps)
		{
			for(Enumeration threads = g_sessionStamps.keys();threads.hasMoreElements() ; )
			{
				Thread thread = (Thread)threads.nextElement();
				Vector<AgTimestamp> stamps = (Vector<AgTimestamp>)g_sessionStamps.get(thread);
				// Reset for each thread, so elapsed times never span two threads.
				long prevTime = 0;
				for(int i = 0; i < stamps.size();i++)
				{
					AgTimestamp stamp = (AgTimestamp)stamps.elementAt(i);
					g.append("<th align=\"center\">",stamp.m_sessionID);
					g.append("<th align=\"center\">",stamp.m_threadName);
					g.append("<th align=\"center\">",stamp.m_id);
					g.append("<th align=\"center\">",Long.toString(stamp.m_time));
					// Elapsed is the gap to the previous stamp of the same thread: times 1000 then
					// 1250 show 250, and the first stamp shows a blank cell.
					if(i == 0)
						g.append("<th align=\"center\">"," ");
					else
						g.append("<th align=\"center\">",Long.toString(stamp.m_time-prevTime));
					g.append("<th align=\"center\">",Long.toString(stamp.m_gcCount));
					g.append("</tr><tr>");
					prevTime = stamp.m_time;
				}
			}
		}

		g.append("</table>");
		reply = request.makeReply(200);
		reply.setContentType(MimeType.TEXT_HTML);
		reply.setStream(g);

		return reply;
	}

	private Reply getStampsMeta(Request request, boolean textMode) throws HTTPException
	{
		AgByteBuffer byteBuffer = null;
		AgMetaData stampMeta = stampsToMeta();
		
		try
		{
			int flags = 0;
			// text mode streams the metadata in readable form
			if (textMode)
				flags |= 0x10000;

			// Streams from the root's first child, which is the first thread node added by
			// stampsToMeta.
			byteBuffer = MetaDataStreamer.toByteBuffer(stampMeta.getFirstChild(), null, flags);
		}
		catch (IOException ex)
		{
			handleException(null, request, 500, "Failure Streaming Timestamp Info", null, ex);
		}

		Reply reply = request.makeReply(200);
		if (textMode)
			reply.setContentType(MimeType.TEXT_PLAIN);
		else
			reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);

		reply.setContent(byteBuffer);

		return reply;
	}

	private AgMetaData stampsToMeta()
	{
		// Builds a tree: the root, then one node per thread carrying Name and Thread properties,
		// each with one child per stamp in recording order.
		AgMetaData stampMeta = new AgMetaData();

		synchronized (g_sessionStamps)
		{
			for(Enumeration threads = g_sessionStamps.keys(); threads.hasMoreElements() ; )
			{
				Thread thread = (Thread)threads.nextElement();
				AgMetaData threadMeta = new AgMetaData();
				threadMeta.setProperty("Name", "AtTimestampThread");
				threadMeta.setProperty("Thread", thread.toString());
				Vector<AgTimestamp> stamps = (Vector<AgTimestamp>)g_sessionStamps.get(thread);

				for(int i = 0; i < stamps.size(); i++)
				{
					AgTimestamp stamp = (AgTimestamp)stamps.elementAt(i);
					AgMetaData thisStampMeta = stamp.toMetaData();
					threadMeta.appendTail(thisStampMeta);
				}

				stampMeta.appendTail(threadMeta);
			}
		}

		return stampMeta;
	}

	public final static void addTimestamp(AgiSession session, String id)
	{
		if( !g_recordTimestamps )
			return;

		AgTimestamp stamp = new AgTimestamp(session, id);
		Thread thread = Thread.currentThread();

		// Lookup and lazy creation of the thread's list happen under one lock, so two threads
		// cannot race on the table; each list only receives stamps from its own thread.
		synchronized (g_sessionStamps)
		{
			Vector sessionStamps = (Vector)g_sessionStamps.get(thread);
			if(sessionStamps == null)
			{
				// Initial capacity of 32; the Vector grows beyond that as needed.
				sessionStamps = new Vector(32);
				g_sessionStamps.put(thread, sessionStamps);
			}

			sessionStamps.addElement(stamp);
		}
	}

	public static void setRecordTimestamps(boolean recordTimestamps)
	{
		g_recordTimestamps = recordTimestamps;
	}
}
