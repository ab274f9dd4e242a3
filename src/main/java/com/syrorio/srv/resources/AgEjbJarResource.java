/*
 * Publishes one deployed EJB JAR as an HTTP resource whose content is a metadata tree stored in an
 * agent table row, and drives that JAR's beans in the EJB 2 container. An upload in newContent
 * parses the metadata, writes it to the row, caches it in m_meta and, for a standalone JAR, clears
 * the class loader and calls start. start reaches restartEjbJar, which re-reads the content,
 * builds a class loader from the metadata and registers each bean's info and homes with the
 * container. stop, terminate, delete and the shutdown action remove those registrations and
 * release the loader. Shared state is m_meta, m_classLoader, m_shutdown and
 * stateManagementEventType, which orders start and stop. JARs carrying J2EEParentName skip the
 * loader and start steps.
 */
package com.syrorio.srv.resources;

import com.syrorio.jbroker.orb.ClassLoaderListener;
import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.agents.AgentTable;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXception;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.cl.AgoJ2EEClassLoader;
import com.syrorio.srv.connector.AgEISResourceAdapterManager;
import com.syrorio.srv.ejb2.base.AgiLocalHome;
import com.syrorio.srv.ejb2.base.AgiRemoteHome;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoHome;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;
import com.syrorio.srv.ejb2.entity.AgoEntityBeanInfo;
import com.syrorio.srv.ejb2.message.AgoEJBMessageBase;
import com.syrorio.srv.ejb2.message.AgoMessageBeanInfo;
import com.syrorio.srv.ejb2.pm.AgpmPersistenceHandlerFactoryImpl;
import com.syrorio.srv.ejb2.session.AgoSessionBeanInfo;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.management.AgiStateManagement;
import com.syrorio.srv.management.AgoStateManagementException;
import com.syrorio.srv.security.AgPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Most methods that change m_meta or m_classLoader are synchronized on this instance. start, stop
 * and invalidateResource are not synchronized themselves, but they reach synchronized methods such
 * as restartEjbJar and flushClassLoader.
 */
