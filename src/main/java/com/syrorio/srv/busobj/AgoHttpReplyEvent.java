package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.HeaderValue;
import com.syrorio.shr.http.HttpDate;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpInteger;
import com.syrorio.shr.http.HttpSetCookie;
import com.syrorio.shr.http.HttpSetCookieList;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.mime.MimeTypeFormatException;
import com.syrorio.srv.agents.AgentsRsrc;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.HttpdRsrc;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.resources.AgReplyForwardedException;
import com.syrorio.srv.resources.AgWarErrorHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet response implementation backed by a server <code>Reply</code> object.
 */
public class AgoHttpReplyEvent implements AgiHttpServletResponse
{
  private Request      m_request;
  private Reply        m_reply;
  private AgWarErrorHandler m_errorHandler = null;
  private String            m_servletName  = null;

  private AgoServletOutputStream out = null;
  private PrintWriter  pwriter = null;
  private Locale       m_locale = null;
  private boolean      m_forwarded = false;
  /**
   * Once true, the header, status, content-type, content-length and cookie setters return without
   * effect. sendError and sendRedirect set it before they write their own status and body straight
   * to m_reply.
   */
  private boolean      m_locked = false;
  private boolean      m_bufferSizeInfinite = false;
  /**
   * These two flags make getOutputStream and getWriter exclusive: each throws
   * IllegalStateException once the other has been called. reset and resetBuffer never clear them.
   */
  private boolean      getOutputStreamCalled = false;
  private boolean      getWriterCalled = false;
  /**
   * Set only as the last step of sendRedirect; completeContent then leaves the writer and stream
   * untouched.
   */
  private boolean      m_redirected   = false;
  /**
   * Returned by getBufferSize. setBufferSize refuses to change it once the stream has been written
   * to, unless the buffer is infinite.
   */
  private int          m_bufferSize   = 32768;
  /**
   * -1 means the level has not been read yet; agentDebug fetches it from the server on first use.
   */
  private int          m_debugLevel   = -1;

  /**
   * Constructs an event object of this class.
   *
   * @param req IN - This event's request object.
   * @param rep IN - This event's reply object.
   */

  public AgoHttpReplyEvent(final Request req, final Reply rep)
  {
    m_request = req;
    m_reply = rep;
  }

  public AgoHttpReplyEvent(final AgoHttpRequestEvent rqev)
  {
    m_request = rqev.getRequest();
    // Starts from a fresh 200 reply made by the request, not a reply supplied by the caller.
    m_reply = m_request.makeReply(javax.servlet.http.HttpServletResponse.SC_OK);
  }

  /**
   * Flushes the writer and closes the output stream, unless the response was redirected.
   *
   * @exception java.io.IOException
   */
  public void completeContent() throws IOException
  {
    if (agentDebug(4))
      dp("AgoHttpReplyEvent.completeContent() m_redirected=" + m_redirected);

    // After a redirect the body is the message sendRedirect set on the reply, so the writer and
    // stream are not flushed or closed.
    if (m_redirected)
      return;

    // The writer buffers characters ahead of out, so it must be flushed before out is closed or
    // its pending text is lost.
    if(pwriter!=null)
      pwriter.flush();

    if(out!=null)
    {
      out.close();
      // Clearing the field keeps a second call from closing the stream again. isCommitted then
      // reports false, and getOutputStream would build a new stream.
      out = null;
    }
  }

  /**
   *  This method is used for special processing required for implemenations in
   *  which direct subsititution of the reply using <code> useReply(Reply) </code>
   *  is incompatible -- namely, when the event object
   *  can be used elsewhere after the agent has been notified (e.g. ISAPI
   *  implementations).
   *
   *  This method copies data from the <code> InputStream</code> to this object.
   *
   *  @param in IN - <code> InputStream </code> containing data to be used.
   *
   *  @exception IOException Thrown if any issues occur when getting and
   *    writing data to the stream.
   */

  public void useReplyStream(InputStream in) throws IOException
  {
    // Going through getOutputStream marks the stream as chosen, so a later getWriter throws. It
    // also throws here if getWriter was already used.
    if(out==null)
      getOutputStream();

      StreamHelper.copyOut(in, out);
  }

  /**
   *  This method is used internally for the following:
   *
   *  This method swaps the reply associated with this event with a new <code>
   *  Reply</code> object.
   *
   * @param reply IN - <code>Reply</code> to use.
   */

