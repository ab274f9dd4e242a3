/*
 * Serves an NT security directory context as an HTTP resource. It lists child entries, turns them
 * into a sorted metadata listing, and answers GET requests with that listing, with a filtered list
 * of one domain kind, or with details of a single domain. getResourcesVector reads the directory.
 * getMeta caches the result in metaListing and m_resVec, and get later filters m_resVec. lookup
 * creates child resources on demand and registers them so later lookups reuse them.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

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
 * Default implementation of an NT Domain.  
 */
public class NTDomainResource extends SecurityResource
{
    /**
     * Holds the name list from the latest getMeta rebuild, with digit prefixes when this is the
     * NTSecurity container. The Primary/Local/Trusted filters in get read it, so they show the
     * state of the last rebuild rather than a fresh directory read.
     */
    Vector m_resVec;
    
    /**
     * Returns every entry name of this context, or null if listing or any per-entry lookup fails,
     * never a partial vector.
     */
    private synchronized Vector getResourcesVector()
    {
        Vector resources = null;
        AgNameClassTuple item = null;
        NamingEnumeration sList = null;
	String sName = null;
	AgCtx ctx = null;
	
        resources = new Vector();
        try 
	{
            sList = getContext().list("");
            while(sList.hasMoreElements())
            {
                item = (AgNameClassTuple)sList.next();
		sName = item.getName();
		
		// Only the container whose identifier equals NTSecurity, ignoring case, tags each entry
		// with its domain kind. To do that it looks up each child as AgCtx and reads its
		// description.
		if (getIdentifier().equalsIgnoreCase("NTSecurity"))
		{
		    // Prepend sName with '1' for Primary, '2' for Local and '3' for "trusted" domains
		    // to guarantee order.
		    ctx = (AgCtx)getContext().lookup(sName);
		    // An entry whose description matches none of the three strings is not added at all.
		    // Example: a child "CORP" described as "NT Primary Domain" is stored as "1CORP".
		    if ("NT Primary Domain".equals(ctx.getDescription()))
			resources.addElement("1"+sName);
		    else if ("NT Local Domain".equals(ctx.getDescription()))
			resources.addElement("2"+sName);
		    else if ("NT Trusted Domain".equals(ctx.getDescription()))
			resources.addElement("3"+sName);
		}
		else
		    // Not NT Security so add it anyway.
		    resources.addElement(sName);
            }
        }
        catch (Exception e) 
	{
	    logException(e, ResourcesRsrc.getIC(), 
			 25,
			 getIdentifier(), null);
            // Null is the failure signal for both callers. enumerateResourceIdentifiers passes it
            // on, and getMeta turns it into a ConfigurationException.
            return null;
        }
    
        return(resources);
    }

    /**
     * Enumerates the children of this parent.
     * @return Enumeration A collection of resource names, or null on error
     */
    public Enumeration enumerateResourceIdentifiers()
    {
	// Not synchronized itself; the directory read locks inside getResourcesVector.
	Vector resources = getResourcesVector();
	
	if (resources == null) return null;
	    
	return(resources.elements());
    }
    
    /**
     * Lookup the HTTPResource associated with name.
     * @param name The name of the target
     * @return The resource associated with name or null.
     * @see <code>HTTPResource</code>
     */
    public synchronized HTTPResource lookup(String name)
    {
	DirContext ctx = null;
        HTTPResource res = null;

        // The name is normalized first, so the cache key, the directory lookup and the
        // registration all use the same form.
        name = parseString(name);
	
        //check local
        if ((res= (HTTPResource) children.get(name)) == null)
	{
            try
	    {
		// The two fixed names map to the group and user containers. Any other name is treated as a
		// nested domain and gets a new NTDomainResource whose path extends this one by "/" plus
		// the name.
		if (name.equalsIgnoreCase("NTGroups"))
		{
		    ctx = (DirContext)getContext();
		    ctx = (DirContext)ctx.lookup("NTGroups");
		    // registerResource caches the child under name, so the next lookup of the same name is
		    // answered from children without querying the directory.
		    res = new NTGroupsResource(ctx,
					  m_sCtxPath + "/NTGroups");
		    registerResource(name, res, null);
		}
		else if (name.equalsIgnoreCase("NTUsers"))
		{
		    ctx = (DirContext)getContext();
		    ctx = (DirContext)ctx.lookup("NTUsers");
		    res = new NTUsersResource(ctx,
					 m_sCtxPath + "/NTUsers");
		    registerResource(name, res, null);
		}
		else
		{
		    ctx = (DirContext)getContext();
		    ctx = (DirContext)ctx.lookup(name);
		    res = new NTDomainResource(ctx,
                                               m_sCtxPath + "/" + name);
		    registerResource(name, res, null);
		}
            }
            catch (Exception e) 
	    {
		// When the directory lookup fails, res is still null, so the caller receives null; the
		// error is logged rather than thrown.
		logException(e, ResourcesRsrc.getIC(),
			     17, 
			     name, null);
            }
        }
        return(res);
    }

