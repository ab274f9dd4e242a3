/*
 * Presents a server-side Request as a servlet HttpServletRequest, passing headers, URL parts,
 * cookies, SSL data and sessions through to the wrapped Request and its Client. Include and
 * forward calls can run on other threads, so each thread keeps its own AgoHttpRequestContext in a
 * ThreadLocal, and the first non-null context is kept as the initial one for threads that never
 * set their own. Parameters live in a per-context stack of ParameterHolder objects. The bottom
 * holder comes from the query string, setQueryParameters pushes overrides, popQueryParameters
 * removes them, and a POST form body is parsed once and merged into every level. Attribute names
 * with the javax.servlet include or error prefix go to per-context maps instead of the Request,
 * and setRequestContext must run before parameters are first read or an IllegalStateException
 * follows.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoEmptyEnumeration;
import com.syrorio.rt.util.AgoIteratorEnumeration;
import com.syrorio.rt.util.AgoLocaleEnumeration;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.AgoStringArrayEnumeration;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.AgoServletException;
import com.syrorio.shr.http.HeaderDescription;
import com.syrorio.shr.http.HeaderValue;
import com.syrorio.shr.http.HttpAcceptLanguage;
import com.syrorio.shr.http.HttpCookie;
import com.syrorio.shr.http.HttpCookieList;
import com.syrorio.shr.http.HttpDate;
import com.syrorio.shr.http.HttpInteger;
import com.syrorio.shr.http.HttpString;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.page.AgoPageWrapperException;
import com.syrorio.shr.page.AgpPage;
import com.syrorio.srv.agents.AgentsRsrc;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.cl.AgoBaseClassLoader;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.ParameterHolder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.SilverSession;
import com.syrorio.srv.page.AgpPageManager;
import com.syrorio.srv.resources.AgDynamicPageResource;
import com.syrorio.srv.resources.AgWarListenerManager;
import com.syrorio.srv.security.AgPrincipal;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.AnonUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

public class AgoHttpRequestEvent
  extends AgoBusinessObjectEvent
  implements AgiHttpServletRequest
{
  /**
   * The wrapped server request. Nearly every servlet accessor reads from it, and plain attributes,
   * including the SSL ones set by the constructor, are stored on it, so they are shared by every
   * context using this event.
   */
  private Request request = null;
  // The InputStream for this request.  Only valid if getInputStream
  // has been called and getReader has not been called.
  private ServletInputStream m_is = null;
  /**
   * Becomes true only when the first non-null context is stored. After that, setRequestContext no
   * longer changes m_initialRequestContext, and getParameterHolderStack may clone the initial
   * context for threads without one.
   */
  private boolean m_contextSet = false;
  // The context is maintained in the thread local variable.  But since the
  // request is copied from page to page, we need to store the initial
  // context elsewhere since other/new threads won't set the thread local var.
  private AgoHttpRequestContext m_initialRequestContext = null;
  /**
   * getInputStream refuses to run once this is set, keeping the reader and the raw stream from
   * both consuming the body.
   */
  private boolean m_getReaderCalled = false;
  /**
   * Set only after getInputStream opens the body successfully. getReader refuses to run while it
   * is set.
   */
  private boolean m_getInputStreamCalled = false;
  /**
   * Encoding handed to every ParameterHolder created later, set by setUrlEncoding or
   * setCharacterEncoding. getCharacterEncoding does not read it; that method reports the content
   * type's charset.
   */
  private String m_characterEncoding = null;
  /**
   * Cached servlet path. The matching Set flag tells a cached null apart from a value not yet
   * computed.
   */
  private String m_servletPath = null;
  private boolean m_servletPathSet = false;
  /**
   * Cached path info, with null meaning no path info. It is valid only while m_pathInfoSet is
   * true.
   */
  private String m_pathInfo = null;
  private boolean m_pathInfoSet = false;
  /**
   * Set once a form body has been merged into the parameter stacks. It is per event, not per
   * context, and the copy constructor carries it over so a delegated event does not read the body
   * again.
   */
  private boolean m_processedInputStream = false;
  // Roles the user can authenticate into for a servlet
  private String [] m_roleRefs = null;
  // Used for war files which don't contain security-role-ref elements
  // in the web.xml.  This list is derived from a list of security-role
  // elements.
  private List m_globalRoleRefs = null;

  /**
   * Each thread that calls setRequestContext sees only its own context here. The copy constructor
   * shares this same ThreadLocal object, so a copied event sees the contexts already set per
   * thread.
   */
  private ThreadLocal m_requestContext = new ThreadLocal();

  /**
   * Attribute names starting with this prefix are kept in the current context's include map, not
   * on the Request.
   */
  private static final String INCLUDE_ATTRIBUTE_PREFIX = "javax.servlet.include";
  /**
   * Attribute names starting with this prefix are kept in the current context's error map, not on
   * the Request.
   */
  private static final String ERROR_ATTRIBUTE_PREFIX = "javax.servlet.error";

  // Copies the input stream and context state of an existing request event.
  public AgoHttpRequestEvent(Object source, String db, Request req,
    AgoHttpRequestEvent oldreq)
  {
    // Runs the normal constructor first, which also republishes the SSL attributes, before the old
    // event's body and context state is copied over.
    this(source, db, req);

    // The body stream and its read flags are shared so the delegated event does not read the body
    // a second time. The servlet path, path info, encoding and global role refs are not copied and
    // start out unset.
    m_is = oldreq.m_is;
    m_getReaderCalled = oldreq.m_getReaderCalled;
    m_getInputStreamCalled = oldreq.m_getInputStreamCalled;
    m_processedInputStream = oldreq.m_processedInputStream;
    m_requestContext = oldreq.m_requestContext;
    m_initialRequestContext = oldreq.m_initialRequestContext;
    m_contextSet = oldreq.m_contextSet;
    m_roleRefs = oldreq.m_roleRefs;
  }

  public AgoHttpRequestEvent(Object source, String db, Request req)
  {
    // The session handed to the superclass is the client's SilverSession, not a per-application
    // HttpSession.
    super(source, db, req.getClient().getSession());

    request = req;

    // Expose the SSL attributes of the client connection as request attributes
    Client client = req.getClient();
    // Each SSL attribute is published only when the client reports a value. A cipher-suite level
    // of -1 means no key size is exposed.
    X509Certificate[] certs = client.getUserCertX509Chain();
    String cipherSuiteName = client.getCipherSuiteName();
    int encLevel = client.getCipherSuiteEncLevel();

    if (certs != null) {
        // The certificate chain is stored under both attribute names, so either name finds the
        // same array.
        request.setAttribute("javax.net.ssl.peer_certificates", certs);
        request.setAttribute("javax.servlet.request.X509Certificate", certs);
    }

    if (cipherSuiteName != null) {
        request.setAttribute("javax.net.ssl.cipher_suite", cipherSuiteName);
        request.setAttribute("javax.servlet.request.cipher-suite", cipherSuiteName);
        request.setAttribute("javax.servlet.request.cipher_suite", cipherSuiteName);
    }

    if (encLevel != -1) {
        // One boxed value is shared by both key-size attribute names.
        Integer level = new Integer(encLevel);
        request.setAttribute("javax.servlet.request.key-size", level);
        request.setAttribute("javax.servlet.request.key_size", level);
    }
  }

  public void setUrlEncoding(String encoding)
  {
    // Only ParameterHolder objects created after this call use the encoding. Parameters that were
    // already parsed keep what they had.
    m_characterEncoding = encoding;
  }

  public byte[] getFileContent(String parm)
  {
    // Passes true so that a multipart/form-data POST body is parsed too. Plain parameter reads
    // pass false, and in that case a multipart body is skipped without setting
    // m_processedInputStream, so a later file read can still parse it.
    prepareQueryParameters(true);
    // Reads the top of the current thread's stack, which holds the most recently pushed
    // parameters.
    ParameterHolder holder = getCurrentParameterHolder(null);
    return holder == null ? null : holder.getFileContent(parm);
  }

  public String getFileContentType(String parm)
  {
    prepareQueryParameters(true);
    ParameterHolder holder = getCurrentParameterHolder(null);
    return holder == null ? null : holder.getFileContentType(parm);
  }

  public Object getParameterAsObject(String parm)
  {
    prepareQueryParameters(true);
    ParameterHolder holder = getCurrentParameterHolder(null);
    return holder == null ? null : holder.getValueAsObject(parm);
  }

  public static String getExtensionFromURL(String url)
    throws AgoUnrecoverableSystemException
  {
    // Fails instead of returning null when the URL gives no extension.
    String ext = AgoURLHelper.getExtension(url);
    if (ext == null)
      throw new AgoUnrecoverableSystemException(null,
        AgentsRsrc.getIC(),
        27, null, null);
    return ext;
  }

  public static String getContentTypeFromExtension(String ext)
    throws AgoUnrecoverableSystemException
  {
    // A missing content type for the extension is reported as an exception, never as null.
    String mimeType = AgoURLHelper.getContentTypeFromExtension(ext);
    if (mimeType == null)
      throw new AgoUnrecoverableSystemException(null,
        AgentsRsrc.getIC(),
        27, null, null);
    return mimeType;
  }

  public static Hashtable decodeURLEncodedForm(String query)
  {
    Hashtable queryTerms = null;
    // The query text is turned into a stream because AgoURLDecoder parses from an InputStream.
    InputStream in = new StringBufferInputStream(query);
    try {
      AgoURLDecoder decoder = new AgoURLDecoder(in);
      if (decoder != null) {
        decoder.parse();
        queryTerms = decoder.getValues();
      }
    }
    catch (URLDecoderException x) {
      // Decode or read failures give null instead of an exception, so callers must test the result
      // for null.
      return null;
    }
    catch(IOException x) {
      return null;
    }
    finally {
      // The stream is closed on every path, and a failure while closing is ignored.
      try { if (in != null) in.close(); }
      catch (IOException x) { }
    }

    return queryTerms;
  }

  public Client getClient() { return request.getClient(); }

  public URL getURL() { return request.getURL(); }

  public void setSource(Object source)
  {
    // void.class marks a source that is not set yet. Once a real source is stored, later calls
    // leave it unchanged.
    if (this.source == void.class)
      this.source = source;
  }

  public Request getRequest() { return request; }

  public void setRequestContext(ServletContext context)
  {
    // Each call wraps the servlet context in a new AgoHttpRequestContext, so earlier per-context
    // attributes and parameter stacks are not carried over.
    setRequestContext(new AgoHttpRequestContext(context));
  }

  // Synchronized because the first non-null context becomes the initial
  // context, and cloneInitialContext() can be called from a different
  // thread while it is being set.
  synchronized void setRequestContext(AgoHttpRequestContext requestContext)
  {
       // The current thread's context is replaced on every call, including with null.
       m_requestContext.set(requestContext);

      // Request should only have one valid context prior to the delegation
      if (!m_contextSet) {
       // Until a non-null context arrives the initial context keeps being overwritten. For
       // example, a call with null followed by a call with context A leaves A as the initial
       // context and sets m_contextSet.
       m_initialRequestContext = requestContext;
       if (requestContext != null) m_contextSet = true;
     }
  }

  // Synchronized because the request can be shared by include/forward
  // calls, and m_initialRequestContext can be read while
  // setRequestContext(AgoHttpRequestContext) sets it.
  synchronized AgoHttpRequestContext getRequestContext(boolean returnalways)
  {
       // The ThreadLocal is read first. Only when returnalways is true does a thread with no
       // context of its own fall back to the initial context.
       AgoHttpRequestContext context = (AgoHttpRequestContext)m_requestContext.get();
       if (context == null && returnalways) context = m_initialRequestContext;
       return context;
  }

     private Object getErrorAttribute(String name)
     {
       // getErrorAttrubutes never returns null, so the lookup needs no null check and yields null
       // for unknown names.
       return this.getErrorAttrubutes().get(name);
     }

     /**
    * @param attrName  is name of the attribute, starting with javax.servlet.include
   * @return the value associated with the attribute, or
   * null if no attribute of the given name exists
   */
     private Object getIncludedAttribute(String attrName)
     {
          // Reads from the current or initial context's include map. An absent map acts as empty.
          return  this.getIncludeAttributes().get(attrName);
     }

  private HashMap getErrorAttrubutes()
  {
      HashMap errorAttr = null;

      // Falls back to the initial context, so a thread that never set a context still sees the
      // error attributes stored there.
      AgoHttpRequestContext requestContext = getRequestContext(true);

      if (requestContext != null)
      {
           errorAttr = requestContext.getErrorAttributes();
      }

      // The empty map returned when nothing is stored is not attached to any context, so it only
      // serves reads.
      return errorAttr == null ? new HashMap() : errorAttr;
  }

     private HashMap getIncludeAttributes()
     {
         HashMap lAttributes = null;

         // Uses the same fallback to the initial context as the error-attribute lookup.
         AgoHttpRequestContext requestContext = getRequestContext(true);

         if (requestContext != null)
         {
               lAttributes = requestContext.getIncludeAttributes();
         }

         // An absent include map gives a detached empty map, so callers can test isEmpty without a
         // null check.
         return lAttributes == null ? new HashMap() : lAttributes;
     }

  AgoHttpRequestContext cloneInitialContext()
  {
    // m_contextSet should always be set to true prior to this
    // method ever being called.  If not, that's an error...
    if (m_initialRequestContext == null)
      throw new IllegalStateException(AgentsRsrc.getIC().
        buildMessage(8, getLocale(), null, null));
    // The clone shares the initial context's servlet context, and AgoRequestContextHelper copies
    // the rest of its state into it.
    AgoHttpRequestContext context =
      new AgoHttpRequestContext(m_initialRequestContext.getServletContext());
    AgoRequestContextHelper.cloneAgoRequestContext(m_initialRequestContext, context);
    return context;
  }

  // Synchronized because the request can be shared by include/forward
  // calls, and m_initialRequestContext can be cloned while
  // setRequestContext(AgoHttpRequestContext) sets it.
  private synchronized ArrayList getParameterHolderStack(boolean create)
  {
       // Reads the ThreadLocal directly with no fallback to the initial context, so a thread
       // without its own context gets a cloned context when create is true.
       AgoHttpRequestContext context = (AgoHttpRequestContext)m_requestContext.get();
    ArrayList parameterHolderStack = null;

    if (context == null) {
      // Without create, a thread with no context gets null, and callers treat that as no
      // parameters.
      if (!create) return null;
      if (!m_contextSet) throw new IllegalStateException(AgentsRsrc.getIC().
        buildMessage(8, getLocale(), null, null));
      // Cloning then storing gives this thread its own context. setRequestContext reenters the
      // same monitor, and because m_contextSet is already true the initial context is not
      // replaced.
      context = cloneInitialContext();
      setRequestContext(context);
    }

    parameterHolderStack = context.getParameterHolderStack();
    // The stack is built lazily, the first time a thread needs it.
    if (parameterHolderStack == null && create) {
       parameterHolderStack = new ArrayList();
       context.setParameterHolderStack(parameterHolderStack);

       // If another context using this request has added to the stack,
       // just use that as the initial list for the current context.
       ArrayList initialParameterHolderStack =
               m_initialRequestContext.getParameterHolderStack();
       // Another context already seeded the initial stack, so its entries are copied in order. The
       // list is new but the ParameterHolder objects are the same instances, so later merges into
       // them are seen by both contexts.
       if (initialParameterHolderStack != null &&
                 initialParameterHolderStack.size() > 0) {
         for (int i = 0; i < initialParameterHolderStack.size(); i++)
          parameterHolderStack.add(i, initialParameterHolderStack.get(i));
       }
       // Initialize this thread's stack to contain the original request
       // parameters; on top of these will be stacked any modified parameters.
       else {
         // Nobody has seeded a stack yet, so this one starts from the parsed query string.
         ParameterHolder origParams = getOriginalParameters();
         parameterHolderStack.add(origParams);
         // When this thread uses a cloned context, the initial context also gets a list holding
         // the same original holder, so contexts cloned later copy it instead of parsing the query
         // again.
         if (!context.equals(m_initialRequestContext)) {
           initialParameterHolderStack = new ArrayList();
           initialParameterHolderStack.add(origParams);
           m_initialRequestContext.setParameterHolderStack(initialParameterHolderStack);
         }
       }
    }
    return parameterHolderStack;
  }

  // This method is synchronized because it can be called from separate
  // threads, namely any request delegations that occur via include or
  // forward, and we want to get context from only a single thread.
  private synchronized ServletContext getServletContext()
  {
    // The initial context serves as a fallback, so a thread that never set a context still finds
    // the servlet context.
    AgoHttpRequestContext requestContext = getRequestContext(true);
    if (requestContext != null && requestContext.getServletContext() != null)
      return requestContext.getServletContext();
    return null;
  }

  public URL getDatabaseURL()
  {
    String urlstr = null;
    // The database name becomes the single path segment of the resulting URL.
    String dbn = getDatabase().getName();
    URL url = null;
    try
    {
      String protocol = request.getClient().getProtocol();
      urlstr = protocol+"://";
      urlstr = urlstr + getServerName();
      int pn = getServerPort();

      //
      // Don't include port number in URL if on default port.
      //

      if (pn > 0 && (((protocol.equalsIgnoreCase("http")) && (pn != 80)) ||
          ((protocol.equalsIgnoreCase("https")) && (pn != 443))))
      {
        urlstr = urlstr + ":" + pn;
      }

      urlstr = urlstr + "/" + dbn;

      url = new URL(urlstr);
      return url;
    }
    catch (Exception e) // guard against null pointer exceptions
    {
      // Any failure, such as a missing host, a non-numeric port or a malformed URL, falls back to
      // the database's own URL.
      return getDatabase().getURL();
    }
  }

  public Object getAttribute(String name)
  {
    Object oldobj = null;

         // Include- and error-prefixed names are read from the per-context maps, falling back to
         // the initial context. Other names are read from the Request.
         if (name.startsWith(INCLUDE_ATTRIBUTE_PREFIX))
          {
               oldobj = getIncludedAttribute(name);
          }
         else if (name.startsWith(ERROR_ATTRIBUTE_PREFIX))
          {
              oldobj = getErrorAttribute(name);
          }
         else
         {
            oldobj = request.getAttribute(name);
            // AgoBaseClassLoader.checkLoader may return a different object for the stored one. In
            // that case the new object replaces the old on the Request, so later reads get it
            // directly.
            Object newobj = AgoBaseClassLoader.checkLoader(name,oldobj);
            if (newobj != oldobj)
            {
                request.setAttribute(name,newobj);
                return newobj;
            }
         }

         return oldobj;
       }

       public void setAttribute(String name, Object value)
       {
         if (name == null)
           throw new IllegalArgumentException();

         if (name.startsWith(INCLUDE_ATTRIBUTE_PREFIX))
         {
            // No fallback here, so a thread that has not set its own context cannot write include
            // attributes and gets an IllegalStateException.
            AgoHttpRequestContext context = getRequestContext(false);
            
            if (context == null)
              throw new IllegalStateException();
           
            HashMap attributes = context.getIncludeAttributes();
            
           if (attributes == null)
            {
              // The map is created lazily and stored on the context, so later reads through
              // getIncludeAttributes find it.
              attributes = new HashMap();
              context.setIncludeAttributes(attributes);
            }
           
              attributes.put(name, value);
              return;
         }
         else if (name.startsWith(ERROR_ATTRIBUTE_PREFIX))
          {
            // Error attributes follow the same rule: only a thread with its own context may write
            // them.
            AgoHttpRequestContext context = getRequestContext(false);
            if (context == null)
             throw new IllegalStateException();
          
            HashMap attributes = context.getErrorAttributes();
               
            if (attributes == null)
            {
              attributes = new HashMap();
              context.setErrorAttributes(attributes);
            }
          
            attributes.put(name, value);
            return;
          }
         else
         {
                 // Plain attributes live on the shared Request, so every context using this event
                 // sees them.
                 request.setAttribute(name, value);
         }
       }

       public Enumeration getAttributeNames()
       {
          // When both per-context maps are empty, the Request's own enumeration is returned
          // unchanged.
          HashMap includeAttr = getIncludeAttributes();
          HashMap errorAttr = getErrorAttrubutes();
         if (includeAttr.isEmpty() && errorAttr.isEmpty())
          {
                   return request.getAttributeNames();
            }

         // Merges Request names with include and error names. A prefixed name stored on the
         // Request with setAttributeForce can appear twice.
         Enumeration oldAttrNames = request.getAttributeNames();

         ArrayList al = new ArrayList();

         while (oldAttrNames.hasMoreElements())
          {
             al.add(oldAttrNames.nextElement());
          }

         Iterator it = null;
         if (!includeAttr.isEmpty())
           {
               it = includeAttr.keySet().iterator();
               while(it.hasNext())
               {
            al.add(it.next());
             }
           }

         if (!errorAttr.isEmpty())
         {
            it = errorAttr.keySet().iterator();
            while (it.hasNext())
            {
                 al.add(it.next());
            }
         }

         Enumeration newAttrNames = new AgoIteratorEnumeration(al.iterator());
         return newAttrNames;
       }

       public void removeAttribute(String name)
       {
         if (name == null)
          return;

           if(name.startsWith(INCLUDE_ATTRIBUTE_PREFIX))
         {
            // Uses only the current thread's context. With no context or no map, removal silently
            // does nothing.
            AgoHttpRequestContext context = getRequestContext(false);
            if (context != null)
            {
             HashMap attributes = context.getIncludeAttributes();
             
             if (attributes != null)
              {
                attributes.remove(name);
                return;
              }
            }
         }
           else if (name.startsWith(ERROR_ATTRIBUTE_PREFIX))
           {
             AgoHttpRequestContext context = getRequestContext(false);
             if (context != null)
             {
                HashMap attributes = context.getErrorAttributes();
                 
                if (attributes != null)
                 {
                  attributes.remove(name);
                  return;
                 }
             }
           }
           else
             request.removeAttribute(name);
       }

       public Locale getLocale()
       {
         // Picks the language with the highest quality. Ties keep the earlier entry because of the
         // strict comparison, so en;q=0.8, fr;q=0.9, de;q=0.9 selects fr. With no Accept-Language
         // header the JVM default locale is used.
         HttpAcceptLanguage[] langs = request.getAcceptLanguage();

         if (langs != null) {
           double qvalue = -1.0;
           int index = -1;
           for (int i = 0; i < langs.length; i++) {
            if ( langs[i] != null )
               if (langs[i].getQuality() > qvalue) {
                  qvalue = langs[i].getQuality();
                  index = i;
               }
           }
           return AGC.dialectToLocale(langs[index].getLanguage());
         }
         else
           return Locale.getDefault();
       }

       public Enumeration getLocales()
       {
         HttpAcceptLanguage[] langs = request.getAcceptLanguage();

         if (langs == null) {
           Locale[] defLocale = new Locale[1];
           defLocale[0] = Locale.getDefault();
           return new AgoLocaleEnumeration(defLocale);
         }

         // Keeps header order, not quality order, and converts each entry with
         // AGC.dialectToLocale.
         Locale[] locales = new Locale[langs.length];

         for (int i = 0; i < langs.length; i++)
            locales[i] = AGC.dialectToLocale(langs[i].getLanguage());

         return new AgoLocaleEnumeration(locales);
       }

       public String getCharacterEncoding()
       {
         // The encoding is the charset parameter of the content type
         MimeType contentType =  request.getContentType();

         if (contentType != null)
           return contentType.getParameterValue("charset");

         return null;
       }

       public int getContentLength() { return request.getContentLength(); }

       public String getContentType()
       {
         MimeType ct = request.getContentType();
         return ct == null ? null : ct.toString();
       }

       public ServletInputStream getInputStream()
       throws IOException
       {
         // The reader and the raw stream exclude each other, so a stream request after getReader
         // is refused.
         if (m_getReaderCalled)
           throw new IllegalStateException(AgentsRsrc.getIC().
             getString(50, getLocale()));
         // return our prefetch m_is object
         if (m_is != null)
           return m_is;
         // Opened once and cached in m_is. On IOException the error is logged and rethrown, and
         // m_getInputStreamCalled stays unset.
         try {
           // The client is told to continue before the body stream is wrapped.
           request.getClient().sendContinue(request);
           m_is = new AgoServletInputStream(request.getInputStream());
         }
         catch(IOException ex) {
           Client client = request.getClient();
           client.getServer().errlog(client, ex.toString());
           throw ex;
         }
         // The flag is set only after a successful open, so a failed open leaves getReader still
         // usable.
         m_getInputStreamCalled = true;
         return m_is;
       }

       /**
        * Takes the last element as the top of the stack. The stack must not be empty; a freshly
        * built stack starts with one holder, but popping it away makes get(-1) throw.
        */
       private ParameterHolder getCurrentParameterHolder(ArrayList parameterHolderStack)
       {
         if (parameterHolderStack == null)
           parameterHolderStack = getParameterHolderStack(false);
         if (parameterHolderStack == null)
           return null;
         int index = parameterHolderStack.size();
         return (ParameterHolder) parameterHolderStack.get(index-1);
       }

       public String getParameter(String name)
       {
         // Passing false means a multipart body is not parsed for ordinary parameter lookups.
         prepareQueryParameters(false);
         ParameterHolder holder = getCurrentParameterHolder(null);
         return holder == null ? null : holder.getValue(name);
       }

       public Enumeration getParameterNames()
       {
         prepareQueryParameters(false);
         ParameterHolder holder = getCurrentParameterHolder(null);
         // Never returns null: a missing holder or key set becomes an empty enumeration.
         Enumeration paramNames = holder == null ? null : holder.keys();
         return paramNames == null ? new AgoEmptyEnumeration() : paramNames;
       }

       public Map getParameterMap()
       {
         prepareQueryParameters(false);
         ParameterHolder holder = getCurrentParameterHolder(null);
         // Unlike getParameterNames, this returns null when there is no holder.
         return holder == null ? null : holder.getMap();
       }

       public StringBuffer getRequestURL()
       {
         String target = request.getURL().toString();
         StringBuffer buf = null;
         int semi = target.indexOf(';');
         if(semi != -1)
           target = target.substring(0,semi);
         int quest = target.indexOf('?');
         if(quest != -1)
           target = target.substring(0,quest);
         return new StringBuffer(target);
       }

       public void setCharacterEncoding(String encoding)
       throws UnsupportedEncodingException
       {
         // throws exception if encoding is invalid
         byte [] buffer=new byte[1];
         buffer[0]='a';
         String str=new String(buffer,encoding);
         m_characterEncoding=encoding;
       }

       public String[] getParameterValues(String name)
       {
         prepareQueryParameters(false);
         ParameterHolder holder = getCurrentParameterHolder(null);
         return holder == null ? null : holder.getMultipleValues(name);
       }

       /**
        * Returns the request's protocol version string from the request line.
        */
       public String getProtocol() { return request.getVersion(); }

       public String getScheme() { return request.getClient().getProtocol(); }

       public String getServerName()
       {
         // Drops the port from the Host value. For example, srv:8080 gives srv.
         String servName = request.getHost();
         int idx = servName.indexOf(':');
         if(idx != -1)
           servName = servName.substring(0, idx);
         return servName;
       }

       public int getServerPort()
       {
         // A port in the Host value wins, so srv:8080 gives 8080. Without one, https gives 443 and
         // anything else gives 80. A non-numeric port throws NumberFormatException.
         String servName = request.getHost();
         int idx = servName.indexOf(':');
         String port;
         if(idx != -1) {
           port = servName.substring(idx+1);
           return (Integer.valueOf(port)).intValue();
         }
         else {
           if(getScheme().equalsIgnoreCase("https"))
             return 443;
           else
             return 80;
         }
       }


       public BufferedReader getReader()
       throws IOException
       {
         // Refused once getInputStream has already handed out the raw stream.
         if (m_getInputStreamCalled)
           throw new IllegalStateException(AgentsRsrc.getIC().
             getString(51, getLocale()));

         // The stream comes through getInputStream, so the body is opened once and the cached
         // stream is reused.
         InputStream stream = getInputStream();
         String sourceEncoding = getCharacterEncoding();
         Reader reader = null;
         if (sourceEncoding != null)
           reader = new InputStreamReader(stream,
             StringMisc.getEncodingName(sourceEncoding));
         else
           reader = new InputStreamReader(stream);
         // Marks the body as taken by a reader only after the reader is built.
         m_getReaderCalled = true;
         return new BufferedReader(reader);
       }

       public String getRemoteAddr()
       {
         // Both the address and the host name come from the client connection, not from any
         // header.
         return request.getClient().getInetAddress().getHostAddress();
       }

       public String getRemoteHost()
       {
         return request.getClient().getInetAddress().getHostName();
       }

       public boolean isSecure() { return request.getClient().isSSL(); }

  public RequestDispatcher getRequestDispatcher(String path)
  {
    if (agentDebug(2))
      dp("AgoHttpRequestEvent.getRequestDispatcher(): Entering with "
        + path);

    // Without a servlet context there is nothing to dispatch through, so null is returned.
    ServletContext servletContext = getServletContext();
    if (path == null || servletContext == null)
      return null;

    String targetPath = null;
    // Relative paths are resolved against the servlet path. For example, servlet path
    // /a/b/page.jsp with ../c/x.jsp gives tokens a,b,page.jsp; backing up drops page.jsp, .. drops
    // b, then c and x.jsp are written, giving /a/c/x.jsp.
    if (path.charAt(0) != '/')
    {
      // For relative paths, we need to first construct the full path
      // from the current servlet path.  The current servlet path will have
      // valid directories and possibly the file name itself.  The full
      // path is constructed by substitution, per the instructions in the
      // doc for ServletRequest.getRequestDispatcher().
      String servletPath = getServletPath();
      if (servletPath == null)
        return null;

      StringTokenizer requestedPathST = new StringTokenizer(path, "/");
      StringTokenizer servletPathST = new StringTokenizer(servletPath, "/");
      int count = servletPathST.countTokens();
      int index = count;
      // Each requested token adds at most one element, so the servlet tokens plus the requested
      // tokens always fit.
      String[] finalPath = new String[count + requestedPathST.countTokens()];

      // Put servlet path into our array.
      for (index=0; index < count; index++)
        finalPath[index] = servletPathST.nextToken();

      // If the servlet path contains some element other than the root '/',
      // backup one element.  This will get us to the right point in our
      // array where we can add/replace elements based on the requested path.
      // If the servlet path is directly to the root only, no backup is done.
      if (!servletPath.endsWith("/") && !"".equals(servletPath))
        --index;

      // Apply the tokens of the relative request path to the array.
      while (requestedPathST.hasMoreTokens())
      {
        String token = requestedPathST.nextToken();
        if ("..".equals(token))
        {
          // Going above the root gives null. For example, servlet path /p.jsp with ../x backs up
          // to index 0 and then meets ..
          if (index == 0)
            return null;
          --index;
        }
        else if (".".equals(token))
        {
          // Simply pass on the "same directory" path indicator
          continue;
        }
        else
          finalPath[index++] = token;
      }

      // Concatenate the array elements into the final target path
      StringBuffer buf = new StringBuffer();
      // index marks the logical end of the path, and any leftover elements beyond it are ignored.
      for (int i=0; i < index; i++)
        buf.append("/" + finalPath[i]);
      targetPath = buf.toString();
    }
    else
      targetPath = path;

    // Absolute paths are passed to the servlet context unchanged.
    return servletContext.getRequestDispatcher(targetPath);
  }

  public String getRealPath(String path)
  {
    // This container has no file system paths to translate to.
    return null;
  }

  public String getAuthType()
  {
    // Anonymous or missing users have no auth type. An auth type recorded on the session wins, and
    // otherwise a certificate-realm principal reports CLIENT_CERT.
    AgUser user = getClient().getUser();

    if (user == null || user instanceof AnonUser )
      return null;

    if ( getClient().getSession().getAuthType() != null )
       return getClient().getSession().getAuthType();

    AgoPrincipalName principalName = user.getQualifiedName();

    if( principalName.inCertRealm() )
      return "CLIENT_CERT";

    return null;
  }

  public Cookie[] getCookies()
  {
    Cookie[] retval = null;
    // Returns null, not an empty array, when there is no Cookie header.
    HttpCookieList clist = request.getCookie();
    if (clist != null) {
      int count = clist.cookieCount();
      // The array is sized by cookieCount and filled from allCookies, so the two must agree.
      retval = new Cookie[count];
      Enumeration cookies = clist.allCookies();
      int i = 0;
      while (cookies.hasMoreElements()) {
        HttpCookie cook = (HttpCookie) cookies.nextElement();
        // Only the name, value, path, domain and version are copied into each servlet Cookie.
        Cookie retcook = new Cookie(cook.getName(), cook.getValue());
        String path = cook.getPath();
        if (path != null) retcook.setPath(path);
        String domain = cook.getDomain();
        if (domain != null) retcook.setDomain(domain);
        retcook.setVersion(cook.getVersion());
        retval[i++] = retcook;
      }
    }
    return retval;
  }

  public long getDateHeader(String name)
  {
    // An absent header gives -1. A header that is present but not an HttpDate throws
    // IllegalArgumentException.
    HeaderValue val = request.getHeaderValue(name);
    if(val == null)
      return -1;
    if(!(val instanceof HttpDate))
      throw new IllegalArgumentException(AgentsRsrc.getIC().
        buildMessage(55, getLocale(), name, null));
    HttpDate date = (HttpDate)val;
    Long dval;
    try
    {
      // A value that is not a Long, including a ClassCastException from the cast, is reported as
      // IllegalArgumentException for this header name.
      dval = (Long)date.getValue();
    }
    catch (Exception ex )
    {
      throw new IllegalArgumentException(AgentsRsrc.getIC().
        buildMessage(55, getLocale(), name,
        null));
    }

    return dval.longValue();
  }

  public String getHeader(String name)
  {
    // Returns the header in its external text form, so parsed headers are turned back into
    // strings.
    HeaderValue val = request.getHeaderValue(name);
    if(val == null)
      return null;
    return val.toExternalForm();
  }

  public Enumeration getHeaders(String name)
  {
    // Scans every header and matches names case-insensitively, so repeated headers contribute all
    // their values.
    Enumeration hdrs = request.enumerateHeaderDescriptions();
    ArrayList values = new ArrayList();

    while (hdrs.hasMoreElements()) {
      HeaderDescription hd = (HeaderDescription) hdrs.nextElement();
      if (hd != null && hd.getName().equalsIgnoreCase(name)) {
        HeaderValue hv = request.getHeaderValue(hd);
        if (hv != null) {
          String value = hv.toExternalForm(); // returns quoted values
          // Splits on commas only, leaving spaces and splitting quoted text as well. For example,
          // gzip, deflate gives gzip and " deflate".
          int comma = value.indexOf(",");
          if (comma == -1) {
            values.add(value);
            continue;
          }
          StringTokenizer st = new StringTokenizer(value, ",");
          while (st.hasMoreTokens())
            values.add(st.nextToken()); // Split up multiple values into Strings
        }
      }
    }

    // Matching values are copied into an array for AgoStringArrayEnumeration. No match gives an
    // empty enumeration.
    if (values.size() > 0) {
      int count = values.size();
      String[] stringValues = new String[count];
      for (int i = 0; i < count; i++)
        stringValues[i] = (String) values.get(i);
      return new AgoStringArrayEnumeration(stringValues);
    }

    return new AgoEmptyEnumeration();
  }

  public Enumeration getHeaderNames()
  {
    // Header names come from the Request's header descriptions, wrapped in
    // PvHttpHeaderNameEnumeration.
    return new PvHttpHeaderNameEnumeration(request.enumerateHeaderDescriptions());
  }

  public int getIntHeader(String name)
  {
    // An absent header gives -1. Text values go through Integer.parseInt, which throws
    // NumberFormatException on bad text, and any other value type also throws
    // NumberFormatException.
    HeaderValue val = request.getHeaderValue(name);
    if(val == null)
      return -1;
    if(val instanceof HttpString)
    {
      return Integer.parseInt((String)val.getValue());
    }
    else if(val instanceof HttpInteger)
    {
      HttpInteger intVal = (HttpInteger)val;
      Integer ival = (Integer)(intVal.getValue());
      return ival.intValue();
    }
    else
      throw new NumberFormatException(AgentsRsrc.getIC().
        buildMessage(56, getLocale(), name, null));
  }

  public String getMethod() { return request.getMethod(); }


  /** Returns the part of this request's URI that indicates
   *  which application is being requested.  All subsequent
   *  parts of the request identify resources within that
   *  application.
   *
   *  @return * null  if no application is defined
   *          * ""    if application is default application
   *          * name  the name of the application being requested.
   *
   */
   public String getContextPath()
   {
     // A default servlet context gives "". A WAR context works out the path from the request URL's
     // file part, and otherwise the result is null.
     String contextPath = null;
     ServletContext servletContext = getServletContext();
     if(servletContext != null)
     {
       if(((AgoServletContext)servletContext).isDefaultContext())
       {
         contextPath = "";
         return "";
       }
     }

     if(servletContext != null) {
       if(servletContext instanceof AgoWarServletContext) {
         return ((AgoWarServletContext)servletContext).
           getContextPath(getURL().getFile());
       }
     }

     return null;
   }

  public void setPathInfo(String pathInfo)
  {
    // An empty path info is stored as null. The Set flag makes getPathInfo return this value
    // without computing it again.
    if ("".equals(pathInfo))
      pathInfo = null;
    m_pathInfo = pathInfo;
    m_pathInfoSet = true;
  }

  public void setQueryParameters(String params)
  {
    // Parses the new parameters first, then merges in the contents of the current top holder with
    // mode 2, and only then pushes. The merge therefore reads the previous top, and
    // popQueryParameters restores it.
    ArrayList parameterHolderStack = getParameterHolderStack(true);
    try
    {
      // This method will push the newly created holder to the top of the stack.
      ParameterHolder holder = new ParameterHolder(m_characterEncoding);
      if (params != null)
        holder.parseURLEncodedString(params);
      holder.addContentsOf(getCurrentParameterHolder(parameterHolderStack),
        2);
      parameterHolderStack.add(holder);
    }
    catch (URLDecoderException ex) {
      // Decode errors and any other failure are reported as the same AgoApplicationException, and
      // nothing is pushed.
      throw new AgoApplicationException(ex, AgentsRsrc.getIC(),
        58);
    }
    catch (Exception ex) {
      throw new AgoApplicationException(ex, AgentsRsrc.getIC(),
        58);
    }

  }

  public void popQueryParameters()
  {
    // Only the current thread's stack is popped. A thread with no stack gets an
    // IllegalStateException, and popping an empty stack throws IndexOutOfBoundsException.
    ArrayList parameterHolderStack = getParameterHolderStack(false);
    if (parameterHolderStack == null)
      throw new IllegalStateException();

    parameterHolderStack.remove(parameterHolderStack.size()-1);
  }

  // The extra path info may still carry the query string, which is cut off here.
  public String getPathInfo()
  {
    // A value set earlier, or computed earlier, is returned as is, even when null.
    if (m_pathInfoSet)
      return m_pathInfo; // may be null

    // The extra path recorded by the server is used. When it is empty and the target ends in '/',
    // the path info becomes "/".
    String pathInfo = (String) request.getState("com.syrorio.srv.servlet.extraPath");
    if ((pathInfo == null || pathInfo.equals("")) &&
       request.getTarget().endsWith("/"))
          {
      pathInfo = "/";
    }

         if (pathInfo != null)
         {
             int qmark = -1;
             // Drops any query string left on the extra path. For example, /x?y=1 gives /x.
             qmark = pathInfo.indexOf("?");
            if ( qmark > -1 )
            {
                pathInfo  = pathInfo.substring(0,qmark);
            }
         }

    // An empty result is stored as null and cached along with the Set flag.
    if ("".equals(pathInfo))
      pathInfo = null;
    m_pathInfo = pathInfo;
       m_pathInfoSet = true;
    return pathInfo;
  }

  public String getPathTranslated() { return null; }

  public String getQueryString() { return request.getQueryString(); }


  public String getRemoteUser()
  {
    // Depends on getUserPrincipal, so anonymous users give null.
    Principal principal = getUserPrincipal();

    if (principal != null)
      return principal.getName();

    return null;
  }

  public void setRoleRefs(String[] roleRefs)
  {
    // A flat array of pairs: an even index holds a role name and the next index its linked role.
    // isUserInRole reads i+1 on a match, so the length must be even.
    m_roleRefs = roleRefs;
  }

  public void setGlobalRoleRefs(List globalRoleRefs)
  {
  // Role names checked directly against the role map when no role refs are set.
  m_globalRoleRefs = globalRoleRefs;
  }

  public boolean isUserInRole(String role)
  {
    if (agentDebug(4))
      dp("AgoHttpRequestEvent.isUserInRole(): Entering with role '" + role + "'");

    // Fails fast with false when there is no servlet context, no authenticated user, no role, or
    // no role references at all.
    ServletContext servletContext = getServletContext();
    if (servletContext == null || getRemoteUser() == null || role == null)
      return false;
    if (m_roleRefs == null && m_globalRoleRefs == null)
      return false;

    Principal userPrincipal = getUserPrincipal();
    if (userPrincipal == null)
      return false;
    if (agentDebug(4))
      dp("AgoHttpRequestEvent.isUserInRole(): Current principal is '" + userPrincipal + "'");

    // The cast assumes the servlet context is a WAR context, which holds the role map from names
    // to principal arrays.
    Map roleMap = ((AgoWarServletContext) servletContext).getRoleMap();
    if (roleMap == null)
      return false;
    if (agentDebug(4))
      dp("AgoHttpRequestEvent.isUserInRole(): Application role map is " + roleMap);

    // When role refs are set, only they are checked, and a miss returns false without trying the
    // global list. For example, refs {"mgr","manager"} with role mgr looks up roleMap entry
    // manager.
    if (m_roleRefs != null)
    {
      int count = m_roleRefs.length;
      // Steps by two so that i always lands on a role name and i+1 on its link.
      for (int i=0; i < count; i+=2)
      {
      if (agentDebug(4))
          dp("AgoHttpRequestEvent.isUserInRole(): Looking at roleRef '" + m_roleRefs[i] + "'");
        if (role.equals(m_roleRefs[i]))
        {
          // The entry after the role name is the application role it links to.
          String roleLink = m_roleRefs[i+1];
      if (agentDebug(4))
            dp("AgoHttpRequestEvent.isUserInRole(): RoleLink for '" + role
          + "' is '" + roleLink + "'");
          Principal[] principals = (Principal[]) roleMap.get(roleLink);
          if (AgPrincipal.checkPrincipal(userPrincipal, principals,
            4, request.getClient().getServer().getAgentDebug()))
            return true;
        }
      }
    if (agentDebug(4))
        dp("AgoHttpRequestEvent.isUserInRole(): User " + userPrincipal + " is not in role " + role);
      return false;
    }

  // If here, check based upon non-linked security roles
  if (m_globalRoleRefs != null)
  {
    // Used only when m_roleRefs is null. Each matching name is looked up in the role map without
    // any link mapping.
    int count = m_globalRoleRefs.size();
    for (int i=0; i < count; i++)
    {
      if (role.equals(m_globalRoleRefs.get(i))) {

        if (agentDebug(4))
            dp("AgoHttpRequestEvent.isUserInRole(): Checking security-roles element: " + role);

        // The security-roles element does no mapping, so the role
        // name is looked up directly.
        Principal[] principals = (Principal[]) roleMap.get(role);
        if (AgPrincipal.checkPrincipal(userPrincipal, principals,
          4, request.getClient().getServer().getAgentDebug()))
      return true;
        }
      }
    }
    if (agentDebug(4))
      dp("AgoHttpRequestEvent.isUserInRole(): User " + userPrincipal + 
        " is not in role " + role);
    return false;
  }

  public java.security.Principal getUserPrincipal()
  {
    // The client's AgUser itself serves as the Principal. An anonymous user counts as no user.
    AgUser user = request.getClient().getUser();

    if (user == null)
    return null;
    else if (user instanceof AnonUser)
    return null;
    else
    return user;
  }

  public String getRequestedSessionId()
  {
    return request.getClient().getRequestedSessionId();
  }

  public String getRequestURI()
  {
    // Uses the request target, with no scheme or host, cut at the first ';' and then at '?'. For
    // example, /app/x;s=1?a=b gives /app/x.
    String uri = request.getTarget();
    int jsess = uri.indexOf(';');
    if(jsess != -1)
      uri = uri.substring(0, jsess);
    int quest = uri.indexOf('?');
    if(quest != -1)
      uri = uri.substring(0, quest);
    return uri;
  }

  public void setServletPath(String sp)
  {
    if (agentDebug(4))
      dp("AgoHttpRequestEvent.setServletPath(): Entering with "+ sp);
    // Overrides the computed value, and a null set here is returned as null.
    m_servletPath = sp;
    m_servletPathSet = true;
  }

  public String getServletPath()
  {
    if (m_servletPathSet)
      return m_servletPath;

    // Derived from the URL path with the ';' suffix, the query and the trailing path info removed.
    // Calling getPathInfo here also caches the path info.
    String uri = request.getURLPath();
    if (agentDebug(4))
      dp("AgoHttpRequestEvent.getServletPath(): URLPath is "+ uri);

    int jsess = uri.indexOf(';');
    if (jsess != -1)
      uri = uri.substring(0, jsess);

    int quest = uri.indexOf('?');
    if(quest != -1)
      uri = uri.substring(0, quest);

    String extraPathInfo = getPathInfo();

    if (agentDebug(4))
      dp("AgoHttpRequestEvent.getServletPath(): Path info is "+ extraPathInfo);

    if (extraPathInfo != null)
    {
      // Only strip the path info if the uri ends with it; cut at
      // its last occurrence.
      int index = uri.lastIndexOf(extraPathInfo);
      // The path info is stripped only when it ends the URI. For example, /app/servlet/extra/more
      // with /extra/more matches at 12, which equals 23 minus 11, giving /app/servlet.
      if (index == (uri.length() - extraPathInfo.length()))
        uri = uri.substring(0, index);
    }

    if (agentDebug(4))
      dp("AgoHttpRequestEvent.getServletPath(): Returning " + uri);

    // Cached so later calls skip the string work and the debug output.
    m_servletPath = uri;
    m_servletPathSet = true;
    return uri;
  }

  private SilverSession reinitSilverSessionIfInvalid(SilverSession sess)
  {
    // An invalid session is reinitialised under its existing id instead of being replaced, so the
    // client keeps the same session id.
    if (!sess.isValid())
    {
      // Reinit silver session, which could have timed out as well, esp.
      // in an environment where anonymous access is allowed/used.
      String id = sess.getId();
      sess.internalReinit(id);
    }
    return sess;
  }

  public HttpSession getSession(boolean create)
  {
    ServletContext servletContext = getServletContext();
    SilverSession silverSess = request.getClient().getSession();

    if (servletContext == null)
    {
      // Without a WAR context, the shared SilverSession is returned. With create false it is
      // returned even if invalid.
      return create ? reinitSilverSessionIfInvalid(silverSess) : silverSess;
    }

    else if (!(servletContext instanceof AgoWarServletContext))
    {
      // delegation to a non servlet?
      return create ? reinitSilverSessionIfInvalid(silverSess) : silverSess;
    }

    AgoWarServletContext warContext = (AgoWarServletContext) servletContext;
    // Each WAR context has its own AgoHttpSession, stored in the SilverSession under the context
    // and its internal name.
    AgoHttpSession httpSess = (AgoHttpSession)
      silverSess.getHttpSession(warContext, warContext.getInternalName());

    if(httpSess != null && httpSess.isValid())
      return httpSess;

    // Returns null instead of a stale session when create is false and no valid one exists.
    if(!create)
      return null;

    AgWarListenerManager listenerManager = warContext.getListenerManager();
    httpSess = new AgoHttpSession(silverSess, warContext, listenerManager);
    // Listeners are told about the new session before it is stored in the SilverSession.
    listenerManager.sessionCreated(httpSess);

    silverSess.putHttpSession(warContext, warContext.getInternalName(), httpSess);

    return httpSess;
  }

  public HttpSession getSession()
  {
    return getSession(true);
  }

  public boolean isRequestedSessionIdFromCookie()
  {
    return request.getClient().hasSessionCookie();
  }

  public boolean isRequestedSessionIdValid()
  {
    // Valid only when a live session exists and its id equals the id the client sent.
    HttpSession session = getSession(false);
    if( session == null )
      return false;
    if( session instanceof AgoHttpSession &&
      !((AgoHttpSession)session).isValid() )
    {
      return false;
    }
    return session.getId().equals(getRequestedSessionId());
  }

  public boolean isRequestedSessionIdFromURL()
  {
    return request.getClient().hasSessionParam();
  }

  public boolean isRequestedSessionIdFromUrl()
  {
    // The older servlet API spelling, which gives the same answer as the URL form.
    return isRequestedSessionIdFromURL();
  }

  private void prepareQueryParameters(boolean parseMultipartForm)
  {
    // setRequestContext MUST be called prior to this if a context
    // does not already exist.
    ArrayList parameterHolderStack = getParameterHolderStack(true);
    try
    {
      processInputStream(parseMultipartForm, parameterHolderStack);
    }
    catch (Exception ex) {
      throw new AgoApplicationException(ex, AgentsRsrc.getIC(),
        58);
    }
  }

  /**
   * Synchronized so that threads sharing this event cannot both read the body. The flag makes it
   * run only once per event.
   */
  private synchronized void processInputStream(boolean parseMultipartForm,
    ArrayList parameterHolderStack)
  {
    // Don't attempt to parse the input stream for a second time
    // for a given context.
    if (m_processedInputStream)
      return;

    try
    {
      MimeType type = request.getContentType();
      // The method check is case-sensitive, so only POST qualifies. Multipart bodies are parsed
      // only when the caller asks for them.
      String method = request.getMethod();
      // 4 is an exact content type match
      if (type != null && method.equals("POST") &&
        (type.match(MimeType.APPLICATION_X_WWW_FORM_URLENCODED) ==
          4 ||
         (parseMultipartForm && type.match(MimeType.MULTIPART_FORM_DATA) ==
          4)))
      {
        ParameterHolder bodyHolder = new ParameterHolder(m_characterEncoding);
        // The body is read once into its own holder and then merged, so the stream is never
        // re-read for later stack levels.
        bodyHolder.parseStream(type, getInputStream());

        // Add the parameters from the body of this request to all current
        // levels of the parameters stack.
        ParameterHolder holder = null;
        // Merging into every level lets pushed override holders also see the body parameters.
        for (int i=0; i < parameterHolderStack.size(); i++)
        {
          holder = (ParameterHolder) parameterHolderStack.get(i);
          if (holder != null)
          {
            holder.addContentsOf(bodyHolder,
              2);
          }
        }

        // Do the same for the original parameter holder stack, which is needed
        // when a forward is done from the servlet context.  This is because
        // the new request is cloned from scratch, not from the current
        // context we are in.  HOWEVER, we check equality to make sure
        // we don't mangle up the parameter map further than it already has been.
        ArrayList initialParamHolder = m_initialRequestContext.getParameterHolderStack();
        // ArrayList.equals compares element by element. A stack copied from the initial one holds
        // the same holders, so it is skipped to avoid merging twice into the same objects.
        if (initialParamHolder != null && !parameterHolderStack.equals(initialParamHolder))
        {
          for (int i=0; i < initialParamHolder.size(); i++)
          {
            holder = (ParameterHolder) initialParamHolder.get(i);
            if (holder != null)
            {
              holder.addContentsOf(bodyHolder,
                                   2);
            }
          }
        }
        // Set only after a successful merge, so a failure leaves the body to be tried again on the
        // next parameter read.
        m_processedInputStream = true;
      }
    }
    catch (URLDecoderException ex) {
      throw new AgoApplicationException(ex, AgentsRsrc.getIC(),
        58);
    }
    catch (Exception ex) {
      throw new AgoApplicationException(ex, AgentsRsrc.getIC(),
        58);
    }
  }

  private ParameterHolder getOriginalParameters()
  {
    // Only the query string is parsed here; body parameters are added later by processInputStream.
    // With no query string the holder is empty.
    ParameterHolder holder = new ParameterHolder(m_characterEncoding);
    try
    {
      // Parse the query string into the parameter holder.
      String queryStr = request.getQueryString();
      if (queryStr != null) {
        InputStream in = new StringBufferInputStream(queryStr);
        holder.parseStream(null, in);
      }
      return holder;
    }
    catch (URLDecoderException ex) {
      throw new AgoApplicationException(ex, AgentsRsrc.getIC(),
        58);
    }
    catch (Exception ex) {
      throw new AgoApplicationException(ex, AgentsRsrc.getIC(),
        58);
    }
  }

  public static AgoHttpRequestEvent getRequestEvent(ServletRequest request)
  {
    AgoHttpRequestEvent requestEvent = null;
    // Unwraps ServletRequestWrapper layers until an AgoHttpRequestEvent is found. The chain must
    // end at one, otherwise a cast on a non-wrapper throws ClassCastException.
    if (request instanceof AgoHttpRequestEvent)
      requestEvent = (AgoHttpRequestEvent) request;
    else if (request instanceof ServletRequestWrapper)
    {
      Object tempRequest = ((ServletRequestWrapper)request).getRequest();
      while (!(tempRequest instanceof AgoHttpRequestEvent))
      {
        tempRequest = ((ServletRequestWrapper)tempRequest).getRequest();
      }
      requestEvent = (AgoHttpRequestEvent)tempRequest;
    }
    else
      throw new IllegalArgumentException();
    return requestEvent;
  }

  public void delegateToPage(AgiHttpServletResponse response, String pageurl)
    throws ServletException, IOException
  {
    if (agentDebug(2))
      dp("AgoHttpRequestEvent.delegateToPage " + pageurl);

    AgpPage page = null;
    ClassLoader newContextClassLoader = null;

    try
    {
      // The page is resolved through the session for the database-qualified URL, and its resource
      // supplies the class loader the page runs under.
      String fullurl = AgpPage.fullUrlForPage(getDatabaseName(), pageurl);
      page = ((AgiSession) getSession()).getPageForSession(fullurl);

      AgpPageManager mgr = (AgpPageManager) page.getPageManager();
      AgDynamicPageResource rsrc = (AgDynamicPageResource) mgr.getResource(fullurl);
      newContextClassLoader = rsrc.getClassLoader();
    }
    catch (AgoApiException ex) {
      throw new AgoServletException(ex, AgentsRsrc.getIC(),
        59, "delegateToPage", pageurl);
    }

    // Only one request at a time may be serviced by the same page object.
    synchronized (page)
    {
      // The thread's context class loader is swapped for the page's loader and put back in the
      // finally block.
      Thread thr = Thread.currentThread();
      ClassLoader oldContextClassLoader = thr.getContextClassLoader();

      try
      {
        // Buffering becomes unlimited before the page runs. The no-cache headers are set only
        // after service returns normally.
        response.setBufferSizeInfinite(true);
        // Change context classloader...
        thr.setContextClassLoader(newContextClassLoader);
        page.service(this, response);
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
      }
      catch (Exception e)
      {
        Exception ex = e;
        // Page wrapper exceptions are unwrapped so the page's handler sees the underlying
        // exception. If the handler declines it, a servlet exception is raised.
        if (ex instanceof AgoPageWrapperException)
          ex = (Exception) ((AgoPageWrapperException)e).getExceptionParent();

        if (!page.handlePageException(ex, this, response))
        {
          throw new AgoServletException(ex, AgentsRsrc.getIC(),
            59, "delegateToPage", pageurl);
        }
      }
      finally
      {
        // afterService runs on every outcome, before the original class loader is restored.
        page.afterService();
        thr.setContextClassLoader(oldContextClassLoader);
      }
    }
  }

  public Serializable invokeBusinessObject(String name, Serializable param)
    throws Exception
  {
    if (agentDebug(2))
      dp("AgoHttpRequestEvent.invokeBusinessObject(" + name + "," + param + ")");

    AgiDatabase db = getDatabase();
    // Delegates to the database this event belongs to.
    return db.invokeBusinessObject(name, param);
  }

  public Serializable invokeBusinessObject(String name)
    throws Exception
  {
    if (agentDebug(2))
      dp("AgoHttpRequestEvent.invokeBusinessObject(" + name + ")");

    AgiDatabase db = getDatabase();
    // Same as the other overload, but sends no parameter.
    return db.invokeBusinessObject(name);
  }

  public void setAttributeForce(String name, Object value)
  {
    // Skips the prefix routing of setAttribute, so even include- or error-prefixed names go
    // straight onto the Request.
    request.setAttribute(name, value);
  }

  public boolean agentDebug(int level)
  {
    // Compares the server's debug level with the requested level. Higher levels need more verbose
    // settings.
    return request.getClient().getServer().getAgentDebug() >= level;
  }

  public void dp(String s)
  {
    // Debug output goes to standard output, not to the server's error log.
    System.out.println(s);
  }

  public void detachClient()
  {
    // Detaches the client from the wrapped Request.
    request.detachClient();
  }

  public void attachClient(AgiHttpServletRequest reqevt)
  {
    if (reqevt instanceof AgoHttpRequestEvent)
    {
      AgoHttpRequestEvent req = (AgoHttpRequestEvent)reqevt;
      // Moves the other event's client onto this request. Any other request type is rejected with
      // an AgoApplicationException.
      request.attachClient(req.request.getClient());
    }
    else
      throw new AgoApplicationException("Internal server error: Attempt to cast " + reqevt + " to AgoHttpRequestEvent.");
  }

}
