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
import com.syrorio.srv.security.LDAPUser;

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
 * Default implemetation of the resource associated with a LDAP User
 * directory.
 */
public class LDAPUsersResource extends SecurityPrincipalResource
{
    /**
     * Enumerates the children of this <code>HTTPContainer</code>.
     * @return Enumeration <code>null</code> will be returned if there
     *         is an exception.
     */
    public synchronized Enumeration enumerateResourceIdentifiers()
    {
        // Collects the entry names of the directory context in listing order. Any failure is
        // logged and yields null rather than a partial list, which getMeta reports as an
        // error.
        Vector resources = new Vector();
        AgNameClassTuple item = null;
        NamingEnumeration sList = null;
	String sName = null;
	
        try 
	{
            sList = getContext().list("");
            while(sList.hasMoreElements())
            {
                item = (AgNameClassTuple)sList.next();
		sName = item.getName();
		
                resources.addElement(sName);
            }
        }
        catch (Exception e) 
	{
	    logException(e, ResourcesRsrc.getIC(), 
			 25,
			 getIdentifier(), null);
            return null;
        }
    
        return resources.elements();
    }

    /**
     * Lookup the HTTPResource associated with name.
     * @param name The name of the target
     * @return The resource associated with name or null.
     * @see <code>HTTPResource</code>
     */
    public synchronized HTTPResource lookup(String name)
    {
        LDAPUserGroupsResource resUserGroups 
	    = (LDAPUserGroupsResource)null;
        LDAPUser user = null;

        // The parsed name is used both as the cache key and for the directory lookup.
        name = parseString(name);
	
        //check local
        if ((resUserGroups = (LDAPUserGroupsResource)children.get(name)) == null) 
	{
            // The directory lookup must succeed before a groups resource is created and
            // registered. If it throws, the failure is logged and null is returned, so an unknown
            // user is never cached.
            try 
	    {
	        // Call lookup for the bean
		user = (LDAPUser)this.getContext().lookup(name);
		
		// Create a new groups resource.
		resUserGroups = new LDAPUserGroupsResource();
		registerResource(name, resUserGroups, null);
            }
            catch (Exception e) 
	    {
		logException(e, ResourcesRsrc.getIC(), 
			     17, 
			     name, null);
            }
        }
        return(resUserGroups);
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
    public synchronized AgMetaData getMeta(Locale locale, boolean bFullData)
	throws NamingException
    {
        Enumeration enumeration = null;
	LDAPUser user = null;
        AgMetaData dirMeta = null;
        AgMetaData entryMeta = null;
        String sRealm = null;
        int iDelim = -1;
	
	// The listing is rebuilt when the context or timestamp is stale, or when it was built with
	// other bFullData. Otherwise the cached metaListing is returned unchanged.
	if(checkStaleContext() || checkStaleTimeStamp() || otherFullData(bFullData))
        {	    
	    dirMeta = new AgMetaData();	    
	    enumeration = enumerateResourceIdentifiers();
	    if(enumeration != null)
	    {
                // Extract the Realm name from this container
                sRealm = getSecParent().getIdentifier();
                
                // Only the part before the first colon is used as the realm, e.g. "Realm1:xyz"
                // becomes "Realm1". An identifier without a colon is used whole.
                if((iDelim = sRealm.indexOf(':')) != -1)
                {
                    sRealm = sRealm.substring(0, iDelim);
                }
                
                StringSort sorter = new StringSort(locale);
                Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);
                while(list.hasMoreElements()) 
		{
		    // Each entry name is qualified with the realm and the "LDAP" type.
		    AgoPrincipalName qualName = new AgoPrincipalName((String)list.nextElement(), sRealm, "LDAP");
		    entryMeta = new AgMetaData();
		    entryMeta.setProperty("Name", qualName.getName());
		    entryMeta.setProperty("FullyQualifiedName", qualName.getQualifiedNameString());
                    
                    try
                    {
                        // A name the parser rejects drops only that entry. Other naming errors
                        // abort the whole rebuild and propagate to the caller.
                        Name name = getContext().getNameParser("").parse(qualName.getName());

                        if(!name.isEmpty())
                        {
                            // Grab the rightmost component
                            String shrtName = (String)name.get(name.size()-1);
                            
                            // Assume that the right side holds the user-id
                            int iEq = shrtName.indexOf((int)'=');
                            // Only a value after '=' replaces the component, e.g. "uid=jdoe" gives
                            // "jdoe". "uid=" or a component without '=' is kept whole.
                            if((iEq > -1) && (iEq < shrtName.length()-1))
                            {
                                shrtName = shrtName.substring(iEq+1);
                            }

                            entryMeta.setProperty("ShortName", shrtName);
                        }
                            
                        if(bFullData)
                        {
                            // Full data builds one LDAPUser for every listed name.
                            user = new LDAPUser(qualName);
                            entryMeta.setProperty("FullName", user.getFullName());
                            entryMeta.setProperty("Description", user.getDescription());
                            entryMeta.setProperty("Permissions", (new Integer((user.getPermissions()))).toString());
                        }

                        entryMeta.setProperty("SecurityObjectType", "LDAPUser");
                        dirMeta.appendTail(entryMeta);
                    }
                    catch(InvalidNameException e)
                    {
                        // just ignore this one
                        logException(e, ResourcesRsrc.getIC(), 
                                17, 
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
     * Override SecurityResource. Returns a listing of the users in the
     * current domain.
     * @param request The parsed HTTP request.
     * @return Reply The HTTP reply.
     * @see Request
     * @see Reply
     */
    public Reply get(Request request)
	throws HTTPException
    {
        Reply reply = null;
        String sName = null;
        String sAction = null;
        // Starts as the cached listing, so this is what gets streamed if an exception handler
        // below returns instead of throwing.
        AgMetaData meta = metaListing;

        try
	{
            String queryStr = request.getQueryString();
            if (queryStr != null)
	    {
                AgoURLDecoder d = 
		    new AgoURLDecoder(new StringBufferInputStream(queryStr));
                d.parse();
                sName = (String)parseString(d.getValue(g_name));
                sAction = (String)parseString(d.getValue(g_action));
		
		// If there is a name, then return info about the corresponding
		// LDAPUSER resource.
		if (sName != null) 
		{
		    LDAPUserGroupsResource ldapUG = 
			(LDAPUserGroupsResource)lookup(sName);
		    // A named request is answered entirely by the user's groups resource, and the listing
		    // below is not built.
		    if (ldapUG == null)
			throw new NamingException(sName);
		    return ldapUG.get(request);
		}
            }
            // Only the info action asks getMeta for full names, descriptions and permissions.
            boolean bFullData = (sAction != null && sAction.equalsIgnoreCase(g_info));
            meta = (AgMetaData)getMeta(request.getClient().getSession().getLocale(), bFullData);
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
        catch (ConfigurationException e)
	{
            handleException(request, 500, 
                            ResourcesRsrc.getIC(), 
			    46, 
                            null, null, -1, null, null, e);
	}
	catch (NamingException e)
	{
            handleException(request, 404,
                            ResourcesRsrc.getIC(), 
			    17, sName,
                            null, -1, null, null, null);
	}
	
	// This runs after getMeta, so any rebuild has already reset the timestamps before
	// If-Modified-Since is checked.
	if (checkIfModifiedSince(request) == 1)
	    return createDefaultReply(request, 304);
	
	InputStream in = 
	    streamMeta(meta.getFirstChild(), 3, null, null, request,
		       "LDAP Users Data");

	reply = createDefaultReply(request, 200);
	reply.setLastModified(lastMod_stamp);
	reply.setStream(in);
        return reply;
    }
    
    /**
     * Override notifyInvalidation - we only want to invalidate the local contexts
     */
    public synchronized void notifyInvalidation(String url, Serializable param)
    {
        SecurityResource sr = null;
        Enumeration enumeration = null;
        
        // In a cluster the event is also passed to the server before the local contexts are
        // dropped.
        if(inServerCluster)
        {
            // Call server's notify invalidate  - we didn't get the message from the server
            getServer().notifyInvalidation(url, param);
        }
        
        // Will get here on original event by iterating children
        if(children != null)
        {
            // The update clause runs after each fetch: every child is notified and then has its
            // context unloaded. The body only advances sr.
            for(enumeration = children.elements();
                enumeration.hasMoreElements();
                sr.notifyInvalidation(), sr.unloadContext())
	    {
                sr = (SecurityResource)enumeration.nextElement();
	    }
        }
        
        // This resource's own context is unloaded last, after all children.
        unloadContext();
    }
    
    /**
     * Package-private: instances are built with an already resolved context and its path.
     */
    LDAPUsersResource(DirContext ctx, String ctxPath) 
    {
        m_Ctx = ctx;
        m_sCtxPath = ctxPath;
    }
}
