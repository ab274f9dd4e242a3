/*
 * Base for the program's database connections. It picks a DBMS platform for the environment: the
 * platform registered for the logical data source key, or a generic one named after the database.
 * It opens a JDBC connection through a cache of registered drivers keyed by class name, then runs
 * the subclass's dbPostConnectionInit hook. Subclasses supply init, post-connection setup and
 * transaction control, and may override the table and row-count hooks. Identifier-case flags are
 * read from the connection's metadata on first request.
 */
package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiDBMeta;
import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiJdbcConnMgr;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.api.AgiPooledConnection;
import com.syrorio.srv.dbpool.DbPoolRsrc;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public abstract class AgConnection extends AgUserConnection
  implements AgiDBMeta
{
  protected static void log(String x) { DriverManager.println(x); }
  
  // Load properties defaults
  private static String s_JDBCPROPFILE = "jdbc.properties";
  static {
    try {
      Properties props = System.getProperties();
      String path = (String) (props.get("java.home"));
      if (null != path) {
        String sep = (String) (props.get("file.separator"));
        FileInputStream file = new FileInputStream(path + sep + s_JDBCPROPFILE);
        try {
          props.load(file);
        } finally {
          file.close();
        }
      }
    } catch (Exception x) { }
  }

  public static void SQLXPrint(String s, SQLException sqlEx)
  {
    SQLException ex;
    System.out.println("\n*** SQLException : " + s);
    ex = sqlEx;
    // Walks the whole chain of linked exceptions, printing one block for each, until
    // getNextException returns null.
    while (ex != null) {
      System.out.println("\tSQLState: " + ex.getSQLState()
                         + "\tMessage : " + ex.getMessage()
                         + "\tVendor  : " + ex.getErrorCode()
                         + "\n");

      ex = ex.getNextException();
    }
  }

  // initialize the connection
  protected abstract void init(dbEnv env, boolean jdbc2flag)
    throws SQLException, JDBCDriverNotFound, MalformedDBEnvException;

  /**
   * m_dbms is chosen before super.init because it is passed to it; without a logical data source
   * key, a generic platform named after the database is used.
   */
  protected void init(dbEnv env, Connection realExternalDBConn, AgiJdbcConnMgr connMgr,
                      AgiPooledConnection pcIdentity, long dbmsOpts)
    throws SQLException, JDBCDriverNotFound, MalformedDBEnvException
  {
    m_dbEnv = env;
    String lds = m_dbEnv.getLogicalDataSourceKey();
    if (null == lds)
    {
      m_dbms = new AgGenericDBPlatform(env.getDBName());
    }
    else
    {
      m_dbms = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(lds);
    }
    super.init(realExternalDBConn, connMgr, pcIdentity, dbmsOpts, m_dbms);
  }

  /** Hook for applying jdbc options from the DBMS Platform.
   */
  public void setDBOptions(final AgMetaData meta) throws SQLException
  {
    // nothing here by default
  }

  // ancillary initialization
  protected abstract void dbPostConnectionInit() throws SQLException;

  public void dbPostUpdateBlobClob(final String tbl,
                                   final String whereColTemplate, final Object[] parms,
                                   final Map clobs, final Map blobs, Object vendorData)
    throws SQLException
  {
    throw new SQLException("Blob/Clob updates are not supported for the current jdbc driver");
  }

  // hook for patching up create table.
  public void dbPostCreateTable(final AgMetaData thisTable, Object vendorData)
    throws SQLException
  {
    // nothing here by default
  }

  // hook for patching up drop table.
  public void dbPostDropTable(final AgMetaData thisTable, Object vendorData)
    throws SQLException
  {
    // nothing here by default
  }

  // hook for checking insert count
  public boolean checkInsertRowCount(int cntReturned)
  {
    // Accepts exactly one affected row only: a count of 0 or 2 returns false; subclasses may
    // override for drivers that report other counts.
    return cntReturned == 1;
  }
  
  // hook for checking update row count.
  public boolean checkUpdateRowCount(int cntReturned)
  {
    return cntReturned == 1;
  }

  // hook for checking delete row count
  public boolean checkDeleteRowCount(int cntReturned)
  {
    return cntReturned == 1;
  }

  protected void connect() throws SQLException, JDBCDriverNotFound
  {
    // Opens the JDBC connection only once: while m_dbConn is set, later calls do nothing, so
    // dbPostConnectionInit also runs once per connection.
    if (null == m_dbConn) {
      m_dbConn = getJdbcConnection(m_dbEnv);
      if (m_dbEnv.getLogicalDataSourceKey() != null)
      {
        // Refresh the platform for the logical data source.
        m_dbms = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(m_dbEnv.getLogicalDataSourceKey());
      }

      // Runs after the connection and platform are set, since subclass setup may use both.
      dbPostConnectionInit();
    }
  }

  public void setDoNotRelease()
  {
    // Once set, no method here clears the flag.
    m_doNotRelease = true;
  }
  public boolean cannotRelease()
  {
    return m_doNotRelease;
  }
  
  /**
   * Returns this object itself rather than the underlying driver connection.
   */
  public final Connection getConnection() { return this; }
  public dbEnv getDBEnv() { return m_dbEnv; }
  public AgiDBPlatform getDBMSPlatform() { return m_dbms; }

  // In case of Sybase, may need to ask for
  // somebody's help.
  public boolean useSybHelpers()
  {
    // True for version 4 and above; the default of 0, or 3, gives false.
    return m_sybDriverVersion >= 4;
  }

  public int getSybDriverVersion()
  {
    return m_sybDriverVersion;
  }

  public void setUseSybHelpers(int version)
  {
    m_sybDriverVersion = version;
  }

  /**
      This function executes the query given in the String. The assumption
      here is that the statement is a non-query. Therefore after execution,
      this routine does not handle the results returned as a ResultSet.
      It may be used in statements such as 'start transaction', 'commit 
      transaction', 'create table', 'drop table' and so on. It will return
      the return value from executeUpdate.
  */
  public int executeUpdate(String statement) throws SQLException
  {    
    // The statement text is kept only in debug mode, for debugDump to show.
    if (m_debug)
       m_lastStmt = statement;

    Statement dbStmt = createStatement();

    try
    {
      return dbStmt.executeUpdate(statement);
    }
    finally {
      // Closed in finally, so the statement is released even when executeUpdate throws.
      dbStmt.close();
    }
  }

  public abstract void startTransaction() throws SQLException;
  public abstract void commitTransaction() throws SQLException;
  public abstract void abortTransaction(); 
  public abstract int inTransactionCount();

  public void setLastStmt(String stmt)
  {
     m_lastStmt = stmt;
  }

  public void debugDump(PrintStream out)
  {
     if (m_debug)
     {
        out.println("  trans level " + inTransactionCount() + "; last stmt: " + m_lastStmt);
     }
  }

  public static Connection getJdbcConnection(dbEnv thisDB)
    throws JDBCDriverNotFound, SQLException
  {
    //Load the database profile
    Driver jdbcDriver = null;
    {
      String jdbcDriverName = thisDB.getJdbcDriver();
      try {
        // drivers are instantiated and registered once per driver name
        jdbcDriver = (Driver)  lJdbcDriverCache.get(jdbcDriverName);
        if (null == jdbcDriver) {
          jdbcDriver =
            (Driver) Class.forName(jdbcDriverName).newInstance();
          DriverManager.registerDriver(jdbcDriver);

          lJdbcDriverCache.put(jdbcDriverName, jdbcDriver);
        }
      } catch (java.lang.ClassNotFoundException x) {
        // Class-loading failures are turned into JDBCDriverNotFound, with the driver name appended
        // to a resource message.
        throw new JDBCDriverNotFound(DbPoolRsrc.getString(1)+jdbcDriverName);
      } catch (java.lang.InstantiationException x) {
        throw new JDBCDriverNotFound(DbPoolRsrc.getString(2)+
                       jdbcDriverName + " : " + x.toString());
      } catch (java.lang.IllegalAccessException x) {
        throw new JDBCDriverNotFound(DbPoolRsrc.getString(2)+ jdbcDriverName + " : " + x.toString());
      }
    }
    
    Properties info = new Properties();
    info.put("user", thisDB.getUser());
    info.put("password", thisDB.getPasswd());

    AgiJdbcConnMgr jcm = AgJdbcConnMgr.getJdbcConnMgr(thisDB.getLogicalDataSourceKey());
    // The manager for this logical data source gets its pre-connect action before any connection
    // attempt.
    jcm.doPreConnectAction();

    Properties drvinfo = thisDB.getDriverProperties();
    if (null != drvinfo)
    {
      // Driver properties are added after user and password, so entries with the same keys replace
      // them.
      info.putAll(drvinfo);
    }

    Connection rez = jdbcDriver.connect(thisDB.getQualifiedJdbcURL(), info);
    
    // Driver.connect returns null when the driver does not accept the URL; this becomes an
    // SQLException naming the database, data source key and URL.
    if (null == rez)
    {
      String[] msgParam = new String[3];
      msgParam[0] = thisDB.getDBName();
      msgParam[1] = thisDB.getLogicalDataSourceKey();
      msgParam[2] = thisDB.getJdbcURL();
      throw new SQLException(SqlRsrc.getIC().buildMessage(0
        , msgParam));
    }

    return rez;
  }

  /** Determines upper/lower case characteristics of identifiers.
  */
  private void setIdentifierCaseInfo() throws SQLException
  {
    DatabaseMetaData dmd = m_dbConn.getMetaData();
    m_isIdLowerCase = dmd.storesLowerCaseIdentifiers();
    m_isIdUpperCase = dmd.storesUpperCaseIdentifiers();
  }

  public boolean isIdUpperCase()
  {
    try{
        // Metadata is queried once. If it fails, the error is swallowed, the set flag stays false
        // so the next call retries, and the current value (false by default) is returned.
        if(!m_isIdCasesSet){
        setIdentifierCaseInfo();
        m_isIdCasesSet = true;
      }
    }catch(Exception e){
    }
    return m_isIdUpperCase;
  }
  
  public boolean isIdLowerCase()
  {
    try{
      if(!m_isIdCasesSet){
        setIdentifierCaseInfo();
        m_isIdCasesSet = true;
      }
    }catch(Exception e){
    }
    return m_isIdLowerCase;
  }
  
  protected dbEnv m_dbEnv;
  protected AgiDBPlatform m_dbms;
  protected int m_sybDriverVersion;
  /**
   * Shared by all connections; maps a JDBC driver class name to its registered Driver instance.
   */
  private static Hashtable lJdbcDriverCache = new Hashtable();
  // To pool or not to pool
  protected boolean m_doNotRelease;
  protected boolean m_enlistedBySS;
  protected boolean m_isIdUpperCase = false;
  protected boolean m_isIdLowerCase = false;
  protected boolean m_isIdCasesSet  = false;
}
