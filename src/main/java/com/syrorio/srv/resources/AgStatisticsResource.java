/*
 * Serves server statistics to administrative HTTP clients. A GET without an action renders an
 * auto-refreshing HTML page, or a metadata snapshot as text or binary. A GET or POST with an
 * action queries the admin statistics tree and answers with one Java-serialized object in an
 * octet-stream reply. Both get and post check the admin port, read parameters, send a continue,
 * then check admin security at level 1 before doing any work. The AgiServer reference is set
 * lazily by initializeSrvStatElements on the first action request and reused afterwards. The temp
 * directory used for stat downloads is looked up once and cached statically for all instances.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgiStatisticsDescriptor;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.rts.adminapi.AgoAdmStatInfo;
import com.syrorio.rts.rtsutil.StatHelper;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryGCCount;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiHttpdStatistics;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoContentCacheStats;
import com.syrorio.srv.api.AgoSessionStats;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.cluster.AgoCluster;
import com.syrorio.srv.cluster.AgoServer;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.SilverSessionManager;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
#HTTPStatApi
#Overview
Server statistics resource, reached over HTTP GET and POST.
#GET
Without an action the server statistics are returned as HTML, or as
text or binary metadata depending on the access mode parameter.
The stat parameter selects the db, JSESSIONID, cache or ssum HTML pages.<BR>
##action=getStatChildren
Returns String[] of the names of the immediate children of the container
at path, limited to the given subtype if one is passed.<BR>
##action=getAllStatInfos
Returns the array of AgoAdmStatInfos of the element at path.<BR>
##action=getChildSubtypes
Returns String[] of the child subtypes of the container at path.<BR>
##action=checkCluster
Returns a Boolean telling whether clusterspec1 and clusterspec2
(host[:port]) belong to the same cluster.<BR>
#POST
##action=getStatInfos
Returns the array of AgoAdmStatInfos of the StatNames given in a
StatRequest metadata body, for the element at path.<BR>
##action=createStatSet
Registers a statistics download for the StatSet metadata body and
returns its URL.<BR>
*/
public class AgStatisticsResource extends HTTPResource
{
	/**
	 * Fallback refresh interval for the HTML page's Refresh meta tag, used when the registered
	 * refresh attribute has no value; the Refresh meta content is read by browsers as seconds.
	 */
	protected static Integer REFRESH_DEFAULT = new Integer(5);

	/**
	 * Handle for the "refresh" attribute, returned by AttributeRegistry in the static block below;
	 * getStatsHTML passes it to getValue, and it stays -1 only if registration never ran.
	 */
	protected static int ATTR_REFRESH = -1;

    //
	// Action names accepted by get and post
	//
	protected static String s_GET_STAT_CHILDREN = "getStatChildren";
	protected static String s_GET_ALL_STAT_INFOS = "getAllStatInfos";
	/**
	 * Only post matches this action and s_CREATE_STAT_SET; get matches the other four. An
	 * unmatched action in get falls through every branch and returns a null reply, while post
	 * reports it as a bad request.
	 */
	protected static String s_GET_STAT_INFOS = "getStatInfos";
	protected static String s_CREATE_STAT_SET = "createStatSet";
	protected static String s_GET_CHILD_SUBTYPES = "getChildSubtypes";
	protected static String s_CHECK_CLUSTER = "checkCluster";

    /**
     * Resolves this class by name so the refresh attribute can be registered against it; if the
     * class cannot be loaded, the stack trace is printed and the process exits with status 1
     * before registration.
     */
    static
    {
		Attribute attribute = null;
		Class cls = null;
		try
		{
			cls = Class.forName("com.syrorio.srv.resources.AgStatisticsResource");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}

		// Registers "refresh" with a default of 5, matching REFRESH_DEFAULT, and keeps the
		// returned handle for later getValue lookups.
		attribute = new IntegerAttribute("refresh",  new Integer(5),      2);
		ATTR_REFRESH = AttributeRegistry.registerAttribute(cls,attribute);
    }

	/**
	 * Each of these four table prefixes ends inside an open row, so the caller appends one th cell
	 * per header column and then closes with </tr> and </table>.
	 */
	static String time_tbl = "<p>Request processing times:</p>"+
		"<table border=1><tr>"+
		"<th align=\"center\"><font size=1>min</font></th>"+
		"<th align=\"center\"><font size=1>avg</font></th>"+
		"<th align=\"center\"><font size=1>max</font></th>"+
		"</tr><tr>";
	static String thread_tbl = "<p>Thread counts:</p>"+
		"<table border=1><tr>"+
		"<th align=\"center\"><font size=1>free</font></th>"+
		"<th align=\"center\"><font size=1>idle</font></th>"+
		"<th align=\"center\"><font size=1>total</font></th>"+
		"</tr><tr>";
	static String memory_tbl = "<p>Memory status:</p>"+
		"<table border=1><tr>"+
		"<th align=\"center\"><font size=1>Free memory</font></th>"+
		"<th align=\"center\"><font size=1>Total memory</font></th>"+
		"<th align=\"center\"><font size=1>GC Count</font></th>"+
		"</tr><tr>";
	/**
	 * This table has four columns, filled in order from entries 0 to 3 of the session manager's
	 * statistics array.
	 */
	static String session_tbl = "<p>Session/License status:</p>"+
		"<table border=1><tr>"+
		"<th align=\"center\"><font size=1>Idle sessions</font></th>"+
		"<th align=\"center\"><font size=1>Total sessions</font></th>"+
		"<th align=\"center\"><font size=1>Used licenses</font></th>"+
		"<th align=\"center\"><font size=1>Total licenses</font></th>"+
		"</tr><tr>";

