/*
 * Exposes certificate users as a naming context whose children are user names. The public lookup,
 * bind, unbind and rename methods escape their names and pass them to the base context. The _Ex
 * methods turn names into CertificateUser objects, add or delete users, and keep the "SubContext"
 * default attribute's name/class tuples in step. The groups resource field is set only by
 * enumerateChildren, so the group cleanup and cache invalidation in unbind_Ex and rename_Ex run
 * only after a listing has resolved it. Errors while listing are logged rather than thrown.
 */
package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgBasicAttribute;
import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.SSGroupUsersResource;
import com.syrorio.srv.resources.SSGroupsResource;
import com.syrorio.srv.resources.SSRealmResource;
import com.syrorio.srv.resources.SecurityRealmResource;
import com.syrorio.srv.security.CertificateUser;
import com.syrorio.srv.security.SSGroup;
import com.syrorio.srv.security.UserHelper;
import com.syrorio.srv.sql.AgConnection;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NameClassPair;
import javax.naming.NamingException;

//--------------------------------------------------------------------------------
// Class:   CertUsersCtx
//--------------------------------------------------------------------------------
public class CertUsersCtx extends AgCtx 
{
	/**
	 * Cached SilverGroups resource, null until enumerateChildren resolves it; while null,
	 * unbind_Ex and rename_Ex skip all group handling.
	 */
	protected SSGroupsResource m_groupsResource = null;
	
	//--------------------------------------------------------------------------------
	// lookup
	//--------------------------------------------------------------------------------
	public Object lookup(String name) throws NamingException
	{		
		// The name is escaped before the base context sees it; bind, unbind and rename apply the
		// same escaping to their names.
		return super.lookup(escapeName(name));
	}
	
	//--------------------------------------------------------------------------------
	// lookup_Ex
	//--------------------------------------------------------------------------------
	protected Object lookup_Ex(String name) throws NamingException
	{
		//-- get the unqualified user name
		AgNameClassTuple nct = lookup_nct(name, true);
		
		// Only the name from the tuple is kept, with null in the middle and the fixed "CERT" tag
		// last, so each lookup builds a new CertificateUser rather than returning a stored object.
		AgoPrincipalName qualName = new AgoPrincipalName(
			nct.getName(),
			null,
			"CERT");
		
		return new CertificateUser(qualName);
	}
	
	//--------------------------------------------------------------------------------
	// bind
	//--------------------------------------------------------------------------------
	public void bind(String name, Object obj) throws NamingException
	{
		super.bind(escapeName(name), obj);
	}
	
	//--------------------------------------------------------------------------------
	// bind_Ex
	//--------------------------------------------------------------------------------
	protected void bind_Ex(String name, Object obj) throws NamingException
	{
		try
		{
			// A bound object that is not a CertificateUser fails this cast with a
			// ClassCastException, which is not caught here.
			CertificateUser user = (CertificateUser) obj;
			// The user is added before the listing attribute is touched, so a failing add leaves
			// the attribute unchanged.
			user.add();
			
			// When the context has no "SubContext" default attribute, the user is still added but
			// is not recorded in the listing tuples.
			AgBasicAttribute attr = (AgBasicAttribute) m_defAttrs.get("SubContext");
			if (attr != null)
			{	
				NameClassPair nct = new AgNameClassTuple(
					user.getUnqualifiedNameString(),
					"com.syrorio.srv.security.CertificateUser");
				
				attr.add(nct);
			}
		} 
		catch (AgoNameSpaceException e)
		{
			// Namespace errors from the user store are passed to the base context's handler
			// instead of escaping as they are.
			handleAgoNameSpaceException(e);
		} 
	}
	
	//--------------------------------------------------------------------------------
	// unbind
	//--------------------------------------------------------------------------------
	public void unbind(String name) throws NamingException
	{
		super.unbind(escapeName(name));
	}
	
	//--------------------------------------------------------------------------------
	// unbind_Ex
	//--------------------------------------------------------------------------------
	protected void unbind_Ex(String name) throws NamingException
	{
		boolean bDeleted = false;
		
		// This lookup is outside the try, so a NamingException from it reaches the caller
		// directly.
		CertificateUser user = (CertificateUser) lookup_Ex(name);
		
		try
		{
			//-- remove the user from each group and invalidate the cached group resources
			if (m_groupsResource != null)
			{
				Enumeration eGroups = user.enumerateGroups();
				if (eGroups != null)
				{
					while (eGroups.hasMoreElements())
					{
						SSGroup group = (SSGroup) eGroups.nextElement();
						// Groups without an unqualified name are skipped: the user is not removed
						// from them, and no cache is invalidated for them.
						if (group.getUnqualifiedNameString() != null)
						{
							//-- remove the user from the group
							group.deleteUser(user);
							
							//-- invalidate cached resource
							SSGroupUsersResource gur = (SSGroupUsersResource)
								m_groupsResource.lookup(group.getUnqualifiedNameString());
											
							// Only a cached per-group users resource found under the group's name
							// is invalidated; if none is found, nothing needs a refresh.
							if (gur != null) 
							{
								gur.notifyInvalidation();
							}
						}
					}
				}
			}
			
			//-- delete the user
			user.delete();
				
			// The removed tuple is built from the name as passed in, so it must equal the string
			// used when the tuple was added.
			AgBasicAttribute attr = (AgBasicAttribute) m_defAttrs.get("SubContext");
			if (attr != null)
			{	
				AgNameClassTuple nct = new AgNameClassTuple(
					name,
					"com.syrorio.srv.security.CertificateUser");
				
				attr.remove(nct);
			}
		} 
		catch (AgoNameSpaceException e)
		{
			handleAgoNameSpaceException(e);
		} 
	}
	
