/*
 * Serves GET on a CAR file according to its AccessMode. "binary" is passed to the file resource's
 * get, while text, XML or no mode renders the header metadata through getMetaDataText. Forced
 * log-on and HTTP security are checked first. Access violations become 403, storage errors become
 * 500 with message 720 and I/O errors become 500 with message 721.
 */
package com.syrorio.srv.resources;

import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.io.InputStream;

/**
 * AgCarResource is a file resource whose contents are in the CAR file
 * format. When this resource is given a GET, it returns by default
 * the metadata from the CAR header, encoded in a textual format.
 * If the request specifies its AccessMode as "binary", the file
 * itself is returned.
 */

public class AgCarResource
    extends AgFileResource {


    public synchronized Reply get(Request req) throws HTTPException {
        Reply reply = null;
		InputStream istr = null;
        if (agentDebug(2)) {
            dp("AgCarResource.get(): Entering for "+getURL());
        }

        try {
            checkForceLogOn();
            checkSecurityHttp(req, 1);
            AgRequestParameters agrequest =
                processRequestParameters(req);

			String accessMode = agrequest.getValue(HTTPResource.g_accessMode);

		    // Sorts the modes: for example "binary" reaches super.get, while an unknown value such
		    // as "foo" is reported as 400 with message 215.
		    if( accessMode != null &&
				!accessMode.equals(HTTPResource.g_accessModeText) && 
				!accessMode.equals(HTTPResource.g_accessModeXML) ){

			        if (!accessMode.equals(HTTPResource.g_accessModeBinary)) {
	                    handleException(req,
	                                    400,
	                        ResourcesRsrc.getIC(),
	                        215,
	                        accessMode,
	                        null,
	                        -1, null, null, null);
					}  else  reply =  super.get(req);
											
			} else {
			
				if( accessMode == null ) {
					// Default AccessMode is Text
					accessMode = HTTPResource.g_accessModeText;
				}	
	            // Reads the stored content through the session from the request parameters, and
	            // renders its metadata in the chosen mode.
	            istr = getContent(agrequest.getSession());
	            try{
	               reply = getMetaDataText( req, istr, accessMode);
	            }
	            finally{
	               // The content stream is closed in finally, even when rendering throws.
	               istr.close();
	            }
	        }
           
        } catch (AccessRightsViolation arv) {
            handleException(req,
                            403,
                            ResourcesRsrc.getIC(),
                 216,
                 null,
                            null,
                 217,
                            null, null, arv);
        } catch (AmbryException ae) {
            // A storage exception that wraps a forced log-on is rethrown as that exception instead
            // of being reported as a 500.
            if ((ae.m_parent != null) &&
             (ae.m_parent instanceof AgForceLogOnException)) {
             throw (AgForceLogOnException) ae.m_parent;
            }
            handleException(req,
                            500,
                            ResourcesRsrc.getIC(),
                 720,
                 "EAR",
                            null,
                            -1, null, null, ae);
        } catch (IOException e) {
            handleException(req,
                            500,
                            ResourcesRsrc.getIC(),
                            721,
                 "EAR",
                            null,
                            -1, null, null, e);
        }
        if (agentDebug(2)) {
            dp("AgCarResource.get(): Done for "+getURL());
        }
        return reply;
    }


	/**
	 * Debug level 2 or higher enables the entry and exit messages in get.
	 */
	protected boolean agentDebug(int level) {
	    return (getServer().getAgentDebug() >= level);
	}

}
