package com.syrorio.jdbc.mss.odbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 *  The AgOdbcResultSet interface.
 *
 */
public interface AgOdbcResultSetInterface extends ResultSet
{

   /**
    *  Return the meta results for the column
    */
   public AgOdbcMetaResults getMetaResults(int colnum);

   /**
    *  Return HSTMT.
    */
   public int getHSTMT();

   /**
    *  Return HDBC.
    */
   public int getHDBC();

   /**
    *  Map the mapped column  to the ODBC specified column
    */
   public int mapColumn(int colnum) ;

   /**
    *  Get the column count
    */
   public int getColumnCount() throws SQLException;

   /**
    *  Get the scale for a column 
    */
   public int getScale(int columnIndex) throws SQLException ;

   /**
    *  Returns the datatype for the column
    */
    public int getColumnType(int columnIndex) throws SQLException;

   /**
    *  Returns the given ODBC column attribute for the column
    */
    public int getColAttribute(int columnIndex, int SQL_ATTR) throws SQLException;

   /**
    *  Add a warning to the list.
    */
    public void setWarning(SQLWarning w) throws SQLException;

}
