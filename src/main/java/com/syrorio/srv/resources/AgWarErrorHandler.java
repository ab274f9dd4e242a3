package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srv.api.AgiHttpd;

import java.util.HashMap;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The AgWarErrorHandler class provides an encapsulation of the various semantics involved in
 * calling custom error handlers defined in the deployment descriptor.  By centralizing the logic here,
 * other classes can work under the assumption that a call to one of the handle methods only returns
 * if no error handler was invoked; otherwise an AgReplyForwardedException is thrown.
 */
public class AgWarErrorHandler {

    /**
     * Used only to read the debug level in webappDebug.
     */
    private AgiHttpd m_server = null;

    private String m_dbName = null;

    /** The ServletContext of the web application. */
    private ServletContext m_context = null;

    /** HashMap, keyed on HTTP error code or exception type, that has error handlers for our WAR */
    private HashMap m_errorHandlers = null;


    /**
     * Constructor, that needs only to store away the repo and scan the error handling data to create a
     * hash table of mappings of either error code or exception type to handler URI.
     *
     * @param server    The server we are running in.
     * @param repoName  The name of the repositoty of the web application we represent.
     * @param context   The ServletContext of the web application.
     * @param meta      The error handler meta data.
     */
    AgWarErrorHandler(AgiHttpd server, String repoName, ServletContext context, AgMetaData meta)
    {
        m_server = server;
        m_dbName = repoName;
        m_context = context;

        // Created before the meta check, so a null meta leaves an empty map and every lookup
        // simply misses.
        m_errorHandlers = new HashMap();

        // A null meta object is simply interpreted to mean we have no error handling defined
        if (meta == null) {
            return;
        }

        // Construct a table of error handlers keyed on both HTTP status code and exception class
        //  name.
        for (AgMetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData()) {
            String childType = child.getType();
            // Children of any other type are ignored.
            if ("WarErrorPage".equals(childType)) {
                // Get the code or exception type and the location of the handler.
                String errorCode = (String) child.getProperty("WarErrorCode");
                String exType = (String) child.getProperty("WarExceptionType");
                String location = (String) child.getProperty("WarLocation");
                // An entry without a location, or with neither a code nor an exception type, is
                // skipped.
                if (location == null || (errorCode == null && exType == null)) {
                    continue;
                }

                // When both a code and an exception type are given, only the code is registered.
                // Codes are keyed by their text, such as "404", and exceptions by fully qualified
                // class name. A later entry with the same key replaces an earlier one.
                if (errorCode != null) {
                    if (webappDebug(4)) {
                        dp("AgWarResource.getErrorHandlers(): Adding handler " +
                          location + " for HTTP status code " + errorCode);
                    }
                    m_errorHandlers.put(errorCode, location);
                }

                // Ok, it was an exception, so key the handler on the exception type
                else {
                    if (webappDebug(4)) {
                        dp("AgWarResource.getErrorHandlers(): Adding handler " +
                          location + " for exception " + exType);
                    }
                    m_errorHandlers.put(exType, location);
                }
            }
        }
    }


    /**
     * Returns the name of this repository as passed into the constructor.
     */
    public String getDBName()
    {
        return m_dbName;
    }

    /**
     * Method that should be called to handle a sendError() invocation from a response class.
     *
     * @param request  the servlet request we are lurking in
     * @param response the servlet response we are lurking in
     * @param status   the HTTP status code we are dealing with
     * @param msg      the message to be associated with this status code (maps to
     *                 javax.servlet.error.message)
     * @param locale   The locale corresponding to the client's request (used for error message
     *                 retrieval)
     * @throws AgReplyForwardedException if a handler was possibly invoked for this condition, which
     *                                   calling code should use to know it should NOT call close() on the Response
     *                                   (the actual semantics are that the handler adopted the current request by
     *                                   calling one of the RequestDispatcher methods for it).
     * @throws ServletException          if the error handler could not be invoked
     */
    public void handleSendError(ServletRequest request, ServletResponse response,
                                String servletName, int status, String msg, Locale locale)
      throws ServletException, AgReplyForwardedException
    {
        // Defer right away if we have no error handling for the WAR, or if the status code isn't
        //  for an error (i.e., 4xx, 5xx).. 
        if (m_errorHandlers == null || status < 400) {
            // Only statuses of 400 and above can reach a handler; anything lower returns as if no
            // handler exists.
            return;
        }

        // Ok, we're here in an error case.  Convert the code to a string, and do the error handling.
        //  If we return, it's because no handler was defined, so we just send the error normally...
        String statusStr = Integer.toString(status);

        if (webappDebug(2)) dp("handleSendError(): Entering with status of " + statusStr);

        // Call handleError(), which decides where within our HashMap of handlers to look for
        //  the specified handler.  Then, if we find one, we dispatch to it.  Note that if we return
        //  (rather than getting an exception or exiting after a forward), then the calling code
        //  will know that no handler was invoked.
        handleError(request, response, servletName, statusStr, null, msg, locale);
    }

