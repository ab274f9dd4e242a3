package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoObjectInputStream;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoServletHandlingException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.shr.http.AgoServletException;
import com.syrorio.shr.http.HttpCacheControl;
import com.syrorio.shr.http.HttpTokenList;
import com.syrorio.shr.page.AgiPageManager;
import com.syrorio.shr.page.AgoMethodUnsupportedException;
import com.syrorio.shr.page.AgpPage;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryPresentation;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.AmbryWrapperException;
import com.syrorio.srv.ambry.DBXception;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoSessionStats;
import com.syrorio.srv.busobj.AgoHttpRequestEvent;
import com.syrorio.srv.busobj.AgoServletConfig;
import com.syrorio.srv.busobj.AgoServletContext;
import com.syrorio.srv.cl.AgoBaseClassLoader;
import com.syrorio.srv.cl.AgoClasspathLoader;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.page.AgoPageInvoker;
import com.syrorio.srv.page.AgoPageRequestDispatcher;
import com.syrorio.srv.page.AgpPageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;

/**
** Resource implementation for servlet pages
*/

public class AgDynamicPageResource extends AgPresentationResource implements ResourceLocker, PviServletURLResource {
	///////////////
//	constants //
	///////////////

	private static HttpCacheControl CACHE_CONTROL_NOCACHE = null;
	private static	HttpTokenList PRAGMA_NOCACHE = null;

	///////////////////////////////////////
	// fields for Presentation structure //
	// providing info about resource     //
	///////////////////////////////////////

	private AgMetaData		m_meta 		= null;
	private AgoClasspathLoader 	m_acl		= null;

	//////////////////////////////////////////
	/**
	** Handles a get request to fetch the contents
	** of this resource
	**
	** @param request	object with the request
	**
	** @return	object with the reply
	**
	** @exception	com.syrorio.srv.http.HTTPException	if an error occurs while handling this request
	*/
	public Reply get(Request request) throws HTTPException {
		Client client = request.getClient();
		AgiSession sess = client.getSession();
		AgiServer server = (AgiServer) sess.getAgiServer();
		String dbname = getWebbase().getDBName();
		AgoHttpRequestEvent event = (AgoHttpRequestEvent)request.getServletRequest(server.getServletInvoker(), dbname );
		String accessMode = event.getParameter(g_accessMode);

		if (accessMode == null) {
			try {
				loadAmbryPresentation(sess);
			} catch (AmbryException e) {
				if (e.m_parent != null) {
					if (e.m_parent instanceof AgForceLogOnException)
						throw (AgForceLogOnException)e.m_parent;
					else if (e.m_parent instanceof AccessRightsViolation)
						handleException(request, HttpURLConnection.HTTP_FORBIDDEN, ResourcesRsrc.getIC(), 6, null, null, -1, null, null, (AccessRightsViolation) e.m_parent);
					else
						handleException(request, HttpURLConnection.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(), 218, getURL(), null, -1, null, null, e );
				} else {
					handleException(request, HttpURLConnection.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(), 218, getURL(), null, -1, null, null, e);
				}
			}

			// We don't want dynamic pages to be served up unless they are singleURL
			if (!getSingleUrlMode())
				handleException(request, HttpURLConnection.HTTP_BAD_REQUEST, ResourcesRsrc.getIC(), 137, getURL(), null, -1, null, null, null );
			checkForceLogOn();

			checkSecurityHttp(request, 16);
			sess.incStat(AgoSessionStats.DPAGE_GET);
			try
			{
				return AgoPageInvoker.invokePage(request, this);
			}
			catch (AgoMethodUnsupportedException e1) {
				handleException(request, HttpURLConnection.HTTP_NOT_IMPLEMENTED, ResourcesRsrc.getIC(), 80, event.getMethod(), getURL(), -1, null, null, null );
			}
			catch (AmbryWrapperException e) {
				Exception ex = null;
				Exception prevEx = (Exception) e.getExceptionParent();

				while (prevEx != null)
				{
					if (prevEx instanceof AgForceLogOnException)
						throw (AgForceLogOnException) prevEx;
					else if (prevEx instanceof AccessRightsViolation)
						handleException( request, HttpURLConnection.HTTP_FORBIDDEN, ResourcesRsrc.getIC(), 14, getURL(), null, -1, null, null, prevEx );
					else if (prevEx instanceof HTTPException)
						throw (HTTPException) prevEx;

					if (! (prevEx instanceof AgiParentedException))
					{
						ex = prevEx;
						break;
					}

					prevEx = (Exception) ((AgiParentedException) prevEx).getExceptionParent();

					if (prevEx == null)
					{
						ex = prevEx;	// Unwound to the end...
						break;
					}
				}

				// If it was something else, return a default HTTP_BAD_REQUEST with the error.
				handleException( request, HttpURLConnection.HTTP_BAD_REQUEST, ResourcesRsrc.getIC(), 595, getURL(), null, -1, null, null, ex != null ? ex : e );
			}
			catch (AgoServletException e2) {
				Exception parentEx = (Exception) e2.getExceptionParent();
				if (parentEx != null) {
					if (parentEx instanceof AgForceLogOnException)
						throw (AgForceLogOnException) parentEx;
					else if (parentEx instanceof AccessRightsViolation) {
						handleException(request, HttpURLConnection.HTTP_FORBIDDEN, ResourcesRsrc.getIC(), 7, getURL(), null, -1, null, null, parentEx );
						return null;
					} else {
						handleException(request, HttpURLConnection.HTTP_BAD_REQUEST, ResourcesRsrc.getIC(), 595, getURL(), null, -1, null, null, parentEx );
						return null;
					}
				} else {
					handleException(request, HttpURLConnection.HTTP_BAD_REQUEST, ResourcesRsrc.getIC(), 595, getURL(), null, -1, null, null, e2 );
					return null;
				}
			}
			catch (Exception e3) {
				handleException( request, HttpURLConnection.HTTP_BAD_REQUEST, ResourcesRsrc.getIC(), 595, getURL(), null, -1, null, null, e3 );
			}
			return null;
		}
		else if (
			accessMode.equalsIgnoreCase(g_accessModeDesign)	||
			accessMode.equalsIgnoreCase(g_accessModeText)	||
			accessMode.equalsIgnoreCase(g_accessModeBinary) ||
			accessMode.equalsIgnoreCase(g_accessModeXML)
			)
			return super.get(request);
		else
			handleException(request, HttpURLConnection.HTTP_BAD_REQUEST, ResourcesRsrc.getIC(), 215, accessMode, null, -1, null, null, null);

		return null;
	}



