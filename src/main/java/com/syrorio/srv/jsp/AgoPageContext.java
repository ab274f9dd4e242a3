/*
 * Holds, per request, the servlet, request, response, optional HTTP session and a page writer, all
 * set up by initialize. Page-scope attributes live in their own Hashtable, while the other scopes
 * go to the request, session and servlet context. The factory calls initialize before use and
 * release after; release flushes the writer and drops the references, so the object must not be
 * used between release and a new initialize. Scope-specific attribute calls need a session for
 * SESSION_SCOPE, while the search and the removal over all scopes skip a missing one.
 */
package com.syrorio.srv.jsp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * The context of one JSP page request: the page's objects, its attributes in the
 * four scopes, its output, and forwarding, including and error pages.
 */
public class AgoPageContext extends PageContext
{
  private Servlet m_servlet;
  private ServletRequest m_request;
  private ServletResponse m_response;
  private HttpSession m_session;
  private String m_errorPageURL;
  private AgoJspWriter m_out;
  private Hashtable m_pageAttributes = new Hashtable();

  public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
                         String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
    throws IOException
  {
    m_servlet = servlet;
    m_request = request;
    m_response = response;
    m_errorPageURL = errorPageURL;
    // A session is created only when the page asks for one and the request is HTTP; otherwise
    // m_session stays null and session-scope calls throw.
    if (needsSession && request instanceof HttpServletRequest)
      m_session = ((HttpServletRequest)request).getSession(true);
    // A new writer per initialize, so buffered output never carries over between requests.
    m_out = new AgoJspWriter(response, bufferSize, autoFlush);
  }

  /** Sends what the page buffered and forgets the request. */
  public void release()
  {
    try {
      m_out.flush();
    }
    catch (IOException e) {
      // the client went away; nothing is left to send it
    }
    // Page attributes belong to this request only and are cleared for the next one.
    m_pageAttributes.clear();
    m_servlet = null;
    m_request = null;
    m_response = null;
    m_session = null;
  }

  public HttpSession getSession()           { return m_session; }
  public Object getPage()                   { return m_servlet; }
  public ServletRequest getRequest()        { return m_request; }
  public ServletResponse getResponse()      { return m_response; }
  /**
   * Reaches the config through the page servlet, so this and getServletContext need initialize to
   * have run and fail after release.
   */
  public ServletConfig getServletConfig()   { return m_servlet.getServletConfig(); }
  public ServletContext getServletContext() { return getServletConfig().getServletContext(); }
  public JspWriter getOut()                 { return m_out; }

  /** The exception an error page was called for. */
  public Exception getException()
  {
    Object t = m_request.getAttribute(EXCEPTION);
    // An Error or other non-Exception throwable stored by handlePageException reads back as null
    // here.
    return t instanceof Exception ? (Exception)t : null;
  }

  public void setAttribute(String name, Object value)
  {
    setAttribute(name, value, PAGE_SCOPE);
  }

  public void setAttribute(String name, Object value, int scope)
  {
    // A null value removes the attribute, so page scope never holds a null; getAttributesScope
    // relies on that when it checks containsKey.
    if (null == value) {
      removeAttribute(name, scope);
      return;
    }
    switch (scope) {
    case PAGE_SCOPE:        m_pageAttributes.put(name, value); break;
    case REQUEST_SCOPE:     m_request.setAttribute(name, value); break;
    case SESSION_SCOPE:     session().setAttribute(name, value); break;
    case APPLICATION_SCOPE: getServletContext().setAttribute(name, value); break;
    default: throw new IllegalArgumentException("scope " + scope);
    }
  }

  public Object getAttribute(String name)
  {
    return getAttribute(name, PAGE_SCOPE);
  }

  public Object getAttribute(String name, int scope)
  {
    switch (scope) {
    case PAGE_SCOPE:        return m_pageAttributes.get(name);
    case REQUEST_SCOPE:     return m_request.getAttribute(name);
    case SESSION_SCOPE:     return session().getAttribute(name);
    case APPLICATION_SCOPE: return getServletContext().getAttribute(name);
    default: throw new IllegalArgumentException("scope " + scope);
    }
  }

