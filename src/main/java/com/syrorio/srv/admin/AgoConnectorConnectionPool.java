package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmConnectorConnectionPool;
import com.syrorio.rts.adminclient.PvAdmProperty;
import com.syrorio.rts.adminclient.PvAdmPropertyMgr;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.connector.AgConnectionManager;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.connector.AgoConnectionManagerFactory;
import com.syrorio.srv.resources.AgAdminResource;
import com.syrorio.srv.rm.ConnectionFactoryException;
import com.syrorio.srv.rm.FactoryManagerException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Connector connection pool implementation
 */
public class AgoConnectorConnectionPool extends AgoConnectionPool implements AgiAdmConnectorConnectionPool
{

	/** Name of the root naming context where pools get registed */
	public static final String g_connectorPoolContextName = "/EIS/";

	/** The properties supported by the pool, as triples of name, access mode and value type.
	 * Note: caution should be taken when modifying this ordering of attributes and testing.
	 */
	private static final Object[]			g_propsMap =
	{
        "User", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "Passwd", PvAdmProperty.WRITE_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "ResourceAdapterName", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "ManagedConnectionFactoryConfigurationProperties", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_OBJECT,
		"MinConns", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"MaxConns", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"IdleConnTimeout", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"ConnWaitTimeout", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"IsXA", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"LoggingLevel", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"XAPooling", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_BOOLEAN
	};


	private AgConnectionManager	m_pool;
	private AgConnectorPoolSystemManager m_poolManager;
	private AgoConnectionManagerFactory m_poolFactory;

	//========================================================================

	/**
	 * Constructor.
	 */
	public AgoConnectorConnectionPool(String name, String type, AgiServer server)
	{
		super(name, type, server);

        // convert raw metadata into the property manager object
		PvAdmProperty[] props = new PvAdmProperty[g_propsMap.length / 3];
		for ( int i = 0, j = 0; i < g_propsMap.length; i += 3, j++ )
		{
			props[j] = new PvAdmProperty((String)g_propsMap[i], ((Integer)g_propsMap[i + 1]).intValue(), ((Integer)g_propsMap[i + 2]).intValue());
		}
        m_propMgr = new PvAdmPropertyMgr(props, 1, null, 1, null, 1);

		m_poolManager = AgConnectorPoolSystemManager.getConnectorPoolSystemManager();
		m_poolFactory = AgoConnectionManagerFactory.getConnectionManagerFactory();

		// attempt to lookup existing pool
		m_pool = (AgConnectionManager)m_poolManager.lookupFactory(name);

	}

	/**
	 * Return the properties of this connection factory, as read from the
	 * connection info, without the write-only ones.
	 * @return A hashtable with the readable attributes for the factory.
	 */
	public Hashtable getProperties()
        throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		Hashtable props;

		// check access privileges
		AgAdminResource.getAdminResource().checkSecurity(1);

		// filter a copy so the cached properties keep the write-only values
		props = (Hashtable)getUnfilteredProperties().clone();

		// check for write only props for removal...
		for ( int i = 0; i < g_propsMap.length; i += 3 )
		{
			if ( g_propsMap[i + 1].equals(PvAdmProperty.WRITE_ONLY) )
			{
				// remove the prop from the list
				props.remove(g_propsMap[i]);
			}
		}

