package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rts.adminapi.AgiAdmStatSet;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.admin.AgoServer;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.ClientNotification;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.SilverSession;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;

/***
 * 
 * This class implements a resource which can be downloaded to get statistics data.
 * 
 */

public class AgStatDownloadResource extends HTTPResource 
  implements ClientNotification
{
  /***********************************************************************************************
   * Storage items.
   */
  //  The pointer to the admin agiServer object
	private AgoServer m_agiServer = null;
	//  The session that owns this resource
	private SilverSession m_session = null;
	
	private AgMetaData m_metaStatSet = null;
	//  The pointer to the statistics set
	private AgiAdmStatSet m_statSet;

  /**************************************************************************************************
   * Initalize the object.
   */
  
	//  The dynamically assigned Pickle ID for AGISERVER
	protected static int ATTR_AGISERVER = -1;
	//  The dynamically assigned Pickle ID for SESSION
	protected static int ATTR_SESSION = -1;
	//  The dynamically assigned Pickle ID for METASTATSET
	protected static int ATTR_METASTATSET = -1;
	static
	{
		Attribute attr = null;
		Class cls = null;
		
		try
		{
			cls = Class.forName("com.syrorio.srv.resources.AgStatDownloadResource");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		attr = new ObjectAttribute("agiserver", "com.syrorio.srv.api.AgiServer", null,
			13);
		ATTR_AGISERVER =
			AttributeRegistry.registerAttribute(cls, attr);
		attr = new ObjectAttribute("session", "com.syrorio.srv.http.SilverSession", null,
			13);
		ATTR_SESSION =
			AttributeRegistry.registerAttribute(cls, attr);
		attr = new ObjectAttribute("metastatset", "com.syrorio.rt.util.AgMetaData", null,
			13);
		ATTR_METASTATSET =
			AttributeRegistry.registerAttribute(cls, attr);
	}

	private long m_lastModified = -1;

	public void markModified()
	{
		m_lastModified = System.currentTimeMillis();
	}

	public long getLastModified()
	{
		return m_lastModified;
	}

  /**************************************************************************************************
   * Process a standard HTTP GET.
   * 
   * @param request the request object
   * @return reply object
   * @exception HTTPException
   * @exception ClientException
   */

	public synchronized Reply get (Request request)
			throws HTTPException, ClientException
	{
		AgoURLDecoder urlD = null;
		Client client = request.getClient();
		Reply reply = null;
		//  Log trace message
		if (isTrace())
		{
			client.trace("AgStatDownloadResource: get " + getIdentifier());
		}
		//  If the session has been defined and does not equal the session
		//  who wants to access this object, deny access to this function
		if (m_session instanceof SilverSession)
		{
			if (client.getSession() != (SilverSession)m_session)
			{
		    Reply error = request.makeReply(HttpURLConnection.HTTP_FORBIDDEN);
				error.setContent(ResourcesRsrc.getIC().
					getString(240, request.getClient().getSession().getDialectcode()));
		    throw new HTTPException(error);
			}
		}
		//  Make sure a statSet object exists
		if (null == m_statSet)
		{
	    Reply error = request.makeReply(HttpURLConnection.HTTP_INTERNAL_ERROR);
			error.setContent(ResourcesRsrc.getIC().
				getString(251, request.getClient().getSession().getDialectcode()));
	    throw new HTTPException(error);
		}
		//  Get the current statistics values
		long[] statValues = null;
		try
		{
		  statValues = m_statSet.getValues();
		}
		catch (Exception e)
		{
			//  report an error if the stat set cannot be read
	    Reply error = request.makeReply(HttpURLConnection.HTTP_INTERNAL_ERROR);
	    throw new HTTPException(error);
		}
		//  Post the data to the stream
		reply = request.makeReply(HttpURLConnection.HTTP_OK);
		reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
		try
		{
			ByteBufferOutputStream bout = new ByteBufferOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(bout);
			objOut.writeObject(statValues);
			objOut.flush();
			reply.setContent(bout.getBuffer());
		}
		catch (IOException e)
		{
	    Reply error = request.makeReply(HttpURLConnection.HTTP_INTERNAL_ERROR);
			error.setContent(ResourcesRsrc.getIC().
				getString(252, request.getClient().getSession().getDialectcode()));
	    throw new HTTPException(error);
		}
		return reply;
	}

  /**************************************************************************************************
   * Delete this object.
   */
  
	public Reply delete (Request request) throws HTTPException, ClientException
	{
		Client client = request.getClient();
		String myURL = getURL();
		//  If the session has been defined and does not equal the session
		//  who wants to access this object, deny access to this function
		if (m_session instanceof SilverSession)
		{
			if (client.getSession() != (SilverSession)m_session)
			{
		    Reply error = request.makeReply(HttpURLConnection.HTTP_FORBIDDEN);
				error.setContent(ResourcesRsrc.getIC().
					getString(248, request.getClient().getSession().getDialectcode()));
		    throw new HTTPException(error);
			}
		}
		delete();
		Reply reply = request.makeReply(HttpURLConnection.HTTP_OK);
		reply.setLocation(myURL);
		reply.setContentLength(0);
		return reply;
	}

		/**
		 * Unregisters this resource from its session and
		 * removes it from its parent container.
	 	 */
	public void delete()
	{
		if (isTrace())
		{
			 trace(new StringBuffer("AgStatDownloadResource: delete ").append(getIdentifier()).toString());
		}
		String myName = this.getIdentifier();
		if ((m_session!= null) && (m_session instanceof SilverSession))	{
			 ((SilverSession) m_session).unRegisterClientNotification(this);
		}
		ContainerResource parent = (ContainerResource)getParent();
		parent.unregisterResource(myName);
	}

	/**
	 * Implement Client Notification. We will delete this object
	 * when the session or client that owns it disconnects
	 */
	public void connectionTerminationNotification(Object arg)
	{
		if (isTrace())
		{
			 trace(new StringBuffer("AgStatDownloadResource: connection termination ").append(getIdentifier()).toString());
		}
		this.delete();		
	}

  /**************************************************************************************************
   * Initialize the object after unpickling it.
   * 
   * @param values an array of field values needed to initialize the object
   */
  
	public void initialize (Object[] values)
	{
		super.initialize(values);
		m_agiServer = (AgoServer)(getValue(ATTR_AGISERVER, null));
		m_session = (SilverSession)(getValue(ATTR_SESSION, null));
		m_metaStatSet = (AgMetaData)(getValue(ATTR_METASTATSET, null));
		if (m_session instanceof SilverSession)
		{
			( (SilverSession) m_session).registerClientNotification(this, null);
		}
		m_statSet = m_agiServer.getStatSet(m_metaStatSet);
		this.markModified();
	}
}
