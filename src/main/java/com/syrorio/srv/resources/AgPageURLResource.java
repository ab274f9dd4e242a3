package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgoException;
import com.syrorio.shr.page.AgoMethodUnsupportedException;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.busobj.AgoHttpRequestEvent;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.HTTPFilter;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.page.AgoPageInvoker;
import com.syrorio.srv.page.AgoPageRequestDispatcher;

import javax.servlet.RequestDispatcher;

/**
* Class AgPageURLResource extends the class Servlet Resource
*
*/
public class AgPageURLResource extends AgServletResource
{
  /**
   * gets a page request dispatcher for the given path
   * @return RequestDispatcher
   * @param s
   */
  public RequestDispatcher getRequestDispatcher(String s)
  {
  	RequestDispatcher returnObjectValue = new AgoPageRequestDispatcher(this,s);
  	return returnObjectValue;
  }
  /**
   * gets the Reply for this page url 
   * @return Reply
   * @param request
   * @param filters
   * @exception HTTPException
   * @exception ClientException
   */
  public Reply perform(Request request, HTTPFilter[] filters)
    throws HTTPException, ClientException
  {
    Reply reply = null;
    /**
     * Use the request to get the servlet request event
     * for this webbase.
     */
     Client client = request.getClient();
     AgiSession sess = client.getSession();
     AgiServer server = sess.getAgiServer();
     String UCS2KeyName = this.getWebbase().getDBName();
     // The servlet request event comes from the session's server invoker and is keyed by this
     // webbase's database name.
     AgoHttpRequestEvent ev = (AgoHttpRequestEvent) request.getServletRequest(server.getServletInvoker(), UCS2KeyName);
 
     /* 
     * Look up the page and invoke it here - 
     * so if it throws an exception I know its at this level and I can
     * throw the 'usual' errors.
     */
    AgDynamicPageResource lookupPage = null;  
    HTTPResource workingResource = (HTTPResource) this.getWebbase().getRootResource() ;
    String busObjName = this.getBusinessObjectName();
    
    try {      
      // The business object name is resolved against the webbase root. A resource of another type
      // fails the cast and ends in the generic 400 handler.
      lookupPage = (com.syrorio.srv.resources.AgDynamicPageResource) HTTPResource.lookupResource(workingResource, busObjName);
      if (null != lookupPage)
      {
      	reply = com.syrorio.srv.page.AgoPageInvoker.invokePage(request, lookupPage);
      } else {
        // A missing page is raised here so that the catch below turns it into a 404.
        throw new AmbryInternalException(null, ResourcesRsrc.getIC(), 78, busObjName, null); 
      }

     } catch (AmbryInternalException aex)
    {
      handleException(request, 404,
                      ResourcesRsrc.getIC(), 17, busObjName,
                      null, 1, null,null, null);
    }
    catch (AgoMethodUnsupportedException mex)
    {
      handleException(request, 501,
                ResourcesRsrc.getIC(), 80, 
                request.getMethod(), this.getURL(), -1, null, null, null);
    }
    catch (Exception e)
    {
     /**
      * this next block is 
      * for when someone throws an agoexception
      */
      if(e instanceof AgoException) {
         // Walks the parent chain only while each parent is an AgoException. A force-logon parent
         // is rethrown as is, and an access violation becomes a 403.
         Throwable parentEx = ((AgoException) e).m_parent;
         while( (parentEx != null) && parentEx instanceof AgoException) {
		   if(parentEx instanceof  AgForceLogOnException)
                          throw ( AgForceLogOnException)parentEx;
             if(parentEx instanceof  AccessRightsViolation) {
                 handleException(request, 403,
                      ResourcesRsrc.getIC(), 6,null, null,
                      -1, null, null, (AccessRightsViolation)parentEx );
             }           
             parentEx = ((AgoException) parentEx).m_parent;
         }
      }
      
      // HTTPExceptions pass through unchanged. All other failures become a 400 with message 595
      // and this URL.
      if(e instanceof HTTPException)
           throw (HTTPException)e;
      
      handleException(request, reply, 400,
                      ResourcesRsrc.getIC(), 595,
                      getURL(), null, -1, null, null, (Exception)e);
      
    }

    // Null if a handler above returns without throwing.
    return reply;
  }

}