		return props;
	}


	/**
	 * Assign a values to the properties as specified in the property bag
	 */
	public void doSetProperties(Hashtable propChanges)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		this.doSetProperties(propChanges, true);
	}


	/**
	 * Assign a values to the properties as specified in the property bag
	 */
	private void doSetProperties(Hashtable propChanges, boolean validate)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		Hashtable curProperties;
		AgMetaData changes, target;

		try
		{
			// is validation desired?
			if ( validate )
			{
				validateProperties(propChanges);
			}

			// get the existing
			curProperties = getUnfilteredProperties();

			// determine changes in the dbm format
			changes = m_propMgr.propsToMetaData(propChanges, false, false);

			target = m_propMgr.propsToMetaData(curProperties, false, false);
			target = AgMetaData.mergeMeta(changes, target);

			// merge the changes into the existing properties
			curProperties = m_propMgr.propsFromMetaData(target, false, false);

			// Update the pool data
			m_poolFactory.update(m_name, propChanges);

			// persist the merged configuration
			updateInfo(target);

			// store the properties locally
			m_props = curProperties;

		}
		catch (SQLException ex)
		{
			throw new AgoSystemDatabaseException(null, m_IC, 216, m_name, null);
		}
		catch (IOException ex)
		{
			throw new AgoUnrecoverableSystemException(null, m_IC, 216, m_name, null);
		}
		catch (FactoryManagerException ex)
		{
			throw new AgoApplicationException(ex, m_IC, 216, m_name, null);
		}
	}


	/**
	 * Create the pool from the properties stored in the connection info.
	 */
	public void createPool()
		throws AgoSystemDatabaseException, AgoUnrecoverableSystemException, AgoSecurityException
	{
		if ( null != m_pool )
		{
			throw new AgoApplicationException(null, m_IC, 217, m_name, null);
		}

		try
		{
			Hashtable props = getUnfilteredProperties();

			// this may contain addition props from the DB that are NOT contained by the property mgr
			// so this needs to callback to the pool manager to determine which of the properties
			// the manager resource adapter wants to ensure they are being passed along...
			m_pool = (AgConnectionManager)m_poolFactory.create(m_name, props);

		}
		// definitional error
		catch (FactoryManagerException ex)
		{
			throw new AgoApplicationException(ex, m_IC, 212, m_name, null);
		}
	}


	/**
	 * Create the pool from the given properties and store its configuration
	 * in the connection info.
	 */
	public void createPool(Hashtable props)
		throws AgoSystemDatabaseException, AgoUnrecoverableSystemException, AgoSecurityException
	{
		if ( null != m_pool )
		{
			throw new AgoApplicationException(null, m_IC, 217, m_name, null);
		}

		try
		{
			// TODO invoke the validation method of the resource adapter on the
			// given properties...

			m_pool = (AgConnectionManager)m_poolFactory.create(m_name, props);

			// store the complete set of properties for the pool in the connection info
			props = m_poolFactory.getProperties(m_name);
			AgMetaData poolMeta = m_propMgr.propsToMetaData(props, false, false);
			insertInfo("**CONNECTOR_CP**", poolMeta);

		}
		// RM error
		catch (SQLException ex)
		{
			throw new AgoSystemDatabaseException(ex, m_IC, 212, m_name, null);
		}
		// RM error
		catch (FactoryManagerException ex)
		{
			throw new AgoApplicationException(ex, m_IC, 212, m_name, null);
		}
		// RM error
		catch (IOException ex)
		{
			throw new AgoUnrecoverableSystemException(ex, m_IC, 212, m_name, null);
		}
	}


	public void delete()
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// check access privileges
		AgAdminResource.getAdminResource().checkSecurity(2);

		try
		{
			deleteInfo();
		}
		catch (SQLException ex)
		{
			throw new AgoSystemDatabaseException(ex, m_IC, 213, m_name, null);
		}
		catch (IOException ex)
		{
			throw new AgoUnrecoverableSystemException(ex, m_IC, 213, m_name, null);
		}
		finally
		{
			try
			{
				if ( (null != m_pool) )
				{
					// remove factory from the local VM
					m_poolManager.removeFactory(m_name);

					m_pool = null;
					m_props = null;
				}
			}
			catch (FactoryManagerException ex)
			{
				throw new AgoApplicationException(ex, m_IC, 213, m_name, null);
			}
		}
	}


	public boolean isShutDown()
	{
		if (null == m_pool)
		{
			throw new AgoApplicationException(null, m_IC, 220, m_name, null);
		}

		return m_pool.isShutDown();
	}

	public void shutDown()
        throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// check access privileges
		AgAdminResource.getAdminResource().checkSecurity(2);

		if (null == m_pool)
		{
			throw new AgoApplicationException(null, m_IC, 219, m_name, null);
		}

		Hashtable prop = new Hashtable();
		prop.put(IS_SHUTDOWN, new Boolean(true));
		doSetProperties(prop, false); // let the underlying manager define validation

		m_pool.shutDown();
	}

	public void restart()
        throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// check access privileges
		AgAdminResource.getAdminResource().checkSecurity(2);

		if (null == m_pool)
		{
			throw new AgoApplicationException(null, m_IC, 218, m_name, null);
		}

		Hashtable prop = new Hashtable();
		prop.put(IS_SHUTDOWN, new Boolean(false));
		doSetProperties(prop, false); // let the underlying manager define validation

		try
		{
			m_pool.restart();
		}
		// definitional error
		catch (ConnectionFactoryException ex)
		{
			throw new AgoApplicationException(ex, m_IC, 211, m_name, null);
		}
	}

	/**
	 * Return the root naming context path to the pool object.
	 * @return A string for the naming context path.
	 */
	public String getJNDIName()
	{
		return g_connectorPoolContextName + m_name;
	}

	public boolean equals(Object obj)
	{
		boolean eq = false;
		if ( (obj != null) && (obj instanceof AgoConnectorConnectionPool) )
		{
			AgoConnectorConnectionPool info = (AgoConnectorConnectionPool)obj;
			if ( getUniqueName().equals(info.getUniqueName()) )
			{
				eq = true;
			}
		}
		return eq;
	}

	/**
	 * Turn internal type string into a human-readable representation of the type.
	 */
	public String getTypeDesc(String type)
	{
		String typeDesc = m_IC.getString(120);
		if ( "ConnectorConnectionPool".equals(type) )
		{
			typeDesc = m_IC.getString(123);
		}

		return typeDesc;
	}

}
