package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.NisPlusGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Locale;

import javax.naming.ConfigurationException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Lists the users of one NIS+ group. This resource's identifier is the group name, which is looked
 * up in the parent's context.
 */
public class NisPlusGroupUsersResource extends SecurityPrincipalResource
{
    /**
     * Enumerates the users of the NIS+ group identified by this resource.
     * @return enumeration of user names, null on error
     */
    public synchronized Enumeration enumerateResourceIdentifiers ()
    {
        Enumeration     eUsers = null;
    
        try {
            NisPlusGroup             group = (NisPlusGroup)
                getSecParent().getContext().lookup (getIdentifier());
            // On any failure eUsers stays null, which getMeta reports as a NamingException.
            eUsers = group.enumerateUsers();
        }
        catch (Exception e) {
            logException (e, ResourcesRsrc.getIC(), 43,
                          getIdentifier(), null);
        }
        
        return eUsers;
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
	 *                thrown by lookup operations
	 */
	public synchronized AgMetaData getMeta(Locale locale, boolean bFullData)
			throws NamingException
	{
		if (checkStaleContext() || checkStaleTimeStamp())
		{
			AgMetaData dirMeta = new AgMetaData();
			Enumeration enumeration = enumerateResourceIdentifiers();

			if (enumeration != null)
			{
				StringSort sorter = new StringSort(locale);
				Enumeration userList = sorter.sort(new UserNameEnumeration(
						enumeration), false);

				while (userList.hasMoreElements())
				{
					// No default domain is given, so each member name is taken as it stands.
					AgoPrincipalName qualName = new AgoPrincipalName(
							(String) userList.nextElement());

					AgMetaData entryMeta = new AgMetaData();
					entryMeta.setProperty("Name", qualName.getName());

					try
					{
						// The full name is parsed with the parent context's own parser so its last
						// component can serve as a short name.
						Name name = getSecParent().getContext().getNameParser(
								"").parse(qualName.getName());

						// An empty parsed name gets no ShortName but is still listed.
						if (!name.isEmpty())
						{
							// Anything after the first '=' is kept, for example "x=abc" gives
							// "abc". A component with no '=' or ending in '=' is kept whole.
							String shrtName = name.get(name.size() - 1);
							int iEq = shrtName.indexOf('=');

							if (iEq > -1 && iEq < shrtName.length() - 1)
								shrtName = shrtName.substring(iEq + 1);
							entryMeta.setProperty("ShortName", shrtName);
						}

						entryMeta.setProperty("SecurityObjectType",
								"NISPLUSUserInstance");
						dirMeta.appendTail(entryMeta);
					}
					catch (InvalidNameException e)
					{
						// An unparseable name is logged and left out of the listing. Other
						// NamingExceptions from the parser leave getMeta and keep the old listing.
						logException(e, ResourcesRsrc.getIC(),
								17,
								qualName.getName(), null);
					}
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
	public Reply get(Request request) throws HTTPException
	{
		Reply reply = null;
		InputStream in = null;
		AgMetaData meta = metaListing;

		try
		{
			String queryStr = request.getQueryString();

			if (queryStr != null)
			{
				AgoURLDecoder decoder = new AgoURLDecoder(
						new StringBufferInputStream(queryStr));
				decoder.parse();

				String sName = parseString(decoder.getValue(g_name));
				String sAction = parseString(decoder.getValue(g_action));

				// A single-group reply needs both a name and the info action. A name alone still
				// returns the member listing.
				if (sName != null && sAction != null
						&& sAction.equalsIgnoreCase(g_info))
				{
					// Info request for a single group
					return getGroupInfo(sName, request);
				}
			}

			meta = getMeta(request.getClient().getSession().getLocale());
		}
		catch (URLDecoderException e)
		{
			handleException(request, 400, ResourcesRsrc.getIC(),
					54, getURL(), null, -1, null, null,
					e);
		}
		catch (IOException e)
		{
			handleException(request, 400, ResourcesRsrc.getIC(),
					55, null, null, -1, null, null, e);
		}
		catch (ConfigurationException e)
		{
			handleException(request, 500, ResourcesRsrc.getIC(),
					46, null, null, -1, null, null, e);
		}
		catch (NamingException e)
		{
			// A naming failure here is reported as 400 against this group's identifier.
			// ConfigurationException is caught above as 500.
			handleException(request, 400, ResourcesRsrc.getIC(),
					43, getIdentifier(), null, -1, null,
					null, e);
		}

		// Client copy is still current
		if (checkIfModifiedSince(request) == 1)
			return createDefaultReply(request, 304);

		in = streamMeta(meta.getFirstChild(), 3, null, null, request,
				"NisPlus Group Users Data");
		reply = createDefaultReply(request, 200);
		reply.setLastModified(lastMod_stamp);
		reply.setStream(in);

		return reply;
	}

    /**
     * Creates nis+ group information for the named group.
     * @param sName group name to lookup 
     * @return modified meta data, null if name not found
     */
    public AgMetaData getGroupInfoMeta (String sName)
    {
        // Only a NamingException yields null. If the bound object is not a NisPlusGroup, the cast
        // exception propagates.
        AgMetaData              meta = new AgMetaData();

        try {
            // sName is resolved in the parent's context, so it can name any group there, not only
            // this one.
            NisPlusGroup             group = (NisPlusGroup)
                getSecParent().getContext().lookup (sName);
            
            meta.setProperty ("Name", sName);
            meta.setProperty ("FullyQualifiedName", group.getQualifiedNameString());
            meta.setProperty ("Description", group.getDescription());
            meta.setProperty ("Permissions",
                         new Integer(group.getPermissions()).toString());
            meta.setProperty ("SecurityObjectType", "NISPLUSGroup");
        }
        catch (NamingException e) {
            meta = null;
        }
        
        return meta;
    }
    
    /**
     * Creates nis+ group information for given group.
     * Traps exceptions and generates error replies 
     * for the client making the request when needed. 
     * Generates a meta file stream based on the request path. 
     * @param sName nis+ group name
     * @param request HTTPRequest object for request arguments
     * @return a downloadable meta file object
     * @exception HTTPException a generic proxy for any exception
     */
    public Reply getGroupInfo (String sName, Request request)
        throws HTTPException
    {                    
        InputStream             in = null;
        AgMetaData              meta = getGroupInfoMeta (sName);                    
            
        if (meta == null) {                
            handleException (request, 400, 
                             ResourcesRsrc.getIC(), 39, 
                             sName, null, -1, null, null, null);
        }
        
        in = streamMeta (meta, 3,
                        null, null, request, "NisPlus Group Data");    
        // This reply skips the If-Modified-Since check and sets no Last-Modified, so it is never
        // answered with 304.
        Reply reply = createDefaultReply (request, 200);    
        reply.setStream (in);
        
        return reply;
    }
}
