package com.syrorio.srv.resources;

import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.orb.api.AgiOrbQuery;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoObjectInputStream;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.agents.AgentException;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.busobj.AgiInvokedEventProducer;
import com.syrorio.srv.busobj.InvokeResult;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgUser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * AgInvokerResource HTTP interface for invoking web application objects in the server.
 * <p>
 * GET requests answer server queries selected by the action parameter (logged-in
 * user name and groups, remote access protocol, name service port, server UUID
 * and the CSIv2 realm map).
 * <p>
 * POST requests carry metadata naming the object to invoke. For Presentation
 * objects (Forms and Views) this resource creates a download URL and returns a
 * test reply. For invoked Application Objects the parameter is passed to the
 * registered invoked listener and its result is returned as the HTTP response
 * content. For DataSource Application Objects the data source is invoked on the
 * database and the serialized response is returned.
 */
public class AgInvokerResource extends HTTPResource {

	static String[] str_allow = {"GET", "POST", "HEAD"};
	static { _allowed = HttpFactory.makeStringList(str_allow); }

	protected static final String g_formsDir = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Forms", "SilverStream/Meta/Forms/");
	protected static final String g_viewsDir = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Views", "SilverStream/Meta/Views/");			
	protected static final String g_agentsDir = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.InvokedAgents", "SilverStream/Meta/Agents/Types/");

	protected static final String g_getLoggedInUserName = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.GetLoggedInUserName", "getloggedinusername");
	protected static final String g_getLoggedInUserGroups = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.GetLoggedInUserGroups", "getloggedinusergroups");
	protected static final String g_getRemoteAccessProtocol = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.GetRemoteAccessProtocol", "getRemoteAccessProtocol");
	protected static final String g_getNameServicePort = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.GetNameServicePort", "getNameServicePort");
	protected static final String g_getServerUUID = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.GetServerUUID", "getServerUUID");
	protected static final String g_getCsiv2RealmMap = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.GetCsiv2RealmMap", "getCsiv2RealmMap");

	private static String l_protocolName = null;
	private static int l_nameServicePort = -999;
	private static String l_UUID = null;


	/**
	 * Respond to a GET request.
	 */
	public Reply get(Request request) throws HTTPException {
		AgRequestParameters agrequest = null;
		String actionStr = null;
 		Reply reply = null;

		// Get the httpd server used to handle the request
		httpd server = request.getClient().getServer();
		
		// Get the ORB Platform from the Server
		// to get the Protocol Name. null if not set.
		if (l_protocolName == null)
		{
			AgiOrbPlatform orbplatform = server.getOrbPlatform();
			if(null != orbplatform)
			{
				AgiOrbQuery orbQ = orbplatform.getOrbQuery();
				if (null != orbQ)
				{
					l_protocolName = orbQ.getProtocolName();
				}
			}
		}
		// Get the NameService Port from the Server. -999 if not set.
		if (l_nameServicePort == -999)
			l_nameServicePort = server.getNameServicePort();

		// Get the Server UUID from the Server
		if (l_UUID == null)
			l_UUID = server.getServerUUID();
			
		checkForceLogOn();

		// Create our copy of the parameters
		agrequest = processRequestParameters(request);

		// Get the action the user desires
		actionStr = agrequest.getValue(g_action);

		if (actionStr == null) {
			reply = request.makeReply(400);
			reply.setContent(ResourcesRsrc.getIC().buildMessage(437,
			                                                request.getClient().getSession().getLocale(), actionStr,null));
			throw new HTTPException(reply);
		}
		
		if (actionStr.equals(g_getLoggedInUserName)) {
			AgUser user = request.getClient().getUser();
			reply = request.makeReply(200);
			reply.setContentType(MimeType.TEXT_PLAIN);
			reply.setContent(user.getQualifiedNameString());
		}
		else if (actionStr.equals(g_getLoggedInUserGroups)) {
			AgUser user = request.getClient().getUser();
			AgMetaData userGroups = new AgMetaData();
			Enumeration eGroups = user.enumerateGroups();
			while (eGroups != null && eGroups.hasMoreElements()) {
				 AgMetaData entryMeta = new AgMetaData();
				 entryMeta.setProperty("Name", ((AgGroup)eGroups.nextElement()).getQualifiedNameString());
				 userGroups.appendTail(entryMeta);				 
			}			
			InputStream in = streamMeta(userGroups.getFirstChild(), 3, null, null, request, "User Groups Data");
			reply = request.makeReply(200);
			reply.setStream(in);
		}
		else if (actionStr.equals(g_getRemoteAccessProtocol)) {
			reply = request.makeReply(200);
			reply.setContentType(MimeType.TEXT_PLAIN);
			reply.setContent(l_protocolName);
		}
		else if (actionStr.equals(g_getNameServicePort)) {
			reply = request.makeReply(200);
			reply.setContentType(MimeType.TEXT_PLAIN);
			reply.setContent(String.valueOf(l_nameServicePort));
		}
		else if (actionStr.equals(g_getServerUUID)) {
			reply = request.makeReply(200);
			reply.setContentType(MimeType.TEXT_PLAIN);
			reply.setContent(l_UUID);
		}
		else if (actionStr.equals(g_getCsiv2RealmMap)) {
			AgMetaData mapMeta = getCsiv2MapMeta(request.getClient().getServer());
			InputStream in = streamMeta(mapMeta, 1, null, null, request, "CSIv2 Map");
			reply = request.makeReply(200);
			reply.setStream(in);
		}
		else {
			reply = request.makeReply(400);
			reply.setContent(ResourcesRsrc.getIC().buildMessage(437,
			                                                request.getClient().getSession().getLocale(), actionStr,null));
			throw new HTTPException(reply);

		}

		return reply;
	}


