package com.syrorio.jdbc.mss.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The AgOdbc driver interface.
 */
public interface AgOdbcDriverInterface extends Driver
{
   /**
    * Connect to a database with the passed in property list
    * @param URLconnectstring   JDBC URL of the data source
    * @param props     Properties object containing default properties for connection
    *
    */
    public Connection connect(String  URLconnectstring, Properties  props) throws SQLException;

   /**
    * return true to indicate this is JDBC compliant
    * @return true to indicate this is JDBC compliant
    *
    */
    public boolean jdbcCompliant();

   /**
    * return true if the driver accepts the URL
    *
    * @param URL    the URL for the connection
    *
    * @return  true if trusted and URL is known, otherwise false
    *
    */
    public boolean acceptsURL(String  URL) throws SQLException;

   /**
    * Free up a connection handle
    *
    * @param  hdbc   Connection Handle to free
    *
    */
   public void closeConnection(int hdbc) throws SQLException;

   /**
    * Disconnect from a data source
    *
    * @param  hdbc   Connection Handle to disconnect from
    *
    */
   public void disconnect(int hdbc) throws SQLException;

   /**
    * build a DriverPropertyInfo[] array and return it to the connection dialog
    *
    * @param  urlstring   JDBC URL passed in
    * @param  props       Properties passed in from the connection method
    *
    * @return a DriverPropertyInfo[] array of properties from the driver
    */
   public DriverPropertyInfo[] getPropertyInfo(String  urlstring, Properties  props)
      throws SQLException;

   /**
    * return the driver major version
    */
   public int getMajorVersion();

   /**
    *  Allocate a connection.
    *
    *  @throws SQLException
    *
    *  @see com.syrorio.jdbc.mss.odbc.AgOdbc#SQLAllocConnect
    */
   public int allocConnection(int hEnv) throws SQLException;

   /**
    * return the driver minor version
    */
   public int getMinorVersion();

}