  /** Searches page, request, session (when there is one) and application scope in that order. */
  public Object findAttribute(String name)
  {
    int scope = getAttributesScope(name);
    // 0 is no scope constant and marks that no scope matched.
    return 0 == scope ? null : getAttribute(name, scope);
  }

  public void removeAttribute(String name)
  {
    // Removes from every scope, skipping the session when the page has none, instead of throwing
    // as the scoped removal would.
    m_pageAttributes.remove(name);
    m_request.removeAttribute(name);
    if (null != m_session)
      m_session.removeAttribute(name);
    getServletContext().removeAttribute(name);
  }

  public void removeAttribute(String name, int scope)
  {
    switch (scope) {
    case PAGE_SCOPE:        m_pageAttributes.remove(name); break;
    case REQUEST_SCOPE:     m_request.removeAttribute(name); break;
    case SESSION_SCOPE:     session().removeAttribute(name); break;
    case APPLICATION_SCOPE: getServletContext().removeAttribute(name); break;
    default: throw new IllegalArgumentException("scope " + scope);
    }
  }

  /** The first scope that holds the attribute, 0 when none does. */
  public int getAttributesScope(String name)
  {
    if (m_pageAttributes.containsKey(name))
      return PAGE_SCOPE;
    // Outside page scope, an attribute counts as present only when its value is non-null.
    if (null != m_request.getAttribute(name))
      return REQUEST_SCOPE;
    if (null != m_session && null != m_session.getAttribute(name))
      return SESSION_SCOPE;
    if (null != getServletContext().getAttribute(name))
      return APPLICATION_SCOPE;
    return 0;
  }

  public Enumeration getAttributeNamesInScope(int scope)
  {
    switch (scope) {
    case PAGE_SCOPE:        return m_pageAttributes.keys();
    case REQUEST_SCOPE:     return m_request.getAttributeNames();
    case SESSION_SCOPE:     return session().getAttributeNames();
    case APPLICATION_SCOPE: return getServletContext().getAttributeNames();
    default: throw new IllegalArgumentException("scope " + scope);
    }
  }

  /**
   * Guards every scope-specific session access; the removal over all scopes and the search check
   * m_session themselves.
   */
  private HttpSession session()
  {
    if (null == m_session)
      throw new IllegalStateException("the page has no session");
    return m_session;
  }

  /** Forwards the request; what the page buffered is dropped. */
  public void forward(String relativeUrlPath) throws ServletException, IOException
  {
    // clear() throws once output has reached the response, so forwarding after a flush fails
    // before the dispatcher is asked.
    m_out.clear();
    m_request.getRequestDispatcher(relativeUrlPath).forward(m_request, m_response);
  }

  public void include(String relativeUrlPath) throws ServletException, IOException
  {
    include(relativeUrlPath, true);
  }

  public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException
  {
    // Flushing first puts the page's buffered output ahead of what the included resource writes to
    // the response.
    if (flush)
      m_out.flush();
    m_request.getRequestDispatcher(relativeUrlPath).include(m_request, m_response);
  }

  public void handlePageException(Exception e) throws ServletException, IOException
  {
    handlePageException((Throwable)e);
  }

  /** Forwards to the page's error page with the exception, or passes the exception on. */
  public void handlePageException(Throwable t) throws ServletException, IOException
  {
    // Without an error page, the throwable is rethrown as a type this signature allows; anything
    // else, such as a checked non-IO exception, is wrapped in a ServletException.
    if (null == m_errorPageURL) {
      if (t instanceof IOException)
        throw (IOException)t;
      if (t instanceof ServletException)
        throw (ServletException)t;
      if (t instanceof RuntimeException)
        throw (RuntimeException)t;
      if (t instanceof Error)
        throw (Error)t;
      throw new ServletException(t);
    }
    // Stored under both the JSP and the servlet error attribute names so the error page can read
    // it either way; getException reads the first.
    m_request.setAttribute(EXCEPTION, t);
    m_request.setAttribute("javax.servlet.error.exception", t);
    forward(m_errorPageURL);
  }

  /** JSP 1.2 pages use no expression language. */
  public ExpressionEvaluator getExpressionEvaluator()
  {
    throw new UnsupportedOperationException("no JSP expression language");
  }

  public VariableResolver getVariableResolver()
  {
    throw new UnsupportedOperationException("no JSP expression language");
  }
}
