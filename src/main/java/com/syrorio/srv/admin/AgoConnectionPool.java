package com.syrorio.srv.admin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmConnectionPool;
import com.syrorio.rts.adminclient.PvAdmPropertyMgr;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.SrvAdmResources;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.resources.AgAdminResource;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base class implementation of functionality common to all connection pools
 */
public abstract class AgoConnectionPool extends PvSrvElement implements AgiAdmConnectionPool, PiSrvAllowsAttributeChanges, PiSrvAllowsPropertyChanges
{
    public static String IS_SHUTDOWN = "IsShutDown";
    static final String URL_ADMINISTRATION = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Admin", "SilverStream/Administration");

	private AmbryWebbase m_webMaster;
	protected PvAdmPropertyMgr	m_propMgr;

	//========================================================================

	/**
	* Constructor.
	*/
	protected AgoConnectionPool(String name, String type, AgiServer server)
	{
		super();

		m_webMaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();

		if ( StringMisc.isEmpty(name) || StringMisc.isEmpty(type) )
		{
			throw new AgoApplicationException(null, m_IC, 55);
		}

		URL url = null;
		if ( null != server )
		{
			url = server.getURL();
		}

		init(name, type, url, server);

	}

	/**
	 * Factory for getting implementation of pool corresponding to the given type
	 */
	public static AgoConnectionPool getConnectionPool(String name, String type, AgiServer server)
	{
		if ( ("SilverStreamDatabase".equalsIgnoreCase(type))
			|| ("FloatingConnectionPool".equalsIgnoreCase(type)) )
		{
			return new AgoJDBCConnectionPool(name, type, server);
		}
		else if ( "ConnectorConnectionPool".equalsIgnoreCase(type) )
		{
			return new AgoConnectorConnectionPool(name, type, server);
		}

		return null;
	}

