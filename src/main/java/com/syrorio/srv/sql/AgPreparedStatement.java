/*
 * Wraps a JDBC PreparedStatement so that every call is forwarded to the driver's statement, and
 * any SQLException it raises first goes through processSQLException. That method and the
 * connection field m_con come from the base class AgStatement. The execute methods and getMetaData
 * rethrow the original exception after that step. Parameter setters, clearParameters and addBatch
 * do not rethrow it here; they return normally once processSQLException returns. Result sets from
 * executeQuery are wrapped in AgResultSet with the same connection, while metadata objects are
 * returned as the driver gives them.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A wrapper over a JDBC PreparedStatement.
 */
public class AgPreparedStatement extends AgStatement implements PreparedStatement {
    /**
     * Keeps the statement typed as PreparedStatement, so the prepared-only calls such as setInt or
     * executeQuery() with no SQL need no cast. The base class is handed the same object in the
     * constructor.
     */
    private PreparedStatement m_stmt = null;

    /**
     * Package-private, so only classes in com.syrorio.srv.sql can build this wrapper around a
     * driver statement.
     */
    AgPreparedStatement(AgUserConnection con, PreparedStatement stmt) {
	super(con, stmt);
	// Stored after super(...) so both this class and AgStatement forward to the same underlying
	// driver statement.
	m_stmt = stmt;
    }

