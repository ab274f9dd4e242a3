package com.syrorio.srv.admin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgoAdmTableListChanges;
import com.syrorio.rts.adminapi.AgoAdmTableSubset;
import com.syrorio.rts.adminclient.PvAdmDatabase;
import com.syrorio.rts.adminclient.PvAdmProperty;
import com.syrorio.rts.adminclient.PvAdmPropertyMgr;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.agents.AgentsRsrc;
import com.syrorio.srv.agents.AgoInvalidResourceException;
import com.syrorio.srv.agents.AgoUUID;
import com.syrorio.srv.agents.AgoUnknownResourceException;
import com.syrorio.srv.agents.AgoUserContentResource;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTable;
import com.syrorio.srv.api.SrvAdmResources;
import com.syrorio.srv.busobj.AgiDataSourceEventProducer;
import com.syrorio.srv.busobj.AgiInvokedEventProducer;
import com.syrorio.srv.busobj.DataSourceResult;
import com.syrorio.srv.busobj.InvokeResult;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.AgAdminResource;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.AgServletResource;
import com.syrorio.srv.resources.AgUserContentResource;
import com.syrorio.srv.resources.AgWebbaseRootResource;
import com.syrorio.srv.resources.ContainerResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.Resource;
import com.syrorio.srv.resources.ResourcesRsrc;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>Database</code> contains and manages settings for a database.
 */
