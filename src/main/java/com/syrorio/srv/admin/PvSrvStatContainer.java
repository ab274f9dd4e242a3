package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.api.AgiServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a base class for various statistics tree nodes. 
 *
 */
class PvSrvStatContainer extends PvSrvStatElement
	implements AgiAdmStatContainer
{
	private static final String s_PvSrvStatSessions = "com.syrorio.srv.admin.PvSrvStatSessions";
	private static final String s_PvSrvStatThreads = "com.syrorio.srv.admin.PvSrvStatThreads";
	private static final String s_PvSrvStatEJBContainer = "com.syrorio.srv.admin.PvSrvStatEJBContainer";
	private static final String s_PvSrvStatEJB2Container = "com.syrorio.srv.admin.PvSrvStatEJB2Container";
	private static final String s_PvSrvStatEJBJar = "com.syrorio.srv.admin.PvSrvStatEjbJar";
	private static final String s_PvSrvStatEJB2Jar = "com.syrorio.srv.admin.PvSrvStatEjb2Jar";
	private static final String s_PvSrvStatObjects = "com.syrorio.srv.admin.PvSrvStatObjects";
	private static final String s_PvSrvStatServer = "com.syrorio.srv.admin.PvSrvStatServer";
	private static final String s_PvSrvStatDatabases = "com.syrorio.srv.admin.PvSrvStatDatabases";
	private static final String s_PvSrvStatDatabase = "com.syrorio.srv.admin.PvSrvStatDatabase";
	private static final String s_PvSrvStatConnectionPools = "com.syrorio.srv.admin.PvSrvStatConnectionPools";
	private static final String s_PvSrvStatCluster = "com.syrorio.srv.admin.PvSrvStatCluster";
	
	/**
	 * Vector of child statistics elements
	 */
	protected Vector m_children = new Vector();
	
	/**
	 * Constructor
	 * @param name Name
	 * @param type Type
	 * @param path unique path to the statistics node.
	 * @param server reference to the server object.
	 */
	protected PvSrvStatContainer(String name, String type, String path, AgiServer server)
	{
		super(name, type, path, server);
	}

	/**
	 * Constructor for Serialization of Statistics container elements.
	 */
	protected PvSrvStatContainer()
	{
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public void addChild(String name, String type, Hashtable props)
		throws AgoUnrecoverableSystemException,
		       AgoSecurityException
	{
		throw new AgoApplicationException(null, m_IC,
		                                  1,
		                                  m_IC.getString(3),
		                                  null);
	}

	
	/**
	 * {@inheritDoc}
	 * See subclasses for more specific methods 
	 */
	public AgiAdmElementBase getChild(String childName, String type, Hashtable info)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Reget the requested child element from the server
		AgiAdmStatElement child = null;

		try
		{
			if( false == isAlive() )
				return null;

			String childPath = getChildPath(getPath(), childName); 
			child = m_server.getStatElement(childPath);
		}
		catch(AgoUnrecoverableSystemException e)
		{
			throw e;
		}
		catch(Exception ex)
		{
			throw new AgoUnrecoverableSystemException(ex, m_IC, 56);
		}

		return child; 
	}

	/**
	 * {@inheritDoc}
	 * See subclasses for more specific methods 
	 */
	public Enumeration getChildren(int options)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		throw new AgoApplicationException(null, m_IC,
		                                  1,
		                                  m_IC.getString(3),
		                                  null);		
	}
	

	/**
	 * {@inheritDoc}
	 * See subclasses for implementation, default implementation
	 * does nothing
	 */
	public Enumeration getChildren(int options, String subtype)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		return null;	
	}

	/**
	 * {@inheritDoc}
	 * See subclasses for implementation, default implementation
	 * does nothing
	 */
	public String[] getChildSubtypes()
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		return null;
	}
	
	/**
	 * Get the fully qualified class name that is the implementation of the
	 * given type of statistics node
	 * @param type of node
	 * @return name of class implementation
	 */
	public static String convertTypeToClassName(String type)
	{
		if (type.equals("Server"))
			return s_PvSrvStatServer;

		if (type.equals("Databases"))
			return s_PvSrvStatDatabases;

		if (type.equals("Database"))
			return s_PvSrvStatDatabase;

		if (type.equals("JDBCConnectionPools")||type.equals("ConnectorConnectionPools"))
			return s_PvSrvStatConnectionPools;

		if (type.equals("Sessions"))
			return s_PvSrvStatSessions;

		if (type.equals("Threads"))
			return s_PvSrvStatThreads;

		if (type.equals("EJB"))
			return s_PvSrvStatEJBContainer;

		if (type.equals("EJB2"))
			return s_PvSrvStatEJB2Container;
	
		if (type.equals("EjbJar"))
			return s_PvSrvStatEJBJar;

		if (type.equals("Ejb2Jar"))
			return s_PvSrvStatEJB2Jar;
	
		if (type.equals("Objects"))
			return s_PvSrvStatObjects;

		if (type.equals("Cluster"))
			return s_PvSrvStatCluster;
		
		return null;
	}

	/**
	 * Get calculated hashcode, uses unique name
	 * @return hash code value
	 */
	public int hashCode()
	{
		return getUniqueName().hashCode();
	}

	/**
	 * Compare two objects, uses unique name for comparison.
	 * @param obj object to compare
	 * @return true if equal
	 */
	public boolean equals(Object obj)
	{
		boolean eq = false;
		if (null != obj && obj instanceof PvSrvStatContainer)
		{
			PvSrvStatContainer info = (PvSrvStatContainer)obj;
			if (getUniqueName().equals(info.getUniqueName()))
				eq = true;
		}

		return eq;
	}

	/**
	 * Get string representation of this object
	 * @return string representation
	 */
	public String toString()
	{
		String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";

		String[] summary = new String[3];
		summary[0] = m_name;
		summary[1] = m_type;
		summary[2] = m_path;
		str += m_IC.buildMessage(130, summary);

		return str;
	}

	/**
	 * Get the unique name for this elment
	 * @return unique name for this element
	 */
	public String getUniqueName()
	{
		String un = getClass().getName() + ": ";
		un += m_name + ":" + m_type + ":" + m_path;

		return un;
	}
	
}
