/*
 * Answers a GET with status 200 and a plain-text body holding the ID of the session that the
 * requesting client belongs to, read fresh on each request.
 */
package com.syrorio.srv.resources;

import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.net.HttpURLConnection;

public class AgSessionIDResource extends HTTPResource
{
	public Reply get(Request request) throws HTTPException
	{
		Client client = request.getClient();
		AgiSession ap = client.getSession();
		Reply reply = request.makeReply(HttpURLConnection.HTTP_OK);
		reply.setContentType(MimeType.TEXT_PLAIN);
		reply.setContent(ap.getID());
		return reply;
	}
}
