/*
 * Serves as the servlet context of one web application deployed from a WAR held in a webbase,
 * keeping a lock on its AgWarResource. When that lock is broken, notifyResourceLockBreak drops the
 * cached reference, and getResource later finds the resource again by database name and URL and
 * locks it anew, so most methods go through getResource rather than the field. Resource,
 * dispatcher and context lookups are handed to the WAR contents helper, AgWarResolver and the
 * webbase's HTTPResource tree. Failover sessions are serialized into the webmaster database under
 * a key built from session id, resource URL and deployment time, with each database method
 * borrowing a connection and returning it in finally.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.srv.agents.AgentsRsrc;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.api.AgiExecutor;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiWarContentsHelper;
import com.syrorio.srv.api.AgiWarServletContext;
import com.syrorio.srv.dbutil.SessBeanHelper;
import com.syrorio.srv.ejbutil.AgoEJBObjectInputStream;
import com.syrorio.srv.ejbutil.AgoEJBObjectOutputStream;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.AgWarListenerManager;
import com.syrorio.srv.resources.AgWarResolver;
import com.syrorio.srv.resources.AgWarResource;
import com.syrorio.srv.resources.AgWarURLResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.Resource;
import com.syrorio.srv.resources.ResourceLocker;
import com.syrorio.srv.sql.AgConnection;

import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class AgoWarServletContext extends AgoServletContext implements AgiWarServletContext, ResourceLocker
{
    /**
     * Locked WAR resource; it is null after a lock break or releaseResource, and getResource
     * refills it.
     */
    protected AgWarResource     m_resource = null;
    /**
     * Used to find the resource again after a lock break, and also part of the temp directory name
     * and the failover session key.
     */
    protected String            m_resourceUrl = null;
    protected String            m_internalName = null;
    /**
     * Webbase database name; prefixes context paths and resource URLs and is the key getResource
     * uses to look the webbase up again.
     */
    protected String            m_db = null;
    /**
     * A "/" followed by the webbase's system database name, built once in the constructor.
     */
    protected String            m_smDb = null;
    /**
     * One context path per deployment URL; getContextPath() returns only the first entry.
     */
    protected String[]          m_contextPaths = null;
    protected HashMap           m_roleMap = null;
    protected AgWarListenerManager m_listenerManager = null;
    /**
     * Part of the failover key, so sessions saved under another deployment time produce a
     * different key and are not found.
     */
    protected long              m_deployedTime = 0l;
    protected int               m_sessionTimeout = 0;
    protected boolean           m_isRecoverableApp = false;
    /**
     * Thread limit handed to the executor when getExecutor first creates it.
     */
    protected int               m_backgroundThreadsMax = 0;
    protected AgiExecutor       m_servletExecutor = null;

    /**
     * Locks the resource before deriving anything from it; if the lock is refused, construction
     * fails with a ResourceLockException carrying message code 67.
     */
    public AgoWarServletContext(httpd server, AgWarResource resource, String internalName, String[] urls, String[] params, String[] mimeTypes, HashMap roleMap, AgWarListenerManager listenerManager, String webappName, long deployedTime, int sessionTimeout, boolean isRecoverableApp, int backgroundThreadsMax) throws ResourceLockException
    {
        super(server, params, mimeTypes, listenerManager, webappName);
        m_resource = resource;
        m_roleMap = roleMap;
        m_deployedTime = deployedTime;
        m_sessionTimeout = sessionTimeout;
        m_isRecoverableApp = isRecoverableApp;
        m_backgroundThreadsMax = backgroundThreadsMax;

        if (!m_resource.lock(this)) {
            throw new ResourceLockException(null, AgentsRsrc.getIC(),
                67, resource.getURL(), null);
        }

        m_resourceUrl = resource.getURL();
        m_internalName = internalName;
        m_db = resource.getWebbase().getDBName();
        m_smDb = new StringBuffer().append("/").append(resource.getWebbase().getSysDBName()).toString();
        // Must run after m_db is set, because every context path is prefixed with it.
        updateContextPaths(urls);
        // Must follow the assignments of m_db and m_resourceUrl, which name the directory.
        createTempDir();

        // Stores "host:port" from the server's host and runtime HTTP port as a context attribute.
        String idString = new StringBuffer().append(m_server.getHost()).append(":").append(m_server.getHttpPortRt()).toString();
        setAttribute("com.novell.appsrv.servlet.application.host", idString);
    }

    /**
     * Names the temp directory by the hash of database name plus resource URL, e.g. "apps" and
     * "/shop" hash the string "apps/shop"; the same pair always gives the same name, and a
     * negative hash keeps its minus sign.
     */
    protected void createTempDir()
    {
        String dirName = new StringBuffer().append(m_db).append(m_resourceUrl).toString();
        String hashCode = Integer.toString(dirName.hashCode());
        createTempDir(hashCode);
    }

    /**
     * Builds "/" + db + url, adding a slash only when the URL lacks one: with db "apps", both
     * "shop" and "/shop" become "/apps/shop". A null array keeps the current paths; a null entry
     * leaves a null slot at that index.
     */
    protected void updateContextPaths(String[] urls)
    {
        if (urls == null) return;
        int len = urls.length;
        m_contextPaths = new String[urls.length];
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < len; i++) {
            if (urls[i] == null) continue;
            // The buffer is reused for every URL, so it must be cleared first.
            buf.setLength(0);
            buf.append("/");
            buf.append(m_db);
            if (!urls[i].startsWith("/")) buf.append("/");
            buf.append(urls[i]);
            m_contextPaths[i] = buf.toString();
        }
    }

    public String getContextPath()
    {
        return m_contextPaths[0];
    }

    /**
     * Returns null when the WAR lacks the path or the lookup fails, and throws only for a null
     * path or one without a leading slash.
     */
    public URL getResource(String uripath) throws MalformedURLException
    {
        if ((uripath == null) || (uripath.charAt(0) != '/')) {
            throw new MalformedURLException();
        }

        try {
            AgWarResource resource = getResource();
            AgiWarContentsHelper warContentsHelper = resource.getWebApplication().getWarContentsHelper();
            // The contents helper takes paths without the leading slash.
            if (!warContentsHelper.exists(uripath.substring(1))) return null;
        }
        catch (Exception ex) {
            if (agentDebug(4)) {
                ex.printStackTrace();
            }
            return null;
        }

        // The URL joins database, jar objects path, deployment path and the request path after
        // "!"; the URL constructor throws MalformedURLException unless a handler for this scheme
        // is registered.
        return new URL(new StringBuffer().append("xssswresource:/").append(m_db).append("/").append(AGC.getJarObjectsPath()).append(m_resource.getDeploymentPath()).append("!").append(uripath).toString());
    }

    /**
     * Delegates to the WAR contents helper and turns any failure into null.
     */
    public Set getResourcePaths(String path)
    {
        try {
            AgWarResource resource = getResource();
            AgiWarContentsHelper warContentsHelper = resource.getWebApplication().getWarContentsHelper();
            return warContentsHelper.getResourcePaths(path);
        }
        catch (Exception ex) {
            if (agentDebug(4)) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Accepts only paths starting with '/', which is stripped before the existence check; returns
     * null when the entry is missing or the lookup fails.
     */
    public InputStream getResourceAsStream(String uripath)
    {
        if (uripath.charAt(0) != '/') return null;
        uripath = uripath.substring(1);
        AgiWarContentsHelper warContentsHelper = null;

        try {
            AgWarResource resource = getResource();
            warContentsHelper = resource.getWebApplication().getWarContentsHelper();
            if (!warContentsHelper.exists(uripath)) return null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return warContentsHelper.getResourceAsStream(uripath);
    }

    /**
     * Returns true only when the class loads through cl and a new instance casts to Servlet; the
     * instance is thrown away, but its constructor still runs. The context loader is set to cl for
     * the attempt.
     */
    public static boolean isClass(String name, ClassLoader cl)
    {
        Thread thread = Thread.currentThread();
        ClassLoader savedContextClassLoader = thread.getContextClassLoader();

        try {
            thread.setContextClassLoader(cl);

            try {
                Class cls = cl.loadClass(name);
                Servlet servlet = (Servlet) cls.newInstance();
                return true;
            }
            catch (Exception ex) {
                // It's not a class, or it's not actually a servlet.
            }
        }
        finally {
            // Runs even when the try returns, so the caller's context loader is always restored.
            thread.setContextClassLoader(savedContextClassLoader);
        }

        return false;
    }

    /**
     * Returns true when cl can open the named resource; the stream is closed and the caller's
     * context loader restored in finally.
     */
    public static boolean isResource(String name, ClassLoader cl)
    {
        InputStream in = null;
        Thread thread = Thread.currentThread();
        ClassLoader savedContextClassLoader = thread.getContextClassLoader();

        try {
            thread.setContextClassLoader(cl);

            in = cl.getResourceAsStream(name);
            return (in != null);
        }
        catch (Exception ex) {
            // It's not a resource.
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception x) {}
            }

            thread.setContextClassLoader(savedContextClassLoader);
        }

        return false;
    }

    /**
     * Resolves a context-relative path to a dispatcher, returning null for null paths, paths
     * without a leading slash, paths ending in "/", unresolvable paths, or paths that climb above
     * the root.
     */
    public RequestDispatcher getRequestDispatcher(String uripath)
    {
        if (agentDebug(3)) {
            dp("AgoWarServletContext.getRequestDispatcher(): Entering with " + uripath);
        }

        if ((uripath == null) || (uripath.charAt(0) != '/')) {
            return null;
        }

        if (uripath.endsWith("/")) {
            return null;
        }

        RequestDispatcher rd = null;
        AgWarResource resource = null;

        try {
            resource = getResource();
        }
        catch (ResourceLockException rlex) {
            rlex.printStackTrace();
            return null;
        }

        // warPath is used only to resolve the target; uripath keeps the query string and session
        // id for the dispatcher.
        String warPath = uripath;

        // Strip the query string and the session id from the path.
        int queryIndex = warPath.indexOf('?');
        if (queryIndex != -1) warPath = warPath.substring(0,queryIndex);

        int jsessionIndex = warPath.indexOf(";jsessionid");
        if (jsessionIndex != -1) warPath = warPath.substring(0,jsessionIndex);

        AgoWebApplication webApplication = resource.getWebApplication();

        // Normalize "." and ".." segments; refuse paths that climb above the root.
        if ((warPath.indexOf("/../") >= 0) || (warPath.indexOf("/./") >= 0) || warPath.endsWith("/..") || warPath.endsWith("/.")) {
            StringTokenizer tokenizer = new StringTokenizer(warPath, "/");
            int count = tokenizer.countTokens();
            int index = 0;

            String[] finalPath = new String[count];
            String token;
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                if ("..".equals(token)) {
                    // A ".." with nothing left to pop, as in "/../x", would leave the root, so the
                    // request is refused.
                    if (index == 0) return null;
                    index--;
                    continue;
                }
                if (".".equals(token)) continue;
                finalPath[index++] = token;
            }

            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < index; i++) {
                buf.append(new StringBuffer().append("/").append(finalPath[i]).toString());
            }

            // warPath still holds its old value here, so its length marks where the stripped query
            // or session suffix starts in uripath, and that suffix is reattached.
            uripath = buf.toString() + uripath.substring(warPath.length());
            warPath = buf.toString();
        }

        AgWarResolver resolver = new AgWarResolver(resource, webApplication, warPath, false);

        if (!resolver.isResolved()) {
            return null;
        }

        rd = resolver.getRequestDispatcher(uripath);

        if (agentDebug(2)) {
            dp("AgoWarServletContext.getRequestDispatcher(): Returning " + rd);
        }

        return rd;
    }

    /**
     * Maps the servlet name to a class name through the WAR resource, resolves that class in the
     * WAR, and builds a dispatcher with no path; any step that finds nothing gives null.
     */
    public RequestDispatcher getNamedDispatcher(String name)
    {
        if (agentDebug(3)) {
            dp("AgoWarServletContext.getNamedDispatcher(): Entering with " + name);
        }

        RequestDispatcher rd = null;
        AgWarResource resource = null;

        try {
            resource = getResource();
        }
        catch (ResourceLockException rlex) {
            return null;
        }

        if ((name == null) || (resource == null)) {
            return null;
        }

        String servletClassName = m_resource.getServletClassByName(name);

        if (servletClassName == null) {
            if (agentDebug(2)) {
                dp(new StringBuffer().append("AgoWarServletContext.getNamedDispatcher(): ").append("No servlet mapping found for ").append(name).append(". ").append("Returning null.").toString());
            }
            return null;
        }

        AgoWebApplication webApplication = resource.getWebApplication();
        AgWarResolver resolver = new AgWarResolver(resource, webApplication, servletClassName);

        if (!resolver.isResolved()) {
            if (agentDebug(2)) {
                dp(new StringBuffer().append("AgoWarServletContext.getNamedDispatcher(): ").append("Unable to resolve ").append(servletClassName).append(" in WAR file (mapped from ").append(name).append("). Returning null.").toString());
            }
            return null;
        }

        // A null path asks for a dispatcher bound to the resolved servlet rather than to a URI.
        rd = resolver.getRequestDispatcher(null);

        if (agentDebug(2)) {
            dp(new StringBuffer().append("AgoWarServletContext.getNamedDispatcher(): Returning ").append(rd).toString());
        }

        return rd;
    }

    /**
     * Always null, so callers must read content through getResource or getResourceAsStream.
     */
    public String getRealPath(String path)
    {
        return null;
    }

    /**
     * "/" maps to the server's default context; any other path is looked up in this webbase's
     * resource tree and gives a context only when it names a deployed WAR URL.
     */
    public ServletContext getContext(String uripath)
    {
        if ("/".equals(uripath))
            return AgoDefaultServletContextFactory.getDefaultServletContext(m_server);

        AgWarResource warResource = null;

        try {
            warResource = getResource();
        }
        catch (Exception ex) {
            return null;
        }

        // Look up the object mapped to 'uripath'.  If it is an
        // AgWarURLResource, return the context of its webapp.

        try {
            AmbryWebbase wb = warResource.getWebbase();
            HTTPResource root = (HTTPResource) wb.getRootResource();
            HTTPResource urlResource = (HTTPResource) HTTPResource.lookupResource(root, uripath);

            // Objects of any other type, and paths not found, yield null rather than a context.
            if (!(urlResource instanceof AgWarURLResource))
                return null;

            AgWarResource remoteWarResource = ((AgWarURLResource) urlResource).getWarResource();
            return remoteWarResource.getContext();
        }
        catch (Exception ex) {
            return null;
        }
    }

    HashMap getRoleMap()
    {
        return m_roleMap;
    }

    /**
     * Returns the URL string of the object mapped to relurl in this webbase, or null when none is
     * mapped or the lookup fails.
     */
    public String getContextPath(String relurl)
    {
        if (agentDebug(4)) {
            dp("AgoWarServletContext.getContextPath(): Entering with " + relurl);
        }

        AgWarResource warResource = null;

        try {
            warResource = getResource();
            AmbryWebbase wb = warResource.getWebbase();
            HTTPResource root = (HTTPResource) wb.getRootResource();
            HTTPResource target = (HTTPResource) HTTPResource.lookupResource(root, relurl);

             if (target == null) return null;

             if (agentDebug(3)) {
                dp("AgoWarServletContext.getContextPath(): Returning " + target.getURL());
            }
            return target.getURL().toString();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the WAR's class loader, or null if the resource cannot be obtained;
     * tryRestoreSession relies on it to deserialize application classes.
     */
    public synchronized ClassLoader getClassLoader()
    {
        try {
            Resource r = getResource();
            AgWarResource warRsrc = (AgWarResource) r;
            return warRsrc.getClassLoader();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the cached resource without locking when present; otherwise re-checks under the
     * monitor so only one thread performs the lookup and lock. Lock refusal raises code 67, while
     * lookup failures and wrong resource types raise code 68 wrapping the cause.
     */
    public AgWarResource getResource() throws ResourceLockException
    {
        if (m_resource != null) {
            return m_resource;
        }

        synchronized (this) {
            if (m_resource != null) {
                return m_resource;
            }

            try {
                AmbryWebbase wb = AgWebbaseMgr.lookup(m_db);
                HTTPResource root = (HTTPResource) wb.getRootResource();
                AgWarResource resource = (AgWarResource) HTTPResource.lookupResource(root, m_resourceUrl);

                if (!resource.lock(this)) {
                    throw new ResourceLockException(null, AgentsRsrc.getIC(),
                        67, m_resourceUrl, null);
                }
                // Set only after the lock succeeds, so a non-null field always means this context
                // holds the lock.
                m_resource = resource;
            }
            catch (ClassCastException x) {
                throw new ResourceLockException(x, AgentsRsrc.getIC(),
                    68, m_resourceUrl, null);
            }
            catch (DBXFailedInitialization x) {
                throw new ResourceLockException(x, AgentsRsrc.getIC(),
                    68, m_resourceUrl, null);
            }
            catch (DBXFailedToConnect x) {
                throw new ResourceLockException(x, AgentsRsrc.getIC(),
                    68, m_resourceUrl, null);
            }
            catch (AmbryInternalException x) {
                throw new ResourceLockException(x, AgentsRsrc.getIC(),
                    68, m_resourceUrl, null);
            }
        }

        return m_resource;
    }

    public long getDeployedTime()
    {
        return m_deployedTime;
    }

    public boolean isDefaultContext()
    {
        return false;
    }

    public String getInternalName()
    {
        return m_internalName;
    }

    int getDefaultSessionTimeout()
    {
        return m_sessionTimeout;
    }

    /**
     * Keeps the URL, filling it from the resource if unset, so the next getResource can find and
     * lock the resource again.
     */
    public synchronized void notifyResourceLockBreak(Resource resource)
    {
        if (m_resourceUrl == null) m_resourceUrl = ((AgWarResource) resource).getURL();
        m_resource = null;
    }

    /**
     * Unlocks at most once: a second call finds the field null and does nothing.
     */
    protected synchronized void releaseResource()
    {
        if (m_resource != null) {
            m_resource.unlock(this);
            m_resource = null;
        }
    }

    /**
     * Releases a lock still held when the context is collected.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        if (m_resource != null) m_resource.unlock(this);
    }

    public boolean isRecoverableApplication()
    {
        return m_isRecoverableApp;
    }

    /**
     * Passivates the session, serializes it into an in-memory buffer and writes that buffer as a
     * row keyed by the failover id. It updates when the session was saved before and inserts
     * otherwise. Any failure is rethrown as AgoApplicationException, and the connection is always
     * released.
     */
    public void passivateAndSaveSession(HttpSession sess)
    {
        AgoHttpSession hsess = (AgoHttpSession) sess;
        AgConnection conn = null;
        String sessionId = getFailOverAppId(sess);

        try {
            hsess.passivate();

            ByteBufferOutputStream bout = new ByteBufferOutputStream();
            ObjectOutputStream out = new AgoEJBObjectOutputStream(bout);
            out.writeObject(hsess);
            out.flush();

            ByteBufferInputStream bin = new ByteBufferInputStream(bout.getBuffer());

            conn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
            if (hsess.getWasSaved())
                SessBeanHelper.updateObject(conn, sessionId, bin);
            else
                SessBeanHelper.insertObject(conn, sessionId, bin);
            // Marked saved only after the database write succeeded, so a failed first save is
            // retried as an insert.
            hsess.setWasSaved();
        }
        catch (Exception ex) {
            throw new AgoApplicationException(ex, new StringBuffer().append("Problem passivating session ").append(sess.getId()).toString());
        }
        finally {
            if (conn != null) AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(conn);
        }
    }

    /**
     * Returns null when no row exists for the failover id; otherwise deserializes the stored
     * session with this context's class loader and rebinds it to the live session, this context
     * and the listener manager.
     */
    public HttpSession tryRestoreSession(AgiSession realSession)
    {
        AgConnection conn = null;
        String sessionId = getFailOverAppId(realSession);
        AgoHttpSession sess = null;

        try {
            conn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
            SessBeanHelper helper = SessBeanHelper.getSessBeanHelper(conn, sessionId);
            if (helper != null) {
                AgoEJBObjectInputStream in = new AgoEJBObjectInputStream(helper.getValue(), getClassLoader(), m_server);
                sess = (AgoHttpSession) in.readObject();
                in.close();
                if (sess != null) {
                    sess.reinitialize(realSession, this, m_listenerManager);
                }
            }
        }
        catch (Exception ex) {
            throw new AgoApplicationException(ex, new StringBuffer().append("Problem restoring failed-over session ").append(sessionId).toString());
        }
        finally {
            if (conn != null) AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(conn);
        }

        return sess;
    }

    /**
     * Deletes the saved row for the session's failover id; failures are rethrown as
     * AgoApplicationException and the connection is released in finally.
     */
    public void cleanupSavedSession(HttpSession sess)
    {
        AgConnection conn = null;
        String sessionId = getFailOverAppId(sess);

        try {
            conn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
            SessBeanHelper.deleteObject(conn, sessionId);
        }
        catch (Exception ex) {
            throw new AgoApplicationException(ex, new StringBuffer().append("Problem cleaning up failed-over session ").append(sessionId).toString());
        }
        finally {
            if (conn != null) AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(conn);
        }
    }

    /**
     * Example: session "abc", URL "/shop", deployed at 1000 gives "abc:/shop:1000", so the same
     * session id in another app or deployment maps to a different row.
     */
    private String getFailOverAppId(HttpSession sess)
    {
        return new StringBuffer().append(sess.getId()).append(":").append(m_resourceUrl).append(":").append(Long.toString(m_deployedTime)).toString();
    }

    /**
     * Synchronized, so concurrent first calls create only one executor per context.
     */
    public synchronized AgiExecutor getExecutor()
    {
        if (m_servletExecutor == null) {
            m_servletExecutor = new AgoWarServletExecutor(m_server, this, m_backgroundThreadsMax);
        }

        return m_servletExecutor;
    }
}