	//////////////////////////////////////////
	/**
	** Handles a post request that received information
	** meant for this object
	**
	** @param request	object with the request
	**
	** @return	object with the reply
	**
	** @exception	com.syrorio.srv.http.HTTPException	if an error occurs while handling this request
	** @exception	com.syrorio.srv.http.ClientException	if an error occurs when reading the entity
	*/
	public Reply post(Request request) throws HTTPException, ClientException {
		try {
			loadAmbryPresentation(request.getClient().getSession());
		} catch (AmbryException e) {
			drainInputStream(request);

			if (e.m_parent != null && e.m_parent instanceof AgForceLogOnException) {
				throw (AgForceLogOnException)e.m_parent;
			} else if (e.m_parent instanceof AccessRightsViolation) {
				handleException(request, HttpURLConnection.HTTP_FORBIDDEN, ResourcesRsrc.getIC(), 6, null, null, -1, null, null, (AccessRightsViolation) e.m_parent);
			} else {
				handleException(request, HttpURLConnection.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(), 218, getURL(), null, -1, null, null, e);
			}
		}

		// We don't want dynamic pages to be served up unless they are singleURL
		if (!getSingleUrlMode())
			handleException(request, HttpURLConnection.HTTP_BAD_REQUEST, ResourcesRsrc.getIC(), 137, getURL(), null, -1, null, null, null );
		checkForceLogOn();

		checkSecurityHttp(request, 16);

		AgiSession sess = request.getClient().getSession();
		AgiServer server = (AgiServer) sess.getAgiServer();
		String dbname = getWebbase().getDBName();
		AgoHttpRequestEvent event = (AgoHttpRequestEvent)request.getServletRequest(server.getServletInvoker(), dbname );

		sess.incStat(AgoSessionStats.DPAGE_POST);
		Reply reply = null;

		try {
			return AgoPageInvoker.invokePage(request, this);
		}
		catch (AgoSecurityException e)
		{
			AccessRightsViolation ea = new AccessRightsViolation(null, ResourcesRsrc.getIC(), 14, e.getMessage(), null);
			handleException( request, HttpURLConnection.HTTP_FORBIDDEN, ResourcesRsrc.getIC(), 6, null, null, -1, null, null, ea);
		}
		catch (Exception e)
		{
			handleException( request, HttpURLConnection.HTTP_BAD_REQUEST, ResourcesRsrc.getIC(), 595, getURL(), null, -1, null, null, e );
		}

		return reply;
	}


