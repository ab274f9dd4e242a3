package com.syrorio.srv.resources;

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

import javax.naming.NamingException;

/**
 * Default implementation of the resource associated with the 
 * users belonging to an NT group.
 */
public class NTGroupUsersResource extends SecurityPrincipalResource
{
    /**
     * Enumerates the users of this group.
     * @return Enumeration A collection of user names, or null on error
     */
    public synchronized Enumeration enumerateResourceIdentifiers()
    {
	Enumeration eUsers = null;
	NTGroup group = null;

	try
	{
	    // The group is looked up under this resource's identifier in the parent's context. Any
	    // failure is logged and null is returned.
	    group = (NTGroup)getSecParent().getContext().lookup(getIdentifier());

	    eUsers = group.enumerateUsers();
	}
	catch (Exception e)
	{
	    logException(e, ResourcesRsrc.getIC(), 
			 43,
			 getIdentifier(), null);
	}
	
	return eUsers;
    }

    /**
     * Generates an XSD-compliant object represents this 
     * container's meta properties.
     * @param locale java.util.Locale - The Locale object that reflects the
     *    servers locale settings for language localization.
     * @return AgMetaData An XSD-compliant object representing this 
     *         container's meta properties
     * @see AgMetaData
     */
    public AgMetaData getMeta(Locale locale, boolean bFullData)
	throws NamingException
    {
        AgMetaData dirMeta = null;
        AgMetaData entryMeta = null;
	
	if(checkStaleContext() || checkStaleTimeStamp())
        {
            dirMeta = new AgMetaData();
            // A null enumeration signals a failed lookup; it is reported and nothing is
            // cached.
            Enumeration enumeration = enumerateResourceIdentifiers();
            if(enumeration != null)
            {
                StringSort sorter = new StringSort(locale);
                Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);
                while(list.hasMoreElements()) 
		{
                    // Each name is parsed as already qualified, and its full qualified form is
                    // used as Name.
                    AgoPrincipalName qualName = new AgoPrincipalName((String)list.nextElement());                    
                    entryMeta = new AgMetaData();
                    entryMeta.setProperty("Name", qualName.getQualifiedNameString());
		    entryMeta.setProperty("SecurityObjectType", 
					       "NTUserInstance");
                    dirMeta.appendTail(entryMeta);
        	}
            }
            else
                throw new NamingException(getIdentifier());
	    
	    metaListing = dirMeta;
	    setTimeStamps();
        }
	return metaListing;
    }
    
    /**
     * Generate a reply from the requested URL.
     * @param request The parsed HTTP request
     * @return reply The reply object to send to the client
     * @see Request
     */
    public Reply get(Request request) throws HTTPException
    {
	Reply reply = null;
	AgMetaData meta = metaListing;
	
        try
	{
            String queryStr = request.getQueryString();
            if (queryStr != null)
	    {
                AgoURLDecoder d = new AgoURLDecoder(
		    new StringBufferInputStream(queryStr));
                d.parse();
                String sName = (String)parseString(d.getValue(g_name));
                String sAction = (String)parseString(d.getValue(g_action));
		
		// Only the info action with a name returns group details. A name alone still yields the
		// user listing.
		if (sName != null && sAction != null && 
		    sAction.equalsIgnoreCase(g_info))
		{
		    return getGroupInfo(sName, request);
		}
            }
	    meta = getMeta(request.getClient().getSession().getLocale());
	}
	catch (URLDecoderException e)
	{
            handleException(request, 400,
                            ResourcesRsrc.getIC(), 
			    54,
                            getURL(), null, -1, null, null, e);
	}
        catch (IOException e)
	{
            handleException(request, 400,
                            ResourcesRsrc.getIC(), 
			    55, 
                            null, null, -1, null, null, e);
	}
	catch (NamingException e)
	{
            handleException(request, 500, 
                            ResourcesRsrc.getIC(), 
			    46, 
                            null, null, -1, null, null, e);
	}

	// This runs after getMeta, so any rebuild has already reset the timestamps.
	if (checkIfModifiedSince(request) == 1)
	    return createDefaultReply(request, 304);

	InputStream in = 
	    streamMeta(meta.getFirstChild(), 3, null, null, request, 
		       "NT Group Users Data");

	reply = createDefaultReply(request, 200);
	reply.setLastModified(lastMod_stamp);
	reply.setStream(in);
        return(reply);
    }
    
    /** 
     * Get NT group information.
     * @param sName The group name.
     * @return AgMetaData The group's information, or null if the lookup fails.
     */
    public synchronized AgMetaData getGroupInfoMeta(String sName)
    {
	NTGroup group = null;
	// Only NamingException yields null. Any other failure propagates to the caller.
	AgMetaData meta = new AgMetaData();

	try
	{
	    // Looked up in the parent's context, the same one that supplies the group's users.
	    group = (NTGroup)getSecParent().getContext().lookup(sName);
	    meta.setProperty("Name", sName);
	    meta.setProperty("FullyQualifiedName", 
			     group.getQualifiedNameString());
	    meta.setProperty("Description", group.getDescription());
	    meta.setProperty("Permissions", 
			       (new Integer((group.getPermissions()))).toString());
	    meta.setProperty("SecurityObjectType", "NTGroup");
	}
	catch (NamingException e)
	{
	    meta = null;
	}

	return meta;
    }

    /** 
     * Get NT group information.
     * @param sName The group name.
     * @param request The user's request.
     * @return Reply A straem containing the group's information.
     */
    public Reply getGroupInfo(String sName, Request request)
	throws HTTPException
    {
	AgMetaData meta = getGroupInfoMeta(sName);

	// A missing group is reported with status 400.
	if (meta == null) 
	{
	    handleException(request, 400,
			    ResourcesRsrc.getIC(), 
			    39, 
			    sName, null, -1, null, null, null);
	}

	InputStream in = streamMeta(meta, 3, null, null, request, 
				    "NT Group Data");
	Reply reply = createDefaultReply(request, 200);
	reply.setStream(in);
	return reply;
    }
}
