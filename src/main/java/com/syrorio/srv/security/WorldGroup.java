/*
 * Provides one fixed group with UUID (-1, -1) that counts every user as a member. It cannot be
 * added, never verifies and lists no users.
 */
package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;

import java.util.Enumeration;

// A pseudo group for group level security
public class WorldGroup extends AgGroup
{
	private static UUID m_WorldUUID = new UUID(-1L, -1L);
	private static AgoPrincipalName m_WorldQualname =new AgoPrincipalName("SYS\\\\World");
	/**
	 * Declared after the UUID and name fields, so those are already set when this constructor runs
	 * during class initialisation.
	 */
	private static AgGroup m_WorldGroup = new WorldGroup();

	public WorldGroup()
	{
		super(m_WorldUUID, m_WorldQualname, SecurityRsrc.getIC().getString(SecurityRsrc.WORLD_GROUP_DESCRIPTION), -1, null, null);
	}

	public Enumeration enumerateUsers()
	{
		// Returns null, not an empty enumeration, so callers must check for null.
		return null;
	}

	public boolean isMember(AgUser user)
	{
		return true;
	}

	public void add() throws AgoNameSpaceException
	{
		throw new AgoNameSpaceException();
	}

	public boolean verify()
	{
		return false;
	}

	static public UUID getWorldUUID()
	{
		return m_WorldUUID;
	}

	static public AgGroup getWorldGroup()
	{
		return m_WorldGroup;
	}
}
