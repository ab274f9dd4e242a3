package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.http.HttpEntityTag;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpTokenList;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.DBXception;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.forms.ParameterHolder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.SilverSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Hashtable;

public class AgFileResource extends HTTPResource implements AgContentCacheHolder
{
	//-------------------------------------------------------------
    // +
    // FIELD AND CONSTRUCTOR SECTION
	// -
    //-------------------------------------------------------------

	private static HttpTokenList	_put_allowed  = null;
    HttpEntityTag                   etag          = null;
    protected int                   m_contentLength = -1;
    protected AgContentCacheEntry   m_cachedContents = null;

	static 
	{
		String[] str_allow =
			{"HEAD", "GET", "PUT", "OPTIONS"};
		_put_allowed = HttpFactory.makeStringList(str_allow);
	}

	static final String g_accessModeUUID;
	static final String g_attributes;

	static
	{
		g_accessModeUUID = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeUUID", "uuid");
		g_attributes = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AttributesDataParam", "attributes");
	}

	//-------------------------------------------------------------
	// +
	// private special properties section
	// -
	//-------------------------------------------------------------

	protected	static	int			ATTR_PUTABLE = -1;		///< putable attribute index
	protected	static	int			ATTR_STREAM_CONTENT	= -1;		///< provide resoures as stream
	//-------------------------------------------------------------
	// +
	// property utility section
	// -
	//-------------------------------------------------------------

	static
	{
		Attribute	attr = null;
		Class cls = null;
		try{
			cls = Class.forName("com.syrorio.srv.resources.AgFileResource");
			}
		catch(Exception ex)
			{ ex.printStackTrace();System.exit(0); }

		// store some special properties
		attr = new BooleanAttribute("putable", Boolean.FALSE, 2);
		ATTR_PUTABLE = AttributeRegistry.registerAttribute( cls, attr );
	}


	/** get the value of putable property */
	public boolean getPutableFlag() { return getBoolean( ATTR_PUTABLE, false); };

	/** check the putable property */
	public void checkPutable (Request client)
	  throws HTTPException
	{
	 boolean bypassPutableCheck =
		getServer().getProperties().getBoolean(getServer(),
			"com.syrorio.srv.bypassPutableCheck",false);
		if ( bypassPutableCheck == false && getPutableFlag() == false )
			handleException(client, 403,
				ResourcesRsrc.getIC(),649,getURL(),null,-1,null,null,null);
	}

	//-------------------------------------------------------------
	// +
	// configuration utility section
	// -
	//-------------------------------------------------------------

    /**
     *   return the file time stamp (last modification time)
     */
   public long getFileStamp() {
        return getLastModified();
    }

    /**
     * get File handle to backup file
     *  * default: getIdentifier() + '~'
     *  * overwrite: for your specific backup file
     */
    public File getBackupFile() {
        return new File(getIdentifier() + '~');
    }


    /**
     * get the length of the content
     *  * default: -1 if unknown
     *  * overwire: return the content length
     */
    public int getContentLength() {
        return m_contentLength;
    }

	//-------------------------------------------------------------
	// +
	// evaluation utility section
	// -
	//-------------------------------------------------------------

	private static void tryClose(InputStream in)
	{
		try
		{
			if (in != null)
				in.close();
		}
		catch(IOException e) { }
	}

	/**
	 * create a new content to the file
	 * @param in  a stream, connected to the remote
	 * @param newContentLength new content length
	 * @exception DBXception thrown when error occured
	 * @exception IOException thrown when socket error
	 * @exception InvalidResourceException thrown for an invalid resource
	 * @exception AgResourceException resource error
	 */
	protected synchronized void newContent(InputStream in, int newContentLength) throws DBXception, IOException,InvalidResourceException, AgResourceException {
		boolean updated = false;
		flushContentsCache();
		try
		{
			if (true == getWebbase().checkContentExist(getResourceSID()) )
				updated = getWebbase().updateContents(getResourceSID(), newContentLength, in);
			else
				updated = getWebbase().insertContents(getResourceSID(), newContentLength, in);

			if (false == updated)
				throw new DBXception(null , ResourcesRsrc.getIC(), 192, getURL(), null );
			
			m_contentLength = newContentLength;
			if (isTrace())
				trace("AgFileResource: updated "+newContentLength+"content bytes in file "+getURL());
		}
		catch (SQLException e)
		{
			throw new DBXception(e , ResourcesRsrc.getIC(), 180, null, null);
		}
		catch (DBXception | IOException e)
		{
			throw e;
		}
		catch (Exception x)
		{
			throw new DBXception(x , ResourcesRsrc.getIC(), 181, null, null);
		}


	}