  void useReply(Reply reply) throws IOException
  {
    m_reply = reply;
    // The new reply gets a back-reference to this event, so both sides stay linked after the swap.
    reply.setServletResponse(this);
  }

  /**
   * Returns the reply object associated with this event.
   *
   * @return The <code>Reply</code> object associated with this event.
   */

  public Reply getReply()
  {
    return m_reply;
  }

  public void setLocked(boolean b)
  {
    m_locked = b;
  }

  public boolean getLocked()
  {
    return m_locked;
  }

  public void setForwarded(boolean b)
  {
    m_forwarded = b;
  }

  public boolean getForwarded()
  {
    return m_forwarded;
  }

  protected boolean shouldEmitBody()
  {
    return m_reply.shouldEmitBody();
  }

  protected boolean hasStreamOrWriter()
  {
    return (getOutputStreamCalled || getWriterCalled);
  }

  //====================================================================
  // Servlet API methods
  //====================================================================
  /**
   * Returns the name of the character encoding used in the body of this
   * event.  If no charset has been set on the content type, ISO-8859-1 is
   * assumed.
   *
   * @return The name of the character set encoding, replaced by an
   *         alternative acceptable to the client if needed.
   */
  public String getCharacterEncoding()
  {
    String charSet=null;
    MimeType contentType=m_reply.getContentType();
    if(contentType!=null)
      charSet=contentType.getParameterValue("charset");
    // For example, a content type of "text/html" with no charset gives "ISO-8859-1". That name
    // then goes to the session, which may return a different one.
    if(charSet==null)
      charSet="ISO-8859-1";
    // Now, attempt to use an alternative if the specified charset is not
    // acceptable to the client. Useful for US-ASCII.
    Client client = m_request.getClient();
    return client.getSession().getAcceptableEncodingFor(charSet);
  }

  /**
   * Returns the output stream associated with this event.
   *
   * @return The event's output stream.
   */

  //====================================================================
  public ServletOutputStream getOutputStream() throws IOException
  {
    if (agentDebug(6)) Thread.dumpStack();
    // Throws if getWriter came first, even when out already exists.
    if(getWriterCalled)
      throw new IllegalStateException(AgentsRsrc.getIC().getString(48,getLocale()));
    if(out==null)
    {
      out = new AgoServletOutputStream(this);
      // Same HEAD handling as in getWriter, which tests the method name instead of isHEAD.
      if(m_request.isHEAD())
        out.setNoFlush(true);
    }
    getOutputStreamCalled=true;
    return out;
  }

  protected ServletOutputStream internalGetOutputStream() throws IOException
  {
    // Pending writer text is pushed into out first, so bytes written to the returned stream follow
    // it. Returns null if no stream exists yet.
    if(pwriter!=null)
      pwriter.flush();
    return out;
  }

  void flushWriter()
  {
    if(pwriter!=null)
      pwriter.flush();
  }

  /**
   * Returns the PrintWriter associated with this event.
   *
   * @return The event's PrintWriter.
   */

  //====================================================================
  public PrintWriter getWriter() throws IOException
  {
    if (agentDebug(6)) Thread.dumpStack();
    if(getOutputStreamCalled)
      throw new IllegalStateException(AgentsRsrc.getIC().getString(49,getLocale()));
    if(pwriter==null)
    {
      // The writer is layered on the same stream that getOutputStream would return, so the stream
      // is created first if needed.
      if(out==null)
      {
        out = new AgoServletOutputStream(this);
        if("HEAD".equals(m_request.getMethod())) {
          out.setNoFlush(true); // no need to flush headers on a HEAD request
        }
      }
      // The charset may differ from the declared one, or none may have been declared. The content
      // type is then rewritten so its header names the encoding the writer really uses. With no
      // content type set, nothing is added.
      String charSet = getCharacterEncoding();
      MimeType contentType=m_reply.getContentType();
      if(contentType!=null) {
        if( !charSet.equals(contentType.getParameterValue("charset")) )
          m_reply.setContentType(new MimeType(contentType, "charset", charSet));
      }
      // OutputStreamWriter throws UnsupportedEncodingException, an IOException, if the converted
      // name is not a charset the JVM supports.
      pwriter = new PrintWriter(new OutputStreamWriter(out, StringMisc.getEncodingName(charSet)));
    }
    // Set on every call, so calling getWriter again returns the same writer.
    getWriterCalled = true;
    return pwriter;
  }

