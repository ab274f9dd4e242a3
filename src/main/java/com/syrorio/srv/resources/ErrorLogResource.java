package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpTokenList;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.busobj.AgoHttpReplyEvent;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;

/**
 * A <TT>ErrorLogResource</TT> records an error, and is stored as a registered
 * resource under the {@link TempDirectoryResource} whose location is read
 * from {@link AGC}.
 * The request results in a reply that explains that an error occurred,
 * and defines a link to the URL that raised the error.  The link references
 * a file-like URL that is unique for every execution.
 * When a request for the file-like URL is made, a reply is generated that
 * describes the error state saved in the <TT>ErrorLogResource</TT>.
 * Since these bindings are temporary, a timeout thread is used to
 * remove old bindings and permit resource garbage collection.
 *
 * @see TempDirectoryResource
 * @see AGC
 */

public class ErrorLogResource extends HTTPResource
	{
	/** The commands allowed for this resource. */
	static protected HttpTokenList _allowed = null;
	static { String _commands[] = {"GET","HEAD","OPTIONS"};
				// Built once in the static initializer and shared by every instance through the
				// allowed field.
				_allowed  = HttpFactory.makeStringList(_commands); }
	// Allow GET, HEAD and OPTIONS methods only
	protected HttpTokenList allowed = _allowed;

	/**
	 * Attribute index of the <CODE>errorMessage</CODE> attribute.
	 * The error message is stored under the name
	 * <CODE>errorMessage</CODE>.
	 */
	protected static int ATTR_ERROR_MESSAGE = -1;

	/**
	 * Attribute index of the <CODE>exception</CODE> attribute.
	 * The exception is stored under the name
	 * <CODE>exception</CODE>.
	 */
	protected static int ATTR_EXCEPTION = -1;

	/** Timeout manager */
	private static ErrorLogTimeoutManager TimeoutMgr = null;

	/** The default location name used for error logs. */
	private static final String g_tempDirectory = AGC.getStringFromIni(
						"com.syrorio.srv.ambry.Location.ErrorLogs",
						"/SilverStream/ErrorLogs/");

	/** The message that identifies the error. */
	private String m_errorMessage;
	/** The date/time when the error occurred. */
	private Date m_date;
	/** The exception, if any, that caused the error. */
	private Throwable m_exception;

	/*========================================================================
	 * Static creation
	 */
	static
		{
		/*
		 * Attributes for the error log resource.
		 */
		Attribute attr = null;
		Class	  cls  = null;

		// Loads this class by name to get the key that attributes are registered under. If that
		// fails, the whole JVM exits.
		try	{ cls = Class.forName ("com.syrorio.srv.resources.ErrorLogResource");
			}
		catch (Exception e)
			{
			e.printStackTrace();
			System.exit (1);
		}

		// registerAttribute returns the index stored in ATTR_*. initialize and the getters read by
		// these indices, so registration must finish before any instance is initialized.
		attr = new StringAttribute (	"errorMessage",		// name of attribute
										null,				// default
										8);
		ATTR_ERROR_MESSAGE = AttributeRegistry.registerAttribute(cls, attr);

		attr = new ObjectAttribute (	"exception",		// name of attribute
										"java.lang.Throwable",// name of value class
										null,				// default
										8);
		ATTR_EXCEPTION = AttributeRegistry.registerAttribute(cls, attr);
		}

	//*********************************************************************
	/**
	 * <DESC>Sets up the associated attributes for a loaded instance.
	 * This method is called after an instance is loaded but before the
	 * attributes of the instance are initialized.
	 * @param	values The values of the attributes from pickling.
	 * @see HTTPResource#initialize
	 */
	//*********************************************************************

	public void initialize(Object[] values)
		{
		// Calls super first so the attribute values are in place before getString and getValue
		// read them.
		super.initialize(values);

		m_errorMessage	= getString(ATTR_ERROR_MESSAGE, null);
		// m_date is not an attribute and is not restored here. Only logError sets it.
		m_exception		= (Throwable)getValue(ATTR_EXCEPTION, null);
		}

	//*********************************************************************
	/**
	 * <DESC>Handles GET requests for this error log.
	 *
	 * @param	request The request.
	 * @return	A HTTPReply.
	 * @see		Reply
	 */
	//*********************************************************************

	public Reply get(Request request)
		throws HTTPException,ClientException
		{
		Locale locale = sessionOf(request.getClient()).getLocale();
		Reply reply	= request.makeReply(200);

		HtmlGenerator gen = new HtmlGenerator( ResourcesRsrc.getIC().getString(
														69,
														locale) );

		gen.append(ResourcesRsrc.getIC().getString(70, locale));

		// Appended without escaping because errorReply escapes each part before it is stored, so
		// the stored message is already HTML.
		if ( m_errorMessage != null )
			gen.append("<p>", m_errorMessage);

		DateFormat df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM,
														DateFormat.MEDIUM,
														locale);

		// The time is shown in the server's default zone, formatted for the client's locale.
		df.setTimeZone(TimeZone.getDefault());
		gen.append("<p>", df.format(m_date));

		if ( m_exception != null )
			{
			gen.append( ResourcesRsrc.getIC().getString(71,locale) );

			Throwable	original = m_exception,
						ownThrowable = m_exception;

			gen.append("<DL>\n");

			// Walks the parent chain. Each AgiParentedException adds its localized message and
			// moves to its parent, and any other throwable ends the walk. original ends as the
			// last throwable visited.
			while ( ownThrowable != null )
				{
				original = ownThrowable;
				gen.append("<DT>", ownThrowable.getClass().getName(), "<DD>");

				String msg_stringproblem;	// stringified msg

				if ( ownThrowable instanceof AgiParentedException )
					{
					AgiParentedException ap = (AgiParentedException)ownThrowable;

					msg_stringproblem = ap.getMessage(locale);
					ownThrowable = ap.getExceptionParent();
					}
				else
					{
					msg_stringproblem = ownThrowable.getMessage();
					ownThrowable = null;	// end of the chain
					}

				// A null message leaves that DD entry empty.
				if ( msg_stringproblem != null )
					gen.appendAndEscape(msg_stringproblem);
				}

			gen.append("</DL>");

			gen.append(ResourcesRsrc.getIC().getString(72,locale));
			gen.append("<PRE>\n");

			ByteBufferOutputStream 	bout = new ByteBufferOutputStream();
			PrintStream				pstrm = new PrintStream(bout);

			// Only the innermost throwable's stack trace is printed.
			original.printStackTrace(pstrm);
			// Escaped because PRE still interprets tags, and stack traces can contain angle
			// brackets.
			gen.appendAndEscape( bout.toString() );	//PRE can't do HTML markup

			// A failure on close is ignored because the text has already been copied out.
			try
				{
				bout.close();
				}
			catch (IOException e)
				{
				}
			gen.append("</PRE>\n");
			}

		reply.setStream(gen);

		return reply;
		}

	//*********************************************************************
	/**  Returns an HTML anchor that links to this resource.
	 *
	 * @param	request  The request.
	 * @return  The HTML anchor code.
	 */
	//*********************************************************************
	private String getHTMLAnchor(Request request)
		{
		// The link reuses the protocol, host and port of the incoming request with this resource's
		// path, so it points back at the address the client used.
		URL reqURL = request.getURL();
		Client client = request.getClient();

		URL resURL = null;
		try
			{resURL = new URL(reqURL.getProtocol(), reqURL.getHost(),
			reqURL.getPort(), this.getURL());}
		catch (MalformedURLException e) {throw new AgoApplicationException(e,
		ResourcesRsrc.getIC(), 226, null, null);}

		return ResourcesRsrc.getIC().buildMessage(	73,
														sessionOf(client).getLocale(),
														resURL.toString(),
														null);
		}
	//*********************************************************************
	/*
	 * Static methods
	 */
	/**
	 * Locates the temporary resource directory using a resource path stored
	 * in AGC and a resource root node.
	 *
	 * @param root The resource root, or null if the default webmaster
	 * resource root should be obtained from AgWebbaseMgr.
	 *
	 * @return The TempDirectoryResource, or null if the temp directory
	 * could not be located or it is not a TempDirectoryResource.  The
	 * lookup result is not cached.
	 */

	private static TempDirectoryResource lookupTempDirectory ( HTTPResource root )
		{
		Resource resource;
		TempDirectoryResource tempDir = null;

		try
			{
			// If nothing is found, lookupResource may return null, and casting null succeeds, so
			// null is returned. A resource of another type fails the cast. Both failures are
			// logged on root, or on the webmaster root when root is null.
			resource = lookupResource(root, g_tempDirectory);
			tempDir = (TempDirectoryResource)resource;
			}
		catch (ClassCastException E)
			{
			HTTPResource res = root == null ?
				(HTTPResource)AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource() : root;

			res.logException(E, ResourcesRsrc.getIC(),
							 74,
							 g_tempDirectory,
							 null);
			}
		catch (AmbryInternalException E)
			{
			HTTPResource res = root == null ?
				(HTTPResource)AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource() : root;

			res.logException(E, ResourcesRsrc.getIC(),
							 75,
							 g_tempDirectory,
							 null);
			}

		return tempDir;
		}

	/**
	 * Lazily obtains an ErrorLogTimeoutManager for this class.
	 *
	 * @return The timeout manager.
	 * @see ErrorLogTimeoutManager
	 */

	private static ErrorLogTimeoutManager getTimeoutManager ()
		{
		// The manager thread starts in its constructor, so nothing runs until the first error is
		// logged.
		if ( TimeoutMgr == null )
			TimeoutMgr = new ErrorLogTimeoutManager();

		return TimeoutMgr;
		}

	/**
	 * Logs an error in a temporary resource and returns the ErrorLogResource.
	 *
	 * @param root The root node used to locate the temporary directory
	 * and to log the error.
	 * @param msg The error message, or null if the error was raised by an
	 * exception.
	 * @param exception The exception, or null if there was no exception
	 * associated with the error.
	 * @return The ErrorLogResource and registered error log, or null if
	 * the temporary directory could not be found.
	 * @see ErrorLogTimeoutManager
	 */

	public static ErrorLogResource logError ( HTTPResource	root,
											  String		msg,
											  Throwable		exception )
		{
		TempDirectoryResource tempDir = ErrorLogResource.lookupTempDirectory(root);
		// With no temp directory, nothing is registered and nothing is logged to root.
		if ( tempDir == null )
			return null;	// Log directory is undefined

		ErrorLogResource	resource = new ErrorLogResource();
		Date				date = new Date();
		// Set directly because the date is not an attribute and so cannot go through defs.
		resource.m_date = date;

		// Keys must match the names registered in the static block. A missing key leaves that
		// attribute at its null default.
		Hashtable			defs = new Hashtable(11);

		if ( msg != null )
			defs.put("errorMessage", msg);
		if ( exception != null )
			defs.put("exception", exception);

		tempDir.registerResource(resource, defs);

		// root is dereferenced here, so callers of logError need a non-null root even though
		// lookupTempDirectory accepts null.
		if ( exception == null )
			root.logError(msg);
		else
			root.logException(exception, msg);

		// The timeout manager deletes the temporary resource
		// once its timeout has expired
		ErrorLogTimeoutManager mgr = ErrorLogResource.getTimeoutManager();
		// Added only after registration, so that delete can later unregister the resource under
		// its identifier.
		mgr.addTimeout(resource);

		return resource;
		}

	/**
	 * The client's session, or the server session when the client has none.
	 */
	private static AgiSession sessionOf(Client client)
		{
		AgiSession sess = client.getSession();
		return sess != null ? sess : client.getServer().getSession();
		}

	/**
	 * Processes an error by generating a reply, namely, what the user sees
	 * in his browser when an error occurs.  If server agents are run and an
	 * HTTP error listener handles the error, its reply is returned instead.
	 *
	 * @param root the root node for the current web used to store the
	 * ErrorLogResource that contains the error and exception, or null
	 * if no error log should be created.
	 * @param request the request that invoked the current web.
	 * @param status the status of the reply.
	 * @param message a message describing the error, or null.
	 * @param detail a detail message describing the error, stored in an
	 * ErrorLogResource, or null for no detail.
	 * @param exception the exception, or null if the error is not represented
	 * by an exception.
	 * @return the processed reply.  For a "HEAD" request the reply has no
	 * body.  Otherwise the reply contains an HTML stream with the message
	 * (or a fixed title if there is none), followed by an anchor to the
	 * ErrorLogResource if one was created, or else by the exception text.
	**/

	public static Reply errorReply( HTTPResource root,
									Request request,
									int status,
									String message,
									String detail,
									Throwable exception )
		{
		Reply reply = request.makeReply(status);

		Client client = request.getClient();

		AgiSession sess = sessionOf(client);

		// When server agents run, error listeners get the first chance. If one handles the error,
		// its reply is returned with no error log and no default page.
		if(client.getServer().runServerAgents())
			{
			AgiServer p = sess.getAgiServer();
			String db = null;

			if(root != null)
				db = root.getWebbase().getDBName();
			else
				db = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getDBName();

			AgiHttpServletRequest req = request.getServletRequest(p.getServletInvoker(), db);

			AgiHttpServletResponse rep = reply.getServletResponse(request);
			if(p.fireHttpErrorListeners(req, rep, message, detail, exception))
				{
				// A failure to complete the listener's content is ignored, and its reply is still
				// returned.
				try
					{
					((AgoHttpReplyEvent)rep).completeContent();
					}
				catch(IOException e)
					{
					//ignore
					}

				return reply;
				}
			}

		URL url = request.getURL();
		String uri = url.getFile();

		// Decodes the path for display, so "/a%20b" becomes "/a b". A malformed escape throws
		// IllegalArgumentException, and the raw path is kept instead.
		try
			{uri = URLDecoder.decode(uri);}
		catch(IllegalArgumentException e)
			{uri = url.getFile();}

		if(uri != null)
			{
			// Strips the query first, then any ;jsessionid suffix, so parameters and the session
			// id never appear. "/app/p;jsessionid=X?q=1" becomes "/app/p".
			int quest = uri.indexOf('?');

			if(quest != -1)
				uri = uri.substring(0, quest);

			int jsessionid = uri.indexOf(";jsessionid");

			if(jsessionid != -1)
				uri = uri.substring(0, jsessionid);

			try
				{
				// If the rebuilt URL is malformed, the original request URL, query included, is
				// kept.
				url = new URL(url.getProtocol(), url.getHost(), url.getPort(), uri);
				}
			catch(MalformedURLException e)
				{ //oh well...
				}
			}

		Locale locale = sess.getLocale();

		ErrorLogResource resource = null;

		if ( root != null )
			{
			// Builds the stored log message as HTML, with every part escaped. get later appends it
			// unescaped.
			StringBuffer msgBuffer = new StringBuffer();

			if ( message != null )
				{ //message to display in error stream / anchor
				msgBuffer.append("<strong>");

				//can't append the message because of the angle brackets...
				for(int ii = 0; ii < message.length(); ++ii)
					{
					char ch = message.charAt(ii);

					switch(ch)
						{
						case '<':
							msgBuffer.append("&lt;");
							break;
						case '>':
							msgBuffer.append("&gt;");
							break;
						case '&':
							msgBuffer.append("&amp;");
							break;
						case '"':
							msgBuffer.append("&quot;");
							break;
						default:
							msgBuffer.append(ch);
						}
					}
				msgBuffer.append("</strong>");
				}

			msgBuffer.append("<p>\n");
			msgBuffer.append(ResourcesRsrc.getIC().buildMessage(76,
														   locale,
														   escapeHtml(request.getMethod()),
														   escapeHtml(url.toString())));

			if ( detail != null )
				{
				msgBuffer.append("<p>");
				msgBuffer.append(escapeHtml(detail));
				}

			// With a null root no log is created, so the page falls back to showing the exception
			// text.
			resource = ErrorLogResource.logError( root, msgBuffer.toString(), exception);
			}

		// For HEAD the reply has a status but no body. The error log above is still created.
		if ( !request.getMethod().equals("HEAD") )
			{
			// Generate an HTML page that shows the error message
			// and a link to the error log or the exception.

			HtmlGenerator gen = new HtmlGenerator(
							ResourcesRsrc.getIC().getString(77,
														locale));

			if ( message != null )
				{
				gen.append("<strong>");
				gen.appendAndEscape(message);
				gen.append("</strong>");
				}
			else gen.append("<strong>",
				ResourcesRsrc.getIC().getString(77,
															locale),
							"</strong>");

			// A link to the log takes precedence over inline exception text.
			if ( resource != null )
				gen.append("<p>\n", resource.getHTMLAnchor(request));
			else if ( exception != null )
				{

				// AmbryException supplies text in the session's locale.
				if (exception instanceof AmbryException)
					{
					AmbryException aex = (AmbryException)exception;
					gen.append("<p>\n");
					gen.appendAndEscape(aex.toString(locale));
					}
				else
					{
					gen.append("<p>\n");
					gen.appendAndEscape(exception.toString());
					}
				}

			reply.setStream(gen);
			}

		return reply;
		}

	/**
	 *	This is a helper for Resources to use when handling internal exceptions
	 *  that can be displayed--in whole, or just as a link--via an inline stream.
	 * @param  msg	A string describing the error.  This string should be
	 *  escaped using <code>appendAndEscape</code>.
	 * @param  tr	The exception that caused this error.  This exception
	 *  will be used to create an HTML anchor to a "real" ErrorLogResource
	 *  on the resource hierarchy.
	 * @param  request  The request that caused this error.  Used in
	 *  generating the HTML anchor to the ErrorLogResource.
	 * 	@return Some HTML, something like this:<br>
     *  <PRE>
	 *  <B>[msg]</B> [tr]
	 *  </PRE>
	 *  If it was possible to create an ErrorLogResource, "[tr]" will be an HTML anchor to that
	 *  resource.
	 */
	public static String getInlineErrorHRef(	String msg,
												Throwable tr,
												Request request )
		{
		HTTPResource root = (HTTPResource)AgWebbaseMgr.getWebbaseMgr().
			getWebmaster().getRootResource();

		// Resolved once and cached in a static field. tr must be non-null because its class is
		// read next.
		if (servletExceptionClass == null) {
			servletExceptionClass = loadClass("javax.servlet.ServletException");
		}
		if( servletExceptionClass.isAssignableFrom(tr.getClass()) )
			{ 	// Go straight to the cause of an exception thrown by a servlet
			// Unwraps a single level only. A null root cause keeps the servlet exception itself.
			Throwable cause = ((ServletException)tr).getRootCause();
			if(null != cause)
				tr = cause;
			}
		ErrorLogResource resource = ErrorLogResource.logError(root, msg, tr);
		String anchor = "";
		if(resource != null)
			anchor = resource.getHTMLAnchor(request);
		// msg goes in unescaped, so the caller must escape it. Without a log, anchor is empty and
		// the result is the bold msg followed by a space.
		return "<B>" + msg + "</B> " + anchor;
		}

	//*********************************************************************
	/**
	 * This method is called by Resource management when the resource is
	 * deleted. It should perform any cleanup required by the resource.<br>
	 *
	 * For an ErrorLogResource, the resource unregisters itself from its
	 * parent temporary directory.
	 */
	//*********************************************************************
	public void delete()
		{
		if(isTrace())
			trace("ErrorLogResource: delete " + getIdentifier());
		// Get my name in the parent (temp dir)
		String		myName = getIdentifier();

		// Get my parent object
		TempDirectoryResource parent = (TempDirectoryResource)getParent();

		// unregister
		parent.unregisterResource(myName);
		}

  	//*********************************************************************
	/**
	 * Writes this ErrorLogResource, with no dependencies, to a
	 * stream.
	 *
	 * @param out The output stream.
	 * @see pickle
	 */
	//*********************************************************************
	public synchronized void pickle(DataOutputStream out) throws IOException
		{
		super.pickle(out);
		// Writes an attribute count of zero, so the message and exception are not persisted.
		// unpickleInstance reads this count back and must stay paired with it.
		out.writeInt(0);		// # attributes
		}

  	//*********************************************************************
	/**
	 * Unpickles an ErrorLogResource, ignoring any attributes or dependencies.
	 *
	 * @param  in	 The DataInputStream.
	 * @param  defs	 Deferrals.
	 */
	//*********************************************************************
	public AttributeHolder unpickleInstance(DataInputStream in, Hashtable defs) throws IOException
		{
		super.unpickleInstance(in, defs);
		// Consumes the count written by pickle, which is always 0.
		in.readInt();		// # attributes

		return this;
		}

	/**
	 * Encodes text for inclusion in HTML markup.
	 *
	 * @param text The text, or null.
	 * @return The encoded text, or null if text is null.
	 */
	private static String escapeHtml(String text)
		{
		// Escapes only < > & and ". For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and
		// single quotes pass through unchanged.
		if ( text == null )
			return null;

		StringBuffer sb = new StringBuffer(text.length());

		for(int ii = 0; ii < text.length(); ++ii)
			{
			char ch = text.charAt(ii);

			switch(ch)
				{
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				default:
					sb.append(ch);
				}
			}

		return sb.toString();
		}

	/** Cached class object for javax.servlet.ServletException. */
		static Class servletExceptionClass;

	static Class loadClass (
	 String className) {
    try {
		// Turns the checked ClassNotFoundException into an Error, so callers do not declare it.
		return Class.forName(className);
    } catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
    }
}
} //end errorlogresource
