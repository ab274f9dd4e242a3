package com.syrorio.srv.dbutil;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiDBPlatformMgr;
import com.syrorio.db.api.AgiJdbc20DataSourceFactory;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rts.rtsutil.DBRegistry;

import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.XADataSource;

/**
 * <code>dbEnv</code> is a generic DB environment encapsulation. 
 * It provides the context for database access from Ag 
 */
public class dbEnv {
  static void dp(String s) { System.out.println(s); }

  /** MS JDBC ODBC Bridge Driver */    
  public static String kMSJdbcOdbcBridgeDriver = "com.syrorio.jdbc.mss.odbc.AgOdbcDriver";
  /** MS JDBC ODBC Bridge DB JDBC URL */    
  public static String kJdbcOdbcBridgeProtocol = "jdbc:odbc:";
  /** Ag JDBC ODBC Bridge DB JDBC Driver */    
  public static String kAgJdbcOdbcBridgeDriver = "com.syrorio.jdbc.mss.odbc.AgOdbcDriver";
  /** Ag Oracle DB JDBC Driver */    
  public static String kAgJdbcOracleDriver = "com.syrorio.jdbc.oracle.Driver";
  /** Ag JDBC ODBC Bridge DB JDBC URL */    
  public static String kAgJdbcOdbcBridgeProtocol = "jdbc:sssw:odbc:";
  /** Default Ag JDBC Driver */    
  public static String kDefaultAgDBDriver = "com.syrorio.srv.sql.db";
 
  /** DBEnv JDBC Driver Based Connection creation */
  public static int DBENV_DRIVER_BASED = 0;  

  /** DBEnv ConnectionPoolDataSource Based Connection creation */
  public static int DBENV_CPDS_BASED  = 1;  

  /** DBEnv XADataSource Based Connection creation */
  public static int DBENV_XADS_BASED  = 2;  

  /**
   * DB Name
   */
   private String m_dbName;

  /**
   * DB User
   */
  private String m_dbUser;

  /**
   * DB Passwd
   */
  private String m_dbPasswd;

  /**
   * Logical Database SourceKey
   */
  private String m_ldsKey;

  /**
   * DB JDBC URL
   */
  private String m_dbJdbcURL;

  /**
   * DB JDBC Driver
   */
  private String m_dbJdbcDriver;

  /**
   * DB Driver for Ag layer
   */
  private String m_dbDriver;

  private String m_dbJdbcURLAttr;
  
  private Properties m_drvprops;
  
  private ConnectionPoolDataSource m_dataSource;
  
  private XADataSource m_xaDataSource;

  private Properties m_dataSourceProps;

  private boolean m_isXA = false; // XA Flag

  private String m_userMapName;

  /**
   * Private so that instances come only from the static factories, each of which runs init first.
   */
  private dbEnv() {}
  
  /**
   * Rejects a null name, user or password; empty strings are accepted as given.
   */
  private static dbEnv init(String dbname, String user, String passwd) throws MalformedDBEnvException {
    dbEnv env = new dbEnv();
    if (null == dbname)
      throw new MalformedDBEnvException(DbUtilRsrc.getString(21));
    if (null == user)
      throw new MalformedDBEnvException(DbUtilRsrc.getString(22));
    if (null == passwd)
      throw new MalformedDBEnvException(DbUtilRsrc.getString(23));

    env.m_dbName = dbname;
    env.m_dbUser = user;
    env.m_dbPasswd = passwd;

    return env;
  }

  /**
   * Create dbEnv based on jdbc driver - No Ag Service based DB Environment
   * @param dbname  DB Name
   * @param user    User Name for DB Access
   * @param passwd  Password for DB Access
   * @param jdbcURL JDBC DB URL
   * @param jdbcDriver JDBC Class & Driver Name
   * @param dbDriver JDBC Driver in the Ag layer / a null string will be set to the default Ag JDBC Driver
   */
  public static dbEnv createJdbcDrv(String dbname, String user, String passwd, String jdbcURL, String jdbcDriver,  
				    String dbDriver)
    throws MalformedDBEnvException {
    // A null jdbcURL is only generated for the ODBC bridge drivers; any other driver then makes
    // generateJdbcURL throw.
    dbEnv env = init(dbname, user, passwd);

    if (null == jdbcDriver)
      throw new MalformedDBEnvException(DbUtilRsrc.getString(26));     

    env.m_dbJdbcDriver = jdbcDriver;
    env.m_dbJdbcURL = (null == jdbcURL)? generateJdbcURL(env.m_dbJdbcDriver, dbname) : jdbcURL;
    env.m_dbDriver = (null == dbDriver)? kDefaultAgDBDriver: dbDriver;
    return env;
  }