  /**
   * Sets the length of the data sent to the client.
   * <p>
   * <b>Note: </b>Response is locked if sendError or sendRedirect was called.
   *
   * @param i IN - Length of data in bytes.
   */
  public void setContentLength(int i)
  {
    if(m_locked)
      return;
    m_reply.setContentLength(i);
  }

  /**
   * Sets the content type header for the event's data.
   * <p>
   * <b>Note: </b>Response is locked if sendError or sendRedirect was called.
   *
   * @param spec IN - MIME content type specifier.
   */
  public void setContentType(String spec)
  {
    if(m_locked)
      return;
    try
    {
      // A malformed spec throws before setContentType, so the previous content type stays.
      MimeType type = new MimeType(spec);
      m_reply.setContentType(type);
    }
    catch(MimeTypeFormatException ex)
    {
      // malformed content types are ignored
    }
  } // end setContentType(String)

  /**
   * Sets the buffer size; fails once data has been written with a different size.
   *
   * @param size
   */
  public void setBufferSize(int size)
  {
    if (agentDebug(2))
        dp("AgoHttpReplyEvent.setBufferSize("+size+") called");

    if (agentDebug(6))
      Thread.dumpStack();

    // Setting the same size is always allowed. A different size is refused only once bytes have
    // been written to a finite buffer.
    if (!m_bufferSizeInfinite && size != m_bufferSize && out != null && out.writtenTo()) {
      throw new IllegalStateException(AgentsRsrc.getIC().buildMessage(53, getLocale(), "setBufferSize", null));
    }
    m_bufferSize = size;
  }

  public int getBufferSize()
  {
    return m_bufferSize;
  }

  /**
   * Discards the buffered body content without touching headers or status.
   */
  public void resetBuffer()
  {
    if (isCommitted()) {
      throw new IllegalStateException(AgentsRsrc.getIC().buildMessage(52, getLocale(), "reset", null));
    }
    m_reply.resetBuffer();
    // out is never null here, because getWriter creates the stream before the writer.
    if (pwriter != null) {
      // set noflush to do the skip 'real flush' after resetbuffer
      out.setNoFlush(true);
      pwriter.flush();
      out.setNoFlush(false);
    }

    // Bytes already in the stream buffer are discarded. Headers and status are kept; reset clears
    // those.
    if(out!=null)
      out.reset();
  }

  /**
   * Discards the buffered body, resets the status and removes the content headers.
   */
  public void reset()
  {
    if (agentDebug(2))
        dp("AgoHttpReplyEvent.reset() called");

    if (agentDebug(6))
      Thread.dumpStack();

    if (isCommitted()) {
      throw new IllegalStateException(AgentsRsrc.getIC().buildMessage(52, getLocale(), "reset", null));
    }
    // Only the status and the content headers are reset. Set-Cookie and all other headers stay.
    resetBuffer();
    // remove header fields
    m_reply.setStatus(HttpServletResponse.SC_OK);
    m_reply.removeHeader("Content-Encoding");
    m_reply.removeHeader("Content-Language");
    m_reply.removeHeader("Content-Length");
    m_reply.removeHeader("Content-Location");
    m_reply.removeHeader("Content-MD5");
    m_reply.removeHeader("Content-Range");
    m_reply.removeHeader("Content-Type");
  }

  /**
   * Is the response data already committed to some destination?
   *
   * @return True if committed, false otherwise.
   */
  public boolean isCommitted()
  {
    // No stream yet means nothing can have been sent.
    if(out==null)
      return false;
    return out.isCommitted();
  }

  /**
   * Forces any content in the buffer to be written to the client.
   *
   *  @throws IOException - Thrown if writing to the output stream fails.
   */

  //====================================================================
  public void flushBuffer() throws IOException
  {
    // Flushing the writer also flushes out beneath it, so out needs no separate call.
    if (pwriter != null) {
      pwriter.flush();
    } else if (out != null) {
      out.flush();
    }
  } // end flushBuffer()

  //====================================================================
  public void setLocale(Locale locale)
  {
    m_locale = locale;
    // A null locale clears Content-Language. getLocale then falls back to the default locale.
    if (locale == null) {
      m_reply.setContentLanguage(null);
    }
    else {
      StringBuffer buf = new StringBuffer();
      String lang = locale.getLanguage();

      if (lang != null)
        buf.append(lang);

      String country = locale.getCountry();

      // Country is appended only if present, giving e.g. "en-US" for English/US and "fr" for a
      // language-only locale.
      if (country != null && country.length() > 0) {
        if (buf.length() > 0)
          buf.append("-");

        buf.append(country);
      }

      String[] langs = new String[1];
      langs[0] = buf.toString();
      m_reply.setContentLanguage(langs);
    }
  }

