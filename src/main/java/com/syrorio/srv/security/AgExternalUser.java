package com.syrorio.srv.security;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.sql.AgConnection;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents users which have membership from external sources.  
 * For example, LDAP users are always populated at runtime.
 * 
 * Use this class ONLY as a base class for other more specific user classes. 
 * You should never instantiate this class directly.  
 * 
 * @see com.syrorio.srv.security.AgUser
 */
public abstract class AgExternalUser extends AgUser
{
	/**
	 * A separate thread to compute groups. Lightly synchronized w/ members 
	 */
	transient ComputeGroupsThread m_grpThread = null;
	/**
	 * Time last computed. -1 indicates unassigned 
	 */
	transient long m_tlc = -1;
			    	
	/**
	 * Constructs an external user based on real user information.
	 *
	 * @param qualName the user's serial name and realm
	 */
	public AgExternalUser(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, String description, int permissions, String sFullName, AgConnection dbConn, AgMetaData dbSchema)
	{
		super(	uuid, AgoPrincipalName.authorityToUpper(qualName),
				description, permissions, sFullName,
				dbConn, dbSchema);

		m_NativeData = natBytes;
	}
	
	/**
	 * This method does all the work of checking whether we need to reload the groups, and if so spawns that thread
	 */
	public Enumeration enumerateGroups()
	{
		return enumerateGroups(true);
	}
	public Enumeration enumerateGroups(boolean wait)
	{
		Thread groupThread = null;
		long ltlc = -1;
		
		//lightly synchronized b/c otherwise we could lock up
		synchronized(this)
		{
			//see if we should create a new m_grpThread
			if (m_grpThread == null && isStale())
			{
				//create the group thread and start it up
				m_grpThread = new ComputeGroupsThread(this);
				m_grpThread.start();
			}
			//Assign these to the stack.  THIS MUST OCCUR INSIDE THE SYNCHRONIZED 
			//block.  Otherwise m_grpThread could be assigned to NULL while we're 
			//waiting for join()
			ltlc = m_tlc;
			groupThread = m_grpThread;
		}
		
		//if we're waiting, t has not been computed, and there still is a thread up
		//that we can wait for, then go ahead and join it
		if (wait && ltlc == -1 && groupThread != null)
		{
			try
			{
				groupThread.join();
			}
			catch(InterruptedException x)
			{
				Thread.currentThread().interrupt();
			}
		}
		return getGroups().elements();
	}
	
	/**
	 * Determines whether the resource management layer believes 
	 * the groups stored in this class are stale
	 * @return true if stale, false otherwise
	 */
	private boolean isStale()
	{
		if (m_tlc == -1) return true;
		
		int iStale = m_server.getProperties().getInteger(
				m_server,
				"com.syrorio.srv.SecurityResourceTimeout",
				900);
		if (iStale!=-1 && System.currentTimeMillis()-m_tlc > iStale*1000L)
			return true;
		return false;
	}
	
	/**
	 * Get a copy of m_Groups synchronously
	 * @return a copy of the groups
	 */
	private synchronized Vector getGroups()
	{
		Vector groups = new Vector();
		if (m_Groups != null)
			groups.addAll(m_Groups);
		return groups;
	}
	
	/**
	 * Assign a list of groups to members.  Used to ensure 
	 * that the member list is updated and threadsafe.
	 * @param groups a vector of groups
	 */
	synchronized void setGroups(Vector groups)
	{
		//whenever updating remember to update time
		if (groups == null)
			m_Groups = new Vector();
		else
			m_Groups = new Vector(groups);
		m_tlc = System.currentTimeMillis();
		m_grpThread = null;
	}
	
	/**
	 * Fills in m_Groups by querying an external source.
	 */
	protected abstract void computeGroups();
}
