package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.busobj.AgoServletInvoker;
import com.syrorio.srv.busobj.AgoServletRequestDispatcher;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.HTTPFilter;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;

/**
 * This resource represents a servlet that is invoked as if it were served
 * by a standalone servlet container.
 *
 */
public class AgServletResource extends HTTPResource implements ResourceWithService
{

	public int getAccessType()
	{
		return 23;
	}

	public static final String STATE_EXTRA_PATH = "com.syrorio.srv.servlet.extraPath";

	/** id for attribute recording the name of the business object to run */
	protected static int ATTR_BUSOBJ_NAME = -1;

	static
	{
		Attribute attr = null;
		Class cls = null;

		try
		{
			cls = Class.forName("com.syrorio.srv.resources.AgServletResource");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(0);
		}
		attr = new StringAttribute("business-object", null, 6);
		ATTR_BUSOBJ_NAME = AttributeRegistry.registerAttribute(cls, attr);
	}

	public void setBusinessObjectName(String businessObjectName)
	{
		m_businessObjectName = businessObjectName;
		setString(ATTR_BUSOBJ_NAME, m_businessObjectName);

	}

	public String getBusinessObjectName()
	{
		return m_businessObjectName;
	}

	public RequestDispatcher getRequestDispatcher(String uripath)
	{
		RequestDispatcher rd = new AgoServletRequestDispatcher(this, uripath);
		return rd;
	}

	/**
	 * This method actually performs an HTTP request on this resource.
	 * <p>
	 * NOTE: takes no account of the method on the request, as it ignores this
	 * and always simply serves the resource. 
	 * You may, of course, implement a method-specific scheme for dynamic
	 * content resources by overriding HTTPResource.put() etc.
	 *
	 * @param request the Request to perform.
	 * @param filters the filters to apply to the request and reply.
	 * @return    the Reply to send back to the client.
	 */
	public Reply perform( Request request, HTTPFilter[] filters ) throws HTTPException, ClientException
	{
		Reply reply = null;
		if ( filters != null ) {
			for ( int i = 0; i < filters.length; i++ ) {
				if ( filters[i] != null ) {
					if ( (reply = filters[i].ingoingFilter(request, filters, i)) != null ) {
						// if the filter returned a reply, return it.
						return reply;
					}
				}
			}
		}
		
		//
		// Since this resource is really a servlet, and the content of this
		// resource, if any, is never served up, we don't do the usual checks.
		//
		reply = request.makeReply(HttpURLConnection.HTTP_OK);
		service(request, reply);
		if ( filters != null ) {
			Reply fr = null;
			for ( int i = filters.length; --i >= 0; ) {
				if ( filters[i] == null ) continue;
				if ( (fr = filters[i].outgoingFilter(request, reply, filters, i)) != null ) {
					// if the filter returned a reply, return it.
					return fr;
				}
			}
		}
		return reply;
	}

    public void service(Request request, Reply reply)    throws HTTPException, ClientException
	{
		//
		// Make sure this agent is secure, too.
		//
		AgAgentResource busobj = null;
		HTTPResource root = (HTTPResource)getWebbase().getRootResource();
		String agentName = m_businessObjectName.replace('.','/');
		String url = (new StringBuffer("/SilverStream/Meta/Agents/Types/")).append(agentName).toString();
		try
		{
			busobj = (AgAgentResource)lookupResource(root,url);
			if (busobj==null)
				throw new AmbryInternalException(null,ResourcesRsrc.getIC(), 
					78, url, null);

			// now that we know the business object is still there, check security
			busobj.checkSecurityHttp(request,16);
		}
		catch (AmbryInternalException x)
		{
			handleException(request,HttpURLConnection.HTTP_NOT_FOUND,ResourcesRsrc.getIC(),
				17, url, null, -1, null, null, x);
		}

		try
		{
			AgiSession sess = request.getClient().getSession();
			AgiServer serv = sess.getAgiServer();
			AgoServletInvoker disp = (AgoServletInvoker)serv.getServletInvoker();
			String dbname = getWebbase().getDBName();
			boolean success = disp.serviceRequest( m_businessObjectName, dbname, request, reply );
			if ( success == false )
			{
				reply.reset();
				reply.setStatus(HttpURLConnection.HTTP_BAD_GATEWAY);
				reply.setContentType(MimeType.TEXT_HTML);
				reply.setContent(ResourcesRsrc.getIC().buildMessage(592, m_businessObjectName, null));
			}
			return;
		}
		catch (Exception ex)
		{
			handleException(request,reply,HttpURLConnection.HTTP_BAD_REQUEST,
				ResourcesRsrc.getIC(), 591, m_businessObjectName, getURL(),
				-1, null, null, ex);
		}
	}

	/**
	 * Makes this resource the target of the lookup and stores the
	 * remaining path in the request state under STATE_EXTRA_PATH.
	 */
	public boolean lookup( LookupState ls, LookupResult lr ) throws HTTPException
	{
		//
		// The intention is that any parts of path not used by this servlet resource
		// get picked up by the servlet when it executes.
		//
		String extraPath =  ls.getRemainingPath(true);

		Request req = ls.getRequest();
		if (req!=null)
			req.setState(STATE_EXTRA_PATH,extraPath);

		lr.setTarget(this);
		return super.lookup(ls,lr);
	}

	public void initialize(Object[] values)
	{
		super.initialize(values);
		m_businessObjectName = getString(ATTR_BUSOBJ_NAME,null);
	}

	public synchronized void pickle(DataOutputStream out) throws IOException
	{
		super.pickle(out);
		out.writeInt(0);  //  reserved
	}

	public AttributeHolder unpickleInstance(DataInputStream in,Hashtable defs) throws IOException
	{
		super.unpickleInstance(in,defs);
		in.readInt();  //  reserved
		return this;
	}

	static AgMetaData getServingObjects(AgMetaData mdServedObjects) throws AmbryInternalException
	{
		AgMetaData mdRet = null;

		String[] servedURLs = mdServedObjects.getStringArrayValue("URL");
		if (servedURLs==null)
			return null;

		int len = servedURLs.length;
		String[] servingURLs = new String[len];

		for (int i = 0; i < len; i++)
		{
			HTTPResource webmasterRoot = (HTTPResource)AgWebbaseMgr.getWebbaseMgr()
				.getWebmaster().getRootResource();

			Resource r;
			try
			{
				r = HTTPResource.lookupResource(webmasterRoot,servedURLs[i]);
			}
			catch (AmbryInternalException ex)
			{
				servingURLs[i] = null;
				continue;
			}
			servingURLs[i] = getServingObject(r, servedURLs[i]);
		}
	
		if (servingURLs!=null)
		{
			mdRet = new AgMetaData();
			mdRet.setValue("URL",servingURLs);
		}

		return mdRet;
	}


	static String getServingObject(Resource r, String servedURL)
	{
		String servingURL = null;

		if (r instanceof AgPageURLResource)
			servingURL = ((AgPageURLResource)r).getBusinessObjectName();
		else if (r instanceof AgServletResource)
		{
			servingURL = ((AgServletResource)r).getBusinessObjectName();
		}
		else if (r instanceof AgDynamicPageResource)
		{
			servingURL = servedURL;
		}
		
		return servingURL;
	}


	private String m_businessObjectName;
}