	//////////////////////////////////////////
	/**
	** Handles a put request that received information
	** meant for this object
	**
	** @param request	object with the request
	**
	** @return	object with the reply
	**
	** @exception	com.syrorio.srv.http.HTTPException	if an error occurs while handling this request
	** @exception	com.syrorio.srv.http.ClientException	if an error occurs when reading the entity
	*/
	public Reply put(Request request) throws HTTPException, ClientException {
		checkDesignPort(request);
		flushClassLoader();
		return super.put(request);
	}

	//////////////////////////////////////////
	/**
	** Handles a delete request to delete this resource
	**
	** @param request	object with the request
	**
	** @return	object with the reply
	**
	** @exception	com.syrorio.srv.http.HTTPException	if an error occurs while handling this request
	** @exception	com.syrorio.srv.http.ClientException	if an error occurs when reading the entity
	*/
	public Reply delete(Request request) throws HTTPException, ClientException {
		checkDesignPort(request);

		if (m_meta == null)
			m_meta = getContentMetaData();

		flushClassLoader();
		return super.delete(request);
	}

	//////////////////////////////////////////
	/**
	** Releases the class loader held by this resource.
	*/
	private synchronized void flushClassLoader() {
		AgoBaseClassLoader cl = m_acl;
		if (cl != null) {
			cl.releaseClassLoader();
			m_acl = null;
		}
	}

	//////////////////////////////////////////
	// ResourceLocker implementation //
	//////////////////////////////////////////

	/**
	** Implementation for ResourceLocker interface
	*/
	public void notifyResourceLockBreak(Resource resource) {
	}


