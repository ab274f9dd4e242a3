/*
 * Writes and removes rows of the AgErrorLog table through prepared statements on an AgConnection.
 * The short insert forwards to the full one with null user and host. The full insert gets its SQL
 * from PvDatabase.generateInsert using the table metadata, binds date, user, host and message in
 * that order, and reports success only when exactly one row changed. delete removes a row by its
 * message id the same way. Both methods pass SQL failures to the connection and to
 * handleSQLException, then close the statement.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class ErrorLogHelper extends TableHelper {
    public String getHelperName() { return this.getClass().getName(); }

    // AgentErrorLog definitions
    public static final String  s_AGERRORLOG_TABLE  = "AgErrorLog";

    // Column definitions
    public static final String  s_ERRLOGID         = "ELMsgID";
    public static final String  s_ERRLOGDATE       = "ELDate";
    public static final String  s_ERRLOGUSER       = "ELUser";
    public static final String  s_ERRLOGHOST       = "ELHost";
    public static final String  s_ERRLOGMSG        = "ELMsg";

    // Timestamp strings are truncated to whole seconds (yyyy-mm-dd hh:mm:ss).
    private static final int    s_LOGDATELEN       = 19;

    private static final String s_INSERT_LOG       = "INSERT INTO AgErrorLog ( ELDate, ELUser, ELHost, ELMsg ) VALUES (?, ?, ?, ?)";
    private static final String s_DELETE_LOG_ID    = "DELETE FROM AgErrorLog WHERE ELMsgID=?";

    public static boolean insert( AgConnection dbConn,
                                  Timestamp timestamp,
                                  String msg,
                              AgMetaData    tableMeta )
                throws SQLException,IOException,DBNotSupportedException,
                       InstantiationException,IllegalAccessException,
                       MalformedMetaDataException {
        // Passing null for user and host makes the full insert bind SQL NULL to those two columns.
        return insert(dbConn, timestamp, null, null, msg, tableMeta );
    }

    public static boolean insert( AgConnection dbConn,
                                  Timestamp timestamp,
                                  String user,
                                  String host,
                                  String msg,
                              AgMetaData    tableMeta )
                throws SQLException,IOException,DBNotSupportedException,
                       InstantiationException,IllegalAccessException,
                       MalformedMetaDataException {


        PreparedStatement dbstmt   = null;
        boolean doAbort = false;
        int status = 0;

        try {
            // Insert statement for the AgErrorLog table.
            // The date field and message field must be supplied.
            String[] colNames  = { s_ERRLOGDATE,
                                   s_ERRLOGUSER,  // nullable
                                   s_ERRLOGHOST,  // nullable
                                   s_ERRLOGMSG
                                 };
            // Each placeholder lines up with the column at the same index, so bind positions 1 to
            // 4 are date, user, host and message; reordering colNames means renumbering the setXxx
            // calls below.
            String[] colValues = { "?", "?", "?", "?" };

            String insertSQL = PvDatabase.generateInsert(dbConn, colNames, colValues, tableMeta);
            dbstmt = dbConn.prepareStatement(insertSQL);
            String dateString = timestamp.toString();
            int dateLen = dateString.length();

            if (dateLen > ErrorLogHelper.s_LOGDATELEN)
            {
            // Strings of 19 chars or fewer are kept as is; only the part past the 19th char is
            // removed.
            dateString = dateString.substring(0,ErrorLogHelper.s_LOGDATELEN);
            }

            dbstmt.setString(1, dateString); // LocalTime string

            // User and host may be null.

            if ( null == user )
                dbstmt.setNull(2, Types.VARCHAR ); // Null OK
            else
                dbstmt.setString(2, user); // Null OK

            // As with user above, a missing host is bound with setNull and an explicit VARCHAR
            // type instead of passing null to setString.
            if ( null == host )
                dbstmt.setNull(3, Types.VARCHAR);  // Null OK

            else
                dbstmt.setString(3, host); // Null OK

            // Truncate the message to 254 characters.

            if (msg.length() > 254)
            {
                // A 300-char message is stored as its first 254 chars, and shorter ones pass
                // unchanged; msg must be non-null here because its length is read.
                msg = msg.substring(0,254);
            }

            dbstmt.setString(4, msg);
            // executeUpdate returns the affected row count, which decides the boolean result
            // below.
            status = dbstmt.executeUpdate();
        }
        catch (SQLException x) {
                // The connection is told of the failure first; handleSQLException then receives a
                // context string made of the method name and the timestamp.
                if ( null != dbConn )
                    dbConn.notifyError(x);
                handleSQLException(
                    new StringBuffer().append("ErrorLogHelper::insert(").append(
                                                      timestamp).append(")").toString(),x);
        }
        finally {
            // Closing in finally releases the statement whether the insert succeeded, failed or
            // threw.
            if ( null != dbstmt )
                dbstmt.close();
        }
        // True only for exactly one inserted row; if the catch path completes without throwing,
        // status is still 0 and the result is false.
        return (1 == status);
    }

    public static boolean delete( AgConnection dbConn,
                                  int logID )
                throws SQLException  {
        PreparedStatement dbstmt = null;
        String sql = "DELETE FROM AgErrorLog WHERE ELMsgID=?";
        int status = 0;

        try {
        	// logID fills the only placeholder, the ELMsgID match in the WHERE clause.
        	dbstmt = dbConn.prepareStatement( sql );
	        dbstmt.setInt( 1, logID);
            status = dbstmt.executeUpdate();
        }
        catch (SQLException x) {
                if ( null != dbConn )
                    dbConn.notifyError(x);
                handleSQLException(
                        new StringBuffer().append("ErrorLogHelper::deleteLog(").append(
                                                          logID).append(")").toString(),x);
        }
        finally {
            if ( null != dbstmt )
                dbstmt.close();
        }

        // False when no row had that id, since status is then 0, and also after a handled SQL
        // failure.
        return (1 == status);
    }
}
