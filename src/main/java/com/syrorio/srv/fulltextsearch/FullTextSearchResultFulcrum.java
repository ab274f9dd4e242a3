/*
 * Result over a JDBC ResultSet that also owns its statement and connection, and releases all three
 * in close through FullTextFulcrum.
 */
package com.syrorio.srv.fulltextsearch;

import com.syrorio.srv.sql.AgConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class FullTextSearchResultFulcrum extends FullTextSearchResult
{
   private AgConnection conn  = null;
   private Statement stmt  = null;
   private ResultSet result   = null;
   private String firstval = null;


   FullTextSearchResultFulcrum(FullTextSearch owner, AgConnection conn, Statement stmt, ResultSet result)
   {
      this.owner = owner;
      this.conn   = conn;
      this.stmt   = stmt;
      this.result = result;
      firstval    = null;
   }

   public synchronized  boolean    next() throws SQLException
   {
      boolean  retval   = false;
      if (result != null)
         try
         {
            // skip rows whose first column is null
            do
               if (true != (retval=result.next()))
               break;
               else
               firstval = result.getString(1);

            while (firstval == null);
         }
         catch (SQLException e)  {throw e;}
      return   retval;
   }

   public   String   getString(int colIdx) throws SQLException
   {
      // Column 1 is served from the cache filled by next, so it is not read a second time from the
      // ResultSet.
      String   ret   = (colIdx == 1) ? firstval : result.getString(colIdx);
      return   ret;
   }

   /**
    * Closes the result, the statement and the connection in that order and nulls each one, so a
    * second close does nothing.
    */
   public synchronized  void   close()
   {
      if (result != null)
         try
         {
            result.close();
         }
         catch (Exception e) {}
      result   = null;
      if (stmt != null)
      { FullTextFulcrum.stmtEND(stmt); stmt=null; }
      if (conn != null)
      { FullTextFulcrum.tranEND(conn); conn=null; }
   }
}
