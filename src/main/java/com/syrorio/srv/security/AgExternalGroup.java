package com.syrorio.srv.security;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.sql.AgConnection;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents abstract groups which have members from external sources.  
 * For example, NT groups are always populated at runtime.
 * 
 * Use this class ONLY as a base class for other more specific group classes. 
 * You should never instantiate this class directly.  
 */
public abstract class AgExternalGroup extends AgGroup
{
	/**
	 * A separate thread to compute users. Lightly synchronized w/ members 
	 */
	transient ComputeUsersThread m_usrThread = null;
	/**
	 * Time last computed. -1 indicates unassigned 
	 */
	transient long 			   m_tlc = -1;
	
	/**
	 * Constructs an external group.
	 *
	 * @param uuid the group's assigned id
	 * @param natBytes the group's native data
	 */
	public AgExternalGroup(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, String description, int permissions, AgConnection dbConn, AgMetaData dbSchema)
	{
		super(	uuid, AgoPrincipalName.authorityToUpper(qualName),
		      	description, permissions, dbConn, dbSchema);

		m_NativeData = natBytes;
	}
	
	/**
	 * This method does all the work of checking whether we need to reload the users, and if so spawns that thread
	 */
	public Enumeration enumerateUsers()
	{
		return enumerateUsers(true);
	}
	public Enumeration enumerateUsers(boolean wait)
	{
		Thread userThread = null;
		long ltlc = -1;
		
		//lightly synchronized b/c otherwise we could lock up
		synchronized(this)
		{
			//see if we should create a new m_usrThread
			if (m_usrThread == null && isStale())
			{
				//create the user thread and start it up
				m_usrThread = new ComputeUsersThread(this);
				m_usrThread.start();
			}
			//Assign these to the stack.  THIS MUST OCCUR INSIDE THE SYNCHRONIZED 
			//block.  Otherwise m_usrThread could be assigned to NULL while we're 
			//waiting for join()
			ltlc = m_tlc;
			userThread = m_usrThread;
		}
		
		//if we're waiting, t has not been computed, and there still is a thread up
		//that we can wait for, then go ahead and join it
		if (wait && ltlc == -1 && userThread != null)
		{
			try
			{
				userThread.join();
			}
			catch(InterruptedException x)
			{
				Thread.currentThread().interrupt();
			}
		}
		return getUsers().elements();
	}
	
	/**
	 * Determines whether the resource management layer believes 
	 * the users stored in this class are stale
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
	 * Get a copy of m_Users synchronously
	 * @return a copy of the users
	 */
	private synchronized Vector getUsers()
	{
		Vector users = new Vector();
		if (m_Users != null)
			users.addAll(m_Users);
		return users;
	}
	
	/**
	 * Assign a list of users to members.  Used to ensure 
	 * that the member list is updated and threadsafe.
	 * @param users a vector of users
	 */
	synchronized void setUsers(Vector users)
	{
		//whenever updating remember to update time
		if (users == null)
			m_Users = new Vector();
		else
			m_Users = new Vector(users);
		m_tlc = System.currentTimeMillis();
		m_usrThread = null;
	}
	
	/**
	 * Fills in m_Users by querying an external source.
	 */
	protected abstract void computeUsers();
}
