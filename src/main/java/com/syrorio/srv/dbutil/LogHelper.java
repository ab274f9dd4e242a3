/*
 * Writes rows to the AgLog table, either a full request record or just a date and a message. Each
 * insert gets its SQL from PvDatabase.generateInsert using a fixed column-name array, a matching
 * array of ? placeholders and the table metadata. It then binds values by position, executes once,
 * and returns true only when exactly one row was inserted. SQL failures go to the connection's
 * notifyError and to handleSQLException, and the statement is closed in finally in every case.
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

public class LogHelper extends TableHelper {
    public String getHelperName() { return this.getClass().getName(); }

    /**
     * JDBC bind placeholder; the value arrays hold one per column, so every column value is
     * supplied later through setXxx calls rather than written into the SQL.
     */
    public static final String  s_BINDVAR           = "?";

    // AgentLog definitions
    public static final String  s_AGLOG_TABLE       = "AgLog";

    // Log Table columns
    public static final String  s_LOGID             = "LMsgID";
    public static final String  s_LOGDATE           = "LDate";
    public static final String  s_LOGUSER           = "LUser";
    public static final String  s_LOGTZONE          = "LTimeZone";
    public static final String  s_LOGHOST           = "LHost";
    public static final String  s_LOGIPADDR         = "LIPAddress";
    public static final String  s_LOGREQUEST        = "LRequest";
    public static final String  s_LOGURL            = "LURL";
    public static final String  s_LOGVERSION        = "LVersion";
    public static final String  s_LOGSTATUS         = "LReplyStatus";
    public static final String  s_LOGBYTES          = "LBytes";
    public static final String  s_LOGMSG            = "LMsg";

    // Timestamp strings are truncated to whole seconds (yyyy-mm-dd hh:mm:ss).

    private static final int  s_LOGDATELEN    = 19;


    ///////////////////////////////////////////////////////////////////////////////////

    private static String[] g_insertColNames = {
       s_LOGDATE,
       s_LOGUSER,
       s_LOGTZONE,
       s_LOGHOST,
       s_LOGIPADDR,
       s_LOGREQUEST,
       s_LOGURL,
       s_LOGVERSION,
       s_LOGSTATUS,
       s_LOGBYTES,
       s_LOGMSG
    };

    /**
     * Must match g_insertColNames in length and order, since bind index n in the full insert sets
     * the column at array position n-1: LDate is 1, LTimeZone is 3, LMsg is 11.
     */
    private static String[] g_insertColValues = {
       s_BINDVAR,
       s_BINDVAR,
       s_BINDVAR,
       s_BINDVAR,
       s_BINDVAR,
       s_BINDVAR,
       s_BINDVAR,
       s_BINDVAR,
       s_BINDVAR,
       s_BINDVAR,
       s_BINDVAR
    };

    public static boolean insert( AgConnection dbConn,
                                  Timestamp timestamp,
                                  String user,
                                  int timezone,
                                  String host,
                                  String ipAddr,
                                  String request,
                                  String url,
                                  String version,
                                  int httpStatus,
                                  int bytes,
                                  String msg,
                                  AgMetaData tableMeta )
                throws SQLException,IOException,DBNotSupportedException,
                       InstantiationException,IllegalAccessException,
                       MalformedMetaDataException {


        PreparedStatement dbstmt   = null;
        boolean           doAbort = false;
        int               status = 0;

        try {

            // The SQL is regenerated on each call from the shared static arrays and the supplied
            // metadata.
            String insertSQL = PvDatabase.generateInsert(
                    dbConn, g_insertColNames, g_insertColValues, tableMeta);

            dbstmt = dbConn.prepareStatement(insertSQL);

            String dateString = timestamp.toString();
            int dateLen = dateString.length();

            if (dateLen > LogHelper.s_LOGDATELEN) {

                // Drops fractional seconds, keeping the 19-char date-time prefix; shorter strings
                // are left unchanged.
                dateString = dateString.substring(0,LogHelper.s_LOGDATELEN);

            }

            dbstmt.setString(1, dateString);
                // The nullable strings user, host, version and msg are bound with setNull and
                // VARCHAR when absent, so the column receives SQL NULL.
                if ( null != user )
                    dbstmt.setString(2, user);
                else
                    dbstmt.setNull(2, Types.VARCHAR );

            // Timezone, HTTP status and byte count are primitives, so they are always bound as
            // integers and never as NULL.
            dbstmt.setInt(3, timezone );

                if ( null != host )
                    dbstmt.setString(4, host);
                else
                    dbstmt.setNull(4, Types.VARCHAR );

            // ipAddr, request and url go straight to setString with no null branch.
            dbstmt.setString(5, ipAddr);
            dbstmt.setString(6, request);
            dbstmt.setString(7, url);

                if ( null != version )
                    dbstmt.setString(8, version);
                else
                    dbstmt.setNull(8, Types.VARCHAR );

            dbstmt.setInt(9, httpStatus);
            dbstmt.setInt(10, bytes);

                if (null != msg)
                    dbstmt.setString(11, msg );
                else
                    dbstmt.setNull(11, Types.VARCHAR );
            // The returned row count is kept for the result; a caught failure leaves it at 0.
            status = dbstmt.executeUpdate();
        }
        catch (SQLException x) {
                    // The connection is told of the failure first; handleSQLException then gets
                    // the method name and timestamp as context.
                    if ( null != dbConn )
                        dbConn.notifyError(x);
                    handleSQLException(
                            new StringBuffer().append("LogHelper::insert (").append(
                               timestamp).append(")").toString(),x);
        }
        finally {
            if ( null != dbstmt )
                dbstmt.close();
        }
        // True only when exactly one row was inserted; if the catch path returns normally, status
        // is 0 and the result is false.
        return (1 == status);
    }

    ///////////////////////////////////////////////////////////////////////////////////

    private static String[] g_insertColNames2 = {
           s_LOGDATE,
           s_LOGMSG
    };

    /**
     * Two-column variant: bind 1 is LDate and bind 2 is LMsg, and every other AgLog column is left
     * out of the INSERT.
     */
    private static String[] g_insertColValues2 = {
           s_BINDVAR,
           s_BINDVAR
    };

    /**
     * Short form for plain messages; msg is bound with setString directly, without the null branch
     * the full insert uses.
     */
    public static boolean insert( AgConnection dbConn, Timestamp timestamp, String msg,
                                  AgMetaData tableMeta )
                throws SQLException,IOException,DBNotSupportedException,
                       InstantiationException,IllegalAccessException,
                       MalformedMetaDataException {


        PreparedStatement dbstmt   = null;
        boolean           doAbort = false;
        int status = 0;
        try {

            String insertSQL = PvDatabase.generateInsert(dbConn, g_insertColNames2, g_insertColValues2, tableMeta);
            dbstmt = dbConn.prepareStatement(insertSQL);
            String dateString = timestamp.toString();
            int dateLen = dateString.length();

            if (dateLen > LogHelper.s_LOGDATELEN)
            {
                // Same truncation as the full insert: whatever follows the 19-char date-time is
                // cut.
                dateString = dateString.substring(0,LogHelper.s_LOGDATELEN);
            }

            dbstmt.setString(1, dateString); // LocalTime string
            dbstmt.setString(2, msg);

            status = dbstmt.executeUpdate();
        }

        catch (SQLException x)
        {
                    if ( null != dbConn )
                        dbConn.notifyError(x);
                    handleSQLException(
                            new StringBuffer().append("LogHelper::insert (").append(
                                   timestamp).append(")").toString(),x);
        }
        finally
        {
            if ( null != dbstmt )
                dbstmt.close();
        }

        // As above, true only for exactly one inserted row.
        return (1 == status);
    }
}
