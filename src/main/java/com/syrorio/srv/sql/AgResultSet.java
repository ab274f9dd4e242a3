/*
 * Wraps a driver ResultSet so that each call is passed straight to it with the same arguments, and
 * its result is returned unchanged. When the driver throws an SQLException, the exception goes
 * first to notifyError on the owning AgUserConnection and is then rethrown as the same object.
 * Only SQLException is caught, so runtime exceptions from the driver pass through without
 * notifyError. The two final fields set in the constructor are the only state, and the wrapper
 * adds no locking of its own. getWrappedResultSet and unwrap both lead to the driver object.
 */
package com.syrorio.srv.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Forwards every ResultSet call to the driver's result set. Any SQLException is reported to the
 * owning connection through notifyError before it reaches the caller.
 */
public class AgResultSet implements ResultSet
{
    /**
     * Never null, because the constructor rejects a null driver result set; for that reason no
     * forwarding method checks it.
     */
    private final ResultSet m_rs;

    /**
     * Protected so that subclasses can reach the connection, which receives every SQLException
     * raised through this wrapper.
     */
    protected final AgUserConnection m_con;

    public AgResultSet(AgUserConnection con, ResultSet rs)
    {
	// Throws IllegalArgumentException when either reference is null, before any field is set, so a
	// half-built wrapper never exists.
	if ((null == con) || (null == rs))
	    throw new IllegalArgumentException();
	m_con = con;
	m_rs = rs;
    }

    /**
     * The driver's own result set, for calls on driver-specific extensions.
     */
    public ResultSet getWrappedResultSet()
    {
	// Returns the same driver object on every call. Calls made on it directly do not go through
	// notifyError.
	return m_rs;
    }

    /**
     * A positive row counts from the first row and a negative one from the end. For example,
     * absolute(-1) moves to the last row, and absolute(0) moves to before the first row.
     */
    public boolean absolute(int row) throws SQLException {
	try {
	    return m_rs.absolute(row);
	} catch (SQLException e) {
	    // The error is reported before the rethrow, so the connection learns of the failure even
	    // if the caller catches the exception and ignores it.
	    m_con.notifyError(e);
	    // The same object is rethrown, which keeps the driver's SQLState, vendor code and chained
	    // exceptions intact for the caller.
	    throw e;
	}
    }

