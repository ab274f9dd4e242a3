package com.syrorio.srv.admin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmJDBCConnectionPool;
import com.syrorio.rts.adminclient.PvAdmProperty;
import com.syrorio.rts.adminclient.PvAdmPropertyMgr;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.dbpool.AgDataSource;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.dbpool.AgoDataSourceFactory;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.AgAdminResource;
import com.syrorio.srv.rm.ConnectionFactoryException;
import com.syrorio.srv.rm.FactoryManagerException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Subclass of AgoConnectionPool for JDBC connection pools. Contains logic
 * specific to JDBC connection pools.
 */
public class AgoJDBCConnectionPool
        extends AgoConnectionPool
        implements AgiAdmJDBCConnectionPool
{

    /**
     * Static strings for connection pool property support:
     * name, access mode and value type for each property.
     */
    private static final Object[] g_propsMap =
    {
        "User", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "Passwd", PvAdmProperty.WRITE_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "JdbcDriver", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "JdbcURL", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "JdbcURLAttr", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "DriverProps", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_OBJECT,
        "ConnectionPoolDataSource", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "XADataSource", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "PoolDataSourceConfigProps", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_OBJECT,
        "LDSKey", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
        "MinConns", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
        "MaxConns", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
        "IdleConnTimeout", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
        "ConnWaitTimeout", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
        "LoggingLevel", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
        "IsXA", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
        "XAPooling", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_BOOLEAN
    };

    /** Static constant for this JDBC connection pool type subfolder name. */
    public static final String g_floatingPoolContextName = "/JDBC/";
    
    /** HttpD DBName parameter value */
    private static final String g_dbname =
        AGC.getStringFromIni(
            "com.syrorio.srv.ambry.HTTP.DBNameParam",
            "dbname");

    /** The silverstream administration database name. */
    private static final String g_ambryAdministration =
        AGC.getStringFromIni(
            "com.syrorio.srv.ambry.Location.Admin",
            "SilverStream/Administration");

    /** Datasource. Used only for floating connection pool. */
    private AgDataSource m_pool;

    /** DataSource manager. */
    private AgJDBCPoolSystemManager m_poolManager;

    /** DataSource factory. */
    private AgoDataSourceFactory m_poolFactory;

    /**
     * This class defines the Creation of an AgoJDBCConnectionPool object
     * @param name String - Connection Pool Name
     * @param type String - Connection Pool Type
     * @param server AgiServer 
     */
    public AgoJDBCConnectionPool(
        String name,
        String type,
        AgiServer server)
    {
        super(name,type,server);

        // Create a new properties manager for the JDBC pool properties
        PvAdmProperty[] props = new PvAdmProperty[g_propsMap.length / 3];
        int i, j;

        for (i=0,j=0; i<g_propsMap.length; i+=3,j++)
        {
            // The access mode and value type entries must be Integer objects. Any other type
            // throws ClassCastException when a pool object is built.
            props[j] = new PvAdmProperty(
                (String) g_propsMap[i],
                ((Integer) g_propsMap[i+1]).intValue(),
                ((Integer) g_propsMap[i+2]).intValue());
        }

        m_propMgr = new PvAdmPropertyMgr(props,1,
        null,1,
        null,1);

        // Set up the pool manager and factory
        m_poolManager =
            AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
        m_poolFactory = AgoDataSourceFactory.getDataSourceFactory();

        // Only floating pools look up an existing datasource. For every other type m_pool starts
        // null, so isShutDown, shutDown and restart throw until createPool runs.
        if ("FloatingConnectionPool".equalsIgnoreCase(type))
        {
            m_pool = (AgDataSource)m_poolManager.lookupFactory(name);
        }
    }

    /**
     * Get all the properties.
     *
     * Write-only properties are removed for non-SilverStream pools.
     *
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     *
     * @return property table.
     */
    public Hashtable getProperties()
        throws AgoUnrecoverableSystemException,AgoSecurityException
    {
        // Insure that we have permissions to get properties
        AgAdminResource.getAdminResource().checkSecurity(1);

        Hashtable props = null;

        // SilverStreamDatabase pools read their properties from the webbase metadata of the same
        // name, not from the pool's stored properties. Any failure there becomes an unrecoverable
        // exception with code 54.
        if (m_type.equals("SilverStreamDatabase"))
        {
            try
            {
                httpd server = AgAdminResource.getAdminResource().getServer();
                AmbryWebbase webbase = AgWebbaseMgr.lookup(m_name);
                AgMetaData meta =
                AgoDatabase.getDBPropMeta(server, webbase, m_name);
                props = m_propMgr.propsFromMetaData(meta, false, true);
            }
            catch (Exception e)
            {
                throw new AgoUnrecoverableSystemException(e, m_IC, 54);
            }
        }
        else
        {
            props = getUnfilteredProperties();
            // The loop walks g_propsMap in steps of three. Index i is the name and i+1 is the
            // access mode.
            for (int i=0; i<g_propsMap.length; i+=3)
            {
                // Remove any write-only properties
                if (g_propsMap[i+1].equals(PvAdmProperty.WRITE_ONLY))
                {
                    // With the current table this removes only Passwd, so callers never see it.
                    // Write-only properties are still returned for SilverStreamDatabase pools.
                    props.remove(g_propsMap[i]);
                }
            }
        }
        return props;
    }

    /**
     * Sets the properties for the JDBC Connection Pool, validating the
     * changes first. Not allowed for pools of type <SilverStreamDatabase>.
     *
     * @param propChanges Hashtable
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     */
    public void doSetProperties(
        Hashtable propChanges)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        doSetProperties(propChanges, true);
    }

    /**
     * Internal routine to set properties.
     *
     * @param propChanges the proposed property changes
     * @param validate should we check the changes for validity
     *
     */
    private void doSetProperties(
        Hashtable propChanges, boolean validate)
        throws AgoUnrecoverableSystemException,AgoSecurityException
    {
        // This check comes before validation, so it applies even when validate is false. It also
        // rejects the shutDown and restart state changes for SilverStreamDatabase pools.
        if (m_type.equals("SilverStreamDatabase"))
        {
            throw new AgoApplicationException(
                null, m_IC, 215, m_name, null);
        }

        // The factory is updated before the database record, and m_props is replaced only after
        // both succeed. If updateInfo fails, the factory already holds the new values while
        // m_props keeps the old ones.
        try
        {
            // Callers pass false only for the internal IS_SHUTDOWN state change made by shutDown
            // and restart.
            if (validate) validateProperties(propChanges);

            // Get the current Pool Properties
            Hashtable curProperties = getUnfilteredProperties();

            // Get the metadata for the changed properties
            AgMetaData changes =
                m_propMgr.propsToMetaData(
                    propChanges, false, false);

            // Get the raw metadata for the current properties
            AgMetaData target =
                m_propMgr.propsToMetaData(
                    curProperties, false, false);

            // Apply the changes to the metadata.  This includes
            // adding these values for the first time
            target = AgMetaData.mergeMeta(changes,target);

            // Get the current properties from the merged metadata
            curProperties =
                m_propMgr.propsFromMetaData(target, false, false);

            // Update the Factory
            m_poolFactory.update(m_name, propChanges);

            // Update the database
            updateInfo(target);

            // Set the merged properties
            m_props = curProperties;
        }
        catch (SQLException e)
        {
            throw new AgoSystemDatabaseException(e, m_IC, 216, m_name, null);
        }
        catch (IOException e)
        {
            throw new AgoUnrecoverableSystemException(e, m_IC, 216, m_name, null);
        }
        catch (FactoryManagerException e)
        {
            throw new AgoApplicationException(e, m_IC, 216, m_name, null);
        }
    }

    /**
     * Creates a JDBC Connection Pool from the current properties if it
     * has not been previously created.
     *
     * @throws AgoSystemDatabaseException
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     */
    public void createPool()
        throws AgoSystemDatabaseException,
               AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        // A pool may be created only once per object. A floating pool found by the constructor
        // counts as already created.
        if (null != m_pool)
        {
            throw new AgoApplicationException(null, m_IC, 217, m_name, null);
        }
        
        try
        {
            // The unfiltered table is used, so write-only values such as Passwd reach the factory.
            // Unlike createPool(Hashtable), this overload stores no record.
            Hashtable props = getUnfilteredProperties();
            m_pool =
                (AgDataSource)m_poolFactory.create(m_name,props);
                
        }
        catch (FactoryManagerException e)
        {
            throw new AgoApplicationException(e, m_IC, 212, m_name, null);
        }
    }
    
    /**
     * Creates a JDBC Connection Pool from the given properties if it
     * has not been previously created, and stores its info.
     *
     * @throws AgoSystemDatabaseException
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     */
    public void createPool(Hashtable props)
        throws AgoSystemDatabaseException,
               AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        if (null != m_pool)
        {
            throw new AgoApplicationException(null, m_IC, 217, m_name, null);
        }
        
        try
        {
            // m_pool is set before the record is stored. If storing fails, the pool stays in place
            // and any later createPool call is refused with 217.
            m_pool =
                (AgDataSource)m_poolFactory.create(m_name,props);
            // props is replaced with the factory's own view of the new pool. The stored record
            // therefore holds what the factory reports, not the caller's original table.
            props =
                m_poolFactory.getProperties(m_name);
                
            AgMetaData poolMeta = m_propMgr.propsToMetaData(props, false, false);
            insertInfo("**FLOATING_CP**", poolMeta);
        }
        catch (SQLException e)
        {
            throw new AgoSystemDatabaseException(e, m_IC, 212, m_name, null);
        }
        catch (IOException ee)
        {
            throw new AgoUnrecoverableSystemException(ee, m_IC, 212, m_name, null);
        }
        catch (FactoryManagerException eee)
        {
            throw new AgoApplicationException(eee, m_IC, 212, m_name, null);
        }
        
        
    }

    /**
     * Deletes the JDBC Connection Pool info and removes the pool
     * from the pool manager if it exists.
     *
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     */
    public void delete()
        throws AgoUnrecoverableSystemException,AgoSecurityException
    {
        // Insure that we have permissions to delete the pool
        AgAdminResource.getAdminResource().checkSecurity(2);

        try
        {
            deleteInfo();
        }
        catch (SQLException e)
        {
            throw new AgoSystemDatabaseException(e, m_IC, 213, m_name, null);
        }
        catch (IOException e)
        {
            throw new AgoUnrecoverableSystemException(e, m_IC, 213, m_name, null);
        }
        finally
        {
            // This runs even when deleteInfo threw. An AgoApplicationException thrown here
            // replaces that earlier database or I/O exception.
            try
            {

                // m_pool is non-null only for a looked-up floating pool or one made by createPool.
                // For other pools, delete removes only the stored info.
                if (m_pool != null)
                {
                    m_poolManager.removeFactory(m_name);
                    m_pool = null;
                    m_props = null;
                }
            }
            catch (FactoryManagerException e)
            {
                throw new AgoApplicationException(e, m_IC, 213, m_name, null);
            }
        }
    }

    /**
     * Returns the isShutDown value for a floating connection pool.
     *
     * Throws an AgoApplicationException if there is no pool.
     *
     * @return boolean - true or false
     */
    public boolean isShutDown()
    {
        if (m_pool == null)
        {
            throw new AgoApplicationException(null, m_IC, 220, m_name, null);
        }

        return m_pool.isShutDown();
    }

    /**
     * Shuts down a floating JDBC Connection Pool and records the
     * shut down state in its properties.
     *
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     */
    public void shutDown()
            throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Insure that we have permissions to shutdown the datasource
        AgAdminResource.getAdminResource().checkSecurity(2);

        if (m_pool == null)
        {
            throw new AgoApplicationException(null, m_IC, 219, m_name, null);
        }

        Hashtable prop = new Hashtable();
        prop.put(IS_SHUTDOWN,new Boolean(true));
        // The shut-down state is recorded before the pool is stopped. If recording throws, the
        // pool keeps running.
        doSetProperties(prop, false);

        m_pool.shutDown();
    }

    /**
     * Restarts a floating JDBC Connection Pool and records the
     * running state in its properties.
     *
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     */
    public void restart()
           throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Insure that we have permissions to restart the datasource
        AgAdminResource.getAdminResource().checkSecurity(2);

        if (m_pool == null)
        {
            throw new AgoApplicationException(null, m_IC, 218, m_name, null);
        }

        Hashtable prop = new Hashtable();
        prop.put(IS_SHUTDOWN,new Boolean(false));
        // The running state is recorded before restarting. If m_pool.restart() then fails, the
        // stored state still says the pool is not shut down.
        doSetProperties(prop, false);

        try
        {
            m_pool.restart();
        }
        catch (ConnectionFactoryException e)
        {
            throw new AgoApplicationException(e, m_IC, 211, m_name, null);
        }
    }
    
    /**
     * compare an existing AgoJDBCConnectionPool object with this one.
     *
     * @param obj compare with this object
     * @return eq boolean: true if equal, false if not
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj)
    {
        boolean eq = false;

        if (obj != null && obj instanceof AgoJDBCConnectionPool)
        {
            AgoJDBCConnectionPool info = (AgoJDBCConnectionPool)obj;

            // Pools are equal when their unique names match, whatever their type or properties.
            if (getUniqueName().equals(info.getUniqueName()))
                eq = true;
        }
        return eq;
    }

    /**
     * Gets the typeDesc
     * @param type - AgoConnectionPool Type
     * @return typeDesc String 
     * @see com.syrorio.srv.admin.AgoConnectionPool#getTypeDesc(String)
     */
    public String getTypeDesc(String type)
    {
        // Message 120 is the default for any type not matched below, including a null type.
        String typeDesc = m_IC.getString(120);

        if ("SilverStreamDatabase".equals(type))
        {
            typeDesc = m_IC.getString(121);
        }

        else if ("FloatingConnectionPool".equals(type))
        {
            typeDesc = m_IC.getString(122);
        }

        return typeDesc;
    }
    
    /**
     * Gets the JNDI Name of the Connection Pool
     * @return JNDI Name <String>
     */
    public String getJNDIName()
    {
        String res = null;
        
        if (m_type.equals("SilverStreamDatabase"))
        {
            // For example, a pool named Sales maps to "/Databases/Sales/DataSource".
            res = "/Databases/" + m_name + "/DataSource";
        }
        else if (m_type.equals("FloatingConnectionPool"))
        {
            // For example, a floating pool named Sales maps to "/JDBC/Sales".
            res = g_floatingPoolContextName + m_name;
        }
        
        // Any other pool type gets a null JNDI name.
        return res;
    }
}