	/**
	 * Respond to a POST request.
	 */
	public Reply post(Request request) throws HTTPException, ClientException {

		AgMetaData metaIn = null;
		AmbryWebbase webmaster = getWebmaster();
		HTTPResource root = (HTTPResource)webmaster.getRootResource();
		Client client = request.getClient();
		AgiSession sess = client.getSession();
		InputStream rin = null;
		BufferedInputStream in = null;
		String name = null;
		String typeString = null;
		String subTypeString = null;
		Reply reply = null;

		try {			
			rin = request.getInputStream();

			if (rin == null)
				handleException(request, 400, ResourcesRsrc.getIC(),
				                170,
				                null, null, 171,
				                null, null, null);
			sendContinue(request);

			in = new BufferedInputStream(rin);

			// Parse the content of the request into metadata;
			// the rest of this stream is binary data
			metaIn = MetaDataParser.fromStreamNE(in);

			// Get the logical name of the thing we want from the metadata
			name = metaIn.getStringValue("Name",null);
			// The typeString is "Form", "View" or "Application Object".
			typeString = metaIn.getStringValue("Type",null);
			// The subTypeString is "Invoked" or "DataSource" for "Application Object"
			subTypeString = metaIn.getStringValue("Subtype",null);
			
			if (name == null || typeString == null || subTypeString == null) {
				System.out.println(">>>AgInvokerResource(1): got bad request metadata: '" + name + "', '" + typeString + "', '" + subTypeString + "'");
				metaIn.DEBUGDump();
				Thread.dumpStack();
				handleException(request, 400, ResourcesRsrc.getIC(),
				                641,
				                name, typeString, -1, null, null, null);
			}

			// Build the URL resource path
			String resURL = getResourceURL(name, typeString, subTypeString);
			if (resURL == null) {
				System.out.println(">>>AgInvokerResource(2): couldn't get req URL from  metadata: '" + name + "', '" + typeString + "', '" + subTypeString + "'");
				metaIn.DEBUGDump();
				Thread.dumpStack();
				handleException(request, 400, ResourcesRsrc.getIC(),
				                641,
				                typeString, subTypeString, -1, null, null, null);
			}
		
			// Lookup the resource in the appropriate webbase
			HTTPResource resource = null;
			try {
				resource = (HTTPResource)lookupResource(root, resURL);
			} catch (AmbryInternalException ex) {
			        if(getServer().getClientDebug() > 0)
        				  System.out.println("AgInvokerResource NOT_FOUND: URL="+resURL+" name="+name+" type="+typeString+" subType="+subTypeString);
				
				handleException(request, 404, ResourcesRsrc.getIC(),
				                643,
				                typeString, name, 647, resURL, null, ex);
			}
			if (resource == null)
				handleException(request, 404, ResourcesRsrc.getIC(),
				                643,
				                typeString, name, 647, resURL, null, null);
			
			if (isPresentation(typeString, subTypeString)) {
				AgPresentationResource pres = (AgPresentationResource)resource;								
				
				String query = metaIn.getStringValue("WhereClause", null);
				
				// Only used to order results in a View. Part of Query String.
				String orderBy = metaIn.getStringValue("OrderBy", null);			
				
				//Close stream now before doing any long running processing
				in.close();
				
				pres.checkForceLogOn();
				pres.checkSecurityHttp(request, 16);
				URL reqURL = request.getURL();

				String downloadURL = pres.createDownload(reqURL, sess, query, orderBy);

				String replyString = pres.createTestReply(reqURL, sess, subTypeString, downloadURL);

				reply = request.makeReply(200);
				reply.setContentType(MimeType.TEXT_PLAIN);

				// Set the replies content
				reply.setContent(replyString);

			}
			else if (isInvokedObject(typeString, subTypeString)) {
				AgAgentResource ares = (AgAgentResource)resource;
				ares.checkForceLogOn();
				ares.checkSecurityHttp(request, 16);

				ParamResult paramRes = getAgentParameter(ares, request, in);

				//Get the AgiServer and then the InvokedEventProducer
				AgiServer server = sess.getAgiServer();
				AgiInvokedEventProducer invoker =  server.getInvoker();

				//Use the class name of the resource for invoking
				String boName = ares.getClassName();

				if (isTrace()) {
					trace("AgInvokerResource invoking " + boName);
				}

				String dbname = ares.getWebbase().getDBName();

				InvokeResult ir = invoker.fireInvokedListener(boName, dbname, sess, paramRes.param);
				
				if(ir == null) {
					//No registered handlers to handle this object.
					reply = request.makeReply(502);
					reply.setContentType(MimeType.TEXT_HTML);
					reply.setContent(ResourcesRsrc.getIC().buildMessage(592,boName,null));
					return reply;
				}
				
				reply = request.makeReply(200);
				
				reply.setContentType(ir.getResultMimeType());
				Serializable result = ir.getResult();

				if (paramRes.serialized) {
					Thread thr = Thread.currentThread();
					ClassLoader oldContextClassLoader = thr.getContextClassLoader();
					try {
						thr.setContextClassLoader(ir.getClassLoader());
						ByteBufferOutputStream bout = new ByteBufferOutputStream();
						ObjectOutputStream p = new ObjectOutputStream(bout);
						p.writeObject(result);
						p.flush();
						reply.setContent(bout.getBuffer());
					}
					finally {
						thr.setContextClassLoader(oldContextClassLoader);
					}
				}
				else {
					// Set the reply content
					// A result type that doesn't match the mime type set above
					// is a user code error, not a server code error.
					if (result instanceof String) {
						reply.setContent((String)result);
					}
					else
					 if (result instanceof byte[]) {
						AgByteBuffer bb =  new AgByteBuffer((byte[])result);
						reply.setContent(bb);
					}
					else
					if (result == null) {
						reply = request.makeReply(204);
						return reply;
					}
					else {
					  //NOTE: Exception - not Http
					  throw new AgentException(null, ResourcesRsrc.getIC(), 642, name, null);
					}
				}
			}
			else if (isDataSourceObject(typeString, subTypeString)) {
				AgAgentResource ares = (AgAgentResource)resource;
				ares.checkForceLogOn();
				ares.checkSecurityHttp(request, 16);
				ParamResult paramRes = getAgentParameter(ares, request, in);
				
				//Get the AgiServer
				AgiServer server = sess.getAgiServer();
				String dbname = ares.getWebbase().getDBName();
				//Get the DB
				AgiDatabase db = server.getDatabase(dbname);

				//Use the class name of the resource for invoking
				String boName = ares.getClassName();

				if (isTrace()) {
					trace("AgInvokerResource invoking datasource query for " + boName);
				}

				//Invoke it on the server
				Serializable res = null;
				try {
					res = db.invokeDataSourceObject(boName, paramRes.param);
				}
				catch (AgoUnrecoverableSystemException x) {
					reply = request.makeReply(502);
					reply.setContentType(MimeType.TEXT_HTML);
					reply.setContent( x.getMessage(sess.getDialectcode()) );
					return reply;
				}

				if (res != null &&
				    (res instanceof Object [])) {
				    //Yes it is
				}
				else {
					reply = request.makeReply(204);
					return reply;
				}

				Object [] response = new Object [2];
				response[0] = ((Object[])res)[0];
				response[1] = ((Object[])res)[1];
				ClassLoader ccl = (ClassLoader)((Object[])res)[2];
				
				AgMetaData dsMeta = (AgMetaData)response[0];
				if (dsMeta != null) {
				  AgDownloadResource downloadR = ares.createDownloadsForDataSources(sess, dsMeta, null, null);
				  URL reqURL = request.getURL();
				  ares.createDownloadClassDirectories(sess, reqURL, downloadR);
				  response[0] = ares.getDownloadURL(downloadR, request.getURL());
				}	
				
				reply = request.makeReply(200);
				ByteBufferOutputStream bout = new ByteBufferOutputStream();
				ObjectOutputStream op = new ObjectOutputStream(bout);
				Thread thr = Thread.currentThread();
				ClassLoader oldContextClassLoader = thr.getContextClassLoader();
				try {
					thr.setContextClassLoader(ccl);
					op.writeObject(response);
					op.flush();
				}
				catch (NotSerializableException ex) {
					String errString = null;					
					Locale loc = sess.getLocale();
					// if response[1] is an exception we need to get at the exception message
					if (response[1] instanceof Exception) {
						errString = AgoException.getExceptionMessage((Exception)response[1], loc);
					} else {
						errString = ex.toString();
					}
					response[1]=new AgoUnrecoverableSystemException(errString);
					bout.reset();
					op = new ObjectOutputStream(bout);
					op.writeObject(response);
					op.flush();
				}
				finally {
					thr.setContextClassLoader(oldContextClassLoader);
				}
				reply.setContent(bout.getBuffer());
			}
			else {
				System.out.println(">>>AgInvokerResource(3): unknown invoker kind: '" + name + "', '" + typeString + "', '" + subTypeString + "'");
				metaIn.DEBUGDump();
				Thread.dumpStack();
				handleException(request, 400, ResourcesRsrc.getIC(),
				                641,
				                typeString, subTypeString, -1, null, null, null);
			}
		}
		catch (AgentException e) {
			handleException(request, 500, ResourcesRsrc.getIC(), 644,
			                null, null, -1, null, null, e);
		}
		catch (AccessRightsViolation arv) {
			handleException(request, 403, ResourcesRsrc.getIC(),
			                645,
			                null, null, 646, null, null, arv);
		}
		catch (AmbryException ex) {			
			// Check for AgForceLogOnException and re-throw		
			if (ex.m_parent!=null && ex.m_parent instanceof AgForceLogOnException) {
				throw (AgForceLogOnException)ex.m_parent;
			}			
			handleException(request, 500, ResourcesRsrc.getIC(),
					                644, null, null, -1, null, null, ex);
		}
		catch (SocketException ex) {
			throw new ClientException(request.getClient(), ex);
		}
		catch (IOException ex) {
			handleException(request, 500, ResourcesRsrc.getIC(),
			                644,
			                null, null, -1, null, null, ex);
		}
		catch (HTTPException ex) {
			// Allow to be re-thrown
			throw ex;
		}
		catch (Exception e) {
			handleException(request, 500, ResourcesRsrc.getIC(),
			                644,
			                null, null, -1, null, null, e);
		}
		finally {
			if (in != null) {
				try {
					consumeInputStream(in);
				} catch (IOException ex) {}
				in = null;
			}
		}


		if (isTrace()) {
			trace("AgInvokerResource: leaving post normally");
		}

		return reply;
	}