	/**
	 * Return the value of a single property.
	 *
	 * Thus the algorithm is simple:
	 * 1) throw exception if the property is one of the write-only type
	 * 2) get the property list
	 * 3) return the property
	 */
	public Object getProperty(String propName)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		if ( m_propMgr.isPropertyWriteOnly(propName) )
		{
			throw new AgoApplicationException(null, m_IC, 33, propName, null); // is write-only
		}
		Hashtable props = getProperties();
		Object retVal = props.get(propName);
		return retVal;
	}

	/**
	 * Register a change of the given properties; the change is applied by saveChanges().
	 */
	public void setProperties(Hashtable props)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		AgAdminResource.getAdminResource().checkSecurity(2);
		m_chgMgr.registerChange(this, 1, props, null);
	}

	/**
	 * Register a change of the properties described by the given meta data;
	 * the change is applied by saveChanges().
	 */
	public void setProperties(AgMetaData poolMeta)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// config pool meta data into properties
		Hashtable props = m_propMgr.propsFromMetaData(poolMeta, false, false);
		setProperties(props);
	}

	/**
	 * Register a change of a single property; the change is applied by saveChanges().
	 */
	public void setProperty(String propName, Object value)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		AgAdminResource.getAdminResource().checkSecurity(2);

		Hashtable props = new Hashtable();
		props.put(propName, value);
		m_chgMgr.registerChange(this, 1, props, null);
	}

	public AgMetaData getMetaData()
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		Hashtable props = getProperties();
		return m_propMgr.propsToMetaData(props, false, false);
	}


	/**
	 * Apply all registered property changes.
	 */
	public void saveChanges()
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		m_chgMgr.fireChanges();
	}

	/**
	* @param props structure continaing the attributes of the connection pool.
	*/
	public abstract void doSetProperties(Hashtable props)
		throws AgoUnrecoverableSystemException, AgoSecurityException;


	/** @param props structure continaing the attributes of the connection pool. */
	public abstract void createPool(Hashtable props)
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	/** config pool meta data into properties */
	public void createPool(AgMetaData poolMeta)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// config pool meta data into properties
		Hashtable props = m_propMgr.propsFromMetaData(poolMeta, false, false);
		createPool(props);
	}


	/**
	 * Create the pool itself from the existing configuration in the connection info of the connection pool.
	 * If there is no connection into about the pool, then it is an error.
	 */
	public abstract void createPool()
		throws AgoSystemDatabaseException, AgoUnrecoverableSystemException, AgoSecurityException;

	public abstract void delete()
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	/*
	 * Get the polymorphic name for looking up this connection factory type via a JNDI reference.
	 * @return A JNDI that pool can be located.
	 */
	public abstract String getJNDIName();

	/** Whether the pool is shut down. */
	public abstract boolean isShutDown();

	public abstract void shutDown()
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	public abstract void restart()
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	public String getUniqueName()
	{
		String un = getClass().getName() + ":";
		un += m_name + ":" + m_type + ":" + m_server.getUniqueName();
		return un;
	}

	/**
	 * Turn internal type string into a human-readable representation of the type.
	 */
	public abstract String getTypeDesc(String type);


	/**
	 * To add some convience to the identification of a pool, this class adds a toString() method.
	 * @return A meaningful string for this pool.
	 */
	public String toString()
	{
		String		str;

		str  = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";

		String  [] objs = new String[4];
		objs[0] = getName();
		objs[1] = getTypeDesc(m_type);
		objs[2] = m_server.getUniqueName();
		objs[3] = "";

		str += m_IC.buildMessage(124, objs);
		return str;
	}


	/**
	 * Validate a set of property names and values.  This method does
	 * a significant amount of heavy lifting by calling upon
	 * the property manager for metadata information about a set of supported properties.
	 */
	protected final void validateProperties(Hashtable props)
	{
		Enumeration				keys = props.keys();

		// perform some high-level checks before doing any work...
		while ( keys.hasMoreElements() )
		{
			// determine type
			String propName = (String)keys.nextElement();

			// check supported
			if ( !m_propMgr.isValidProperty(propName) )
			{
				throw new AgoApplicationException(null, m_IC, 31, propName, null);
			}

			// check read-only property
			if ( m_propMgr.isPropertyReadOnly(propName) )
			{
				throw new AgoApplicationException(null, m_IC, 32, propName, null);
			}

			// check data type
			String validType = m_propMgr.isValidValueType(propName, props.get(propName));
			if ( null != validType )
			{
				throw new AgoApplicationException(null, m_IC, 34, propName, validType);
			}
		}
	}

	public Hashtable getUnfilteredProperties()
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		if ( null == m_props )
		{
			try
			{
				// get the "info" for this pool from internal database of info
				AgMetaData poolMeta = getInfo();

				// config pool meta data into properties
				m_props = m_propMgr.propsFromMetaData(poolMeta, false, false);

			}
			catch (SQLException ex)
			{
				throw new AgoSystemDatabaseException(ex, m_IC, 54, null, null);
			}
			catch (IOException ex)
			{
				throw new AgoUnrecoverableSystemException(ex, m_IC, 54, null, null);
			}
		}

		return m_props;
	}

	public static Enumeration getPoolNames(String type)
		throws AgoSystemDatabaseException
	{
		AgConnection dbConn = null;
		Hashtable names = null;

		try
		{
	        // get connection
	        dbConn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();

	        // get names
            names = InfoHelper.getNames(dbConn);

            // narrow scope
            if ( null != names )
            {
                Set  entries = names.entrySet();
                Iterator  e = entries.iterator();
                while ( e.hasNext() )
                {
                    Map.Entry ent = (Map.Entry)e.next();
                    if ( !((String)ent.getValue()).equals(type) )
                    {
                        e.remove();
                    }
                }
            }
        }
		catch (SQLException e)
		{
			throw new AgoSystemDatabaseException(e, SrvAdmResources.getString(214));
		}
		finally
		{
			// release and kill the jdbc connection
			AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(dbConn);
			dbConn = null;
		}
		return (null != names) ? names.keys() : new Hashtable().keys();
    }


   /**
	 * Get the "info" about this pool from the internal database of information about the pool instances
	 */
	protected final AgMetaData getInfo()
		throws SQLException, IOException
	{
		AgConnection dbConn = null;
		AgInfo info = null;
		AgMetaData poolMeta = null;

		try
		{
	        // get connection
	        dbConn = m_webMaster.getConnection();

	        // get info
            info = InfoHelper.lookup(dbConn, m_name);

            // get dbmeta
            poolMeta = info.getDBSchema();
        }
        finally
        {
			// release and kill the jdbc connection
			m_webMaster.releaseConnection(dbConn);
			dbConn = null;
        }
        return poolMeta;
    }


	/**
	 * Delete the "info" about this pool from the internal database of information about the pool instances
	 */
	protected final void deleteInfo()
		throws SQLException, IOException
	{
		AgConnection dbConn = null;

		try
		{
	        // get connection
	        dbConn = m_webMaster.getConnection();

	        // delete
            InfoHelper.deleteInfoEntry(dbConn, m_name, false);

        }
        finally
        {
			// release and kill the jdbc connection
			m_webMaster.releaseConnection(dbConn);
			dbConn = null;
        }
    }

	/**
	 * Insert the "info" about this pool into the internal database of information about the pool instances
	 */
	protected final void insertInfo(String type, AgMetaData poolMeta)
		throws SQLException, IOException
	{
		AgConnection dbConn = null;

		try
		{
			// init info object
			AgInfo info = new AgInfo(m_name, type, poolMeta);

	        // get connection
	        dbConn = m_webMaster.getConnection();

	        // insert
            InfoHelper.insert(dbConn, info, false);

        }
        finally
        {
			// release and kill the jdbc connection
			m_webMaster.releaseConnection(dbConn);
			dbConn = null;
        }
    }

	/**
	 * Update the "info" about this pool in the internal database of information about the pool instances
	 */
	protected final void updateInfo(AgMetaData poolMeta)
		throws SQLException, IOException
	{
		AgConnection dbConn = null;

		try
		{
			// determine the type to be stored in the DB
			String infoType = null;
			if ( "FloatingConnectionPool".equalsIgnoreCase(m_type) )
			{
				infoType = "**FLOATING_CP**";
			}
			else if ( "ConnectorConnectionPool".equalsIgnoreCase(m_type) )
			{
				infoType = "**CONNECTOR_CP**";
			}

			// init info object
			AgInfo info = new AgInfo(m_name, infoType, poolMeta);

	        // get connection
	        dbConn = m_webMaster.getConnection();

	        // update
            InfoHelper.updateInfo(dbConn, info, false);

        }
        finally
        {
			// release and kill the jdbc connection
			m_webMaster.releaseConnection(dbConn);
			dbConn = null;
        }
    }

}
