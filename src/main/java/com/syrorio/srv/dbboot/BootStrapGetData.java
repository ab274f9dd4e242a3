package com.syrorio.srv.dbboot;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiGroup;
import com.syrorio.rt.util.AgiUser;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.expreval.GetData;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.WorldGroup;
import com.syrorio.srv.sql.AgConnection;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Lookup source backed by a database connection, a schema and the current user. Several lookups
 * always return null, -1 or false.
 */
public class BootStrapGetData implements GetData {

    private AgConnection m_dbConn;
    private AgMetaData m_dbSchema;
    private AgUser m_user;

    /**
     * One world group shared by every instance.
     */
    protected static WorldGroup m_world = new WorldGroup();

    public BootStrapGetData (AgConnection dbConn, AgMetaData dbSchema, AgUser user) {
        m_dbConn = dbConn;
        m_dbSchema = dbSchema;
        m_user = user;
    }

    /**
     * Gets the data in the specified column
     */
    public Object getData(int colid) { return null; }
    
    /**
     * Get an identifier for the current user.
     */
    public AgiUser getUser() { return (AgiUser)m_user; }

    /**
     * Get an identifier for user, given a name.
     */
    public AgiUser getUser(String userName) 
    	{ 
	AgUser user = null;
	String curName = null;
	if (m_user != null) curName = m_user.getQualifiedNameString();
	// Matches the current user case-insensitively before hitting the database.
	if (curName != null && curName.equalsIgnoreCase(userName))
	    user = m_user;
	else
	    user = AgUser.getUser(userName, m_dbConn, m_dbSchema);
	return (AgiUser)user;
	}

    /**
     * Get an identifier for a user, given a UUID.
     */
    public AgiUser getUser(UUID userID) 
    	{ 
	AgUser user = null;
	// Only the current user can be found by UUID; any other id gives null.
	if ((m_user != null) && (m_user.getUUID().equals(userID)))
	    user = m_user; 
	return (AgiUser)user;
	}

    /**
     * Get an identifier for the current user.
     */
    public UUID getUserID() 
	{ return (m_user == null) ? null : m_user.getUUID(); }

    /**
     * Get the unique identifier for a user name.
     */
    public UUID getUserID(String userName) 
    	{
	UUID uuid = null;
	AgoPrincipalName qualName = new AgoPrincipalName(userName);
	if (qualName != null)
	    {
	    // Compares via AgoPrincipalName equality, not case-insensitively as getUser(String) does.
	    if ((m_user != null) && (m_user.getQualifiedName().equals(qualName)))
		uuid = m_user.getUUID();
	    else
		{
		AgUser user = AgUser.getUser(userName, m_dbConn, m_dbSchema);
		if (user != null)
		    uuid = user.getUUID();
		}
	    }
	return uuid;
	}

    /**
     * Get the qualified name of the current user.
     */
    public String getUserName() 
	{ return (m_user == null) ? null : m_user.getQualifiedNameString(); }

    /**
     * Get the name of the user who has the given uuid.
     */
    public String getUserName(UUID uuid) { return null; }

    /**
     * Get an identifier for the named user group.
     */
    public AgiGroup getGroup(String groupName) 
	{ return (AgiGroup)AgGroup.getGroup(groupName, m_dbConn, m_dbSchema); }

    /**
     * Get an identifier for the group specified by id.
     */
    public AgiGroup getGroup(UUID groupID) { return null; }

    /**
     * Get the unique identifier for the named user group.
     */
    public UUID getGroupID(String groupName) 
	{ 
	AgGroup group = AgGroup.getGroup(groupName, m_dbConn, m_dbSchema);
	return (group == null) ? null : group.getUUID(); 
	}

    /**
     * Get the list of users in the named user group.
     *
     * Users are identified by their qualified names.
     */
    public String[] getGroupUsers(String groupName) 
	{
	// Null when the group is unknown or yields no enumeration; an empty array when it has no
	// users.
	String[] groupArray = null;
	AgGroup group = AgGroup.getGroup(groupName, m_dbConn, m_dbSchema);
	if (group != null)
	    {
	    Vector groupUsers = new Vector();
	    Enumeration eUsers = group.enumerateUsers();
	    if (eUsers != null)
		{
		while (eUsers.hasMoreElements())
		    {
	            AgUser user = (AgUser)eUsers.nextElement();
		    groupUsers.addElement(user.getQualifiedNameString());
		    }	
		groupArray = new String[groupUsers.size()];
		groupUsers.copyInto(groupArray);
		}
	    }
	return groupArray;
	}

    /**
     * Get the name of the user group with the given uuid.
     */
    public String getGroupName(UUID uuid) { return null; }

    /**
     * Get the type for the user or group with the given name or uuid (as a string).
     */
    public int getPrincipalType(String uuid) { return -1; }

    /**
     * Return a java.security.Principal for the world (public) pseudo-group.
     */
    public Principal getWorldPrincipal() { return m_world; }

    /**
     * Return true if the named principal is the world (public)
     * pseudo-group, false otherwise.
     */
    public boolean isWorldPrincipal(String groupName) 
	{ 
	AgGroup group = AgGroup.getGroup(groupName, m_dbConn, m_dbSchema);
	// True only when the looked-up group is a WorldGroup instance.
	if ((group != null) && (group instanceof WorldGroup))
	    return true;
	return false;
	}

    /**
     * Return true if the group with the given uuid is the world (public)
     * group, false otherwise.
     */
    public boolean isWorldPrincipal(UUID groupID) { return false; }

}