	/**
	 * create a new content to the file
	 * @param in  a stream, connected to the remote
	 * @exception DBXception thrown when error occured
	 * @exception IOException thrown when socket error
	 * @exception InvalidResourceException thrown for an invalid resource
	 * @exception AgResourceException resource error
	 */
	protected synchronized void newContent(InputStream in)
		throws DBXception, IOException, InvalidResourceException, AgResourceException
	{
		newContent(in, -1);
	}

	/**
	 * create a new content to the file
	 * @param q a table of query terms, if any exist
	 * @param in  a stream, connected to the remote
	 * @exception DBXception if error, access rights not granted,...
	 * @exception IOException internal File IO error
	 * @exception InvalidResourceException thrown for an invalid resource
	 * @exception AgResourceException resource error
	 */
	protected synchronized void newContent(InputStream in, Hashtable q)
		throws DBXception, IOException, InvalidResourceException, AgResourceException
	{ newContent(in); }

	/**
	 * create a new content to the file
	 * @param in  a stream, connected to the remote
	 * @param q a table of query terms, if any exist
	 * @param newContentLength size of new content
	 * @exception DBXception if error, access rights not granted,...
	 * @exception IOException internal File IO error
	 * @exception InvalidResourceException thrown for an invalid resource
	 * @exception AgResourceException resource error
	 */
	protected synchronized void newContent(InputStream in, int newContentLength, Hashtable q)
		throws DBXception, IOException, InvalidResourceException, AgResourceException
	{ newContent(in, newContentLength); }

	/**
	 * create a new content to the file
	 * @param in  a stream, connected to the remote
	 * @param newContentLength size of new content
	 * @param q a table of query terms, if any exist
	 * @param session the client session
	 * @exception DBXception if error, access rights not granted,...
	 * @exception IOException internal File IO error
	 * @exception InvalidResourceException thrown for an invalid resource
	 * @exception AgResourceException resource error
	 */
	protected synchronized void newContent(InputStream in, int newContentLength, Hashtable q, AgiSession session)
		throws DBXception, IOException, InvalidResourceException, AgResourceException
	{ newContent(in, newContentLength, q); }


	/**
	 * check if resource can stream content to stream instance
	 * @return true: if resource streams its content, false: content is buffered
	 * @see getContent
	 */
	protected boolean canStreamContent() { return true; }
	/**
	 * get the content within a byte[] buffer
	 * @return byte[] buffer with content
	 * @exception AmbryException if error, access rights not granted,...
	 */
	public synchronized byte[] getContent()
		throws AmbryException
	{
		return null;
	}

	/**
	 * get the content within a stream instance
	 * @return a stream instance with content
	 * @exception AmbryException if error, access rights not granted,...
	 */
	public synchronized InputStream getContent(AgiSession ap_sess)
		throws AmbryException
	{
		return getContent(ap_sess, false);
	}

