package com.syrorio.srv.resources;

import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.net.HttpURLConnection;

/**
** AgEEResource contains the content for an EE server object.
*/

public class AgEEResource extends AgFileResource
{

	private volatile boolean m_enabled = false;

	/**
	** Handles a post that enables access
	*/
	public synchronized	Reply	post( Request request ) throws HTTPException, ClientException
	{
		// Only a session that may write this resource enables it
		checkSecurityHttp(request, 2);
		m_enabled = true;

		// Return a default reply
		Reply r = createDefaultReply(request, HttpURLConnection.HTTP_OK);
		r.setContent("OK");
		return (r);
	}

	/**
	** Override get to see if we are enabled
	*/
	public Reply get(Request request) throws HTTPException {

		if ( m_enabled == true )
			return	super.get( request );

		// Return a default reply
		Reply r = createDefaultReply(request, HttpURLConnection.HTTP_BAD_METHOD);
		r.setContent("Internal Access Denied.");
		return (r);
	}

}
