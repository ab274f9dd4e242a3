/*
 * Abstract base for database tools that hold one AgConnection. Either reset overload must run
 * before close or getDBHandle is used: one builds the connection from a dbEnv through
 * AgConnectionFactory, the other adopts an existing one. Subclasses supply init.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.sql.SQLException;

public abstract class AgDBBase {
  protected AgConnection m_db;
  
  protected static void dp(String s) {
    System.out.println(s);
  }
  
  protected static void printX(String hdr, Exception x) {
    dp("** " + hdr + " ** Exception : " +
       x.getClass().getName() + " : " +
       x.getMessage());
  }  

  public void reset(dbEnv env, boolean verbose)
    throws
    DBNotSupportedException,
    InstantiationException,
    IllegalAccessException,
    MalformedDBEnvException,
    JDBCDriverNotFound,
    SQLException {
    m_db = AgConnectionFactory.create(env, verbose);
  }
  
  // if someone already has factory up and running
  // and just wants use - no need to create another
  // factory object via create above
  public void reset(AgConnection dbConn) {
    m_db = dbConn;    
  }
    
  public void close()
    throws SQLException {
    // Dereferences m_db, so reset must have been called first.
    m_db.close();
  }
  
  public AgConnection getDBHandle() {
    return m_db;
  }    
  
  public abstract void init();
}