	/**
	 * get the content within a stream instance
	 * @return a stream instance with content
	 * @exception AmbryException Generic internal error
	 */
	private synchronized InputStream getContent(AgiSession session, boolean b_gaci)
		throws AmbryException
	{
		ContentHelper ch = null;
		InputStream in = null;
		InputStream ret = null;
		try
		{
			if(!b_gaci)
			{
				if(session instanceof SilverSession)
					// this call throws AgForceLogOnException if
					// the user does not have permission to access this content
					checkForceLogOn();
			}
			if (m_cachedContents != null)
			{
				try
				{
					// Retrieve the streaming blob cache content if it exists.
					ret = m_cachedContents.getContents();
					m_cachedContents.useEntry();
				}
				catch (IOException x)
				{
					flushContentsCache();
					getServer().errlog(ResourcesRsrc.getIC().buildMessage(
						719, 
						session.getLocale(), x.toString(),null));
				}
			}

			if (ret != null) 
				return ret;

			ch = getWebbase().getContents(getResourceSID(),session);
			if (ch != null)
			{
				in = ch.getInputStream();
				m_contentLength = ch.getContentLength();
				if (isTrace())
					trace("AgFileResource: read "+m_contentLength+" content bytes of file "+getURL());

				AgContentCache cacheMgr = getServer().getContentCache();
				AgContentCacheEntry cachedContents = cacheMgr.newEntry(this, m_contentLength);

				if (cachedContents != null)
				{
					cachedContents.setContents(in);
					in.close();

					m_cachedContents = cachedContents;
					ret = m_cachedContents.getContents();
				}
				// We did not cache the stream,
				// But InputStream in should still be open
				else
				{
					ret = in;
					in = null;
				}
			}
			else
			{
				if(!b_gaci)
					throw new DBXception(null, ResourcesRsrc.getIC(), 193, getURL(),  null);
			}
		}
		catch(AgForceLogOnException e)
			{ throw new AmbryException(e, ResourcesRsrc.getIC(), 182, null, null); }
		catch(IOException e)
			{ throw new DBXception(e , ResourcesRsrc.getIC(), 183, null, null); }
		catch(SQLException e)
			{ throw new DBXception(e , ResourcesRsrc.getIC(), 184, null, null); }
		finally
		{ tryClose(in); }

		return ret;
	}

	protected synchronized byte[] getContent(Hashtable q)
		throws AmbryException
	{
		return getContent();
	}

	protected synchronized InputStream getContent(AgiSession ap, Hashtable q)
		throws AmbryException
	{
		return getContent(ap);
	}

	//-------------------------------------------------------------
	// +
	// HTTP support section
	// -
	//-------------------------------------------------------------

    protected void updateCachedHeaders()
    {
        super.updateCachedHeaders();
        if( etag == null )
        {
            long lstamp = getFileStamp();
            if( lstamp >= 0)
            {
                String soid = Integer.toString(getOid());
                String stamp= Long.toString(lstamp);
                etag = HttpFactory.makeETag(false, soid+":"+stamp);
            }
        }
    }

    public void markModified() { markModified(true); }
    public void markModified( boolean bContentChange )
    {
      super.markModified();
      etag = null;
      if(bContentChange)
        setDirtyLoader();
    }

    // Tell this resource it's backing data source has been modified.
    public void invalidateResource(Serializable param)
    {
      setDirtyLoader();
      super.invalidateResource(param);
    }

  /**
   * produce and return a default reply.
   *
   * This function adds the ETag header to the reply if an
   * entity tag is known.
   */
    public Reply createDefaultReply(Request request, int status)
	{
        Reply reply = super.createDefaultReply(request, status);
        if(etag != null)
            reply.setHeaderValue(Reply.H_ETAG, etag);
        return reply;
    }

	/* [PUTABLE] record the putable meta-attribute */
	public synchronized void setValue (int idx, Object value)
	{
		super.setValue(idx, value);
		if (idx == ATTR_PUTABLE)
		{
			if (value == Boolean.TRUE)
			allowed = _put_allowed;
				else
			allowed = _allowed;
		}
	}
    //-------------------------------------------------------------
    // +
    // request evaluation section
	// -
	//-------------------------------------------------------------
    // results: 0 = bypassed, 1 = failed, 2 = passed
    public int checkIfMatch(Request req)
    {
		HttpEntityTag[] tags = req.getIfMatch();
        if( tags != null )
        {
            if ( etag != null)
            {
				HttpEntityTag t = tags[0];
				if( t.getTag().equals("*") ) return 2;
				for(int i=0; i<tags.length; ++i )
				{
                    t = tags[i];
					if( t.isWeak() ) continue;
					if( t.getTag().equals(etag.getTag()) )
						return 2;
				}
            }
            return 1;
        }
        return 0;
    }

