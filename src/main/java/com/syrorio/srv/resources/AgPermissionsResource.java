/*
 * Answers a posted permissions request: the body is parsed as metadata naming a resource URL, an
 * operation and optionally a webbase name and access rights. lookupPermissionResource resolves the
 * URL from the webmaster's root resource, narrowing to a named webbase's root when the URL
 * resolves to the webbases listing. post then dispatches the "get", "set" or "check" operation to
 * that resource, and maps parse, I/O and not-found failures to 500, 404 or 400 replies.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
* Class AgPermissionsResource extends the class HTTPResource
* looks at the posted arguments and determines if a particular
* access is allowed to a particular block of webbase...
*/
public class AgPermissionsResource extends HTTPResource
{
  /**
   * gets, sets or checks the permissions
   * of the requested resource
   * @return Reply
   * @param request
   * @exception HTTPException
   */
  public Reply post(Request request) throws HTTPException
  {
    AgMetaData in = null;
    InputStream postStream = null;    
    String httpResource = null;
    String operation = null;
    String webbaseName = null;
    int newAccessRights = 0;
    Reply rpy = null;

    /**
     * Get the input stream
     */
    try
    {
      // The body is read and the client told to send it inside the try whose catches report
      // a failed read (IOException, ClientException).
      try
      {
        postStream = request.getInputStream();
        if (postStream == null)
          handleException(request, 400,
                  ResourcesRsrc.getIC(), 170, null, null, 171, null, null, null);
        sendContinue(request);
        in = MetaDataParser.fromStreamNE(postStream);
        // Closing and nulling the stream once parsed tells the finally block that nothing is left
        // to drain; any failure before this point leaves it non-null.
        postStream.close();
        postStream = null;
		
        // extract the value pairs
        httpResource = in.getStringValue("URL", null);
        operation = in.getStringValue("PermissionsType", null);
        webbaseName = in.getStringValue("Name", null);
        // AccessRights defaults to 0 when absent and is used only by the "check" operation.
        newAccessRights = in.getIntValue("AccessRights",0);
        
        // URL and PermissionsType are required; Name is optional and only matters when the URL
        // resolves to the webbases listing.
        if (( httpResource == null ) || ( operation == null ))
          handleException(request, 400,
                ResourcesRsrc.getIC(), 83, httpResource, operation, -1, null, null, null);
         
        HTTPResource objectToCheck = lookupPermissionResource(httpResource,webbaseName);          
     
         // Operations match case-insensitively, so "GET" and "get" behave alike; any other value
         // gets the same 400 message as a missing field.
         if(operation.equalsIgnoreCase("get"))
         {
           // Reading and changing security expressions both go through checkAdminPort first;
           // "check" does not.
           checkAdminPort(request);
           rpy = objectToCheck.getSecurityExpressions(request);
         } else if (operation.equalsIgnoreCase("set"))
         {
           checkAdminPort(request);
           // The vector starts empty and is handed to setSecurityExpressions with the parsed
           // metadata.
           Vector filterExpressions = new Vector();
           rpy = objectToCheck.setSecurityExpressions(request,in,filterExpressions);    
         } else if (operation.equalsIgnoreCase("check"))
         {
           rpy = objectToCheck.checkSecurityAccess(request,newAccessRights);
         } else
         {
            handleException(request, 400,
                       ResourcesRsrc.getIC(), 83, httpResource, operation, -1, null, null, null);
         }
      }
      catch (IOException ioe)
      {
        handleException(request, 500,
                        ResourcesRsrc.getIC(), 85, httpResource, null, -1, null, null, ioe);
      }
      catch (ClientException ce)
      {
        handleException(request, 500,
                        ResourcesRsrc.getIC(), 85, httpResource, null, -1, null, null, ce);
      }
      catch (HTTPException hex)
      {
      	throw hex;
      }
      catch (AgoException aex)
      {
        // A 404 is chosen when the exception itself, or the exception returned by
        // getParentException, is an AmbryInternalException, as raised for a URL that resolves to
        // nothing; other AgoExceptions fall to the 400 branch.
        Throwable rootObject = AgoException.getParentException(aex);
        if ((aex instanceof AmbryInternalException) 
                        || ((null != rootObject)
                            && (rootObject instanceof AmbryInternalException)))
        {
          // The not-found details go to standard output only when the server's client debug level
          // is above zero.
          if(getServer().getClientDebug() > 0)
          {
            /**
             * Display info about not found
             * resource being requested 
  		     */
            System.out.println(new StringBuffer()
                .append("AgPermissionsResource NOT_FOUND: URL=")
                  .append(httpResource)
                    .append(" op=")
                      .append(operation)
                         .append(" name=")
                           .append(webbaseName)
                             .append(" access=")
                               .append(newAccessRights).toString());
          }

          /**
           * Create reply for not found resource
  	       */
          rpy = request.makeReply(404);
          rpy.setContent(ResourcesRsrc.getIC().buildMessage(
            616,
              request.getClient().getSession().getLocale(),
                httpResource, null));
        }
        else
        {
          handleException(request, 400,
                        ResourcesRsrc.getIC(), 85, httpResource, null, -1, null, null, aex);
        }
      }
    } finally
    {
      // If the body was not fully read, the remaining input is consumed; an IOException while
      // doing so is deliberately ignored so it cannot mask the reply or the original exception.
      try
      {
         if (postStream != null){
           consumeInputStream(postStream);
         }
      }catch (IOException x2)
      {
         // Ignore
      }
      postStream = null;
    }
    return rpy;
  }
   /**
   * lookup Permission Resource
   * @return HTTPResource
   * @param httpResource
   * @param webbaseName
   */
   public static HTTPResource lookupPermissionResource(String httpResource, String webbaseName) throws AgoUnrecoverableSystemException
  {
    try {
       HTTPResource rootResource = null; 
       HTTPResource objectToCheck = null;
       rootResource = (HTTPResource) AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
       // The path is resolved starting from the webmaster's root resource, not from this resource.
       objectToCheck = (HTTPResource)lookupResource(rootResource,httpResource);
       if (objectToCheck == null)
           throw new AmbryInternalException(null, ResourcesRsrc.getIC(), 616, httpResource, null);
       
       // For example, a URL resolving to the webbases listing with Name "Sales" is replaced by the
       // webbase "Sales" looked up in the root directory, and, if that is an AgWebbaseResource, by
       // its webbase root resource.
       if((webbaseName != null ) && (objectToCheck instanceof AgMetaWebbasesResource)) { // want the root/WebBase
      	     objectToCheck = ((AgDirectoryResource)rootResource).lookup (webbaseName);
             if(null != objectToCheck && objectToCheck instanceof AgWebbaseResource)
                   objectToCheck = ((AgWebbaseResource)objectToCheck).getWebbaseRootResource();
        
             // A missing named webbase raises message 17.
             if(objectToCheck == null) {
                throw new AgoUnrecoverableSystemException( 
                 ResourcesRsrc.getIC().buildMessage(17, AmbryThread.getCurrentSession().getLocale(),httpResource,null));
             }
       }
       return objectToCheck;
    }
    catch(AmbryInternalException aex)
    {
       // Any AmbryInternalException, including the one thrown above for an unresolved URL, is
       // rethrown as AgoUnrecoverableSystemException with message 17 in the current session's
       // locale, keeping the original as its parent.
       throw new AgoUnrecoverableSystemException( aex,
                ResourcesRsrc.getIC().buildMessage(17, AmbryThread.getCurrentSession().getLocale(),httpResource,null));
    }
  }
}
