package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.jndi.AgoOperationNotSupported;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiGroup;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.sql.AgConnection;

import java.security.Principal;
import java.security.acl.Group;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the base class for user groups.
 *
 * Use this class ONLY as a base class for other more specific group classes.
 * You should never instantiate this class directly.
 */
public abstract class AgGroup extends AgPrincipal implements Group, AgiGroup
{
	protected transient Vector m_Users = new Vector();

	public AgGroup(UUID uuid, AgoPrincipalName qualName, String description, int permissions, AgConnection dbConn, AgMetaData dbSchema)
	{
		super(  uuid, qualName, description, permissions, dbConn, dbSchema);
	}

	public void update() throws AgoNameSpaceException
	{
		AgConnection dbConn = null;
		try
		{
			if (infoChanged())
			{
				try
				{
					dbConn = (m_dbConn==null) ? m_webbase.getConnection() : m_dbConn;
					GroupHelper.updateGroup(dbConn, this);
					m_bChangedInfo = false;
				}
				catch(Exception x)
				{
					handleException(x);
				}
			}
		}
		finally
		{
			if (m_dbConn == null && dbConn != null) m_webbase.releaseConnection(dbConn);
		}
	}
	public boolean prepareNewGroup()
	{
		if (m_qualName == null || !m_qualName.isValid() ) return false;
		if (m_UUID != null) return false;
		if (m_sDescription == null) m_sDescription = "";
		if (m_Permissions == -1) m_Permissions = 0;

		return true;
	}
	
	/**
	 * Enumerate all the users in this group.  If the users are reloadable, then this member 
	 * will compute all users.  If the users are not dynamic, then this method returns the 
	 * current users.
	 * @return an Enumeration of the users
	 */
	public abstract Enumeration enumerateUsers();
	
	/**
	 * Enumerate all the users in this group.  Allows the option of specifying 
	 * waiting for an enumeration of dynamic users.  This is intended only to be 
	 * used internally to optimize membership.
	 * @param bWait whether to wait for a dynamic group to be computed
	 * @return an enumeration of the users
	 */
	public Enumeration enumerateUsers(boolean bWait)
	{
		return enumerateUsers();
	}

	public abstract boolean isMember(AgUser user);

	/**
	 * Checks to see if the group's permissions include any of the
	 * permission bits in permCheck.
	 */
	public boolean checkPermission(int permCheck)
	{
		return (getPermissions() & permCheck) != 0;
	}

	/**
	 * Reloads a group out of its namespace.
	 *
	 * @param qualName the group's fully qualified name
	 *
	 * @return the reloaded group, or null if it cannot be found
	 */
	public static AgGroup getGroup(AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema)
	{
		AgGroup group = null;

		if (qualName.isValid())
		{
			if (qualName.inSSRealm())
			{
				group = new SSGroup(qualName, dbConn, dbSchema);
			}
			else if (qualName.inNTRealm())
			{
				group = new NTGroup(qualName, dbConn, dbSchema);
			}
			else if (qualName.inLDAPRealm())
			{
				group = new LDAPGroup(qualName, dbConn, dbSchema);
			}
			else if (qualName.inNisPlusRealm())
			{
				group = new NisPlusGroup(qualName, dbConn, dbSchema);
			}
			else if (qualName.isWorldPrincipal())
			{
				group = new WorldGroup();
			}
			if (group != null && group.getUUID()==null)
				group = null;
		}

		return group;
	}

	public static AgGroup getGroup(AgoPrincipalName qualName)
	{
		return getGroup(qualName, null, null);
	}

	public static AgGroup getGroup(String groupName)
	{
		return getGroup(new AgoPrincipalName(groupName));
	}

	public static AgGroup getGroup(String groupName, AgConnection dbConn, AgMetaData dbSchema)
	{
		return getGroup(new AgoPrincipalName(groupName), dbConn, dbSchema);
	}
	
	public static AgGroup getGroup(UUID uuid)
	{
		AgGroup group = null;
		AgConnection dbConn = null;
		
		//special case for the world group
		if (uuid.equals(WorldGroup.getWorldUUID()))
		{
		 	return new WorldGroup();
		}
		
		try
		{
			dbConn 	= AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
			group 	= GroupHelper.lookupGroup(dbConn, uuid);
		}
		catch(SQLException x)
		{
			//lookup failed; report the database error to the caller
			throw new RuntimeException(x);
		}
		finally
		{
			if (dbConn != null)
				AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(dbConn);
		}	
		return group;
	}

	public static AgoPrincipalName getGroupName(UUID uuid)
	{
		AgoPrincipalName qualName = null;
		AgConnection dbConn = null;
		
		try
		{
			dbConn 	= AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
			qualName 	= GroupHelper.lookupGroupName(dbConn, uuid);
		}
		catch(SQLException x)
		{
			//lookup failed; report the database error to the caller
			throw new RuntimeException(x);
		}
		finally
		{
			if (dbConn != null)
				AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(dbConn);
		}	
		return qualName;
	}

	public void addUser(AgUser user) throws AgoNameSpaceException
	{
		throw new AgoOperationNotSupported(SecurityRsrc.getIC(),
			10);
	}
	public void deleteUser(AgUser user) throws AgoNameSpaceException
	{
		throw new AgoOperationNotSupported(SecurityRsrc.getIC(),
			10);
	}
	public boolean addMember(Principal user)
	{
		if (!(user instanceof AgUser))
			return false;
		try
		{
			addUser((AgUser)user);
			return true;
		}
		catch(Exception x)
		{
			return false;
		}
	}
	public boolean removeMember(Principal user)
	{
		if (!(user instanceof AgUser))
			return false;
		try
		{
			deleteUser((AgUser)user);
			return true;
		}
		catch(Exception x)
		{
			return false;
		}
	}
	public boolean isMember(Principal user)
	{
		if (!(user instanceof AgUser))
			return false;
		return isMember((AgUser)user);
	}
	public Enumeration members()
	{
		return enumerateUsers();
	}
}