    public int checkIfNoneMatch(Request req)
    {
        HttpEntityTag[] tags = req.getIfNoneMatch();
        if( tags != null )
        {
            if ( etag == null)
                return 2;
            HttpEntityTag t = tags[0];
            if( t.getTag().equals("*") ) return 1;
            for(int i=0; i<tags.length; ++i )
            {
                t = tags[i];
                if( t.isWeak() ) continue;
                if( t.getTag().equals(etag.getTag()) )
                    return 1;
            }
            return 2;
        }
        return 0;
    }

    public int checkIfModifiedSince(Request req)
    {
        long ims = req.getIfModifiedSince();
        long cmt = getLastModified();
        if (ims >= 0)
        {
            return ((cmt > 0)&&((cmt-1000) <= ims)) ? 1 : 2;
            // (cmt-1000) is for loosing millis information.
        }
        return 0;
    }

    public int checkIfUnmodifiedSince(Request req)
    {
        long iums = req.getIfUnmodifiedSince();
        long cmt = getLastModified();
        if (iums>=0)
        {
            return ((cmt > 0)&&((cmt-1000) >= iums)) ? 1 : 2;
            // (cmt-1000) is for loosing millis information.
        }
        return 0;
    }

    //-------------------------------------------------------------
    // +
    // request handling section
	// -
	//-------------------------------------------------------------
	/**
	 * produce the response to an HTTP HEAD request
	 * by default, this generates a reasonable Last-Modified header
	 * as well as headers for special conditional access needs
	 * @param request the client request on an HTTP or Silver channel
	 */
	public Reply head(Request request)
		throws HTTPException
	{
        updateCachedHeaders();

		checkSecurityHttp(request, 1);
		if(checkIfMatch(request) == 1)
		{
			Reply r = request.makeReply(412);
			r.setContent(ResourcesRsrc.getIC().getString(190,
				request.getClient().getSession().getDialectcode()));
            return r;
		}
		if(checkIfNoneMatch(request) == 1)
			return createDefaultReply(request, 304);
		if(checkIfModifiedSince(request) == 1)
			return createDefaultReply(request, 304);
		if(checkIfUnmodifiedSince(request) == 1)
		{
			Reply r = request.makeReply(412);
			r.setContent(ResourcesRsrc.getIC().getString(190,
				 request.getClient().getSession().getDialectcode()));
			return r;
		}

		return createDefaultReply(request, 200);
	}

	/**
	 * produce the response to an HTTP GET request
	 * for AgFileResources, this calls getContent and hands to a stream in the reply
    @param request the client request on an HTTP or Silver channel
	*/
	public Reply get(Request request)
		throws HTTPException
	{
		Reply reply = null;
		InputStream rsi = null;
		try
		{
			reply = getAssociatedClassInfo(request);
			if (reply == null)
			{
				checkForceLogOn();
				checkSecurityHttp(request, 1);
				AgRequestParameters agrequest = processRequestParameters(request);
				String accessMode = agrequest.getValue(g_accessMode);
				if(accessMode != null && accessMode.equals(g_accessModeUUID))
					return getUUIDReply(request, agrequest);

                // Support for "conditional GET"
				updateCachedHeaders();
				Reply validatedReply = null;
				if(checkIfModifiedSince(request) == 1)
				{
					if (getWebbase().checkContentExist(getResourceSID()) == true)
					{
						validatedReply = createDefaultReply(request, 304);
						return validatedReply;
					}
				}
				else if(checkIfMatch(request) == 1)
				{
					if (getWebbase().checkContentExist(getResourceSID()) == true)
					{
						validatedReply = request.makeReply(412);
						validatedReply.setContent(ResourcesRsrc.getIC().getString(190, request.getClient().getSession().getDialectcode()));
						return validatedReply;
					}
				}
				else if(checkIfUnmodifiedSince(request) == 1)
				{
					if (getWebbase().checkContentExist(getResourceSID()) == true)
					{
						validatedReply = request.makeReply(412);
						validatedReply.setContent(ResourcesRsrc.getIC().getString(190, request.getClient().getSession().getDialectcode()));
						return validatedReply;
					}
				}
				else if(checkIfNoneMatch(request) == 1)
				{
					if (getWebbase().checkContentExist(getResourceSID()) == true)
					{
						validatedReply = createDefaultReply(request, 304);
						return validatedReply;
					}
				}

				reply = createDefaultReply(request, 200);

				ParameterHolder decoder = agrequest.getDecoder();
				Hashtable queryTerms = null;
				if (decoder != null)
				{
					queryTerms = decoder.getValues();
				}

				if (canStreamContent())
				{
					rsi = getContent(request.getClient().getSession(),queryTerms);
					reply.setStream(rsi, m_contentLength);
					rsi = null;
				}
				else
				{
					// This creation in 2 steps allows you to find out if
					// getContent(...) will throw an exception before any content
					// is set on the reply
					AgByteBuffer content = new AgByteBuffer(getContent(queryTerms));
					reply.setContent(content);
				}
			}
		} // end try
		catch (AccessRightsViolation arv)
		{
			handleException(request, 403, ResourcesRsrc.getIC(), 152, null, null,  153, null, null, arv);
		}
		catch (AgCertLicException certlic)
		{
			handleException(
				(HTTPResource) getWebbase().getRootResource(), 
				request, certlic.status, certlic.getMessage(), certlic.msg2, certlic.excp);
		}
		catch (DBXception ex)
		{
			handleException(request, 500, ResourcesRsrc.getIC(), 154, null, null,  -1, null, null, ex);
		}
		catch (AmbryException a)
		{
			handleException(request, 500, ResourcesRsrc.getIC(), 155, null, null,  -1, null, null, a);
		}
		catch (SQLException s)
		{
			handleException(request, 500, ResourcesRsrc.getIC(), 155, null, null,  -1, null, null, s);
		}
		finally
		{
			tryClose(rsi);
		}

		return reply;
	}

