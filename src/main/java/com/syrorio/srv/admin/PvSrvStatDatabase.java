package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoWebbaseStats;

import java.util.Enumeration;

/**
 * This class represents the statistics element that manages the statistics descriptor
 * and statistics object for a single database info.  Its children are the
 * EJB, EJB2 and Objects nodes of the database.
 */
class PvSrvStatDatabase
	extends PvSrvStatContainer
	implements AgiAdmStatContainer
{

	/**
	 * Constructor
	 * @param name name of database.
	 * @param type type
	 * @param path unique path to the element in the stats tree
	 * @param server reference to the server object.
	 */
	public PvSrvStatDatabase(String name, String type, String path, AgiServer server)
	{
		super(name, type, path, server);
	}

	/**
	 * Constructor for Serialization of PvSrvStatDatabase objects.
	 */
	protected PvSrvStatDatabase()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public Enumeration getChildren(int flags)
		throws AgoUnrecoverableSystemException,
		       AgoSecurityException
	{
		PvSrvStatElement child = null;
		String path = null;
		if( false == isAlive() )
			return null;
		// Check cache
		if( m_children.size() > 0 )
			return m_children.elements();
		try
		{
			path = getChildPath(getPath(), "EJB");
			child = (PvSrvStatElement)m_server.getStatElement(path);
			m_children.addElement(child);
			path = getChildPath(getPath(), "EJB2");
			child = (PvSrvStatElement)m_server.getStatElement(path);
			m_children.addElement(child);
			path = getChildPath(getPath(), "Objects");
			child = (PvSrvStatElement)m_server.getStatElement(path);
			m_children.addElement(child);
		}
		catch(AgoUnrecoverableSystemException ex)
		{
			m_children.removeAllElements();
			throw ex;
		}
		catch(Exception ex1)
		{
			m_children.removeAllElements();
			throw new AgoUnrecoverableSystemException(ex1, m_IC, 56);
		}

		return m_children.elements();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj)
	{
		boolean eq = false;
		if (null != obj && obj instanceof PvSrvStatDatabase)
		{
			PvSrvStatDatabase info = (PvSrvStatDatabase)obj;
			if (getUniqueName().equals(info.getUniqueName()))
				eq = true;
		}

		return eq;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";

		String[] summary = new String[3];
		summary[0] = m_name;
		summary[1] = m_IC.getString(132);
		summary[2] = m_path;
		str += m_IC.buildMessage(130, summary);

		return str;
	}

	/**
	 * Set the statistics descriptor for this element
	 *
	 * @throws AgoUnrecoverableSystemException if a system error occurs while performing the operation
	 * @throws AgoSecurityException if a security error occurs while performing the operation
	 */
	protected synchronized void setStatDescriptor() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Prevent race condition.
		if (null != m_statDescriptor)
			return;

		try
		{
			m_statDescriptor = AgoWebbaseStats.getDescriptor();
			setStatInfos();
		}
		catch(AgoUnrecoverableSystemException e)
		{
			throw e;
		}
		catch(AgoSecurityException e)
		{
			throw e;
		}
	}
	
	/**
	 * Set the statistics object for this element
	 *
	 * @throws AgoUnrecoverableSystemException if a system error occurs while performing the operation
	 * @throws AgoSecurityException if a security error occurs while performing the operation
	 */
	protected synchronized void setStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Prevent race condition.
		if (null != m_statistics)
			return;
		
		AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase(m_name);
		if (null != webbase)
			m_statistics = webbase.getDBStatistics();
	}
}
