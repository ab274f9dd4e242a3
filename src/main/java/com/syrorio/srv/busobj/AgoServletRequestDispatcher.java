package com.syrorio.srv.busobj;

import com.syrorio.shr.http.AgoServletException;
import com.syrorio.srv.agents.AgentsRsrc;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.ReplyContent;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.AgServletResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.Resource;
import com.syrorio.srv.resources.ResourceLocker;
import com.syrorio.srv.resources.ResourceWithService;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Implementation of the javax.servlet.RequestDispatcher interface.
 */
public class AgoServletRequestDispatcher
    implements RequestDispatcher, ResourceLocker
{
    /**
     * Locked by the constructor and unlocked in finalize(). Set to null when the lock is broken,
     * then looked up again by m_url.
     */
    private HTTPResource m_resource;
    private String       m_url;
    private String       m_uripath;

    public AgoServletRequestDispatcher(AgServletResource rsrc,
                                       String uripath)
    { this((HTTPResource)rsrc, uripath); }

    /**
     * A null resource is rejected. The resource is locked with this dispatcher as the locker.
     */
    protected AgoServletRequestDispatcher(HTTPResource rsrc,
                                          String uripath)
    {
        if (rsrc == null)
            throw new IllegalArgumentException(AgentsRsrc.getIC().getString(69));
        m_resource = rsrc;
        m_resource.lock(this);
        m_url      = m_resource.getURL();
        m_uripath  = uripath;
    }

    /**
     * Forwards the request to the resource of this dispatcher.
     * <br>
     * The query parameters seen by the target resource are taken from
     * the dispatcher's URI path and may differ from those of the
     * original request.
     *
     * @exception ServletException - When performing the resource fails.
     */
    public void forward(ServletRequest servletReq,
                        ServletResponse servletResp)
      throws ServletException, IOException
    {
        AgoHttpRequestEvent reqevt = (AgoHttpRequestEvent)servletReq;

        // The target runs in a clone of the current context with a fresh include-attribute map. In
        // finally, only the parameter holder stack and error attributes are copied back.
        AgoHttpRequestContext savedContext = reqevt.getRequestContext(true);
        AgoHttpRequestContext newContext = new AgoHttpRequestContext(null);
 
        if(savedContext != null)  
        {
            AgoRequestContextHelper.cloneAgoRequestContext(savedContext, newContext); 
            newContext.setIncludeAttributes(new HashMap());
        }

        reqevt.setRequestContext(newContext);

        if (reqevt.agentDebug(2)) {
            reqevt.dp("AgoServletRequestDispatcher.forward, m_url=" + m_url);
        }
		Request request = reqevt.getRequest();

		/*
		 * The request's URL and target are restored after the forward.
		 */
		URL origURL = request.getURL();
        String origTarget = request.getTarget();

        AgoHttpReplyEvent repevt = (AgoHttpReplyEvent)servletResp;
        // Forwarding is refused once the response has been committed.
        if (repevt.isCommitted()) {
            reqevt.setRequestContext(savedContext);
            throw new IllegalStateException
                (AgentsRsrc.getIC().buildMessage(52, servletReq.getLocale(),
                 "forward", null));
        }

        try {
            URL url = new URL(origURL, m_url);
            /*
            * By updating the URL of the Request instance, this
            * causes reqevt.getRequestURI() to reflect the URI of
            * the forwarded resource.
            */
            request.setURL(url);
            request.setTarget(m_url);

            AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
            String wmname = webmaster.getDBName().toLowerCase();
            String queryString = null;
            String pathInfo = m_uripath;
            int qmark = m_uripath.indexOf("?");
            // A '?' at index 0 yields no query string.
            if (qmark > 0) {
                queryString = m_uripath.substring(qmark + 1);
                pathInfo = m_uripath.substring(0, qmark);
            }
            // Path info is the URI path without a leading "/" + webmaster DB name and without the
            // resource URL, both matched case-insensitively. For example, wmname "web", m_uripath
            // "/web/servlet/Foo/extra" and m_url "/servlet/Foo" give "/extra".
            if (m_uripath.toLowerCase().startsWith("/" + wmname)) {
                pathInfo = pathInfo.substring(wmname.length() + 1);
            }
            if (pathInfo.toLowerCase().startsWith(m_url.toLowerCase())) {
                pathInfo = pathInfo.substring(m_url.length());
            }
            
            /**
             * nothing left in the path info means there is no extra
             * path information for the servlet.
             **/
            if (pathInfo.equals("")) {
                reqevt.setPathInfo(null);
            }
            else
                reqevt.setPathInfo(pathInfo);

            reqevt.setQueryParameters(queryString);

            Reply reply = null;
            // notifyResourceLockBreak also locks this, so m_resource cannot become null between
            // the re-lookup and perform().
            synchronized (this) {
                // get the resource again in case its lock was broken
                regetResource();
                reply = m_resource.perform (request, null);
            }
            // The target's reply replaces the response's. The forwarded flag makes serviceRequest
            // replace the reply content after service().
            repevt.useReply(reply);
            repevt.setForwarded(true);
        }
        catch(Exception x) {
            // Any failure inside the try is rethrown wrapped in AgoServletException.
            throw new AgoServletException(x, AgentsRsrc.getIC(), 65,
                                          m_url, null);
        }
        finally {
            // Pops the parameters pushed by setQueryParameters and restores the URL and target,
            // even on failure.
            reqevt.popQueryParameters();
            
            // restore previous contexts
            if(savedContext != null) { 
                savedContext.setParameterHolderStack(newContext.getParameterHolderStack()); 
                savedContext.setErrorAttributes(newContext.getErrorAttributes()); 
            } 

            reqevt.setRequestContext(savedContext); 
            request.setURL(origURL);
            request.setTarget(origTarget);
        }
    }

    /**
     *  Includes the content of a resource (Servlet, JSP page, HTML file) 
     *  in the response.
     *
     *  @exception ServletException - When including the resource fails.
     */	
    public void include(ServletRequest servletReq,
                        ServletResponse servletResp)
      throws ServletException, IOException
    {
        AgoHttpRequestEvent reqevt = (AgoHttpRequestEvent)servletReq;
		Request request = reqevt.getRequest();

        if (reqevt.agentDebug(2)) {
            reqevt.dp("AgoServletRequestDispatcher.include, m_url=" + m_url);
        }
        AgoHttpReplyEvent repevt = (AgoHttpReplyEvent)servletResp;
        AgoHttpRequestContext savedContext = reqevt.getRequestContext(true);
        AgoHttpRequestContext newContext = new AgoHttpRequestContext(null);

        if(savedContext != null) 
        {
            AgoRequestContextHelper.cloneAgoRequestContext(savedContext, newContext); 
            // must initialize the include attr map since
            // we will be overwriting the previous Req Context
            newContext.setIncludeAttributes(new HashMap());
        }

        reqevt.setRequestContext(newContext); 

        boolean savedLockState = false;

        try {

            // The lock keeps the included output from completing the reply. The previous state is
            // restored in finally, so nested includes unwind correctly.
            savedLockState = repevt.getLocked();

            AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
            String wmname = webmaster.getDBName().toLowerCase();
             
            String queryString = null;
            String pathInfo = null;
            
            int qmark = m_uripath.indexOf("?");
            if (qmark > 0) {
                queryString = m_uripath.substring(qmark + 1);
                pathInfo = m_uripath.substring(0, qmark);
            }
            else
                pathInfo = m_uripath;
                
            if (m_uripath.toLowerCase().startsWith("/" + wmname)) {
                pathInfo = pathInfo.substring(wmname.length() + 1);
            }

            String servletPath = pathInfo;
            if (pathInfo.toLowerCase().startsWith(m_url.toLowerCase())) {
                pathInfo = pathInfo.substring(m_url.length());
            }

            if (pathInfo != null && !"".equals(pathInfo)) {
                // The servlet path is whatever precedes the path info. For example,
                // "/servlet/Foo/extra" with path info "/extra" gives "/servlet/Foo".
                int length = servletPath.length() - pathInfo.length();
                servletPath = servletPath.substring(0, length);
            } 

            reqevt.setQueryParameters(queryString);

            // setting the attributes defined by servlet spec.
            reqevt.setAttribute("javax.servlet.include.request_uri", m_url + pathInfo);
            reqevt.setAttribute("javax.servlet.include.context_path", null); 
            reqevt.setAttribute("javax.servlet.include.servlet_path", servletPath);
            reqevt.setAttribute("javax.servlet.include.path_info", pathInfo);
            reqevt.setAttribute("javax.servlet.include.query_string", queryString);

            repevt.setLocked(true);

            synchronized (this) {
                // get the resource again in case its lock was broken
                regetResource();
                // A ResourceWithService writes directly into the including reply. Any other
                // resource is performed separately, and its content is emitted into the response
                // stream.
                if (m_resource instanceof ResourceWithService) {
                    ((ResourceWithService)m_resource).
                        service(request, repevt.getReply());
                }
                else {
                    Reply increply =
                        m_resource.perform(request, null);

                    ReplyContent incrc = increply.getReplyContent();
                    incrc.emit(repevt.internalGetOutputStream());
                }
            }
            if (reqevt.agentDebug(2)) {
                reqevt.dp("AgoServletRequestDispatcher.include returning");
            }
        }
        catch(Exception x) {
            throw new AgoServletException(x, AgentsRsrc.getIC(), 66,
                                          m_url, null);
        }
        finally {
            // reset the locked state on the original replyevent.
            // this would have been After any changes made by the included servlet
            repevt.setLocked(savedLockState);

            reqevt.popQueryParameters();
            if(savedContext != null)
            {
                savedContext.setParameterHolderStack(newContext.getParameterHolderStack());

                savedContext.setErrorAttributes(newContext.getErrorAttributes());
            }

            reqevt.setRequestContext(savedContext);
            // do NOT reset the current servlet response 
        }
    }

    /**
     * Callback from the Resource framework saying that someone is
     * forcibly unlocking our resource.
     */
    public synchronized void notifyResourceLockBreak(Resource resource)
    {
        m_resource = null;
    }

    /**
     * Looks the resource up again by its URL if it has been released.
     */
    synchronized private void regetResource()
        throws AmbryInternalException
    {
        if (m_resource == null && m_url != null) {
            // last ditch effort - go get the resource again.
            AgDirectoryResource root = (AgDirectoryResource)
                AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
            m_resource = (HTTPResource)HTTPResource.lookupResource(root,
                                                                   m_url);
            if (m_resource != null) {
                m_resource.lock(this);
            }
        }
    }

    /**
     * Releases the lock unless it was broken, in which case m_resource is null.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        if (m_resource != null) {
            m_resource.unlock(this);
        }
    }
}