    /**
     * Generates an XSD-compliant object represents this 
     * container's properties.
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
	String sType = null;
	
	// The listing is rebuilt only when the context or timestamp is stale; bFullData has no effect
	// on this listing.
	if(checkStaleContext() || checkStaleTimeStamp())
        {
	    dirMeta = new AgMetaData();

	    // Storing the vector here is what gives the list filters in get their data.
	    m_resVec = getResourcesVector();
	    if (m_resVec == null)
		throw new ConfigurationException(
                    ResourcesRsrc.getIC().buildMessage(
                        46, 
                        (String)null, null));
	    
	    StringSort sorter = new StringSort(locale);
            Enumeration list = sorter.sort(new UserNameEnumeration(m_resVec.elements()), false);
            String name = null, domName = null;
	    while (list.hasMoreElements())
	    {
		name = (String)list.nextElement();
		entryMeta = new AgMetaData();
		// The leading digit set in getResourcesVector picks the type, and substring(1) drops it.
		// For example "2SALES" becomes Name "SALES" with type NTLocalDomain, plus a Content-Type
		// built by ContentType.setSubtype.
		if (name.charAt(0) == '1')
		{
		    domName = name.substring(1);
		    entryMeta.setProperty("Name", domName);
		    sType = "NTPrimaryDomain";
		    entryMeta.setProperty("Content-Type",
                        ContentType.setSubtype(domName, sType));
		}
		else if (name.charAt(0) == '2')
		{
		    domName = name.substring(1);
		    entryMeta.setProperty("Name", domName);
		    sType = "NTLocalDomain";
		    entryMeta.setProperty("Content-Type",
                        ContentType.setSubtype(domName, sType));
		}
		else if (name.charAt(0) == '3')
		{
		    domName = name.substring(1);
		    entryMeta.setProperty("Name", domName);
		    sType = "NTTrustedDomain";
		    entryMeta.setProperty("Content-Type",
                        ContentType.setSubtype(domName, sType));
		}
		else if (name.equals("NTGroups"))
		{
		    // The group and user containers carry no prefix and get no Content-Type, only their
		    // name and type.
		    entryMeta.setProperty("Name", name);
		    sType = "NTGroups";
		}
		else if (name.equals("NTUsers"))
		{
		    entryMeta.setProperty("Name", name);
		    sType = "NTUsers";
		}
		
		// Each entry, whatever its branch, is appended with its SecurityObjectType.
		entryMeta.setProperty("SecurityObjectType", sType);
		dirMeta.appendTail(entryMeta);
	    }
	    
	    metaListing = dirMeta;
	    // Resetting the timestamps after caching lets later calls return metaListing unchanged
	    // until it turns stale.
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
        String sList = null, sName = null, sAction = null;
	// Starts from the cached listing, so that listing is what gets streamed if an exception is
	// caught before meta is reassigned.
	AgMetaData meta = metaListing;
	AgMetaData dirMeta = null;
	AgMetaData entryMeta = null;
	
        try
	{
            String queryStr = request.getQueryString();
            if (queryStr != null)
	    {
                AgoURLDecoder d = new AgoURLDecoder(
		    new StringBufferInputStream(queryStr));
                d.parse();
                sList = (String)parseString(d.getValue("list"));
                sName = (String)parseString(d.getValue(g_name));
                sAction = (String)parseString(d.getValue(g_action));
		
		// Domain details are returned only when both a name and the info action are present. This
		// path skips the listing entirely.
		if (sName != null && sAction != null && 
		    sAction.equalsIgnoreCase(g_info))
		{
		    /* We need to get the NT information about this domain. */
		    return getDomainInfo(sName, request);
		}
            }
	    // Refreshes metaListing and m_resVec when stale, before the list filters below read
	    // m_resVec.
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
	
	// The list value is compared ignoring case, so "primary" also works. Each filter sorts
	// m_resVec, keeps the names with the matching digit and strips it. Example: list=Trusted with
	// ["1CORP","3PARTNER"] yields one entry, Name "PARTNER", type NTTrustedDomain.
	if ("Primary".equalsIgnoreCase(sList))
	{
	    // List Primary Domains
	    String name = null;
	    
	    dirMeta = new AgMetaData();
	    StringSort sorter = new StringSort(request.getClient().getSession().getLocale());
            Enumeration list = sorter.sort(new UserNameEnumeration(m_resVec.elements()), false);
	    while (list.hasMoreElements())
	    {
		name = (String)list.nextElement();
		if (name.charAt(0) == '1')
		{
		    entryMeta = new AgMetaData();
		    entryMeta.setProperty("Name", name.substring(1));
		    entryMeta.setProperty("SecurityObjectType", 
					       "NTPrimaryDomain");
		    dirMeta.appendTail(entryMeta);
		}
	    }
	    
	    meta = dirMeta;
	}
	else if ("Local".equalsIgnoreCase(sList))
	{
	    // List Local Domains
	    String name = null;

	    dirMeta = new AgMetaData();
	    StringSort sorter = new StringSort(request.getClient().getSession().getLocale());
            Enumeration list = sorter.sort(new UserNameEnumeration(m_resVec.elements()), false);
	    while (list.hasMoreElements())
	    {
		name = (String)list.nextElement();
		if (name.charAt(0) == '2')
		{
		    entryMeta = new AgMetaData();
		    entryMeta.setProperty("Name", name.substring(1));
		    entryMeta.setProperty("SecurityObjectType",
					       "NTLocalDomain");
		    dirMeta.appendTail(entryMeta);
		}
	    }

	    meta = dirMeta;
	}
	else if ("Trusted".equalsIgnoreCase(sList))
	{
	    // List Trusted Domains
	    String name = null;

	    dirMeta = new AgMetaData();
	    StringSort sorter = new StringSort(request.getClient().getSession().getLocale());
            Enumeration list = sorter.sort(new UserNameEnumeration(m_resVec.elements()), false);
	    while (list.hasMoreElements())
	    {
		name = (String)list.nextElement();
		if (name.charAt(0) == '3')
		{
		    entryMeta = new AgMetaData();
		    entryMeta.setProperty("Name", name.substring(1));
		    entryMeta.setProperty("SecurityObjectType", 
					       "NTTrustedDomain");
		    dirMeta.appendTail(entryMeta);
		}
	    }

	    meta = dirMeta;
	}
	else
	{
	    // When list is absent or unrecognized, the full cached listing is streamed.
	    meta = metaListing;
	}

	// The entries are streamed starting at the listing's first child.
	InputStream in = 
	    streamMeta(meta.getFirstChild(), 
		       3, null, null, request, 
		       "NT Domain Data");
	
	reply = createDefaultReply(request, 200);
	// Last-Modified comes from lastMod_stamp, which the timestamp reset in getMeta maintains.
	reply.setLastModified(lastMod_stamp);
	reply.setStream(in);
        return(reply);
    }

    /** 
     * Get basic information (Name/Description) about a domain.
     * @param sName The domain name.
     * @param request The user's request.
     * @return Reply A straem containing the domain's information.
     */
    public synchronized Reply getDomainInfo(String sName, Request request)
	throws HTTPException
    {
	AgCtx ctx = null;
	AgMetaData meta = null;
	String sDesc = null;
	
	try
	{
	    // sName is resolved relative to this resource's context, not through the children cache.
	    ctx = (AgCtx)getContext().lookup(sName);
	    sDesc = ctx.getDescription();
	    
	    // A domain without a description produces null instead of a reply.
	    if (sDesc == null)
		return null;
	    
	    meta = new AgMetaData();
	    meta.setProperty("Name", sName);
	    meta.setProperty("Description", sDesc);
	    // Any description other than the primary and local strings is reported as NTTrustedDomain.
	    if (sDesc.equals("NT Primary Domain"))
		meta.setProperty("SecurityObjectType", 
				       "NTPrimaryDomain");
	    else if (sDesc.equals("NT Local Domain"))
		meta.setProperty("SecurityObjectType", 
				       "NTLocalDomain");
	    else
		meta.setProperty("SecurityObjectType", 
				       "NTTrustedDomain");
	    
	    // Streams the single meta object itself rather than a first child. Unlike get, this reply
	    // sets no Last-Modified.
	    InputStream in = streamMeta(meta, 3, null, null, request, 
					"NT Domain Data");
	    Reply reply = createDefaultReply(request, 200);
	    reply.setStream(in);
	    return reply;
	}
	catch (Exception e)
	{
	    // Any failure, including a failed lookup or cast, is reported as a 400 with message 60
	    // naming the domain, and the method then returns null.
	    handleException(request, 400,
                            ResourcesRsrc.getIC(), 
			    60, sName, 
			    null, -1, null, null, e);
	}

	return null;
    }
    
    /**
     * Package-private constructor that stores the directory context and path this resource serves.
     * lookup builds child paths from m_sCtxPath.
     */
    NTDomainResource(DirContext ctx, String ctxPath) 
    {
        m_Ctx = ctx;
        m_sCtxPath = ctxPath;
    }
}
