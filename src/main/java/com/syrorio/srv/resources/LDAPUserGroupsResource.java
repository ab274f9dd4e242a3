/*
 * Serves, over HTTP, the list of groups that one LDAP user belongs to, and detail on a single
 * user. The get method decodes the query string and, for a name with the info action, answers
 * through getUserInfo and getUserInfoMeta; otherwise it answers with the group listing from
 * getMeta. getMeta rebuilds the shared metaListing from enumerateResourceIdentifiers only when it
 * is stale, then marks it fresh with setTimeStamps. Both the user's groups and the user detail are
 * looked up in the parent's context, and the group listing uses this resource's identifier as the
 * user's name.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.LDAPUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.NamingException;

public class LDAPUserGroupsResource extends SecurityPrincipalResource
{
    /**
     * Get an enumeration of resource identifiers.
    */
    public synchronized Enumeration enumerateResourceIdentifiers()
    {
        Enumeration eGroups = null;

        try
        {
            // Any failure, including the cast to LDAPUser, is logged, and null is returned, which
            // getMeta reports as a NamingException.
            LDAPUser user = (LDAPUser)getSecParent().getContext().lookup(getIdentifier());
            eGroups = user.enumerateGroups();
        }
        catch(Exception e)
        {
           logException(e, ResourcesRsrc.getIC(), 33, getIdentifier(), null);
        }

        return eGroups;
    }
    /**
     * Return collection of resources identified by name in Enumeration that
     * exist within this context.  The metadata is regenerated only when the
     * context or the time stamp is stale.
     * @param locale locale to use when sorting results.
     * @return a collection of metadata containers for each resource enumerated
    */
    public AgMetaData getMeta(Locale locale, boolean bFullData)
    throws NamingException
    {
        // While both checks report fresh, the cached listing is returned unchanged, so it keeps
        // the sort order of the locale that built it, whatever locale the caller passes now.
        if(checkStaleContext() || checkStaleTimeStamp())
        {
            AgMetaData dirMeta = new AgMetaData();
            AgoPrincipalName qualName = null;
            Enumeration enumeration = enumerateResourceIdentifiers();

            if(enumeration != null)
            {
                StringSort sorter = new StringSort(locale);
                Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);

                while(list.hasMoreElements())
                {
                    qualName = new AgoPrincipalName((String)list.nextElement());
                    // Names that AgoPrincipalName reports as invalid are dropped without logging,
                    // so the listing can hold fewer entries than the user's group enumeration.
                    if(qualName.isValid())
                    {
                        AgMetaData entryMeta = new AgMetaData();
					    // Name holds the qualified name string here; no separate short name is
					    // added for groups.
					    entryMeta.setProperty("Name", qualName.getQualifiedNameString());
						entryMeta.setProperty("SecurityObjectType", "LDAPGroupInstance");
						dirMeta.appendTail(entryMeta);
                    }

                }
            }
            else
                throw new NamingException(getIdentifier());

            // The listing is replaced only after the whole loop ends, and a null enumeration
            // throws before this, so the earlier listing and time stamps stay in place.
            metaListing = dirMeta;
            setTimeStamps();
        }

        return metaListing;
    }

    /**
     * Default get handler for lookups, lists, information, and errors
     * Generates result based on the method type requested
     * @param request request currently in progress
     * @return Reply object
     */
    public Reply get(Request request) throws HTTPException
    {
        Reply reply = null;
        // Starts as the cached listing and is replaced only when getMeta completes without an
        // exception.
        AgMetaData meta = metaListing;

       try
        {
            String queryStr = request.getQueryString();

            if(queryStr != null)
            {
    	        AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));
    	        d.parse();

				String sName = parseString(d.getValue(g_name));
				String sAction = parseString(d.getValue(g_action));

				// Detail needs both a name and an action equal to g_info, ignoring case, so a
				// query with a name and any other action, or with no action, still gets the group
				// listing.
				if(sName != null && sAction != null && sAction.equalsIgnoreCase(g_info))
					return getUserInfo(sName, request);
            }
            meta = getMeta(request.getClient().getSession().getLocale());
        }
        catch (URLDecoderException e)
        {
            handleException(request, 400, ResourcesRsrc.getIC(), 54,
						 getURL(), null, -1, null, null, e);
        }
        catch (IOException e)
        {
            handleException(request, 400, ResourcesRsrc.getIC(), 55,
						 null, null, -1, null, null, e);
        }
        catch (NamingException e)
        {
            handleException(request, 500, ResourcesRsrc.getIC(), 46,
						 null, null, -1, null, null, e);
        }

        // Checked after getMeta, which may just have refreshed the time stamps through
        // setTimeStamps.
        if(checkIfModifiedSince(request) == 1)
            return createDefaultReply(request, 304);

        InputStream in = streamMeta(meta.getFirstChild(),
									3, null, null, request, "LDAP User Groups Data");
        reply = createDefaultReply(request, 200);
		reply.setLastModified(lastMod_stamp);
        reply.setStream(in);

        return reply;
    }

    /**
     * Sets the fixed properties first, then copies each attribute from getAttributes, so an
     * attribute whose key matches a fixed one, such as Description, replaces the fixed value. Any
     * NamingException gives null rather than partial data.
     */
    public AgMetaData getUserInfoMeta(String sName)
    {
        AgMetaData meta = new AgMetaData();

        try
        {
            LDAPUser user = (LDAPUser)getSecParent().getContext().lookup(sName);
            meta.setProperty("Name", sName);
            meta.setProperty("FullyQualifiedName",
							 user.getQualifiedNameString());
			meta.setProperty("FullName", user.getFullName());
			meta.setProperty("Description", user.getDescription());
			meta.setProperty("Permissions",(new Integer(user.getPermissions())).toString());
            meta.setProperty("SecurityObjectType", "LDAPUser");

			//Now generate properties
			Hashtable hProps = user.getAttributes();
			if(hProps != null)
			{
				Enumeration eProps = hProps.keys();

				while(eProps.hasMoreElements())
				{
					// Attribute keys and values are cast to String, so each must be stored as a
					// String.
					String sKey = (String)eProps.nextElement();
					String sProp = (String)hProps.get(sKey);
					meta.setProperty(sKey, sProp);
				}
			}
        }
        catch(NamingException e)
        {
            meta = null;
        }

        return meta;
    }

    public Reply getUserInfo(String sName, Request request) throws HTTPException
    {
		// A null result from getUserInfoMeta is reported to the client as a 400 carrying the
		// requested name.
		AgMetaData meta = getUserInfoMeta(sName);

		if(meta == null)
			handleException(request, 400, ResourcesRsrc.getIC(), 31,
							sName, null, -1, null, null, null);

        InputStream in = streamMeta(meta,
									3, null, null, request, "LDAP User Data");
        // Unlike the listing reply, this reply has no last-modified time set.
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(in);

		return reply;
	}

    }
