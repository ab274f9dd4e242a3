package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoConnectionPoolsStats;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the statistics element that manages the statistics descriptor
 * and statistics object for a group of connection pools (JDBC or connector).
 */
class PvSrvStatConnectionPools
	extends PvSrvStatContainer
	implements AgiAdmStatContainer
{

	/**
	 * Constructor
	 * @param name name of connection pool group.
	 * @param type type
	 * @param path unique path to the element in the stats tree
	 * @param server reference to the server object.
	 */
	public PvSrvStatConnectionPools(String name, String type, String path, AgiServer server)
	{
		super(name, type, path, server);
	}

	/**
	 * Constructor for Serialization of PvSrvStatConnectionPools objects.
	 */
	protected PvSrvStatConnectionPools()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized Enumeration getChildren(int flags)
		throws AgoUnrecoverableSystemException,
		       AgoSecurityException
	{
		PvSrvStatElement child = null;
		String path = null;
		
		if( false == isAlive() )
			return null;

		try
		{
			Enumeration names = null;
			if ( m_type.equals("JDBCConnectionPools") )
				names = AgJDBCPoolSystemManager.getJDBCPoolSystemManager().getFactoryNames();
			else if ( m_type.equals("ConnectorConnectionPools") )
				names = AgConnectorPoolSystemManager.getConnectorPoolSystemManager().getFactoryNames();
			
			m_children.clear();
			
			if( null != names ) {
				while ( names.hasMoreElements() )
				{
					path = getChildPath(getPath(), (String)names.nextElement());
					child = (PvSrvStatElement)m_server.getStatElement(path);
					m_children.addElement(child);
				}
			}
		}
		catch(Exception ex)
		{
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
		if (null != obj && obj instanceof PvSrvStatConnectionPools)
		{
			PvSrvStatConnectionPools info = (PvSrvStatConnectionPools)obj;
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
		if ( m_type.equals("JDBCConnectionPools") )
			summary[1] = m_IC.getString(135);
		else if ( m_type.equals("ConnectorConnectionPools") )
			summary[1] = m_IC.getString(136);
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
			m_statDescriptor = AgoConnectionPoolsStats.getDescriptor();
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
		
		if ( m_type.equals("JDBCConnectionPools") )
			m_statistics = AgJDBCPoolSystemManager.getJDBCPoolSystemManager().getStatistics();
		else if ( m_type.equals("ConnectorConnectionPools") )
			m_statistics = AgConnectorPoolSystemManager.getConnectorPoolSystemManager().getStatistics();		
	}

}