  /**
   * Obtains the locale used for this event.  If the locale has not already been specified
   * (via <code> setLocale(Locale) </code>, then <code> Locale.getDefault() </code> will be
   * used.
   *
   * @return The locale used for this event.
   */

  //====================================================================
  public Locale getLocale()
  {
    // The default is cached on first use, so later changes to the JVM default do not affect this
    // event.
    if(m_locale==null)
      m_locale=Locale.getDefault();
    return m_locale;
  }

  /**
   * Adds a Set-Cookie header for the given cookie to this response.
   *
   * @param cookie IN - The cookie to send to the client.
   */
  public void addCookie(Cookie cookie)
  {
    if(m_locked) {
      return;
    }
    HttpSetCookie cook = null;
    HttpSetCookieList clist = (HttpSetCookieList)m_reply.getHeaderValue(m_reply.H_SET_COOKIE);
    // The first cookie creates the Set-Cookie list; later cookies are appended to it. The servlet
    // cookie's attributes are copied onto whichever entry was made.
    if(clist==null)
    {
      cook = HttpFactory.makeSetCookie(cookie.getName(),cookie.getValue());
      HttpSetCookie[] cookies = new HttpSetCookie[1];
      cookies[0] = cook;
      clist = HttpFactory.makeSetCookieList(cookies);
      m_reply.setHeaderValue(m_reply.H_SET_COOKIE,clist);
    }
    else
    {
      cook = clist.addSetCookie(cookie.getName(),cookie.getValue());
    }
    cook.setPath(cookie.getPath());
    cook.setDomain(cookie.getDomain());
    cook.setVersion(cookie.getVersion());
    cook.setMaxAge(cookie.getMaxAge());
    cook.setComment(cookie.getComment());
    cook.setSecurity(cookie.getSecure());
  }


  /**
   * Returns a boolean indicating whether the named response header has already
   * been set.
   *
   * @param   name   the header name.
   * @return  <code>true</code> if the named response header has already been
   * set; <code>false</code> otherwise.
   * @see #addHeader(String, String)
   */
  public boolean containsHeader(String name)
  {
    HeaderValue val = m_reply.getHeaderValue(name);
    return (val != null);
  }


  /**
   * This method takes a potential encodable URL and compares against
   * the current request URL.
   *
   * @param urlTest URL to be checked for compatibility
   * @param urlReq Request URL to compare against
   * @return true if urlTest is within the scope of urlReq
   */
  private boolean isEncodeable(URL urlTest, URL urlReq)
  {
    if(!urlTest.getProtocol().equalsIgnoreCase( urlReq.getProtocol() )) {
      return false;
    }
    if(!urlTest.getHost().equalsIgnoreCase( urlReq.getHost() )) {
      return false;
    }
    if( urlTest.getPort() != urlReq.getPort() ) {
      return false;
    }

    return true;
  }

