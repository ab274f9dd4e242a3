package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.NTUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Locale;

import javax.naming.NamingException;

/**
 * Lists the groups of one NT user. This resource's identifier is the user name, which is looked up
 * in the parent's context.
 */
public class NTUserGroupsResource extends SecurityPrincipalResource
{
    /**
     * Enumerates the groups the user identified by this resource belongs to.
     * @return enumeration of group names, null on error
     */
    public synchronized Enumeration enumerateResourceIdentifiers ()
    {
        Enumeration         eGroups = null;
    
        try {
        	 // The lookup goes through the parent's context because the identifier names a user
        	 // bound there, not in this resource's own context.
        	 NTUser               user = (NTUser)
                getSecParent().getContext().lookup (getIdentifier());
            eGroups = user.enumerateGroups();
        }
        catch (Exception e) {
            // On any failure eGroups stays null, which getMeta reports as a NamingException.
            logException (e, ResourcesRsrc.getIC(), 33, 
                          getIdentifier(), null);
        }
        
        return eGroups;
    }
    
	/**
	 * Gets parent resource meta data listing for resources contained in the
	 * tree.
	 * 
	 * @param locale
	 *            locale for sorting
	 * @param bFullData
	 *            not used by this resource
	 * @return server generated meta data for resource children
	 * @exception NamingException
	 *                during lookup operation
	 */
    public AgMetaData getMeta (Locale locale, boolean bFullData)
        throws NamingException
    {
        // The listing is rebuilt only when the context or the timestamp is stale. Otherwise the
        // cached listing is returned.
        if (checkStaleContext() || checkStaleTimeStamp()) {
            AgMetaData              dirMeta = new AgMetaData();
            Enumeration             enumeration =
                enumerateResourceIdentifiers();
            
            if (enumeration != null) {
                StringSort       sorter = new StringSort (locale);
                Enumeration             userList = 
                    sorter.sort (new UserNameEnumeration (enumeration), false);
        
                while (userList.hasMoreElements()) {
                    // No default domain is given, so each group name must carry its own
                    // qualification. Names failing isValid are dropped without logging.
                    AgoPrincipalName     qualName =
                        new AgoPrincipalName((String) userList.nextElement());
                                
                    if (qualName.isValid()) {
                        AgMetaData      entryMeta = new AgMetaData();
            
                        // Unlike the user and group listings, Name holds the qualified string
                        // here, not the short name.
                        entryMeta.setProperty ("Name",
                                               qualName.getQualifiedNameString());
                        // Groups outside the NT realm are tagged as SilverGroupInstance.
                        if (qualName.inNTRealm())
                            entryMeta.setProperty ("SecurityObjectType",
                                                   "NTGroupInstance");
                        else
                            entryMeta.setProperty ("SecurityObjectType",
                                                   "SilverGroupInstance");
            
                        dirMeta.appendTail (entryMeta);                            
                    }
                }           
            } else {
                throw new NamingException (getIdentifier());
            }

            metaListing = dirMeta;
            setTimeStamps();
        }
        
        return metaListing;
    }
        
    /**
     * Retrieves object data for this resource. Traps exceptions and generates
     * error replies for the client making the request when needed. Generates a
     * meta file stream based on the request path.
     * 
     * @param request
     *            HTTPRequest object for request arguments
     * @return a downloadable data object
     * @exception HTTPException
     *                a generic proxy for any exception
     */
    public Reply get (Request request)
        throws HTTPException
    {
        Reply                   reply = null;
        InputStream             in = null;
        AgMetaData              meta = metaListing;
    
        try {
            String      queryStr = request.getQueryString();
        
           if (queryStr != null) {
                AgoURLDecoder   decoder = 
                    new AgoURLDecoder (new StringBufferInputStream (queryStr));
                decoder.parse();
                
                String      sName = parseString (decoder.getValue (g_name));
                String      sAction = parseString (decoder.getValue (g_action));
                
                // A single-user reply needs both a name and the info action. A name alone falls
                // through to the group listing.
                if (sName != null && 
                    sAction != null && sAction.equalsIgnoreCase (g_info)) {
                    // Info request for a single user
                    return getUserInfo (sName, request);
                }
            }
    
            meta = getMeta (request.getClient().getSession().getLocale());                 
        }
        catch (URLDecoderException e) {
            handleException (request, 400,
                             ResourcesRsrc.getIC(), 54, 
                             getURL(), null, -1, null, null, e);
        }
        catch (IOException e) {
            handleException (request, 400, 
            		        ResourcesRsrc.getIC(), 55, 
                             null, null, -1, null, null, e);
        }
        catch (NamingException e) {
            // Every NamingException, including ConfigurationException, is reported here as 500.
            handleException (request, 500,
            			   ResourcesRsrc.getIC(), 46,
                             null, null, -1, null, null, e);
        }                
        
        // Client copy is still current
        if (checkIfModifiedSince(request) == 1)
            return createDefaultReply (request, 304);

        in = streamMeta (meta.getFirstChild(), 3,
                        null, null, request, "NT User Groups Data");    
        reply = createDefaultReply (request, 200);  
        reply.setLastModified (lastMod_stamp);    
        reply.setStream (in);
        
        return reply;
    }    
    
    /**
     * Gets NT user information for the named user.
     * @param sName user to lookup 
     * @return modified meta data, null if name is not found
     */
    public synchronized AgMetaData getUserInfoMeta (String sName)
    {
        // Only a NamingException yields null. If the bound object is not an NTUser, the cast
        // exception propagates.
        AgMetaData              meta = new AgMetaData();
                    
        try {
        	 // sName is resolved in the parent's context, so it can name any user there, not only
        	 // this resource's user.
        	 NTUser               user = (NTUser)
                getSecParent().getContext().lookup (sName);
            
            meta.setProperty ("Name", sName);
            meta.setProperty ("FullyQualifiedName", user.getQualifiedNameString());
            meta.setProperty ("FullName", user.getFullName());
            meta.setProperty ("Description", user.getDescription());
            meta.setProperty ("Permissions",
                         new Integer(user.getPermissions()).toString());
            meta.setProperty ("SecurityObjectType", "NTUser");
        }
        catch (NamingException e) {
            meta = null;
        }
        
        return meta;
    }
    
    /**
     * Gets NT user information for given user.
     * Traps exceptions and generates error replies for the client making
     * the request when needed. Generates a meta file stream based on the
     * request path. 
     * @param sName user name
     * @param request HTTPRequest object for request arguments
     * @return a downloadable meta file object
     * @exception HTTPException a generic proxy for any exception
     */
    public Reply getUserInfo (String sName, Request request)
        throws HTTPException
    {                    
        InputStream             in = null;
        AgMetaData              meta = getUserInfoMeta (sName);                    
            
        if (meta == null) {                
            // A user not found is reported as 400 with message 31.
            handleException (request, 400, 
                             ResourcesRsrc.getIC(), 31,
                             sName, null, -1, null, null, null);
        }
        
        in = streamMeta (meta, 3,
                        null, null, request, "NT User Data");    
        // This reply skips the If-Modified-Since check and sets no Last-Modified, so it is never
        // answered with 304.
        Reply reply = createDefaultReply (request, 200);    
        reply.setStream (in);
        
        return reply;
    }    
}
