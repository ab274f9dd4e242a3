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
import com.syrorio.srv.security.LDAPGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Lists the groups of an LDAP realm and creates one LDAPGroupUsersResource child per group on
 * demand.
 */
public class LDAPGroupsResource extends SecurityPrincipalResource
{
    /**
     * The context and path are supplied by the realm resource that creates this one. The path is
     * the realm's path plus "/LDAPGroups".
     */
    LDAPGroupsResource(DirContext ctx, String ctxPath)
    {
        m_Ctx = ctx;
		m_sCtxPath = ctxPath;
    }

    /**
     * Get an enumeration of resource identifiers.
    */
    public synchronized Enumeration enumerateResourceIdentifiers()
    {
        Vector resources = new Vector();

        try
        {
            // Listing "" returns the direct entries of this context. Any failure, including an
            // entry that is not an AgNameClassTuple, is logged and returns null rather than a
            // partial list.
            NamingEnumeration sList = getContext().list("");
            while(sList.hasMoreElements())
            {
                AgNameClassTuple item = (AgNameClassTuple)sList.next();
                resources.addElement(item.getName());
            }
        }
        catch(Exception e)
        {
           logException(e, ResourcesRsrc.getIC(), 25,
						getIdentifier(), null);
           return null;
        }

        return resources.elements();
    }
    /**
     * Lookup the resource identified by name and return it.  If an error occurs,
     * log the error if possible to the appropriate log and return null.
     * @param name name of HTTPResource being looked up
     * @return HTTPResource instance represented by name.  Will be null on error.
     */
    public synchronized HTTPResource lookup(String name)
    {
        LDAPGroupUsersResource resGroupUsers = null;
		name = parseString(name);

        // Children are cached by parsed name, so the directory is consulted only the first time a
        // name is seen.
        if((resGroupUsers = (LDAPGroupUsersResource)children.get(name)) == null)
        {
			try
			{
				// The lookup result is not kept. It only confirms the name resolves to an
				// LDAPGroup. On failure the name is logged, nothing is registered and null is
				// returned.
				LDAPGroup group = (LDAPGroup)getContext().lookup(name);
				// The child gets no context of its own. It resolves its group by identifier
				// through the parent's context.
				resGroupUsers = new LDAPGroupUsersResource();
				registerResource(name, resGroupUsers, null);
			}
			catch (Exception e)
			{
				logException(e, ResourcesRsrc.getIC(), 17, name,
							 null);
			}
        }

        return resGroupUsers;
    }
    /**
     * Return collection of resources identified by name in Enumeration that
     * exist within this context.  The metadata is regenerated only when the
     * context or the time stamp is stale.
     * @param locale locale to use when sorting results.
     * @param bFullData whether to include the description and permissions of each group
     * @return a collection of metadata containers for each resource enumerated
    */
    public synchronized AgMetaData getMeta(Locale locale, boolean bFullData)
    throws NamingException
    {
        // The listing is rebuilt when stale, or when it was built with other bFullData.
        if(checkStaleContext() || checkStaleTimeStamp() || otherFullData(bFullData))
        {
            AgMetaData dirMeta = new AgMetaData();
            AgoPrincipalName qualName = null;
            Enumeration enumeration = enumerateResourceIdentifiers();

            if(enumeration != null)
            {
				// The realm is the parent's identifier up to the first ':', e.g. "realmA:x" gives
				// "realmA". An identifier without ':' is used whole.
				String sRealm = getSecParent().getIdentifier();
				int iDelim = sRealm.indexOf(':');
				if(iDelim != -1)
					sRealm = sRealm.substring(0,iDelim);

                StringSort sorter = new StringSort(locale);
                Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);

                while(list.hasMoreElements())
                {
                    // Qualifying with the realm and the "LDAP" type is what makes
                    // FullyQualifiedName differ from the bare Name.
                    qualName = new AgoPrincipalName((String)list.nextElement(),
													sRealm, "LDAP");
                    AgMetaData entryMeta = new AgMetaData();
					entryMeta.setProperty("Name", qualName.getName());
					entryMeta.setProperty("FullyQualifiedName",
										  qualName.getQualifiedNameString());

					try
					{
						Name name = getContext().getNameParser("").parse(qualName.getName());
						if (!name.isEmpty())
						{
							//Get the right most CN=
							String shrtName = name.get(name.size()-1);
							int iEq = shrtName.indexOf('=');
							if(iEq > -1 && iEq < shrtName.length()-1)
								shrtName = shrtName.substring(iEq+1);
							entryMeta.setProperty("ShortName", shrtName);
						}

						// Full data builds an LDAPGroup for every entry, so it costs one group
						// object per listed name.
						if(bFullData)
						{
	                        LDAPGroup group = new LDAPGroup(qualName);
                            entryMeta.setProperty("Description", group.getDescription());
                            entryMeta.setProperty("Permissions",(new Integer(group.getPermissions())).toString());
						}
                        entryMeta.setProperty("SecurityObjectType",
											  "LDAPGroup");
                        dirMeta.appendTail(entryMeta);
                    }
					catch (InvalidNameException e)
					{
						logException(e, ResourcesRsrc.getIC(), 17,
									 qualName.getName(), null);
					}
                }
            }
            else
                throw new ConfigurationException(ResourcesRsrc.getIC().buildMessage(46, (String)null, null));

            metaListing = dirMeta;
            setTimeStamps(locale, bFullData);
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
		String sName = null;
		String sAction = null;
        AgMetaData meta = metaListing;

        try
        {
            String queryStr = request.getQueryString();

            if(queryStr != null)
            {
    	        AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));
    	        d.parse();

				sName = parseString(d.getValue(g_name));
				sAction = parseString(d.getValue(g_action));

				// Any name parameter hands the whole request to that group's user resource,
				// whatever the action. The child parses the same query string again.
				if(sName != null)
				{
					LDAPGroupUsersResource ldapGU = (LDAPGroupUsersResource)lookup(sName);
					if(ldapGU == null)
						throw new NamingException(sName);
					return ldapGU.get(request);
				}
            }

			// The info action without a name selects the full listing with descriptions and
			// permissions.
			boolean bFullData = (sAction != null && sAction.equalsIgnoreCase(g_info))?true:false;
            meta = getMeta(request.getClient().getSession().getLocale(), bFullData);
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
			// A naming failure here is reported as not found for the requested name.
			handleException(request, 404, ResourcesRsrc.getIC(), 17,
						 sName, null, -1, null, null, null);
        }

        if(checkIfModifiedSince(request) == 1)
            return createDefaultReply(request, 304);

        InputStream in = streamMeta(meta.getFirstChild(),
									3, null, null, request, "LDAP Groups Data");
        reply = createDefaultReply(request, 200);
		reply.setLastModified(lastMod_stamp);
        reply.setStream(in);

        return reply;
    }

	/**
	 * Order: notify the cluster first, then invalidate each child and unload its context, then
	 * unload this resource's own context.
	 */
	public synchronized void notifyInvalidation(String url, Serializable param)
    {
        //If we can talk to other servers in this cluster, send a message to them
        //that we have changed.
        if(inServerCluster)
			getServer().notifyInvalidation(url, param);

		//Do our children, then self
		if(children != null)
        {
            Enumeration enumeration = children.elements();

            while(enumeration.hasMoreElements())
            {
				// Every child is expected to be a SecurityResource.
				SecurityResource sr = (SecurityResource)(enumeration.nextElement());
				sr.notifyInvalidation();
				sr.unloadContext();
            }
        }

		unloadContext();
    }

}