  /**
   * Returns the URL with a session ID embedded.
   * The session ID is embedded only if the client did not send a session
   * cookie and the server supports cookieless sessions.
   *
   * @param urlString IN - The potential URL to be encoded.
   * @return The encoded URL.
   */
  public String encodeURL(String urlString)
  {
    // A null URL is returned as null, not encoded.
    if(urlString==null)
      return null;

    Client client = m_request.getClient();
    // Do not encode if the client does send a cookie containing the session
    // ID and not if servlet engine is not configured for encoding support.
    if(client.hasSessionCookie() ||
       !client.getServer().supportCookielessSessions())
      return urlString;

    // Don't fiddle with internal anchor references.
    if(urlString.startsWith("#"))   
      return urlString;
    URL url;
    URL urlReq = m_request.getURL();
    boolean bIsRelative = false;

    try
    {
      url = new URL(urlString);
    }
    catch(MalformedURLException e)
    {
      // Maybe it wasn't absolute. Try again relative to URL.
      try {
        bIsRelative = true;
        url = new URL( urlReq, urlString );
      } catch (MalformedURLException e2) {
        // Completely malformed, return it unchanged
        return urlString;
      }
    }

    if(!isEncodeable(url,urlReq)) {
      return urlString;
    }

    LookupState ls;
    try
    {
      // A relative string is parsed as given. An absolute one is parsed from its file part, which
      // is the path plus any query.
      if(bIsRelative)
        ls = new LookupState(urlString);
      else
        ls = new LookupState(url.getFile());
    }
    catch(HTTPException e)
    {
      return urlString;
    }

    String remPath = ls.getRemainingPath();
    // With no remaining path there is nowhere to put the session id, so the URL is returned
    // unchanged.
    if(remPath.length()==0)
      return urlString;

    // Construct file name.
    // if urlString is supposed to be a relative name then remove the leading '/'
    // that came from remPath
    StringBuffer path;
    // For example, "b.jsp" whose remaining path is "/b.jsp" becomes "b.jsp" again, so the result
    // stays relative.
    if( bIsRelative && remPath.startsWith("/") && !urlString.startsWith("/") ) {
      path = new StringBuffer( remPath.substring(1) );
    } else {
      path = new StringBuffer( remPath );
    }

    // Save any existing jsessionid path item
    String paramStr = ls.getPathParameters();
    int    idx1 = -1;
    int    idx2 = -1;
    // Only a path parameter list that already holds "jsessionid=" is carried over. Parameters
    // before it and after its ending ';' are kept, and its value is replaced. With
    // "a=1;jsessionid=old;b=2", idx1 is 4 and idx2 is 18, giving "a=1;jsessionid=<id>;b=2".
    if(paramStr != null)
    {
      idx1 = paramStr.indexOf("jsessionid=");
      if(idx1 != -1)
        idx2 = paramStr.indexOf(';', idx1);
    }

    // Add jsessionid to path
    path.append(';');
    if(idx1 > 0)
      path.append( paramStr.substring(0, idx1) );
    path.append("jsessionid=");
    // The session id is escaped so it cannot break the path syntax.
    path.append( AgoHTTPHelper.escape(client.getSession().toString()) );
    if(idx2 > 0) {
      // Only copy over elements that follow 'jsessionid=xxx'
      path.append(paramStr.substring(idx2));
    }

    // Re-add query string if there is one.
    String queryStr = ls.getQueryString();
    if (queryStr != null) {
      path.append('?').append(queryStr);
    }

    String encodedURLString = null;
    // A relative input gives a relative result. An absolute one is resolved against the parsed
    // URL, which keeps its scheme, host and port.
    if( bIsRelative ) {      
      encodedURLString = path.toString();
    } else {
      try {
        URL urlEncoded = new URL( url, path.toString() );
        encodedURLString = urlEncoded.toString();
      } catch (MalformedURLException e) {
          // if there was a url we didn't like, just return it.
          return urlString;
      }
    }
    
    if (agentDebug(4))
      dp("AgoHttpReplyEvent.encodeURL returning " + encodedURLString);
    
    return encodedURLString;
  }

  /**
   * Encodes the specified URL for use in the <code>sendRedirect</code> method.
   *
   * @param   url   the url to be encoded.
   * @return  the encoded URL if encoding is needed; the unchanged URL
   * otherwise.
   */
  public String encodeRedirectURL(String url)
  {
    // Redirect URLs are encoded the same way as ordinary URLs.
    return encodeURL(url);
  }

  public void setErrorHandler(AgWarErrorHandler errorHandler)
  {
    m_errorHandler = errorHandler;
  }

  public void setServletName(String servletName)
  {
    m_servletName = servletName;
  }

