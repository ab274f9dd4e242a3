package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.ejb2.base.AgoBeanInfo;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoEJBBase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class represents the statistics element that manages the statistics tree
 * for the EJB2 container of a database.  Its children are the EJB JARs
 * deployed in that container.
 */
class PvSrvStatEJB2Container extends PvSrvStatContainer implements AgiAdmStatContainer
{

	/**
	 * Constructor
	 * @param name name of EJB2 instance
	 * @param type type
	 * @param path unique path to the element in the stats tree
	 * @param server reference to the server object.
	 */
	public PvSrvStatEJB2Container(String name, String type, String path, AgiServer server)
	{
		super(name, type, path, server);
		
		// The owner db name is two levels up the path
		m_ownerDBName = getParentFromPath(path, 2);
	}

	/**
	 * Constructor for Serialization of PvSrvStatEJB2Container objects.
	 */
	protected PvSrvStatEJB2Container()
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

		// No caching: the children are rebuilt on every call
		m_children.clear();
		AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase(m_ownerDBName);
		if (null == webbase)
			return null;
		AgoEJB2Container ejbContainer = (AgoEJB2Container)webbase.getEJB2Container();
		if (null == ejbContainer)
			return null;
	
		// Iterator to the collection of Home Objects
		Iterator homeObjs = null;

		// Table of distinct JAR file names; used to retrieve
		// statistics of the EJB JARs
		Hashtable EjbJarNames = new Hashtable();

		try
		{
			// Collect the JAR file names by iterating
			// through the Home Object collection of EJBs
			homeObjs = (ejbContainer.enumerateHomes()).iterator();
			while ( homeObjs.hasNext() )
			{
				AgoEJBBase baseObj = (AgoEJBBase) homeObjs.next();
				AgoBeanInfo beanInfo = baseObj.getBeanInfo();
				String jarFileName = beanInfo.getJarFileName();
				EjbJarNames.put(jarFileName, jarFileName);
			}

			Enumeration e = EjbJarNames.elements();
			while ( e.hasMoreElements() )
			{
				String jarFileName = (String)e.nextElement();
				
				path = getChildPath(getPath(), jarFileName);
				child = (PvSrvStatElement)m_server.getStatElement(path);
				m_children.addElement(child);
			}
		}
		catch(Exception ex1)
		{
			throw new AgoUnrecoverableSystemException(ex1, m_IC, 56);
		}

		return m_children.elements();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPath(String path)
	{
		super.setPath(path);
		// Set the owner db name based on this path
		m_ownerDBName = getParentFromPath(path, 2);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj)
	{
		boolean eq = false;
		if (null != obj && obj instanceof PvSrvStatEJB2Container)
		{
			PvSrvStatEJB2Container info = (PvSrvStatEJB2Container)obj;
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
		summary[1] = m_IC.getString(139);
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
			m_statDescriptor = AgoEjb2ContainerStats.getDescriptor();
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
		
		AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase(m_ownerDBName);
		if (null == webbase)
			return;
		AgoEJB2Container ejbContainer = (AgoEJB2Container)webbase.getEJB2Container();
		if (null == ejbContainer)
			return;
		m_statistics = ejbContainer.getEjbContainerStatistics();
	}
}