public class AgEjbJarResource extends AgPresentationResource
	implements 
		AgiStateManagement 	
{

	/**
	 * Turned into the shared _allowed list by the static initializer at class load.
	 */
	static String []	str_allow={"GET","HEAD","OPTIONS","PUT","DELETE"};
	/**
	 * Stays -1 until the static initializer registers the "classname" attribute and stores the id
	 * it returns.
	 */
	protected static int ATTR_CLASSNAME= -1;

	/**
	 * The first four values are action names that get and post compare case-insensitively; s_value
	 * and s_restart are request parameter names read in post.
	 */
	protected static final String 	s_getActive = "getActiveProperty";
	protected static final String 	s_shutdown = "shutdown";
	protected static final String 	s_getProps = "getProperties";
	protected static final String 	s_setProps = "setProperties";
	protected static final String 	s_value = "value";
	protected static final String 	s_restart = "restart";

	/**
	 * Holds the parsed tree from the database or from the last upload. Being null makes cacheMeta
	 * and getContent load it again, which is why delete and invalidation set it to null.
	 */
	private AgMetaData m_meta = null;
	/**
	 * Set only by the shutdown action without restart, and cleared only in restartEjbJar. While
	 * set, isEnabled and isActive report false.
	 */
	private boolean m_shutdown = false;
	/**
	 * Filled from the metadata "Name" in initEJBInternal. It is the key that getAllHomesForJar
	 * looks up for removal and listing, and it is stamped on every bean as EJBBeanLocation, so
	 * removal finds exactly the beans registered under it.
	 */
	private String m_ejbjar_name = null;
	/**
	 * When non-null, initEJB copies it onto each bean's deployment info.
	 */
	private String m_application; // Parent, i.e. name of the EAR.

	/**
	 * volatile so the lock-free read in getClassLoader sees only a loader whose repositories were
	 * added before it was published.
	 */
	private volatile AgoJ2EEClassLoader m_classLoader = null;

	public int getAccessType() {
		return 7;
	} // getAccessType

	/**
	 * The field is cleared before populating, so a concurrent getClassLoader misses the fast path,
	 * blocks on this lock and then receives the new loader, not the old one or a half-filled one.
	 */
	public synchronized void setClassLoader(AgoJ2EEClassLoader loader)
			throws AmbryException, IOException
	{
		m_classLoader = null;
		populateClassLoader(loader);
		m_classLoader = loader;
	}

	/**
	 * Uses double-checked locking: a lock-free return of an existing loader, then a second check
	 * under the lock before building one. Only a JAR without J2EEParentName gets its own loader
	 * here; a nested JAR makes this throw IOException.
	 */
	public ClassLoader getClassLoader() throws AmbryException, IOException {
		if (m_classLoader != null) {
			return m_classLoader;
		}
		synchronized (this) {
			if (m_classLoader != null) {
				return m_classLoader;
			}
			cacheMeta();
			String parentName = (String) m_meta.getProperty("J2EEParentName");
			if (parentName != null) {
				throw new IOException(ResourcesRsrc.getString(747));
			}
			String dbName = getWebbase().getDBName();
			// The loader is labelled with this resource's URL, parented by the standalone
			// resource-adapter loader and bound to this webbase's database name.
			AgoJ2EEClassLoader loader = new AgoJ2EEClassLoader(
				"EJB (" + getURL() + ")",
				getServer(),
				AgEISResourceAdapterManager.getEISResourceAdapterManager().getStandaloneAdapterLoader(),
				dbName);
			// Repositories are added before the volatile field is set, so no other thread can
			// obtain the loader while it is still empty.
			populateClassLoader(loader);
			m_classLoader = loader;
			return m_classLoader;
		}
	}

	/**
	 * Loads with the server's own session rather than a caller's session.
	 */
	private void cacheMeta() throws AmbryException, IOException {
		cacheMeta(getServer().getSession());
	}

	/**
	 * Reads the database only while m_meta is null, so repeated calls cost nothing once cached. It
	 * calls the superclass getContent directly, so the cached tree skips the UUID-to-name
	 * rewriting done by this class's getContent. An unparsable stream throws an IOException with
	 * no message.
	 */
	private void cacheMeta(AgiSession session) throws AmbryException, IOException {
		if (m_meta == null) {
			InputStream in = super.getContent(session);
			AgMetaData meta = MetaDataParser.fromStreamNE(in);
			in.close();
			if (meta == null) {
				throw new IOException();
			}
			m_meta = meta;
		}
	}

	/**
	 * Repositories are added in this order: the EJB JAR, each JAR from UsesJars, then the client
	 * JAR. A standalone JAR also gets the three XML library JARs and any J2EEUserlibJars. Since
	 * cacheMeta leaves m_meta non-null, any EJBContainerVersion other than 2 takes the 1.1 layout.
	 */
	private synchronized void populateClassLoader(AgoJ2EEClassLoader loader)
			throws AmbryException, IOException
	{
		cacheMeta();

		if (!usesEJB20Container()) {
			populateClassLoader11(loader);
			return;
		}

		// Add our local copy of the JAR in cache:
		String ejbJar = (String) m_meta.getProperty("EJBJarName");
		if (ejbJar != null) {
			loader.addRepository("sssw:" + ejbJar);
		}

		// Now get any JARs that we use from other apps.
		String[] usesJars = (String[]) m_meta.getProperty("UsesJars");
		if (usesJars != null) {
			for (int i = 0, count = usesJars.length; i < count; i++) {
				loader.addRepository("sssw:" + usesJars[i]);
			}
		}

		String clientJar = (String) m_meta.getProperty("EJBClientJarName");
		if (clientJar != null) {
			loader.addRepository("sssw:" + clientJar);
		}

		if (isTrace()) {
			trace("AgEjbJarResource.populateClassLoader(): "
				+ "Populated EJB JAR class loader " + getURL());
		}

		// Only standalone JARs receive shared userlib JARs. J2EEExcludeJ2EEXMLJars defaults to
		// false, so the three XML JARs are added unless the metadata explicitly excludes them.
		if (m_meta.getProperty("J2EEParentName") == null) {
			boolean excludeJ2EEXMLJars = m_meta.getBooleanValue("J2EEExcludeJ2EEXMLJars", false);
			if (!excludeJ2EEXMLJars) {
				loader.addRepository("userlib:xml-apis-2_3_0.jar");
				loader.addRepository("userlib:xercesImpl-2_3_0.jar");
				loader.addRepository("userlib:xalan-2_4_1.jar");
			}

			String[] userlibJars = m_meta.getStringArrayValue("J2EEUserlibJars");
			if (userlibJars != null && userlibJars.length > 0) {
				for (int i = 0, count = userlibJars.length; i < count; i++) {
					loader.addRepository("userlib:" + userlibJars[i]);
				}
			}
		}

	} // populateClassLoader

	/**
	 * The 1.1 layout takes the JAR name from "Name" instead of "EJBJarName" and adds
	 * EJBRemoteJarName. It reads UsesJars from the runtime node, so a tree without EJBInfo or
	 * EJBRuntimeInfo makes getRuntimeMetaData throw DBXception. It adds no userlib JARs.
	 */
	private synchronized void populateClassLoader11(AgoJ2EEClassLoader loader)
			throws AmbryException, IOException
	{
		// Add our local copy of the JAR in cache:
		String ejbJar = (String) m_meta.getProperty("Name");
		if (ejbJar != null) {
			loader.addRepository("sssw:" + ejbJar);
		}

		// Now get any JARs that we use from other apps.
		String remoteJar = (String) m_meta.getProperty("EJBRemoteJarName");
		if (remoteJar != null) {
			loader.addRepository("sssw:" + remoteJar);
		}

		// Example: remoteJar "r.jar" with UsesJars ["r.jar","u.jar"] adds only "u.jar" in this
		// loop, so the remote JAR is not added twice.
		String[] usesJars
			= (String[]) getRuntimeMetaData(m_meta).getProperty("UsesJars");
		if (usesJars != null) {
			for (int i = 0, count = usesJars.length; i < count; i++) {
				// the remote jar was already added above
				if (null == remoteJar || !remoteJar.equals(usesJars[i])) {
					loader.addRepository("sssw:" + usesJars[i]);
				}
			}
		}

		String clientJar = (String) m_meta.getProperty("EJBClientJarName");
		if (clientJar != null) {
			loader.addRepository("sssw:" + clientJar);
		}

		if (isTrace()) {
			trace("AgEjbJarResource.populateClassLoader11(): "
				+ "Populated EJB 1.1 JAR class loader " + getURL());
		}

	} // populateClassLoader11

	/**
	 * The field is set to null before the release, so no caller can pick up a loader that is being
	 * released. The ORB, seen as a ClassLoaderListener, is told to drop it. When no loader exists
	 * this does nothing.
	 */
	private synchronized void flushClassLoader() {
		AgoJ2EEClassLoader loader = m_classLoader;
		m_classLoader = null;
		if (loader != null) {
			ClassLoaderListener clListener =
				(ClassLoaderListener) AgoOrbSingleton.getOrbSingleton().getOrb();
			clListener.releaseClassLoader(loader);
		}

	} // flushClassLoader

	/**
	 * The steps are: stop the beans, parse and validate the upload, write it to the agent row,
	 * cache it, flush the caches, then for a standalone JAR clear the loader and start. Any
	 * exception inside the main try, including the DBXceptions thrown there and the
	 * AgResourceException from a failed start, is rewrapped as a DBXception with code 617.
	 */
	protected synchronized void newContent(
		InputStream in, int newContentLength, Hashtable query, AgiSession session
	) throws DBXception, IOException, InvalidResourceException
	{
		AmbryWebbase	wb = getWebbase();
		boolean 	success = false;
		in.available();

		int mysid = getSID();

		if (isTrace()) {
			trace("AgEjbJarResource: entering newContent "+getURL());
		}

		//deactivate it.
		try{
			// terminate passes wasUndeployed=true to the container. It is skipped when the state
			// is already 3 (fully stopped).
			if(stateManagementEventType != 3)
				terminate();
		}
		catch(AgoStateManagementException ex){
			if(isTrace())
				ex.printStackTrace();
			throw new DBXception(ex,ResourcesRsrc.getIC(),768,getURL(),ex.getMessage());
		}

		// read in the content from the HTTP request
		try {
			AgMetaData meta = MetaDataParser.fromStreamNE(in);
			if(meta==null)
				throw new DBXception(null, ResourcesRsrc.getIC(), 618,null, null);
			meta.findChild("EJBInfo", null, null);
			String name = meta.getStringValue("EJBJarName");
			// EJBJarName is required because it becomes the agent name when a new row is inserted.
			if (name == null)
				throw new DBXception(null, ResourcesRsrc.getIC(), 622,null, null);
			int flags = 0;
			InputStream metaIn =
				MetaDataStreamer.toInputStream(meta, null, flags);
			// A row keyed by this resource's SID is updated in place; otherwise a new row is
			// inserted under the JAR name with type "EJB".
			if (AgentTable.checkAgentExists(wb, mysid)) {
				success = AgentTable.updateAgent(wb, mysid, "EJB", metaIn);
			} else {
				success = AgentTable.insertAgent(wb, mysid, name, "EJB", metaIn);
			}
			if (isTrace())
				trace("AgEjbJarResource wrote to database success = "+success);


			if (!success) {
				throw new DBXception(null, ResourcesRsrc.getIC(), 619, getURL(), null);
			} else { // new content was inserted
				// store the meta data, etc in memory now ...

				m_contentLength = newContentLength;
				// The cached tree becomes the uploaded tree as written to the row, without the
				// name-to-UUID mapping that initEJBInternal applies later.
				m_meta = meta;

				flushContentsCache();

				flushCache();
				flushContentsCache();

				// A JAR inside a J2EE application is left to its parent:
				String parentName = (String) meta.getProperty("J2EEParentName");
				// A nested JAR returns here, before the loader is cleared, before start and before
				// the cluster notification further down.
				if (!Misc.emptyString(parentName)) {
					if (isTrace()) {
						dp("AgEjbJarResource: newContent() done for "+getURL());
					}
					return;
				}

				// The loader is cleared first so that start, through restartEjbJar and
				// getClassLoader, builds a fresh loader from the new metadata. terminate above
				// left the state at 3, so start is not skipped as already started.
				flushClassLoader();
				try {
					start();
				}
				catch(AgoStateManagementException smex){
					if(isTrace())
						smex.printStackTrace();
					throw new AgResourceException(smex,ResourcesRsrc.getIC(),
					 767,getURL(),
					 smex.getMessage());
				}
			}
		}
		catch (Exception ex)
		{
			if(isTrace()) ex.printStackTrace();
			throw new DBXception(ex,ResourcesRsrc.getIC(),617,null,null);
		}
		// Cluster peers receive an AgEjbJarResourceInvalidator, which is the parameter type
		// invalidateResource checks before it reloads and restarts.
		if (inServerCluster)
			getServer().notifyInvalidation(getURL(), new AgEjbJarResourceInvalidator());
		if (isTrace())
		{
			trace("AgEjbJarResource: leaving newContent "+getURL());
		}
	}  // newContent


	/**
	 * Undeploys in order: remove the beans from the container with wasUndeployed=true, flush the
	 * contents cache, delete the agent row, notify cluster peers, then drop the cached metadata
	 * and the loader. A RemoteException becomes a DBXception with code 632; a failed row delete
	 * throws AmbryException carrying this URL.
	 */
	protected synchronized void deleteContent(AgiSession session)
		throws AmbryException
	{
		if (isTrace())
			trace("AgEjbJarResource: entering deleteContent "+getURL());

		AmbryWebbase 	wb = getWebbase();
		String 		myURL = getURL();
		int 		mySid = getSID();

		if (isTrace())
			trace("AgEjbJarResource: deleting "+myURL+" agentID "+mySid);

		// first, undeploy the Ago EJBs from the container itself
	
		try {
			removeAgoEjbsForJar(true);
		}
		catch(RemoteException ex){
			throw new DBXception(ex,ResourcesRsrc.getIC(),
				632,
				null,null);
		}

// Remove from cache ...
		flushContentsCache();

// delete from DB ...
		if (!AgentTable.deleteAgent(wb, mySid)) {
			throw new AmbryException(null,
				ResourcesRsrc.getIC(), 277 /* Unable to delete */,
				myURL, null);
		}

		if (inServerCluster)
 			getServer().notifyInvalidation(getURL(), new AgEjbJarResourceInvalidator());

		// Clearing the cache makes any later access read the database again instead of using the
		// deleted metadata.
		m_meta = null;
		flushClassLoader();

		if (isTrace()) {
			trace("AgAgentResource: deleted " + getURL());
		}
	} // deleteContent


	public synchronized InputStream getContent(
		AgiSession session
	) throws AmbryException
	{
		// getRuntimeMetaData throws DBXception when EJBInfo or EJBRuntimeInfo is missing. That
		// exception, like every other failure here, is rewrapped as a DBXception with code 183.
		try {
			InputStream in = super.getContent(session);
			// Every call returns the re-streamed copy with UUIDs mapped back to identity names.
			// The call that first loads the metadata also caches it in m_meta.
			AgMetaData meta = MetaDataParser.fromStreamNE(in);
			in.close();
			if (meta == null) {
				throw new DBXception(null,
					ResourcesRsrc.getIC(), 618,
					null, null);
			}
			// On first load m_meta is the same object that is then rewritten below, so the cached
			// tree also carries the qualified names.
			if (m_meta == null) {
				m_meta = meta;
			}
			// Rewrites EJBIdMapping from EJBUUIDs, so callers see principal names instead of
			// stored UUID strings.
			mapUUIDsToIdentities(getRuntimeMetaData(meta));
			int flags = 0;
			return MetaDataStreamer.toInputStream(meta, null, flags);
		}
		catch (IOException e) {
				throw new DBXception(e,
					ResourcesRsrc.getIC(), 183,
					null, null);
		}
		catch (Exception e) {
				throw new DBXception(e,
					ResourcesRsrc.getIC(), 183,
					null, null);
		}
	}



	/**
	 * Only the loader is dropped; the next getClassLoader builds a new one from the cached
	 * metadata.
	 */
	public void resetResource(AgiSession session)
		throws DBXception
	{
		flushClassLoader();
	}

	/**
	 * Runs on cluster peers. It makes sure metadata is cached and ignores nested JARs. Only for an
	 * AgEjbJarResourceInvalidator parameter does it stop the beans, reload the row and restart.
	 * Stop and start failures are only traced; a failed reload is treated as a deletion and passed
	 * to unload.
	 */
	public void invalidateResource(Serializable param)
	{
		if (isTrace()) {
			trace("AgEjbJarResource.invalidateResource(): "
				+ "Entering for " + getURL());
		}

		try {
			cacheMeta();
		} catch (Exception e) {
			if (isTrace()) {
				e.printStackTrace();			
				trace("AgEjbJarResource.invalidateResource(): "
					+ "Failed to invalidate resource. "
					+ "Unable to get MetaData from the database.");
			}
			return;
		}

		String parentName = (String) m_meta.getProperty("J2EEParentName");
		if (parentName != null) {
			if (isTrace()) {
				trace("AgEjbJarResource.invalidateResource(): "
					+ "We are not standalone. "
					+ "The EAR will invalidate " + getURL());
			}
			return;
		}

		if (null != param && param instanceof AgEjbJarResourceInvalidator) {
			try {
				// State 3 means the beans are already stopped, so stop is skipped.
				if(stateManagementEventType != 3)
					stop();
			}
			catch(AgoStateManagementException ex){
				if(isTrace()) ex.printStackTrace();
			}

			AmbryWebbase wb = getWebbase();
			HTTPResource root = (HTTPResource) wb.getRootResource();
			AgiSession session = root.getServer().getSession();
			try {
				// Clearing m_meta first makes getContent cache the freshly read row instead of the
				// old tree.
				m_meta = null;
				getContent(session).close();
			} catch(Exception ex) {
				if (isTrace()) {
					ex.printStackTrace();			
					trace("AgEjbJarResource.invalidateResource(): "
						+ "Unable to get new content from database. "
						+ "Assuming we have been deleted.");
				}
				unload(param);
				return;
			}
			try{
				start();
			}
			catch(AgoStateManagementException ex){
				if(isTrace()) ex.printStackTrace();
			}
		} // param ...
	}

	/**
	 * Requires access level 1. Any action other than "gaci" must be getActiveProperty or
	 * getProperties, else the request gets 400; "gaci" or no action falls through to content
	 * retrieval. accessMode defaults to text: text and XML stream the mapped metadata, binary
	 * defers to the superclass, and any other mode gets 400. Replies are marked last-modified,
	 * already expired and no-cache.
	 */
	public synchronized Reply get(Request request)
		throws HTTPException
	{
		String action = null;
		Reply reply = null;
		InputStream in = null;
		checkForceLogOn();
		checkSecurityHttp(request, 1);
		AgRequestParameters agrequest = processRequestParameters(request);
		try{
			action = agrequest.getValue(g_action);
			if(null != action && !action.equalsIgnoreCase("gaci")){
				if(action.equalsIgnoreCase(s_getActive))
					return getActiveProperty(request);
				if(action.equalsIgnoreCase(s_getProps))
					return getProperties(request);
				handleException(request, 400, ResourcesRsrc.getIC(), 273,
					null, null, 274, null,
					null, null);
			}

			String accessMode = agrequest.getValue(g_accessMode);
			if( accessMode==null )
				accessMode = g_accessModeText;

			if( accessMode.equals(g_accessModeText) ||
				accessMode.equals(g_accessModeXML) )
			{
				in = getContent(agrequest.getSession());
				try {
					reply = getMetaDataText(request, in, accessMode);
				} finally {
					in.close();
				}
			} else
			if( accessMode.equals(g_accessModeBinary) ){
				reply = super.get(request);
			} else {
				handleException(request, 400, ResourcesRsrc.getIC(), 215,
					accessMode, null, -1, null, null, null);
			}
		}catch (AmbryException ae) {
			// A force-logon failure buried in an AmbryException is rethrown as itself so the logon
			// handling sees it instead of a generic 500.
			if (ae.m_parent != null && ae.m_parent instanceof AgForceLogOnException) {
				throw (AgForceLogOnException)ae.m_parent;
			}
			handleException(request, 500,
				ResourcesRsrc.getIC(), 720,
				"EJB JAR", null, -1, null, null, ae);
		} catch (IOException ioe) {
			handleException(request, 500,
				ResourcesRsrc.getIC(), 721,
				"EJB JAR", null, -1, null, null, ioe);
		}
		reply.setHeaderValue(Reply.H_LAST_MODIFIED,
			HttpFactory.makeDate(getLastModified()));
		reply.setExpires(0L);
		String[] nocache = new String[1];
		nocache[0] = "no-cache";
		reply.setPragma(nocache);
		return reply;
	} // get

	/**
	 * Requires the design port. With no action the request goes straight to the superclass post,
	 * before the continue response or the security check. With an action the body is read as
	 * metadata. "setProperties" and "shutdown" are the accepted actions; anything else gets 400.
	 */
	public synchronized Reply post(Request request)
		throws HTTPException, ClientException
	{
		request.getClient();
		checkDesignPort(request);

		AgRequestParameters agrequest = processRequestParameters(request);

		String action = agrequest.getValue(g_action);
		agrequest.getValue(s_value);
		String restart = agrequest.getValue(s_restart);


		// if no action then we need to get out, sooner
		// rather than later
		if (action == null)
		{
			return super.post(request);
		}

		sendContinue(request);

		// Access level 2 is required here, one above the level 1 check in get.
		checkForceLogOn();
		// first, check our security
		checkSecurityHttp(request, 2);

		// next, get whatever data they sent us
		AgMetaData meta = null;
		// A body that cannot be read leaves meta null; setProperties then answers 400.
		try
		{
			InputStream in = request.getInputStream();
			meta = MetaDataParser.fromStreamNE(in);
		}
		catch (IOException x)
		{
			// it is ok that this threw and we got no meta
			// data.
		}

		// lastly, dispatch on the action ...
		Reply reply = null;
		if (action.equalsIgnoreCase(s_setProps))
		{
			reply = setProperties(request, meta);
		}
		else if (action.equalsIgnoreCase(s_shutdown))
		{
			boolean toRestart = false;
			if (null != restart)
			{
				// Boolean.valueOf is true only for "true" in any case, so "yes" or "1" shut down
				// without restarting.
				toRestart = Boolean.valueOf(restart).booleanValue();
			}
			reply = shutdownEjbJar(request, toRestart);
		}
		else
		{
			handleException(request, 400, ResourcesRsrc.getIC(), 273,
				null, null, 274, null,
				null, null);
		}

		return reply;
	}



	/**
	 * Returns the EJBInfo/EJBRuntimeInfo child. A missing level throws DBXception with code 622
	 * instead of returning null.
	 */
	private AgMetaData getRuntimeMetaData(AgMetaData meta)
		throws DBXception
	{
		AgMetaData ejbInfo = meta.findChild("EJBInfo", null, null);
		if (ejbInfo == null) {
			throw new DBXception(null,
				ResourcesRsrc.getIC(),
				622,
				null, null);
		}

		AgMetaData runtimeInfo = ejbInfo.findChild("EJBRuntimeInfo", null, null);
		if (runtimeInfo == null) {
			throw new DBXception(null,
				ResourcesRsrc.getIC(),
				622,
				null, null);
		}

		return runtimeInfo;
	} // getRuntimeMetaData

	/**
	 * Converts each EJBIdMapping principal name to its UUID string and stores the list as
	 * EJBUUIDs, at the same index as the name. A name with no principal or UUID gets the
	 * placeholder text from resource string 68. It then calls mapUUIDsToIdentities, so
	 * EJBIdMapping ends up holding qualified names resolved from those UUIDs.
	 */
	private void mapIdentitiesToUUIDs(AgMetaData runMeta)
	{
		String[] ids = runMeta.getStringArrayValue("EJBIdMapping");
		if (ids == null || ids.length == 0) {
			return;
		}
		int count = ids.length;
		String[] uuids = new String[count];
		for (int i = 0; i < count; i++) {
			UUID uuid = null;
			AgPrincipal principal = AgPrincipal.getPrincipal(ids[i]);
			if (principal != null) {
				uuid = principal.getUUID();
			}
			uuids[i] = (uuid != null)
					? uuid.toString()
					: ResourcesRsrc.getIC().getString(68);
		}
		runMeta.setValue("EJBUUIDs", uuids);
		mapUUIDsToIdentities(runMeta);
	} // mapIdentitiesToUUIDs

	/**
	 * Rewrites EJBIdMapping entry by entry from the principals resolved from EJBUUIDs. A null
	 * principal gets the placeholder string. The loop runs over the principals, so EJBUUIDs must
	 * be no longer than EJBIdMapping. Nothing changes when either array is missing or empty.
	 */
	private void mapUUIDsToIdentities(AgMetaData runMeta)
	{
		AgPrincipal[] principals = getPrincipals(runMeta);
		if (null == principals) {
			return;
		}
		String[] ids = runMeta.getStringArrayValue("EJBIdMapping");
		if (ids == null || ids.length == 0) {
			return;
		}
		int count = principals.length;
		for (int i = 0; i < count; i++) {
			ids[i] = (principals[i] != null)
					? principals[i].getQualifiedNameString()
					: ResourcesRsrc.getIC().getString(68);
		}
		runMeta.setValue("EJBIdMapping", ids);

	} // mapUUIDsToIdentities

	/**
	 * Each UUID string is parsed on its own. A bad entry leaves a null slot, so positions stay
	 * aligned with EJBIdMapping. Any other failure returns null, which callers treat as nothing to
	 * map.
	 */
	private AgPrincipal[] getPrincipals(AgMetaData runMeta) {
		try {
			String[] uuids = runMeta.getStringArrayValue("EJBUUIDs");
			if (uuids == null || uuids.length == 0) {
				return null;
			}
			AgPrincipal[] principals = new AgPrincipal[uuids.length];
			for (int i = 0, count = uuids.length; i < count; i++) {
				try {
					UUID uuid = UUID.generateUUIDFromString(uuids[i]);
					principals[i] = AgPrincipal.getPrincipal(uuid);
				} catch (Exception e) {
					// an unusable UUID maps to no principal
					principals[i] = null;
				}
			}
			return principals;
				
		} catch (Exception ex) {
			return null;
		}
	} // getPrincipals

	/**
	 * Builds role name to Principal[] from the RoleMappingList children. A missing list returns
	 * null, not an empty map, and a role with no Principals array is skipped. A principal name
	 * that does not resolve throws inside the loop, which is caught and rewrapped as
	 * AgoApiException, so one bad name fails the whole map.
	 */
	private HashMap getRoleMap(AgMetaData runMeta)
		throws AgoApiException
	{
		HashMap map = new HashMap();
		
		try {
			AgMetaData rolesMapping 
				= runMeta.findChild("RoleMappingList", null, null);
			if (null == rolesMapping) {
				return null;
			}
			for ( AgMetaData mappingInfo = rolesMapping.getFirstChild();
			    null != mappingInfo;
			    mappingInfo = mappingInfo.getNextMetaData()) {
				String roleName = mappingInfo.getStringValue("Name");
				String[] pNames = mappingInfo.getStringArrayValue("Principals");
				if (null == pNames) {
						continue;
				}
	
				int length = pNames.length;
				Principal[] principals = new Principal[length];
				for(int i=0;i<length;i++) {
					principals[i] = AgPrincipal.getPrincipal(pNames[i]);
					if(null == principals[i])
						throw new RuntimeException(ResourcesRsrc.getIC().buildMessage(44,pNames[i],
						null));
				}
	
				map.put(roleName, principals);
			}
			return map;
		
		} catch (Exception x) {

				x.printStackTrace();
				throw new AgoApiException(x, null);
		}
		
	}

	/**
	 * Maps each role name to its position as a string. Example: ["admin","user"] gives {admin="0",
	 * user="1"}. A missing or empty array gives null.
	 */
	private Map getRoles(AgMetaData runMeta)
	{
		String[] roles = runMeta.getStringArrayValue("EJBRolesArray");		
		if (roles == null || roles.length == 0) {
				return null;
		}
		int count = roles.length;
		Map rolesMap = new HashMap(count * 2);
		for (int i = 0; i < count; i++) {
			rolesMap.put(roles[i], Integer.toString(i));
		}
		return rolesMap;
	} // getRoles

	/**
	 * Returns a shallow clone of the role map plus one entry per EJBRoleRefs child. Each entry
	 * maps the ref's Name to the principals of its EJBLink role. Example: roles {admin=[p]} and a
	 * ref Name="boss", EJBLink="admin" give {admin=[p], boss=[p]}. Refs whose linked role is
	 * unknown or has no principals are skipped. The input map is left unchanged for the next bean.
	 */
	private HashMap resolve20RoleRefs(AgMetaData deploymentInfo, HashMap roles)
	{
		if (null == roles) {
			return null;
		}
		AgMetaData refNode 
			= deploymentInfo.findChild("EJBRoleRefs", null, null);
		if (null == refNode) {
			// no role refs: all roles and all mappings apply
			return roles;
		}
		
		// add the role ref names, mapped to the principals of their linked roles
		HashMap newMap = (HashMap) roles.clone();
		for ( AgMetaData refChild = refNode.getFirstChild();
			  refChild != null;
			  refChild = refChild.getNextMetaData() ) {
			String link = refChild.getStringValue("EJBLink");
			Principal[] principals = (Principal[]) roles.get(link);
			if (principals == null || principals.length == 0) {
				continue;
			}
			newMap.put(refChild.getStringValue("Name"), principals);
		}

		return newMap;
	} // resolve20RoleRefs
	
	/**
	 * Flattens matching refs into [refName, roleIndex, ...] pairs. Example: roles {admin="0",
	 * user="1"} with refs boss→admin and x→none gives ["boss","0"]. It returns null when roles or
	 * EJBRoleRefs are absent, and an empty array when no ref matches.
	 */
	private String[] resolveRoleRefs(AgMetaData deploymentInfo, Map roles)
	{
		if (null == roles) {
			return null;
		}
		AgMetaData refNode 
			= deploymentInfo.findChild("EJBRoleRefs", null, null);
		if (null == refNode) {
			return null;
		}
		ArrayList roleMapList = new ArrayList();
		AgMetaData refChild = refNode.getFirstChild();
		int countRoles = 0;
		for (; refChild != null; refChild = refChild.getNextMetaData()) {
			String link = refChild.getStringValue("EJBLink");
			String val = (String) roles.get(link);
			if (null != val) {
				roleMapList.add(refChild.getStringValue("Name"));
				roleMapList.add(val);
				countRoles += 2;
			}
		}

		String[] roleMap = new String[countRoles];
		for (int i = 0; i < countRoles; i++) {
			roleMap[i] = (String) roleMapList.get(i);
		}

		return roleMap;
	} // resolveRoleRefs

	/**
	 * Registers every EJBBeans child with the container. Each deployment node is first stamped
	 * with location, parent, cipher suites and lenient security. Type 2 becomes a message bean;
	 * any other type needs at least one generated home class. Entity homes are collected for the
	 * persistence setup, and initial pools are filled only after every bean and the persistence
	 * info are in place.
	 */
	private void initEJB(AgMetaData runtimeInfo, AgoEJB2Container container, ClassLoader cl)
			throws Exception
	{
		ArrayList initialList = new ArrayList();
		// Null when there is no RoleMappingList; resolve20RoleRefs then passes null on to each
		// bean info.
		HashMap roles = getRoleMap(runtimeInfo);
		String[] rolesArray = runtimeInfo.getStringArrayValue("EJBRolesArray");
		int[] confidentialityCipherSuites = runtimeInfo.getIntArrayValue("EJBConfidentialityCipherSuites");
		int[] integrityCipherSuites = runtimeInfo.getIntArrayValue("EJBIntegrityCipherSuites");
		
		
		AgMetaData beanList = runtimeInfo.findChild("EJBBeans", null, null);
		if( null == beanList)
		{
			throw new DBXception(ResourcesRsrc.getIC().getString(622));
		}

		AgMetaData deploymentInfo = beanList.getFirstChild();
		HashMap 	homeHash = new HashMap();

		while(null != deploymentInfo){
			deploymentInfo.setProperty("EJBBeanLocation", m_ejbjar_name);
			if(null != m_application)
				deploymentInfo.setProperty("J2EEParentName", m_application);
			HashMap rolesMap = resolve20RoleRefs(deploymentInfo, roles);
			if(null != confidentialityCipherSuites)
				deploymentInfo.setProperty("EJBConfidentialityCipherSuites", confidentialityCipherSuites);
			if(null != integrityCipherSuites)
				deploymentInfo.setProperty("EJBIntegrityCipherSuites", integrityCipherSuites);
			// Read from the runtime node, so the same value applies to every bean. It is written
			// only when true.
			boolean lenientSecurity = runtimeInfo.getBooleanValue("EJBLenientSecurity", false);
			if(lenientSecurity)
				deploymentInfo.setProperty("EJBLenientSecurity", Boolean.TRUE);
				
			// A missing type reads as -1, which is neither 2 nor 1, so such a bean is built as a
			// session bean.
			int type = deploymentInfo.getIntValue("EJBBeanType", -1);
			if (type == 2) {
				AgoMessageBeanInfo mdbInfo = new AgoMessageBeanInfo(
					container, rolesMap, rolesArray, deploymentInfo, cl);
				AgoEJBMessageBase mdbBase = new AgoEJBMessageBase();
				container.addEJB(mdbBase, mdbInfo);
			} else {
				String localHomeClassName = deploymentInfo.getStringValue("EJBLocalHomeGeneratedClass", null);
				String remoteHomeClassName = deploymentInfo.getStringValue("EJBRemoteHomeGeneratedClass", null);
				if (localHomeClassName == null && remoteHomeClassName == null) {
					throw new DBXception(ResourcesRsrc.getIC().getString(
						620));
				}
				// Home(s) available here ...
				// set up the Bean Info
				AgoRemoteLocalBeanInfo beanInfo = null;
				if (type == 1) {
					beanInfo = new AgoEntityBeanInfo(
						container, rolesMap, rolesArray, deploymentInfo, cl);
				} else {
					beanInfo = new AgoSessionBeanInfo(
						container, rolesMap, rolesArray, deploymentInfo, cl);
				}
				// Only beans with a positive EJBInitialPoolSize are queued for the pool pass after
				// the loop.
				if (deploymentInfo.getIntValue("EJBInitialPoolSize", 0) > 0) {
					initialList.add(beanInfo);
				}
				// set up the Home(s)
				AgiLocalHome localHome = null;
				AgiRemoteHome remoteHome = null;
				
				if (localHomeClassName != null) {
					// Homes are loaded through the JAR's own loader and created with their
					// no-argument constructor; a cast or instantiation failure propagates to
					// initEJBInternal.
					Class localHomeClass = cl.loadClass(localHomeClassName);
					localHome = (AgiLocalHome) localHomeClass.newInstance();
					container.addEJB(localHome, beanInfo);
				}

				if (remoteHomeClassName != null) {
					Class remoteHomeClass = cl.loadClass(remoteHomeClassName);
					remoteHome = (AgiRemoteHome) remoteHomeClass.newInstance();
					container.addEJB(remoteHome, beanInfo);
				}
				
				// Entity homes are keyed by EJBName, falling back to Name, as [localHome,
				// remoteHome]; either slot may be null.
				if(type == 1){
					String ejbName = deploymentInfo.getStringValue("EJBName", null);
					if(null == ejbName)
						ejbName = deploymentInfo.getStringValue("Name", null);

					Object[] homes = new Object[2];
					homes[0] = localHome;
					homes[1] = remoteHome;
					homeHash.put(ejbName, homes);
				} // if type == Entity
			} // if...else type is MessageDrivenBean
			deploymentInfo = deploymentInfo.getNextMetaData();
		}

		initPersistenceManagerInfo(runtimeInfo, homeHash, cl);

		// do prestart activation ...
		if( initialList.size() > 0){
			Iterator infoIter = initialList.iterator();
			while(infoIter.hasNext()){
				AgoRemoteLocalBeanInfo info = (AgoRemoteLocalBeanInfo)infoIter.next();
				info.initializePool();
			} // while infoIter...
		} // if size ..

	} // initEJB

	/**
	 * Caches the given tree and returns at once for nested JARs. For a standalone JAR it brackets
	 * initEJBInternal with state 0 and then 1. A DBXception from initEJBInternal propagates and
	 * leaves the state at 0.
	 */
	public void initEJB(AgMetaData meta)
			throws DBXception
	{
		m_meta = meta;
		String parentName = (String) meta.getProperty("J2EEParentName");
		if (!Misc.emptyString(parentName)) {
			if (isTrace()) {
				dp("AgEjbJarResource: initEJB() returning with no work done for "+getURL());
			}
			return;
		}
		stateManagementEventType = 0;
		AmbryWebbase 	wb = getWebbase();
		initEJBInternal(meta,wb);
		stateManagementEventType= 1;
	} // initEJB

	/**
	 * Returns silently when disabled or when the metadata has no deployment version. It maps
	 * identities to UUIDs, records the JAR and parent names, and requires container version 2.
	 * Beans are then registered with the thread's context loader switched to the JAR's loader. Any
	 * failure in that part becomes a DBXception with code 621.
	 */
	private void initEJBInternal(AgMetaData meta, AmbryWebbase wb)
			throws DBXception
	{
		// isEnabled reads m_meta and m_shutdown, not the meta argument, so the cached tree decides
		// whether beans start.
		if(!isEnabled())
		{
			if(agentDebug(1))
				dp(getURL()+" is disabled.\n");
			return;
		}
		if(agentDebug(1))
			dp(getURL()+" will be enabled.\n");

		String strVer = DeploymentVersion.getDeploymentVersion(meta);
		// A missing version only logs and returns, with no exception, so start still records the
		// state as started.
		if (null == strVer) {
			dp("Attention: "+meta.getStringValue("Name")+
			" was in a 3.7.x or 4.0 Beta version of the application server. " +
			"This EJB is permanently disabled and must be redeployed if you wish to use it.");
			return;
		}

		AgMetaData runtimeInfo = getRuntimeMetaData(meta);

		// A runtime node without EJBContainerVersion counts as version 1 and is rejected below.
		int containerVersion = runtimeInfo.getIntValue("EJBContainerVersion", 1);

		// Runs before the version check, so EJBUUIDs is refreshed even when this method then
		// throws.
		mapIdentitiesToUUIDs(runtimeInfo);
		m_ejbjar_name = meta.getStringValue("Name", null);
		m_application = (String) meta.getProperty("J2EEParentName");

		if (containerVersion != 2) {
			throw new DBXception(ResourcesRsrc.getIC().getString(
				618));
		}

		Thread myThread = Thread.currentThread();
		// The caller's context loader is saved here and restored in finally, even when
		// registration fails.
		ClassLoader originalLoader = myThread.getContextClassLoader();
		try {
			ClassLoader cl = getClassLoader();
			myThread.setContextClassLoader(cl);
			AgoEJB2Container container
				=( AgoEJB2Container )wb.getEJB2Container();
			initEJB(runtimeInfo, container, cl);
		} catch (Exception ex) {
			throw new DBXception(ex,ResourcesRsrc.getIC(),621,null,null);
		}
		finally {
			myThread.setContextClassLoader(originalLoader);
		}
	} // initEJBInternal

	/**
	 * The SilverStreamPersistenceManager flag defaults to true. When it is true,
	 * EJBPersistenceInfo is read as a child metadata node; otherwise it is read as a raw byte
	 * array. Either form gets the entity homes, the loader and the JAR name. When the info is
	 * absent no factory is created.
	 */
	private void initPersistenceManagerInfo(
		AgMetaData runtimeInfo, HashMap homeHash, ClassLoader cl
	){
		boolean SSSWPM = runtimeInfo.getBooleanValue("SilverStreamPersistenceManager", true);

		if(SSSWPM){
			AgMetaData pmMeta = runtimeInfo.findChild("EJBPersistenceInfo", null, null);
			if(null != pmMeta){
				AgpmPersistenceHandlerFactoryImpl factory = new AgpmPersistenceHandlerFactoryImpl();
				factory.initialize(pmMeta, homeHash, cl, m_ejbjar_name);
			}
			return;
		}

		// other persistence managers pass their info as raw bytes

		byte[] data = (byte[])runtimeInfo.getObjectValue("EJBPersistenceInfo");
		if(null != data){
			AgpmPersistenceHandlerFactoryImpl factory = 
				new AgpmPersistenceHandlerFactoryImpl();
			factory.initialize(data, homeHash, cl, m_ejbjar_name);
		}
	} // initPersistenceManagerInfo



/**	Get Active property.

	@param request Http request.
	@return Returns boolean Active Property.
*/
	private Reply getActiveProperty(Request request)
		throws HTTPException
	{
		// The body is a Java-serialized Boolean from isActive. Uncached metadata instead raises an
		// HTTPException carrying a 200 reply with resource message 623.
		Reply reply = request.makeReply(200);
		reply.setLocation(request.getURL().toString());
		if (null == m_meta) {
			reply.setContent(ResourcesRsrc.getIC().getString(623));
			throw new HTTPException(reply);
		}
		boolean active = isActive();
		java.lang.Boolean obj = new java.lang.Boolean(active);
		try {
			ByteBufferOutputStream bout = new ByteBufferOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(bout);
			objOut.writeObject(obj);
			objOut.flush();
			reply.setContent(bout.getBuffer());
		} catch (java.io.IOException e) {
			handleException(request, 500,
				ResourcesRsrc.getIC(),
				633,
				null, null, -1, null, null, e);
		}
		return reply;
	} // getActiveProperty

/**	Get Properties.

	@param request Http request.
	@return Returns properties.
*/
	private Reply getProperties(Request request)
		throws HTTPException
	{
		// Replies with the streamed properties as application/octet-stream. The Location header is
		// this resource's URL, not the request URL.
		Reply reply = request.makeReply(200);
		reply.setLocation(request.getURL().toString());
		if (null == m_meta) {
			reply.setContent(ResourcesRsrc.getIC().getString(623));
			throw new HTTPException(reply);
		}
		AgMetaData retMeta = null;
		try {
			retMeta = getProperties();
		} catch(AmbryException e) {
			e.printStackTrace();
			handleException(request, 500,
				ResourcesRsrc.getIC(),
				625,
				null, null, -1, null, null, e);
		}
		AgByteBuffer bb = streamMetaToByteBuffer(retMeta, 0, null, this, request, null);

		reply = request.makeReply(200);
		reply.setLocation(getURL());
		reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
		reply.setContent(bb);
		return reply;
	} // getProperties

/**	Set properties.

	@param request Http request.
	@param newProps New properties in meta data.
	@return Returns Sucess 200.
*/
	private Reply setProperties(Request request, AgMetaData newProps)
		throws HTTPException
	{
		// Scans the top-level children for the first Property named IsEnabled; a missing Value
		// counts as "false". With no such property nothing changes and success stays false. The
		// last setContent replaces the serialized Boolean, so the client receives the text of
		// resource message 626.
		Reply reply = request.makeReply(200);

		reply.setLocation(request.getURL().toString());
		String propName = null;
		String propValue = null;
		AgMetaData meta;
		if (null == newProps) {
			handleException(request, 400,
				ResourcesRsrc.getIC(), 618,
				null, null, -1, null, null, null);
		}
		for(meta=newProps.getFirstChild();null != meta; meta=meta.getNextMetaData()){
			String type=meta.getType();
			if(type.equals("Property")){
				propName = meta.getStringValue("Name");
				if(propName.equals("IsEnabled")) {
					propValue = meta.getStringValue("Value", "false");
					break;
				}
			}
		}
		boolean success = false;
		if(propValue != null) {
			// Only "true" in any case enables; any other text disables.
			boolean enable = propValue.equalsIgnoreCase("true");
			try {
				setEnabledProperty(enable);
				success = true;
			} catch(AmbryException ex) {
				handleException(request, 500,
					ResourcesRsrc.getIC(), 630,
					null, null, -1, null, null, ex);
			}
		}
		
		java.lang.Boolean obj = new java.lang.Boolean(success);
		try {
			ByteBufferOutputStream bout = new ByteBufferOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(bout);
			objOut.writeObject(obj);
			objOut.flush();
			reply.setContent(bout.getBuffer());
		} catch (java.io.IOException e) {
			e.printStackTrace();
			handleException(request, 500,
				ResourcesRsrc.getIC(), 630,
				null, null, -1, null, null, e);
		}
		reply.setContent(ResourcesRsrc.getIC().getString(626));
		return reply;
	} // setProperties
	
	
/**	Shutdown EJB JAR.

	@param request Http request.
	@return Returns Sucess 200.
*/
	private Reply shutdownEjbJar(Request request, boolean restart)
		throws HTTPException
	{
		// Removes the beans with wasUndeployed=true and releases the loader. It then either
		// reloads and re-registers the beans, or sets m_shutdown so the JAR reports disabled.
		// stateManagementEventType is not changed, so if it is 1, a later start returns early and
		// leaves m_shutdown set. As in setProperties, the client finally receives resource message
		// 626 text.
		Reply reply = request.makeReply(200);
		reply.setLocation(request.getURL().toString());

		AgMetaData inputMeta = null;
		boolean success = false;
		try
		{
			internalShutdownEjbJar(true);
			if(restart)
				restartEjbJar();
			else{
				m_shutdown = true;
			}
			success = true;
		} catch(AmbryException ex) {
			handleException(request, 500,
				ResourcesRsrc.getIC(), 632,
				null, null, -1, null, null, ex);
		}
		java.lang.Boolean obj = new java.lang.Boolean(success);
		try {
			ByteBufferOutputStream bout = new ByteBufferOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(bout);
			objOut.writeObject(obj);
			objOut.flush();
			reply.setContent(bout.getBuffer());
		} catch (java.io.IOException e) {
			e.printStackTrace();
			handleException(request, 500,
				ResourcesRsrc.getIC(), 632,
				null, null, -1, null, null, e);
		}

		if (!restart)
			flushClassLoader();
		reply.setContent(ResourcesRsrc.getIC().getString(626));
		return reply;
	} // shutdownEjbJar

/**	Get properties.

	@return Returns properties.
*/
	public AgMetaData getProperties()
		throws AmbryException
	{
		// Lists this JAR's container entries into parallel arrays. Local homes give their local
		// generated name and local JNDI name, remote homes the remote ones, and message bases the
		// bean name with an empty JNDI name. The result has three Property children: EjbHomes,
		// EjbJndiNames and IsEnabled. Any failure becomes an AmbryException with code 625.
		AmbryWebbase 	wb = getWebbase();
		AgMetaData retMeta = new AgMetaData();
		try {
			String homeINames[] = null;
			String jndiNames[] = null;
			AgoEJB2Container container = (AgoEJB2Container)wb.getEJB2Container();
			
			ArrayList list = getAgoEjbsForJar(container);
			int size = list.size();
			homeINames = new String[size];
			jndiNames = new String[size];
		
			for (int i = 0; i < size; i++) {
				Object obj = list.get(i);
				if (obj instanceof AgiLocalHome) {
					AgoRemoteLocalBeanInfo info =
						(AgoRemoteLocalBeanInfo) ((AgoHome) obj).getBeanInfo();
					homeINames[i] = info.getLocalHomeGeneratedName();
					jndiNames[i] = container.getLocalJNDILookupName(info);
				} else if (obj instanceof AgiRemoteHome) {
					AgoRemoteLocalBeanInfo info =
						(AgoRemoteLocalBeanInfo) ((AgoHome) obj).getBeanInfo();
					homeINames[i] = info.getRemoteHomeGeneratedName();
					jndiNames[i] = container.getRemoteJNDILookupName(info);
				} else {
					homeINames[i] = ((AgoEJBMessageBase) obj).getBeanInfo().getBeanName();
					jndiNames[i] = "";
				}
			}
		
			boolean enabled = isEnabled();
			AgMetaData child = retMeta.addChild();
			child.setType("Property");
			child.setValue("Name", "EjbHomes");
			child.setValue("Value", homeINames);

			child = retMeta.addChild();
			child.setType("Property");
			child.setValue("Name", "EjbJndiNames");
			child.setValue("Value", jndiNames);

			child = retMeta.addChild();
			child.setType("Property");
			child.setValue("Name", "IsEnabled");
			child.setValue("Value", new Boolean(enabled));
			
			return retMeta;
		}
		catch (Exception e) {
			e.printStackTrace();
				throw new AmbryException(null, ResourcesRsrc.getIC(),
					625, null, null);
		}
	}

	/**
	 * The stored "Active" flag, default false, decides the result, but m_shutdown overrides it.
	 * m_meta must already be cached.
	 */
	public boolean isEnabled() {
	    if(m_shutdown)
		return false;
	    return m_meta.getBooleanValue("Active", false);
	}
  	   	
	/**
	 * True only when every EJBBeans child has a JNDI name under EJBJndiName, EJBRemoteJndiName or
	 * EJBLocalJndiName, checked in that order, or is a type 2 message bean. An empty bean list
	 * gives true. m_shutdown or any missing node gives false.
	 */
	public boolean isActive() {
	    if(m_shutdown)
	    	return false;
	    if(null == m_meta)
		return false;
	    AgMetaData ejbInfo = m_meta.findChild("EJBInfo", null, null);
	    if (ejbInfo == null)
			return false;
	    AgMetaData runtimeInfo = ejbInfo.findChild("EJBRuntimeInfo", null, null);
	    if (runtimeInfo == null)
			return false;
	    AgMetaData beanList = runtimeInfo.findChild("EJBBeans", null, null);
	    if( null == beanList) {
			return false;
	    }
	    AgMetaData deployInfo = beanList.getFirstChild();
	
   	while(null != deployInfo)
	{
	    String jndiName = deployInfo.getStringValue("EJBJndiName", null);
	    if(jndiName == null)
			jndiName = deployInfo.getStringValue("EJBRemoteJndiName", null);
	    if(jndiName == null)
			jndiName = deployInfo.getStringValue("EJBLocalJndiName", null);
	    if(jndiName == null){
			int type = deployInfo.getIntValue("EJBBeanType", -1);
			/** a message bean doing the job without exposing it's
			home, so it's ok */
			if(type != 2)
			return false;
		}
	    deployInfo = deployInfo.getNextMetaData();
	}
	    return true;
    	
	}

    /** set Enabled property not active
     * @param enable new value of Enabled property
     */
	public synchronized void setEnabledProperty(boolean enable)
		throws AmbryException
	{
		// The cached tree is changed before the write, so on a failed database update memory keeps
		// the new value. No beans start or stop here; initEJBInternal consults the flag at the
		// next start.
		m_meta.setProperty("Active", new Boolean(enable));
		try
		{
			int flags = 0;
			InputStream in = MetaDataStreamer.toInputStream(m_meta, null, flags);
				int mysid = getSID();
				AmbryWebbase wb = getWebbase();
				// The whole cached tree, not only the flag, replaces the stored row.
				boolean success = AgentTable.updateAgent(wb, mysid, "EJB", in);
				if (!success) throw new AmbryException(null,
				ResourcesRsrc.getIC(), 630, null, null);
				
			}
		catch (Exception ex)
		{
				ex.printStackTrace();
				throw new AmbryException(ex,ResourcesRsrc.getIC(),
							630, null, null);
		}
	} // setEnabledProperty

/**	Shutdown EJB JAR.
*/
	public synchronized void shutdownEjbJar()
		throws AmbryException
	{
		// The public form always treats the beans as undeployed.
		internalShutdownEjbJar(true);
	} // shutdownEjbJar

	/**
	 * Container entries are removed before the loader is released. Any failure in either step
	 * becomes an AmbryException with code 632. wasUndeployed only affects the removal of remote
	 * homes.
	 */
	private void internalShutdownEjbJar(boolean wasUndeployed) throws AmbryException
	{
		try {
			removeAgoEjbsForJar(wasUndeployed);
			flushClassLoader();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new AmbryException(ex, ResourcesRsrc.getIC(),
				632, null, null);
		}
	} // internalShutdownEjbJar

	/**
	 * m_shutdown is cleared first so the isEnabled check inside initEJBInternal can pass. The
	 * content is read through getContent with the root server's session, so EJBIdMapping arrives
	 * holding qualified names, which initEJBInternal maps back to UUIDs. Every failure becomes an
	 * AmbryException with code 631.
	 */
	public synchronized void restartEjbJar()
		throws AmbryException
	{
		m_shutdown = false;
		try {
			AmbryWebbase wb = getWebbase();
			HTTPResource root = (HTTPResource) wb.getRootResource();
			AgiSession session = root.getServer().getSession();
			InputStream in = getContent(session);
			AgMetaData meta = MetaDataParser.fromStreamNE(in);
			in.close();
			initEJBInternal(meta, wb);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new AmbryException(ex, ResourcesRsrc.getIC(),
				631, null, null);
		}
	} // restartEjbJar
	
	private ArrayList getAgoEjbsForJar(AgoEJB2Container container) {
	    // Before initEJBInternal sets m_ejbjar_name, the lookup is made with a null name.
	    return container.getAllHomesForJar(m_ejbjar_name);
	}

	/**
	 * Only entries registered under this JAR's name are affected. Local and remote homes are
	 * removed together with their bean pools; remote removal also gets the wasUndeployed flag.
	 * Message bases are removed without a pool step, and other object types are left alone. A
	 * missing container means nothing is removed.
	 */
	private void removeAgoEjbsForJar(boolean wasUndeployed)
			throws RemoteException
	{
		AmbryWebbase wb = getWebbase();
		AgoEJB2Container container = (AgoEJB2Container) wb.getEJB2Container();
		if (null == container) {
			// no container, nothing to remove
			return;
		}
		ArrayList list = getAgoEjbsForJar(container);
		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			if (obj instanceof AgiLocalHome) {
				container.removeHome((AgiLocalHome) obj);
				((AgoRemoteLocalBeanInfo)((AgoHome) obj).getBeanInfo()).removePool();
			} else if (obj instanceof AgiRemoteHome) {
				container.removeHome((AgiRemoteHome) obj, wasUndeployed);
				((AgoRemoteLocalBeanInfo)((AgoHome) obj).getBeanInfo()).removePool();
			} else if (obj instanceof AgoEJBMessageBase) {
				container.removeMessageBase((AgoEJBMessageBase) obj);
			}
		}
	} // removeAgoEjbsForJar

	/**
	 * Uncached metadata reads as not version 2. A missing EJBContainerVersion reads as 1.
	 */
	private boolean usesEJB20Container() {
		if (m_meta == null) return false;

		AgMetaData ejbInfo = m_meta.findChild("EJBInfo", null, null);
		AgMetaData runtimeInfo = ejbInfo.findChild("EJBRuntimeInfo", null, null);
		int containerVersion = runtimeInfo.getIntValue("EJBContainerVersion", 1);
		return containerVersion == 2;
	} // usesEJB20Container

	private long startTime = 0;
	/**
	 * Set to 0 while starting, 1 after start, 2 while stopping and 3 after stop. Starting at 3
	 * lets the first start run and makes stop or terminate return at once until then.
	 */
	private int stateManagementEventType = 3;

	static {
		_allowed = HttpFactory.makeStringList(str_allow);
		Attribute a = null;
		Class cls = null;
		try {
			cls = Class.forName("com.syrorio.srv.resources.AgEjbJarResource");
		} catch (Exception x) {
			x.printStackTrace();
			System.exit(0);
		}
		a = new StringAttribute("classname", null, 2);
		ATTR_CLASSNAME = AttributeRegistry.registerAttribute(cls, a);
	}

	/**
	 * There are no child resources to start, so this is the same as start.
	 */
	public void startRecursive() 
		throws AgoStateManagementException 
	{
		start();
	} // startRecursive


	/**
	 * Returns at once when already started. If restartEjbJar fails, the state stays 0, so a later
	 * start runs again and a later stop is not skipped.
	 */
	public void start() throws AgoStateManagementException {
		if(stateManagementEventType == 1)
			return;
		if(isTrace())
			trace("AgEjbJarResource.start(): Beginning startup of " + getURL());
		stateManagementEventType=0;
			try{
				restartEjbJar();
		}
		catch(AmbryException ex){
			throw new AgoStateManagementException(ex,
				ResourcesRsrc.getIC().getString(631));
		}

		stateManagementEventType=1;
		if(isTrace())
			trace("AgEjbJarResource.start(): Completed startup of " + getURL());

	} // start


	/**
	 * Passes wasUndeployed=false, while terminate passes true; the flag only reaches the removal
	 * of remote homes.
	 */
	public void stop() throws AgoStateManagementException {
		internalStop(false);
	} // stop

	public void terminate() throws AgoStateManagementException {
		internalStop(true);
	} // terminate

	/**
	 * Returns at once when already stopped. On failure the state stays 2, so a later stop tries
	 * again. Both caches are flushed only after a successful shutdown.
	 */
	private void internalStop(boolean wasUndeployed) throws AgoStateManagementException {
		if(stateManagementEventType == 3)
			return;
		if(isTrace())
			trace("AgEjbJarResource.stop(): Beginning shutdown of " + getURL());
		stateManagementEventType=2;
		try
		{
			internalShutdownEjbJar(wasUndeployed);
		} catch(AmbryException ex) {
		throw new AgoStateManagementException(ex,
				ResourcesRsrc.getIC().getString(632));
		}
		flushContentsCache();
		flushCache();
		stateManagementEventType=3;
		if (isTrace())
			trace("AgEjbJarResource.stop(): Completed shutdown of " + getURL());
	} // internalStop
	
	protected boolean agentDebug(int level) 
	{
		// Example: with server agent debug at 2, agentDebug(1) and agentDebug(2) are true and
		// agentDebug(3) is false.
		return getServer().getAgentDebug() >= level;
	} // agentDebug

} // class AgEjbJarResource