    /** currently handles the following types of requests:
     *  http://host/filename.ext?accessMode=binary&action=gaci
     */
	public Reply getAssociatedClassInfo(Request request)
		throws HTTPException, DBXception, AmbryException
	{
		Reply reply = null;
		InputStream rsi = null;
		ByteBufferInputStream bbis = null;
		AgRequestParameters agrequest = processRequestParameters(request);
		String accessMode = agrequest.getValue(g_accessMode); // ambry specific
		String action = agrequest.getValue(g_action);  // silver specific
		if(agrequest.numKeys() != 2 ||
			g_accessModeBinary.equals(accessMode) != true ||
			action == null || action.equals("gaci") != true)
		{
			return reply;
		}
		reply = createDefaultReply(request, 200);
		rsi = getContent(request.getClient().getSession(), true);
		try
		{
			AgMetaData meta;
			if(rsi != null)
			{
				try
				{
					meta = MetaDataParser.fromStream(rsi);
				}
				catch(MalformedMetaDataException mmde)
				{
					meta = new AgMetaData();
				}

				// remove all non-class contents
				AgMetaData metaChild = meta.getFirstChild();
				AgMetaData metaNext = null;
				while(metaChild != null)
				{
					metaNext = metaChild.getNextMetaData();
					if(metaChild.getType().equals("ClassList") != true &&
						metaChild.getType().equals("EarEJBJar") != true &&
						metaChild.getType().equals("EarWARJar") != true &&
						metaChild.getType().equals("EarCARJar") != true &&
						metaChild.getType().equals("EarUtilityJar") != true)
					{
						metaChild.remove();
					}
					metaChild = metaNext;
				}
			}
			else
			{
				meta = new AgMetaData();
			}
			// streams and serializes metadata to stream
			bbis = MetaDataStreamer.toByteBufferInputStream(meta, null, 0);
            reply.setStream(bbis, bbis.size()); 
			// null reference so we don't prematurely destroy. bbis is handed over to cleanup.
			bbis = null; 
		}
		catch(Exception e)
		{
			handleException(request, 500,
				ResourcesRsrc.getIC(),55,null, null,  -1, null, null, e);
		}
		finally
		{
			tryClose(rsi);
			tryClose(bbis);
		}

		return reply;
	}

