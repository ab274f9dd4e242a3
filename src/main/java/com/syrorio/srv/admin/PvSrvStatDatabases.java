package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringSort;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoWebbasesStats;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the statistics element that manages the statistics tree
 * for all of the databases.
 */
class PvSrvStatDatabases
	extends PvSrvStatContainer
	implements AgiAdmStatContainer
{
	/**
	 * Constructor
	 * @param name name of statistics element.
	 * @param type type
	 * @param path unique path to the Databases node of the stats tree
	 * @param server reference to the server object.
	 */
	public PvSrvStatDatabases(String name, String type, String path, AgiServer server)
	{
		super(name, type, path, server);
	}

	/**
	 * Constructor for Serialization of PvSrvStatDatabases objects.
	 */
	protected PvSrvStatDatabases()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public AgiAdmElementBase getChild(String type, String childName, Hashtable info)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Reget the requested child element from the server
		AgiAdmStatElement child = null;

		try
		{
			String lcdbname = childName.toLowerCase();
			String childPath = getChildPath(getPath(), lcdbname); 
			child = m_server.getStatElement(childPath);
		}
		catch(AgoUnrecoverableSystemException ex)
		{
			throw ex;
		}
		catch(Exception ex1)
		{
			throw new AgoUnrecoverableSystemException(ex1, m_IC, 56);
		}

		return child; 
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized Enumeration getChildren(int flags)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		AgiAdmStatElement child = null;
		String path = null;

		// No caching: the children are rebuilt on every call
		m_children.clear();
		try
		{
			Enumeration dbnames = m_server.getDBNames();
			// Sort in requested order
			if( (flags & 1) > 0 )
			{
				StringSort sorter = new StringSort( m_server.getHttpServer().getSession().getLocale());
				dbnames = sorter.sort( dbnames, false);
			}
			while ( dbnames.hasMoreElements() )
			{
				String dbname = (String)dbnames.nextElement();
				// Need lower case names in path
				String lcdbname = dbname.toLowerCase();
				path = getChildPath(getPath(), lcdbname);
				child = m_server.getStatElement(path);
				m_children.addElement(child);
			}
		}
		catch(Exception ex)
		{
			if( ex instanceof AgoUnrecoverableSystemException )
				throw (AgoUnrecoverableSystemException)ex;
			throw new AgoUnrecoverableSystemException(ex, m_IC, 56);
		}

		return new Vector(m_children).elements();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj)
	{
		boolean eq = false;
		if (null != obj && obj instanceof PvSrvStatDatabases)
		{
			PvSrvStatDatabases info = (PvSrvStatDatabases)obj;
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
		summary[1] = m_IC.getString(134);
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

		m_statDescriptor = AgoWebbasesStats.getDescriptor();
		setStatInfos();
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
		
		AgWebbaseMgr webbaseMgr = AgWebbaseMgr.getWebbaseMgr();
		m_statistics = webbaseMgr.getAgiStatistics();
	}
}
