/*
 * Reads and writes the rows of the AgInfo table, one per named database, holding its UUID,
 * description, connection settings, encrypted user and password, pool limits, default object and a
 * serialized schema, plus the ReadAccess and WriteAccess columns. The SQL is built once as static
 * strings, and each reader or writer binds or reads columns by position in the exact order those
 * strings list them. The user and password are joined and encrypted into the single UP column.
 * Most writers first register the same credentials with DBRegistry and, in insert, remove that
 * registration again if the row cannot be written. Schemas go out through MetaDataStreamer and
 * come back through MetaDataParser, with SchemaSize recording the byte count that decides whether
 * a stored blob is parsed.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.rtsutil.DBMisc;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Every method except getHelperName is static and works on the AgConnection passed in;
 * handleSQLException and xTrace are inherited, not defined here. Only convertRC4ToAES commits, so
 * the other methods leave transaction control to the caller.
 */
public class InfoHelper extends TableHelper {
    /**
     * The name of this TableHelper
     */
    public String getHelperName() {
        // Uses the runtime class, so an instance of a subclass reports the subclass name rather
        // than InfoHelper.
        return this.getClass().getName();
    }

    //
    // SQL Column Names
    //
    public static final String s_ColName = "Name";
    public static final String s_ColDataDB = "DataDB";	// DB containing the DBSchema
    public static final String s_ColUUID = "UUID";
    public static final String s_ColDescription = "Description";
    public static final String s_ColUP = "UP"; 			// UP is username/password, encoded
    public static final String s_ColJdbcURL = "JdbcURL";
    public static final String s_ColJdbcURLAttr = "JdbcURLAttributes";
    public static final String s_ColJdbcDriver = "JdbcDriver";	//LDS support
    public static final String s_ColDBDriver = "DBDriver";		//LDS support
    public static final String s_ColDateCreated = "DateCreated";
    public static final String s_ColDateModified = "DateModified";
    public static final String s_ColDefaultObject = "DefaultObject";
    public static final String s_ColMinConns = "MinConns";
    public static final String s_ColMaxConns = "MaxConns";
    public static final String s_ColDBSchema = "DBSchema";
    public static final String s_ColSchemaSize = "SchemaSize";
    public static final String s_ColSchemaVer = "SchemaVersion";

    //
    // Not a real col name since not present in AgInfo table, but are used as Hashtable key
    //
    public static final String s_ColUser = "DBUser";
    public static final String s_ColPasswd = "Passwd";
    public static final String s_AGINFO_TABLE = "AgInfo";

    /**
     * Order matters: s_QUERY_SYSDBENV selects these columns in this order, and getSysDBEnvInfo
     * stores result column i under element i-1, so the first entry must stay Name, which it also
     * keeps as the database name.
     */
    public static Object[]  g_dbEnvInfoColumns = new Object[] {
        s_ColName,
        s_ColJdbcURL,
        s_ColJdbcURLAttr,
        s_ColJdbcDriver,
        s_ColDBDriver,
        s_ColUP };

    //
    // Misc constants
    //
    private static int size64K = 64 * 1024;

    /**
     * Rounds val up to the next multiple of interval strictly above it, then caps the result at
     * size64K. With interval 4096, val 5000 gives 9096/4096 = 2, times 4096 = 8192; an exact 4096
     * also gives 8192, one spare block; 70000 would give 73728 and is capped to 65536. The result
     * is the buffer length handed to AgByteBuffer when a schema blob is read.
     */
    private static final int roundUp(int val, int interval)
    {
        return Math.min((val+interval)/interval*interval, size64K);
    }

    public static final Integer g_DefaultRootSID = new Integer( 1);

    //
    // SQL Query Statements
    //
    private static final String s_QUERY_WEBBASE_EXIST ="SELECT " + s_ColName + " FROM " + s_AGINFO_TABLE + " WHERE " + s_ColName + "=?";
    /**
     * Joins user and password before encryption. decodeUP splits at the first occurrence, so the
     * user name must not contain it, while a password may: user a and password b:::c encode as
     * a:::b:::c and decode back to a and b:::c.
     */
    private static final String s_upSeparator = ":::";

    /**
     * Fifteen columns that lookup and noSchemaLookup read with an incrementing index, starting at
     * UUID; Name is left out because the caller already supplies it, and reordering this list
     * means reordering those getters.
     */
    private static final String s_SHORT_COL_LIST =
        s_ColUUID+", "+s_ColDescription+", "+s_ColDataDB+", "+s_ColUP+", "+
            s_ColJdbcURL+", "+s_ColJdbcURLAttr+", "+s_ColJdbcDriver+", "+s_ColDBDriver+", "+
            s_ColDateCreated+", "+s_ColDateModified+", "+s_ColDefaultObject+", "+s_ColMinConns+", "+s_ColMaxConns+", "+
            s_ColSchemaVer+", "+s_ColSchemaSize;

    /**
     * Adds DBSchema as the sixteenth column, read as a binary stream right after SchemaSize;
     * noSchemaLookup uses the _2 form below so the blob is never fetched.
     */
    private static final String s_GET_AGINFO_BY_NAME = "SELECT " + s_SHORT_COL_LIST + ", " + s_ColDBSchema + " FROM " + s_AGINFO_TABLE + " WHERE " + s_ColName + "=?";
    private static final String s_GET_AGINFO_BY_NAME_2 = "SELECT " + s_SHORT_COL_LIST +
            " FROM " + s_AGINFO_TABLE + " WHERE " + s_ColName + "=?";
    //
    // Support for AgSYS
    //
    private static final String s_GET_AGSYSINFO_BY_NAME =
        "SELECT " + s_ColName + ", " + s_ColUUID + ", " + s_ColDescription + ", " + s_ColUP + ", " +
            s_ColJdbcURL + ", " + s_ColJdbcURLAttr + ", " + s_ColJdbcDriver + ", " + s_ColDBDriver + ", " +
            s_ColDateCreated + ", " + s_ColDateModified + ", " + s_ColDefaultObject + ", " + s_ColMinConns + ", " + s_ColMaxConns + ", " +
            s_ColSchemaVer + ", " + s_ColSchemaSize + ", " + s_ColDBSchema +
            " FROM " + s_AGINFO_TABLE + " WHERE " + s_ColDataDB + "=?";