    /**
     * Method that should be called to handle a runtime exception for a resource being processed.
     *
     * @param request  the servlet request we are lurking in
     * @param response the servlet response we are lurking in
     * @param thr      the base Throwable object we are handling.
     * @param msg      the message to be associated with this status code (maps to
     *                 javax.servlet.error.message)
     * @param locale   The locale corresponding to the client's request (used for error message
     *                 retrieval)
     * @throws AgReplyForwardedException if a handler was possibly invoked for this condition, which
     *                                   calling code should use to know it should NOT call close() on the Response
     *                                   (the actual semantics are that the handler adopted the current request by
     *                                   calling one of the RequestDispatcher methods for it).
     * @throws ServletException          if the error handler could not be invoked
     */
    public void handleResourceError(ServletRequest request, ServletResponse response,
                                    String servletName, String status, Throwable thr, String msg,
                                    Locale locale)
      throws ServletException, AgReplyForwardedException
    {
        // Defer right away if we have no error handling for the WAR
        if (m_errorHandlers == null) {
            return;
        }

        // Ok, sanity check the parameters, making sure something was specified.
        if (thr == null && status == null) {
            // At least one of status or thr is required.
            throw new IllegalArgumentException();
        }

        handleError(request, response, servletName, status, thr, msg, locale);
    }


    // ============================================================================================
    // Now, PRIVATE methods
    // ===================

    private void handleError(ServletRequest request, ServletResponse response, String servletName,
                             String status, Throwable thr, String msg, Locale locale)
      throws ServletException, AgReplyForwardedException
    {
        // First, find the handler if it exists, given a HTTP status code
        String handlerLoc = (String) m_errorHandlers.get(status);

        // If no handler was found, but we were given an exception, scan up through that exception's
        //  parent classes until we either find a handler or reach java.lang.Throwable.
        if (handlerLoc == null && thr != null) {
            // A handler for the status code takes precedence. Otherwise the class chain is walked:
            // with a handler for java.io.IOException, a FileNotFoundException checks its own name
            // first and then matches on IOException.
            Class excClass = thr.getClass();

            while (excClass != null && handlerLoc == null) {
                handlerLoc = (String) m_errorHandlers.get(excClass.getName());

                if (handlerLoc != null || excClass.getName().equals("java.lang.Throwable")) {
                    break;
                } else {
                    excClass = excClass.getSuperclass();
                }
            }
        }

        // Unless we got a handler this request is supposed to go to, exit now...
        if (handlerLoc == null) {
            if (webappDebug(2)) {
                dp("handleError(): No error handler defined for status or exception");
            }
            return;
        }

        // If we got this far, we have a handler URL.  Get the RequestDispatcher for the new location,
        //  and set error attributes into the request.
        // Only if we get a valid handler (and set the request properties) can we go
        //  ahead and make the dispatch decision.
        RequestDispatcher rd = m_context.getRequestDispatcher(handlerLoc);
        // With no dispatcher the method returns normally, which the caller reads as no handler
        // invoked.
        if (rd == null) {
            return;
        }

        if (status != null) {
            try {
                // The status must be decimal integer text. Anything else becomes an
                // IllegalArgumentException before any dispatch.
                request.setAttribute("javax.servlet.error.status_code", new Integer(status));
            } catch (NumberFormatException nfex) {
                throw new IllegalArgumentException();
            }
        }

        if (thr != null) {
            // Set the exception attributes, since we were given an exception
            request.setAttribute("javax.servlet.error.exception", thr);
            request.setAttribute("javax.servlet.error.exception_type", thr.getClass());
        }

        // If a message was given, use the exception's message when there is an exception
        if (msg != null) {
            if (thr != null) {
                request.setAttribute("javax.servlet.error.message", thr.getMessage());
            } else {
                request.setAttribute("javax.servlet.error.message", msg);
            }
        }

        // The request must be an HttpServletRequest, or this cast throws ClassCastException.
        request.setAttribute("javax.servlet.error.request_uri",
          ((HttpServletRequest) request).getRequestURI());

        if (servletName != null) {
            request.setAttribute("javax.servlet.error.servlet_name", servletName);
        }

        // Ok, let's forward the request on to the other location and let it handle the problem
        if (rd != null && !response.isCommitted()) {
            if (webappDebug(2)) {
                dp("handleError(): Forwarding to error handler " + handlerLoc + " in WAR " + getWebappName());
            }
            try {
                rd.forward(request, response);
            } catch (Exception fwdex) {
                // A failed dispatch surfaces as a ServletException, not as
                // AgReplyForwardedException, so callers can tell it apart from a handled error.
                throwHandlerError(locale, handlerLoc, fwdex);
            }
        } else if (rd != null) {
            // Once the response is committed a forward is not possible, so the handler's output is
            // included into the partial response instead.
            if (webappDebug(2)) {
                dp("handleError(): Including error handler " + handlerLoc + " in WAR " + getWebappName());
            }
            try {
                rd.include(request, response);
            } catch (Exception incex) {
                throwHandlerError(locale, handlerLoc, incex);
            }
        } else {
            throwHandlerError(locale, handlerLoc, null);
        }

        // Ok, if we have gotten here we were able to forward the reply or otherwise call the error
        //  handler, so tell the caller by throwing the exception.
        throw new AgReplyForwardedException();
    }

    /*
    * Helper method whose only purpose is to throw a ServletException with a message stating
    *  that we were unable to invoke a needed error handler.
    */
    private void throwHandlerError(Locale locale, String location, Exception ex)
      throws ServletException
    {
        AgoRsrcMgr rsrcMgr = ResourcesRsrc.getIC();
        // The message is built for the client's locale from the handler location and the web
        // application name, and the dispatch exception, which may be null, is kept as the cause.
        String message = rsrcMgr.buildMessage(729,
          locale, location, getWebappName());
        throw new ServletException(message, ex);
    }

    private String getWebappName()
    {
        return m_context.getServletContextName();
    }

    private boolean webappDebug(int debugLevel)
    {
        return (m_server.getAgentDebug() >= debugLevel);
    }

    private void dp(String string)
    {
        System.out.println("AgWarErrorHandler." + string);
    }
}
