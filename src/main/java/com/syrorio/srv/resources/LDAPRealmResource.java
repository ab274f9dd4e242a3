package com.syrorio.srv.resources;

import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * One node of an LDAP realm tree. Its children are "LDAPGroups", "LDAPUsers" or further nested
 * realms.
 */
public class LDAPRealmResource extends SecurityResource
{

    /**
     * Package-private constructor.
     */
    LDAPRealmResource(DirContext ctx, String ctxPath)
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
        HTTPResource res = null;
		name = parseString(name);

        // Children are cached by parsed name. A failed lookup registers nothing, so the same name
        // is tried again on the next call.
        if((res = (HTTPResource)children.get(name)) == null)
        {
			try
			{
				// The match is case-insensitive, but the context lookup always uses the fixed
				// spelling "LDAPGroups".
				if(name.equalsIgnoreCase("LDAPGroups"))
				{
					DirContext ctx = getContext();
					ctx = (DirContext)ctx.lookup("LDAPGroups");
					// Each child path is this path plus "/" and the child's name, so paths mirror
					// the context tree.
					res = new LDAPGroupsResource(ctx, m_sCtxPath+"/"+"LDAPGroups");
					registerResource(name, res, null);
				}
				else if(name.equalsIgnoreCase("LDAPUsers"))
				{
					DirContext ctx = getContext();
					ctx = (DirContext)ctx.lookup("LDAPUsers");
					res = new LDAPUsersResource(ctx, m_sCtxPath+"/"+"LDAPUsers");
					registerResource(name, res, null);
				}
				else
				{
					// Any other name is treated as a nested realm. If its lookup result is not a
					// DirContext, the cast fails, is logged and null is returned.
					DirContext ctx = getContext();
					ctx = (DirContext)ctx.lookup(name);
					res = new LDAPRealmResource(ctx,m_sCtxPath+"/"+name);
					registerResource(name, res, null);
				}
			}
			catch (Exception e)
			{
				logException(e, ResourcesRsrc.getIC(), 17, name,
							 null);
			}
        }

        return res;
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
        if(checkStaleContext() || checkStaleTimeStamp())
        {
            AgMetaData dirMeta = new AgMetaData();
            Enumeration enumeration = enumerateResourceIdentifiers();

            // Unlike the group and user listings, a failed enumeration is an error here. It
            // becomes a ConfigurationException, which get reports as status 500.
            if(enumeration == null)
                throw (new ConfigurationException(ResourcesRsrc.getIC().buildMessage(46, (String)null, null)));

            StringSort sorter = new StringSort(locale);
            Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);

            while(list.hasMoreElements())
            {
                String name = (String)list.nextElement();
                AgMetaData entryMeta = new AgMetaData();
				entryMeta.setProperty("Name", name);

				String sAction;
				// This comparison is case-sensitive, unlike the one in lookup. An entry named
				// "ldapgroups" is typed "LDAPRealm" here.
				if(name.equals("LDAPGroups"))
					sAction = "LDAPGroups";
				else if(name.equals("LDAPUsers"))
					sAction = "LDAPUsers";
				else
					sAction = "LDAPRealm";

				entryMeta.setProperty("SecurityObjectType", sAction);
                dirMeta.appendTail(entryMeta);
            }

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
        AgMetaData meta = metaListing;
        try
        {
            meta = getMeta(request.getClient().getSession().getLocale());
        }
		catch (NamingException e)
        {
            // Every NamingException, including the ConfigurationException above, is reported as a
            // server error.
            handleException(request, 500, ResourcesRsrc.getIC(), 46,
						 null, null, -1, null, null, e);
        }

        if(checkIfModifiedSince(request) == 1)
            return createDefaultReply(request, 304);

        InputStream in = streamMeta(meta.getFirstChild(),
									3, null, null, request, "LDAP Domain Data");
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
				SecurityResource sr = (SecurityResource)(enumeration.nextElement());
				sr.notifyInvalidation();
				sr.unloadContext();
            }
        }

		unloadContext();
    }

}