  /**
   * Create dbEnv based on a Logical Data Source
   * @param dbname  DB Name
   * @param user    User Name for DB Access
   * @param passwd  Password for DB Access
   * @param ldsKey  Logical Data Source Key 
   * @param jdbcURL JDBC DB URL
   * @param dbDriver JDBC Driver in the Ag layer / a null string will be set to the default Ag JDBC Driver
   * @param jdbcAttr JDBC Attributes
   */
  public static dbEnv create(String dbname, String user, String passwd, String ldsKey, String jdbcURL, 
				    String dbDriver, String jdbcAttr)
				    throws MalformedDBEnvException {
    dbEnv env = init(dbname, user, passwd);
    
    if (null == ldsKey)
      throw new MalformedDBEnvException(DbUtilRsrc.getString(27));

    // A key the platform manager does not know yields null and is rejected.
    AgiDBPlatform lds = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldsKey);
    if (null == lds)
      throw new MalformedDBEnvException(DbUtilRsrc.getString(33));

    // To find out the driver to use
    env.m_dbJdbcDriver = lds.getDefaultJdbcDriver();

    // The driver comes from the platform, so the generated URL depends on the platform default,
    // not on dbDriver.
    env.m_dbJdbcURL = (null == jdbcURL)? generateJdbcURL(env.m_dbJdbcDriver, dbname): jdbcURL;

    // If the dbDriver is null, try the platform default, then the Ag default
    if (null == dbDriver) {
      // Fallback order is the caller's value, then the platform default, then kDefaultAgDBDriver.
      dbDriver = lds.getDefaultDBDriver();
      if (null == dbDriver)
	env.m_dbDriver = kDefaultAgDBDriver;
      else
	env.m_dbDriver = dbDriver;
    } else
      env.m_dbDriver = dbDriver;

    env.m_ldsKey = ldsKey;
    env.m_dbJdbcURLAttr = jdbcAttr;

