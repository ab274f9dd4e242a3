package com.syrorio.srv.dbpool;

import com.syrorio.db.api.AgiJdbcConnMgr;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.rm.AgLogger;
import com.syrorio.srv.sql.AgJdbcConnMgr;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 *
 * This class is an implementation of javax.sql.ConnectionPoolDataSource
 * that serves pooled connections.  
 * 
 */ 
public class AgConnectionPoolDataSource implements ConnectionPoolDataSource {


  /**
   * The <code>PrintWriter</code> used for logging
   */
  private PrintWriter m_logWriter = null;

  // The JDBC Driver class
  private Driver m_driver = null;
  
  // The dbEnv
  private dbEnv m_dbEnv = null;
  
  // The JDBC connection manager
  private AgiJdbcConnMgr m_connMgr = null;
  
  
  /**
   * Constructor.  The dbEnv is used to initialize the datasource properties.  
   * @param dbE The dbEnv that will be used for the underlying db connections.  
   * @param logger The logger used by the DataSource.
   * @exception MalformedDBEnvException Thrown when the dbEnv contains missing
   * or malformed data.
   * @exception SQLException Thrown when the JDBC driver cannot be loaded or
   * does not accept the JDBC URL.
   * @exception IllegalArgumentException Thrown if dbE or logger is null.
   */
  public AgConnectionPoolDataSource(dbEnv dbE, AgLogger logger) 
        throws MalformedDBEnvException, SQLException {
    super();
    
    Enumeration enumDrivers = null;
    
    Driver driver = null;
    
    if (null == dbE || null == logger)
      throw new IllegalArgumentException();
    
    m_dbEnv = dbE;
    
    // Initialize the JDBC connection manager
    m_connMgr = AgJdbcConnMgr.getJdbcConnMgr(m_dbEnv.getLogicalDataSourceKey());

    // Driver lookup runs only when a driver class is named. Otherwise m_driver stays null, the URL
    // is not checked, and createJDBCConnection falls back to DriverManager.
    String drvrClassName = m_dbEnv.getJdbcDriver();
    // Check for an already registered driver and see if it matches what we need
    if (null != drvrClassName) {
      // A driver already registered under exactly this class name is reused instead of creating a
      // second instance.
      enumDrivers = java.sql.DriverManager.getDrivers();
      if (null != enumDrivers)
      while(enumDrivers.hasMoreElements()) {
        driver = (Driver)enumDrivers.nextElement();
        if (driver.getClass().getName().equals(drvrClassName)) {
          m_driver = driver;
          break;
        }
      } // end if name checks out
      
      // We don't have the driver so attempt to load it and instantiate
      if (null == m_driver) {
        Class drvrClass = null;
        Object drvrInst = null;
        
        try {
          // newInstance needs an accessible no-argument constructor. A missing class and a failed
          // instantiation produce different messages.
          drvrClass = Class.forName(drvrClassName);
          drvrInst = drvrClass.newInstance();
        } catch (ClassNotFoundException ex) {
          throw new SQLException(
          DbPoolRsrc.getIC().buildMessage(15,
          drvrClassName, null));
        } catch (Exception ex) {
          throw new SQLException(
          DbPoolRsrc.getIC().buildMessage(16,
          drvrClassName, ex.getMessage()));
        }
        
        // The class can load yet not implement Driver.
        if (!(drvrInst instanceof Driver)) {
          throw new SQLException(
          DbPoolRsrc.getIC().buildMessage(14, 
          drvrClassName, null));
        }
        
        m_driver = (Driver)drvrInst;
      }
      
      logger.log(1, new StringBuffer().append("JDBC driver class ").append(m_driver.getClass().getName()).toString());
      
      String jdbcURL = m_dbEnv.getQualifiedJdbcURL();
      
      logger.log(1, new StringBuffer().append("JDBC URL ").append(jdbcURL).toString());

      // Check that the driver actually accepts this URL
      if (!m_driver.acceptsURL(jdbcURL)) {
        throw new SQLException(
        DbPoolRsrc.getIC().buildMessage(13, 
        drvrClassName, jdbcURL));
      }    
      
    } // end if drvrClassName not null 

  } // end constructor
  