  /**
   * <b>Note: </b>Response is locked after this call starts regardless of success or failure.
   * <p>
   * Sends an error response to the client using the specified status code
   * and clears the output buffer.
   *
   * @param status IN - The error status code.
   * @param msg IN - A description of the error (for user interface).
   * @exception IOException Thrown for any I/O error.
   */
  public void sendError(int status, String msg) throws IOException
  {
    if (agentDebug(1)) {
      dp("AgoHttpReplyEvent.sendError(" +
         status + ", " + msg + ") called");
      if (agentDebug(6)) Thread.dumpStack();
    }

    // Once bytes are committed, the status can no longer change, so the call is refused. The lock
    // follows at once, so setters called on this response during the error handler are ignored.
    if (out != null && out.isCommitted()) {
      throw new IllegalStateException(AgentsRsrc.getIC().buildMessage(52, getLocale(), "sendError", null));
    }
    setLocked(true);

    if (m_errorHandler != null)
    {
      try {
        AgiSession session = m_request.getClient().getSession();
        AgiServer server = session.getAgiServer();
        AgoHttpRequestEvent request =
            (AgoHttpRequestEvent)m_request.getServletRequest(server.getServletInvoker(), m_errorHandler.getDBName());
        Locale locale = m_request.getClient().getSession().getLocale();
        m_errorHandler.handleSendError(request, this, m_servletName, status, msg, locale);
      }
      catch (AgReplyForwardedException fex) {
        // The handler forwarded the request to an error page; the default error body below must
        // not replace it.
        return;
      }
      catch (ServletException ex) {
        if(agentDebug(2))
        {
          dp("AgoHttpReplyEvent.sendError(): Invoking the error handler failed: " + ex.getMessage());
          if (agentDebug(6)) {
            ex.printStackTrace();
          }
        }
        // keep going...
      }
    }

    // With noFlush set, the writer flush cannot reach the client. reset then drops whatever the
    // servlet had buffered.
    if(out!=null)
      out.setNoFlush(true);
    if(pwriter!=null)
    {
      pwriter.flush(); // will not flush into out
    }
    if(out!=null)
      out.reset();

    // A content type the servlet already set is kept; otherwise the error page is sent as
    // text/html.
    if (getContentType() == null) {
      m_reply.setContentType(MimeType.TEXT_HTML);
    }

    // Status and body go straight to m_reply, because the lock makes setStatus a no-op here.
    m_reply.setStatus(status);
    HtmlGenerator g=new HtmlGenerator("Error"); // no localization required
    g.append(msg);
    m_reply.setReason(msg);
    m_reply.setStream(g);
  } // end sendError(int,String)

  /**
   * <b>Note: </b>Response is locked after this call starts regardless of success or failure.
   * <p>
   * Sends a servlet error response of the specified status code to the client, cleaning up the response
   * buffer in the process. The err message will be fetched from localized resource bundle.
   *
   * @param status IN - HTTP status code to be reported.
   * @exception IOException Thrown for any I/O error.
   *
   * @see #sendError(int,String)
   * @see HttpdRsrc#getIC
   */
  public void sendError(int status) throws IOException
  {
    // The default message comes from the resource bundle in this response's locale.
    sendError(status,HttpdRsrc.getIC().getString(11, getLocale()));
  }

//====================================================================
/**
 * <b>Note: </b>Response is locked after this call starts regardless of success or failure.
 * <p>
 * Sends a temporary redirect response to client using the specified redirect location URL.  This
 * method can accept relative URLs; the relative URL is converted to an
 * absolute URL before sending the response to the client. If the location is
 * relative without a leading '/' it is interpreted as relative to the current request URL.
 * If the location is relative with a leading '/' it is interpreted as
 * relative to the protocol, host and port of the current request URL.
 *
 * @param location IN - URL to be redirected to.
 * @throws IllegalArgumentException - Thrown if url is null or is in an invalid format.
 * @exception IOException Thrown for any I/O error.
 */
  public void sendRedirect(String location) throws IOException
  {
    if (agentDebug(1))
      dp("AgoHttpReplyEvent.sendRedirect(" + location + ") called");

    if (agentDebug(6)) Thread.dumpStack();

    if (location == null) {
      throw new IllegalArgumentException(AgentsRsrc.getIC().buildMessage(70, getLocale(), null, null));
    }

    if (out != null && out.isCommitted()) {
      throw new IllegalStateException(AgentsRsrc.getIC().buildMessage(52, getLocale(), "sendRedirect", null));
    }
    setLocked(true);

    URL url = null;

    try
    {
      URL requestURL = m_request.getURL();

      if (location.charAt(0) == '/')
        url = new URL(requestURL.getProtocol(), requestURL.getHost(), requestURL.getPort(), location);
        else
        {
          try { // 1st, maybe it is a valid absolute url.
            url = new URL(location);
          }
          catch (Exception ex1) { // otherwise resolve it relative to the request URL.
            url = new URL(requestURL, location);
          }
      }
    }
    catch (Exception ex2)
    {
      throw new IllegalArgumentException(AgentsRsrc.getIC().buildMessage(71, getLocale(), location, null));
    }

    // The 302 status is written to the reply directly, since the lock would turn setStatus into a
    // no-op.
    m_reply.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
    m_reply.setLocation(url.toString());

    // As in sendError, buffered body content is dropped without reaching the client before the
    // redirect message becomes the content.
    if(out!=null)
      out.setNoFlush(true);
    if(pwriter!=null)
    {
      pwriter.flush(); // will not flush into out
    }
    if(out!=null)
      out.reset();

    String msg=HttpdRsrc.getIC().buildMessage(51,getLocale(),location,null);
    if (getContentType() == null) {
      m_reply.setContentType(MimeType.TEXT_HTML);
    }
    m_reply.setContent(msg);

    // Set only after every step above succeeds; a failed redirect leaves completeContent working
    // normally.
    m_redirected = true;
  } // end sendRedirect(String)