public class AgoDatabase extends PvSrvContainer 
    implements AgiDatabase, PiSrvAllowsPropertyChanges
        , PiSrvAllowsPermissionsChanges
{
	private String								m_ambryAdministration; 
	private PvAdmPropertyMgr					m_propMgr;
	private String								m_classname;
	private AgiServer 							m_server;
	private httpd								m_http_server;
	private AmbryWebbase						m_webmaster = null;
	private boolean                             m_db_is_webmaster = false;
	
	/**
	 * Each resource class name can be overridden in the ini file; the second argument is the
	 * default.
	 */
	private static final String DIR_RESOURCE_CLASS = AGC.getStringFromIni(
		"com.syrorio.srv.ambry.ResourceClass.Directory", "com.syrorio.srv.resources.AgDirectoryResource");

	private static final String SERVLET_RESOURCE_CLASS = AGC.getStringFromIni(
		"com.syrorio.srv.ambry.ResourceClass.Servlet", "com.syrorio.srv.resources.AgServletResource");

	// Name of the HTTP database name parameter
	private static final String g_dbname = AGC.getStringFromIni(
		"com.syrorio.srv.ambry.HTTP.DBNameParam", "dbname");

	/**
	 * Flat table of triples: property name, access mode, value type. The constructor steps through
	 * it three entries at a time, so the length must stay a multiple of 3, and the second and
	 * third entry of each triple must be Integers.
	 */
	private static final Object [] g_propsMap = {
	  "DBName",				PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "DBUser",				PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "DBPassword",			PvAdmProperty.WRITE_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "JDBCURL",			PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "JDBCURLattr",		PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "JDBCDriver",			PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "LDSKey",				PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "DBDriver",			PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "MinConns",			PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
	  "MaxConns",			PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
	  "IsShadowed",			PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
	  "sDBName",			PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "sDBUser",			PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "sDBPassword",		PvAdmProperty.WRITE_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "sJDBCURL",			PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "sJDBCURLattr",		PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "sJDBCDriver",		PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "sLdsKey",			PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "sDBDriver",			PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
	  "sMinConns",			PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
	  "sMAxConns",			PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
	  
	  // The unique id is read-only
	  "UniqueId",           PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING
	};
	
	/**
	 * Create a database object representing a database known by the
	 * server.
	 * @param name the database name
	 * @param server the com.syrorio.srv.api.AgiServer instance
	 * @param httpd_server the com.syrorio.srv.http server instance
	 */
	AgoDatabase(String name, AgiServer server, httpd httpd_server)
	{
        // An empty name is rejected with code 0 before any URL or webbase lookup.
        if (StringMisc.isEmpty(name))
        {
            throw new AgoApplicationException( null, m_IC, 0, name, null );
        }
        
		// The name is escaped so that characters not allowed in a URL path keep the relative URL
		// valid.
		URL url = AGC.buildRelativeUrl(server.getURL(), AgoHTTPHelper.escape(name));

		init(name, "Database", url, server);

		m_ambryAdministration = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Admin",
						"SilverStream/Administration");
		m_server = server;
		m_http_server = httpd_server;
		m_classname = this.getClass().getName();

		// 66 entries / 3 = 22 properties. i counts table entries while j counts properties.
		int size = g_propsMap.length/3;
		PvAdmProperty [] props = new PvAdmProperty[size];
		for (int i=0, j=0; i<g_propsMap.length; i += 3, j++)
		{
		    props[j] = new PvAdmProperty((String) g_propsMap[i],
					       ((Integer) g_propsMap[i+1]).intValue(),
					       ((Integer) g_propsMap[i+2]).intValue());
		}

		m_propMgr = new PvAdmPropertyMgr(props,
					       1, null,
					       1, null,
					       1);


		// The throw inside the try is caught by the catch below and rethrown with the same code
		// 64. A missing webbase, a missing webmaster and any lookup failure therefore all surface
		// as error 64 naming the database.
		try
		{
			m_webbase = AgWebbaseMgr.lookup(name);
			// The webmaster is needed to set m_db_is_webmaster, which compares the two by database
			// name.
			m_webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
			if (m_webbase == null)
			{
                // terminate immediately
				throw new AgoApplicationException(null, m_IC, 64, name, null);
			}
			else if (m_webbase.getDBName().equals(m_webmaster.getDBName()))
                m_db_is_webmaster = true;
		}
		catch (Exception e)
		{
            // terminate immediately
			throw new AgoApplicationException(null, m_IC, 64, name, null);
		}
	}

	/**
	 * Get child objects for this container.
	 * @return Enumeration
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public Enumeration getChildren(int flags)
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		// The six directories are created in this fixed order. Their names must match the strings
		// tested in assignURLtoChild to receive a lazy-loading URL.
		Vector v = new Vector();
		try
		{
			// Tables
			v.addElement( new PvSrvDirectory("Tables", "Tables", m_name, null,m_server) );
			// Forms
			v.addElement( new PvSrvDirectory("Forms", "Forms", m_name, null,m_server) );
			// Views
			v.addElement( new PvSrvDirectory("Views", "Views", m_name, null,m_server) );
			// EJB JAR & Media
			v.addElement( new PvSrvDirectory("EJB JARs & Media", "EJB JARs & Media", m_name, null,m_server) );
			// Business objects
			v.addElement( new PvSrvDirectory("Objects", "Objects", m_name, null,m_server) );
			// Pages
			v.addElement( new PvSrvDirectory("Pages", "Pages", m_name, null,m_server) );
		}
		catch (Exception ex)
		{
			// Exceptions already of a declared type pass through unchanged. Anything else is
			// wrapped with code 48.
			if (ex instanceof AgoUnrecoverableSystemException)
			{
				throw (AgoUnrecoverableSystemException)ex;
			}
			else if (ex instanceof AgoSecurityException)
			{
				throw (AgoSecurityException)ex;
			}
			else
			{
				throw new AgoUnrecoverableSystemException(ex, m_IC, 48);
			}
		}
		return v.elements();
	}

	/**
	 * Get properties of a database as a Hashtable.
	 * @return Hashtable The set of database properties
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public Hashtable getProperties()
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		// The level 1 check runs before the metadata is read, so a caller without access never
		// triggers the database read.
		AgAdminResource.getAdminResource().checkSecurity(1);

		// m_props is rebuilt from current metadata on every call rather than taken from the cached
		// copy.
		AgMetaData meta = getDBPropMeta(m_http_server, m_webbase, m_name); 
		m_props = PvAdmDatabase.dbPropsFromMetaData(meta);

		return cloneProperties();
	}

	/**
	 * Get a single property of a database.
	 * @return Object The property value
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public Object getProperty(String propName)
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		// Each path makes exactly one security check: getProperties checks for itself, and the
		// cached path checks here. The cached path answers from m_props as it was last loaded.
		if (m_props == null)
		{
			getProperties();
		}
		else
		{
			AgAdminResource.getAdminResource().checkSecurity(1);
		}

		// If property is write only (i.e., a Password), it cannot be read
		if (m_propMgr.isPropertyWriteOnly(propName))
			throw new AgoApplicationException(null, m_IC, 33, propName, null);

		// An unknown property name yields null rather than an error.
		Object prop = m_props.get(propName);
		return prop;
	}

	/**
	 * Validate the given properties of the Database and register them as a pending change.
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public void setProperties(Hashtable props)
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		// Level 2 is the write check; getProperties uses level 1.
		AgAdminResource.getAdminResource().checkSecurity(2);

		// Every key is validated before anything is registered, so one bad entry rejects the whole
		// batch. The codes are 31 for an unknown name, 32 for a read-only property and 34 for a
		// wrong value type.
		Enumeration enumeration = props.keys();
		while (enumeration.hasMoreElements())
		{
			String property = (String)enumeration.nextElement();
			if (!m_propMgr.isValidProperty(property))
				throw new AgoApplicationException(null, m_IC, 31, property, null);
			if (m_propMgr.isPropertyReadOnly(property))
				throw new AgoApplicationException(null, m_IC, 32, property, null);
			String validType = m_propMgr.isValidValueType(property, props.get(property));
			if (validType != null)
			    throw new AgoApplicationException(null, m_IC, 34, property, validType);
		}
		// The change stays pending until saveChanges calls fireChanges. Kind 1 marks a property
		// change here, and kind 2 marks a permission change in setPermissions.
		m_chgMgr.registerChange(this, 1, props, null);
	}

	/**
	 * Set a single property through setProperties.
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public void setProperty(String property, Object value)
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		// The single pair goes through the same validation and pending-change path as a full
		// batch.
		Hashtable props = new Hashtable();
		props.put(property, value);
		setProperties(props);
	}

	/**
	 * Get a Hashtable that represents the permissions of a database.
	 * @return Hashtable  Permissions
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public Hashtable getPermissions()
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		return getPermissions(1);
	}

	public Hashtable getPermissions(int flag)
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		return internalGetPermissions("SilverStream/Meta/Webbases", getName(), flag);
	}

	/**
	 * Register the new permissions for the Database as a pending change.
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public void setPermissions(Hashtable perms)
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		// The permissions path and the database name travel with the change as its parameters.
		String[] params = new String[2];
		params[0] = ("SilverStream/Meta/Webbases");
		params[1] = m_name;
		m_chgMgr.registerChange(this, 2, perms, params);
	}

	/**
	 * Submit the pending changes immediately.
	 */
	public void saveChanges()
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		m_chgMgr.fireChanges();
	}

	/**
	 * Delete a database.
	 * Not supported on this level of the object hierarchy.
	 * @exception AgoApplicationException always
	 */
	public void delete()
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		// Always throws; a database cannot be deleted through this object.
		throw new AgoApplicationException(null, m_IC, 1, m_IC.getString(4), null);
	}

	// AgiDatabase method
	/**
	 * Synchronize the schema information in the database.
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public void synchronizeSchema()
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		// Only write access allows schema synchronization
		AgAdminResource.getAdminResource().checkSecurity(2);

		try
		{
			// The cast requires the webbase root to be an AgWebbaseRootResource. Any other root
			// ends in AgoUnrecoverableSystemException.
			AgWebbaseRootResource webbaseRoot = (AgWebbaseRootResource)m_webbase.getRootResource();
			webbaseRoot.synchSchema();
		}
        catch (AgoSecurityException x)
        {
            // Rethrown with the message text only; the original exception is not nested.
            throw new AgoSecurityException(x.toString());
        }
		catch (Exception x)
		{
			throw new AgoUnrecoverableSystemException(x.toString());
		}
	}

	// AgiDatabase method
	/**
	 * Analyze the changes to a list a tables of a database.
	 * Not supported on this level of the object hierarchy.
	 * @return AgoAdmTableListChanges Object containing table list change info
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public AgoAdmTableListChanges analyzeTableListChanges(String[] tableList, String[] tableListPatterns, boolean bCommitIfOk)
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		throw new AgoUnrecoverableSystemException(null, m_IC, 44);
	}

	// AgiDatabase method
	/**
	 * Commit Table List Changes.
	 * Not supported on this level of the object hierarchy.
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public void commitTableListChanges()
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		throw new AgoUnrecoverableSystemException(null, m_IC, 44);
	}

	// AgiDatabase method
	/**
	 * Get a AgoAdmTableSubset representing a subset of the tables
	 * in the database used for dynamic table list processing.
	 * Not supported on this level of the object hierarchy.
	 * @return The AgoAdmTableSubset requested by the caller
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public AgoAdmTableSubset getTableSubset()
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		throw new AgoUnrecoverableSystemException(null, m_IC, 44);
	}

	/**
	 * Process property changes on a database.
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException 
	 */
	public void doSetProperties(Hashtable props)
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		internalSetProperties(props);
	}

	/**
	 * Get a table object with a specific name.
	 * @param tablename the table name
	 * @return AgiTable, null if none
	 */
	public AgiTable getTable(String tablename)
	{
		// Returns null, without building an AgoTable, when the webbase has no metadata for the
		// name.
		if (null == m_webbase.getTableMeta(tablename))
            return null;
		
		try
		{
			return new AgoTable(tablename, this, m_http_server);
		}
		catch(Exception e)
		{
			// AgoApplicationException is thrown here without being declared, so it is unchecked.
			throw new AgoApplicationException(e, "AgoDatabase.getTable");
		}
	}

	/**
	 * Get an enumeration of AgiTable objects for this.
	 * @return Enumeration.
	 */
	public java.util.Enumeration getTables()
	{
		Vector v = new Vector();
		try
		{
			// Get the table and view names from the webbase.
			Vector tableNames = m_webbase.getTableAndViewNames();
			// A failure on any single table discards the whole list.
			Enumeration names = tableNames.elements();
			while (names.hasMoreElements())
			{
				String name = (String)names.nextElement();
				v.addElement(new AgoTable(name, this, m_http_server));
			}
		}
		catch (Exception e)
		{
			throw new AgoApplicationException(e, "AgoDatabase.getTables");
		}
		return v.elements();
	}

	/**
	 * Get the AgiServer that this object is a member of.
	 * @return AgiServer 
	 */
	public AgiServer getAgiServer()
	{
		return m_server;
	}

    private com.syrorio.srv.busobj.InvokeResult internalInvokeAgent( String dbname, String name, java.io.Serializable param )
    {
    	AgiInvokedEventProducer invoker = m_server.getInvoker();
    	AgiSession ap = m_server.getServerSession();
        // A null result becomes error 86 naming the object, so callers always receive a non-null
        // InvokeResult.
        InvokeResult ir = (InvokeResult)invoker.fireInvokedListener(name, dbname, ap, param);
        if (ir == null)
        {
            throw new AgoApplicationException(SrvAdmResources.getIC().buildMessage(86, name, null));
        }
        return ir;
    }

    /**
	 * 
	 * Invoke a business object without a parameter.
	 * 
	 * @return the result of the invocation
	 * 
	 * @throws Exception if the invocation returned an exception
     *
	 */
	public Serializable invokeBusinessObject(String name)
	throws Exception
	{
	    return invokeBusinessObject( name, null );
	}

    /**
	 * 
	 * Invoke a business object, passing a parameter.
	 * 
	 * @param name FQCN of a valid business object, optionally prefixed with "dbname:".
	 * @param param parameter to pass to the method.
	 * 
	 * @return the result of the invocation
	 * 
	 * @throws Exception if the invocation returned an exception
     *
	 */
	public Serializable invokeBusinessObject(String name, Serializable param)
	throws Exception	
	{
        // A name of the form "db:class" targets another database. For example, "orders:pkg.Foo"
        // gives dbname "orders" and name "pkg.Foo". Only the first colon splits the name.
        String dbname = m_webbase.getDBName();
		int i = name.indexOf(':');
        if (i > -1)
        {
            // A database name was passed
            dbname = name.substring(0, i);
            name = name.substring(i+1);
        }
        
		// The security check uses the resolved database and runs before the invocation.
		checkSecurity( dbname, name );

		InvokeResult ir = internalInvokeAgent( dbname, name, param );

		Serializable o = ir.getResult();
		// An Exception produced by the invocation is rethrown to the caller instead of being
		// returned.
		if (o instanceof Exception)
		    throw (Exception) o;
		
		return o;
	}
    
    /*
     * Security check for a business object, done against its type
     * resource in the webmaster.
     */
    private void checkSecurity(String dbname, String name)
    throws    
        AgoUnrecoverableSystemException,
        AgoSecurityException
    {
        // Example: dbname "orders" and name "pkg.Foo" give
        // "orders/SilverStream/Meta/Agents/Types/pkg/Foo". The path is looked up from the
        // webmaster's root, not this database's root.
        String boName = dbname + "/SilverStream/Meta/Agents/Types/" +
            name.replace( '.', '/' );
        try
        {
            AgDirectoryResource root = (AgDirectoryResource)(AgWebbaseMgr.getWebbaseMgr().getWebmaster()).getRootResource();
            HTTPResource res = (HTTPResource)HTTPResource.lookupResource(root, boName);
            // 16 is the access level checked before a business object is invoked.
            res.checkSecurity(16);
        }
        catch(AgoSecurityException e1)
        {
            // A denial is rethrown naming only the resource path. Any other failure, including a
            // failed lookup or cast, becomes AgoUnrecoverableSystemException.
            throw new AgoSecurityException( boName );
        }
        catch(Exception e2)
        {
            throw new AgoUnrecoverableSystemException(e2, e2.toString());
        }
    }
	
    // null means no parameter
	public Serializable invokeAgent(String name)
	throws
		AgoUnrecoverableSystemException,
		IOException	
	{
	    return invokeAgent(name, null);
	}

	
    /**
 	 * <p>Invoke the specified agent.</p>
	 * @param name String identifying the agent, optionally prefixed with "dbname:"
	 * @param param Serializable parameter for the method.
	 * @return java.io.Serializable The object returned from the agent.
	 * @see	com.syrorio.srv.api.AgiDatabase
 	 */
	public Serializable invokeAgent(String name, Serializable param)
	throws
		AgoUnrecoverableSystemException,
		IOException	
	{
        // Same prefix rule and security check as invokeBusinessObject, but an
        // Exception result is returned as a value rather than thrown.
        String dbname = m_webbase.getDBName();
		int i = name.indexOf(':');
        if (i > -1)
        {
            // A database name was passed
            dbname = name.substring(0, i);
            name = name.substring(i+1);
        }

		try
		{
			checkSecurity( dbname, name );
		}
		catch (AgoSecurityException e)
		{
			throw new AgoUnrecoverableSystemException(e, e.toString());
		}

		InvokeResult ir = internalInvokeAgent( dbname, name, param );
		return ir.getResult();
	}

	public Serializable invokeDataSourceObject( String name, java.io.Serializable param )
    throws AgoUnrecoverableSystemException, IOException
    {
		String dbname = m_webbase.getDBName();
		int i = name.indexOf(':');
        if (i > -1)
        {
            // A database name was passed
            dbname = name.substring(0, i);
            name = name.substring(i+1);
        }
        
    	AgiDataSourceEventProducer invoker = m_server.getDataSourceEventProducer();
    	AgiSession ap = m_server.getServerSession();
        DataSourceResult dsr = (DataSourceResult)invoker.fireDataSourceListener(name, dbname, ap, param);
        if (dsr == null)
        {
            throw new AgoUnrecoverableSystemException( ResourcesRsrc.getIC().buildMessage( 593, name, null ) );
        }
        Serializable result = dsr.getResult();
        AgMetaData metaNode = null;
        // On an Exception result the DataSourceResult is closed and no metadata is required.
        // Otherwise missing metadata is error 594.
        if (result instanceof Exception)
        {
            dsr.close();    
        }
        else 
        {
            if ((metaNode = dsr.getDataSourceMeta()) == null)
            {
                dsr.close();
                throw new AgoUnrecoverableSystemException( ResourcesRsrc.getIC().buildMessage( 594, name, null ) );
            }
        }
        // The returned array holds [0] the data source metadata (null when the result is an
        // Exception), [1] the result and [2] the class loader from the DataSourceResult.
        Object[] response = new Object[3];
        response[0] = metaNode;
        response[1] = result;
        response[2] = dsr.getClassLoader();
        return response;
    }
        
    /**
     * Walks the URL one component at a time from this database's root. Missing intermediate
     * components are created with DIR_RESOURCE_CLASS and a missing last component with
     * resourceClassName. Returns the URL of the servlet resource.
     */
    public String createServletResource(String url,
                                        String businessObjectName,
					 					String resourceClassName
										)
	throws AgoUnrecoverableSystemException, IOException
	{
		try{
			AgiSession session = m_server.getServerSession();
			AgDirectoryResource root = (AgDirectoryResource)m_webbase.getRootResource();
			// Every resource created here gets this MIME type, directories included.
			String mimeTypeStr = "application/octet-stream";

			LookupState ls = new LookupState( url );
			boolean again = ls.hasMoreComponents();
			AgServletResource target = null;

			while (again)
			{
				String name = ls.getNextComponent();
				again = ls.hasMoreComponents();
				HTTPResource r = root.lookup(name);
				if (r == null)
				{
					// Creating a resource needs write access (2) on the parent directory; error 82
					// names the refused path.
					if (root.accessAllowed(2) == false)
						throw new AgoUnrecoverableSystemException(null, m_IC, 
							82, root.getURL() + "/" + name, null );

					String newclass = again ? DIR_RESOURCE_CLASS : resourceClassName;
					MimeType mimeType = new MimeType( mimeTypeStr ); 
					r = root.createResource( name, newclass, mimeType, (AgUser)session.getPrincipal() );  

					if (r == null)
						throw new AgoUnrecoverableSystemException(null, m_IC, 
							67, root.getURL() + "/" + name, null );
				}
				else if (again)
				{
					// An existing intermediate component must be a container. The cast below
					// further requires an AgDirectoryResource, and a mismatch ends as error 67.
					if (!(r instanceof ContainerResource))
						throw new AgoUnrecoverableSystemException(null, m_IC, 
							66, r.getClass().getName(), null);
				}
				else if (!(r instanceof AgServletResource))
				{
					// An existing last component must already be a servlet resource. It is reused
					// and rebound to the given business object rather than replaced.
					throw new AgoUnrecoverableSystemException(null, m_IC, 68, r.getURL(), null );
				}
				
				if (again)
					root = (AgDirectoryResource)r;
				else
				{
					target = (AgServletResource)r;
					target.setBusinessObjectName( businessObjectName );
				}
			}
			// An empty URL skips the loop and leaves target null. The resulting failure is
			// reported as error 67, like every other failure here.
			return target.getURL();
		} 
		catch(Exception ex)
		{
			// All failures, including the specific codes raised above, are nested inside error 67
			// naming the whole URL.
			throw new AgoUnrecoverableSystemException(ex, m_IC, 67, url, null);
		}
	}

	/**
	 * <p>
	 * Create a servlet-based resource by associating an Agent
	 * method implementation with a URL relative to this Database.
	 * </p>
	 * 
	 * @param url a URI
	 * @param businessObjectName a Business Object name
	 * @exception AgoUnrecoverableSystemException additional info is in nested exception
	 * 
	 */
	public String createServletResource(String url, String businessObjectName)
	throws
		AgoUnrecoverableSystemException, IOException
	{
		// Uses the literal class name, not the ini-configurable SERVLET_RESOURCE_CLASS.
		return createServletResource( url, businessObjectName, "com.syrorio.srv.resources.AgServletResource" );	
    }
    
    /**
	 * <p>
	 * Delete a servlet resource.
	 * </p>
	 * 
	 * @param url a URI
	 * @exception AgoUnrecoverableSystemException additional info is in nested exception
	 * 
	 */
	public void deleteServletResource(String url)
		throws AgoUnrecoverableSystemException
	{
        deleteServletResource( url, null );
    }
    
	/**
	 * <p>
	 * Delete an empty directory. If not empty, no changes will
	 * be made.
	 * </p>
	 * 
	 * @param url a URI
	 * @exception AgoUnrecoverableSystemException additional info is in nested exception
	 * 
	 */
	public void deleteDirectoryIfEmpty(String url)
	throws AgoUnrecoverableSystemException
	{
        // A null URL throws IllegalArgumentException directly; the check sits outside the try, so
        // it is not wrapped.
        if ( null == url )
            throw new IllegalArgumentException();

        try
        {
            HTTPResource r = lookupResource(url);
            if (r.accessAllowed(2) == false)
                throw new AgoUnrecoverableSystemException(null, SrvAdmResources.getIC(), 
                    79, m_name, url);
            // A resource that is not a directory, or a directory that is not empty, is left
            // untouched without an error.
            if (r instanceof AgDirectoryResource)
            {
                AgDirectoryResource dir = (AgDirectoryResource) r;
                if (dir.isEmpty())
                    dir.delete();
            }
        }
        catch (Exception x)
        {
            // The access error 79 raised above is also caught here and nested inside error 78.
            throw new AgoUnrecoverableSystemException(x, SrvAdmResources.getIC(),
                78, m_name, url);
        }
    }
    
    /**
	 * <p>
	 * Delete a servlet resource by name.
	 * </p>
	 * 
	 * @param url a URI
     * @param businessObjectName a Business Object name
	 * @exception AgoUnrecoverableSystemException additional info is in nested exception
	 * 
	 */
	public void deleteServletResource(String url, String businessObjectName)
		throws AgoUnrecoverableSystemException
	{
        // Null is rejected with code 83 before the try, so it is not wrapped in error 78.
        if ( null == url )
            throw new AgoApplicationException(SrvAdmResources.getIC().buildMessage(
                83, "url", null));

        try
        {
            HTTPResource r = lookupResource(url);
            String busObjName = null;
            if (r.accessAllowed(2) == false)
                throw new AgoUnrecoverableSystemException(null, SrvAdmResources.getIC(), 
                    79, m_name, url);
            // Only servlet and user content resources can be deleted here; anything else is error
            // 80.
            if (r instanceof AgServletResource)
                busObjName = ((AgServletResource)r).getBusinessObjectName();
            else if (r instanceof AgUserContentResource)
                busObjName = ((AgUserContentResource)r).getBusinessObjectName();
            else
                throw new AgoUnrecoverableSystemException(null, SrvAdmResources.getIC(), 
                    80, m_name, url);

            // When a business object name is given, it must equal the bound name exactly, case
            // included, or nothing is deleted (error 81). A null name skips this check.
            if ( ( null != businessObjectName ) &&
                    ( false == businessObjectName.equals( busObjName ) ) )
                throw new AgoUnrecoverableSystemException(null, SrvAdmResources.getIC(), 
                    81,
                    businessObjectName, url);

            r.delete();
            // Sent after the delete so that the HTTP server is told the URL has changed.
            m_http_server.notifyInvalidation(url, null);
        }
        catch (Exception x)
        {
            throw new AgoUnrecoverableSystemException(x, SrvAdmResources.getIC(),
                78, m_name, url);
        }
	}

	private static final String USERCONTENT_RESOURCE_CLASS = AGC.getStringFromIni(
		"com.syrorio.srv.ambry.ResourceClass.UserContent", "com.syrorio.srv.resources.AgUserContentResource");

	/**
	 * Create a instance of a user content resource pointing
	 * at a business object.
	 *
	 * @param url the location of the resource
	 * @param mimeTypeStr the MIME type of created resources
	 * @param busObjName full name of the business object
	 *
	 * @return <code>com.syrorio.srv.agents.AgoUUID</code> UUID of the resource
	 *
	 */
	public AgoUUID createUserContentResource( String url, String mimeTypeStr, String busObjName )
		throws AgoUnrecoverableSystemException
	{
		try
		{
			AgiSession session = m_server.getServerSession();
			AgDirectoryResource root = (AgDirectoryResource)m_webbase.getRootResource();
			// Same walk as createServletResource, except that both new directories and the final
			// resource get the caller's MIME type.
			LookupState ls = new LookupState( url );
			boolean again = ls.hasMoreComponents();
			AgUserContentResource target = null;

			while (again)
			{
				String name = ls.getNextComponent();
				again = ls.hasMoreComponents();
				HTTPResource r = root.lookup(name);
				if (r == null)
				{
					if (root.accessAllowed(2) == false)
						throw new AgoUnrecoverableSystemException(null, m_IC, 
							82, root.getURL() + "/" + name, null );

					String newclass = again ? DIR_RESOURCE_CLASS : USERCONTENT_RESOURCE_CLASS;
					MimeType mimeType = new MimeType( mimeTypeStr ); 
					r = root.createResource( name, newclass, mimeType, (AgUser)session.getPrincipal() );  

					if (r == null)
						throw new AgoUnrecoverableSystemException(null, m_IC, 
							67, root.getURL() + "/" + name, null );
				}
				else if (again)
				{
					if (!(r instanceof ContainerResource))
						throw new AgoUnrecoverableSystemException(null, m_IC, 
							66, r.getClass().getName(), null);
				}
				else if (!(r instanceof AgUserContentResource))
				{
					throw new AgoUnrecoverableSystemException(null, m_IC, 84, r.getURL(), null );
				}
				
				if (again)
					root = (AgDirectoryResource)r;
				else
				{
					target = (AgUserContentResource)r;
					target.setBusinessObjectName( busObjName );
				}
			}
			// This UUID is what getResourceFromUUID later resolves back to the resource.
			return new AgoUUID( target.getUUID() );
		} 
		catch(Exception x)
		{
			throw new AgoUnrecoverableSystemException(x, m_IC, 67, url, null);
		} 
	}
	
	/**
	 * Get a com.syrorio.srv.agents.AgoUserContentResource using a UUID
	 * that has been created with the corresponding create... method
	 *
	 * @param uuid the AgoUUID to be used to communicate with the resource
	 */
	public AgoUserContentResource getResourceFromUUID( AgoUUID uuid )
	throws AgoUnknownResourceException, AgoInvalidResourceException
	{
		try
		{
			// A UUID with no URL is error 22. A resource of another type fails the cast and
			// becomes error 23, and a database error is reported as unknown (25).
			String url = m_webbase.getURLForUUID(uuid.getUUID(), false);
			if (url == null)
				throw new AgoUnknownResourceException( AgentsRsrc.getIC().buildMessage(
				22, uuid.toString(), null) );
			Resource r = lookupResource(url);
			return new AgoUserContentResource((AgUserContentResource)r);
		}
		catch (ClassCastException x)
		{
			throw new AgoInvalidResourceException( AgentsRsrc.getIC().buildMessage(
				23, this.toString(), uuid.toString()) );
		}
		catch (SQLException x)
		{
			throw new AgoUnknownResourceException( AgentsRsrc.getIC().buildMessage(
				25, this.toString(), uuid.toString()) );
		}
	}

	/**
	 * Get a com.syrorio.srv.agents.AgoUserContentResource using a URL
	 * that references a resource that has been created using the corresponding
	 * create... method
	 *
	 * @param url the location of the AgoUserContentResource
	 */
	public AgoUserContentResource getResourceFromURL( String url )
	throws AgoUnknownResourceException, AgoInvalidResourceException
	{
		try
		{
			// A null URL is reported as invalid (26) rather than unknown.
			if ( null == url )
				throw new AgoInvalidResourceException( AgentsRsrc.getString( 26 ) );
			Resource r = lookupResource(url);
			return new AgoUserContentResource((AgUserContentResource)r);
		}
		catch (ClassCastException x)
		{
			throw new AgoInvalidResourceException( AgentsRsrc.getString( 23 ) );
		}
	}

	/**
	 * Get the database name
	 * @return String
	 */
	public String getElementName()
	{
		return getName();
	}

	/**
	 * Returns the datasource name for the database.
	 * @return String
	 */
	public String getName()
	{
		// getName is the webbase's database name, while getUniqueName and the child directories
		// use m_name.
		return m_webbase.getDBName();
	}

	public String getSysDBName()
	{
		return m_webbase.getSysDBName();
	}
	
	public int getConnectionCount()
	{
		return m_webbase.getConnectionSet().getConnectionCount();
	}
	
	public int getUnallocatedConnectionCount()
	{
		return m_webbase.getConnectionSet().getUnallocatedConnectionCount();
	}
	
	/**
	 * Any failure returns null rather than throwing, so callers must check for null. A connection
	 * obtained here is handed back through releaseConnection.
	 */
	public Connection getConnection( boolean doWait )
	{
		Connection conn = null;
		try
		{
			AgConnection aConn = m_webbase.getConnectionSet().getConnection( doWait );
			conn = aConn.getConnection();
		}
		catch(Exception x)
		{
			conn = null;
		}
		return conn;
	}
	
	public void releaseConnection( Connection connection )
	{
		m_webbase.getConnectionSet().releaseConnection( connection );
	}
	

    public boolean equals(Object o)
	{
		try
		{
			if (o == null)
				return false;
			AgoDatabase d = (AgoDatabase)o;
			// Class names are compared by reference and webbases by identity, so two instances for
			// the same webbase are equal.
			return (d.m_classname == m_classname && d.m_webbase == m_webbase);
		}
		catch(ClassCastException x)
		{
		}
		return false;
	}
    
	public int hashCode()
	{
		// Built from getUniqueName, which combines the class, name, type and server.
		return getUniqueName().hashCode();
	}

    /**
     * <p>Return a string containing information about this object.</p>
     */
	public String toString()
	{
        String str = getClass().getName() + "@" +
                               Integer.toHexString(hashCode()) + ": ";
        
        String[] summary = new String[4];
        summary[0] = getName();
        summary[1] = m_IC.getString(196);
        summary[2] = m_server.getUniqueName();
        summary[3] = m_url.toString();
        str += m_IC.buildMessage(124, summary);

		return str;
	}

	public String getUniqueName()
	{
		// Format is "class:name:type:server", for example "com.syrorio.srv.admin.AgoDatabase:orders:"
		// followed by m_type, ":" and the server's unique name.
		String un = getClass().getName() + ":";
		un += m_name + ":" + m_type + ":" + m_server.getUniqueName();
		return un;
	}

	/**
	 * Assign Lazy-Loading URL to an attribute child.
	 */
	protected URL assignURLtoChild(String childName)
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException,
		MalformedURLException
	{
		// Returns null for a null or empty name, for "Objects" and for any name not listed below.
		URL url = null;

		// if no children
		if (childName == null || childName.length() == 0)
			return url;
			
		else
		{
			// set default
			String relative = "";

			// overwrite default setting
			if (childName.equals("Tables"))
			{
				relative = "SilverStream/Meta/Entities";
			}
			else if (childName.equals("Forms"))
			{
				relative = "SilverStream/Meta/Forms";
			}
			else if (childName.equals("Views"))
			{
				relative = "SilverStream/Meta/Views";
			}
			else if (childName.equals("EJB JARs & Media"))
			{
				relative = "SilverStream/Objectstore";
			}
			else if (childName.equals("Pages"))
			{
				relative = "SilverStream/Pages";
			}

			// build final child URL & return
			// if not handled, child's URL will be null
			if (relative.length() != 0)
			{
				// For example, "Tables" gives m_url resolved against "SilverStream/Meta/Entities".
				url = PvSrvHelper.buildUrlWithRelative(m_url, relative);
			}
		}

		return url;
	}

	/**
	 * Set new properties on the target.
	 */
	protected void internalSetProperties(Hashtable propChanges)
	throws
		AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		AgMetaData meta = null;
		// Loads the current values when none are cached, so the merge below starts from a full
		// set.
		if (null == m_props || m_props.isEmpty())
		{
			m_props = getProperties();
		}

		try
		{
			// m_props is changed before the values are applied, so it holds the merged values even
			// when applying fails.
			PvSrvHelper.mergePropertyBags(propChanges, m_props);

			// must convert properties back into a meta node
			meta = PvAdmDatabase.dbPropsToMetaData(m_props);
        	applyDBProperties( meta );
		}
		catch (Exception ex)
		{
			// Failures while merging, converting or applying are all wrapped as
			// AgoUnrecoverableSystemException.
			throw new AgoUnrecoverableSystemException(ex, ex.toString());
		}
	}
    
    // apply the property values to the database environments and connection limits
    private void applyDBProperties( AgMetaData meta )
    throws AgoException, IOException, SQLException
    {
		// A shadowed webbase has a system environment (getDBEnv) and a separate data environment
		// (getDataDBEnv). Each changed environment is written both to this webbase and to the
		// webmaster, so the two lookups agree.
		AgWebbaseMgr dbMgr = AgWebbaseMgr.getWebbaseMgr();

		// If a Shadow Database, then update 2 entries else only the one
		if (m_webbase.isShadowed())
		{
			// update instance data
			dbEnv env = m_webbase.getDBEnv();
			dbEnv newEnv = setSysEnvInfo(env, meta);
			if (null != newEnv)
			{
				// The name is read after setSysEnvInfo has run, so a renamed system database is
				// stored under its new name.
				String sysname = newEnv.getDBName();
				m_webbase.updateEnvEntry(sysname, newEnv);
				// Also, hash map entry in webbase cluster
				dbMgr.getWebmaster().updateEnvEntry(sysname, newEnv);
			}
			env = m_webbase.getDataDBEnv();
			newEnv = null;
			// The data environment is stored under getName(), the webbase's database name.
			newEnv = setEnvInfo(env, meta);
			if (null != newEnv)
			{
				// update instance data
				m_webbase.updateEnvEntry(getName(), newEnv);
				// Also, hash map entry in webbase cluster
				dbMgr.getWebmaster().updateEnvEntry(getName(), newEnv);
			}
			// Connection limits are applied after the environments. Each limit method writes only
			// the values that differ from the stored ones.
			this.setSysMinMax( meta );
			this.setDataMinMax( meta );
		}
		else
		{
			// update instance data
			dbEnv env = m_webbase.getDBEnv();
			dbEnv newEnv = null;
			newEnv = setEnvInfo(env, meta);
			if (null != newEnv)
			{
				// update instance data
				m_webbase.updateEnvEntry(getName(), newEnv);
				// Also, hash map entry in webbase cluster
				dbMgr.getWebmaster().updateEnvEntry(getName(), newEnv);
			}
			this.setDataMinMax( meta );
		}
		// the running server takes the stored limits into its pools
		m_http_server.applyStoredProperties();
    }
    
    /**
     * Copies the "s"-prefixed system database values from the meta node into env, changing env in
     * place. It returns the same env when at least one field changed and null when nothing
     * changed, and a null result makes the caller skip updating the environment entries.
     */
    private dbEnv setSysEnvInfo(dbEnv env, AgMetaData meta)
    throws AgoException
    {
    	boolean update = false;
    	// A null or empty value never clears a field. Comparisons other than the password's ignore
    	// case, so a value that differs only in letter case counts as unchanged and is not written.
    	String str = meta.getStringValue("sDBName", null);
    	if (null != str && ! str.equalsIgnoreCase("") &&
    			! str.equalsIgnoreCase(env.getDBName()) )
    	{
    		update = true;
    		env.setDBName(str);
    	}
    	
    	str = meta.getStringValue("sUser", null);
    	if (null != str && ! str.equalsIgnoreCase("") &&
        	    	! str.equalsIgnoreCase(env.getUser()) )
    	{
    		update = true;
    		env.setUser(str);
    	}

    	str = meta.getStringValue("sPasswd", null);
    	if (null != str && ! str.equalsIgnoreCase("") &&
        	    	! str.equals(env.getPasswd()) )
    	{
    		update = true;
    		env.setPasswd(str);
    	}
    	
        str = meta.getStringValue("sJdbcDriver", "");
    	if (null != str && ! str.equalsIgnoreCase("") &&
        	    	! str.equalsIgnoreCase(env.getJdbcDriver()) )
    	{
     		update = true;
    		env.setJdbcDriver(str);
    	}
 
    	str = meta.getStringValue("sJdbcURL", "");
    	if (null != str && ! str.equalsIgnoreCase("") &&
        	    	! str.equalsIgnoreCase(env.getJdbcURL()) )
    	{
     		env.setJdbcURL(str);
    		update = true;
    	}

        str = meta.getStringValue("sJdbcURLAttr", null);
        // URL attributes are replaced when the current value is null, empty or different. An empty
        // incoming value never clears them.
        if (null != str && ! str.equalsIgnoreCase("") )
        {
            String urlattrs = env.getJdbcURLAttributes();
            if ( null == urlattrs || urlattrs.equalsIgnoreCase("") ||
                        ! urlattrs.equalsIgnoreCase(str))
            {
                    update = true;
                    env.setJdbcURLAttributes(str);
            }
        }

        str = meta.getStringValue("sDBDriver", "");
    	if (null != str && ! str.equalsIgnoreCase("") &&
        	    	! str.equalsIgnoreCase(env.getDBDriver()) )
    	{
     		update = true;
    		env.setDBDriver(str);
    	}
        
        if (update)
            return env;
        
        return null;
    }

    /**
     * Same rules as setSysEnvInfo, but reads the unprefixed keys, which describe the data
     * database, or the only database when it is not shadowed.
     */
    private dbEnv setEnvInfo(dbEnv env, AgMetaData meta)
    throws AgoException
    {
    	boolean update = false;
    	// These are meta node keys, which differ from the admin property names in g_propsMap (for
    	// example "User" here against "DBUser" there).
    	String str = meta.getStringValue("Name", null);
    	if (null != str && ! str.equalsIgnoreCase("") &&
    			! str.equalsIgnoreCase(env.getDBName()) )
    	{
    		update = true;
    		env.setDBName(str);
    	}
    	
    	str = meta.getStringValue("User", null);
    	if (null != str && ! str.equalsIgnoreCase("") &&
        	    	! str.equalsIgnoreCase(env.getUser()) )
    	{
    		update = true;
    		env.setUser(str);
    	}

    	str = meta.getStringValue("Passwd", null);
    	if (null != str && ! str.equalsIgnoreCase("") &&
        	    	! str.equals(env.getPasswd()) )
    	{
    		update = true;
    		env.setPasswd(str);
    	}
    	
        str = meta.getStringValue("JdbcDriver", "");
    	if (null != str && ! str.equalsIgnoreCase("") &&
        	    	! str.equalsIgnoreCase(env.getJdbcDriver()) )
    	{
     		update = true;
    		env.setJdbcDriver(str);
    	}
 
    	str = meta.getStringValue("JdbcURL", "");
    	if (null != str && ! str.equalsIgnoreCase("") &&
        	    	! str.equalsIgnoreCase(env.getJdbcURL()) )
    	{
     		env.setJdbcURL(str);
    		update = true;
    	}

        str = meta.getStringValue("JdbcURLAttr", null);
        if (null != str && ! str.equalsIgnoreCase("") )
        {
            String urlattrs = env.getJdbcURLAttributes();
            if ( null == urlattrs || urlattrs.equalsIgnoreCase("") ||
                        ! urlattrs.equalsIgnoreCase(str))
            {
                    update = true;
                    env.setJdbcURLAttributes(str);
            }
        }

        str = meta.getStringValue("DBDriver", "");
    	if (null != str && ! str.equalsIgnoreCase("") &&
        	    	! str.equalsIgnoreCase(env.getDBDriver()) )
    	{
     		update = true;
    		env.setDBDriver(str);
    	}
        
        if (update)
            return env;
        
        return null;
    }

    // store changed connection limits of the system database
    private boolean setSysMinMax( AgMetaData meta )
    {
        boolean stat = false;
        
        // -1 marks a limit that was not supplied. When both are -1, no connection is taken and
        // nothing is written. Limits are stored through the webmaster for this server's cluster ID
        // and name.
        int min = meta.getIntValue( "sMinConns", -1 );
        int max = meta.getIntValue( "sMAxConns", -1 );
        AgConnection conn = null;
        if ( ( -1 != min ) || ( -1 != max ) )
        {
			try
            {
				conn = m_webmaster.getConnection();
                String dbName = m_webbase.getDBName();
                String sysDbName = m_webbase.getSysDBName();
                // Without a system database name there is nothing to store the limits against. The
                // finally block still releases the connection on this return.
                if ( null == sysDbName )
                    return false;
                PropertiesHelper ph = PropertiesHelper.getPropertiesHelper( conn, m_http_server.getClusterID(), m_http_server.getName() );
                if ( null != ph )
                {
                    if ( -1 != min )
                    {
                        String minConns = String.valueOf( min );
                        // The third argument is true for system database entries and false for
                        // data database entries, the same split getDBPropMeta uses.
                        String storedMinConns = ph.getDBProperty( "http-server.com.syrorio.srv.minDBConnections", dbName, true );
                        // Only a changed value is written. For example, "5" against a stored "5"
                        // is skipped, while "5" against a missing entry (null) is written.
                        if ( !minConns.equalsIgnoreCase( storedMinConns ) )
                        {
		                    // The system value goes into the last argument, with the data slot
		                    // left null. setDataMinMax fills the data slot instead.
		                    stat = ph.setDBProperty( conn, "http-server.com.syrorio.srv.minDBConnections", dbName, null, sysDbName, minConns );
                        }
                    }
                    if ( -1 != max )
                    {
                        String maxConns = String.valueOf( max );
                        String storedMaxConns = ph.getDBProperty( "http-server.com.syrorio.srv.maxDBConnections", dbName, true );
                        if ( !maxConns.equalsIgnoreCase( storedMaxConns ) )
                        {
		                    stat = ph.setDBProperty( conn, "http-server.com.syrorio.srv.maxDBConnections", dbName, null, sysDbName, maxConns );
                        }
                    }
                }
			}
			catch (Exception e)
			{
				throw new AgoApplicationException(e, "AgoDatabase.setSysMinMax");
			}
            finally
			{
				// The webmaster connection is released on every path out of the try.
				if ( null != conn )
					m_webmaster.releaseConnection( conn );
                stat = true;
			}
        }
        return stat;
    }

    // store changed connection limits of the data database
    private boolean setDataMinMax( AgMetaData meta )
    {
        boolean stat = false;
        
        // Same -1 rule as setSysMinMax, applied to the data database keys "MinConns" and
        // "MaxConns".
        int min = meta.getIntValue( "MinConns", -1 );
        int max = meta.getIntValue( "MaxConns", -1 );
        AgConnection conn = null;
        if ( ( -1 != min ) || (-1 != max ) )
        {
			try
            {
				conn = m_webmaster.getConnection();
                String dbName = m_webbase.getDBName();
                PropertiesHelper ph = PropertiesHelper.getPropertiesHelper( conn, m_http_server.getClusterID(), m_http_server.getName() );
                if ( null != ph )
                {
                    if ( -1 != min )
                    {
                        String minConns = String.valueOf( min );
                        String storedMinConns = ph.getDBProperty( "http-server.com.syrorio.srv.minDBConnections", dbName, false );
                        if ( !minConns.equalsIgnoreCase( storedMinConns ) )
                        {
		                    // The data value goes into the data slot, and both system arguments
		                    // are null.
		                    stat = ph.setDBProperty( conn, "http-server.com.syrorio.srv.minDBConnections", dbName, minConns, null, null );
                        }
                    }
                    if ( -1 != max )
                    {
                        String maxConns = String.valueOf( max );
                        String storedMaxConns = ph.getDBProperty( "http-server.com.syrorio.srv.maxDBConnections", dbName, false );
                        if ( !maxConns.equalsIgnoreCase( storedMaxConns ) )
                        {
		                    stat = ph.setDBProperty( conn, "http-server.com.syrorio.srv.maxDBConnections", dbName, maxConns, null, null );
                        }
                    }
                }
			}
			catch (Exception e)
			{
				throw new AgoApplicationException(e, "AgoDatabase.setDataMinMax");
			}
            finally
			{
				if ( null != conn )
					m_webmaster.releaseConnection( conn );
                stat = true;
			}
        }
        return stat;
    }

    protected AmbryWebbase getWebbase()
    {
        return m_webbase;
    }

    /**
     * Builds the meta node that getProperties turns into the database's properties. It is static,
     * so it needs only the server, the webbase and the name. Connection limits come from the
     * stored cluster properties when a PropertiesHelper can be obtained, and otherwise from the
     * webbase's AgInfo.
     */
    static AgMetaData getDBPropMeta( httpd server, AmbryWebbase webbase, String name )
	{
        PropertiesHelper ph = null;
        String sdbName = null;
        AgMetaData meta = new AgMetaData();
        AgConnection  dbConn = null;
		AmbryWebbase  webmaster = null;
		// Any failure here leaves ph null, which selects the AgInfo fallback below. The webmaster
		// connection is released either way.
		try
		{
			webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
			dbConn = webmaster.getConnection();
			ph = PropertiesHelper.getPropertiesHelper( dbConn, server.getClusterID(), server.getName() );
		}
		catch (Exception e)
		{
		}
		finally
		{
			if ( null != dbConn )
				webmaster.releaseConnection( dbConn );
		}

    	// A shadowed webbase reports the data database under unprefixed keys, the system database
    	// under "s" keys, and sets "Shadowed" to TRUE. A non-shadowed webbase gets only the
    	// unprefixed keys and no "Shadowed" value.
    	if (webbase.isShadowed())
		{
            // the data database info
            dbEnv env = webbase.getDataDBEnv();
            meta.setValue ("Name", name);
            meta.setValue ("User", env.getUser() );
            meta.setValue ("JdbcDriver", env.getJdbcDriver());
            meta.setValue ("LDSKey", env.getLogicalDataSourceKey());
            meta.setValue ("JdbcURL", env.getJdbcURL());
            meta.setValue ("JdbcURLAttr", env.getJdbcURLAttributes());
            meta.setValue ("DBDriver", env.getDBDriver());
            meta.setValue ("DBDriverList", g_knownDBDrivers);         
			if ( null != ph )
			{
                String minConns = ph.getDBProperty( "http-server.com.syrorio.srv.minDBConnections", name, false );
                // A missing stored value defaults to 1. A stored value that is not a decimal
                // integer makes parseInt throw NumberFormatException out of this method.
                int min = (null != minConns) ? Integer.parseInt( minConns ) : 1;
			    String maxConns = ph.getDBProperty( "http-server.com.syrorio.srv.maxDBConnections", name, false );
    			int max = (null != maxConns) ? Integer.parseInt( maxConns ) : 1;
                meta.setValue("MinConns", min);
                meta.setValue("MaxConns", max);
			}
			else
			{
                AgInfo info = webbase.getDataInfo();
		        meta.setValue("MinConns", info.getMinConns());
                meta.setValue("MaxConns", info.getMaxConns());
			}

            // the info for shadow is put into sXyz
			env = webbase.getDBEnv();
			sdbName = env.getDBName();
            meta.setValue("sDBName", sdbName);
            meta.setValue("sUser", env.getUser() );
            meta.setValue ("sJdbcDriver", env.getJdbcDriver());
            meta.setValue ("sLdsKey", env.getLogicalDataSourceKey());            
            meta.setValue("sJdbcURL", env.getJdbcURL());
            meta.setValue("sJdbcURLAttr", env.getJdbcURLAttributes());
            meta.setValue("sDBDriver", env.getDBDriver());
			
			if ( null != ph )
			{
                String minConns = ph.getDBProperty( "http-server.com.syrorio.srv.minDBConnections", sdbName, true );
                int min = (null != minConns) ? Integer.parseInt( minConns ) : 1;
			    String maxConns = ph.getDBProperty( "http-server.com.syrorio.srv.maxDBConnections", sdbName, true );
    			int max = (null != maxConns) ? Integer.parseInt( maxConns ) : 1;
                meta.setValue("sMinConns", min );
                // "sMAxConns" is matched by exact string here, in g_propsMap and in setSysMinMax,
                // so all three must be spelled the same.
                meta.setValue("sMAxConns", max );
			}
			else
			{
                AgInfo info = webbase.getSystemInfo();
		        meta.setValue("sMinConns", info.getMinConns());
                meta.setValue("sMAxConns", info.getMaxConns());
			}
            
            
			meta.setValue("Shadowed", Boolean.TRUE);
		}
		else
		{
			dbEnv env = webbase.getDBEnv();
			meta.setValue ("Name", name);
			meta.setValue ("User", env.getUser() );
			meta.setValue ("JdbcDriver", env.getJdbcDriver());
			meta.setValue ("JdbcURL", env.getJdbcURL());
			meta.setValue ("JdbcURLAttr", env.getJdbcURLAttributes());
            meta.setValue ("LDSKey", env.getLogicalDataSourceKey());
			meta.setValue("DBDriver", env.getDBDriver());
			meta.setValue("DBDriverList", g_knownDBDrivers);
			if ( null != ph )
			{
                String minConns = ph.getDBProperty( "http-server.com.syrorio.srv.minDBConnections", name, false );
                int min = (null != minConns) ? Integer.parseInt( minConns ) : 1;
			    String maxConns = ph.getDBProperty( "http-server.com.syrorio.srv.maxDBConnections", name, false );
    			int max = (null != maxConns) ? Integer.parseInt( maxConns ) : 1;
                meta.setValue("MinConns", min );
                meta.setValue("MaxConns", max );
			}
			else
			{
                // Without a PropertiesHelper, a non-shadowed webbase takes its limits from the
                // system info.
                AgInfo info = webbase.getSystemInfo();
		        meta.setValue("MinConns", info.getMinConns());
                meta.setValue("MaxConns", info.getMaxConns());
			}
		}
		// The UUID always comes from the system info, whether or not the webbase is shadowed.
		meta.setValue("UUID", webbase.getSystemInfo().getUUID().toString());

		return meta;
	}
    
	/**
	 * Offered to clients as the "DBDriverList" value in getDBPropMeta.
	 */
	private static String[] g_knownDBDrivers = {
		"com.syrorio.srv.sql.db",
		"com.syrorio.srv.sql.Microsoft.SQLServer.AgDB"
	}; 
}
