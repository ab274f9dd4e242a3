/*
 * Builds pooled JDBC data sources from a name and a Hashtable of typed properties keyed by the
 * constants below, registers each with the JDBC pool system manager, and later changes or reports
 * them through the same keys. create casts each property to its expected type and checks the
 * required ones. It may instantiate ConnectionPoolDataSource or XADataSource classes by name, then
 * fills defaults and picks one of four builder paths: logical data source key, driver class, CPDS
 * object or XADS object. update and getProperties find the data source by name in the manager, so
 * create must have registered it first. The static createDataSource overloads skip this path and
 * go straight to a deprecated builder.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.srv.admin.AgoConnectionPool;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.rm.AgiRMCFFactory;
import com.syrorio.srv.rm.AgiRMConnectionFactory;
import com.syrorio.srv.rm.FactoryManagerException;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Singleton factory reached through getDataSourceFactory; the static createDataSource overloads
 * need no instance.
 */
public class AgoDataSourceFactory implements AgiRMCFFactory
{

	/**
	 * Keys of the properties Hashtable, read by create, compared by update and written by
	 * getProperties; each value must have the Java type named beside its cast in create, or
	 * creation fails with an invalid-type error.
	 */
	public static final String USER 				= "User";
	public static final String PASSWD 				= "Passwd";
	public static final String DRIVER_CLASS_NAME	= "JdbcDriver";
	public static final String JDBC_URL 			= "JdbcURL";
	public static final String JDBC_ATTR 			= "JdbcURLAttr";
	public static final String DRIVER_PROPS 		= "DriverProps";
	public static final String CPDS_CLASS_NAME		= "ConnectionPoolDataSource";
	public static final String XADS_CLASS_NAME		= "XADataSource";
	/**
	 * These two keys carry ready-made data source objects rather than class names; a class name
	 * given under CPDS_CLASS_NAME or XADS_CLASS_NAME overwrites the matching object when create
	 * instantiates it.
	 */
	public static final String CPDS					= "CPDS Object";
	public static final String XADS					= "XADS Object";
	public static final String DATASOURCE_CONFIG_PROPS 
													= "PoolDataSourceConfigProps";
	/**
	 * A logical data source key selects the LDS path in create, which is checked before the
	 * driver, CPDS and XADS paths.
	 */
	public static final String LDS_KEY				= "LDSKey";
	public static final String IS_XA 				= "IsXA";
	public static final String MIN_CONN 			= "MinConns";
	public static final String MAX_CONN 			= "MaxConns";
	public static final String IDLE_CONN_TIMEOUT 	= "IdleConnTimeout";
	public static final String CONN_WAIT_TIMEOUT 	= "ConnWaitTimeout";
	public static final String LOGGING_LEVEL 		= "LoggingLevel";
	public static final String XA_POOLING			= "XAPooling";


	/**
	 * Shutdown flag key shared with the connection pool admin class; create reads it and defaults
	 * it to false, and getProperties does not write it back.
	 */
	private static final String IS_SHUTDOWN 		= AgoConnectionPool.IS_SHUTDOWN;


		/*! The default dbdriver used by the deprecated create methods.
		*
		* This shouldn't appear outside this class.
		*/
    private static final String m_defaultDBDriver = "com.syrorio.srv.sql.db";

	/**
	 * Lazily created single instance, assigned only inside the synchronized block of
	 * getDataSourceFactory.
	 */
	private static AgoDataSourceFactory	m_factory = null;

		// Class object used as the lock when creating the singleton.

	static Class agoDataSourceFactoryClass;

	/**
	 * Private so instances come only from getDataSourceFactory.
	 */
	private AgoDataSourceFactory()
	{

	}