  public void setDateHeader(String name,long date)
  {
    if(m_locked)
      return;
    // Stored as an HttpDate, so getDateHeader can read the value back.
    HttpDate hDate = HttpFactory.makeDate(date);
    m_reply.setHeaderValue(name,hDate);
  }


  /**
   * Sets a response header with the given name and value.
   * If the header had already been set, the new value overwrites the previous one.
   *  The <code>containsHeader</code> method can be used to test for the presence of a header
   * before setting its value.
   *
   * @param name IN - The header name.
   * @param val IN - The header value.
   * @see #containsHeader(String)
   */
  public void setHeader(String name, String val)
  {
    if(m_locked)
      return;
    m_reply.setValue(name,val);
  }
  /**
   * Adds a response header with the given name and value.
   *
   * @param headername IN - the name of the new header
   * @param value IN - the value of the header
   */
  public void addHeader(String headername, String value)
  {
    if(m_locked)
      return;
    m_reply.addValue(headername,value);
  }

  /**
   * Adds a response header with the given name and date value.
   *
   * @param headername IN - the name of the new header
   * @param date IN - the new date value of the header
   *  @see #setDateHeader(String, long)
   */
  public void addDateHeader(String headername, long date)
  {
    if(m_locked)
      return;
    HttpDate hDate = HttpFactory.makeDate(date);
    m_reply.addHeaderValue(headername,hDate);
  }

  /**
   * Adds a response header with the given name and integer value.
   *
   * @param headername IN - the name of the new header
   * @param value IN - the new int value of the header
   */
  public void addIntHeader(String headername, int value)
  {
    if(m_locked)
      return;
    HttpInteger hInt = HttpFactory.makeInteger(value);
    m_reply.addHeaderValue(headername,hInt);
  }

  /**
   * Sets a response header with the given name and integer value.  If the header had already
   * been set, the new value overwrites the previous one.
   *
   * @param name IN - The header name.
   * @param val IN - The header value.
   */
  public void setIntHeader(String name, int val)
  {
    if(m_locked)
      return;
    HttpInteger hInt = HttpFactory.makeInteger(val);
    m_reply.setHeaderValue(name,hInt);
  }

//====================================================================
  /**
   * This method sets the status code for this response. This method is
   * used to set the return status code when there is no error
   * (for example, for the status codes <code>SC_OK</code> or
   * <code>SC_MOVED_TEMPORARILY</code>). If there is an error,
   * and the caller wishes to invoke an error-page defined in the web
   * application, the <code>sendError</code> method should be used instead.
   *
   * @param i IN - Status code of this event.
   *
   * @see #setStatus(int, String)
   */
  public void setStatus(final int i)
  {
    if(m_locked)
      return;
    m_reply.setStatus(i);
  }

  public String encodeRedirectUrl(String url)
  {
    return encodeRedirectURL(url);
  }

  public void setHeaderValue(int idx, HeaderValue val)
  {
    if(m_locked)
      return;
    m_reply.setHeaderValue(idx, val);
  }

  public String encodeUrl(String url)
  {
    return encodeURL(url);
  }