    return env;
  }


  /**
   * Create dbEnv based on a Logical Data Source with an XA flag
   * @param dbname  DB Name
   * @param user    User Name for DB Access
   * @param passwd  Password for DB Access
   * @param ldsKey  Logical Data Source Key 
   * @param jdbcURL JDBC DB URL
   * @param dbDriver JDBC Driver in the Ag layer / a null string will be set to the default Ag JDBC Driver
   * @param jdbcAttr JDBC Attributes
   * @param isXA boolean to indicate if XA driver is required
   */
  public static dbEnv createLDSBased(String dbname, String user, String passwd, String ldsKey, String jdbcURL, 
				    String dbDriver, String jdbcAttr, boolean isXA)
				    throws MalformedDBEnvException
  {
    // Built by create, so m_dbJdbcDriver is set and getType returns DBENV_DRIVER_BASED whatever
    // isXA says.
    dbEnv env = create(dbname, user, passwd, ldsKey, jdbcURL, dbDriver, jdbcAttr); 
  
    env.m_isXA = isXA;
    
    return env;
  }
  
  /**
   * Create dbEnv based on the <code>ConnectionPoolDataSource</code> / <code>XADataSource</code> 
   * of a Logical Data Source
   * @param dbname  DB Name
   * @param user    User Name for DB Access
   * @param passwd  Password for DB Access
   * @param ldsKey  Logical Data Source Key 
   * @param dataSourceProps data source properties such as server, port, etc 
   * @param isXA boolean to indicate if XA driver is required
  */
  public static dbEnv createLDSBased(String dbname, String user, String passwd, String ldsKey, 
					       Properties dataSourceProps, boolean isXA)
    throws MalformedDBEnvException
  {
    // Leaves m_dbJdbcDriver null, so getType chooses between the two data sources using isXA.
    dbEnv env = init(dbname, user, passwd);

    if (null == ldsKey)
      throw new MalformedDBEnvException(DbUtilRsrc.getString(27));

    if(null == dataSourceProps)
      throw new MalformedDBEnvException(DbUtilRsrc.getString(28));   
      
    //Now we are positioned to find out if this LDS support XADataSource
    AgiDBPlatform lds = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldsKey);
    if (null == lds)
      throw new MalformedDBEnvException(DbUtilRsrc.getString(33)); 
      
    AgiJdbc20DataSourceFactory dsFactory = lds.getJdbc20DataSourceFactory();
    
    // The factory may supply both data sources; both are kept and getType picks one.
    if (null != dsFactory) {
      env.m_xaDataSource = dsFactory.getXADataSource();
      env.m_dataSource = dsFactory.getConnectionPoolDataSource();
    }  
    
    // At least one data source is required; a platform without a JDBC 2.0 factory always fails
    // here.
    if ((null == env.m_xaDataSource) && (null == env.m_dataSource))
      throw new MalformedDBEnvException(DbUtilRsrc.getString(36));

    env.m_ldsKey = ldsKey;
    env.m_dataSourceProps = dataSourceProps;
    env.m_isXA = isXA;

    return env;
  }

  /**
   * Create dbEnv based on jdbc driver - Giving absolute value of each attribute to AgConnection
   * @param dbname  DB Name
   * @param user    User Name for DB Access
   * @param passwd  Password for DB Access
   * @param jdbcDriver  JDBC Driver Name 
   * @param jdbcURL JDBC DB URL
   * @param jdbcAttr JDBC DB URL Attributes
   * @param drvprops Driver Properties
   * @param isXA boolean to indicate if XA driver is required
   */
   public static dbEnv createDriverBased(String dbname, String user, String passwd, String jdbcDriver, String jdbcURL,
				  String jdbcAttr, Properties drvprops, boolean isXA)
				  throws MalformedDBEnvException {
     dbEnv env = init(dbname, user, passwd);
     
    if(null == jdbcDriver)
      throw new MalformedDBEnvException(DbUtilRsrc.getString(26));

    env.m_dbJdbcDriver = jdbcDriver;
    env.m_dbJdbcURL = (null == jdbcURL)? generateJdbcURL(env.m_dbJdbcDriver, dbname): jdbcURL;

    // This factory has no dbDriver parameter; the Ag layer driver is always the default.
    env.m_dbDriver = kDefaultAgDBDriver;

    env.m_dbJdbcURLAttr = jdbcAttr;
    // May be null. getDriverProperties then looks for platform metadata, which needs m_ldsKey, and
    // this factory leaves that null.
    env.m_drvprops = drvprops;
    env.m_isXA = isXA;

    return env;
  }

  
  /**
   * Create dbEnv based on <code>ConnectionPoolDataSource</code>
   * No Service based DB Environment.
   * @param dbname  DB Name
   * @param user    User Name for DB Access
   * @param passwd  Password for DB Access
   * @param dataSource ConnectionPoolDataSource from driver
   * @param dataSourceProps data source properties such as server, port, etc 
   * @param isXA boolean to indicate if XA driver is required
  */
  public static dbEnv createCPDSBased(String dbname, String user, String passwd, 
					       ConnectionPoolDataSource dataSource, Properties dataSourceProps, 
					       boolean isXA) 
  throws MalformedDBEnvException {
      dbEnv env = init(dbname, user, passwd);

      if (null == dataSource)
	throw new MalformedDBEnvException(DbUtilRsrc.getString(31));
    
      if(null == dataSourceProps)
	throw new MalformedDBEnvException(DbUtilRsrc.getString(28));
	  
      // m_xaDataSource stays null, so getType returns DBENV_CPDS_BASED even when isXA is true.
      env.m_dataSourceProps = dataSourceProps;
      env.m_dataSource = dataSource;
      env.m_isXA = isXA;
      return env;
  }

  /**
   * Create XADataSource based dbEnv
   * @param dbname  DB Name
   * @param user    User Name for DB Access
   * @param passwd  Password for DB Access
   * @param xaDataSource XADataSource from driver
   * @param dataSourceProps data source properties such as server, port, etc 
   * @param isXA boolean to indicate if XA driver is required
  */
  public static dbEnv createXADSBased(String dbname, String user, String passwd, XADataSource xaDataSource, 
					       Properties dataSourceProps, boolean isXA)
    throws MalformedDBEnvException {
      dbEnv env = init(dbname, user, passwd);

      if (null == xaDataSource)
	throw new MalformedDBEnvException(DbUtilRsrc.getString(32));
    
      if(null == dataSourceProps)
	throw new MalformedDBEnvException(DbUtilRsrc.getString(28));
	  
      // m_dataSource stays null, so getType returns DBENV_XADS_BASED even when isXA is false.
      env.m_dataSourceProps = dataSourceProps;
      env.m_xaDataSource = xaDataSource;
      env.m_isXA = isXA;
      return env;
  }

  /**
   * Return the type of Environment 
   */
  public int getType()
    throws MalformedDBEnvException {
    // A JDBC driver takes precedence over any data source. Otherwise isXA only sets which data
    // source is tried first; each falls back to the other.
    if (null != m_dbJdbcDriver) // driver based connection
      return DBENV_DRIVER_BASED;
    
    if(m_isXA) {
      if (null != m_xaDataSource)	return DBENV_XADS_BASED;
      if (null != m_dataSource)	return DBENV_CPDS_BASED;
      throw new MalformedDBEnvException(DbUtilRsrc.getString(39));
    }
    if (null != m_dataSource)	return DBENV_CPDS_BASED;
    if (null != m_xaDataSource)	return DBENV_XADS_BASED;
    throw new MalformedDBEnvException(DbUtilRsrc.getString(39));
  }


  /**
   * Return a copy of dbEnv
   */
  public static dbEnv createDBEnv(dbEnv dbenv) 
    throws MalformedDBEnvException
  {
    // Only driver-based environments can be copied; any data source makes this throw.
    if ((null != dbenv.m_dataSource) || (null != dbenv.m_xaDataSource))
      throw new MalformedDBEnvException();
    else {
      // m_drvprops is copied when set; otherwise the copy loads them from the platform metadata on
      // its first getDriverProperties call.
      dbEnv envClone = new dbEnv();
      envClone.m_dbName = (null == dbenv.m_dbName)? null : new String(dbenv.m_dbName);
      envClone.m_dbUser  = (null == dbenv.m_dbUser)? null:new String(dbenv.m_dbUser);
      envClone.m_dbPasswd  = (null == dbenv.m_dbPasswd)? null:new String(dbenv.m_dbPasswd);
      envClone.m_dbJdbcURL = (null == dbenv.m_dbJdbcURL)? null:new String(dbenv.m_dbJdbcURL);
      envClone.m_dbJdbcDriver = (null == dbenv.m_dbJdbcDriver)? null:new String(dbenv.m_dbJdbcDriver);
      envClone.m_dbDriver = (null == dbenv.m_dbDriver)? null:new String(dbenv.m_dbDriver);
      envClone.m_dbJdbcURLAttr = (null == dbenv.m_dbJdbcURLAttr)? null:new String(dbenv.m_dbJdbcURLAttr);
      envClone.m_userMapName = (null == dbenv.m_userMapName)? null:new String(dbenv.m_userMapName);
      envClone.m_ldsKey = (null == dbenv.m_ldsKey)? null: new String(dbenv.m_ldsKey);
      envClone.m_dataSourceProps =  (null == dbenv.m_dataSourceProps)? null: (Properties) dbenv.m_dataSourceProps.clone();
      envClone.m_drvprops = (null == dbenv.m_drvprops)? null: (Properties) dbenv.m_drvprops.clone();
      envClone.m_isXA = dbenv.m_isXA;
      return envClone;
    }
  }

  /**
   * Return user Name
   * @return User Name
   */
  public String getUser() {
    return m_dbUser;   
  }

  /**
   * Return mapped user Names
   * @return mapped User Name
   */
  public String getUserMapName() {
    return m_userMapName;   
  }

  /**
   * Set user Name
   * @param user User Name set 
   */
  public void setUser(String user) {
    // A null argument throws NullPointerException from the String constructor; the other setters
    // behave the same.
    m_dbUser = new String(user);
  }

  /**
   * Set mapped user Name
   * @param user Mapped User Name set 
   */
  public void setUserMapName(String user) {
    m_userMapName = new String (user);
  }

  /**
   * Return Password
   * @return Password
   */
  public String getPasswd() {
    return m_dbPasswd;  
  }

  /**
   * Set Password
   * @param passwd Password to be set
   */
  public void setPasswd(String passwd) {
    m_dbPasswd = new String(passwd);    
  }

  /**
   * Return DB Name 
   * @return DB Name
   */
  public String getDBName() {
    return m_dbName;
  }

  /**
   * Set DB Name
   * @param dbname DBName
   */
  public void setDBName(String dbname) {
    m_dbName = new String(dbname);
  }

  /**
   * Return Jdbc URL 
   * @return JDBC URL
   */
  public String getJdbcURL() {
    return m_dbJdbcURL;
  }

  /**
   * Set Jdbc URL
   * @param jdbcURL Jdbc URL
   */
  public void setJdbcURL(String jdbcURL) {
    m_dbJdbcURL = new String(jdbcURL);
  }

  /**
   * Return Jdbc Driver 
   * @return JDBC Driver
   */
  public String getJdbcDriver() {
    return m_dbJdbcDriver;
  }

  /**
   * Set Jdbc Driver
   * @param jdbcDriver Jdbc Driver
   */
  public void setJdbcDriver(String jdbcDriver) {
    m_dbJdbcDriver = new String(jdbcDriver);
  }

  
  /**
   * Return a <code>ConnectionPoolDataSource</code>
   * @return ConnectionPoolDataSource
   */
  public ConnectionPoolDataSource getConnectionPoolDataSource() {
    return m_dataSource;
  }

  /**
   * Return a <code>XADataSource</code>
   * @return XADataSource
   */
  public XADataSource getXADataSource() {
    return m_xaDataSource;
  }

  /**
   * Return XA Flag
   * @return isXA
   */
  public boolean isXA() {
    return m_isXA;
  }

  /**
   * Set XA Flag
   * @param xa to be set 
   */
  public void setXA (boolean xa) {
    m_isXA = xa;
  }

  /**
   * Return data source properties
   * @return Data source Properties
   */
  public Properties getDataSourceProps() {
    return m_dataSourceProps;
  }
 
  /**
   * Accessor method to access DBDriver name
   * @return DriverName
   */
  public String getDBDriver() {
    return m_dbDriver;
  }
  
  /**
   * Build a string with the qualified JDBC URL which
   * includes the attributes if any.
   */
  public String getQualifiedJdbcURL()  {
    // Check if we have attributes
    if ((null == m_dbJdbcURLAttr) || "".equals(m_dbJdbcURLAttr))
      // No attributes set
      return m_dbJdbcURL;
    else
      // We have attributes to be set
      return new StringBuffer().append(m_dbJdbcURL).append(";").append(m_dbJdbcURLAttr).toString();
  }

  /** 
   * Return the jdbc attribute string
   * @return JDBC Attribute set with this environment
   */ 
  public String getJdbcURLAttributes() {
    return m_dbJdbcURLAttr;
  }

  /**
   * Return the source key
   * @return Logical Data Source Key
   */
  public String getLogicalDataSourceKey() {
    return m_ldsKey;
  }

  /** 
   * Set a string of jdbc attributes
   * @param jdbcURLAttr
   */
  public void setJdbcURLAttributes(String jdbcURLAttr) {
    m_dbJdbcURLAttr = new String(jdbcURLAttr);
  }


  /** 
   * Set a DB Driver in Ag Layer
   * @param dbDriver set a JDBC driver for Ag Layer
   */
  public void setDBDriver(String dbDriver) {
    m_dbDriver = new String(dbDriver);
  }

  /** 
   * Is it using our own JDBC driver.
   * @return a boolean value indicating if this dbEnv is using a Ag Jdbc Driver based connection
   */
  public final boolean isOurDriver() {
    // kAgJdbcOdbcBridgeDriver and kMSJdbcOdbcBridgeDriver hold the same class name, so that driver
    // counts as ours either way.
    if ((m_dbJdbcDriver  != null) && 
	(m_dbJdbcDriver.equals(kAgJdbcOracleDriver) || 
	m_dbJdbcDriver.equals(kAgJdbcOdbcBridgeDriver)))
      return true;
    else
      return false;
  }
  
  /**
   * for logging purpose 
   */
  public String toString() {
    // Null fields print as "null", for example "TestDb|null|drv|url|drv|user@****".
    String s = new StringBuffer().append(m_dbName).append("|").
      append(m_ldsKey).append("|").
      append(m_dbJdbcDriver).append("|").
      append(m_dbJdbcURL).toString();

    // An empty attribute string still adds a trailing ";", unlike getQualifiedJdbcURL, which skips
    // empty attributes.
    if (null != m_dbJdbcURLAttr) {
      s = new StringBuffer().append(s).append(";").append(m_dbJdbcURLAttr).toString();
    }

    // the password is masked so it never reaches the logs
    s = new StringBuffer().append(s).append("|").append(m_dbDriver).append("|").
	  append(m_dbUser).append("@").append(null == m_dbPasswd ? "null" : "****").toString();

    return s;
  }
  
  /**
   * Helper to generate JDBC URL if it is not given.
   * @param jdbcDriver JdbcDriver name
   * @param dataSrc data source name
   * @return Jdbc URL to access the db
   * @exception throws malformed DBEnv if it cannot construct the URL
   */
  public static String generateJdbcURL(String jdbcDriver, String dataSrc)
    throws MalformedDBEnvException {
    // jdbcDriver must be non-null. The Ag check runs first, so with equal driver constants
    // "com.syrorio.jdbc.mss.odbc.AgOdbcDriver" and "Sales" give "jdbc:sssw:odbc:Sales".
    if (jdbcDriver.equals(kAgJdbcOdbcBridgeDriver))
      return new StringBuffer().append(kAgJdbcOdbcBridgeProtocol).append(dataSrc).toString();

    if (jdbcDriver.equals(kMSJdbcOdbcBridgeDriver))
      return new StringBuffer().append(kJdbcOdbcBridgeProtocol).append(dataSrc).toString();

    // Only the ODBC bridge drivers have a URL pattern; every other driver needs an explicit URL.
    throw new MalformedDBEnvException(DbUtilRsrc.getString(37));
  }

  /**
   * Get default user.
   */
  public static final String getDefaultUser() {
    return DBRegistry.getDefaultUser();
  }

  /**
   * Get default password.
   */
  public static final String getDefaultPasswd() {
    return DBRegistry.getDefaultPwd();
  }


  /**
   * Return the driver properties, loading them lazily from the
   * PROPERTIES node of the platform metadata.
   */
  public Properties getDriverProperties()
  {
    // The lock is taken only while the field is null, so once it is set, reads never synchronize.
    if (m_drvprops == null){
	synchronized(this){
	    if (m_drvprops == null)
	    {
		Properties drvprops = new Properties();
		AgiDBPlatformMgr platformMgr  =AgDBMSPlatformMgr.getDBPlatformMgr();	
		  
		// With no platform manager or no logical data source key, the field stays null and null is
		// returned.
		if (platformMgr != null && m_ldsKey != null)
		{
		    AgiDBPlatform platform = platformMgr.getPlatform(m_ldsKey);
		    // Names and values in the PROPERTIES node are paired by the same index.
		    int index = 0;
		    if (platform != null)
		    {
			AgMetaData driverMeta = platform.getMeta();
			if (driverMeta != null)
			{
			    AgMetaData propertyKeyNode = driverMeta.findChild("PROPERTIES", null,null);
			    if (propertyKeyNode != null)
			    {
				while (index < propertyKeyNode.getValueCount()) 
				{
				    String propertyName = propertyKeyNode.getName(index);
				    Object propertyValue = propertyKeyNode.getValue(index);
				    // Properties rejects a null name or value with NullPointerException.
				    drvprops.put(propertyName, propertyValue);
				    index++;
				}
				// Set only when a PROPERTIES node exists; otherwise every call repeats the lookup
				// and returns null.
				m_drvprops = drvprops;
			    }
			}
		    }	
		}
	    }
	}
    } // end of if
    return m_drvprops;
  }

} // End of dbEnv