	/**
	 * Null until initializeSrvStatElements runs; every action branch and createStatDownload test
	 * it first, so the first request that needs the stat tree triggers initialization.
	 */
	private AgiServer m_agiServer;
	/**
	 * Container for this server's own node in the stat tree, looked up at path //host or
	 * //host:port in initializeSrvStatElements.
	 */
	private AgiAdmStatContainer m_statServer;

	/**
	 * Shared by all instances; resolved on the first createStatDownload call and reused after
	 * that.
	 */
	private static TempDirectoryResource g_tempDir = null;
	/**
	 * Path, relative to the webbase root resource, at which lookupTempDirectory expects a
	 * TempDirectoryResource.
	 */
	private static final String g_tempDirectory = "SilverStream/StatDownloads";


	/**
	 * Both server references start null, so the stat tree is resolved only when an action first
	 * needs it.
	 */
	public AgStatisticsResource()
	{
		m_agiServer = null;
		m_statServer = null;
	}


	/**
	 * Dispatches on the action parameter. Each action branch resolves the element at path in the
	 * stat tree, builds its answer, then writes that answer with an ObjectOutputStream into an
	 * octet-stream reply. When no branch matches, the reply stays null and null is returned.
	 */
	public Reply get(Request request) throws HTTPException, ClientException
	{
		Reply reply = null;
		checkAdminPort(request);

		AgRequestParameters agrequest = processRequestParameters(request);

		// Requests for the security data are refused here.
		String dataParam = agrequest.getValue(g_dataParam);
		// The constant is compared against the parameter only after the null test, so an absent
		// data parameter is allowed through.
		if (dataParam != null && dataParam.equals(g_security)) {
			handleException(((HTTPResource)getWebbase().getRootResource()), request, HttpServletResponse.SC_BAD_REQUEST,
				ResourcesRsrc.getIC().buildMessage(
					253, request.getClient().getSession().getLocale(), null, null), null, null);
		}

		// All parameters are read up front; the cluster specs are used only by checkCluster and
		// subtype only by getStatChildren.
		String action  = agrequest.getValue("action");
		String path    = agrequest.getValue("path");
		String subtype = agrequest.getValue("subtype");
		String spec1   = agrequest.getValue("clusterspec1");
		String spec2   = agrequest.getValue("clusterspec2");

		sendContinue(request);
		AgAdminResource.getAdminResource().checkSecurityHttp(request, 1);

		// With no action, the access mode picks the output format; a missing mode means HTML, so a
		// plain browser GET with only an optional stat parameter gets the page.
		if( null == action )
		{
			String accessMode = agrequest.getValue(g_accessMode);
			String stat = agrequest.getValue("stat");
			if (accessMode == null || accessMode.equals(g_accessModeHTML)) {
				return getStatsHTML(request, stat);
			}
			if (accessMode.equals(g_accessModeText) ||
				accessMode.equals(g_accessModeBinary))
			{
				// The boolean tells getStatsMeta to use text mode; it is true for the text access
				// mode and false for the binary one.
				return getStatsMeta(request, (accessMode.equals(g_accessModeText)));
			}
			else
			{
				// Any other access mode value is reported as a bad request with the offending
				// value passed into the message, and null is returned.
				handleException(((HTTPResource)getWebbase().getRootResource()), request,
					HttpServletResponse.SC_BAD_REQUEST,
					ResourcesRsrc.getIC().buildMessage(257, request.getClient().getSession().getLocale(), accessMode, null),
					null,null);
				return null;
			}
		}

		if( s_GET_STAT_CHILDREN.equals(action) )
		{
			if( null == path )
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_BAD_REQUEST,
					ResourcesRsrc.getIC().buildMessage(258, request.getClient().getSession().getLocale(), null, null),
					null,null);
			}
			String[] retChildrenNames = null;
			try
			{
				if( null == m_agiServer )
					initializeSrvStatElements();
				// The path names a node in the admin stat tree as understood by
				// AgiServer.getStatElement; a null result means no element exists there.
				AgiAdmStatElement element = m_agiServer.getStatElement(path);
				if( null == element )
				{
					handleException(((HTTPResource)getWebbase().getRootResource()), request, 
						HttpServletResponse.SC_BAD_REQUEST,
						ResourcesRsrc.getIC().buildMessage(259, request.getClient().getSession().getLocale(), path, null),
						null,null);
				}
				// Only container elements have children; the cast to AgiAdmStatContainer just
				// below relies on this check having passed.
				if( !StatHelper.isContainer(element.getType()) )
				{
					handleException(((HTTPResource)getWebbase().getRootResource()), request, 
						HttpServletResponse.SC_BAD_REQUEST,
						ResourcesRsrc.getIC().buildMessage(260, request.getClient().getSession().getLocale(), null, null),
						null,null);
				}

				AgiAdmStatContainer container = (AgiAdmStatContainer)element;
				Enumeration enumChildren = null;
				// A subtype narrows the children to that subtype; the leading 0 argument is passed
				// unchanged in both calls.
				if( null != subtype )
				{
					enumChildren = container.getChildren(0, subtype);
				}
				else
				{
					enumChildren = container.getChildren(0);
				}
				AgiAdmStatElement child  = null;
				// If getChildren returns null, retChildrenNames stays null and a serialized null
				// is sent to the client instead of an empty array.
				if( null != enumChildren )
				{
					// The enumeration's length is not known ahead of time, so names are gathered
					// into a Vector first and then copied into an array of exact size; children a,
					// b, c give a String[3] in the same order.
					Vector childrenNames = new Vector();
					while( enumChildren.hasMoreElements() )
					{
						child  = (AgiAdmStatElement)enumChildren.nextElement();
						childrenNames.addElement(child.getName());
					}
					retChildrenNames = new String[childrenNames.size()];
					Enumeration enumChildrenNames = childrenNames.elements();
					int i = 0;
					while( enumChildrenNames.hasMoreElements() )
						retChildrenNames[i++] = (String)enumChildrenNames.nextElement();
				}
			}
			catch(Exception e)
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(261, request.getClient().getSession().getLocale(), path, null),
					null,e);
			}
			// The reply is built after the try block, so it carries whatever retChildrenNames
			// holds at that point, null included.
			reply = request.makeReply(HttpServletResponse.SC_OK);
			reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
			try
			{
				// The object stream writes into an in-memory buffer; flush is needed so
				// ObjectOutputStream's internally buffered bytes reach bout before getBuffer hands
				// them to the reply.
				com.syrorio.rt.util.ByteBufferOutputStream bout = new com.syrorio.rt.util.ByteBufferOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(bout);
				objOut.writeObject(retChildrenNames);
				objOut.flush();
				reply.setContent(bout.getBuffer());
			}
			catch (IOException e)
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(252, request.getClient().getSession().getLocale(), path, null),
					null,e);
			}
		}
		else if( s_GET_ALL_STAT_INFOS.equals(action) )
		{
			if( null == path )
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_BAD_REQUEST,
					ResourcesRsrc.getIC().buildMessage(258, request.getClient().getSession().getLocale(), null, null),
					null,null);
			}
			// If no element exists at path, statInfos stays null and a serialized null is
			// returned; this branch does not report a missing element as an error.
			AgoAdmStatInfo[] statInfos = null;
			try
			{
				if( null == m_agiServer )
					initializeSrvStatElements();
				AgiAdmStatElement element = m_agiServer.getStatElement(path);
				// getStatInfos returns every stat of the element, unlike post's getStatInfos
				// action, which fetches only the names it is given.
				if( null != element )
					statInfos = element.getStatInfos();
			}
			catch(Exception e)
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(262, request.getClient().getSession().getLocale(), path, null),
					null,e);
			}
			reply = request.makeReply(HttpServletResponse.SC_OK);
			reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
			try
			{
				com.syrorio.rt.util.ByteBufferOutputStream bout = new com.syrorio.rt.util.ByteBufferOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(bout);
				objOut.writeObject(statInfos);
				objOut.flush();
				reply.setContent(bout.getBuffer());
			}
			catch (IOException e)
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(252, request.getClient().getSession().getLocale(), path, null),
					null,e);
			}
		}
        else if (s_GET_CHILD_SUBTYPES.equals(action)) {
            // Follows the same checks as getStatChildren: path is required, the element must
            // exist, and it must be a container.
            if (path == null) {
                handleException(((HTTPResource)getWebbase().getRootResource()), request, 
                    HttpServletResponse.SC_BAD_REQUEST,
                    ResourcesRsrc.getIC().buildMessage(258, request.getClient().getSession().getLocale(), null, null),
                    null,null);
            }
            String[] subtypes = null;
            try {
                if (m_agiServer == null) {
                    initializeSrvStatElements();
                }
                AgiAdmStatElement element = m_agiServer.getStatElement(path);
                if( null == element )
                {
                    handleException(((HTTPResource)getWebbase().getRootResource()), request, 
                        HttpServletResponse.SC_BAD_REQUEST,
                        ResourcesRsrc.getIC().buildMessage(259, request.getClient().getSession().getLocale(), path, null),
                        null,null);
                }
                if (!StatHelper.isContainer(element.getType())) {
                    handleException(((HTTPResource)getWebbase().getRootResource()), request, 
                        HttpServletResponse.SC_BAD_REQUEST,
                        ResourcesRsrc.getIC().buildMessage(260, request.getClient().getSession().getLocale(), null, null),
                        null,null);
                }
                AgiAdmStatContainer container = (AgiAdmStatContainer)element;
                // The container's getChildSubtypes result is sent as-is; a null result is
                // serialized as null.
                subtypes = container.getChildSubtypes();
            }
            catch (Exception e) {
                handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(262, request.getClient().getSession().getLocale(), path, null),
					null,e);
            }
            reply = request.makeReply(HttpServletResponse.SC_OK);
            reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
            try
            {
                com.syrorio.rt.util.ByteBufferOutputStream bout = new com.syrorio.rt.util.ByteBufferOutputStream();
                ObjectOutputStream objOut = new ObjectOutputStream(bout);
                objOut.writeObject(subtypes);
                objOut.flush();
                reply.setContent(bout.getBuffer());
            }
            catch (IOException e)
            {
                handleException(((HTTPResource)getWebbase().getRootResource()), request, 
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    ResourcesRsrc.getIC().buildMessage(252, request.getClient().getSession().getLocale(), path, null),
                    null,e);
            }
        }
        else if (s_CHECK_CLUSTER.equals(action)) {
            // Both host[:port] specs are required; path is passed into the message, though this
            // action does not use it otherwise.
            if (spec1 == null || spec2 == null) {
                handleException(((HTTPResource)getWebbase().getRootResource()), request, 
                    HttpServletResponse.SC_BAD_REQUEST,
                    ResourcesRsrc.getIC().buildMessage(263, request.getClient().getSession().getLocale(), path, null),
                    null,null);
            }
            // Each spec becomes {host, port}, with the port defaulting to "80"; for example
            // "web1:8080" gives {"web1","8080"} and "web2" gives {"web2","80"}.
            String[] spec1Props = splitHostPort(spec1);
            String[] spec2Props = splitHostPort(spec2);
            int clusterID1 = -1;
            int clusterID2 = -1;
            AgConnection dbConn = null;
            AmbryWebbase webmaster = null;
            try {
                // Cluster membership is read from the database through a connection borrowed from
                // the webmaster webbase; lookup returns a Hashtable whose values are AgoCluster
                // objects.
                webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
                AgoCluster cluster = null;
                dbConn = webmaster.getConnection();
                Hashtable ht = com.syrorio.srv.cluster.AgoCluster.lookup(dbConn, true);
                Enumeration e = ht.elements();
                // Walks the servers of every cluster and records the cluster ID wherever a
                // server's host and port equal a spec. A non-numeric port makes Integer.parseInt
                // throw, which lands in the catch below as message 264.
                while (e.hasMoreElements()) {
                    cluster = (AgoCluster)e.nextElement();
                    Enumeration servers = cluster.getServers();
                    while (servers.hasMoreElements()) {
                        AgoServer server = null;
                        server = (AgoServer)servers.nextElement();
                        if( server.getHost().equals(spec1Props[0]) &&
                            server.getPort() == Integer.parseInt(spec1Props[1]) ) {
                            clusterID1 = cluster.getClusterID();
                            // This break leaves only the inner server loop once both IDs are
                            // known; the outer loop still moves on to the remaining clusters.
                            if (clusterID2 != -1)
                                break;
                        }
                        if( server.getHost().equals(spec2Props[0]) &&
                                 server.getPort() == Integer.parseInt(spec2Props[1]) ) {
                            clusterID2 = cluster.getClusterID();
                            if (clusterID1 != -1)
                                break;
                        }
                    }
                }
            }
			catch (Exception e)
			{
			    handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(264, request.getClient().getSession().getLocale(), null, null),
					null,e);
			}
			finally
			{
			    // The connection is released even when the lookup throws; the null test covers a
			    // failed getConnection, and a non-null dbConn implies webmaster was set.
			    if (null != dbConn)
			        webmaster.releaseConnection(dbConn);
			}
			Boolean retObj = null;
			// True only when spec1 was found and both specs map to the same cluster ID. Two
			// unknown specs are both -1, and the first test makes that false; IDs 3 and 3 give
			// true, while 3 and 4 give false.
			if (clusterID1 != -1 && clusterID1 == clusterID2) {
			    retObj = new Boolean(true);
			}
			else {
			    retObj = new Boolean(false);
			}
            reply = request.makeReply(HttpServletResponse.SC_OK);
            reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
            try
            {
                com.syrorio.rt.util.ByteBufferOutputStream bout = new com.syrorio.rt.util.ByteBufferOutputStream();
                ObjectOutputStream objOut = new ObjectOutputStream(bout);
                objOut.writeObject(retObj);
                objOut.flush();
                reply.setContent(bout.getBuffer());
            }
            catch (IOException e)
            {
                handleException(((HTTPResource)getWebbase().getRootResource()), request, 
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    ResourcesRsrc.getIC().buildMessage(252, request.getClient().getSession().getLocale(), path, null),
                    null,e);
            }
        }
		return reply;
    }
    
    /**
     * Splits on the last colon, so "a:b:81" gives {"a:b","81"}. With no colon the port defaults to
     * "80", the same port that initializeSrvStatElements omits from its path. "host:" gives an
     * empty port, which later fails Integer.parseInt.
     */
    private String[] splitHostPort(String serverName) {
        String[] props = new String[2];
        int index = serverName.lastIndexOf(':');
        if (index != -1) {
            props[0] = serverName.substring(0, index);
            props[1] = serverName.substring(index+1, serverName.length());
        }
        else {
            props[0] = serverName;
            props[1] = "80";
        }
        return props;
    }

	/**
	 * Reads parameters inside a try, reporting failure as message 265, then performs the same
	 * continue and security steps as get before dispatching on action. An unknown action is
	 * reported as a bad request naming the action, and the reply stays null.
	 */
	public Reply post(Request request)
		throws HTTPException, ClientException
	{
		AgRequestParameters params = null;
		String action = null;
		String path = null;
		Reply reply = null;

		if (isTrace())
			trace("AgStatisticsResource::post - ");

		checkAdminPort(request);

		try
		{
			params = AgRequestParameters.createParameters(request);
			action = params.getValue("action");
			path   = params.getValue("path");
		}
		catch (Exception x)
		{
			handleException(((HTTPResource)getWebbase().getRootResource()), request, 
				HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				ResourcesRsrc.getIC().buildMessage(265, request.getClient().getSession().getLocale(), null, null),
				null,x);
		}
		sendContinue(request);
		AgAdminResource.getAdminResource().checkSecurityHttp(request, 1);

		if( s_GET_STAT_INFOS.equals(action) )
		{
			if( null == path )
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_BAD_REQUEST,
					ResourcesRsrc.getIC().buildMessage(263, request.getClient().getSession().getLocale(), path, null),
					null,null);
			}
			String[] statNames = null;
			try
			{
				// statNames is in an AgMetaData object in the inputStream
				InputStream in = request.getInputStream();
				// Parses the request body as metadata; a null result means the body could not be
				// read as metadata and is reported as a bad request.
				AgMetaData inputMeta = com.syrorio.rt.util.MetaDataParser.fromStreamNE(in);
				if( null == inputMeta )
				{
					handleException(((HTTPResource)getWebbase().getRootResource()), request, 
						HttpServletResponse.SC_BAD_REQUEST,
						ResourcesRsrc.getIC().buildMessage(266, request.getClient().getSession().getLocale(), null, null),
						null,null);
				}
				// Only a StatRequest body is accepted here; its StatNames entry holds the string
				// array of stat names to look up.
				if( !inputMeta.getType().equals("StatRequest") )
				{
					handleException(((HTTPResource)getWebbase().getRootResource()), request, 
						HttpServletResponse.SC_BAD_REQUEST,
						ResourcesRsrc.getIC().buildMessage(266, request.getClient().getSession().getLocale(), null, null),
						null,null);
				}
				statNames = inputMeta.getStringArrayValue("StatNames");
			}
			catch (Exception ex)
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(265, request.getClient().getSession().getLocale(), null, null),
					null, ex);
			}
			// Sized to the requested names so that statInfos[i] answers statNames[i]; names
			// {"A","B"} give a two-element array with A's info first.
			AgoAdmStatInfo[] statInfos = new AgoAdmStatInfo[statNames.length];
			try
			{
				if( null == m_agiServer )
					initializeSrvStatElements();
				AgiAdmStatElement element = m_agiServer.getStatElement(path);
				if( null != element )
				{
					for( int i = 0; i < statNames.length; i++ )
					{
						statInfos[i] = element.getStatInfo(statNames[i]);
					}
				}
				else
				{
					// A missing element is turned into an exception so that it is reported through
					// the same message, 267, as lookup failures.
					throw new Exception();
				}
			}
			catch(Exception e)
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(267, request.getClient().getSession().getLocale(), null, null),
					null,e);
			}
			reply = request.makeReply(HttpServletResponse.SC_OK);
			reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
			try
			{
				com.syrorio.rt.util.ByteBufferOutputStream bout = new com.syrorio.rt.util.ByteBufferOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(bout);
				objOut.writeObject(statInfos);
				objOut.flush();
				reply.setContent(bout.getBuffer());
			}
			catch (IOException e)
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(252, request.getClient().getSession().getLocale(), path, null),
					null,e);
			}
		}
		else if( s_CREATE_STAT_SET.equals(action) )
		{
			// This action does not use path; everything it needs comes from the StatSet metadata
			// body and the request's session.
			AgMetaData statSetInfo = null;
			String downloadURL = null;
			try
			{
				// statSetInfo is in an AgMetaData object in the inputStream
				InputStream in = request.getInputStream();
				AgMetaData inputMeta = com.syrorio.rt.util.MetaDataParser.fromStreamNE(in);
				if( null == inputMeta )
				{
					handleException(((HTTPResource)getWebbase().getRootResource()), request, 
						HttpServletResponse.SC_BAD_REQUEST,
						ResourcesRsrc.getIC().buildMessage(266, request.getClient().getSession().getLocale(), null, null),
						null,null);
				}
				// Only a body of type StatSet is accepted; the whole parsed metadata is handed on
				// to createStatDownload.
				if( !inputMeta.getType().equals("StatSet") )
				{
					handleException(((HTTPResource)getWebbase().getRootResource()), request, 
						HttpServletResponse.SC_BAD_REQUEST,
						ResourcesRsrc.getIC().buildMessage(266, request.getClient().getSession().getLocale(), null, null),
						null,null);
				}

				// The returned URL is what the client receives, serialized as a String in the
				// octet-stream reply below.
				downloadURL = createStatDownload(params, inputMeta);
			}
			catch (Exception e)
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(268, request.getClient().getSession().getLocale(), null, null),
					null,e);
			}
			reply = request.makeReply(HttpServletResponse.SC_OK);
			reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
			try
			{
				com.syrorio.rt.util.ByteBufferOutputStream bout = new com.syrorio.rt.util.ByteBufferOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(bout);
				objOut.writeObject(downloadURL);
				objOut.flush();
				reply.setContent(bout.getBuffer());
			}
			catch (IOException e)
			{
				handleException(((HTTPResource)getWebbase().getRootResource()), request, 
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ResourcesRsrc.getIC().buildMessage(252, request.getClient().getSession().getLocale(), path, null),
					null,e);
			}
		}
		else
		{
			handleException(((HTTPResource)getWebbase().getRootResource()), request, 
				HttpServletResponse.SC_BAD_REQUEST,
				ResourcesRsrc.getIC().buildMessage(269, request.getClient().getSession().getLocale(), action, null),
				null,null);
		}
		return reply;
	}

	/**
	 * Builds an AgStatDownloadResource, passes it the server, the caller's session and the StatSet
	 * metadata under the keys agiserver, session and metastatset, and registers it in the temp
	 * directory. The method returns the URL the resource reports. It is synchronized on this
	 * instance, so its lazy initialization and temp-directory lookup do not run concurrently
	 * through this method on the same object.
	 */
	private synchronized String createStatDownload(AgRequestParameters params, AgMetaData metaStatSet)
		throws AmbryInternalException
	{
		String urlStr = null;
		if( null == m_agiServer )
			initializeSrvStatElements();
		AgStatDownloadResource resource = new AgStatDownloadResource();
		Hashtable defs = new Hashtable(11);
		defs.put("agiserver", m_agiServer);
		defs.put("session", params.getSession());
		defs.put("metastatset", metaStatSet);

		// The temp directory is resolved once from the webbase root and then kept in the static
		// field for later downloads.
		if (null == g_tempDir)
				g_tempDir = lookupTempDirectory((HTTPResource)getWebbase().getRootResource());
		g_tempDir.registerResource(resource, defs);
		return resource.getURL();
	}

	/**
	 * Resolves g_tempDirectory below root. A resource of any other type raises
	 * AmbryInternalException with code 223 and the path; a null lookup result passes the cast and
	 * is returned as null.
	 */
	public static TempDirectoryResource lookupTempDirectory(HTTPResource root)
		throws AmbryInternalException
	{
		Resource re = lookupResource(root, g_tempDirectory);

		try {
			TempDirectoryResource tempDir = (TempDirectoryResource)re;
			return tempDir;
		} catch (ClassCastException e) {
			throw new AmbryInternalException ( e,
					ResourcesRsrc.getIC(),
					223,
					g_tempDirectory,null);
		}
	}




	/**
	 * Takes the AgiServer from the httpd's session, then derives this server's own path in the
	 * stat tree. Port 80 is omitted, so host web1 on 8080 gives "//web1:8080" and on 80 gives
	 * "//web1". Lookup errors are ignored, so m_agiServer stays set even when m_statServer cannot
	 * be resolved.
	 */
	private void initializeSrvStatElements()
	{
		String path = null;
		httpd server = getServer();
		m_agiServer = server.getSession().getAgiServer();		
		int port = server.getPort();
		if( 80 != port )
			path = new StringBuffer("//").append(server.getHost()).append(":").append(port).toString();
		else
			path = new StringBuffer("//").append(server.getHost()).toString();

		try
		{
			m_statServer = (AgiAdmStatContainer)m_agiServer.getStatElement(path);
			m_statServer.getChildren(0); 	// loads the server container's children; failures are ignored
		}
		catch(Exception e)
		{
		}
	}


	/**
	 * Builds the page with HtmlGenerator. The header shows the version, the current time and the
	 * uptime; the body then depends on stat: null gives the summary tables, and db, JSESSIONID,
	 * cache and ssum give their own tables. Any other value gets only the header and uptime.
	 * stat.equals is reached only after the null test.
	 */
	private Reply getStatsHTML(Request request, String stat)
	{
		// Create page content
		HtmlGenerator g = new HtmlGenerator("Statistics");

    	// Adds a Refresh meta tag whose value is the configured refresh attribute, or 5 when none
    	// is set, so the browser reloads the page on that interval.
    	g.meta("Refresh",getValue(ATTR_REFRESH,REFRESH_DEFAULT).toString());

		AgiHttpdStatistics stats = getServer().getStatistics();
		g.append(new StringBuffer().append("<h3>").append(getServer().getVersion()).append("</h3>").toString());
		g.append(new StringBuffer().append("<h3>Statistics at ").append(new Date()).append("</h3>").toString());

		long start_time = stats.getStartTime();
		// Uptime is in whole seconds because the millisecond difference is divided by 1000.
		long uptime = (System.currentTimeMillis() - start_time)/1000;
		g.append("<p><font size=1>");
		g.append(new StringBuffer().append("Server on host ").append(getServer().getHost()).
				append(" was started on ").toString());
		g.append(new Date(start_time).toString());
		g.append("</font></p>");
		// Splits the seconds into days, hours, minutes and seconds; for example, 90061 gives 1
		// day, a 3661 remainder gives 1 hour, then 61 gives 1 minute and 1 second.
		long duptime = uptime/86400;
		long htemp   = uptime%86400;
		long huptime = htemp/3600;
		long mtemp   = htemp%3600;
		long muptime = mtemp/60;
		long suptime = mtemp%60;
		g.append(new StringBuffer().append("<p>It has now been running for ").append(duptime).
				append(" days, ").append(huptime).append(" hours, ").append(muptime).
				append(" minutes and ").append(suptime).append(" seconds.</p>").toString());

		if( stat == null ) {
			g.append("<ul><li>hits:",Long.toString(stats.getHitCount()));
			g.append("<li>bytes:",Long.toString(stats.getEmittedBytes()));
			g.append("</ul>");
			g.append(time_tbl);
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(Long.toString(stats.getMinRequestTime())).append("</font></th>").toString());
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(Long.toString(stats.getMeanRequestTime())).append("</font></th>").toString());
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(Long.toString(stats.getMaxRequestTime())).append("</font></th>").toString());

			g.append("</tr>");
			g.append("</table>");
			g.append(thread_tbl);
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(Integer.toString(stats.getFreeThreadCount())).append("</font></th>").toString());
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(Integer.toString(stats.getIdleThreadCount())).append("</font></th>").toString());
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(Integer.toString(stats.getTotalThreadCount())).append("</font></th>").toString());

			g.append("</tr>");
			g.append("</table>");
			g.append(memory_tbl);
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(Runtime.getRuntime().freeMemory()).append("</font></th>").toString());
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(Runtime.getRuntime().totalMemory()).append("</font></th>").toString());
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(AmbryGCCount.getGcCount()).append("</font></th>").toString());
			g.append("</tr>");
			g.append("</table>");
			g.append(new StringBuffer().append("<p>Current load (1=LIGHT to 4=HIGH):").
					append(stats.getServerLoad()).append("</p>").toString());

			// Entries 0 to 3 are shown as idle sessions, total sessions, used licenses and total
			// licenses, in the order of session_tbl's headers; statsToMeta reads the same indices.
			int[] sess_stat = getServer().getSessionManager().getStatistics();
			g.append(session_tbl);
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(sess_stat[0]).append("</font></th>").toString());
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(sess_stat[1]).append("</font></th>").toString());
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(sess_stat[2]).append("</font></th>").toString());
			g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
					append(sess_stat[3]).append("</font></th>").toString());

			g.append("</tr>");
			g.append("</table>");
		}
		else if( stat.equals("db") ) {
			g.append("<h3>Statistics for Databases</h3>");
			g.append("<table border=1><tr>");
			g.append("<th align=\"center\"><font size=1>Database</font></th>");

			// There is one column per database. Stats are collected into dbstats in the same order
			// as the header cells, so each value below falls under its database's column.
			AgWebbaseMgr mgr = AgWebbaseMgr.getWebbaseMgr();
			Vector dbstats = new Vector();
			Enumeration dbNames = mgr.getDBNames();
			while( dbNames.hasMoreElements() ) {
				String dbn = (String)dbNames.nextElement();
				AmbryWebbase wb = mgr.getWebbase(dbn);
				AgiStatistics wbstats = wb.getDBStatistics();
				dbstats.addElement(wbstats);
				g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(dbn).append("</font></th>").toString());
			}
			g.append("</tr><tr>");

			// Each row is one statistic name. idx is that name's position in the descriptor's
			// enumeration and is used as the value index in every database's statistics.
			AgiStatisticsDescriptor desc = AgoWebbaseStats.getDescriptor();
			AgiStatistics wbstats;
			String sn;
			int idx = 0;
			for( Enumeration sNames = desc.getStatisticNames(); sNames.hasMoreElements(); ) {
				sn = (String)sNames.nextElement();
				g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(sn).append("</font></th>").toString());
				for( int i = 0; i < dbstats.size(); i++ ) {
					wbstats = (AgiStatistics)dbstats.elementAt(i);
					g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(wbstats.getValue(idx)).append("</font></th>").toString());
				}
				g.append("</tr><tr>");
				idx++;
			}
			g.append("</table>");
		}
		else if( stat.equals("JSESSIONID") ) {
			g.append("<h3>Statistics for Sessions</h3>");
			g.append("<table border=1><tr>");
			g.append("<th align=\"center\"><font size=1>Session</font></th>");

			AgiStatisticsDescriptor desc = AgoSessionStats.getDescriptor();
			String sn;
			for( Enumeration sNames = desc.getStatisticNames(); sNames.hasMoreElements(); ) {
				sn = (String)sNames.nextElement();
				g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(sn).append("</font></th>").toString());
			}
			g.append("</tr><tr>");

			// There is one row per session ID; IDs for which getSession returns null are skipped,
			// so they get neither a label cell nor values.
			SilverSessionManager mgr = request.getClient().getServer().getSessionManager();
			Enumeration sessIds = mgr.getIds();
			while( sessIds.hasMoreElements() ) {
				String id = (String)sessIds.nextElement();
				AgiSession sess = (AgiSession)mgr.getSession(id);
				if( sess == null )
					continue;
				g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(id).append("</font></th>").toString());
				AgiStatistics sstats = sess.getSessionStatistics();
				// The descriptor's count, not the session's own data, bounds the value index, so
				// every row has as many cells as the header has names.
				for( int idx = 0; idx < desc.getStatisticsCount(); idx++ ) {
					g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(sstats.getValue(idx)).append("</font></th>").toString());
				}
				g.append("</tr><tr>");
			}
			g.append("</table>");
		}
		else if( stat.equals("cache") ) {
			g.append("<h3>Content Cache Statistics</h3>");
			g.append("<table border=1><tr>");
			g.append("<th align=\"center\"><font size=1>Cache</font></th>");

			AgiStatisticsDescriptor desc = AgoContentCacheStats.getDescriptor();
			String sn;
			for( Enumeration sNames = desc.getStatisticNames(); sNames.hasMoreElements(); ) {
				sn = (String)sNames.nextElement();
				g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(sn).append("</font></th>").toString());
			}
			g.append("</tr><tr>");

			g.append("<th align=\"center\"><font size=1>Summary</font></th>");
			// Three rows share one header from the content-cache descriptor: the overall summary,
			// then the memory cache, then the disk cache, each filled up to the descriptor's
			// statistic count.
			AgContentCache cache = request.getClient().getServer().getContentCache();
			AgiStatistics sstats = cache.getStatistics();
			for( int idx = 0; idx < desc.getStatisticsCount(); idx++ ) {
				g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(sstats.getValue(idx)).append("</font></th>").toString());
			}
			g.append("</tr><tr>");

			g.append("<th align=\"center\"><font size=1>Memory</font></th>");
			sstats = cache.getMemoryCacheStatistics();
			for( int idx = 0; idx < desc.getStatisticsCount(); idx++ ) {
				g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(sstats.getValue(idx)).append("</font></th>").toString());
			}
			g.append("</tr><tr>");

			g.append("<th align=\"center\"><font size=1>Disk</font></th>");
			sstats = cache.getDiskCacheStatistics();
			for( int idx = 0; idx < desc.getStatisticsCount(); idx++ ) {
				g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(sstats.getValue(idx)).append("</font></th>").toString());
			}
			g.append("</tr>");
			g.append("</table>");
		}
		else if( stat.equals("ssum") ) {
			// A single aggregate row from the session manager follows; unlike the other tables,
			// there is no leading label column, so the header starts directly with the statistic
			// names.
			g.append("<h3>Session Statistics Summary</h3>");
			g.append("<table border=1><tr>");

			AgiStatisticsDescriptor desc = AgoSessionStats.getDescriptor();
			String sn;
			for( Enumeration sNames = desc.getStatisticNames(); sNames.hasMoreElements(); ) {
				sn = (String)sNames.nextElement();
				g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(sn).append("</font></th>").toString());
			}
			g.append("</tr><tr>");

			SilverSessionManager mgr = request.getClient().getServer().getSessionManager();
			AgiStatistics sstats = mgr.getAgiStatistics();
			for( int idx = 0; idx < desc.getStatisticsCount(); idx++ ) {
				g.append(new StringBuffer().append("<th align=\"center\"><font size=1>").
							append(sstats.getValue(idx)).append("</font></th>").toString());
			}
			g.append("</tr>");
			g.append("</table>");
		}

		// The generator itself is set as the reply stream, so the page is written out from g
		// rather than copied into a buffer here.
		Reply reply = request.makeReply(HttpServletResponse.SC_OK);
		reply.setContentType(MimeType.TEXT_HTML);
		reply.setStream(g);
		return (reply);
	}

	/**
	 * Snapshots the HTTP statistics into metadata and streams only its first child, the HTTP node,
	 * rather than the wrapper. Text mode sets a flag bit for the streamer and marks the reply
	 * text/plain; binary mode uses octet-stream. If streaming throws, byteBuffer stays null and
	 * null is passed to setContent.
	 */
	private Reply getStatsMeta(Request request, boolean textMode)
		throws HTTPException
	{
		AgByteBuffer byteBuffer = null;

		AgiHttpdStatistics stats = getServer().getStatistics();

		// build the full Meta data for this statistics response
		AgMetaData statMeta = statsToMeta(stats);

		try
		{
			int flags = 0;
			// If we want text data, set the text flag.
			if (textMode) {
				flags |= 0x10000;
			}
			byteBuffer = MetaDataStreamer.toByteBuffer
				(statMeta.getFirstChild(), null, flags);
		} catch (IOException ex) {
			handleException(((HTTPResource)getWebbase().getRootResource()), request, 
				HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				"Failure Streaming Directory Info",null,ex);
		}

		Reply reply = request.makeReply(HttpServletResponse.SC_OK);
		if (textMode) {
			reply.setContentType(MimeType.TEXT_PLAIN);
		}
		else {
			reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
		}
		reply.setContent(byteBuffer);

		return (reply);
	}

	/**
	 * Fills one metadata node named HTTP. Counters, times and memory figures are stored as Double,
	 * and the four session and license counts as Integer. The min and max request URLs are added
	 * only when known. Free memory, total memory and GC count are read at call time, next to a
	 * snapshot date, the host name and the server version.
	 */
	private AgMetaData statsToMeta(AgiHttpdStatistics stats)
	{
		// build the full Meta data for this statistics response
		AgMetaData statMeta = new AgMetaData();
		AgMetaData httpMeta = new AgMetaData();

		httpMeta.setProperty("Name","HTTP");
		httpMeta.setProperty("ServerLoad",new Double(stats.getServerLoad()));
		httpMeta.setProperty("FreeThreadCount", new Double(stats.getFreeThreadCount()));
		httpMeta.setProperty("IdleThreadCount", new Double(stats.getIdleThreadCount()));
		httpMeta.setProperty("TotalThreadCount", new Double(stats.getTotalThreadCount()));
		httpMeta.setProperty("HitCount", new Double(stats.getHitCount()));
		httpMeta.setProperty("MeanRequestTime", new Double(stats.getMeanRequestTime()));
		httpMeta.setProperty("MaxRequestTime", new Double(stats.getMaxRequestTime()));
		URL maxReqURL = stats.getMaxRequestURL();
		if( null != maxReqURL )
			httpMeta.setProperty("MaxRequestURL", maxReqURL.toString());
		httpMeta.setProperty("MinRequestTime", new Double(stats.getMinRequestTime()));
		URL minReqURL = stats.getMinRequestURL();
		if( null != minReqURL )
			httpMeta.setProperty("MinRequestURL", minReqURL.toString());
		httpMeta.setProperty("EmittedBytes", new Double(stats.getEmittedBytes()));
		httpMeta.setProperty("StartTime", new Double(stats.getStartTime()));
		
		httpMeta.setProperty("FreeMemory", new Double(Runtime.getRuntime().
				freeMemory()));
		httpMeta.setProperty("TotalMemory", new Double(Runtime.getRuntime().
				totalMemory()));
		httpMeta.setProperty("GCCount", new Double(AmbryGCCount.getGcCount()));
		httpMeta.setProperty("HostName", getServer().getHost());

		// The same four-entry array as in getStatsHTML, with index 0 for idle sessions, 1 for
		// total sessions, 2 for used licenses and 3 for total licenses.
		int[] sess_stat = getServer().getSessionManager().getStatistics();
		httpMeta.setProperty("IdleSessions", new Integer(sess_stat[0]));
		httpMeta.setProperty("TotalSessions", new Integer(sess_stat[1]));
		httpMeta.setProperty("UsedLicenses", new Integer(sess_stat[2]));
		httpMeta.setProperty("TotalLicenses", new Integer(sess_stat[3]));

		httpMeta.setProperty("DateTimeSnapshot", new Date());
		httpMeta.setProperty("ServerRev", getServer().getVersion());

		// httpMeta is the only node attached to statMeta; getStatsMeta streams
		// statMeta.getFirstChild() and never the wrapper itself.
		statMeta.appendTail(httpMeta);

		return statMeta;
	}

}	//public class AgStatisticsResource
