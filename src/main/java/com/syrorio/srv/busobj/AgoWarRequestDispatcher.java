/*
 * Base for dispatchers that forward to or include another resource of a web application;
 * subclasses supply dispatch() to run the target. Both forward() and include() swap a new request
 * context, cloned from the current one, into the request event, and push the dispatch URI's query
 * parameters unless the dispatcher was looked up by name. They then call dispatch(), and in
 * finally pop the parameters, copy the parameter stack and error attributes back into the saved
 * context and reinstate it. Forward rewrites the paths and resets the reply first, while include
 * locks the reply and publishes the javax.servlet.include attributes instead.
 */
package com.syrorio.srv.busobj;

import com.syrorio.shr.http.AgoServletException;
import com.syrorio.srv.agents.AgentsRsrc;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.resources.AgReplyForwardedException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public abstract class AgoWarRequestDispatcher implements RequestDispatcher {

	/**
	 * uriPath may carry a query after '?', which getQueryString and getBaseURI split off; the
	 * servlet context must be an AgoWarServletContext or the cast throws ClassCastException.
	 */
	public AgoWarRequestDispatcher(AgiHttpd server,String uriPath, String servletPath, String pathInfo, ServletContext servletContext, boolean lookupByName) {
		m_server = server;
		m_uriPath = uriPath;
		m_servletPath = servletPath;
		m_pathInfo = pathInfo;
		m_context = (AgoWarServletContext)servletContext;
		m_lookupByName = lookupByName;
	}

	/**
	 * Leaves uriPath and pathInfo null, so getQueryString yields null for any dispatch made
	 * through this form.
	 */
	public AgoWarRequestDispatcher(AgiHttpd server,String servletPath, ServletContext servletContext, boolean lookupByName) {
		m_server = server;
		m_servletPath = servletPath;
		m_context = (AgoWarServletContext)servletContext;
		m_lookupByName = lookupByName;
	}

	private AgiHttpd m_server = null;
	/**
	 * When true, forward and include leave the request's paths and query parameters as they are.
	 */
	private boolean m_lookupByName = false;
	protected String m_uriPath = null;
	protected String m_servletPath = null;
	protected String m_pathInfo = null;
	protected AgoWarServletContext m_context = null;

	protected abstract void dispatch(ServletRequest request, ServletResponse response) throws ServletException, IOException;

	/**
	 * Replaces the reply with the target's output: it throws IllegalStateException if the reply is
	 * already committed, otherwise resets it to 200 and marks it forwarded only once dispatch
	 * returns normally.
	 */
	public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {

		AgoHttpRequestEvent reqevt = AgoHttpRequestEvent.getRequestEvent(request);
		AgoHttpReplyEvent repevt = AgoHttpReplyEvent.getReplyEvent(response);

		if (reqevt.agentDebug(3)) {
			dp("AgoWarRequestDispatcher.forward(): Servlet path is " + m_servletPath);
		}

		if (repevt.isCommitted()) {
			String msg = AgentsRsrc.getIC().buildMessage(52, request.getLocale(), "forward", null);
			throw new IllegalStateException(msg);
		}

		AgoHttpRequestContext savedRequestContext = reqevt.getRequestContext(false);
		AgoHttpRequestContext newRequestContext = null;
		try {

			newRequestContext = createNewRequestContext(savedRequestContext,reqevt);

			// An empty map means the forwarded target sees no include attributes, whatever the old
			// context held.
			newRequestContext.setIncludeAttributes(new HashMap(0));
			reqevt.setRequestContext(newRequestContext);

			if (!m_lookupByName) {
				// modify the paths so the called servlet sees these modified ones
				String queryString = getQueryString(m_uriPath);
				// Pushes the dispatch URI's query onto the request; the finally block pops it, so
				// every push here must stay paired with that pop.
				reqevt.setQueryParameters(queryString);
				modifyPaths(reqevt);
			}

			// The reset runs only after the committed check above, because a committed reply can
			// no longer be taken back.
			repevt.reset();
			// set the status back to 200 OK after the reset
			repevt.setStatus(HttpServletResponse.SC_OK);
			dispatch(request,response);
			repevt.setForwarded(true);
		} catch (AgReplyForwardedException rfex) {
			throw rfex;
		} catch (ServletException ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} catch (Exception x) {
			throw new AgoServletException(x,AgentsRsrc.getIC(), 65, m_servletPath, null);
		} finally {

			if (!m_lookupByName) {
				// restore the paths
				reqevt.popQueryParameters();
			}

			// copy back some info and restore state
			if (savedRequestContext != null) {
				// carry the parameters and error attributes back to the saved context
				savedRequestContext.setParameterHolderStack(newRequestContext.getParameterHolderStack());
				// Parameter and error-attribute changes made by the target survive the dispatch;
				// the rest of the new context is dropped when the saved one is reinstated below.
				savedRequestContext.setErrorAttributes(newRequestContext.getErrorAttributes());
			}
			// A null saved context is put back as null, so the request returns to its state before
			// the dispatch.
			reqevt.setRequestContext(savedRequestContext);
		}
	}

	/**
	 * Runs the target inside the current reply: the reply is locked during dispatch and its
	 * earlier lock state restored afterwards, and the request paths stay unchanged so only the
	 * include attributes describe the target.
	 */
	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {

		AgoHttpRequestEvent reqevt = AgoHttpRequestEvent.getRequestEvent(request);
		AgoHttpReplyEvent repevt = AgoHttpReplyEvent.getReplyEvent(response);

		if (reqevt.agentDebug(2)) {
			dp("AgoWarRequestDispatcher.include(): Servlet path is " + m_servletPath);
		}

		boolean savedLockState = false;
		AgoHttpRequestContext savedRequestContext = reqevt.getRequestContext(false);
		AgoHttpRequestContext newRequestContext = null;

		try {
			savedLockState = repevt.getLocked();
			newRequestContext = createNewRequestContext(savedRequestContext,reqevt);

			newRequestContext.setIncludeAttributes(new HashMap(0));
			reqevt.setRequestContext(newRequestContext);

			if (!m_lookupByName) {
				// Set up the query parameters and the include attributes for the included resource.
				String queryString = getQueryString(m_uriPath);
				reqevt.setQueryParameters(queryString);

				// Example: with context path "/shop" and uriPath "/cart?id=3", the context is
				// looked up for "/shop/cart?id=3", request_uri becomes that result followed by
				// "/cart", and query_string becomes "id=3".
				String contextPath = m_context.getContextPath(m_context.getContextPath() + m_uriPath);
				String requestURI = getBaseURI(m_uriPath);
				// The base URI is null only when uriPath is null; an empty string keeps the
				// literal text "null" out of request_uri.
				if (requestURI == null) {
					requestURI = "";
				}
				HashMap includeAttributes = new HashMap();
				includeAttributes.put("javax.servlet.include.request_uri", contextPath + requestURI);
				includeAttributes.put("javax.servlet.include.context_path", contextPath);
				includeAttributes.put("javax.servlet.include.servlet_path", m_servletPath);
				includeAttributes.put("javax.servlet.include.path_info", m_pathInfo);
				includeAttributes.put("javax.servlet.include.query_string", queryString);
				newRequestContext.setIncludeAttributes(includeAttributes);
			}

			// lock the reply while the included resource runs
			repevt.setLocked(true);
			dispatch(request,response);

		} catch (AgReplyForwardedException rfex) {
			throw rfex;
		} catch (ServletException ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} catch (Exception x) {
			throw new AgoServletException(x, AgentsRsrc.getIC(), 66, m_servletPath, null);
		} finally {

			// Restored first in finally, so the reply is unlocked again even when dispatch throws.
			repevt.setLocked(savedLockState);

			if (!m_lookupByName) {
				// restore the query parameters
				reqevt.popQueryParameters();
			}

			// Copy back some info and restore previous state
			if (savedRequestContext != null) {
				// carry the parameters and error attributes back to the saved context
				savedRequestContext.setParameterHolderStack(newRequestContext.getParameterHolderStack());
				savedRequestContext.setErrorAttributes(newRequestContext.getErrorAttributes());
			}
			reqevt.setRequestContext(savedRequestContext);

		}
	}

	/**
	 * Points the request at the target: the URL keeps its protocol, host and port, but its file
	 * becomes the context path plus the servlet path with no query, so context "/shop" and servlet
	 * path "/cart" give "/shop/cart".
	 */
	private void modifyPaths(AgoHttpRequestEvent reqevt)
		throws ServletException, MalformedURLException {

		Request request = reqevt.getRequest();

		URL originalURL = request.getURL();
		String contextPath = m_context.getContextPath(originalURL.getFile());
		if (reqevt.agentDebug(4)) {
			dp("AgoWarRequestDispatcher.modifyPaths(): contextPath is " + contextPath);
		}

		// Without a matching context path the URL cannot be rebuilt, so forwarding fails here.
		if (contextPath == null) {
			throw new AgoServletException(null, AgentsRsrc.getIC(), 60, "AgoWarRequestDispatcher.modifyPaths()", m_servletPath);
		}
		// The new server-relative path is the context path followed by the servlet path.
		String newUriServerRelPath = contextPath + m_servletPath;

		// Construct a new URL, copying original hostname and port number.
		URL newURL = new URL(originalURL.getProtocol(), originalURL.getHost(), originalURL.getPort(),newUriServerRelPath);

		if (reqevt.agentDebug(4)) {
			dp("AgoWarRequestDispatcher.modifyPaths(): newURL is " + newURL);
		}

		if (reqevt.agentDebug(4)) {
			dp("AgoWarRequestDispatcher.modifyPaths(): request is " + request.getClass().getName());
		}

		request.setURL(newURL);

		request.setTarget(newURL.getFile());

		reqevt.setServletPath(m_servletPath);
		reqevt.setPathInfo(m_pathInfo);
	}

	/**
	 * Returns the text after the first '?', e.g. "/a?x=1&y=2" gives "x=1&y=2"; a null path or one
	 * with no '?' gives null, and a trailing '?' gives an empty string.
	 */
	private String getQueryString(String uriPath) {
		if (uriPath == null) {
			return null;
		}
		int qmark = uriPath.indexOf("?");
		if (qmark == -1) {
			return null;
		}
		return uriPath.substring(qmark + 1);
	}

	/**
	 * Counterpart of getQueryString: "/a?x=1" gives "/a", and a path with no '?' is returned
	 * whole.
	 */
	private String getBaseURI(String uriPath) {
		if (uriPath == null) {
			return null;
		}
		int qmark = uriPath.indexOf("?");
		if (qmark == -1) {
			return uriPath;
		}
		return uriPath.substring(0,qmark);
	}

	protected AgiHttpd getHttpd() {
		return m_server;
	}

	/**
	 * True when the level is at least debugLevel, e.g. a server level of 2 enables webappDebug(2)
	 * but not webappDebug(3).
	 */
	protected boolean webappDebug(int debugLevel) {
		// uses the server's agent debug level
		return m_server.getAgentDebug() >= debugLevel;
	}

	private static void dp(String message) {
		System.out.println(message);
	}

	/**
	 * Binds the new context to this dispatcher's servlet context and copies the old context into
	 * it; when none is set, the request event is asked again with true, and if that still yields
	 * null the new context starts uncopied.
	 */
	private AgoHttpRequestContext createNewRequestContext(AgoHttpRequestContext oldContext, AgoHttpRequestEvent reqevt) {
		AgoHttpRequestContext newRequestContext = new AgoHttpRequestContext(m_context);
		if (oldContext == null) {
			oldContext = reqevt.getRequestContext(true);
		}
		if (oldContext != null) {
			AgoRequestContextHelper.cloneAgoRequestContext(oldContext,newRequestContext);
		}
		return newRequestContext;
	}

}
