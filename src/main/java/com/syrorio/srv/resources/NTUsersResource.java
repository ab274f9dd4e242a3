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
import com.syrorio.srv.security.NTUser;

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
 * Lists the NT users bound directly in one naming context. Each user is served by a child
 * NTUserGroupsResource created on its first lookup.
 */
public class NTUsersResource extends SecurityPrincipalResource
{
	/**
	 * Enumerates the names of the NT users in this naming context.
	 * 
	 * @return enumeration of user names, empty if none exist or on error
	 */
	public synchronized Enumeration enumerateResourceIdentifiers()
	{
		// Names are collected here first, so a failure part way still keeps the names already
		// read.
		Vector resources = new Vector();

		try
		{
			NamingEnumeration sUsers = getContext().list("");

			while (sUsers.hasMoreElements())
			{
				AgNameClassTuple item = (AgNameClassTuple) sUsers.next();
				resources.addElement(item.getName());
			}
		}
		catch (Exception e)
		{
			// Unlike the group listing, a failure does not return null. The names gathered before
			// it are still returned, so getMeta's null check never trips here.
			logException(e, ResourcesRsrc.getIC(),
					32, null, null);
		}

		return resources.elements();
	}

	/**
	 * Gets the named resource NTUserGroups Resource object. New objects are
	 * registered as children of this resource.
	 * 
	 * @param sID
	 *            a source-specific resource identifier
	 * @return NTUserGroupsResource object, null if not found, or on error
	 */
	public synchronized HTTPResource lookup(String sID)
	{
		NTUserGroupsResource resUserGroups = null;

		sID = parseString(sID);
		// A cached child is returned without asking the context again. Only a cache miss checks
		// that the user exists.
		if ((resUserGroups = (NTUserGroupsResource) children.get(sID)) == null)
		{
			try
			{
				// The looked-up user is not kept; the lookup only proves the name is bound. If it
				// throws, null is returned and nothing is registered.
				NTUser user = (NTUser) getContext().lookup(sID);
				resUserGroups = new NTUserGroupsResource();
				registerResource(sID, resUserGroups, null);
			}
			catch (Exception e)
			{
				logException(e, ResourcesRsrc.getIC(),
						17, sID, null);
			}
		}

		return resUserGroups;
	}

	/**
	 * Gets parent resource meta data listing for resources contained in the
	 * tree.
	 * 
	 * @return server generated meta data for resource children
	 * @exception NamingException
	 *                during lookup operation
	 */
	public synchronized AgMetaData getMeta(Locale locale, boolean bFullData)
			throws NamingException
	{
		// The listing is rebuilt when the context or the timestamp is stale, or when it was built
		// with other bFullData.
		if (checkStaleContext() || checkStaleTimeStamp() || otherFullData(bFullData))
		{
			AgMetaData dirMeta = new AgMetaData();
			Enumeration enumeration = enumerateResourceIdentifiers();

			if (enumeration != null)
			{
				String sDomain = getSecParent().getIdentifier();
				StringSort sorter = new StringSort(locale);
				Enumeration userList = sorter.sort(new UserNameEnumeration(
						enumeration), false);

				while (userList.hasMoreElements())
				{
					AgoPrincipalName qualName = new AgoPrincipalName(
							(String) userList.nextElement(), sDomain);
					AgMetaData entryMeta = new AgMetaData();
					entryMeta.setProperty("Name", qualName.getName());
					entryMeta.setProperty("FullyQualifiedName", qualName
							.getQualifiedNameString());
					if (bFullData)
					{
						// Full data costs one lookup per user. A failure here propagates and
						// leaves the cached listing and timestamps untouched.
						NTUser user = (NTUser) getContext().lookup(
								qualName.getName());
						entryMeta.setProperty("FullName", user.getFullName());
						entryMeta.setProperty("Description", user
								.getDescription());
						entryMeta.setProperty("Permissions", new Integer(user
								.getPermissions()).toString());
					}
					entryMeta.setProperty("SecurityObjectType", "NTUser");

					dirMeta.appendTail(entryMeta);
				}
			}

			metaListing = dirMeta;
			setTimeStamps(locale, bFullData);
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
		String sName = null, sAction = null;
		AgMetaData meta = metaListing;

		try
		{
			String queryStr = request.getQueryString();

			if (queryStr != null)
			{
				AgoURLDecoder decoder = new AgoURLDecoder(
						new StringBufferInputStream(queryStr));
				decoder.parse();

				sName = parseString(decoder.getValue(g_name));
				sAction = parseString(decoder.getValue(g_action));

				// A name parameter hands the whole request to that user's child resource, and the
				// action is ignored.
				if (sName != null)
				{
					// Found a child leaf node, return it
					NTUserGroupsResource ntUG = (NTUserGroupsResource) lookup(sName);
					if (ntUG == null)
						throw new NamingException(sName);
					return ntUG.get(request);
				}
			}

			// Only the info action, matched without regard to case, adds full name, description
			// and permissions.
			boolean bFullData = sAction != null && sAction.equalsIgnoreCase(g_info) ? true
					: false;
			meta = getMeta(request.getClient().getSession().getLocale(),
					bFullData);
		}
		catch (URLDecoderException e)
		{
			handleException(request, 400, ResourcesRsrc.getIC(),
					54, getURL(), null, -1, null,
					null, e);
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
			// ConfigurationException, caught above, is a NamingException. All other naming
			// failures are reported as 404 with the requested name.
			handleException(request, 404, ResourcesRsrc.getIC(),
					17, sName, null, -1, null, null,
					null);
		}

		// Client copy is still current
		if (checkIfModifiedSince(request) == 1)
			return createDefaultReply(request, 304);

		in = streamMeta(meta.getFirstChild(), 3, null, null, request,
				"NT Users Data");
		reply = createDefaultReply(request, 200);
		reply.setLastModified(lastMod_stamp);
		reply.setStream(in);

		return reply;
	}

	/**
	 * Creates a <code>NTUsersResource</code>.
	 * 
	 * @param ctx
	 *            a names context handle
	 * @param ctxPath
	 *            a path prefix to the naming context
	 */
	NTUsersResource(DirContext ctx, String ctxPath)
	{
		// The context given here is the one listed by enumerateResourceIdentifiers and searched by
		// lookup.
		m_Ctx = ctx;
		m_sCtxPath = ctxPath;
	}

}