	//////////////////////////////////////////
	/**
	** This is the implementation needed by
	** com.syrorio.shr.page.AgiPageManager.  This creates a new instance of the
	** com.syrorio.shr.page.AgpPage of the resource we represent wrapped
	** in the provided com.syrorio.shr.page.AgiPageManager.
	**
	** @param pagemanager	the com.syrorio.shr.page.AgiPageManager object we assume control of
	** @param urlpath		the URL of this resource
	** @param istoplevel	flag to know if we are the topmost page in the manager
	*/
	public AgpPage newPageInstance(AgiPageManager pagemanager, String urlpath, boolean istoplevel) throws AgoApiException {
		AgFileResource beanResource = null;
		AgFileResource htmlResource = null;
		InputStream htmlStream = null;
		ObjectInputStream beanStream = null;
		AgiSession session = ((AgpPageManager) pagemanager).getSession();
		String httpurl = null;
		String fullClassName = null;
		ClassLoader cachedClassLoader = null;

		try {
			loadAmbryPresentation(session);
			int lastSlash = urlpath.lastIndexOf("/");
			String baseName;
			if (lastSlash == -1) {
				baseName = urlpath;
			} else {
				baseName = urlpath.substring(lastSlash + 1);
			}
			int lastDot = baseName.lastIndexOf(".");
			if (lastDot != -1) {
				baseName = baseName.substring(0, lastDot);
			}
			HTTPResource root = (HTTPResource) getWebbase().getRootResource();
				httpurl = new StringBuffer().append(g_classesDir).append("/com/syrorio/gen/pages/").append(baseName).append(".html").toString();
			htmlResource = (AgFileResource) lookupResource(root, httpurl);
			htmlResource.lock(this);
			htmlStream = htmlResource.getContent(session);
			int htmlsize = htmlResource.getContentLength();
			// we set the classloader here in case any initializer on
			// the beans referenced in the page try & load beanInfos via
			// the service manager - this will make sure that the correct
			// classloader is always picked up.
			ClassLoader cl = getClassLoader(session);
			cachedClassLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(cl);
			// the beans are read from the same classes directory as the html
				httpurl = new StringBuffer().append(g_classesDir).append("/com/syrorio/gen/pages/").append(baseName).append(".beans").toString();
			beanResource = (AgFileResource) lookupResource(root, httpurl);
			beanResource.lock(this);
			beanStream = new AgoObjectInputStream(beanResource.getContent(session), cl);
				AgoEditBuffer eb = new AgoEditBuffer();
				eb.append((String)m_presentation.getProperty("PackageName"));
				eb.append('.');
				eb.append(m_presentation.getName());
			fullClassName = eb.toString();
			Class cls = cl.loadClass(eb.toString());
			AgpPage p = (AgpPage) cls.newInstance();
			p.setPageManager(pagemanager);
			p.setResourceData(this);
			String dbname = getWebbase().getDBName();
			p.setDatabase(dbname);
			p.setLastModified(getLastModified());
			p.setLocale(session.getLocale());
			p.setPath(urlpath);
			Boolean historyFixup = (Boolean) m_presentation.getProperty("DontEnableHistoryFixup");
			if (historyFixup != null && historyFixup.booleanValue()) {
				p.setEnableHistoryFixup(false);
			}
			AgiServer svr = session.getAgiServer();
			AgoServletContext ctxt = new AgoServletContext(getServer());
			AgoServletConfig config = new AgoServletConfig(eb.toString(), ctxt);

			p.init(config);
			//now load contents
			try {
				p.loadPage(null, htmlStream, beanStream, htmlsize);
				//in case of promoting an application with bean resources,
				//promotion is propagated one resource at a time.
				//defn resources are modified first, then contained html resources
				//at this point, we may have a new bean resource but an old html resource
				//since symmetrical cache is not flushed until end of transaction,
				//presentation will look correct.
				//to get around this and still be able to upgrade, we default to trying to read
				//old form first, if that fails, we then read html resource materialized via
				//calls to getClassLoader.
			} catch (AmbryWrapperException e) {
				throw e;
			} catch (Exception e) {
				htmlStream.close();
				htmlStream = htmlResource.getContent(session);
				htmlsize = htmlResource.getContentLength();
				beanStream.close();
				beanStream = new AgoObjectInputStream(beanResource.getContent(session), cl);
				//actually try & load the page again
				p.loadPage(null, htmlStream, beanStream, htmlsize);
			}
			return p;
		} catch (ClassNotFoundException e) {
			throw new AgoApiException(e, ResourcesRsrc.getIC(), 596, fullClassName, null);
		} catch (IllegalAccessException e) {
			throw new AgoApiException(e, ResourcesRsrc.getIC(), 596, fullClassName, null);
		} catch (InstantiationException e) {
			throw new AgoApiException(e, ResourcesRsrc.getIC(), 596, fullClassName, null);
		} catch (AmbryWrapperException e) {
			throw e;
		} catch (Exception e) {
			throw new AmbryWrapperException(e);
		} finally {
			if (cachedClassLoader != null)
				Thread.currentThread().setContextClassLoader(cachedClassLoader);
			if (htmlResource != null)
				htmlResource.unlock(this);
			if (beanResource != null)
				beanResource.unlock(this);
			try {
				if (htmlStream != null)
					htmlStream.close();
				if (beanStream != null)
					beanStream.close();
			} catch (IOException ioex) {
			}
		}
	}




	//////////////////////////////////////////
	/**
	** This is a helper method used by
	** com.syrorio.shr.page.AgiPageManager to prewarm pages.  This returns the
	** pregenerated class loader built out of the jars in the
	** presentation being genned.
	**
	** @returns a class loader
	*/
	public ClassLoader getClassLoader() throws AgoApiException {
		return getClassLoader(getServer().getSession());
	}


	//////////////////////////////////////////
	/**
	 * Returns the cached class loader, creating it if needed.
	 **/
	protected synchronized ClassLoader getClassLoader(AgiSession sess) throws AgoApiException {
		return createClassLoader(sess);
	}