    /**
     * Seventeen placeholders, bound in this order by both insert variants, which pass the same
     * timestamp to DateCreated and DateModified.
     */
    private static final String s_INSERT_INFO = "INSERT INTO " + s_AGINFO_TABLE + " (Name, DataDB, " +
            s_ColUUID + ", " + s_ColDescription + ", " + s_ColUP + ", " +
            s_ColJdbcURL + ", " + s_ColJdbcURLAttr + ", " + s_ColJdbcDriver + ", " + s_ColDBDriver + ", " +
            s_ColDateCreated + ", " + s_ColDateModified + ", " + s_ColDefaultObject + ", " + s_ColMinConns + ", " + s_ColMaxConns + ", " +
            s_ColSchemaVer + ", " + s_ColSchemaSize + ", " + s_ColDBSchema +
            ")  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Twelve placeholders, eleven SET values then Name. UUID, DateCreated, MinConns, MaxConns and
     * SchemaVersion are not in the SET list, so updateInfo keeps their stored values.
     */
    private static final String s_UPDATE_INFO = "UPDATE " + s_AGINFO_TABLE + " SET " +
            s_ColDataDB + "=?, " + s_ColDescription + "=?, " + s_ColUP + "=?, " + s_ColJdbcURL + "=?, " + s_ColJdbcURLAttr + "=?, " + s_ColJdbcDriver + "=?, " + s_ColDBDriver + "=?, " +
            s_ColDateModified  + "=?, " + s_ColDefaultObject + "=?, " +	 s_ColSchemaSize  + "=?, " + s_ColDBSchema + "=? " +
            " WHERE " + s_ColName + "=?";

    /**
     * Changes only the credential and connection columns plus DateModified; the eight-argument
     * updateInfo binds it, with Name as the seventh value.
     */
    private static final String s_UPDATE_DBENV_INFO = "UPDATE " + s_AGINFO_TABLE + " SET " +
            s_ColUP + "=?, " + s_ColJdbcURL + "=?, " + s_ColJdbcURLAttr + "=?, " + s_ColJdbcDriver + "=?, " + s_ColDBDriver + "=?, " +
            s_ColDateModified  + "=? " +
            " WHERE " + s_ColName + "=?";

    /**
     * UP comes first and Name second; convertRC4ToAES reads both by those positions, using this
     * form for one entry and the unfiltered s_GET_UP below for the whole table.
     */
    private static final String s_GET_UP_DB = "SELECT "+s_ColUP+" ,"+s_ColName+" FROM "+s_AGINFO_TABLE+" WHERE "+s_ColName+"=?";
    private static final String s_GET_UP = "SELECT "+s_ColUP+" ,"+s_ColName+" FROM "+s_AGINFO_TABLE;
    private static final String s_UPDATE_UP_DB = "UPDATE " + s_AGINFO_TABLE + " SET " + s_ColUP + "=? WHERE " +s_ColName + "=?";

    /**
     * MinConns and MaxConns are written as given, with DateModified set to the current time by
     * updateMinMax.
     */
    private static final String s_UPDATE_MIN_MAX = "UPDATE " + s_AGINFO_TABLE + " SET " +
            s_ColMinConns + "=?, " + s_ColMaxConns + "=?, " + s_ColDateModified  + "=? " +
            " WHERE " + s_ColName + "=?";

    /**
     * Feeds getNames; DataDB may be NULL and is replaced there by a marker.
     */
    private static final String s_QUERY_NAMES = "SELECT " + s_ColName + ", " + s_ColDataDB + " FROM " + s_AGINFO_TABLE;

    /**
     * SchemaSize comes before the blob so getSchema can test it before parsing.
     */
    private static final String s_QUERY_DBSCHEMA = "SELECT " + s_ColSchemaSize + ", " + s_ColDBSchema +
            " FROM " + s_AGINFO_TABLE + " WHERE " + s_ColName + "=?";
    /**
     * Placeholders are bound by index 1 to 4 in updateSchema, so the SET order and the WHERE
     * position must stay as written.
     */
    private static final String s_UPDATE_DBSCHEMA = "UPDATE " + s_AGINFO_TABLE + " SET " +
            s_ColDateModified  + "=?, " +	s_ColSchemaSize  + "=?, " + s_ColDBSchema + "=? " + " WHERE " + s_ColName + "=?";

    private static final String s_UPDATE_WEBBASE_INFO_DEF_OBJ =
        "UPDATE " + s_AGINFO_TABLE + " SET " + s_ColDefaultObject + "=?" + " WHERE " + s_ColName + "=?";

    private static final String s_DELETE_WEBBASE_INFO = "DELETE FROM " + s_AGINFO_TABLE + " WHERE " + s_ColName + "=?";

    // Webbase Security
    private static final String s_QUERY_WEBBASE_SECURITY = "SELECT " + "ReadAccess,WriteAccess" + " from " + s_AGINFO_TABLE + " WHERE " + s_ColName + " = ?";

    /**
     * Opening of an UPDATE whose SET list buildAccessRightsUpdate assembles from the two fragments
     * below before appending s_UPDATE_WEBBASE_ACCESS_WHERE.
     */
    private static final String s_UPDATE_WEBBASE_ACCESS_RIGHTS =
        "UPDATE " + s_AGINFO_TABLE + "  SET ";

    private static final String s_WEBBASE_READ_ACCESS =	"ReadAccess = ?";
    private static final String s_WEBBASE_WRITE_ACCESS = "WriteAccess = ?";
    private static final String s_UPDATE_WEBBASE_ACCESS_WHERE =
        " WHERE " + s_ColName + "=?";

    /**
     * Returns true when an AgInfo row with Name equal to ID exists. The inner finally closes the
     * result set and statement on every path, including the early true return.
     */
    public static boolean checkContentExist(AgConnection dbConn, String ID) throws SQLException {
        PreparedStatement dbStmt = null;
        ResultSet rs = null;

        try {
            dbStmt =  dbConn.prepareStatement(s_QUERY_WEBBASE_EXIST);
            try {
                dbStmt.setString(1, ID);
                rs = dbStmt.executeQuery();
                if (rs.next())
                    return true;
            } finally {
                if (rs != null)
                    rs.close();
                if (dbStmt != null)
                    dbStmt.close();
            }
        } catch (SQLException x) {
            // handleSQLException is inherited; if it returns instead of throwing, control falls
            // through and the method reports false.
            if (dbConn != null)
                dbConn.notifyError(x);
            handleSQLException("InfoHelper::checkContentExist (" + ID + ")", x);
        }
        return false;
    }

    // returns a string array of size 2:
    // element[0] == username
    // element[1] == password
    public static String[] decodeUP(String s) {
        // A null input returns null rather than an array; getSysDBEnvInfo relies on that to leave
        // the user and password entries out.
        String[] up = null;
        if (null != s) {
            String ds = DBRegistry.decrypt(s);
            // A null from DBRegistry.decrypt means the stored value cannot be read with the
            // current cipher; this unchecked exception is what convertRC4ToAES catches to decide
            // that conversion is needed.
            if (null == ds)
                throw new IllegalStateException("Cannot decode User/Pass");

            // The decrypted text must contain the separator: with none, indexOf gives -1 and
            // substring(0, -1) throws StringIndexOutOfBoundsException.
            int idx = ds.indexOf(s_upSeparator);
            up = new String[2];
            up[0] = ds.substring(0, idx);
            up[1] = ds.substring(idx + s_upSeparator.length());
        }
        return up;
    }

