package com.syrorio.srv.resources;

import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.NTGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Lists the NT groups bound directly in one naming context. Each group is served by a child
 * NTGroupUsersResource, which is created and registered on its first lookup.
 */
public class NTGroupsResource extends SecurityPrincipalResource
{
    /**
     * Enumerates the names of the NT groups in this naming context.
     * @return enumeration of group names, null on error
     */
    public synchronized Enumeration enumerateResourceIdentifiers ()
    {
        Vector              resources = new Vector();
                         
        try {
            // An empty name lists the context itself, so only its direct bindings are returned.
            NamingEnumeration   sGroups = getContext().list("");
        
            while (sGroups.hasMoreElements()) {
                // This cast holds only while the provider returns AgNameClassTuple entries. Any
                // other entry type throws here and is handled by the catch below.
                AgNameClassTuple item  =
                    (AgNameClassTuple) sGroups.next();
                resources.addElement (item.getName());
            }
        }
        catch (Exception e) {
            logException (e, ResourcesRsrc.getIC(), 42, 
                          null, null);
            // Null is returned instead of the names read so far. getMeta reports null as an
            // error.
            return null;
        }
                          
        return resources.elements();
    }
        
    /**
     * Return the named resource NTGroupUsers Resource object.
     * New objects are registered as children of this resource.
     * @param sID a source-specific resource identifier
     * @return NTGroupUsersResource object, null if not found, or on error
     */
    public synchronized HTTPResource lookup (String sID)
    {
        NTGroupUsersResource        resGroupUsers = null;

        sID = parseString (sID);
        // A cached child is returned without asking the context again. Only a cache miss checks
        // that the group still exists.
        if ((resGroupUsers =
            (NTGroupUsersResource) children.get (sID)) == null) {
            try {           
                // The looked-up group is not kept; the lookup only proves the name is bound. If it
                // throws, nothing is registered and null is returned.
                NTGroup             group =
                    (NTGroup) getContext().lookup (sID);
                resGroupUsers = new NTGroupUsersResource();
                registerResource (sID, resGroupUsers, null);
            }
            catch (Exception e) 
            {
                logException (e, ResourcesRsrc.getIC(), 17, 
                              sID, null);
            }
        }
        
        return resGroupUsers;       
    }
        
    /**
     * Get parent resource meta data listing for resources contained in the tree.
     * @return meta data for resource children
     */
    public synchronized AgMetaData getMeta (Locale locale, boolean bFullData)
        throws NamingException
    {
        // The listing is rebuilt when the context or the timestamp is stale, or when it was built
        // with other bFullData. Otherwise the cached metaListing is returned unchanged.
        if (checkStaleContext() || checkStaleTimeStamp() || otherFullData(bFullData)) {
            AgMetaData              dirMeta = new AgMetaData();
            Enumeration             enumeration =
                enumerateResourceIdentifiers();
    
            if (enumeration != null) {
                 NTGroup             group = null;
                 String              sDomain =
                     getSecParent().getIdentifier();
                 StringSort       sorter = new StringSort (locale);
                 Enumeration         userList =
                    sorter.sort (new UserNameEnumeration (enumeration), false);
    
                while (userList.hasMoreElements()) {
                    // Each sorted short name is paired with the parent's identifier as its domain
                    // to build the qualified name.
                    AgoPrincipalName     qualName =
                        new AgoPrincipalName ((String)userList.nextElement(), sDomain);
                    AgMetaData          entryMeta = new AgMetaData();
                    entryMeta.setProperty ("Name", qualName.getName());
                    entryMeta.setProperty ("FullyQualifiedName",
                                           qualName.getQualifiedNameString());
                    if (bFullData) {
                        // Full data costs one extra lookup per group. A NamingException here
                        // leaves getMeta before metaListing and the timestamps are replaced.
                        group = (NTGroup) getContext().lookup (qualName.getName());
                        entryMeta.setProperty ("Description", group.getDescription());
                        entryMeta.setProperty ("Permissions",
                                               new Integer(group.getPermissions()).toString());
                    }
                    entryMeta.setProperty ("SecurityObjectType", "NTGroup");
    
                    dirMeta.appendTail (entryMeta);
                }               
            } else {
                throw new ConfigurationException(ResourcesRsrc.getIC().buildMessage(46, (String)null, null));
            }
        
            metaListing = dirMeta;
            setTimeStamps(locale, bFullData);
        }
        
        return metaListing;
    }
            
    /**
     * Return meta data listing for directory resources contained in the tree.
     * Traps exceptions and generates error replies for the client
     * making the request when needed. Generates a meta file stream
     * based on the request path. 
     * @param request HTTPRequest object for request arguments
     * @return a downloadable meta file object
     * @exception HTTPException a generic proxy for any exception
     */
    public Reply get (Request request)
        throws HTTPException
    {
        Reply                   reply = null;
        InputStream             in = null;
        String                  sName = null, sAction = null;
        // Starts from the cached listing, so meta keeps it whenever getMeta is not reached or
        // throws.
        AgMetaData              meta = metaListing;
    
        try {
            String      queryStr = request.getQueryString();
        
           if (queryStr != null) {
               AgoURLDecoder   decoder =
                  new AgoURLDecoder (new StringBufferInputStream (queryStr));
                decoder.parse();
    
                sName = parseString (decoder.getValue (g_name));
                sAction = parseString (decoder.getValue (g_action));
                
                // A name parameter hands the whole request to the child resource, and the action
                // parameter is then ignored.
                if (sName != null) {
                    // Found a child leaf node, return it
                    NTGroupUsersResource ntGU = 
                        (NTGroupUsersResource) lookup (sName);
                    if (ntGU == null)
                        throw new NamingException (sName);
                    return ntGU.get (request);
                }
            }
    
            // Only the info action, matched without regard to case, asks for per-group details.
            boolean bFullData =
                sAction != null && 
                sAction.equalsIgnoreCase (g_info) ?
                    true : false;
            meta = getMeta (request.getClient().getSession().getLocale(), bFullData);              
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
        catch (ConfigurationException e) {
            handleException (request, 500,
            		      ResourcesRsrc.getIC(), 46,
                             null, null, -1, null, null, e);
        }
         catch (NamingException e) {
            // ConfigurationException is a NamingException, so its catch must stay above this one.
            // Every other naming failure is reported as 404 with the requested name.
            handleException (request, 404,
            		      ResourcesRsrc.getIC(), 17,
                             sName, null, -1, null, null, null);
        }                
    
        // Client copy is still current
        if (checkIfModifiedSince(request) == 1)
            return createDefaultReply (request, 304);  
    
        in = streamMeta (meta.getFirstChild(), 3,
                        null, null, request, "NT Groups Data");    
        reply = createDefaultReply (request, 200);  
        // Carries lastMod_stamp so that a later If-Modified-Since check can answer 304.
        reply.setLastModified (lastMod_stamp);    
        reply.setStream (in);
        
        return reply;
    }
        
    /**
     * Creates a <code>NTGroupsResource</code>.
     * @param ctx a names context handle
     * @param ctxPath a path prefix to the naming context
     */
    NTGroupsResource (DirContext ctx, String ctxPath)
    {
        // The context given here is the one this resource lists and looks names up in.
        m_Ctx = ctx;
        m_sCtxPath = ctxPath;
    }
}
