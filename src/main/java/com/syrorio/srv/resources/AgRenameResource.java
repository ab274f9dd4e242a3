/*
 * Handles a POST that renames a resource within its parent container. The body is metadata giving
 * the current URL and the new name. The name is checked, along with any clash with an existing
 * child and write access to both the resource and its parent; then the resource's identifier and
 * URL attributes are rewritten and the parent is marked modified. Errors go through
 * handleException with status 400, 403 or 500 and a message number, and success is an empty 200
 * reply.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbutil.AgoRenameExistsException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.io.InputStream;

public class AgRenameResource  extends HTTPResource {

    public Reply post(Request request) throws HTTPException {

        AgMetaData metaIn = null;

        AmbryWebbase webmaster = getWebmaster();
        HTTPResource root = (HTTPResource) webmaster.getRootResource();
        request.getClient().getSession();
        
        InputStream in = null;
        String oldUrl = null;
        String newName = null;

        checkDesignPort(request);

        try {
            in = request.getInputStream();
            if (in == null)
                handleException(request, 400,
                    ResourcesRsrc.getIC(), 170,
                    null, null,
                    171,
                    null, null, null);

            sendContinue(request);
            metaIn = MetaDataParser.fromStreamNE(in);
            in.close();
            in = null;
           
            oldUrl = (String) metaIn.getStringValue("URL", null);
            newName = metaIn.getStringValue("NewName", null);
            // Both keys are required; message 609 carries whatever values were read.
            if (( oldUrl == null )|| ( newName == null )) {
                handleException(request, 400,
                    ResourcesRsrc.getIC(), 609,
                    oldUrl, newName,
                    -1, null, null, null);
            }
            if( ! validateResourceName( newName)) {
                 handleException(request, 400,
                    ResourcesRsrc.getIC(), 610,
                    oldUrl, newName,
                    -1, null, null, null);
            }
            HTTPResource resource = null;
            try {
              resource = (HTTPResource) lookupResource(root, oldUrl);
            }catch( AmbryInternalException ex ) {
              handleException(request, 400,
                    ResourcesRsrc.getIC(), 615,
                    oldUrl, null,
                    -1,
                    null, null, ex);
            }
            ContainerResource oldParent = (ContainerResource) resource.getParent();
            resource.getWebbase();

           // A sibling with the new name blocks the rename; the catch below maps this to 403 with
           // message 612.
           if (oldParent.lookup( newName ) != null) {
              throw new AgoRenameExistsException( newName );
           }
           // Level 2 permission is checked on the resource and also on the parent whose entry
           // changes.
           resource.checkSecurityHttp(request, 2);
           oldParent.checkSecurityHttp(request, 2);

           // rename the resource and update its URL
           resource.setValue(ATTR_IDENTIFIER, newName );
           // Example: parent /docs/ and name b give /docs/b, or /docs/b/ when the resource is a
           // container.
           String url = oldParent.getURL() + newName;
           if (resource instanceof ContainerResource) url += "/";
           resource.setValue(ATTR_URL, url );
           oldParent.markModified();
           // Other cluster members are told to invalidate the parent's URL, with no invalidator
           // object.
           if (inServerCluster) getServer().notifyInvalidation(oldParent.getURL(), null);
        } catch (java.io.IOException ex) {
            handleException(request, 500,
                ResourcesRsrc.getIC(), 611,
                oldUrl, null,
                -1, 
                null, null, ex);
        } catch (ClientException cx) {
            handleException(request, 500,
                ResourcesRsrc.getIC(), 611,
                oldUrl, null,
                -1, 
                null, null, cx);
        } catch (AgoRenameExistsException ex ) {
              handleException(request, 403,
                ResourcesRsrc.getIC(), 612,
                oldUrl, newName,
                -1, 
                null, null, ex);
        } finally {
            // After a normal close in is null, so this only drains a body left unread by an
            // earlier failure.
            if (in != null) {
                try {
                    consumeInputStream(in);
                } catch (java.io.IOException ex) {}
                in = null;
            }
        }

        Reply reply = request.makeReply(200);
        reply.setContentLength(0);
        return reply;
    }
    /**
     * A slash would put the name across path segments. An empty name is rejected.
     */
    private static boolean validateResourceName(String name) {
	if( name.length() == 0 || name.indexOf('/') != -1 ) {
            return false;
	}
        return true;
    } 
}