	private synchronized ClassLoader createClassLoader(AgiSession sess) throws AgoApiException {
		if (m_acl == null) {
			HTTPResource root = (HTTPResource) getWebbase().getRootResource();
			m_acl = new AgoClasspathLoader(this);
			AgMetaData md = null;
			try {
				loadAmbryPresentation(sess);
				md = m_presentation.getMetaData();
			} catch (AmbryException ex) {
				throw new AmbryWrapperException(ex);
			}
			if (md != null) {
				String[] beanjars = md.getStringArrayValue("JarFiles");
				if (beanjars != null) {
					m_acl.addJarFiles(beanjars);
				}
				String[] jars = md.getStringArrayValue("UsesJars");
				if (jars != null) {
					m_acl.addJarFiles(jars);
				}
			}
			addSubpageClassesToPath(m_presentation, sess);
			m_acl.addTreeLoader(root, null);
		}
		return m_acl;
	}

	/**
	 * Adds the classes and jars of the dynamic subpages to the class loader, recursively.
	 **/
	private void addSubpageClassesToPath(AmbryPresentation presentation, AgiSession sess) throws AgoApiException {
		try {
			Enumeration enumeration = presentation.subPresentations();
			while (enumeration.hasMoreElements()) {
				AgMetaData pres = (AgMetaData) enumeration.nextElement();
				String url = pres.getStringValue("URL", null);
				if (url != null && url.startsWith(AGC.getDynamicPagesPath())) {
					//we want to add this only if its a dynamic page, not if its a servlet
					String name = pres.getStringValue("Name", null);
					String wb = pres.getStringValue("Webbase", null);
					String pkg = (String) m_presentation.getProperty("PackageName");
					String clName = new StringBuffer().append(pkg).append(".").append(name).toString();
					if (wb != null) {
						m_acl.addClassReference(wb, clName);
					}
					AgDynamicPageResource subPresent = (AgDynamicPageResource) lookupURLReference(pres);
					subPresent.loadAmbryPresentation(sess);
					AgMetaData subPresMeta = subPresent.m_presentation.getMetaData();
					//now add it to our classsLoader
					String[] beanjars = subPresMeta.getStringArrayValue("JarFiles");
					if (beanjars != null) {
						m_acl.addJarFiles(beanjars);
					}
					String[] jars = subPresMeta.getStringArrayValue("UsesJars");
					if (jars != null) {
						m_acl.addJarFiles(jars);
					}
					//recurse!
					addSubpageClassesToPath(subPresent.m_presentation, sess);
				}
			}
		} catch (AmbryException ex) {
			ex.printStackTrace();
			throw new AmbryWrapperException(ex);
		}
	}

	//////////////////////////////////////////
	/**
	** Looks up this particular resource
	**
	** @param	ls		state of the lookup process
	** @param	lr		result of the lookup
	**
	** @return	true	if the lookup was successful
	**	false	if the lookup was aborted
	**
	** @exception com.syrorio.srv.http.HTTPException	if an error occurs during the lookup
	*/
	public boolean lookup(LookupState ls, LookupResult lr) throws HTTPException {
		String extraPath = ls.getRemainingPath(true);
		Request request = ls.getRequest();
		if (request != null)
			request.setState("com.syrorio.srv.servlet.extraPath", extraPath);
		lr.setTarget(this);
		return super.lookup(ls, lr);
	}


	//******************************************************************************
	//******************************************************************************
	//
	//			WDX events.
	//
	//******************************************************************************
	//******************************************************************************

	/**
	** Stores new content and synchronizes the servlet URLs registered for it
	**
	** @param	in				the new content
	** @param	newContentLength the length of the new content
	** @param	query			user callbacks from MessageStream
	** @param	session			current session
	**
	** @exception	java.io.IOException	if an error occurs during inflation
	** @exception	com.syrorio.srv.ambry.DBXception	if an error occurs during inflation
	** @exception	com.syrorio.srv.resources.AgResourceException	if the URLs cannot be registered
	*/
	protected synchronized void newContent( InputStream in, int newContentLength, Hashtable query, AgiSession session) throws DBXception, IOException, InvalidResourceException, AgResourceException {
		AgMetaData meta = null;
		super.newContent(in, newContentLength, query, session);

		m_dontknowURLMode = true;

		// Get the metadata for this content
		meta = getContentMetaData();

		try {
			synchServletURLs(m_meta, meta, session);
		} catch(AgoServletHandlingException x){
			throw new AgResourceException(x, ResourcesRsrc.getIC(), 707, x.getMessage(), null);
		}

		m_meta = meta;

	}