    /**
     * Same split as decodeUP, but the text goes through DBRegistry.decryptRC4; convertRC4ToAES is
     * its only caller here.
     */
    private static String [] decodeUPRC4(String s) {
        String[] up = null;
        if (null != s) {
            String ds = DBRegistry.decryptRC4(s);
            int idx = ds.indexOf(s_upSeparator);
            up = new String[2];
            up[0] = ds.substring(0, idx);
            up[1] = ds.substring(idx + s_upSeparator.length());
        }
        return up;
    }

    /**
     * Inverse of decodeUP: user, separator and password are joined and passed to
     * DBRegistry.encrypt. A null user or password is joined as the text null, since Java string
     * concatenation converts null that way.
     */
    public static String encodeUP(String user, String pwd) {
        String up = user + s_upSeparator + pwd;
        String s = DBRegistry.encrypt(up);
        return s;

    }

    /**
     * Returns null when no row has this Name. Otherwise it reads the fifteen short-list columns
     * plus the schema blob in select order and builds a full AgInfo, decoding UP into user and
     * password.
     */
    public static AgInfo lookup(AgConnection dbConn, String dbname) throws SQLException, IOException  {
        AgInfo info = null;
        ResultSet rs = null;

        PreparedStatement dbStmt = dbConn.prepareStatement(s_GET_AGINFO_BY_NAME);
        try {
            dbStmt.setString(1, dbname);
            rs = dbStmt.executeQuery();
            if (rs.next()) {
                AgMetaData schema = null;
                int col = 1;
                String uuidStr = rs.getString(col++);
                String desc = rs.getString(col++);
                String dataDB = rs.getString(col++);
                String upStr = rs.getString(col++);
                // wasNull applies to the most recent getter, so this check must stay directly
                // after reading UP.
                if (rs.wasNull()) {
                    upStr = null;
                }
                String jdbcURL = rs.getString(col++);
                String jdbcAttr = rs.getString(col++);
                String ldsKey = rs.getString(col++);
                String dbDriver = rs.getString(col++);
                Timestamp created = rs.getTimestamp(col++);
                Timestamp modified = rs.getTimestamp(col++);
                int defObj = rs.getInt(col++);
                int minConns = rs.getInt(col++);
                int maxConns = rs.getInt(col++);
                String schemaVer = rs.getString(col++);
                int schemaSize = rs.getInt(col++);
                InputStream in = rs.getBinaryStream(col++);
                // The blob is parsed only when the column is non-NULL and SchemaSize is positive;
                // in every other case schema stays null. Again wasNull refers to getBinaryStream,
                // so the order of these two lines is fixed.
                if (!rs.wasNull() && schemaSize > 0) {
                    int bufLen = roundUp(schemaSize, 4096);
                    AgByteBuffer bytebuf = new AgByteBuffer(in, bufLen);
                    ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);
                    schema = MetaDataParser.fromStreamNE(bin);
                }
                // The stream is closed whether or not it was parsed, before the row is turned into
                // an AgInfo.
                if (in != null)
                    in.close();
                com.syrorio.rt.util.UUID uuid = null;
                // Any exception from parsing the stored UUID text is rewrapped as an IOException
                // that keeps only its message.
                try {
                    uuid = com.syrorio.rt.util.UUID.generateUUIDFromString(uuidStr);
                } catch (Exception x) {
                    throw new IOException(x.getMessage());
                }

                // A NULL UP gives a two-element array of nulls, so the AgInfo gets null user and
                // password instead of failing on up[0].
                String [] up = null;
                if (null != upStr) {
                    up = decodeUP(upStr);
                } else
                    up = new String[2];
                info = new AgInfo(dbname, uuid, desc, dataDB, jdbcURL, jdbcAttr, ldsKey, dbDriver, created, modified,
                        defObj, minConns, maxConns, schemaVer, schemaSize, schema, up[0], up[1]);
            }
        } finally {
            if (rs != null)
                rs.close();
            rs = null;
            dbStmt.close();
        }
        return info;
    }

    /**
     * Same row read as lookup but without the schema blob. The returned AgInfo carries the stored
     * SchemaSize together with a null schema, so callers cannot infer from the size that a schema
     * is loaded.
     */
    public static AgInfo noSchemaLookup(AgConnection dbConn, String dbname) throws SQLException, IOException  {
        AgInfo info = null;
        ResultSet rs = null;

        PreparedStatement dbStmt = dbConn.prepareStatement(s_GET_AGINFO_BY_NAME_2);
        try {
            dbStmt.setString(1, dbname);
            rs = dbStmt.executeQuery();
            if (rs.next()) {
                int col = 1;
                String uuidStr = rs.getString(col++);
                String desc = rs.getString(col++);
                String dataDB = rs.getString(col++);
                String upStr = rs.getString(col++);
                String jdbcURL = rs.getString(col++);
                String jdbcAttr = rs.getString(col++);
                String ldsKey = rs.getString(col++);
                String dbDriver = rs.getString(col++);
                Timestamp created = rs.getTimestamp(col++);
                Timestamp modified = rs.getTimestamp(col++);
                int defObj = rs.getInt(col++);
                int minConns = rs.getInt(col++);
                int maxConns = rs.getInt(col++);
                String schemaVer = rs.getString(col++);
                int schemaSize = rs.getInt(col++);
                com.syrorio.rt.util.UUID uuid = null;
                try {
                    uuid = com.syrorio.rt.util.UUID.generateUUIDFromString(uuidStr);
                } catch (Exception x) {
                    throw new IOException(x.getMessage());
                }
                String [] up = null;
                if (null != upStr) {
                    up = decodeUP(upStr);
                } else
                    up = new String[2];
                info = new AgInfo(dbname, uuid, desc, dataDB, jdbcURL, jdbcAttr, ldsKey, dbDriver, created, modified,
                        defObj, minConns, maxConns, schemaVer, schemaSize, /*empty schema */ null, up[0], up[1]);
            }
        } finally {
            if (null != rs)
                rs.close();
            dbStmt.close();
        }
        return info;
    }

    //
    // Support for AgSYS
    //
    public static AgInfo lookupAgSysInfo(AgConnection dbConn, String dataDB) throws SQLException, IOException  {
        AgInfo info = null;
        ResultSet rs = null;

        PreparedStatement dbStmt = dbConn.prepareStatement(s_GET_AGSYSINFO_BY_NAME);
        try {
            dbStmt.setString(1, dataDB);
            rs = dbStmt.executeQuery();
            if (rs.next()) {
                AgMetaData schema = null;
                int col = 1;
                String dbname = rs.getString(col++);
                String uuidStr = rs.getString(col++);
                String desc = rs.getString(col++);
                String upStr = rs.getString(col++);
                String jdbcURL = rs.getString(col++);
                String jdbcAttr = rs.getString(col++);
                String ldsKey = rs.getString(col++);
                String dbDriver = rs.getString(col++);
                Timestamp created = rs.getTimestamp(col++);
                Timestamp modified = rs.getTimestamp(col++);
                int defObj = rs.getInt(col++);
                int minConns = rs.getInt(col++);
                int maxConns = rs.getInt(col++);
                String schemaVer = rs.getString(col++);
                int schemaSize = rs.getInt(col++);
                InputStream in = rs.getBinaryStream(col++);
                if (!rs.wasNull() && schemaSize > 0) {
                    int bufLen = roundUp(schemaSize, 4096);
                    AgByteBuffer bytebuf = new AgByteBuffer(in, bufLen);
                    ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);
                    schema = MetaDataParser.fromStreamNE(bin);
                }
                if (in != null)
                    in.close();
                com.syrorio.rt.util.UUID uuid = null;
                try {
                    uuid = com.syrorio.rt.util.UUID.generateUUIDFromString(uuidStr);
                } catch (Exception x) {
                    throw new IOException(x.getMessage());
                }

                String [] up = null;
                if (null != upStr) {
                    up = decodeUP(upStr);
                } else
                    up = new String[2];
                info = new AgInfo(dbname, uuid, desc, dataDB, jdbcURL, jdbcAttr, ldsKey, dbDriver, created, modified,
                        defObj, minConns, maxConns, schemaVer, schemaSize, schema, up[0], up[1]);
            }
        } finally {
            if (rs != null)
                rs.close();
            rs = null;
            dbStmt.close();
        }
        return info;
    }

    /**
     * Creates one AgInfo row from separate values. Credentials are registered in DBRegistry before
     * the row is written, and the registration is undone if writing fails with an SQL or IO error.
     */
    public static boolean insert(AgConnection dbConn, String dbname, String dataDB, com.syrorio.rt.util.UUID uuid, String desc, String jdbcURL, String jdbcURLAttr,
                                 String ldsKey, String dbDriver, Timestamp dateCreated, int defaultObject, int minConns, int maxConns, String schemaVersion, AgMetaData dbSchema, String user, String password)
            throws SQLException, IOException  {
        try {
            // A false result from addDBUserPass aborts with false before any SQL runs; an
            // exception from it becomes an IOException with the same message.
            if (!DBRegistry.addDBUserPass(dbname, user, password)) {
                return false;
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        String up = encodeUP(user, password);
        PreparedStatement dbstmt = dbConn.prepareStatement(s_INSERT_INFO);
        try {
            int col = 1;
            dbstmt.setString(col++, dbname);
            dbstmt.setString(col++, dataDB);
            dbstmt.setString(col++, uuid.toString());
            dbstmt.setString(col++, desc);
            dbstmt.setString(col++, up);
            dbstmt.setString(col++, jdbcURL);
            dbstmt.setString(col++, jdbcURLAttr);
            dbstmt.setString(col++, ldsKey);
            dbstmt.setString(col++, dbDriver);
            // A missing creation time is replaced by DBMisc.getTimeStamp(null), and the same value
            // is used for both date columns.
            if (null == dateCreated)
                dateCreated = DBMisc.getTimeStamp(null);
            dbstmt.setTimestamp(col++, dateCreated);
            dbstmt.setTimestamp(col++, dateCreated);
            dbstmt.setInt(col++, defaultObject);
            dbstmt.setInt(col++, minConns);
            dbstmt.setInt(col++, maxConns);
            // A null version is bound with an explicit VARCHAR type, since setNull needs a SQL
            // type.
            if (null == schemaVersion)
                dbstmt.setNull(col++, java.sql.Types.VARCHAR);
            else
                dbstmt.setString(col++, schemaVersion);
            int size = 0;
            // No schema stores size 0 and a NULL blob, which the readers treat as no schema.
            if (null == dbSchema) {
                dbstmt.setInt(col++, size);
                dbstmt.setNull(col++, java.sql.Types.LONGVARBINARY);
            } else {
                // The schema is serialized through MetaDataStreamer; its byte count goes into
                // SchemaSize, and setBinaryStream is given the same length so exactly that many
                // bytes are sent.
                AgByteBuffer bytebuf = MetaDataStreamer.toByteBuffer(dbSchema, null, 0);
                ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);
                size = bin.size();
                dbstmt.setInt(col++, size);
                dbstmt.setBinaryStream(col++, bin, size);
            }
            int rc = dbstmt.executeUpdate();
            // The connection's checkInsertRowCount decides which row count counts as success.
            return dbConn.checkInsertRowCount(rc);
        } catch (SQLException x) {
            if (dbConn != null)
                dbConn.notifyError(x);
            // Both catch blocks remove the registry entry added above, ignore any error from that
            // removal, then rethrow the original exception, so a failed insert leaves no
            // registered credentials behind.
            try { DBRegistry.delDBUserPass(dbname);	} catch (Exception e) {}
            throw x;
        } catch (IOException x) {
            try {DBRegistry.delDBUserPass(dbname); } catch (Exception e) {}
            throw x;
        } finally {
            dbstmt.close();
        }
    }

    /**
     * Delegates with saveToRegistry set to true, so credentials are always registered on this
     * path.
     */
    public static boolean insert(AgConnection dbConn, AgInfo info) throws SQLException, IOException  {
        return insert(dbConn, info, true);
    }

    //
    // Registry param
    //
    public static boolean insert(AgConnection dbConn, AgInfo info, boolean saveToRegistry) throws SQLException, IOException  {
        String dbname = info.getName();
        // With saveToRegistry false the registry is neither written here nor cleaned up in the
        // catch blocks below.
        if (saveToRegistry) {
            try {
                if (!DBRegistry.addDBUserPass(dbname, info.getUser(), info.getPassword())) {
                    return false;
                }
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
        String up = encodeUP(info.getUser(), info.getPassword());
        PreparedStatement dbstmt = dbConn.prepareStatement(s_INSERT_INFO);
        try {
            int col = 1;
            dbstmt.setString(col++, dbname);
            dbstmt.setString(col++, info.getDataDB());
            dbstmt.setString(col++, info.getUUID().toString());
            dbstmt.setString(col++, info.getDescription());
            dbstmt.setString(col++, up);
            dbstmt.setString(col++, info.getJdbcURL());
            dbstmt.setString(col++, info.getJdbcURLAttributes());
            dbstmt.setString(col++, info.getLogicalDataSourceKey());
            dbstmt.setString(col++, info.getDBDriver());
            Timestamp dateCreated = info.getDateCreated();
            if (null == dateCreated)
                dateCreated = DBMisc.getTimeStamp(null);
            dbstmt.setTimestamp(col++, dateCreated);
            dbstmt.setTimestamp(col++, dateCreated);
            dbstmt.setInt(col++, info.getDefaultObject());
            dbstmt.setInt(col++, info.getMinConns());
            dbstmt.setInt(col++, info.getMaxConns());
            String schemaVer = info.getSchemaVersion();
            if (null == schemaVer)
                dbstmt.setNull(col++, java.sql.Types.VARCHAR);
            else
                dbstmt.setString(col++, schemaVer);
            int size = 0;
            AgMetaData dbSchema = info.getDBSchema();
            if (null == dbSchema) {
                dbstmt.setInt(col++, size);
                dbstmt.setNull(col++, java.sql.Types.LONGVARBINARY);
            } else {
                AgByteBuffer bytebuf = MetaDataStreamer.toByteBuffer(dbSchema, null, 0);
                ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);
                size = bin.size();
                dbstmt.setInt(col++, size);
                dbstmt.setBinaryStream(col++, bin, size);
            }
            // The caller's AgInfo receives the serialized size before the statement runs, so it is
            // set even when the insert later fails.
            info.setSchemaSize(size);
            int rc = dbstmt.executeUpdate();
            return dbConn.checkInsertRowCount(rc);
        } catch (SQLException x) {
            if (dbConn != null)
                dbConn.notifyError(x);
            if (saveToRegistry) {
                try { DBRegistry.delDBUserPass(dbname);	} catch (Exception e) {}
            }
            throw x;
        } catch (IOException x) {
            if (saveToRegistry) {
                try {DBRegistry.delDBUserPass(dbname); } catch (Exception e) {}
            }
            throw x;
        } finally {
            dbstmt.close();
        }
    }

    public static boolean updateInfo(AgConnection dbConn, AgInfo info)
            throws SQLException, IOException {
        // Passes the fields of info to the twelve-argument form, which in turn registers
        // credentials with saveToRegistry true.
        return updateInfo(dbConn,
                info.getName(),
                info.getDataDB(),
                info.getDescription(),
                info.getJdbcURL(),
                info.getJdbcURLAttributes(),
                info.getLogicalDataSourceKey(),
                info.getDBDriver(),
                info.getDefaultObject(),
                info.getDBSchema(),
                info.getUser(),
                info.getPassword());
    }

    //
    // Registry param
    //
    public static boolean updateInfo(AgConnection dbConn, AgInfo info, boolean saveToRegistry)
            throws SQLException, IOException {
        // Same field mapping as the two-argument form, with the registry step controlled by
        // saveToRegistry.
        return updateInfo(dbConn,
                info.getName(),
                info.getDataDB(),
                info.getDescription(),
                info.getJdbcURL(),
                info.getJdbcURLAttributes(),
                info.getLogicalDataSourceKey(),
                info.getDBDriver(),
                info.getDefaultObject(),
                info.getDBSchema(),
                info.getUser(),
                info.getPassword(),
                saveToRegistry);
    }

    public static boolean updateInfo(AgConnection dbConn, String dbname, String dataDB, String desc, String jdbcURL, String jdbcURLAttr, String ldsKey,
                                     String dbDriver, int defaultObject, AgMetaData dbSchema, String user, String password)
            throws SQLException, IOException  {
        // Forwards with saveToRegistry true.
        return updateInfo(dbConn, dbname, dataDB, desc, jdbcURL, jdbcURLAttr, ldsKey, dbDriver,
                defaultObject, dbSchema, user, password,true);
    }

    //
    // Registry param
    //
    public static boolean updateInfo(AgConnection dbConn, String dbname, String dataDB, String desc, String jdbcURL,
                                     String jdbcURLAttr, String ldsKey, String dbDriver, int defaultObject, AgMetaData dbSchema, String user, String password,
                                     boolean saveToRegistry)
            throws SQLException, IOException  {

        try {
            // With saveToRegistry true, a false from addDBUserPass returns false before the table
            // is touched, and any exception from it becomes IOException.
            if (saveToRegistry) {
                if (!DBRegistry.addDBUserPass(dbname, user, password)) {
                    return false;
                }
            }

        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        // encrypt user/pass for storage in database
        String upStr = encodeUP(user, password);

        PreparedStatement dbstmt = dbConn.prepareStatement(s_UPDATE_INFO);
        try {
            // Values are bound in s_UPDATE_INFO order, with dbname last for the WHERE clause.
            int col = 1;
            dbstmt.setString(col++, dataDB);
            dbstmt.setString(col++, desc);
            dbstmt.setString(col++, upStr);
            dbstmt.setString(col++, jdbcURL);
            dbstmt.setString(col++, jdbcURLAttr);
            dbstmt.setString(col++, ldsKey);
            dbstmt.setString(col++, dbDriver);
            Timestamp dateModified = DBMisc.getTimeStamp(null);
            dbstmt.setTimestamp(col++, dateModified);
            dbstmt.setInt(col++, defaultObject);
            int size = 0;
            // Passing a null schema writes size 0 and a NULL blob, clearing any stored schema
            // instead of keeping it.
            if (null == dbSchema) {
                dbstmt.setInt(col++, size);
                dbstmt.setNull(col++, java.sql.Types.LONGVARBINARY);
            } else {
                AgByteBuffer bytebuf = MetaDataStreamer.toByteBuffer(dbSchema, null, 0);
                ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);
                size = bin.size();
                dbstmt.setInt(col++, size);
                dbstmt.setBinaryStream(col++, bin, size);
            }
            dbstmt.setString(col++, dbname);
            int rc = dbstmt.executeUpdate();
            // The connection's checkUpdateRowCount turns the affected row count into the boolean
            // result; a name with no row affects zero rows.
            return dbConn.checkUpdateRowCount(rc);
        } finally {
            dbstmt.close();
        }
    }

    /**
     * Updates only the credentials and connection settings of one entry and always registers the
     * credentials with DBRegistry first; a false registration returns false with no SQL run.
     */
    public static boolean updateInfo(AgConnection dbConn, String dbname, String jdbcURL, String jdbcURLAttr, String ldsKey, String dbDriver, String user, String password) throws SQLException, IOException  {

        try {
            if (!DBRegistry.addDBUserPass(dbname, user, password)) {
                return false;
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        // encrypt user/pass for storage in database
        String upStr = encodeUP(user, password);

        PreparedStatement dbstmt = dbConn.prepareStatement(s_UPDATE_DBENV_INFO);
        try {
            int col = 1;
            dbstmt.setString(col++, upStr);
            dbstmt.setString(col++, jdbcURL);
            dbstmt.setString(col++, jdbcURLAttr);
            dbstmt.setString(col++, ldsKey);
            dbstmt.setString(col++, dbDriver);
            Timestamp dateModified = DBMisc.getTimeStamp(null);
            dbstmt.setTimestamp(col++, dateModified);

            dbstmt.setString(col++, dbname);
            int rc = dbstmt.executeUpdate();
            return dbConn.checkUpdateRowCount(rc);
        } finally {
            dbstmt.close();
        }
    }

    /**
     * Re-encodes every UP value in the table from the RC4 form into the form encodeUP produces,
     * but only when the entry named dbname cannot already be decoded to user and pass. Reads,
     * rewrites and, without auto-commit, commits happen in that order.
     */
    public static void convertRC4ToAES(AgConnection dbConn, String dbname, String user, String pass) throws SQLException {
        ResultSet rs = null;
        PreparedStatement dbStmt = null;
        try {
            dbStmt = dbConn.prepareStatement(s_GET_UP_DB);
            dbStmt.setString(1, dbname);

            rs = dbStmt.executeQuery();
            // No row for dbname, or a NULL UP, ends the method with nothing changed.
            if (rs.next()) {
                String upStr = rs.getString(1);
                if (null == upStr)
                    return;
                String nameStr = rs.getString(2);
                try {
                    // A decoding failure is swallowed here, so it also leads on to the conversion
                    // below; only a decoded pair equal to user and pass, compared ignoring case,
                    // stops it.
                    String[] up = null;
                    up = decodeUP(upStr);
                    // already readable with the current cipher, nothing to convert
                    if (user.equalsIgnoreCase(up[0]) && pass.equalsIgnoreCase(up[1]))
                        return;
                } catch (Exception e) {

                }

            } else
                return;
        }
        finally {
            if (rs != null)
                rs.close();
            dbStmt.close();
        }

        // All rows are collected before any is rewritten, so the reading statement and its result
        // set are closed before the first UPDATE runs. Every row is converted, not only dbname.
        Map map = new HashMap();
        try {
            dbStmt = dbConn.prepareStatement(s_GET_UP);

            rs = dbStmt.executeQuery();
            while(rs.next()) {
                String upStr = rs.getString(1);
                String nameStr = rs.getString(2);
                String newUpStr = null;
                // A NULL UP is kept in the map with a null value and later passed to setString as
                // null; rows with a NULL Name are skipped because they cannot be addressed by the
                // UPDATE.
                if (null != upStr) {
                    String[] up = null;
                    up = decodeUPRC4(upStr);
                    newUpStr = encodeUP(up[0], up[1]);
                }
                if (nameStr != null) {
                    map.put(nameStr, newUpStr);
                }
            }
        }
        finally {
            if (rs != null)
                rs.close();
            dbStmt.close();
        }

        Iterator itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            String nameStr = (String)entry.getKey();
            String newUpStr = (String)entry.getValue();
            // Each entry gets its own statement, closed in finally; an exception ends the loop
            // with earlier rows already updated and not committed by this method.
            try {
                dbStmt = dbConn.prepareStatement(s_UPDATE_UP_DB);
                dbStmt.setString(1, newUpStr);
                dbStmt.setString(2, nameStr);

                dbStmt.executeUpdate();
            }
            finally {
                dbStmt.close();
            }
        }

        // Commits only when the connection is not in auto-commit mode, where each update would
        // already be committed.
        if (!dbConn.getAutoCommit())
            dbConn.commit();
    }

    /**
     * Sets the pool limits of one entry exactly as given and stamps DateModified; the result comes
     * from checkUpdateRowCount.
     */
    public static boolean updateMinMax(AgConnection dbConn, String dbname, int min, int max) throws SQLException, IOException  {

        PreparedStatement dbstmt = dbConn.prepareStatement(s_UPDATE_MIN_MAX);
        try {
            dbstmt.setInt(1, min);
            dbstmt.setInt(2, max);
            Timestamp dateModified = DBMisc.getTimeStamp(null);
            dbstmt.setTimestamp(3, dateModified);
            dbstmt.setString(4, dbname);
            int rc = dbstmt.executeUpdate();
            return dbConn.checkUpdateRowCount(rc);
        } finally {
            dbstmt.close();
        }
    }

    /**
     * Maps each Name to its DataDB. An SQL error is reported to the connection and passed to
     * handleSQLException; if that returns, the entries collected so far are returned.
     */
    public static Hashtable getNames(AgConnection dbConn) throws SQLException {
        PreparedStatement dbStmt = null;
        ResultSet rs = null;
        Hashtable ht = new Hashtable();
        try {
            dbStmt =  dbConn.prepareStatement(s_QUERY_NAMES);
            rs = dbStmt.executeQuery();
            while (rs.next()) {
                String name = rs.getString(1);
                String dataDB = rs.getString(2);
                // Hashtable rejects null values, so a NULL DataDB is stored as the marker **
                // instead.
                if (rs.wasNull())
                    dataDB = "**";
                ht.put(name, dataDB);
            }
        } catch (SQLException x) {
            if (dbConn != null)
                dbConn.notifyError(x);
            handleSQLException("InfoHelper::getNames()", x);
        } finally {
            if (rs != null)
                rs.close();
            if (dbStmt != null)
                dbStmt.close();
        }
        return ht;
    }

    /**
     * Returns the parsed schema of one entry, or null when the row is missing, the blob is NULL or
     * SchemaSize is not positive.
     */
    public static AgMetaData getSchema(AgConnection dbConn, String dbname) throws SQLException, IOException  {
        AgMetaData schema = null;
        ResultSet rs = null;

        PreparedStatement dbStmt = dbConn.prepareStatement(s_QUERY_DBSCHEMA);
        try {
            dbStmt.setString(1, dbname);
            rs = dbStmt.executeQuery();

            if (rs.next()) {
                int size = rs.getInt(1);
                InputStream in = rs.getBinaryStream(2);
                if (!rs.wasNull() && size > 0) {
                    // Same buffer sizing as lookup: a SchemaSize of 5000 gives a buffer length of
                    // 8192.
                    int bufLen = roundUp(size, 4096);
                    AgByteBuffer bytebuf = new AgByteBuffer(in, bufLen);
                    ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);
                    schema = MetaDataParser.fromStreamNE(bin);
                }
                if (in != null)
                    in.close();
            }
        } finally {
            if (rs != null)
                rs.close();
            rs = null;
            dbStmt.close();
        }
        return schema;
    }

    /**
     * Writes an already serialized schema; a null stream stores size 0 and a NULL blob. The size
     * bound to SchemaSize is the one passed to setBinaryStream, so both always agree.
     */
    public static boolean updateSchema(AgConnection dbConn, String dbname, ByteBufferInputStream bin) throws SQLException, IOException  {
        PreparedStatement dbstmt = dbConn.prepareStatement(s_UPDATE_DBSCHEMA);
        try {
            Timestamp dateModified = DBMisc.getTimeStamp(null);
            dbstmt.setTimestamp(1, dateModified);
            int size = 0;

            if (null == bin) {
                dbstmt.setInt(2, size);
                dbstmt.setNull(3, java.sql.Types.LONGVARBINARY);
            } else {
                size = bin.size();
                dbstmt.setInt(2, size);
                dbstmt.setBinaryStream(3, bin, size);
            }
            dbstmt.setString(4, dbname);
            int rc = dbstmt.executeUpdate();
            return dbConn.checkUpdateRowCount(rc);
        } finally {
            dbstmt.close();
        }
    }

    public static boolean updateSchema(AgConnection dbConn, String dbname, AgMetaData dbSchema) throws SQLException, IOException  {
        // Serializes first, then routes to SybInfoHelper.updateSchema when the connection's
        // useSybHelpers is true, otherwise to the stream overload above.
        ByteBufferInputStream bin = MetaDataStreamer.toByteBufferInputStream(dbSchema, null, 0);
        if (!dbConn.useSybHelpers())
            return updateSchema(dbConn, dbname, bin);
        else
            return SybInfoHelper.updateSchema(dbConn, dbname, bin);
    }

    //
    // Unique methods
    //
    public static boolean updateDefaultObjectSID(AgConnection dbConn, int defaultSID, String dbname) throws SQLException {
        // Sets only DefaultObject for the named entry; DateModified is left unchanged.
        PreparedStatement dbstmt = dbConn.prepareStatement(s_UPDATE_WEBBASE_INFO_DEF_OBJ);
        try {
            dbstmt.setInt(1, defaultSID);
            dbstmt.setString(2, dbname);
            int rc = dbstmt.executeUpdate();
            return dbConn.checkUpdateRowCount(rc);
        } finally {
            dbstmt.close();
        }
    }

    public static boolean deleteInfoEntry(AgConnection dbConn, String dbname) throws SQLException, IOException  {
        // Delegates with removeFromRegistry true.
        return deleteInfoEntry(dbConn, dbname, true);
    }

    public static boolean deleteInfoEntry(AgConnection dbConn, String dbname, boolean removeFromRegistry) throws SQLException, IOException  {

        PreparedStatement dbstmt = dbConn.prepareStatement(s_DELETE_WEBBASE_INFO);
        try {
            dbstmt.setString(1, dbname);
            int rc = dbstmt.executeUpdate();
            boolean status = dbConn.checkDeleteRowCount(rc);
            // Credentials are removed from DBRegistry only when checkDeleteRowCount accepts the
            // delete and removal was requested; errors from the removal are ignored and do not
            // change the result.
            if (status && removeFromRegistry) {
                try {
                    DBRegistry.delDBUserPass(dbname);
                } catch (Exception e) {}
            }
            return status;
        } finally {
            dbstmt.close();
        }
    }

    /**
     * Returns the access rights of the named entry, or null when the row is missing or neither ID
     * is above zero.
     */
    public static WebbaseInfoAccessRights getWebbaseSecurity(AgConnection dbConn,
                                                             String name) throws SQLException, IOException {

        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        WebbaseInfoAccessRights war = null;
        int ra = 0;
        int wa = 0;

        try {
            dbstmt = dbConn.prepareStatement(s_QUERY_WEBBASE_SECURITY);
            try {
                dbstmt.setString(1, name);
                rs = dbstmt.executeQuery();
                if (rs.next()) {
                    ra = rs.getInt(1);
                    wa = rs.getInt(2);
                    // A row whose IDs are both zero or below leaves this block and reaches the
                    // final return null.
                    if ( ra > 0 || wa > 0) {
                        war = new WebbaseInfoAccessRights(dbConn, ra, wa);
                        return war;
                    }
                }
                else
                    return null;
            } finally {
                if (rs != null)
                    rs.close();
                dbstmt.close();
            }
        } catch (SQLException x) {
            // Failures are reported to the connection and passed to handleSQLException; if that
            // returns, the method returns null.
            if (dbConn != null)
                dbConn.notifyError(x);
            if (rs != null)
                rs.close();
            if (dbstmt != null)
                dbstmt.close();
            handleSQLException("InfoHelper::getWebbaseSecurity (" + name + ")", x);
        } catch (Exception e) {
            // Any other exception, including one raised while building WebbaseInfoAccessRights, is
            // printed and rewrapped as IOException.
            System.out.println("getWebbaseSecurity - Exception: "+e.getMessage());
            throw new IOException(e.getMessage());
        }
        return null;
    }

    /**
     * Builds and binds an UPDATE whose SET list names only the columns to change. A positive value
     * sets that column to the value; -1 sets it to 0; 0 leaves it out. For read 5 and write 0 the
     * text is UPDATE AgInfo SET ReadAccess = ? WHERE Name=? with 5 and name bound.
     */
    private static PreparedStatement buildAccessRightsUpdate(AgConnection dbConn, int read, int write, String name) throws SQLException {
        PreparedStatement dbstmt = null;

        StringBuffer updbuf = new StringBuffer().append(s_UPDATE_WEBBASE_ACCESS_RIGHTS);

        // The positive case is built first; a comma is added only when both values are positive,
        // so the order of the two fragments is ReadAccess then WriteAccess.
        if (read > 0) {
            updbuf.append(s_WEBBASE_READ_ACCESS);
        }
        if (write > 0) {
            if (read > 0)
                updbuf.append(",").append(s_WEBBASE_WRITE_ACCESS);
            else
                updbuf.append(s_WEBBASE_WRITE_ACCESS);
        }
        // -1 resets the corresponding access right to 0
        if (read == -1) {
            updbuf.append(s_WEBBASE_READ_ACCESS);
        }

        if (write == -1) {
            if (read == -1)
                updbuf.append(",").append(s_WEBBASE_WRITE_ACCESS);
            else
                updbuf.append(s_WEBBASE_WRITE_ACCESS);
        }

        updbuf.append(s_UPDATE_WEBBASE_ACCESS_WHERE);

        String updstmt = updbuf.toString();
        dbstmt = dbConn.prepareStatement(updstmt);

        // Parameter indexes depend on how many SET fragments were added: two values put the name
        // at index 3, one value puts it at index 2.
        if (read > 0 && write > 0) {
            dbstmt.setInt(1, read);
            dbstmt.setInt(2, write);
            dbstmt.setString(3, name);
        } else if (read > 0) {
            dbstmt.setInt(1, read);
            dbstmt.setString(2, name);
        } else if (write > 0) {
            dbstmt.setInt(1, write);
            dbstmt.setString(2, name);
        }

        // Reset values bind 0 instead of -1, with the same index layout: read -1 and write -1 bind
        // 0, 0 and name.
        if (read == -1 || write == -1) {
            if (read == -1 && write == -1) {
                dbstmt.setInt(1, 0);
                dbstmt.setInt(2, 0);
                dbstmt.setString(3, name);
            } else if ( read == -1 ) {
                dbstmt.setInt(1, 0);
                dbstmt.setString(2, name);
            } else if (write == -1) {
                dbstmt.setInt(1, 0);
                dbstmt.setString(2, name);
            }
        }


        return dbstmt;
    }

    /**
     * Stores the rights through WebbaseInfoAccessRights, then writes their read and write IDs into
     * this entry's ReadAccess and WriteAccess columns.
     */
    public static boolean insertWebbaseSecurity(AgConnection dbConn,
                                                String name,
                                                WebbaseInfoAccessRights war) throws SQLException, IOException, AgoException  {

        int rc = -1;
        try {
            // A false result from the rights store is only printed; the AgInfo columns are still
            // updated.
            if (!WebbaseInfoAccessRights.insertWebbaseSecurity(dbConn, war)) {
                System.out.println("InfoHelper::insertWebbaseSecurity failed in WebbaseInfoAccessRights ");
            }

            PreparedStatement dbstmt = buildAccessRightsUpdate(dbConn, war.getReadAccessID(), war.getWriteAccessID(), name );

            try {
                rc = dbstmt.executeUpdate();
            } finally {
                dbstmt.close();
            }
        } catch (SQLException x) {
            if (dbConn != null)
                dbConn.notifyError(x);
            handleSQLException("InfoHelper::insertWebbaseSecurity (" + name + ")", x);
        } catch (IOException ioX) {
            xTrace("** IOException in insertWebbase (" + name + ") : " + ioX.getMessage());
            throw ioX;
        }
        // When an SQLException was passed to handleSQLException and it returned, rc is still -1
        // and checkUpdateRowCount receives that value.
        return dbConn.checkUpdateRowCount(rc);
    }

    /**
     * All work is done by WebbaseInfoAccessRights.updateWebbaseSecurity; name appears only in
     * messages. Exceptions other than SQL and IO errors are printed and yield false.
     */
    public static boolean updateWebbaseSecurity(AgConnection dbConn,
                                                String name,
                                                WebbaseInfoAccessRights war,
                                                String type) throws SQLException, IOException, AgoException  {

        try {
            if (!WebbaseInfoAccessRights.updateWebbaseSecurity(dbConn, war, type)) {
                System.out.println("InfoHelper::updateWebbaseSecurity failed ");
                return false;
            }
            return true;

        } catch (SQLException x) {
            if (dbConn != null)
                dbConn.notifyError(x);
            System.out.println("InfoHelper::updateWebbaseSecurity com.syrorio.srv.sql Exception: "+x.getMessage());
            handleSQLException("InfoHelper::UpdateWebbaseSecurity (" + name + ")", x);
        } catch (IOException ioX) {
            System.out.println("InfoHelper::updateWebbaseSecurity IO Exception: "+ioX.getMessage());
            xTrace("** IOException in insertWebbase (" + name + ") : " + ioX.getMessage());
            throw ioX;
        } catch (Exception e) {
            System.out.println("InfoHelper::updateWebbaseSecurity Exception: "+e.getMessage());
        }
        return false;
    }

    /**
     * Removes one access right from the rights store, then resets the matching column of the named
     * entry to 0.
     */
    public static boolean deleteWebbaseSecurity(AgConnection dbConn, String name, WebbaseInfoAccessRights war, String type)
            throws SQLException, AgoException {
        int rc = -1;
        PreparedStatement dbstmt = null;

        try {

            // Only the exact, case-sensitive strings Read and Write select a column, so callers
            // must pass one of them.
            if ("Read".equals(type)) {

                if ( !WebbaseInfoAccessRights.deleteWebbaseSecurity(dbConn, war.getReadAccessID() ))
                    ;
                // Read -1 with write 0 builds SET ReadAccess = ? bound to 0, leaving WriteAccess
                // untouched.
                dbstmt = buildAccessRightsUpdate(dbConn, -1, 0, name );
            } else if ( "Write".equals(type) ) {
                if ( !WebbaseInfoAccessRights.deleteWebbaseSecurity(dbConn, war.getWriteAccessID() ))
                    ;
                dbstmt = buildAccessRightsUpdate(dbConn, 0, -1, name );
            }

            try {
                rc = dbstmt.executeUpdate();
            } finally {
                dbstmt.close();
            }

        } catch (SQLException x) {
            if (dbConn != null)
                dbConn.notifyError(x);
            handleSQLException("ContentHelper::deleteWebbaseSecurity (" + name + ")", x);
        }
        return dbConn.checkUpdateRowCount(rc);
    }

    /**
     * Built during class initialization from g_dbEnvInfoColumns, so it must stay after that field
     * in the source, because static initializers run in textual order.
     */
    static final String s_QUERY_SYSDBENV =
        "SELECT " + InfoHelper.g_dbEnvInfoColumns[0] +
            ", " + InfoHelper.g_dbEnvInfoColumns[1] +
            ", " + InfoHelper.g_dbEnvInfoColumns[2] +
            ", " + InfoHelper.g_dbEnvInfoColumns[3] +
            ", " + InfoHelper.g_dbEnvInfoColumns[4] +
            ", " + InfoHelper.g_dbEnvInfoColumns[5] +
            " FROM " + InfoHelper.s_AGINFO_TABLE +
            " WHERE " + InfoHelper.s_ColDataDB + "=?";

    //
    // returns a Hashtable of column name and
    // corresponding column value
    //

    public static Hashtable getSysDBEnvInfo(AgConnection dbConn, String dataDB)
            throws SQLException, MalformedDBEnvException
    {
        // Returns null when no row has this DataDB; otherwise only the first matching row is read,
        // one column per entry of g_dbEnvInfoColumns.
        Hashtable ht = new Hashtable();
        PreparedStatement dbStmt = null;
        ResultSet rs = null;
        String dbname = null;
        dbStmt = dbConn.prepareStatement(InfoHelper.s_QUERY_SYSDBENV);
        try {
            dbStmt.setString(1, dataDB);
            rs = dbStmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            for (int i=1; i <= g_dbEnvInfoColumns.length; i++) {
                String str = rs.getString(i);
                if (1==i)
                    dbname = str;
                // An empty string is treated like NULL and left out of the table, since Hashtable
                // cannot store null values.
                if (!rs.wasNull() && str.equals(""))
                    str = null;
                if (null != str)
                    ht.put(g_dbEnvInfoColumns[i-1], str);
            }
        } finally {
            if (rs != null)
                rs.close();
            if (dbStmt != null)
                dbStmt.close();
        }
        // The encoded UP entry is replaced by decoded DBUser and Passwd entries. A NULL or
        // empty UP leaves both entries out.
        String upStr = (String)ht.remove(InfoHelper.s_ColUP);
        // decodeUP returns null for a missing UP, and its IllegalStateException on a value that
        // cannot be decrypted propagates to the caller unchecked.
        String[] up = InfoHelper.decodeUP(upStr);
        if (up != null) {
            ht.put(InfoHelper.s_ColUser, up[0]);
            ht.put(InfoHelper.s_ColPasswd, up[1]);
        }
        return ht;
    }
}
