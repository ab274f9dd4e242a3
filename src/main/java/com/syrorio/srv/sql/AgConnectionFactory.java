/*
 * Builds AgConnection subclasses by reflection. The class is named by the environment's DB driver
 * setting, or a default when that is null. One variant lets the instance open its own connection
 * through init(env, jdbc2flag). The other wraps an existing pooled JDBC connection and runs
 * post-connection setup only the first time that pooled connection is used.
 */
package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiJdbcConnMgr;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.srv.api.AgiPooledConnection;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;

import java.sql.Connection;
import java.sql.SQLException;

public class AgConnectionFactory
{
  protected static final void dp(String msg)
  {
    System.out.println("ACF: " + msg);
  }

  private static String s_DEFAULT_DBDRIVER = "com.syrorio.srv.sql.db";

  public static AgConnection create(dbEnv env, boolean jdbc2flag)
    throws DBNotSupportedException,
           InstantiationException,
           IllegalAccessException,
           MalformedDBEnvException,
           JDBCDriverNotFound, SQLException
    {
      String dbDriver = env.getDBDriver();
      // The class must have a public no-argument constructor and extend AgConnection, or
      // newInstance or the cast fails.
      String classname = (null == dbDriver) ? s_DEFAULT_DBDRIVER : dbDriver;
      Class theClass = null;
      try {
        theClass = Class.forName(classname);
      } catch (ClassNotFoundException x) {
        throw new DBNotSupportedException("Could not find database driver " + classname);
      }
      AgConnection dbConn = (AgConnection)theClass.newInstance();
      dbConn.init(env, jdbc2flag);
      return dbConn;
    }

  /**
   * pooledConn must not be null, since its initialized flag is read after init.
   */
  public static AgConnection create(dbEnv env, Connection dbConn,
                                    AgiJdbcConnMgr connMgr, AgiPooledConnection pooledConn, long vendorData)
    throws DBNotSupportedException,
           InstantiationException,
           IllegalAccessException,
           MalformedDBEnvException,
           JDBCDriverNotFound, SQLException
    {
      String dbDriver = env.getDBDriver();
      String classname = (null == dbDriver) ? s_DEFAULT_DBDRIVER : dbDriver;
      Class theClass = null;
      try {
        theClass = Class.forName(classname);
      } catch (ClassNotFoundException x) {
        throw new DBNotSupportedException("Could not find database driver " + classname);
      }
      AgConnection dbConn2 = (AgConnection)theClass.newInstance();
      dbConn2.init(env, dbConn, connMgr, pooledConn, vendorData);
      // Later wraps of the same pooled connection skip dbPostConnectionInit, because
      // setInitialized marks it as done.
      if (!(pooledConn.isInitialized()))
      {
        dbConn2.dbPostConnectionInit();  // initialize a new database connection once
        pooledConn.setInitialized();
      }
      return dbConn2;
    }
}