  public void setStatus(final int i, final String reason)
  {
    // The reason text is ignored; only the code is stored, and the lock applies.
    setStatus(i);
  }

/**
 * Returns the value of the response body Content-Length header.
 *
 * @return The value of the Content-Length header, or -1 if no length has been set.
 *
 */
  public int getContentLength()
  {
    return m_reply.getContentLength();
  }

/**
 * Returns the MIME body Content-Type header value.
 *
 * @return The MIME Content-Type value of the response body.
 */
  public String getContentType()
  {
    MimeType ct = m_reply.getContentType();
    return (ct == null) ? null : ct.toString();
  }

/**
 * Returns the value of the name response header field interpreted as a date.
 *
 * @param name IN - The name of a HTTP Date header.
 *
 * @return The date of the specified response header, or -1 if the header is not set.
 *
 * @exception IllegalArgumentException Thrown if the specified header wasn't a Date header.
 */
  public long getDateHeader(String name)
  {
    HeaderValue val = m_reply.getHeaderValue(name);
    if(val==null)
      return -1;
    if(!(val instanceof HttpDate))
      throw new IllegalArgumentException(AgentsRsrc.getIC().buildMessage(55,getLocale(),name,null));
    HttpDate date = (HttpDate) val;
    // Unboxing the Long returns the stored time value; the header is known to be an HttpDate here.
    Long dval = (Long) date.getValue();
    return dval;
  }
/**
 * Returns the value for the specified response header field.
 *
 * @param name IN - The name of the response header field.
 *
 * @return The value of the response header field as a String, or null if the header is not set.
 */
  public String getHeader(String name)
  {
    HeaderValue val=m_reply.getHeaderValue(name);
    if(val==null)
      return null;
    return val.toExternalForm();
  }
/**
 * Returns the value for the specified response header field as an integer.
 *
 * @param name IN - The name of the response header field.
 *
 * @return The value of the response header field as a int, or -1 if the header is not set.
 *
 * @exception NumberFormatException Thrown if the specified header couldn't be converted to an int value.
 */
  public int getIntHeader(String name)
  {
    HeaderValue val=m_reply.getHeaderValue(name);
    if(val==null)
      return -1;
    if(!(val instanceof HttpInteger))
      throw new NumberFormatException(AgentsRsrc.getIC().buildMessage(56,getLocale(),name,null));
    HttpInteger intVal = (HttpInteger) val;
    Integer ival = (Integer)intVal.getValue();
    return ival;
  }

  /**
   * Returns the HTTP status of this event.
   *
   * @return The status of the specified response.
   */

  public int getStatus()
  {
    return m_reply.getStatus();
  }

/**
 * Returns the names of the header fields in this response.
 *
 * @return An enumerator of response header names.
 */
  public Enumeration getHeaderNames()
  {
    return new PvHttpHeaderNameEnumeration(m_reply.enumerateHeaderDescriptions());
  }

  /**
   * This is not part of the servlets API.
   */

  public void setBufferSizeInfinite(boolean b)
  {
    if (agentDebug(2))
        dp("AgoHttpReplyEvent.setBufferSizeInfinite("+b+") called");
    if (agentDebug(6))
      Thread.dumpStack();

    if (b != m_bufferSizeInfinite && out != null && out.writtenTo()) {
      throw new IllegalStateException(AgentsRsrc.getIC().buildMessage(53, getLocale(), "setBufferSizeInfinite", null));
    }
    m_bufferSizeInfinite = b;
  }
  public boolean getBufferSizeInfinite() {
    return m_bufferSizeInfinite;
  }

  public static AgoHttpReplyEvent getReplyEvent(final ServletResponse response) {
    AgoHttpReplyEvent replyEvent = null;

    // A response that is neither this event nor a wrapper gives IllegalArgumentException. A
    // wrapper chain that ends in a non-wrapper other than this class throws ClassCastException
    // inside the loop.
    if (response instanceof AgoHttpReplyEvent) {
      replyEvent = (AgoHttpReplyEvent) response;
    }
    else if (response instanceof ServletResponseWrapper) {
      // unwrap until the underlying reply event is reached
      ServletResponse tempResponse =
          (ServletResponse) ((ServletResponseWrapper) response).getResponse();
      while (!(tempResponse instanceof AgoHttpReplyEvent)) {
        tempResponse =
            (ServletResponse) ((ServletResponseWrapper) tempResponse).getResponse();
      }
      replyEvent = (AgoHttpReplyEvent) tempResponse;
    }
    else {
      throw new IllegalArgumentException();
    }

    return replyEvent;
  }

  public boolean agentDebug(final int level)
  {
    // The level is read once and cached. Only a server level of -1 would make it be fetched again
    // on every call.
    if (m_debugLevel == -1) /* -1 == 0xffffffff */
      m_debugLevel = m_request.getClient().getServer().getAgentDebug();

    // A configured level n turns on every check at level n or below; level 6 also dumps stack
    // traces.
    return (m_debugLevel >= level);
  }

  public void dp(final String s)
  {
    // Debug output goes to standard output, not to a server log.
    System.out.println(s);
  }
}
