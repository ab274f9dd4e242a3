package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.LDAPGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.ConfigurationException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Lists the users of one LDAP group. The group is this resource's own identifier, resolved through
 * the parent security resource's context.
 */
public class LDAPGroupUsersResource extends SecurityPrincipalResource
{
    /**
     * Get an enumeration of resource identifiers.
    */
    public synchronized Enumeration enumerateResourceIdentifiers()
    {
        Enumeration eUsers = null;

        try
        {
            // The lookup goes through the parent's context, so the identifier must be a name that
            // context can resolve to an LDAPGroup. Any failure, including the cast, is logged, and
            // null is returned, which getMeta reports as a NamingException without replacing the
            // cached listing.
            LDAPGroup group = (LDAPGroup)getSecParent().getContext().lookup(getIdentifier());
            eUsers = group.enumerateUsers();
        }
        catch(Exception e)
        {
           logException(e, ResourcesRsrc.getIC(), 43, getIdentifier(), null);
        }

        return eUsers;
    }
    /**
     * Return collection of resources identified by name in Enumeration that
     * exist within this context.  The metadata is regenerated only when the
     * context or the time stamp is stale.
     * @param locale locale to use when sorting results.
     * @return a collection of metadata containers for each resource enumerated
    */
    public synchronized AgMetaData getMeta(Locale locale, boolean bFullData)
    throws NamingException
    {
        // The listing is rebuilt only when stale; otherwise the cached metaListing is returned
        // unchanged. bFullData has no effect here.
        if(checkStaleContext() || checkStaleTimeStamp())
        {
            AgMetaData dirMeta = new AgMetaData();
            AgoPrincipalName qualName = null;
            Enumeration enumeration = enumerateResourceIdentifiers();

            if(enumeration != null)
            {
                StringSort sorter = new StringSort(locale);
                // The names are sorted for the given locale before any entry is built, so entries
                // are appended in sorted order.
                Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);

                while(list.hasMoreElements())
                {
                    qualName = new AgoPrincipalName((String)list.nextElement());
                    AgMetaData entryMeta = new AgMetaData();
					entryMeta.setProperty("Name", qualName.getQualifiedNameString());
					try
					{
						Name name = getSecParent().getContext().getNameParser("").parse(qualName.getName());
						if (!name.isEmpty())
						{
							//Get the right most CN=
							String shrtName = name.get(name.size()-1);
							// Keeps only the text after the first '=', e.g. "CN=jdoe" gives
							// "jdoe". With no '=' or a trailing one, as in "CN=", the whole
							// component is kept.
							int iEq = shrtName.indexOf('=');
							if(iEq > -1 && iEq < shrtName.length()-1)
								shrtName = shrtName.substring(iEq+1);
							entryMeta.setProperty("ShortName", shrtName);
						}
						entryMeta.setProperty("SecurityObjectType", "LDAPUserInstance");
						dirMeta.appendTail(entryMeta);
					}
					catch (InvalidNameException e)
					{
						// An unparseable name drops only that entry; the rest of the listing is
						// still built.
						logException(e, ResourcesRsrc.getIC(), 17,
									 qualName.getName(), null);
					}
                }
            }
            else
                throw new NamingException(getIdentifier());

            // The cache is replaced even by an empty listing. The time stamps are set afterwards
            // so that the next call finds it fresh.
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
        // Starts as the cached listing, which is what gets streamed if getMeta does not complete.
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

				// Only a name together with the info action returns one group's details. Any other
				// query falls through to the full listing.
				if(sName != null && sAction != null && sAction.equalsIgnoreCase(g_info))
					return getGroupInfo(sName, request);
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
        catch (ConfigurationException e)
        {
            handleException(request, 500, ResourcesRsrc.getIC(), 46,
						 null, null, -1, null, null, e);
        }
        catch (NamingException e)
        {
            handleException(request, 400, ResourcesRsrc.getIC(), 43,
						 getIdentifier(), null, -1, null, null, e);
        }

        // Checked after getMeta, because a rebuild resets the time stamps this comparison depends
        // on.
        if(checkIfModifiedSince(request) == 1)
            return createDefaultReply(request, 304);

        InputStream in = streamMeta(meta.getFirstChild(),
									3, null, null, request, "LDAP Group Users Data");
        reply = createDefaultReply(request, 200);
		reply.setLastModified(lastMod_stamp);
        reply.setStream(in);

        return reply;
    }

    /**
     * Returns null when the group lookup throws a NamingException; callers must test for null.
     */
    public AgMetaData getGroupInfoMeta(String sName)
    {
        AgMetaData meta = new AgMetaData();

        try
        {
            LDAPGroup group = (LDAPGroup)getSecParent().getContext().lookup(sName);
            meta.setProperty("Name", sName);
            meta.setProperty("FullyQualifiedName",
							 group.getQualifiedNameString());
			meta.setProperty("Description", group.getDescription());
			// Permissions are stored as a decimal string, e.g. 5 becomes "5".
			meta.setProperty("Permissions",(new Integer(group.getPermissions())).toString());
            meta.setProperty("SecurityObjectType", "LDAPGroup");

			//Now generate properties
			Hashtable hProps = group.getAttributes();
			if(hProps != null)
			{
				// Every directory attribute becomes an extra property, keyed by its attribute
				// name.
				Enumeration eProps = hProps.keys();

				while(eProps.hasMoreElements())
				{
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

    public Reply getGroupInfo(String sName, Request request) throws HTTPException
    {
		AgMetaData meta = getGroupInfoMeta(sName);

		if(meta == null)
			handleException(request, 400, ResourcesRsrc.getIC(), 39,
							sName, null, -1, null, null, null);

        InputStream in = streamMeta(meta,
									3, null, null, request, "LDAP Group Data");
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(in);

		return reply;
	}

    }