	/**
	 * Process HTTP POST requests
	 * @param request HTTPRequest object that the POST request was made on.
	 * @return Reply object
	 * @exception HTTPException For errors in HTTP protocol.
	 * @exception ClientException For internal errors.
	 */
	public synchronized Reply post(Request request)
		throws HTTPException, ClientException
	{
		if(isTrace())
			trace("AgFile: post "+getIdentifier());

		return put(request);
	}

	/**
	 * update the data of the file
	 * @param request the client request on an HTTP or Silver channel
	 */
	public synchronized Reply put(Request request)
		throws HTTPException, ClientException
	{
		return put(request, true);
	}


	public synchronized Reply put(Request request,boolean bDesigner)
		throws HTTPException, ClientException
	{

		if (bDesigner)
			checkDesignPort(request);
        else
			checkAdminPort(request);

		Client client = request.getClient();
		AgiSession session = client.getSession();
		if(request.hasQueryString())
		{
            // try to handle an attribute update if indicated
			Reply reply = postWithQuery(request, session);
            if (reply != null) return reply;
		}
		checkForceLogOn();
        updateCachedHeaders();

		checkPutable(request);

		Reply validatedReply = null;
		if ( checkIfMatch(request) == 1
		|| checkIfNoneMatch(request) == 1
		|| checkIfModifiedSince(request) == 1
		|| checkIfUnmodifiedSince(request) == 1 )
		{
			validatedReply = request.makeReply(412);
            validatedReply.setContent(ResourcesRsrc.getIC().getString(190, request.getClient().getSession().getDialectcode()));
			return validatedReply;
		}

		InputStream in = null;

		try {
			in = request.getInputStream();
			if (in == null)
			handleException(request, 400, ResourcesRsrc.getIC(), 156, null, null,  157, null, null, null);

			MimeType rtype = null;
			MimeType type = null;

			if (request.hasContentType()) {
				rtype = request.getContentType();
				type = getContentType();
				int type_match = -1;

				if( rtype.match(MimeType.APPLICATION_X_WWW_FORM_URLENCODED)
					 !=4){
					if ((type == null) ||
					  ((type_match=rtype.match(type))>0) &&
					  (type_match !=4))
							setValue(ATTR_CONTENT_TYPE,rtype);
					else
					if(type_match<0)
					{
						in.close(); in = null;
						handleException(request,415,ResourcesRsrc.getIC(),158, type.toString(),null,-1,null,null, null);
					}

				}
			}

			sendContinue(request);
			checkSecurityHttp(request, 2);

			Hashtable queryTerms = null;
			AgRequestParameters agrequest = processRequestParameters(request);
			ParameterHolder decoder = agrequest.getDecoder();
			if (decoder != null)
				queryTerms = decoder.getValues();

			setDirtyLoader();
			newContent(in, request.getContentLength(), queryTerms, session);
			in.close();
			in = null;

			ResourceAccessRights rar = getAccess();
			ResourceAccessRights parentRAR = getParentAccessRights();

			if (rar == null && parentRAR != null && request.getURLPath().indexOf("__AgTest_") == -1)
			{
				try
				{
					ResourceAccessRights newRar = new ResourceAccessRights();
					parentRAR.copy(newRar);
					if (getWebbase().setSecurityRights(getResourceSID(), newRar) == false)
						handleException(request, 400, ResourcesRsrc.getIC(), 178, getURL(), null,  -1, null, null, null);
					setAccess(newRar);
				}
				catch (IOException e)
				{
					handleException(request, 400, ResourcesRsrc.getIC(), 142, null, null,  -1, null, null, e);
				}
				catch (SQLException e)
				{
					handleException(request, 400, ResourcesRsrc.getIC(), 143, null, null,  -1, null, null, e);
				}
				catch (AgoException e)
				{
					handleException(request, 400, ResourcesRsrc.getIC(), 144, null, null,  -1, null, null, e);
				}
				catch (Exception e)
				{
					handleException(request, 400, ResourcesRsrc.getIC(), 144, null, null,  -1, null, null, e);
				}
			}
		}
		catch (IOException iox)
		{
			handleException(
				request, 
				500, 
				ResourcesRsrc.getIC(), 
				159, 
				null, 
				null,
				-1, 
				null, 
				null, 
				iox
			);
		}
		catch (AgCertLicException certlic)
		{
			handleException(
				(HTTPResource) getWebbase().getRootResource(), 
				request, 
				certlic.status, 
				certlic.getMessage(), 
				certlic.msg2, 
				certlic.excp
			);
		}
		catch (AmbryException ex)
		{
			handleException(
				request, 
				500, 
				ResourcesRsrc.getIC(), 
				163, 
				null, 
				null, 
				-1, 
				null, 
				null, 
				ex
			);
		}
		catch ( InvalidResourceException ex )
		{// cleanup and return(internal server) error
			super.delete();
			handleException(
				request, 
				500, 
				ResourcesRsrc.getIC(), 
				176, 
				null, 
				null,
				-1, 
				null, 
				null, 
				ex
			);
		}
		catch ( AgResourceException x )
		{
			handleException(
				request, 
				500, 
				ResourcesRsrc.getIC(), 
				706, 
				null, 
				null,
				-1, 
				null, 
				null, 
				x
			);
		}
		finally
		{
			if(in != null)
			{
				try
				{
					consumeInputStream(in);
				}
				catch(IOException ex)
				{
				//ignore
				}
				in = null;
			}
		}
		markModified(false);

		boolean resourceExists = true;

		if (getJustCreated())
		{
			resourceExists = false;
		}


		if (inServerCluster)
		{
			if (getJustCreated())
			{
				resourceExists = false;
				setJustCreated(false);
			}	

			getServer().notifyInvalidation(getURL(),null);
		}


		if (validatedReply != null)
		{
			return validatedReply;
		}

		Reply reply = null;
		reply = request.makeReply(resourceExists ? 200 : 201);
		reply.setLocation(getURL());
		reply.setLastModified(getLastModified());

		reply.setContent(ResourcesRsrc.getIC().getString(194, request.getClient().getSession().getDialectcode()));
		return reply;
	}

