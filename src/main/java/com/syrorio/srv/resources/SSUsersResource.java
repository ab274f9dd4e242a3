/*
 * Serves the directory of built-in server users over HTTP and to in-process callers, backed by the
 * naming context given to the constructor. GET either forwards to a per-user child resource found
 * through lookup, which caches children by name, or streams a locale-sorted metadata listing that
 * getMeta rebuilds only when it is stale or was built with other settings. POST sends delete to
 * postDelete, new to postNew, and update and modify to update through postUpdate, reading the
 * request body as metadata for every action but delete. addNewUser and delUser bind and unbind
 * users without HTTP and signal invalidation afterwards. The methods that change the context, the
 * child map or the cached listing are synchronized on the instance.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.SSUser;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class SSUsersResource extends SecurityPrincipalResource
{

	/**
	 * Collects the name of each entry listed at the root of the context. Any failure is logged and
	 * null is returned instead of a partial list, and getMeta turns that null into a
	 * ConfigurationException.
	 */
	public synchronized Enumeration enumerateResourceIdentifiers()
	{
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
			logException(e, ResourcesRsrc.getIC(), 32, null, null);
			return null;
		}
		return resources.elements();
	}

	/**
	 * Returns the cached child for the name, creating and registering one on first use only if the
	 * context resolves the user. On failure the error is logged and null is returned, which get
	 * reports as 404.
	 */
	public synchronized HTTPResource lookup(String name)
	{
		SSUserGroupsResource resUserGroups = null;
		name = parseString(name);
		if ((resUserGroups = (SSUserGroupsResource) children.get(name)) == null)
		{
			try
			{
				SSUser user = (SSUser) getContext().lookup(name);
				resUserGroups = new SSUserGroupsResource();
				// Registering stores the child in children, so later calls for the same name skip
				// the context lookup.
				registerResource(name, resUserGroups, null);
			}
			catch (Exception e)
			{
				logException(e, ResourcesRsrc.getIC(), 17, name, null);
			}
		}
		return resUserGroups;
	}

	/**
	 * Builds one entry per user, sorted for the locale, with Name and FullyQualifiedName always
	 * set. FullName, Description and Permissions are added only when bFullData is true, at the
	 * cost of one context lookup per user.
	 */
	public synchronized AgMetaData getMeta(Locale locale, boolean bFullData) throws NamingException
	{
		// The listing is rebuilt when stale or when the locale or bFullData differ from those it
		// was built with. Otherwise the one from an earlier call is returned as is.
		if (checkStaleTimeStamp() || otherFullData(bFullData) || otherLocale(locale))
		{
			// Build ugd meta.
			//
			AgMetaData dirMeta = new AgMetaData();

			Enumeration enumeration = enumerateResourceIdentifiers();
			if (enumeration == null)
			{
				throw new ConfigurationException(ResourcesRsrc.getIC().buildMessage(46, (String) null, null));
			}
			StringSort sorter = new StringSort(locale);
			Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);

			while (list.hasMoreElements())
			{
				String name = (String) list.nextElement();
				AgMetaData entryMeta = new AgMetaData();
				entryMeta.setProperty("Name", name);
				entryMeta.setProperty("FullyQualifiedName", name);
				if (bFullData)
				{
					SSUser user = (SSUser) getContext().lookup(name);
					entryMeta.setProperty("FullName", user.getFullName());
					entryMeta.setProperty("Description", user.getDescription());
					entryMeta.setProperty("Permissions"

					, new Integer(user.getPermissions()).toString());
				}
				entryMeta.setProperty("SecurityObjectType", "SilverUser");
				dirMeta.appendTail(entryMeta);
			}
			metaListing = dirMeta;
			// Recording the locale and bFullData with the time stamp lets the next call's
			// otherLocale and otherFullData checks decide whether this listing can be reused.
			setTimeStamps(locale, bFullData);
		}
		return metaListing;
	}

	/**
	 * A name parameter forwards the whole request to that user's child resource. Otherwise the
	 * listing is streamed, with full user data only when the action matches the info action,
	 * ignoring case.
	 */
	public Reply get(Request request) throws HTTPException
	{
		Reply reply = null;
		String sName = null;
		String sAction = null;
		// Starts from the cached listing; getMeta replaces it on the normal path.
		AgMetaData meta = metaListing;
		AgRequestParameters agrequest = processRequestParameters(request);
		// Determine the mode for returning the results of this call.
		String accessMode = agrequest.getValue(g_accessMode);
		// Base flags are 3. Text access mode adds 0x10000 and XML mode adds 0x40000, so XML gives
		// 0x40003, and any other mode leaves 3.
		int flags = 3;
		if (g_accessModeText.equals(accessMode))
		{
			flags |= 0x10000;
		}
		else if (g_accessModeXML.equals(accessMode))
		{
			flags |= 0x40000;
		}
		try
		{
			String queryStr = request.getQueryString();
			if (queryStr != null)
			{
				AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));
				d.parse();
				sName = parseString(d.getValue(g_name));
				sAction = parseString(d.getValue(g_action));

				if (sName != null)
				{
					// lookup creates the child on first use, so a user that exists but was never
					// requested before still resolves here.
					SSUserGroupsResource ssUG = (SSUserGroupsResource) lookup(sName);
					if (ssUG == null)
						handleException(request, 404, ResourcesRsrc.getIC(), 17, sName, null, -1, null, null, null);
					return ssUG.get(request);
				}
			}

			// Here if no name parameter. Perhaps an info action.
			//
			boolean bFullData = (sAction != null) && sAction.equalsIgnoreCase(g_info);

			meta = getMeta(request.getClient().getSession().getLocale(), bFullData);
		}
		catch (URLDecoderException e)
		{
			handleException(request, 400, ResourcesRsrc.getIC(), 54, getURL(), null, -1, null, null, e);
		}
		catch (java.io.IOException e)
		{
			handleException(request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, e);
		}
		catch (ConfigurationException cnf)
		{
			handleException(request, 500, ResourcesRsrc.getIC(), 46, null, null, -1, null, null, cnf);
		}
		// Had problems finding the User Group
		catch (NamingException e)
		{
			// Other naming failures while building the listing, such as a per-user lookup for full
			// data, are reported as 404 with the requested name.
			handleException(request, 404, ResourcesRsrc.getIC(), 17, sName, null, -1, null, null, null);
		}
		// A conditional request for which checkIfModifiedSince returns 1 gets a 304 reply instead
		// of the listing.
		if (checkIfModifiedSince(request) == 1)
		{
			return createDefaultReply(request, 304);
		}
		// Streaming begins at the listing's first child entry.
		InputStream in = streamMeta(meta.getFirstChild(), flags, null, null, request, "Silver Users Data");
		reply = createDefaultReply(request, 200);
		// The reply carries lastMod_stamp so that the client can send it back in a conditional
		// request.
		reply.setLastModified(lastMod_stamp);
		reply.setStream(in);
		return reply;
	}

	/**
	 * The action and name come from the query string; new, update and modify also need a metadata
	 * body.
	 */
	public Reply post(Request request) throws HTTPException, ClientException
	{
		String name = null;
		AgMetaData meta = null;
		String actStr = null;
		InputStream in = null;
		Reply reply = null;

		try
		{
			String queryStr = request.getQueryString();
			if (queryStr == null)
			{
				handleException(request, 400, ResourcesRsrc.getIC(), 47, null, null, -1, null, null, null);
			}

			AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));
			d.parse();

			if (null == (actStr = d.getValue(g_action)))
			{
				handleException(request, 400, ResourcesRsrc.getIC(), 48, null, null, -1, null, null, null);
			}
			// Check for valid actions
			if (!actStr.equals(g_delete) && !actStr.equals(g_new) && !actStr.equals(g_update) && !actStr.equals(g_modify))
			{
				handleException(request, 400, ResourcesRsrc.getIC(), 49, actStr, null, -1, null, null, null);
			}
			// Get the name of the object to manipulate
			name = parseString(d.getValue(g_name));
			// Make sure we have the name if we really need it.
			if ((name == null) && (!actStr.equalsIgnoreCase(g_modify)))
			{
				handleException(request, 400, ResourcesRsrc.getIC(), 51, null, null, -1, null, null, null);
			}
			if (actStr.equals(g_delete))
			{
				// Delete never reads the request body.
				reply = postDelete(name, request);
			}
			else
			{
				// Continue is sent before reading, so that a client waiting for it starts sending
				// the body.
				sendContinue(request);
				in = request.getInputStream();

				if (in != null)
				{
					meta = MetaDataParser.fromStreamNE(in);
				}
				// Check to see if everything is ok before continuing
				if (meta == null)
				{
					handleException(request, 400, ResourcesRsrc.getIC(), 53, null, null, -1, null, null, null);
				}
				if (actStr.equals(g_new))
				{
					reply = postNew(name, meta, request);
				}
				else if (actStr.equals(g_update))
				{
					reply = postUpdate(name, meta, request);
				}
				else if (actStr.equals(g_modify))
				{
					// Modify passes no name, so update resolves the target from the requesting
					// user.
					reply = postUpdate(null, meta, request);
				}
			}
		}
		catch (URLDecoderException e)
		{
			handleException(request, 400, ResourcesRsrc.getIC(), 54, getURL(), null, -1, null, null, e);
		}
		catch (java.io.IOException e)
		{
			handleException(request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, e);
		}
		finally
		{
			// Any unread body is drained and read errors are ignored, so no pending bytes remain
			// on the connection, whichever path was taken.
			if (in != null)
			{
				try
				{
					consumeInputStream(in);
				}
				catch (java.io.IOException e1)
				{
				}
				in = null;
			}
		}
		return reply;
	}

	/**
	 * Requires admin rights and validates the name. It then binds a new user built from the body's
	 * FullName, Description and Password, with permissions from checkPermissionsUpdate, which are
	 * -1 when the body has none.
	 */
	private synchronized Reply postNew(String name, AgMetaData meta, Request request) throws HTTPException
	{
		AgAdminResource.getAdminResource().checkSecurityHttp(request, 2, 2);
		int permissions = checkPermissionsUpdate(name, meta, request);
		AgoPrincipalName qualName = new AgoPrincipalName(name);
		String qnStr = qualName.getQualifiedNameString();
		// A name is rejected unless it qualifies, belongs to the built-in realm and contains no
		// backslash.
		if ((qnStr == null) || !qualName.inSSRealm() || (qnStr.indexOf('\\') != -1))
		{
			NamingException e = new NamingException(ResourcesRsrc.getIC().buildMessage(790, null));
			handleException(request, 400, ResourcesRsrc.getIC(), 28, name, null, -1, null, null, e);
		}
		SSUser u = new SSUser(qualName, meta.getStringValue("FullName"	, null), meta.getStringValue("Description"	, null), permissions, meta.getStringValue("Password"	, null));
		try
		{
			getContext().bind(name, u);
		}
		catch (javax.naming.NameAlreadyBoundException e)
		{
			// A duplicate name gives 409; any other binding failure gives 400.
			handleException(request, 409, ResourcesRsrc.getIC(), 27, name, null, -1, null, null, e);
		}
		catch (NamingException e)
		{
			handleException(request, 400, ResourcesRsrc.getIC(), 28, name, null, -1, null, null, e);
		}
		return makeOKReply(request);
	}

	/**
	 * Finds the requester and the target, applies the same protection rules as delete, and writes
	 * the password, description, full name and permissions fields present in meta. It then
	 * persists them with tgtUser.update().
	 */
	public synchronized void update(String name, AgMetaData meta, Request request) throws NamingException, AgoNameSpaceException, HTTPException
	{
		boolean bSelf = false;
		boolean bAdmin = false;
		AgUser reqUser = null;
		AgUser tgtUser = null;

		if (request != null)
		{
			// Request user's security info
			//
			reqUser = request.getClient().getUser();
		}
		else
		{
			// Without an HTTP request, the requester comes from the current thread's session when
			// the thread is an AmbryThread and its principal is an AgUser. Otherwise reqUser stays
			// null and no self or protection checks apply.
			Thread thr = Thread.currentThread();
			if (thr instanceof AmbryThread)
			{
				AmbryThread athr = (AmbryThread) thr;
				AgiSession sess = athr.getSession();
				if (sess != null)
				{
					Principal prin = sess.getPrincipal();
					if (prin instanceof AgUser)
					{
						reqUser = (AgUser) prin;
					}
				}
			}
		}

		// Determine if the requesting user is modifying itself
		//
		if (reqUser != null)
		{
			AgoPrincipalName qualName = (name == null) ? null : new AgoPrincipalName(name);

			// 'self' can only be a modifiable silver user.
			//
			if ((reqUser instanceof SSUser) && ((qualName == null) || (reqUser.getQualifiedName().equals(qualName))))
			{
				tgtUser = reqUser;
				// Self modification is allowed if enabled in the server
				// properties or if the user holds permission 16384.
				//
				bSelf = getServer().getProperties().getBoolean(getServer(), "com.syrorio.srv.AllowUserSelfModification", false);
				if (reqUser.checkPermission(16384))
					bSelf = true;
				// In this case qualified name is null. Self modfication.
				// We have to figure out what user name goes with
				// unqualified name.
				//
				if (name == null)
					name = reqUser.getUnqualifiedNameString();
			}
		}

		// This runs after name may have been filled in from the requester, so permission errors
		// name the actual user.
		int permissions = checkPermissionsUpdate(name, meta, request);
		if (tgtUser == null)
		{
			// A null name with no self match, such as modify from a requester who is not a
			// built-in user, ends here as not found.
			if (name == null)
				throw new NameNotFoundException(ResourcesRsrc.getIC().buildMessage(26, name, null));

			tgtUser = (SSUser) getContext().lookup(name);
			if ((tgtUser == null) || !tgtUser.verify())
				throw new NameNotFoundException(ResourcesRsrc.getIC().buildMessage(26, name, null));
		}
		// A user holding permission 16384 can only be modified by a user
		// who holds it as well.
		//
		if ((reqUser != null) && tgtUser.checkPermission(16384) && !reqUser.checkPermission(16384))
		{
			handleException(request, 403, ResourcesRsrc.getIC(), 58, name, null, -1, null, null, null);
		}
		// Changing the password, description or full name needs admin rights unless self
		// modification is allowed. A body with only Permissions skips this check and relies on
		// checkPermissionsUpdate.
		if ((-1 != meta.getIndex("Password")) || (-1 != meta.getIndex("Description")) || (-1 != meta.getIndex("FullName")))
		{
			if (!bSelf)
				AgAdminResource.getAdminResource().checkSecurityHttp(request, 2, 2);

			if (-1 != meta.getIndex("Password"))
			{
				tgtUser.setPassword(meta.getStringValue("Password"	, null));
			}
			if (-1 != meta.getIndex("Description"))
			{
				tgtUser.setDescription(meta.getStringValue("Description"	, null));
			}
			if (-1 != meta.getIndex("FullName"))
			{
				tgtUser.setFullName(meta.getStringValue("FullName"	, null));
			}
		}
		// A value of -1 means the body had no Permissions field, so the stored permissions stay
		// unchanged.
		if (-1 != permissions)
		{
			tgtUser.setPermissions(permissions);
		}

		// Persist the changes.
		//
		tgtUser.update();
	}

	/**
	 * Requires admin rights, checks that the user exists and verifies, and applies the 16384
	 * protection rule. It then unbinds the user, and any naming failure is reported as 400.
	 */
	private synchronized Reply postDelete(String name, Request request) throws HTTPException
	{
		AgUser reqUser = null;
		AgUser tgtUser = null;

		AgAdminResource.getAdminResource().checkSecurityHttp(request, 2, 2);
		try
		{
			if (request != null)
			{
				reqUser = request.getClient().getUser();
			}
			tgtUser = (SSUser) getContext().lookup(name);
			if ((tgtUser == null) || !tgtUser.verify())
				throw new NameNotFoundException(ResourcesRsrc.getIC().buildMessage(26, name, null));

			if ((reqUser != null) && tgtUser.checkPermission(16384) && !reqUser.checkPermission(16384))
			{
				handleException(request, 403, ResourcesRsrc.getIC(), 58, name, null, -1, null, null, null);
			}
			getContext().unbind(name);
			// Unregistering drops the cached child, so lookup cannot return a resource for the
			// removed user.
			unregisterResource(name);
		}
		catch (NameNotFoundException e)
		{
			handleException(request, 400, ResourcesRsrc.getIC(), 26, name, null, -1, null, null, e);
		}
		catch (NamingException e)
		{
			handleException(request, 400, ResourcesRsrc.getIC(), 29, name, null, -1, null, null, e);
		}

		return makeOKReply(request);
	}

	/**
	 * Uses the same name rules as postNew but no HTTP security checks. Permissions is read
	 * straight from the metadata with -1 as the default instead of going through
	 * checkPermissionsUpdate, and every failure becomes an AgoException.
	 */
	public synchronized boolean addNewUser(String name, AgMetaData meta) throws AgoException
	{
		AgoPrincipalName qualName = new AgoPrincipalName(name);
		String qnStr = qualName.getQualifiedNameString();
		if ((qnStr == null) || !qualName.inSSRealm() || (qnStr.indexOf('\\') != -1))
			throw new AgoException("Invalid user name syntax: " + name);

		SSUser u = new SSUser(qualName, meta.getStringValue("FullName"	, null), meta.getStringValue("Description"	, null), meta.getIntValue("Permissions"	, -1), meta.getStringValue("Password"	, null));

		try
		{
			getContext().bind(name, u);
			// Invalidation is signaled only after a successful bind.
			notifyInvalidation();
			return true;
		}
		catch (javax.naming.NameAlreadyBoundException eAB)
		{
			throw new AgoException("User " + name + " already exists");
		}
		catch (NamingException e)
		{
			throw new AgoException("Insert failed for name " + name);
		}
	}

	/**
	 * Unbinds the user, drops its cached child and signals invalidation; a missing name and any
	 * other naming failure give different messages.
	 */
	public synchronized boolean delUser(String name) throws AgoException
	{
		try
		{
			getContext().unbind(name);
			unregisterResource(name);
			notifyInvalidation();
			return true;
		}
		catch (javax.naming.NameNotFoundException eNF)
		{
			throw new AgoException("User " + name + " not found");
		}
		catch (NamingException e)
		{
			throw new AgoException("DELETE Failed for name " + name);
		}
	}

	/**
	 * Stores the context and path that getContext and the other methods rely on. Being
	 * package-private, instances are created only within this package.
	 */
	SSUsersResource(DirContext ctx, String ctxPath)
	{
		m_Ctx = ctx;
		m_sCtxPath = ctxPath;
	}

}
