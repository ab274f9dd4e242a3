/*
 * Serves one NIS+ realm node as an HTTP resource over a directory context.
 * enumerateResourceIdentifiers lists the names bound in that context, and getMeta sorts them into
 * a cached listing that get streams back. lookup turns a child name into a child resource and
 * registers it, so later lookups reuse it: "NISPLUSGroups" and "NISPLUSUsers" map to the group and
 * user resources, and any other name maps to a nested realm.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class NisPlusRealmResource extends 
    com.syrorio.srv.resources.SecurityResource {
	/**
	 * Used by lookup to build nested realms, which receive the child context and this path
	 * extended by the child's name.
	 */
	NisPlusRealmResource(DirContext ctx, String ctxPath) {
		m_Ctx = ctx;
		m_sCtxPath = ctxPath;
	}

    /**
     * Lists the direct bindings of this context through the empty name. On any failure it logs and
     * returns null, which getMeta turns into a ConfigurationException.
     */
    public synchronized Enumeration enumerateResourceIdentifiers() {
        Vector resources = new Vector();
        try {
            NamingEnumeration sList = getContext().list("");
            while (sList.hasMoreElements()) {
                AgNameClassTuple item = (AgNameClassTuple)sList.next();
                resources.addElement(item.getName());
            }

        } catch (Exception e) {
            logException(e, ResourcesRsrc.getIC(), 25, getIdentifier(), null);
            return null;
        }
        return resources.elements();
    }

	public synchronized HTTPResource lookup(String name) {
		// The name is escaped first, so the cache key and the directory lookup use the same form.
		name = AgoHTTPHelper.escape(parseString(name));
		HTTPResource res = null;
		if ((res = (HTTPResource)children.get(name)) == null) {
			try {
				// The reserved names match ignoring case, but the context is looked up under the
				// fixed spelling, so "nisplusgroups" under path "/sec/r1" yields child path
				// "/sec/r1/NISPLUSGroups".
				if (name.equalsIgnoreCase("NISPLUSGroups")) {
					DirContext ctx = getContext();
					ctx = (DirContext)ctx.lookup("NISPLUSGroups");
					res = new NisPlusGroupsResource(ctx, new StringBuffer().append(m_sCtxPath).append("/").append("NISPLUSGroups").toString());
					registerResource(name, res, null);
				} else if (name.equalsIgnoreCase("NISPLUSUsers")) {
					DirContext ctx = getContext();
					ctx = (DirContext)ctx.lookup("NISPLUSUsers");
					res = new NisPlusUsersResource(ctx, new StringBuffer().append(m_sCtxPath).append("/").append("NISPLUSUsers").toString());
					registerResource(name, res, null);
				} else {
					DirContext ctx = getContext();
					ctx = (DirContext)ctx.lookup(name);
					res = new NisPlusRealmResource(ctx, new StringBuffer().append(m_sCtxPath).append("/").append(name).toString());
					registerResource(name, res, null);
				}
			} catch (Exception e) {
				// On failure res stays null and nothing is registered, so a later call tries the
				// directory again.
				logException(e, ResourcesRsrc.getIC(), 17, name, null);
			}
		}
		return res;
	}
	
	/*********************************************************************
	 * Returns an AgMetaData listing of the entries in this realm. 
	 **********************************************************************/
	public AgMetaData getMeta(Locale locale, boolean bFullData)
		throws NamingException {
		// Rebuilt only when the context or timestamp is stale; bFullData has no effect on this
		// listing.
		if (checkStaleContext() || checkStaleTimeStamp()) {
			AgMetaData dirMeta = new AgMetaData();
			Enumeration enumeration = enumerateResourceIdentifiers();
			if (enumeration != null) {
				StringSort sorter = new StringSort(locale);
				Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);
				while (list.hasMoreElements()) {
					String name = (String)list.nextElement();
					AgMetaData entryMeta = new AgMetaData();
					entryMeta.setProperty("Name", name);
					String sAction;
					// Exact-case match, so "NISPLUSUsers" is typed "NISPLUSUsers" while "sub1"
					// becomes "NISPLUSRealm".
					if (name.equals("NISPLUSGroups"))
						sAction = "NISPLUSGroups";
					else if (name.equals("NISPLUSUsers"))
						sAction = "NISPLUSUsers";
					else sAction = "NISPLUSRealm";	
					entryMeta.setProperty("SecurityObjectType", sAction);
					dirMeta.appendTail(entryMeta);
				}
			} else {
				throw new ConfigurationException(ResourcesRsrc.getIC().buildMessage( 46, (String)null, null));
			}
			// The cache and its timestamps change only after a complete build.
			metaListing = dirMeta;
			setTimeStamps();
		}
		return(metaListing);
	}
	
	/*
	 * get
	 * 
	 * This method produces a reply streaming the listing of this realm's
	 * entries.
	 */
	public Reply get(Request request) throws HTTPException {
		Reply reply = null;
	
		AgMetaData meta = metaListing;
		try {
			// A listing failure is reported with status 500.
			meta = getMeta(request.getClient().getSession().getLocale());
		} catch (NamingException e) {
			handleException(
				request,
				500,
				ResourcesRsrc.getIC(), 46,
				null, null, -1,
				null, null, e);
		}	
		// Cache Check
		if (checkIfModifiedSince(request) == 1)
			return createDefaultReply(request, 304);
		// RENDER THE PAGE
		InputStream in = streamMeta(meta.getFirstChild(), 3, null, null, request, "NisPlus Domain Data");
		// HEADER
		reply = createDefaultReply(request, 200);
		reply.setLastModified(lastMod_stamp);
		reply.setStream(in);
		return reply;
	}
}