	/**
	 * delete datastore contents
	 * @param session the client session
	 * @exception AmbryException For access rights errors.
	 * @exception AgResourceException resource error
	 */
	protected synchronized void deleteContent(AgiSession session)
		throws AmbryException, AgResourceException
	{
		String myURL = getURL();
		int sid = getResourceSID();

		try {
			if (isTrace())
				trace("AgFileResource: deleting "+myURL+" sid "+sid);
			
			flushContentsCache();
			if (getWebbase().deleteResource(sid) == false)
				throw new DBXception(null , ResourcesRsrc.getIC(), 188, Integer.toString(sid), null );
			if (inServerCluster)
				getServer().notifyInvalidation(getURL(),null);
			if (isTrace())
				trace("AgFileResource: deleted "+myURL);
		}
		catch (SQLException e)
		{
			throw new DBXception(null, ResourcesRsrc.getIC(), 195, myURL, null);
		}
	}

	/**
	 * delete the file/directory
	 * @param request the client request on an HTTP or Silver channel
	 */
	public synchronized Reply delete(Request request)
		throws HTTPException, ClientException
	{
		String identifier = getIdentifier();
		String myURL = getURL();
		try
		{
			checkForceLogOn();
			checkPutable(request);
			checkSecurityHttp(request,2);
			AgRequestParameters agrequest = processRequestParameters(request);
			ParameterHolder decoder = agrequest.getDecoder();

			deleteContent(request.getClient().getSession());
		}
		catch ( AccessRightsViolation arv )
		{
			handleException(request, 403, ResourcesRsrc.getIC(), 166, null, null,  167, null, null,arv);
		}
		catch (AmbryException x)
		{
			handleException(request, 500, ResourcesRsrc.getIC(), 168, null, null, 169, null, null,x);
		}
		catch ( AgResourceException x )
		{
			handleException(request, 500, ResourcesRsrc.getIC(), 706, null, null,  -1, null, null, x);
		}
		super.delete();
		Reply reply = request.makeReply(200);
		reply.setLocation(myURL);
		reply.setContent(ResourcesRsrc.getIC().buildMessage(196,request.getClient().getSession().getLocale(), myURL,null));
		return reply;
	}
	//-------------------------------------------------------------
	// +
	// initialization section
	// -
	//-------------------------------------------------------------
	public void initialize(Object[] values)
	{
		super.initialize(values);
		if( getPutableFlag() == true )
			allowed = _put_allowed;
	}