    /**
     * Puts the cursor past the last row. After this, next() returns false and previous() reaches
     * the last row.
     */
    public void afterLast() throws SQLException {
	try {
	    m_rs.afterLast();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Resets the cursor so that the next call to next() lands on the first row again. This needs a
     * scrollable result set.
     */
    public void beforeFirst() throws SQLException {
	try {
	    m_rs.beforeFirst();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Drops the pending updateXXX values on the current row. It has an effect only before
     * updateRow is called.
     */
    public void cancelRowUpdates() throws SQLException {
	try {
	    m_rs.cancelRowUpdates();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * After this call, getWarnings returns null until the driver records a new warning on this
     * result set.
     */
    public void clearWarnings() throws SQLException {
	try {
	    m_rs.clearWarnings();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * If close fails, the failure is still reported and rethrown. Under JDBC, closing a result set
     * that is already closed does nothing.
     */
    public void close() throws SQLException {
	try {
	    m_rs.close();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Deletes the current row from both the result set and the database. The cursor must not be on
     * the insert row.
     */
    public void deleteRow() throws SQLException {
	try {
	    m_rs.deleteRow();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Turns a label into its 1-based column index. When several columns share a label, the first
     * matching column is used.
     */
    public int findColumn(String columnLabel) throws SQLException {
	try {
	    return m_rs.findColumn(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns false when the result set is empty, which leaves no current row.
     */
    public boolean first() throws SQLException {
	try {
	    return m_rs.first();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL yields a null Array, so wasNull is not needed here.
     */
    public Array getArray(String columnLabel) throws SQLException {
	try {
	    return m_rs.getArray(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Column indexes start at 1, so index 0 fails with an SQLException, which is reported like any
     * other.
     */
    public Array getArray(int columnIndex) throws SQLException {
	try {
	    return m_rs.getArray(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The stream reads from the current row. It is valid only until the next getter call or cursor
     * move, so read it fully first.
     */
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
	try {
	    return m_rs.getAsciiStream(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The same one-pass rule applies as in the label form: finish reading the stream before
     * touching another column.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
	try {
	    return m_rs.getAsciiStream(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL gives null, so no wasNull check is needed after this getter.
     */
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
	try {
	    return m_rs.getBigDecimal(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The scale is taken from the column itself, unlike in the two scale overloads below.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
	try {
	    return m_rs.getBigDecimal(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * This scale overload is deprecated in JDBC. A scale of 2 turns a stored 3.14159 into a value
     * with two decimal places, and the driver decides how to round it.
     */
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
	try {
	    return m_rs.getBigDecimal(columnLabel, scale);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The same fixed-scale conversion as the label form, but the column is chosen by its 1-based
     * index.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
	try {
	    return m_rs.getBigDecimal(columnIndex, scale);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Gives the column's raw bytes as a stream. The stream is valid only until the next read or
     * cursor move.
     */
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
	try {
	    return m_rs.getBinaryStream(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL gives a null stream, not an empty one.
     */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
	try {
	    return m_rs.getBinaryStream(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns a handle to the value. The driver may fetch large content only when the Blob is
     * read.
     */
    public Blob getBlob(String columnLabel) throws SQLException {
	try {
	    return m_rs.getBlob(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL yields a null Blob.
     */
    public Blob getBlob(int columnIndex) throws SQLException {
	try {
	    return m_rs.getBlob(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL reads as false, so call wasNull afterwards to tell NULL apart from a stored false.
     */
    public boolean getBoolean(String columnLabel) throws SQLException {
	try {
	    return m_rs.getBoolean(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The same false-for-NULL rule as the label form.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
	try {
	    return m_rs.getBoolean(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL reads as 0, so check wasNull to tell it apart from a stored zero.
     */
    public byte getByte(String columnLabel) throws SQLException {
	try {
	    return m_rs.getByte(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The same zero-for-NULL rule applies when reading by index.
     */
    public byte getByte(int columnIndex) throws SQLException {
	try {
	    return m_rs.getByte(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns the raw column bytes as one array, or null for SQL NULL.
     */
    public byte[] getBytes(String columnLabel) throws SQLException {
	try {
	    return m_rs.getBytes(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Unlike getBinaryStream, this loads the whole value into memory at once.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
	try {
	    return m_rs.getBytes(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Gives the column as a character stream, or null for SQL NULL. The stream is valid until the
     * cursor moves.
     */
    public Reader getCharacterStream(String columnLabel) throws SQLException {
	try {
	    return m_rs.getCharacterStream(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The same one-pass reader as the label form.
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
	try {
	    return m_rs.getCharacterStream(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL yields a null Clob.
     */
    public Clob getClob(String columnLabel) throws SQLException {
	try {
	    return m_rs.getClob(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns a handle whose content may be fetched only when it is read.
     */
    public Clob getClob(int columnIndex) throws SQLException {
	try {
	    return m_rs.getClob(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns CONCUR_READ_ONLY or CONCUR_UPDATABLE. The updateXXX methods need CONCUR_UPDATABLE.
     */
    public int getConcurrency() throws SQLException {
	try {
	    return m_rs.getConcurrency();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns the SQL cursor name that positioned UPDATE and DELETE statements can refer to.
     */
    public String getCursorName() throws SQLException {
	try {
	    return m_rs.getCursorName();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The Date is built in the JVM's default time zone. The Calendar overloads let the caller pick
     * another zone.
     */
    public Date getDate(String columnLabel) throws SQLException {
	try {
	    return m_rs.getDate(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL gives null.
     */
    public Date getDate(int columnIndex) throws SQLException {
	try {
	    return m_rs.getDate(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * When the database stores no zone, the Calendar supplies the zone used to build the Date.
     */
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
	try {
	    return m_rs.getDate(columnLabel, cal);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The same Calendar-based conversion, with the column chosen by index.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
	try {
	    return m_rs.getDate(columnIndex, cal);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL reads as 0.0, so call wasNull to tell it apart.
     */
    public double getDouble(String columnLabel) throws SQLException {
	try {
	    return m_rs.getDouble(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The same 0.0-for-NULL rule as the label form.
     */
    public double getDouble(int columnIndex) throws SQLException {
	try {
	    return m_rs.getDouble(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns the current hint, which is FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN.
     */
    public int getFetchDirection() throws SQLException {
	try {
	    return m_rs.getFetchDirection();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns the number of rows fetched per round trip as a hint; 0 means the driver chooses.
     */
    public int getFetchSize() throws SQLException {
	try {
	    return m_rs.getFetchSize();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL reads as 0.0f.
     */
    public float getFloat(String columnLabel) throws SQLException {
	try {
	    return m_rs.getFloat(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The same zero-for-NULL rule applies when reading by index.
     */
    public float getFloat(int columnIndex) throws SQLException {
	try {
	    return m_rs.getFloat(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT, which tells whether a commit
     * closes this result set.
     */
    public int getHoldability() throws SQLException {
	try {
	    return m_rs.getHoldability();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL reads as 0, so a stored 0 and NULL look the same until wasNull is checked.
     */
    public int getInt(String columnLabel) throws SQLException {
	try {
	    return m_rs.getInt(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Index 1 is the first column, and index 0 fails with an SQLException.
     */
    public int getInt(int columnIndex) throws SQLException {
	try {
	    return m_rs.getInt(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The same NULL-as-0 rule as getInt, for 64-bit values.
     */
    public long getLong(String columnLabel) throws SQLException {
	try {
	    return m_rs.getLong(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL reads as 0L.
     */
    public long getLong(int columnIndex) throws SQLException {
	try {
	    return m_rs.getLong(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Describes the column count, names and types. Metadata column indexes also start at 1.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
	try {
	    return m_rs.getMetaData();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The national-character form of getCharacterStream, for NCHAR, NVARCHAR and LONGNVARCHAR
     * columns.
     */
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
	try {
	    return m_rs.getNCharacterStream(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The stream is valid only until the cursor moves or another column is read.
     */
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
	try {
	    return m_rs.getNCharacterStream(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL yields a null NClob.
     */
    public NClob getNClob(String columnLabel) throws SQLException {
	try {
	    return m_rs.getNClob(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public NClob getNClob(int columnIndex) throws SQLException {
	try {
	    return m_rs.getNClob(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Reads NCHAR-type columns and returns null for SQL NULL.
     */
    public String getNString(String columnLabel) throws SQLException {
	try {
	    return m_rs.getNString(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public String getNString(int columnIndex) throws SQLException {
	try {
	    return m_rs.getNString(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The driver picks the Java type from the column's SQL type, and SQL NULL gives null.
     */
    public Object getObject(String columnLabel) throws SQLException {
	try {
	    return m_rs.getObject(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Because NULL comes back as null, no wasNull call is needed here.
     */
    public Object getObject(int columnIndex) throws SQLException {
	try {
	    return m_rs.getObject(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Converts the value to the requested class. For example, getObject("d", LocalDate.class) asks
     * for a LocalDate, and an unsupported class raises an SQLException that is reported.
     */
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
	try {
	    return m_rs.getObject(columnLabel, type);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The map links user-defined SQL type names to Java classes for this call only.
     */
    public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException {
	try {
	    return m_rs.getObject(columnLabel, map);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The same typed conversion as the label form, with the column chosen by index.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
	try {
	    return m_rs.getObject(columnIndex, type);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The map overrides the connection's type map for this read only.
     */
    public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException {
	try {
	    return m_rs.getObject(columnIndex, map);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL yields a null Ref.
     */
    public Ref getRef(String columnLabel) throws SQLException {
	try {
	    return m_rs.getRef(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public Ref getRef(int columnIndex) throws SQLException {
	try {
	    return m_rs.getRef(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns the 1-based number of the current row, or 0 when there is no current row, such as
     * before the first row or after the last.
     */
    public int getRow() throws SQLException {
	try {
	    return m_rs.getRow();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL yields a null RowId.
     */
    public RowId getRowId(String columnLabel) throws SQLException {
	try {
	    return m_rs.getRowId(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public RowId getRowId(int columnIndex) throws SQLException {
	try {
	    return m_rs.getRowId(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL yields a null SQLXML.
     */
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
	try {
	    return m_rs.getSQLXML(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
	try {
	    return m_rs.getSQLXML(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL reads as 0, so check wasNull to tell it apart.
     */
    public short getShort(String columnLabel) throws SQLException {
	try {
	    return m_rs.getShort(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public short getShort(int columnIndex) throws SQLException {
	try {
	    return m_rs.getShort(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns null for result sets that no statement produced, such as metadata results.
     */
    public Statement getStatement() throws SQLException {
	try {
	    return m_rs.getStatement();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * SQL NULL gives null, and values of other SQL types come back in their text form.
     */
    public String getString(String columnLabel) throws SQLException {
	try {
	    return m_rs.getString(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Index 0 or an index above the column count fails with an SQLException, which is reported.
     */
    public String getString(int columnIndex) throws SQLException {
	try {
	    return m_rs.getString(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns the time of day only, built in the default zone as getDate is.
     */
    public Time getTime(String columnLabel) throws SQLException {
	try {
	    return m_rs.getTime(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public Time getTime(int columnIndex) throws SQLException {
	try {
	    return m_rs.getTime(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The Calendar gives the zone used when the database stores none.
     */
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
	try {
	    return m_rs.getTime(columnLabel, cal);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
	try {
	    return m_rs.getTime(columnIndex, cal);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Keeps fractional seconds down to nanoseconds, which getDate and getTime drop.
     */
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
	try {
	    return m_rs.getTimestamp(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
	try {
	    return m_rs.getTimestamp(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The Calendar supplies the zone, as in the getDate overloads.
     */
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
	try {
	    return m_rs.getTimestamp(columnLabel, cal);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
	try {
	    return m_rs.getTimestamp(columnIndex, cal);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE or TYPE_SCROLL_SENSITIVE. Any cursor move
     * other than next needs a scrollable type.
     */
    public int getType() throws SQLException {
	try {
	    return m_rs.getType();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * A column value that is not a valid URL fails with an SQLException, which is reported.
     */
    public URL getURL(String columnLabel) throws SQLException {
	try {
	    return m_rs.getURL(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public URL getURL(int columnIndex) throws SQLException {
	try {
	    return m_rs.getURL(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Deprecated in JDBC in favor of getCharacterStream.
     */
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
	try {
	    return m_rs.getUnicodeStream(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
	try {
	    return m_rs.getUnicodeStream(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns only the warnings attached to this result set. Warnings on the statement or the
     * connection are kept separately.
     */
    public SQLWarning getWarnings() throws SQLException {
	try {
	    return m_rs.getWarnings();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Valid only on the insert row, after moveToInsertRow and the updateXXX calls that set its
     * columns.
     */
    public void insertRow() throws SQLException {
	try {
	    m_rs.insertRow();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns false for an empty result set, because there is no last row to be after.
     */
    public boolean isAfterLast() throws SQLException {
	try {
	    return m_rs.isAfterLast();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns false for an empty result set, even before the first next().
     */
    public boolean isBeforeFirst() throws SQLException {
	try {
	    return m_rs.isBeforeFirst();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Only reports state, so a closed result set answers true here instead of throwing.
     */
    public boolean isClosed() throws SQLException {
	try {
	    return m_rs.isClosed();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns false for an empty result set.
     */
    public boolean isFirst() throws SQLException {
	try {
	    return m_rs.isFirst();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The driver may have to fetch ahead to learn whether another row follows.
     */
    public boolean isLast() throws SQLException {
	try {
	    return m_rs.isLast();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The driver answers for its own result set, so asking about AgResultSet.class gets the
     * driver's answer, not a check on this wrapper.
     */
    public boolean isWrapperFor(Class<?> type) throws SQLException {
	try {
	    return m_rs.isWrapperFor(type);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Returns false for an empty result set.
     */
    public boolean last() throws SQLException {
	try {
	    return m_rs.last();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Leaves the insert row and goes back to the row the cursor was on before moveToInsertRow.
     */
    public void moveToCurrentRow() throws SQLException {
	try {
	    m_rs.moveToCurrentRow();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Moves to a staging row. Values set there reach the database only when insertRow is called.
     */
    public void moveToInsertRow() throws SQLException {
	try {
	    m_rs.moveToInsertRow();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * A new result set starts before the first row, so the first call reaches row 1. The call
     * returns false once the cursor is past the last row.
     */
    public boolean next() throws SQLException {
	try {
	    return m_rs.next();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Works on scrollable result sets only, and returns false once the cursor is before the first
     * row.
     */
    public boolean previous() throws SQLException {
	try {
	    return m_rs.previous();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Rereads the current row from the database, which discards any pending updates.
     */
    public void refreshRow() throws SQLException {
	try {
	    m_rs.refreshRow();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Moves by a signed count from the current row. For example, relative(2) from row 3 reaches
     * row 5, and relative(0) stays on the same row.
     */
    public boolean relative(int rows) throws SQLException {
	try {
	    return m_rs.relative(rows);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Whether deletions show up here depends on the driver's DatabaseMetaData.deletesAreDetected
     * answer.
     */
    public boolean rowDeleted() throws SQLException {
	try {
	    return m_rs.rowDeleted();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Whether inserts show up here depends on the driver's DatabaseMetaData.insertsAreDetected
     * answer.
     */
    public boolean rowInserted() throws SQLException {
	try {
	    return m_rs.rowInserted();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Whether updates show up here depends on the driver's DatabaseMetaData.updatesAreDetected
     * answer.
     */
    public boolean rowUpdated() throws SQLException {
	try {
	    return m_rs.rowUpdated();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Takes a direction hint, one of FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN.
     */
    public void setFetchDirection(int columnIndex) throws SQLException {
	try {
	    m_rs.setFetchDirection(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The value is a row-count hint, and a negative value is rejected with an SQLException.
     */
    public void setFetchSize(int columnIndex) throws SQLException {
	try {
	    m_rs.setFetchSize(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * This is delegated like isWrapperFor, so getWrappedResultSet is the direct way to reach the
     * driver object.
     */
    public <T> T unwrap(Class<T> type) throws SQLException {
	try {
	    return m_rs.unwrap(type);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Like every updateXXX method, this changes only the current row or the insert row in memory,
     * until updateRow or insertRow is called.
     */
    public void updateArray(String columnLabel, Array x) throws SQLException {
	try {
	    m_rs.updateArray(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Columns are counted from 1, as with the getters.
     */
    public void updateArray(int columnIndex, Array x) throws SQLException {
	try {
	    m_rs.updateArray(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The stream is read to its end, and these length-free forms leave the length for the driver
     * to find.
     */
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
	try {
	    m_rs.updateAsciiStream(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
	try {
	    m_rs.updateAsciiStream(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The length is in bytes. The int and long overloads differ only in how large a length they
     * can take.
     */
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
	try {
	    m_rs.updateAsciiStream(columnLabel, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The long length allows values of 2 GB and more.
     */
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
	try {
	    m_rs.updateAsciiStream(columnLabel, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
	try {
	    m_rs.updateAsciiStream(columnIndex, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
	try {
	    m_rs.updateAsciiStream(columnIndex, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * A null value stages SQL NULL for the column.
     */
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
	try {
	    m_rs.updateBigDecimal(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
	try {
	    m_rs.updateBigDecimal(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The stream is read when the row is sent, so it has to stay open until updateRow or
     * insertRow.
     */
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
	try {
	    m_rs.updateBinaryStream(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
	try {
	    m_rs.updateBinaryStream(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Exactly length bytes are read from the stream.
     */
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
	try {
	    m_rs.updateBinaryStream(columnLabel, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
	try {
	    m_rs.updateBinaryStream(columnLabel, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
	try {
	    m_rs.updateBinaryStream(columnIndex, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
	try {
	    m_rs.updateBinaryStream(columnIndex, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The Blob content is taken from the stream up to its end.
     */
    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
	try {
	    m_rs.updateBlob(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Stages an existing Blob as the column's new value.
     */
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
	try {
	    m_rs.updateBlob(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
	try {
	    m_rs.updateBlob(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
	try {
	    m_rs.updateBlob(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Reads exactly length bytes, and a stream shorter than length causes an SQLException, which
     * is reported.
     */
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
	try {
	    m_rs.updateBlob(columnLabel, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
	try {
	    m_rs.updateBlob(columnIndex, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Stages a boolean value; updateNull is the way to stage SQL NULL.
     */
    public void updateBoolean(String columnLabel, boolean flag) throws SQLException {
	try {
	    m_rs.updateBoolean(columnLabel, flag);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateBoolean(int columnIndex, boolean flag) throws SQLException {
	try {
	    m_rs.updateBoolean(columnIndex, flag);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
	try {
	    m_rs.updateByte(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
	try {
	    m_rs.updateByte(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Stages the whole array as the column's new binary value.
     */
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
	try {
	    m_rs.updateBytes(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
	try {
	    m_rs.updateBytes(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The reader is consumed when the row is sent, so it has to stay open until then.
     */
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
	try {
	    m_rs.updateCharacterStream(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
	try {
	    m_rs.updateCharacterStream(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The length counts characters, not bytes.
     */
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
	try {
	    m_rs.updateCharacterStream(columnLabel, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
	try {
	    m_rs.updateCharacterStream(columnLabel, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
	try {
	    m_rs.updateCharacterStream(columnIndex, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
	try {
	    m_rs.updateCharacterStream(columnIndex, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The Clob content is taken from the reader up to its end.
     */
    public void updateClob(String columnLabel, Reader x) throws SQLException {
	try {
	    m_rs.updateClob(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Stages an existing Clob as the column's new value.
     */
    public void updateClob(String columnLabel, Clob x) throws SQLException {
	try {
	    m_rs.updateClob(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
	try {
	    m_rs.updateClob(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
	try {
	    m_rs.updateClob(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Reads exactly length characters from the reader.
     */
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
	try {
	    m_rs.updateClob(columnLabel, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
	try {
	    m_rs.updateClob(columnIndex, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The value is staged in the JVM's default zone, because the update methods have no Calendar
     * overload.
     */
    public void updateDate(String columnLabel, Date x) throws SQLException {
	try {
	    m_rs.updateDate(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
	try {
	    m_rs.updateDate(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Stages a double; a primitive cannot hold NULL, so use updateNull for that.
     */
    public void updateDouble(String columnLabel, double x) throws SQLException {
	try {
	    m_rs.updateDouble(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
	try {
	    m_rs.updateDouble(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
	try {
	    m_rs.updateFloat(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
	try {
	    m_rs.updateFloat(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Stages an int for this column. Because an int cannot hold NULL, SQL NULL has to be set with
     * updateNull.
     */
    public void updateInt(String columnLabel, int x) throws SQLException {
	try {
	    m_rs.updateInt(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
	try {
	    m_rs.updateInt(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Stages a 64-bit value for this column.
     */
    public void updateLong(String columnLabel, long x) throws SQLException {
	try {
	    m_rs.updateLong(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
	try {
	    m_rs.updateLong(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Used for NCHAR-type columns, and the reader is read to its end.
     */
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
	try {
	    m_rs.updateNCharacterStream(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
	try {
	    m_rs.updateNCharacterStream(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Reads exactly length characters.
     */
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
	try {
	    m_rs.updateNCharacterStream(columnLabel, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
	try {
	    m_rs.updateNCharacterStream(columnIndex, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The NClob content is taken from the reader up to its end.
     */
    public void updateNClob(String columnLabel, Reader x) throws SQLException {
	try {
	    m_rs.updateNClob(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException {
	try {
	    m_rs.updateNClob(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
	try {
	    m_rs.updateNClob(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
	try {
	    m_rs.updateNClob(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
	try {
	    m_rs.updateNClob(columnLabel, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
	try {
	    m_rs.updateNClob(columnIndex, x, length);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Stages a value for an NCHAR, NVARCHAR or LONGNVARCHAR column.
     */
    public void updateNString(String columnLabel, String x) throws SQLException {
	try {
	    m_rs.updateNString(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
	try {
	    m_rs.updateNString(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The only way to stage SQL NULL for columns that are read into primitive types.
     */
    public void updateNull(String columnLabel) throws SQLException {
	try {
	    m_rs.updateNull(columnLabel);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateNull(int columnIndex) throws SQLException {
	try {
	    m_rs.updateNull(columnIndex);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * The driver maps the Java type of x to an SQL type.
     */
    public void updateObject(String columnLabel, Object x) throws SQLException {
	try {
	    m_rs.updateObject(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
	try {
	    m_rs.updateObject(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * For numeric types, scaleOrLength is the number of digits after the point; for stream and
     * reader values it is the length; other types ignore it.
     */
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
	try {
	    m_rs.updateObject(columnLabel, x, scaleOrLength);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
	try {
	    m_rs.updateObject(columnIndex, x, scaleOrLength);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
	try {
	    m_rs.updateRef(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
	try {
	    m_rs.updateRef(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Writes every staged change of the current row to the database. This is not valid on the
     * insert row.
     */
    public void updateRow() throws SQLException {
	try {
	    m_rs.updateRow();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
	try {
	    m_rs.updateRowId(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
	try {
	    m_rs.updateRowId(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
	try {
	    m_rs.updateSQLXML(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
	try {
	    m_rs.updateSQLXML(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
	try {
	    m_rs.updateShort(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
	try {
	    m_rs.updateShort(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Stages the text, which is sent when updateRow or insertRow is called.
     */
    public void updateString(String columnLabel, String x) throws SQLException {
	try {
	    m_rs.updateString(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateString(int columnIndex, String x) throws SQLException {
	try {
	    m_rs.updateString(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
	try {
	    m_rs.updateTime(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
	try {
	    m_rs.updateTime(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Keeps nanoseconds, just as getTimestamp does.
     */
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
	try {
	    m_rs.updateTimestamp(columnLabel, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
	try {
	    m_rs.updateTimestamp(columnIndex, x);
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }

    /**
     * Refers to the last column read by a getter on this result set, so call it right after that
     * getter. For example, getInt followed by wasNull tells a stored 0 apart from NULL.
     */
    public boolean wasNull() throws SQLException {
	try {
	    return m_rs.wasNull();
	} catch (SQLException e) {
	    m_con.notifyError(e);
	    throw e;
	}
    }
}