	//--------------------------------------------------------------------------------
	// rename
	//--------------------------------------------------------------------------------
	public void rename(String oldName, String newName) throws NamingException
	{
		super.rename(escapeName(oldName),escapeName(newName));
	}
	
	//--------------------------------------------------------------------------------
	// rename_Ex
	//--------------------------------------------------------------------------------
	protected void rename_Ex(String oldName, String newName) throws NamingException
	{
		AgBasicAttribute attr = (AgBasicAttribute) m_defAttrs.get("SubContext");
		if (attr != null)
		{	

			// The listing tuple is swapped from the old name to the new one before any user
			// lookup, so a failure in the later lookup leaves this change in place.
			AgNameClassTuple nct = new AgNameClassTuple(
				oldName,
				"com.syrorio.srv.security.CertificateUser");
			
			attr.remove(nct);
			
			nct = new AgNameClassTuple(
				newName,
				"com.syrorio.srv.security.CertificateUser");
			
			attr.add(nct);
		}

		// The user is looked up by the new name, so the groups enumerated are those of the renamed
		// user.
		CertificateUser user = (CertificateUser) lookup_Ex(newName);

		//-- invalidate cached resources
		if (m_groupsResource != null)
		{
			Enumeration eGroups = user.enumerateGroups();
			if (eGroups != null)
			{
				while (eGroups.hasMoreElements())
				{
					SSGroup group = (SSGroup) eGroups.nextElement();
					if (group.getUnqualifiedNameString() != null)
					{
						SSGroupUsersResource gur = (SSGroupUsersResource)
							m_groupsResource.lookup(group.getUnqualifiedNameString()); 

						if (gur != null) 
							gur.notifyInvalidation();
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------------
	// enumerateChildren
	//--------------------------------------------------------------------------------
	protected Enumeration enumerateChildren() 
	{
		// Declared outside the try so that the finally block can release it.
		AgConnection dbConn = null;
		Enumeration eChildren = null; 
		
		try
		{
			// Get reference to the Webmaster 
			AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
			
			// The path walked is root, "SilverStream", "Security", "SilverSecurity",
			// "SilverGroups". Any failed cast or lookup along it lands in the catch below and
			// leaves m_groupsResource as it was.
			AgDirectoryResource dir = (AgDirectoryResource) webmaster.getRootResource();
			
			//- lookup resources
			dir = (AgDirectoryResource) dir.lookup("SilverStream");

			SecurityRealmResource securityRealm = (SecurityRealmResource)
				dir.lookup("Security");

			SSRealmResource ssRealm = (SSRealmResource) securityRealm.lookup("SilverSecurity");
			m_groupsResource = (SSGroupsResource) ssRealm.lookup("SilverGroups");
		}
		catch (Exception e)
		{
			// Failure to resolve the groups resource is only logged, and the user names are still
			// listed below.
			String msg = JndiRsrc.getIC().buildMessage(4, "SilverStream Security Resource", null);
			// The server's error log is used when the environment holds a server; otherwise the
			// message and stack trace go to standard output.
			AgiHttpd server = (AgiHttpd) m_Env.get("SilverStream Server");
			if (server == null)
			{
				System.out.println(msg);
				e.printStackTrace(System.out);
			}
			else
			{
				ByteBufferOutputStream bbo = new ByteBufferOutputStream();
				PrintStream ps = new PrintStream(bbo);
				
				ps.println(msg);
				e.printStackTrace(ps);
				
				server.errlog(bbo.toString());
			}
		}
		
		try
		{
			//-- collect the certificate user names
			dbConn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
			// Names are copied out as plain strings. Any failure here is logged and yields no
			// listing, and the connection is released on every path.
			eChildren = UserHelper.enumerateCertificateUsers(dbConn);
			Vector vChildren = new Vector();

			// A null enumeration from the helper gives an empty listing rather than null.
			while (eChildren != null && eChildren.hasMoreElements()) 
			{
				vChildren.addElement(((AgoPrincipalName)eChildren.nextElement()).getName());
			}

			eChildren = vChildren.elements();
		}
		catch(Exception e) 
		{
			// Any failure while listing returns null instead of a partial list.
			eChildren = null;
			AgiHttpd server = (AgiHttpd) m_Env.get("SilverStream Server");
			if (server == null)
				e.printStackTrace(System.out);
			else
				server.errlog(e.toString());
		}
		finally 
		{
			if (dbConn != null)
			{
				// The connection is released through the webmaster, fetched again from the
				// manager, on both success and failure.
				AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(dbConn);
			}
		}
		return eChildren;
	}
}