    /**
     * Runs the prepared query and wraps the driver's ResultSet, so callers work with an
     * AgResultSet tied to this statement's connection.
     */
    public ResultSet executeQuery() throws SQLException {
	try {
	    ResultSet rs = m_stmt.executeQuery();
	    // A null result from the driver is passed through as null rather than wrapped.
	    if (null == rs)
		return null;
	    // m_con is the connection held by the base class, so the result set shares the connection
	    // this statement was opened on.
	    return new AgResultSet(m_con, rs);
	}
	catch (SQLException e) {
	    // Called before the rethrow so the exception is processed while the caller still receives
	    // the original exception object.
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * Returns the driver's update count unchanged. On failure the exception is processed and then
     * rethrown, as in executeQuery.
     */
    public int executeUpdate() throws SQLException {
	try {
	    return m_stmt.executeUpdate();
	}
	catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * Each setter from here on uses the same shape: forward the index and value to the driver, and
     * on SQLException call processSQLException without rethrowing in this method.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
	try { m_stmt.setNull(parameterIndex, sqlType); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
	try { m_stmt.setBoolean(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
	try { m_stmt.setByte(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
	try { m_stmt.setShort(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
	try { m_stmt.setInt(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
	try { m_stmt.setLong(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
	try { m_stmt.setFloat(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
	try { m_stmt.setDouble(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    /**
     * A null BigDecimal is passed straight to the driver. This wrapper adds no null handling to
     * any setter.
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
	try { m_stmt.setBigDecimal(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setString(int parameterIndex, String x) throws SQLException {
	try { m_stmt.setString(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
	try { m_stmt.setBytes(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
	try { m_stmt.setDate(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
	try { m_stmt.setTime(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
	try { m_stmt.setTimestamp(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    /**
     * The int-length stream overloads here and the long-length ones further down forward to the
     * matching driver overload unchanged.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
	try { m_stmt.setAsciiStream(parameterIndex, x, length); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
	try { m_stmt.setUnicodeStream(parameterIndex, x, length); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
	try { m_stmt.setBinaryStream(parameterIndex, x, length); }
	catch (SQLException e) { processSQLException(e); }
    }

    /**
     * Forwards the clear to the driver. This class keeps no copy of the bound parameters, so there
     * is nothing local to reset.
     */
    public void clearParameters() throws SQLException {
	try { m_stmt.clearParameters(); }
	catch (SQLException e) { processSQLException(e); }
    }

    /**
     * The three setObject overloads differ only in how much type information reaches the driver:
     * target SQL type and scale, target type only, or none.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
	try { m_stmt.setObject(parameterIndex, x, targetSqlType, scale); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
	try { m_stmt.setObject(parameterIndex, x, targetSqlType); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
	try { m_stmt.setObject(parameterIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    /**
     * Returns the driver's flag for whether the first result is a result set. No result set is
     * wrapped here; that is left to whatever reads the results afterwards.
     */
    public boolean execute() throws SQLException {
	try {
	    return m_stmt.execute();
	}
	catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * Adds the currently bound parameter set to the driver's batch, so all parameters must be set
     * before this call.
     */
    public void addBatch() throws SQLException {
	try { m_stmt.addBatch(); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
	try { m_stmt.setCharacterStream(parameterIndex, reader, length); }
	catch (SQLException e) { processSQLException(e); }
    }

    /**
     * Here the parameter index is named i. It is passed to the driver in the same way as
     * parameterIndex elsewhere.
     */
    public void setRef(int i, Ref x) throws SQLException {
	try { m_stmt.setRef(i, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setBlob(int i, Blob x) throws SQLException {
	try { m_stmt.setBlob(i, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setClob(int i, Clob x) throws SQLException {
	try { m_stmt.setClob(i, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setArray(int i, Array x) throws SQLException {
	try { m_stmt.setArray(i, x); }
	catch (SQLException e) { processSQLException(e); }
    }

    /**
     * Returns the driver's ResultSetMetaData unwrapped, unlike executeQuery, which wraps its
     * result.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
	try {
	    return m_stmt.getMetaData();
	}
	catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * The Calendar overloads pass the calendar through so the driver can use it when converting
     * the date or time value.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
	try { m_stmt.setDate(parameterIndex, x, cal); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
	try { m_stmt.setTime(parameterIndex, x, cal); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
	try { m_stmt.setTimestamp(parameterIndex, x, cal); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
	try { m_stmt.setNull(paramIndex, sqlType, typeName); }
	catch (SQLException e) { processSQLException(e); }
    }

    public void setURL(int paramIndex, URL x) throws SQLException {
	try { m_stmt.setURL(paramIndex, x); }
	catch (SQLException e) { processSQLException(e); }
    }

	/**
	 * Unlike getMetaData, this method does not rethrow. If processSQLException returns normally,
	 * control falls out of the catch block.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		try { return m_stmt.getParameterMetaData(); }
		catch (SQLException e) { processSQLException(e); }
		// Reached only when the driver threw and processSQLException did not throw, so callers can
		// receive null instead of an exception.
		return null;
	}

    /**
     * The stream and reader overloads without a length leave it to the driver to read the source
     * until it ends.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
	try {
	    m_stmt.setAsciiStream(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
	try {
	    m_stmt.setAsciiStream(parameterIndex, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
	try {
	    m_stmt.setBinaryStream(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
	try {
	    m_stmt.setBinaryStream(parameterIndex, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setBlob(int parameterIndex, InputStream x) throws SQLException {
	try {
	    m_stmt.setBlob(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
	try {
	    m_stmt.setBlob(parameterIndex, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
	try {
	    m_stmt.setCharacterStream(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
	try {
	    m_stmt.setCharacterStream(parameterIndex, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setClob(int parameterIndex, Reader x) throws SQLException {
	try {
	    m_stmt.setClob(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
	try {
	    m_stmt.setClob(parameterIndex, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
	try {
	    m_stmt.setNCharacterStream(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
	try {
	    m_stmt.setNCharacterStream(parameterIndex, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setNClob(int parameterIndex, Reader x) throws SQLException {
	try {
	    m_stmt.setNClob(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * The NClob overload takes an existing NClob object, while the two Reader overloads next to it
     * supply the contents as a character stream.
     */
    public void setNClob(int parameterIndex, NClob x) throws SQLException {
	try {
	    m_stmt.setNClob(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
	try {
	    m_stmt.setNClob(parameterIndex, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setNString(int parameterIndex, String x) throws SQLException {
	try {
	    m_stmt.setNString(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
	try {
	    m_stmt.setRowId(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * Last forwarded setter. It follows the same pattern of handing the exception to
     * processSQLException without rethrowing.
     */
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
	try {
	    m_stmt.setSQLXML(parameterIndex, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }
}    // AgPreparedStatement