	/**
	 * Double-checked creation: the unlocked null test skips locking once the instance exists. The
	 * lock is this class's Class object, loaded by name on first use and cached in
	 * agoDataSourceFactoryClass.
	 */
	public static AgoDataSourceFactory
	getDataSourceFactory()
	{
		Class lockClass;
		if (null == m_factory) {
			if (agoDataSourceFactoryClass == null)
				lockClass = agoDataSourceFactoryClass = AgoDataSourceFactory.loadClass("com.syrorio.srv.dbpool.AgoDataSourceFactory");
			else
				lockClass = agoDataSourceFactoryClass;
			synchronized (lockClass) {
				// Checked again under the lock because another thread may have built the instance
				// between the first test and taking the lock.
				if (null == m_factory)
					m_factory =new AgoDataSourceFactory();
			}
		}
		return m_factory;
	}



		/*! Deprecated method to create A DataSource from key parameters.
		*
		*
		*\throws SQLException if there is some probem creating the DataSource.
		*/
	public static DataSource
	createDataSource(
		String dataSourceName,
		String jdbcDriverClassName,
		String jdbcUrl,
		String userName,
		String password,
		int initConnCount,
		int maxConnCount,
		int namedPoolCount,
		int namedPoolMaxSize) throws SQLException
	{

		// Arguments are reordered for the deprecated builder: user and password come before the
		// URL, the driver class after it, followed by the fixed default db driver name.
		DataSource ds = AgDataSourceFactory.createDeprecatedDataSource(
						dataSourceName,
						userName,
						password,
						jdbcUrl,
						jdbcDriverClassName,
						m_defaultDBDriver,
						initConnCount,
						maxConnCount,
						namedPoolCount,
						namedPoolMaxSize);
		return ds;
	}


		/*! Create A simple connection pool Basic Connection pool. Using a reasonable default for named pool..
		 *
		 *
		 *
		 */

	public static DataSource
	createDataSource(
		String dataSourceName,
		String jdbcDriverClassName,
		String jdbcUrl,
		String userName,
		String password,
		int initConnCount,
		int maxConnCount) throws SQLException
	{
		// Same as the full overload with namedPoolCount and namedPoolMaxSize both 0.
		DataSource ds = AgDataSourceFactory.createDeprecatedDataSource(
						dataSourceName,
						userName,
						password,
						jdbcUrl,
						jdbcDriverClassName,
						m_defaultDBDriver,
						initConnCount,
						maxConnCount,
						0,
						0);
		return ds;
	}


	/**
	 * Shortest overload: 2 initial and 10 maximum connections, with both named pool counts 0.
	 */
	public static DataSource
	createDataSource(
		String dataSourceName,
		String jdbcDriverClassName,
		String jdbcUrl,
		String userName,
		String password) throws SQLException
	{
		DataSource ds = AgDataSourceFactory.createDeprecatedDataSource(
						dataSourceName,
						userName,
						password,
						jdbcUrl,
						jdbcDriverClassName,
						m_defaultDBDriver,
						2,
						10,
						0,
						0);
		return ds;
	}


		/*! Creates a JDBC Pooling DataSource as an AgiRMConnectionFactory.
		 *
		 *
		 *
		 *
		 */

	public AgiRMConnectionFactory
	create(String name, Hashtable props) throws FactoryManagerException
	{

		// Name and props are checked first because every later step needs them; each failure
		// raises FactoryManagerException with a DbPoolRsrc message id.
		if (null == name)
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
											  DbPoolRsrc.DSFACTORY_NAME_NOT_SPECIFIED);