	protected synchronized void deleteContent(AgiSession session) throws AmbryException, AgResourceException {

		try {
			synchServletURLs(m_meta, null, session);
				} catch(AgoServletHandlingException x){
			throw new AgResourceException(x, ResourcesRsrc.getIC(), 708, x.getMessage(), null);
		}

		m_meta = null;

		super.deleteContent(session);
	}

	public void invalidateResource(Serializable param) {


		AgMetaData oMeta = null;
		AgMetaData nMeta = null;
		AmbryWebbase wb = (AmbryWebbase) getWebbase();
		HTTPResource root = (HTTPResource) wb.getRootResource();
		AgiSession session = root.getServer().getSession();

		// Fetch the metadata for the older state of this object
		if (m_presentation != null) {
			oMeta = m_presentation.getMetaData();
		}

		String url = getURL();
		super.invalidateResource(param);

		// Fetch the metadata for the newer state of this object
		if (m_presentation != null) {
			nMeta = m_presentation.getMetaData();
		}

		try {
			synchServletURLs(oMeta, nMeta, session, url);
				} catch(AgoServletHandlingException x){
			getServer().errlog(new StringBuffer().append("Failed to invalidate resource : ")
				.append(AgoException.getExceptionMessage(x)).toString());
		}
	}

	private void synchServletURLs(AgMetaData oMeta, AgMetaData nMeta, AgiSession session) throws AgoServletHandlingException {
		synchServletURLs(oMeta, nMeta, session, getURL());
	}

	private void synchServletURLs(AgMetaData oMeta, AgMetaData nMeta, AgiSession session, String url) throws AgoServletHandlingException {
		getURLs(oMeta);
		getURLs(nMeta);

		AgURLSyncher.synchServletURLs(this, oMeta, nMeta, session, url);
	}

	private boolean	m_singleUrlMode = true;
	private boolean	m_dontknowURLMode = true;

	public boolean getSingleUrlMode() {
		if(m_dontknowURLMode)
		{
			AgMetaData md = getContentMetaData();
			if (md != null)
			{
				m_dontknowURLMode = false;	//this is not re-entrant!

				String[] urls = getURLs(md);

				m_singleUrlMode = urls == null || urls.length == 0;
			}
		}
		return m_singleUrlMode;
	}

	//////////////////////////////////////////
	/**
	** Returns a dispatcher to control the flow of processing of requests
	** for this object
	**
	** @param	uripath		the relative server URI path to this resource's page
	**
	** @return	the request dispatcher
	*/
	public RequestDispatcher getRequestDispatcher(String uripath) {
		return new AgoPageRequestDispatcher(this, uripath);
	}

	//////////////////////////////////////////
	/**
	** Returns the class name used for this resource when creating
	** a new servlet.  Specialty URL resources need to provide the
	** correct class.
	**
	** @return	the classname of a full URL resource
	*/
	public String getServletResourceClassName() {
		return AGC.getStringFromIni(
			"com.syrorio.srv.ambry.ResourceClass.PageURL",
			"com.syrorio.srv.resources.AgPageURLResource");
	}

	//////////////////////////////////////////
	/**
	** Return true if md represents an active webbase resource
	**
	** @param md metadata rep. of active webbase resource
	**
	** @return	truth of md representation of active webbase
	*/
	public boolean isActive(AgMetaData md)
	{
		return md != null;
	}

	public String[] getURLs(AgMetaData md) {

	    try {
    		if (md != null) {
    			String[] val =
    				md.getStringArrayValue("URL");
    			if (val != null) {
    				return (String []) val.clone();
    			}
    		}
    		return null;
    	} catch (Throwable ex) {
    		rethrow(ex);
    		return null; // this only keeps the compiler happy
    	}
	}

	private AgMetaData getContentMetaData(){
		AgMetaData meta = null;

		if(m_presentation != null)
		{
			meta = m_presentation.getMetaData();
		}
		else
		{
			// If we can't get the presentation metadata,
			// try and read it in ourself.
			try
			{
				AgiSession serverDefaultSession = getServer().getSession();
				InputStream in = super.getContent(serverDefaultSession);
				meta = MetaDataParser.fromStreamNE(in);
				in.close();
			}
			catch(Exception e)
			{
			}
		}

		return meta;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
