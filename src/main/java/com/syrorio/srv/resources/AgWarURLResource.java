/*
 * Handles requests for a web application by finding that application's resource under the webbase
 * root, using this object's business object name, and then handing the request to it. Both get and
 * head go through perform; head then removes the body. getRequestDispatcher does the same lookup
 * to reach the application's servlet context. In perform, failures become error replies through
 * handleException, except two cases: an HTTPException is thrown on unchanged, and a servlet error
 * after content was already emitted becomes a ClientException.
 */
package com.syrorio.srv.resources;

import com.syrorio.shr.http.AgoServletException;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.busobj.AgoWarServletContext;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.EmittedReplyContent;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.HTTPFilter;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.ReplyContent;
import com.syrorio.srv.http.Request;

import java.io.IOException;

import javax.servlet.RequestDispatcher;

/**
 * This class is responsable for resolving the resource given the AMBRY URL
 *
 */
public class AgWarURLResource extends AgServletResource {
    /**
     * Read the resource corresponding to the passed URL.
     *
     * @param request Request
     * @return Reply
     * @throws HTTPException
     * @throws ClientException
     */
    public Reply get(Request request)
        throws HTTPException, ClientException {

        // No filters are passed, so perform runs with a null filter array.
        return perform( request, null);
    }

    /**
     * Perform head.
     *
     * @param request Request
     * @return Reply
     * @throws HTTPException
     * @throws ClientException
     */
    public Reply head(Request request)
        throws HTTPException, ClientException {

        // HEAD runs the full request, so the application does the same work as for GET; only the
        // body is dropped afterwards.
        Reply reply = perform( request, null);

        // An IOException while closing is ignored, so the reply is still returned to the caller.
        try {
            reply.closeStream();
            reply.setNoBody();
        } catch (IOException ioex) {
        }

        return reply;
    }

    /**
     * Return the HTTP Resource for this object.
     *
     * @return AgWarResource
     */
    public AgWarResource getWarResource() {
        AgWarResource warRsrc = null;
        try{
            AmbryWebbase wb = getWebbase();
            // The application is looked up under the webbase root by the business object name. Any
            // exception from this lookup makes the method return null rather than throw.
            HTTPResource root = (HTTPResource) wb.getRootResource();
            String warName = getBusinessObjectName();
            warRsrc = (AgWarResource)HTTPResource.lookupResource(root, warName);
            if(warRsrc != null) {
                return warRsrc;
            }
            return null;
        }

        catch(Exception ex) {
        }
        return null;
    }

    /**
     * Return a request dispatcher.
     *
     * @param uripath String
     * @return RequestDispatcher
     */
    public RequestDispatcher getRequestDispatcher(String uripath) {
        AgWarResource warResource = getWarResource();
        if(warResource == null) {
            return null;
        }

        AgoWarServletContext context = (AgoWarServletContext)warResource.getContext();
        if(context != null) {
            // The resource's own URL prefix is removed so the context sees a path relative to
            // itself. For example, if getURL() is "/app" and uripath is "/app/x.jsp", the
            // dispatcher is asked for "/x.jsp".
            if(uripath.startsWith(getURL())) {
                uripath = uripath.substring(getURL().length());
            }
            return context.getRequestDispatcher(uripath);
        }
        return null;
    }

    /**
     * Perform the request.
     *
     * @param request Request
     * @param filters array of HTTPFilter
     * @return Reply
     * @throws HTTPException
     * @throws ClientException
     */
    public Reply perform( Request request, HTTPFilter filters[])
        throws HTTPException, ClientException {

        Reply reply =null;
        String url = null;
        String warName = null;

        AmbryWebbase wb = getWebbase();
        HTTPResource root = (HTTPResource) wb.getRootResource();
        warName = getBusinessObjectName();
        url = warName;

        try {
            // look  up the web app
            AgWarResource warRsrc = (AgWarResource)HTTPResource.lookupResource(root, url);

            // A missing application raises AmbryInternalException, which the catch below reports
            // as a 404 naming warName.
            if(warRsrc == null) {
                throw new AmbryInternalException(
                    null,
                    ResourcesRsrc.getIC(),
                    78,
                    url,
                    null);
            }

            // The security check runs before the reply exists, so if it throws, reply is still
            // null in the handlers below.
            warRsrc.checkSecurityHttp(request, 16);

            reply = request.makeReply(200);

            warRsrc.service(request, reply);
        }
        catch (AgReplyForwardedException rfex) {
            // Do nothing
        }
        catch (AgoServletException se) {
            // A status of 0 means the servlet exception carried no status, so it is reported as
            // 500.
            int status = se.getStatus();
            if(status == 0) {
                status = 500;
            }
            // If we emitted any content into reply we cannot send html error so throw client exception.
            if(reply != null) {
                ReplyContent content = reply.getReplyContent();
                if(content instanceof EmittedReplyContent) {
                    throw new ClientException(request.getClient(), se);
                }
            }
            handleException(
                    request,
                    status,
                    se.getMessage(),
                    null,
                    se);
        }
        catch (HTTPException x) {
            // This rethrow keeps an HTTPException out of the general Exception handler below,
            // which would otherwise turn it into a 400.
            throw x;
        }
        catch (AmbryInternalException x) {
            handleException(
                    request,
                    404,
                    ResourcesRsrc.getIC(),
                    17,
                    warName,
                    null,
                    -1,
                    null,
                    null,
                    x);
        }
        catch (Exception x) {
            // Any other failure is reported as 400 against this resource's URL. Unlike the other
            // handleException calls, this one also passes the reply.
            handleException(
                    request,
                    reply,
                    400,
                    ResourcesRsrc.getIC(),
                    595,
                    getURL(),
                    null,
                    -1,
                    null,
                    null,
                    x);
        }

        // The reply is null when a failure or forward happened before makeReply.
        return reply;
    }
}