	/*
	 * Private routines referenced above
	 */

	private String getResourceURL(String name, String type, String subType) {
		String res = null;

		//Look for "db:objectname"
		String dbname = null;
		int colon = name.indexOf(':');
		if (colon > -1) {
			//Name is the full name including database name
			dbname = name.substring(0, colon);
			name = name.substring(colon+1);
		}
		else {
			//Name is just the object name within the default database.
			//Assume it's in the current database we're running within.
			dbname = this.getWebmaster().getDBName();
		}
		//Dotted names map to nested paths
		if (name.indexOf('.') != -1) {
			name = name.replace('.', '/');
		}

		if (type.equals("Form")) {
			res = "/" + dbname + "/" + g_formsDir + name;
		}
		else if (type.equals("View")) {
			res = "/" + dbname + "/" + g_viewsDir + name;
		}
		else if (type.equals("Application Object")) {
			res = "/" + dbname + "/" + g_agentsDir + name;
		}

		return res;
	}


	private boolean isPresentation(String typeString, String subTypeString) {
		return typeString.equals("Form") ||
					 typeString.equals("View");
	}
	
	
	private boolean isInvokedObject(String typeString, String subTypeString) {
		return typeString.equals("Application Object") &&
				 subTypeString.equals("Invoked");
	}