		if (null == props)
		{
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
											  DbPoolRsrc.DSFACTORY_PROPS_NOT_SPECIFIED);
		}

		String userName 		= null;
		String password			= null;
		String driver 			= null;
		String jdbcURL			= null;
		String attr				= null;
		Properties drvprops		= null;
		String cpdsClassName    = null;
		String xadsClassName    = null;
		ConnectionPoolDataSource cpds = null;
		XADataSource xads = null;

		Properties dsConfigProps= null;
		String ldsKey			= null;
		Boolean isXA			= null;
		Integer minCon			= null;
		Integer maxCon			= null;
		Integer idleTimeout		= null;
		Integer waitTimeout		= null;
		Integer logLevel		= null;

		Boolean isShutDown		= null;
		Boolean isXAPooling		= null;

		// propName and expectedType are set before each cast so the ClassCastException handler can
		// report which key held the wrong type and what it needed, e.g. a String under MinConns is
		// reported as MinConns with java.lang.Integer.
		String propName			= null;
		String expectedType		= null;

		try
		{
			propName 	 = USER;
			expectedType = "java.lang.String";
			// An absent key simply yields null here; only user, password and IsXA are required
			// afterward, and the remaining keys get defaults or select a creation path.
			userName		= (String)props.get(USER);
			propName 	 = PASSWD;
			expectedType = "java.lang.String";
			password		= (String)props.get(PASSWD);
			propName 	 = DRIVER_CLASS_NAME;
			expectedType = "java.lang.String";
			driver 		= (String)props.get(DRIVER_CLASS_NAME);
			propName 	 = JDBC_URL;
			expectedType = "java.lang.String";
			jdbcURL			= (String)props.get(JDBC_URL);
			propName 	 = JDBC_ATTR;
			expectedType = "java.lang.String";
			attr			= (String)props.get(JDBC_ATTR);
			propName 	 = DRIVER_PROPS;
			expectedType = "java.util.Properties";
			drvprops		= (Properties)props.get(DRIVER_PROPS);

			propName 	 = CPDS_CLASS_NAME;
			expectedType = "java.lang.String";
			cpdsClassName	= (String)props.get(CPDS_CLASS_NAME);

			propName 	 = XADS_CLASS_NAME;
			expectedType = "java.lang.String";
			xadsClassName	= (String)props.get(XADS_CLASS_NAME);

			propName 	 = CPDS;
			expectedType = "javax.sql.ConnectionPoolDataSource";
			cpds	= (ConnectionPoolDataSource)props.get(CPDS);

			propName 	 = XADS;
			expectedType = "javax.sql.XADataSource";
			xads	= (XADataSource)props.get(XADS);

			propName 	 = DATASOURCE_CONFIG_PROPS;
			expectedType = "java.util.Properties";
			dsConfigProps	= (Properties)props.get(DATASOURCE_CONFIG_PROPS);

			propName 	 = LDS_KEY;
			expectedType = "java.lang.String";
			ldsKey		= (String)props.get(LDS_KEY);

			propName 	 = IS_XA;
			expectedType = "java.lang.Boolean";
			isXA			= (Boolean)props.get(IS_XA);

			propName 	 = MIN_CONN;
			expectedType = "java.lang.Integer";
			minCon	= (Integer)props.get(MIN_CONN);

			propName 	 = MAX_CONN;
			expectedType = "java.lang.Integer";
			maxCon	= (Integer)props.get(MAX_CONN);

			propName 	 = IDLE_CONN_TIMEOUT;
			expectedType = "java.lang.Integer";
			idleTimeout	= (Integer)props.get(IDLE_CONN_TIMEOUT);

			propName 	 = CONN_WAIT_TIMEOUT;
			expectedType = "java.lang.Integer";
			waitTimeout	= (Integer)props.get(CONN_WAIT_TIMEOUT);

			propName 	 = LOGGING_LEVEL;
			expectedType = "java.lang.Integer";
			logLevel	= (Integer)props.get(LOGGING_LEVEL);

			propName 	 = XA_POOLING;
			expectedType = "java.lang.Boolean";
			isXAPooling	= (Boolean)props.get(XA_POOLING);

			propName 	 = IS_SHUTDOWN;
			expectedType = "java.lang.Boolean";
			isShutDown	= (Boolean)props.get(IS_SHUTDOWN);

		}
		catch(ClassCastException ex)
		{
			throw new FactoryManagerException(ex,DbPoolRsrc.getIC(),
				DbPoolRsrc.DSFACTORY_INVALID_PROP_TYPE,
				propName, expectedType);
		}


		// User and password must be present, though the code does not check their content.
		if (null == userName)
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
											  DbPoolRsrc.DSFACTORY_USER_NOT_SPECIFIED);

		if (null == password)
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
											  DbPoolRsrc.DSFACTORY_PWD_NOT_SPECIFIED);

		// IsXA has no default, so it must be given. The two LDS checks that follow apply only when
		// an LDS key is set: it then needs a JDBC URL or config props, and may not combine config
		// props with a URL or URL attributes.
		if (null == isXA)
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
											  DbPoolRsrc.DSFACTORY_XA_NOT_SPECIFIED);

	// need complete connection source specification.

		if ( (null != ldsKey) &&
			 (null == jdbcURL) &&
			 (null == dsConfigProps))
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
											  DbPoolRsrc.DSFACTORY_URL_AND_CONFIG_NOT_SPECIFIED);

	// ambiguous specification: both existing and new method parameters.

		if ( (null != ldsKey) &&
			 ( (null != jdbcURL) || (null != attr) ) &&
			 (null != dsConfigProps))
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
											  DbPoolRsrc.DSFACTORY_AMBIGUOUS_CONN_SOURCE_CONFIG);



		//
		// Start the initialization of them beyond JDBC driver to create a ConnectionPoolDataSource
		//
		//
		if(null != cpdsClassName) {
			try{

				// The named class is loaded and created through its no-argument constructor, and
				// the result replaces any CPDS object passed in; a class that is not a
				// ConnectionPoolDataSource fails the cast, and other failures such as an
				// inaccessible constructor fall to the general handler.
				Class cpdsClass = Class.forName(cpdsClassName);
				cpds = (ConnectionPoolDataSource) (cpdsClass.newInstance());
			}catch(ClassNotFoundException e){
				throw new FactoryManagerException(e, DbPoolRsrc.getIC(),
					    DbPoolRsrc.DSFACTORY_ERROR_CPDS_CLASSNOTFOUND, cpdsClassName, null);
			}
			catch(java.lang.ClassCastException e){
				throw new FactoryManagerException(e, DbPoolRsrc.getIC(),
					    DbPoolRsrc.DSFACTORY_ERROR_CPDS_CLASSCAST, cpdsClassName, null);
			}
			catch(Exception e){
				throw new FactoryManagerException(e, DbPoolRsrc.getIC(),
					    DbPoolRsrc.DSFACTORY_ERROR_INSTANTIAING_CPDS, e.getMessage(), null);
			}

		}

		//
		// Start the initialization of them beyond JDBC driver to create an XADataSource
		//
		//
		if(null != xadsClassName) {
			try{

				// Same as the CPDS step but for the XADataSource class name, with its own message
				// ids.
				Class xadsClass = Class.forName(xadsClassName);
				xads = (XADataSource) (xadsClass.newInstance());
			}catch(ClassNotFoundException e){
				throw new FactoryManagerException(e, DbPoolRsrc.getIC(),
					    DbPoolRsrc.DSFACTORY_ERROR_XADS_CLASSNOTFOUND, xadsClassName, null);
			}
			catch(java.lang.ClassCastException e){
				throw new FactoryManagerException(e, DbPoolRsrc.getIC(),
					    DbPoolRsrc.DSFACTORY_ERROR_XADS_CLASSCAST, xadsClassName, null);
			}
			catch(Exception e){
				throw new FactoryManagerException(e, DbPoolRsrc.getIC(),
					    DbPoolRsrc.DSFACTORY_ERROR_INSTANTIAING_XADS, e.getMessage(), null);
			}

		}

		AgDataSource ds = null;
		// Defaults for optional settings: 0 minimum connections, -1 maximum, 60 idle timeout, 30
		// wait timeout, log level 0, and both the shutdown and XA pooling flags false.
		if (null == minCon)
			minCon = new Integer(0);
		if (null == maxCon)
			maxCon = new Integer(-1);
		if (null == idleTimeout)
			idleTimeout = new Integer(60);
		if (null == waitTimeout)
			waitTimeout = new Integer(30);
		if (null == logLevel)
			logLevel = new Integer(0);
		if (null == isShutDown)
			isShutDown = Boolean.FALSE;
		if (null == isXAPooling)
			isXAPooling = Boolean.FALSE;

		try{

			// First match wins. An LDS key uses the URL form when a JDBC URL is given, else the
			// config-props form. Otherwise a driver class uses the driver form, then a CPDS
			// object, then the XADS builder. E.g. props holding LDSKey, JdbcURL and JdbcDriver
			// take the first branch and ignore the driver.
			if (null != ldsKey)
			{
					// URL and attr are used, or URL and attr not-specified

					if (null != jdbcURL)
					{
						// The URL form passes null for the props argument and takes no XA pooling
						// flag; both LDS forms take primitives, so the wrappers are unboxed here,
						// while the other builders take the wrappers.
						ds = AgDataSourceFactory.createLDSBasedDataSource(name, userName, password,
						                        jdbcURL, null, attr, ldsKey,
						                        minCon.intValue(), maxCon.intValue(),
												idleTimeout.intValue(), waitTimeout.intValue(),
												isXA.booleanValue(), logLevel.intValue(),
												isShutDown.booleanValue());
					}
					else
					{
						ds = AgDataSourceFactory.createLDSBasedDataSource(name, userName, password,
						                        ldsKey, dsConfigProps,
						                        minCon.intValue(), maxCon.intValue(),
												idleTimeout.intValue(), waitTimeout.intValue(),
												isXA.booleanValue(), logLevel.intValue(),
												isShutDown.booleanValue(), isXAPooling.booleanValue());
					}
			}
			else if (null != driver)
			{
						// full URL indicated.
						ds = AgDataSourceFactory.createDriverBasedDataSource(name, userName, password,
						                        driver, jdbcURL, attr, drvprops,
						                        minCon, maxCon,
												idleTimeout, waitTimeout,
												isXA, logLevel,isShutDown);
			} else {
				// A CPDS object takes precedence over an XADS object when both are present; the
				// XADS builder is the only one after the LDS config form that receives the XA
				// pooling flag.
				if(null != cpds)
					ds = AgDataSourceFactory.createCPDSBasedDataSource(name, userName, password,
												cpds, dsConfigProps,
												minCon, maxCon,
												idleTimeout, waitTimeout,
												isXA, logLevel,isShutDown);
				else
					ds = AgDataSourceFactory.createXADSBasedDataSource(name, userName, password,
														xads, dsConfigProps,
														minCon, maxCon,
														idleTimeout, waitTimeout,
														isXA, logLevel,isShutDown,isXAPooling);
			}
		}
		catch(SQLException e)
		{
			// A builder's SQLException is wrapped with its message, so callers only see
			// FactoryManagerException.
			throw new FactoryManagerException(e, DbPoolRsrc.getIC(),
			                                  DbPoolRsrc.DSFACTORY_ERROR_CREATING_DS,
		                                      e.getMessage(),
		                                      null);

		}

		// A builder that returns null without throwing is also treated as failure, so nothing gets
		// registered.
		if (null == ds)
		{
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
			                                  DbPoolRsrc.DSFACTORY_DS_INIT_FAILED);
		}

		// if any of the creates failed then things don't get here.

		AgJDBCPoolSystemManager	mgr = AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
		// Registration under name is what lets update and getProperties find this data source
		// later; it runs only after a non-null data source is built.
		mgr.addFactory(name, ds);
		return ds;

	}

	/**
	 * Applies changed pool settings to a data source already registered by create. Current values
	 * are read first, and each key is applied only when present in props and unequal to the
	 * current value, so keys left out keep their settings.
	 */
	public void
	update(String name, Hashtable props) throws FactoryManagerException
	{
		AgJDBCPoolSystemManager	mgr = AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
		AgDataSource ds = (AgDataSource)mgr.lookupFactory(name);
		if (null == ds)
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
											  DbPoolRsrc.DSFACTORY_DS_NOT_SPECIFIED);

		if (null == props)
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
											  DbPoolRsrc.DSFACTORY_PROPS_NOT_SPECIFIED);

		// Snapshots compared with equals against props; a value of another type never equals these
		// Integers, so it is treated as a change and its cast then fails.
		Integer minCon = new Integer(ds.getMinConnCount());
		Integer maxCon = new Integer(ds.getMaxConnCount());
		Integer idleTimeout = new Integer(ds.getIdleConnTimeout());
		// The wait-timeout setting is read and written as the data source's login timeout.
		Integer waitTimeout = new Integer(ds.getLoginTimeout());
		Integer logLevel = new Integer(ds.getLogLevel());

		try
		{

			//
			// We need to handle the two properties that constrain one another and
			// update taking into account the current data and order in which they
			// will be applied.
			//

			if ( (null != props.get(MIN_CONN) ) &&
				 (null != props.get(MAX_CONN) ) &&
				 ( (!props.get(MIN_CONN).equals(minCon)) ||
			  	   (!props.get(MAX_CONN).equals(maxCon))))
			{
				// When both bounds change, min may not exceed max, and the setter order keeps the
				// pair consistent after each call: keeping or shrinking max sets min first,
				// growing max sets max first. E.g. 2..10 to 12..20: max 20 exceeds 10, so max
				// becomes 20, then min 12, never leaving min 12 above max 10.
				int min = ((Integer)props.get(MIN_CONN)).intValue();
				int max = ((Integer)props.get(MAX_CONN)).intValue();
				if (min > max)
					throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
													  DbPoolRsrc.DBPOOL_SIZE_ERROR);
				if ( max <= maxCon.intValue())
				{
					ds.setMinConnCount(min);
					ds.setMaxConnCount(max);
				}
				else
				{
					ds.setMaxConnCount(max);
					ds.setMinConnCount(min);
				}
			}
			else if ( (null != props.get(MIN_CONN) ) &&
					  ( !props.get(MIN_CONN).equals(minCon) ) )
			{
				// Only min changed: it is checked against the current max, e.g. min 12 with
				// current max 10 is refused with DBPOOL_SIZE_ERROR.
				int min = ((Integer)props.get(MIN_CONN)).intValue();
				if (min > maxCon.intValue())
					throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
													  DbPoolRsrc.DBPOOL_SIZE_ERROR);
				ds.setMinConnCount(min);
			}
			else if ( (null != props.get(MAX_CONN) ) &&
					  ( !props.get(MAX_CONN).equals(maxCon) ) )
			{
				// Only max changed: it must stay at or above the current min, e.g. max 1 with
				// current min 2 is refused.
				int max = ((Integer)props.get(MAX_CONN)).intValue();
				if (max < minCon.intValue())
					throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
													  DbPoolRsrc.DBPOOL_SIZE_ERROR);
				ds.setMaxConnCount(max);
			}

			// at this point we know things are diff.
			if ( null != props.get(IDLE_CONN_TIMEOUT) &&
				 (!props.get(IDLE_CONN_TIMEOUT).equals(idleTimeout) ) )
			{
				// The idle timeout and log level are independent of the pool bounds and of each
				// other, so each is applied on its own comparison.
				ds.setIdleConnTimeout( ((Integer)props.get(IDLE_CONN_TIMEOUT)).intValue());
			}
			// at this point we know things are diff.
			if ( null != props.get(CONN_WAIT_TIMEOUT) &&
				 (!props.get(CONN_WAIT_TIMEOUT).equals(waitTimeout) ) )
			{
				// Applied as the login timeout, matching how the current value was read above.
				ds.setLoginTimeout( ((Integer)props.get(CONN_WAIT_TIMEOUT)).intValue() );
			}

			// at this point we know things are diff.
			if ( null != props.get(LOGGING_LEVEL) &&
				 (!props.get(LOGGING_LEVEL).equals(logLevel) ) )
			{
				ds.setLogLevel( ((Integer)props.get(LOGGING_LEVEL)).intValue() );
			}
		}
		catch(Exception ex)
		{
			// Exceptions raised in the block, such as casts of wrongly typed values, are rewrapped
			// as an error-changing-props exception carrying the inner message.
			throw new FactoryManagerException(ex,
			                                  DbPoolRsrc.getIC(),
		                                      DbPoolRsrc.DSFACTORY_ERROR_CHANGING_PROPS,
		                                      ex.getMessage(),
		                                      null);
		}

		// at this point we know it succeeded with a good ds.

	}


