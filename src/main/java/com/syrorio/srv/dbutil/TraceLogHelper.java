package com.syrorio.srv.dbutil;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class provides support behavior for the Trace Log table.
 * 
 *
 */
public class TraceLogHelper extends TableHelper
{
  // --Class Constants --

  /** Name of table
   *  AgTraceLog
   */
  public static final String s_AGTRACELOG_TABLE = "AgTraceLog";

  /** Column*/
  public static final String s_TRACELOGID  = "TLMsgID";
  public static final String s_TRACELOGMSG  = "TLMessage";
  
  private static final String s_INSERT_LOG =  "INSERT INTO " + s_AGTRACELOG_TABLE + 
                                              " ( " + s_TRACELOGMSG + 
                                              " ) VALUES (?)";

  private static final String s_DELETE_LOG_ID  = "DELETE FROM " + s_AGTRACELOG_TABLE +
                                                 " WHERE " + s_TRACELOGID + "=?";
   
  /**
   * Uses the runtime class, so a subclass reports its own name rather than this class's.
   */
  public String getHelperName() { return this.getClass().getName(); }
  

  /**
   * This method inserts a trace log record
   * 
   * @param dbConn (AgConnection)
   * @param  msg  The message string description (String)
   * @param  tableMeta  The table metadata used to build the insert statement (AgMetaData)
   * @throws SQLException
   * @throws IOException
   * @throws DBNotSupportedException
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws MalformedMetaDataException
   * @return Returns true if insert succeeds, otherwise false.
   */
  public static boolean insert( AgConnection dbConn, String msg, AgMetaData tableMeta ) 
    throws SQLException, IOException, DBNotSupportedException,
    InstantiationException, IllegalAccessException, MalformedMetaDataException
  {
  	PreparedStatement dbstmt = null;
    int status = 0;
    
    try
    {
      String[] colNames  = {s_TRACELOGMSG};
      String[] colValues = {"?"};
      // The value slot is the literal placeholder "?", so the message is bound as a parameter
      // below rather than placed in the SQL text.
      String insertSQL   = PvDatabase.generateInsert( dbConn, colNames, colValues, tableMeta );
      dbstmt = dbConn.prepareStatement( insertSQL );

      //  Support message descriptions up to 254 characters
      if (msg.length() > 254) { msg = msg.substring(0, 254); }

	    // Binds the message after it has been cut to 254 characters; a null msg fails earlier at
	    // length() with NullPointerException, which the catch below does not handle.
	    dbstmt.setString( 1, msg );
  
	    status = dbstmt.executeUpdate();
    }
    catch( SQLException x ) { 
    	if (dbConn != null) { dbConn.notifyError(x); }
    	// If handleSQLException returns instead of throwing, status is still 0 and the method
    	// returns false.
    	handleSQLException( "TraceLogHelper::insert(...)", x ); 
    }
    finally
    {
      // Runs on success and failure alike, so the prepared statement is always released.
      if( null != dbstmt ) { dbstmt.close(); }
    }
    
    // True only when exactly one row was inserted.
    return (1 == status);
  }
  
  /**
   * This method deletes a trace log using the specified log id
   * 
   * @param dbConn (AgConnection)
   * @param  logID  The unique identifier of the log entry to be deleted (integer)
   * @throws SQLException
   * @return Returns true if delete succeeds, otherwise false.
   */
  public static boolean delete( AgConnection dbConn, int logID )
  throws SQLException
  {
  	PreparedStatement dbstmt = null;
    int status = 0;
    
    try
    {
  	  dbstmt = dbConn.prepareStatement(s_DELETE_LOG_ID);

	    dbstmt.setInt( 1, logID );
	    // Zero rows, such as an ID already deleted, leaves status 0 and returns false.
	    status = dbstmt.executeUpdate();
    }
    catch( SQLException x ) { 
    	if (dbConn != null) { dbConn.notifyError(x); }
    	handleSQLException( "TraceLogHelper::deleteLog(" + logID + ")", x ); 
    }
    finally
    {
      if( null != dbstmt ) { dbstmt.close(); }
    }    
    return (1 == status);
  }

}
