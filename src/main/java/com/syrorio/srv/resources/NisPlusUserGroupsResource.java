package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.NisPlusUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Locale;

import javax.naming.NamingException;

/**
 *
 * This class is responsible for representing a <b>/security/domain/NISPLUSUsers/uid/NISPLUSGroups</b> 
 * resource.  This resource lists the groups which this user is a member of,
 * and delivers the user's information on request.
 *
 * @see NisPlusGroupsResource
 */
public class NisPlusUserGroupsResource extends com.syrorio.srv.resources.SecurityPrincipalResource {

    /* enumerateResourceIdentifiers()
     *
     * This method returns an enumeration of all the strings which would
     * identify the next level resources. In this case, the identifiers are the 
     * names of the groups to which this user belongs, or null if the user
     * cannot be looked up.
     *
     */
    public synchronized Enumeration enumerateResourceIdentifiers() {
	Enumeration eGroups = null;
	try {
		
	    // The user is looked up in the parent's context by this resource's identifier, not in a
	    // context of its own.
	    NisPlusUser user = (NisPlusUser)getSecParent().getContext().lookup(getIdentifier());
	    eGroups = user.enumerateGroups(); //get the group enumeration of the resources
	} catch (Exception e) {
	    // A failed lookup is logged and null is returned, which getMeta reports as an error.
	    logException(e, ResourcesRsrc.getIC(), 33, getIdentifier(), null);
	}
	return eGroups;
    }
	
    /*********************************************************************
     * Returns an AgMetaData listing of the valid group names of the groups
     * this user belongs to.
     **********************************************************************/
    public AgMetaData getMeta(Locale locale, boolean bFullData)	throws NamingException {
		
        /* Skip invalid names and update the meta with the valid ones. */
        if (checkStaleContext() || checkStaleTimeStamp()) {
            AgMetaData dirMeta = new AgMetaData();
            Enumeration enumeration = enumerateResourceIdentifiers();	
            if (enumeration != null) {		  
                StringSort sorter = new StringSort(locale);
                Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);
                while (list.hasMoreElements()) {
				
                    // The names are parsed as already qualified. Entries that do not parse as
                    // valid are skipped without logging.
                    AgoPrincipalName qualName = new AgoPrincipalName((String)list.nextElement());
                    if (qualName.isValid()) {
                        AgMetaData entryMeta = new AgMetaData();
                        // Name holds the fully qualified string here, unlike the users and groups
                        // listings, which store the plain name.
                        entryMeta.setProperty("Name", qualName.getQualifiedNameString());
                        // A user may belong to groups inside and outside a NIS+ realm; the type
                        // tells the two apart.
                        if (qualName.inNisPlusRealm())
                            entryMeta.setProperty("SecurityObjectType", "NISPLUSGroupInstance");
                        else
                            entryMeta.setProperty("SecurityObjectType", "SilverGroupInstance");
                        dirMeta.appendTail(entryMeta);
                    }
                }
            } else {
                throw new NamingException(getIdentifier());
            }
            metaListing = dirMeta;
            setTimeStamps();
        }
        return(metaListing);
    }    
	
	
    /*
     * get
     * This method handles the request to view the groups of this user.
     *
     * The Query String may contain the parameters (name=[nm]&action=[act]) 
     * where the nm (name) parameter names a user and the act (action)
     * parameter tells what should be done.  The only action handled is
     * "info", which retrieves the named user's information.
     *
     * @param Request - That being serviced.
     * @return Reply - a form containing either information or the forms.
     *
     */
    public Reply get(Request request) throws HTTPException {
        Reply reply = null;
	
        AgMetaData meta = metaListing;
        String sName = null, sAction = null;


        try {
            String queryStr = request.getQueryString();
            if (queryStr != null) {
                // DECODER
                AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));
                d.parse();

                // MORE ARGS?
                sName = parseString(d.getValue(g_name));
                sAction = parseString(d.getValue(g_action));
                // The shortcut needs both a name and action=info. A name alone falls through to
                // this user's group listing.
                if (sName != null && sAction != null && sAction.equalsIgnoreCase(g_info))
                    return getUserInfo(sName, request);
            }
					
            // META
            meta = getMeta(request.getClient().getSession().getLocale());
        } catch (URLDecoderException e) {
            handleException( request, 400, ResourcesRsrc.getIC(), 54, getURL(), null, -1, null, null, e);

        } catch (IOException e) {
            handleException( request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, e);

        } catch (NamingException e) {
            // Any naming failure here is a 500; unlike the users listing, there is no 404 case.
            handleException( request, 500, ResourcesRsrc.getIC(), 46, null, null, -1, null, null, e);
        }
		
        // Cache Check
        if (checkIfModifiedSince(request) == 1) {
            return createDefaultReply(request, 304);
        }
		
        // RENDER THE PAGE
        InputStream in = streamMeta(meta.getFirstChild(), 3, null, null, request, "NisPlus User Groups Data");
		
        // HEADER
        reply = createDefaultReply(request, 200);
        reply.setLastModified(lastMod_stamp);
        reply.setStream(in);
	
        return reply;
    }

	/*
	 * getUserInfoMeta
	 * This is a helper method which will retrieve the information from the
	 * NisPlusUser and supply them in a AgMetaData structure, or null if
	 * the user cannot be looked up.
	 */

	public AgMetaData getUserInfoMeta(String sName) {
		// On a NamingException meta becomes null, so callers must check for null. Other
		// exceptions, such as a failed cast, propagate.
		AgMetaData meta = new AgMetaData();

		try {

			// The name is looked up in the parent's context, as given, not in this resource's own
			// context.
			NisPlusUser user = (NisPlusUser)getSecParent().getContext().lookup(sName);

			// Get Information.
			meta.setProperty("Name", sName);
			meta.setProperty("FullyQualifiedName", user.getQualifiedNameString());
			meta.setProperty("FullName", user.getFullName());
			meta.setProperty("Description", user.getDescription());
			// Permissions is stored as a decimal string, e.g. 7 becomes "7".
			meta.setProperty("Permissions", new Integer(user.getPermissions()).toString());
			meta.setProperty("SecurityObjectType", "NISPLUSUser");
			
		} catch (NamingException e) {
			meta = null;
		}
		
		return meta;		
	}
	
	/*
	 * getUserInfo
	 * This is a helper method to generate the stream.
	 */

	public Reply getUserInfo(String sName, Request request) throws HTTPException {
		AgMetaData meta = getUserInfoMeta(sName);

		// A null meta means the lookup failed and is reported as 400 against the name.
		if (meta == null)
			handleException(request, 400, ResourcesRsrc.getIC(), 31, sName, null, -1, null, null, null);
		InputStream in = streamMeta(meta, 3, null, null,	request, "NisPlus User Data");
		// Unlike the listing replies, no Last-Modified is set, so this reply carries no timestamp
		// for If-Modified-Since.
		Reply reply = createDefaultReply(request, 200);
		reply.setStream(in);
		return reply;
	}
}