// Return the property hashtable equivalent of the named data source,
// or null if there is no such data source.
// Optional connection source settings are only returned when set.

	public Hashtable
	getProperties(String name) throws FactoryManagerException
	{

		if (null == name)
			throw new FactoryManagerException(null, DbPoolRsrc.getIC(),
											  DbPoolRsrc.DSFACTORY_NAME_NOT_SPECIFIED);

		Hashtable props = null;
		AgJDBCPoolSystemManager	mgr = AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
		AgDataSource ds = (AgDataSource)mgr.lookupFactory(name);

		if (null != ds)
		{
			props = new Hashtable();

			dbEnv env = ds.getDBEnv();
			// Hashtable rejects null values, which is why each optional setting below is guarded.
			props.put(USER, env.getUser());
			props.put(PASSWD,env.getPasswd());
			if (null != env.getJdbcDriver())
				props.put(DRIVER_CLASS_NAME,env.getJdbcDriver());
			if (null != env.getJdbcURL())
				props.put(JDBC_URL,env.getJdbcURL());
			if (null != env.getJdbcURLAttributes())
				props.put(JDBC_ATTR, env.getJdbcURLAttributes());
			if (null != env.getDriverProperties())
				props.put(DRIVER_PROPS,env.getDriverProperties());

			// Connection source objects are reported by class name under the class-name keys, not
			// as objects under CPDS or XADS, so handing this table to create would load and
			// instantiate those classes anew.
			if (null != env.getConnectionPoolDataSource())
				props.put(CPDS_CLASS_NAME, env.getConnectionPoolDataSource().getClass().getName());
			if (null != env.getXADataSource())
				props.put(XADS_CLASS_NAME, env.getXADataSource().getClass().getName());
			if (null != env.getDataSourceProps())
				props.put(DATASOURCE_CONFIG_PROPS, env.getDataSourceProps());
			if (null != env.getLogicalDataSourceKey())
				props.put(LDS_KEY,env.getLogicalDataSourceKey());

			// Pool settings come from the live data source, so they reflect any changes made by
			// update; the shutdown flag is not reported.
			props.put(IS_XA,new Boolean(ds.isXA()));
			props.put(MIN_CONN,new Integer(ds.getMinConnCount()));
			props.put(MAX_CONN,new Integer(ds.getMaxConnCount()));
			props.put(IDLE_CONN_TIMEOUT,new Integer(ds.getIdleConnTimeout()));
			props.put(CONN_WAIT_TIMEOUT, new Integer(ds.getLoginTimeout()));
			props.put(LOGGING_LEVEL, new Integer(ds.getLogLevel()));
			props.put(XA_POOLING, new Boolean(ds.isXAPooling()));
		}

		return props;
	}

	/**
	 * Loads a class by name for use as the singleton lock, turning the checked
	 * ClassNotFoundException into NoClassDefFoundError so getDataSourceFactory need not declare
	 * it.
	 */
	static Class
	loadClass(String className)
	{
		// This local shadows the static field of the same name; the caller stores the result in
		// the field.
		Class agoDataSourceFactoryClass;
		try {
			agoDataSourceFactoryClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		return agoDataSourceFactoryClass;
	}

}