    protected Reply getUUIDReply(Request request, AgRequestParameters agrequest) throws HTTPException
	{
		String uuidStr = getUUID().toString();
		Reply reply = createDefaultReply(request, 200);
		reply.setContent(uuidStr);
		reply.setContentType(MimeType.TEXT_PLAIN);
		return reply;
	}

	protected Reply postWithQuery(Request request, AgiSession session) throws HTTPException
	{
		Reply reply = null;
		try
		{
			AgRequestParameters agrequest = AgRequestParameters.createParameters(request);
			String dataParam = agrequest.getValue(g_dataParam); // ambry specific

			if(dataParam != null)
			if (dataParam.equals(g_attributes))
			{
				checkSecurityHttp(request, 2);
				reply = setMetaAttributes(request);
			}
			else
				handleException(
					request, 
					400, 
					ResourcesRsrc.getIC(), 
					179, 
					request.getQueryString(), 
					null, 
					-1, 
					null, 
					null, 
					null
				);

		}
		catch(URLDecoderException ex)
		{
			handleException(
				request, 
				500, 
				ResourcesRsrc.getIC(), 
				558,
				null, 
				null, 
				-1, 
				null, 
				null, 
				ex
			);
		}
		catch (IOException e)
		{
			handleException(
				request, 
				400, 
				ResourcesRsrc.getIC(), 
				145,
				null, 
				null, 
				-1, 
				null, 
				null, 
				e
			);
		}
		return reply;
	}
	public Object getValue (int idx, Object def) throws IllegalAttributeAccess 
	{
		if(idx == ATTR_SUPPORT_FORCELOGON)
			return new Boolean(!(this instanceof AgAgentResource));
		return super.getValue(idx, def);
	}

	protected Reply setMetaAttributes(Request request)
		throws HTTPException
	{
		Reply reply = null;
		AgMetaData metaIn = null;
		String name = null;
		InputStream in = null;

		try
		{
			in = request.getInputStream();
			if (in == null)
				handleException(
					request, 
					400, 
					ResourcesRsrc.getIC(), 
					170,
					null, 
					null, 
					171, 
					null, 
					null, 
					null
				);

			sendContinue(request);

			metaIn = MetaDataParser.fromStreamNE(in);
			in.close();
		
			String checkoutUser = metaIn.getStringValue("CheckoutUser", null);
			if(checkoutUser != null)
			{
				if(checkoutUser.length() == 0)
					checkoutUser = null;
				setValue(ATTR_CHECKOUT_USER, checkoutUser);
			}
		
			String clientString = metaIn.getStringValue("ClientString", null);
			if(clientString != null)
			{
				if(clientString.length() == 0)
					clientString = null;
				setValue(ATTR_CLIENT_STRING, clientString);
			}
		}
		catch(IOException ex)
		{
			handleException(request, 500,
				ResourcesRsrc.getIC(),558,null, null,  -1, 
				null, null, ex);
		}
		catch(ClientException cx)
		{
			handleException(request, 500,
				ResourcesRsrc.getIC(),558,null, null,  -1, 
				null, null, cx);
		}

		reply = request.makeReply(200);
		reply.setLocation(getURL());
		reply.setContentLength(0);
		return reply;
	}

	protected synchronized void flushContentsCache()
	{
		if (m_cachedContents != null)
		{
			AgContentCacheEntry cachedContents = m_cachedContents;
			cachedContents.removeEntry();
		}
	}
	public synchronized void notifyContentCacheEntryRemoved()
	{
		m_cachedContents = null;
	}

   /*********************************************
   *
   *     Pickling Methods - for In Server Caching
   *
   **********************************************/

   public synchronized void pickle(DataOutputStream out) throws IOException
   {
      super.pickle(out);

      out.writeInt(0);
   }

   public AttributeHolder unpickleInstance(DataInputStream in, Hashtable defs) throws IOException
   {
      super.unpickleInstance(in, defs);

      in.readInt();

      return this;
   }
}