  private Connection createJDBCConnection(String user, String password) 
  throws SQLException {
    // The pre-connect action runs before every physical connect, including attempts that then
    // fail.
    m_connMgr.doPreConnectAction();
    
    Properties p = new Properties();
    // Properties is a Hashtable, so a null user or password throws NullPointerException here.
    p.put("user", user);
    p.put("password", password);
    
    // Add any driver specific properties from the dbEnv
    Properties driverprops = m_dbEnv.getDriverProperties();
    // Driver properties are added after the credentials, so a "user" or "password" entry in them
    // overrides the arguments.
    if (driverprops != null)
      p.putAll(driverprops);
    
    String jdbcURL = m_dbEnv.getQualifiedJdbcURL();
    Connection jdbcConn = null;
    
    try {
      // Without a matched driver, DriverManager picks a driver by URL.
      if (null != m_driver) {
        jdbcConn = m_driver.connect(jdbcURL, p);
      } else {
        jdbcConn = java.sql.DriverManager.getConnection(jdbcURL, p);
      }
    } catch (SQLException sqlEx) {
      // Only text survives: the original exception is not chained. For example, chained messages
      // "a" and "b" are appended as "\nNested exception(s) :\na,\nb".
      String excepMsg = sqlEx.getMessage() + 
        "\nDBName              :" + m_dbEnv.getDBName() +
        "\nLogicalDataSource   :" + m_dbEnv.getLogicalDataSourceKey() + 
        "\nJDBC URL            :" + m_dbEnv.getQualifiedJdbcURL();
      SQLException nextException = sqlEx.getNextException();
      String nestedExceptions = null;
      while (null != nextException) {
        if (null == nestedExceptions) {
          nestedExceptions = nextException.getMessage();

        } else {        
          nestedExceptions = new StringBuffer().append(nestedExceptions).append(",\n").
	   	  append(nextException.getMessage()).toString();
        }
        nextException = nextException.getNextException();
      }   
           
      if (null != nestedExceptions) {
        nestedExceptions = new StringBuffer().append("\nNested exception(s) :\n")
      .append(nestedExceptions).toString();
        excepMsg = new StringBuffer().append(excepMsg).append(nestedExceptions).toString();
      }
      throw new SQLException(excepMsg);
    }

    // A driver returns null from connect when it does not accept the URL. This is reported as an
    // SQLException instead of returning null.
    if (null == jdbcConn) {
      String excepMsg = "Error creating connection\n" +
        "DBName               :" + m_dbEnv.getDBName() +
        "\nLogicalDataSource    :" + m_dbEnv.getLogicalDataSourceKey() + 
        "\nJDBC URL             :" + m_dbEnv.getQualifiedJdbcURL();      

      throw new SQLException(excepMsg);
    }
    
    return jdbcConn;
  } // end createJDBCConnection

  /**
   * Returns a <code>PooledConnection</code> based on the parameters
   * in the dbEnv used to create this DataSource.
   */
  public javax.sql.PooledConnection getPooledConnection() 
  throws java.sql.SQLException {
    // Use the user name and password of the dbEnv
    return this.getPooledConnection(m_dbEnv.getUser(), m_dbEnv.getPasswd()); 
  }
  
  /**
   * Returns a <code>PooledConnection</code> wrapping a new JDBC connection.
   * 
   * @param user Username to use in connection request
   * @param password Password to go with user
   */
  public javax.sql.PooledConnection getPooledConnection(String user, String password) 
  throws java.sql.SQLException {
    AgPooledConnection conn;
    
    // Every call opens a new physical connection. Nothing is cached here.
    Connection jdbcConn = createJDBCConnection(user, password);
    conn = new AgPooledConnection(m_dbEnv, jdbcConn);
    
    return conn;
  }
    
  /**
   * Set the log writer for this data source.
   * @param output The <code>java.io.PrintWriter</code> that output is sent to.
   */
  public void setLogWriter(java.io.PrintWriter output) throws java.sql.SQLException {
    m_logWriter = output;
  }
  
  /**
   * Obtain the log writer for this data source.
   */
  public java.io.PrintWriter getLogWriter() throws java.sql.SQLException {
    return m_logWriter;
  }

  /**
   * This methods is not implemented.  This data source does not limit the time it
   * will wait for a connection to be obtained.
   */
  public void setLoginTimeout(int seconds) throws java.sql.SQLException {
    // Login timeouts are not supported
  }
  
  /**
   * This methods is not implemented.
   */
  public int getLoginTimeout() throws java.sql.SQLException {
    // Zero means no timeout, matching setLoginTimeout ignoring its argument.
    return 0;
  }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }
}