	private boolean isDataSourceObject(String typeString, String subTypeString) {
		return typeString.equals("Application Object") &&
				 subTypeString.equals("DataSource");
	}


	private ParamResult getAgentParameter(AgAgentResource ares, Request request, BufferedInputStream in)
		throws HTTPException, IOException {

		//Read contents of stream. It is the agent's parameter.
		Object param = "";
		Serializable sParam = null;
		boolean serialize = false;
		if (in != null) {
			AgByteBuffer buf = null;
			try {
				buf = new AgByteBuffer(in);
			} finally {
				if (in != null) { in.close(); }
			}
			try {
				AgoObjectInputStream oin = null;
				Thread thr = Thread.currentThread();
				ClassLoader oldContextClassLoader = thr.getContextClassLoader();
				try {
					//Get the classloader for the app class we're invoking so we
					// can deserialize the stream.
					ClassLoader newContextClassLoader = ares.getClassLoader();
					thr.setContextClassLoader(newContextClassLoader);
					ByteBufferInputStream bbin =  new ByteBufferInputStream(buf);
					oin = new AgoObjectInputStream(bbin, newContextClassLoader);
					param = oin.readObject();
					serialize = true;
				} catch (OptionalDataException x) {
					// Ignore - not serialized so use param binary data as string
					param = buf.toString();
				} catch (StreamCorruptedException x) {
					// Ignore - not serialized so use param binary data as string
					param = buf.toString();
				} catch (IOException x) {
				  // The content could not be read as serialized objects
				  param = buf.toString();
	        		} finally {
					if (oin != null) {
						oin.close();
					}
					thr.setContextClassLoader(oldContextClassLoader);
				}
				sParam = (Serializable)param;
			} catch (Exception x) {
				handleException(request, 400, ResourcesRsrc.getIC(),
				                279,
				                null, null, 280,
				                null, null, null);
			}
		}

		return new ParamResult(sParam, serialize);
	}


	public Reply head(Request request) throws HTTPException {
		return createDefaultReply(request, 200);
	}
	
	private AgMetaData getCsiv2MapMeta(AgiHttpd server) {
		AgMetaData res = new AgMetaData();
		Map csiv2Map = server.getSecurityPolicyMgr().getLocalToCsiv2RealmMap();
		
		if (csiv2Map!=null) {
		  // Flattened as local realm, CSIv2 realm pairs
		  String [] realmMap = new String[csiv2Map.size() * 2];
      Set keyset = csiv2Map.keySet();
      Iterator iter = keyset.iterator();
      String localRealm = null;
      String csiRealm = null;
      int idx = 0;
      
      while (iter.hasNext()) {
        localRealm = (String)iter.next();
        csiRealm = (String)csiv2Map.get(localRealm);
        realmMap[idx++] = localRealm;
        realmMap[idx++] = csiRealm;
       }			  
       res.setProperty("Csiv2RealmMap", realmMap);
		}
		return res;
	}	

}
