/*
 * Forwards each JDBC CallableStatement operation to the driver's statement it wraps, and sends any
 * SQLException the driver throws to processSQLException, which is inherited from
 * AgPreparedStatement. The constructor gives the same driver object to the superclass and also
 * keeps it as m_stmt, so that OUT-parameter registration, OUT-value getters and named-parameter
 * setters can call it without a cast. Two failure styles are used. The older getters and all
 * setters return a default or nothing once processSQLException returns. The getters for character
 * streams, NClob, NString, typed objects, RowId and SQLXML rethrow the original exception
 * afterwards.
 */
package com.syrorio.srv.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Every method below has the same shape: one call on m_stmt inside a try block, with the catch
 * passed to processSQLException, and no state of its own apart from that reference.
 */
public class AgCallableStatement extends
AgPreparedStatement
implements CallableStatement {

    /*member varaibles*/
    private CallableStatement m_stmt = null;

    /**
     * Package-private, so only code in com.syrorio.srv.sql can create one. No method here checks
     * m_stmt for null, so a null stmt would show up later as a NullPointerException, which the
     * SQLException catches do not intercept.
     */
    AgCallableStatement(AgUserConnection con, 
                        CallableStatement stmt){ 
        // Java requires the superclass call to come first. Until the next line runs, m_stmt is
        // still null, so any override of this class reached during superclass construction would
        // find it null.
        super(con,stmt);
        // The same statement object is held a second time under the CallableStatement type. Both
        // references point to the one driver statement, so parameters set through either reference
        // apply to the same call.
        m_stmt = stmt; 
    }

    /*************************** implement interface methods **********************/

    public void registerOutParameter(int parameterIndex,
                                     int sqlType) throws SQLException {
        try {
            // Indices are 1-based, as in JDBC. A parameter has to be registered before the
            // statement runs for its value to be readable through the getters below.
            m_stmt.registerOutParameter(parameterIndex,sqlType);
        } catch(SQLException e){
            // Nothing is rethrown here. If processSQLException returns normally, this method also
            // returns normally even though the driver registered nothing.
            processSQLException(e);
        }
    }

    public void registerOutParameter(int parameterIndex,
                                     int sqlType,
                                     int scale) throws SQLException {
        try {
            // scale is the number of digits after the decimal point for DECIMAL or NUMERIC OUT
            // values. For example, scale 2 describes a value such as 12.50.
            m_stmt.registerOutParameter(parameterIndex,sqlType,scale);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * Reports on the last OUT value read through m_stmt, so it belongs directly after the getter
     * it checks. A default returned by a getter's fallback line is produced here, not by the
     * driver, so wasNull does not describe it.
     */
    public boolean wasNull() throws SQLException {
        try {
            return m_stmt.wasNull();
        } catch(SQLException e){
            processSQLException(e);
        }
        // Reached only when processSQLException returns without throwing. The caller then receives
        // false, which looks the same as a real "not null" answer.
        return false;
    }

    public String getString(int parameterIndex) throws SQLException {
        try {
            // The driver returns null for SQL NULL. wasNull tells that case apart from an empty
            // string.
            return m_stmt.getString(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        // This is the fallback shared by the reference-returning getters. Null here can mean SQL
        // NULL or a caught failure that processSQLException did not turn into an exception.
        return null;
    }

    /**
     * For SQL NULL, JDBC getters return false or 0. wasNull is therefore the only way to separate
     * NULL from a stored false or zero.
     */
    public boolean getBoolean(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getBoolean(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        // The fallback false equals the SQL NULL result. A caller that checks wasNull next sees
        // the state of the driver's last read, not of this failed one.
        return false;
    }

    public byte getByte(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getByte(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        // The int literal 0 is narrowed to byte. It is the same value a NULL parameter yields.
        return 0;
    }

    public short getShort(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getShort(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        // Same fallback as getByte: 0 narrowed to short.
        return 0;
    }

    public int getInt(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getInt(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        // A caught failure and a NULL parameter both give 0 here, so only wasNull or an exception
        // from processSQLException can tell them apart.
        return 0;
    }

    public long getLong(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getLong(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        // The literal 0 widens to 0L.
        return 0;
    }

    public float getFloat(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getFloat(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        // 0 widens to 0.0f, so the fallback equals the driver's NULL result rather than NaN.
        return 0;
    }

    public double getDouble(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getDouble(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        // 0 widens to 0.0, the same value a NULL DOUBLE parameter gives.
        return 0;
    }

    /**
     * This two-argument form is the JDBC variant deprecated in favour of the one-argument form
     * below. scale is passed through unchanged, and how extra digits are dropped, for example
     * 3.14159 with scale 2, is up to the driver.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        try {
            return m_stmt.getBigDecimal(parameterIndex,scale);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * The driver's array is returned as it is. Null covers both SQL NULL and the fallback.
     */
    public byte[] getBytes(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getBytes(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * Without a Calendar, the driver builds the Date using the JVM's default time zone.
     */
    public Date getDate(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getDate(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Time getTime(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getTime(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getTimestamp(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * The driver picks the Java type from the SQL type registered for this parameter. For example,
     * an INTEGER registration typically yields an Integer.
     */
    public Object getObject(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getObject(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * Keeps the value's own scale, unlike the deprecated two-argument form above.
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getBigDecimal(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * The raw Map maps SQL user-defined type names to Java classes. It is passed unchanged, so the
     * driver decides how an unmapped type is returned.
     */
    public Object getObject(int index, Map map) throws SQLException {
        try {
            return m_stmt.getObject(index,map);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * Ref, Blob, Clob and Array values are the driver's own objects, returned without a wrapper of
     * this package.
     */
    public Ref getRef(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getRef(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getBlob(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getClob(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Array getArray(int parameterIndex) throws SQLException {
        try {
            return m_stmt.getArray(parameterIndex);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * The Calendar supplies the time zone the driver uses when the stored value carries none. A
     * UTC Calendar, for example, makes UTC midnight the reference for the date.
     */
    public Date getDate(int parameterIndex,Calendar cal) throws SQLException {
        try {
            return m_stmt.getDate(parameterIndex,cal);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Time getTime(int parameterIndex,Calendar cal) throws SQLException {
        try {
            return m_stmt.getTime(parameterIndex,cal);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Timestamp getTimestamp(int parameterIndex,Calendar cal) throws SQLException {
        try {
            return m_stmt.getTimestamp(parameterIndex,cal);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * typeName gives the fully qualified SQL type name, used when sqlType is STRUCT, DISTINCT,
     * JAVA_OBJECT or REF.
     */
    public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
        try {
            m_stmt.registerOutParameter(paramIndex,sqlType,typeName);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * Name-based registration passes paramName through untouched. Whether names and indices may be
     * mixed on one statement is left to the driver.
     */
    public void registerOutParameter(String paramName, int sqlType) throws SQLException {
        try {
            m_stmt.registerOutParameter(paramName,sqlType);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * Same scale meaning as the index form: the count of fractional digits for DECIMAL or NUMERIC.
     */
    public void registerOutParameter(String paramName, int sqlType, int scale) throws SQLException {
        try {
            m_stmt.registerOutParameter(paramName,sqlType,scale);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void registerOutParameter(String paramName, int sqlType, String typeName) throws SQLException {
        try {
            m_stmt.registerOutParameter(paramName,sqlType,typeName);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * Returns null on the fallback path, the same as for a NULL DATALINK value.
     */
    public URL    getURL(int parameter) throws SQLException {
        try {
            return m_stmt.getURL(parameter);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public URL    getURL(String parameterName) throws SQLException {
        try {
            return m_stmt.getURL(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * From here on, named setters bind input values. Each has the same shape and, like the
     * index-based registration above, does not rethrow.
     */
    public void setURL(String parameterName, URL val) throws SQLException {
        try {
            m_stmt.setURL(parameterName,val);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * The sqlType is required because the driver cannot infer a type from a missing value.
     */
    public void setNull(String parameterName, int sqlType) throws SQLException {
        try {
            m_stmt.setNull(parameterName,sqlType);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * A failure here returns normally if processSQLException does, leaving the parameter unbound
     * until the statement runs.
     */
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        try {
            m_stmt.setBoolean(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        try {
            m_stmt.setByte(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setShort(String parameterName, short x) throws SQLException {
        try {
            m_stmt.setShort(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setInt(String parameterName, int x) throws SQLException {
        try {
            m_stmt.setInt(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setLong(String parameterName, long x) throws SQLException {
        try {
            m_stmt.setLong(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        try {
            m_stmt.setFloat(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        try {
            m_stmt.setDouble(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        try {
            m_stmt.setBigDecimal(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * x may be null. The driver then sends SQL NULL, with the type left to the driver.
     */
    public void setString(String parameterName, String x) throws SQLException {
        try {
            m_stmt.setString(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * The array is handed to the driver, so changing it after this call may or may not affect what
     * is sent.
     */
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        try {
            m_stmt.setBytes(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        try {
            m_stmt.setDate(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        try {
            m_stmt.setTime(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        try {
            m_stmt.setTimestamp(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * length counts bytes. The driver reads the stream itself, so the stream has to stay open
     * until the statement has executed.
     */
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        try {
            m_stmt.setAsciiStream(parameterName,x,length);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * Same contract as the ASCII variant: length counts bytes, and the caller keeps ownership of
     * the stream.
     */
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        try {
            m_stmt.setBinaryStream(parameterName,x,length);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * scale applies only when targetSqlType is DECIMAL or NUMERIC, where it sets the digits after
     * the point.
     */
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        try {
            m_stmt.setObject(parameterName,x,targetSqlType,scale);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * x is converted to targetSqlType by the driver before being sent.
     */
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        try {
            m_stmt.setObject(parameterName,x,targetSqlType);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * The SQL type is inferred from the Java class of x. A null x therefore gives the driver no
     * type to work with.
     */
    public void setObject(String parameterName, Object x) throws SQLException {
        try {
            m_stmt.setObject(parameterName,x);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * length counts characters, not bytes.
     */
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        try {
            m_stmt.setCharacterStream(parameterName,reader,length);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * The Calendar gives the time zone the driver uses to turn the Date into the stored value.
     */
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        try {
            m_stmt.setDate(parameterName,x,cal);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        try {
            m_stmt.setTime(parameterName,x,cal);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * Timestamp keeps nanoseconds. How many digits survive depends on the SQL column type.
     */
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        try {
            m_stmt.setTimestamp(parameterName,x,cal);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * typeName names the user-defined or REF type for the NULL. Some drivers ignore it for other
     * types.
     */
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        try {
            m_stmt.setNull(parameterName,sqlType,typeName);
        } catch(SQLException e){
            processSQLException(e);
        }
    }

    /**
     * The named getters mirror the index-based ones above, including the same fallback values
     * after a caught failure.
     */
    public String getString(String parameterName) throws SQLException {
        try {
            return m_stmt.getString(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * After a caught failure, false matches the SQL NULL result, so wasNull is needed to tell them
     * apart.
     */
    public boolean getBoolean(String parameterName) throws SQLException {
        try {
            return m_stmt.getBoolean(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return false;
    }

    public byte getByte(String parameterName) throws SQLException {
        try {
            return m_stmt.getByte(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return 0;
    }

    public short getShort(String parameterName) throws SQLException {
        try {
            return m_stmt.getShort(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return 0;
    }

    public int getInt(String parameterName) throws SQLException {
        try {
            return m_stmt.getInt(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return 0;
    }

    /**
     * The literal 0 widens to 0L, as in the indexed getLong.
     */
    public long getLong(String parameterName) throws SQLException {
        try {
            return m_stmt.getLong(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return 0;
    }

    public float getFloat(String parameterName) throws SQLException {
        try {
            return m_stmt.getFloat(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return 0;
    }

    public double getDouble(String parameterName) throws SQLException {
        try {
            return m_stmt.getDouble(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return 0;
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        try {
            return m_stmt.getBytes(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Date getDate(String parameterName) throws SQLException {
        try {
            return m_stmt.getDate(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Time getTime(String parameterName) throws SQLException {
        try {
            return m_stmt.getTime(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        try {
            return m_stmt.getTimestamp(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Object getObject(String parameterName) throws SQLException {
        try {
            return m_stmt.getObject(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        try {
            return m_stmt.getBigDecimal(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * Same raw type-map contract as the indexed getObject with a Map.
     */
    public Object getObject(String parameterName, Map map) throws SQLException {
        try {
            return m_stmt.getObject(parameterName,map);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Ref getRef(String parameterName) throws SQLException {
        try {
            return m_stmt.getRef(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Blob getBlob(String parameterName) throws SQLException {
        try {
            return m_stmt.getBlob(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Clob getClob(String parameterName) throws SQLException {
        try {
            return m_stmt.getClob(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Array getArray(String parameterName) throws SQLException {
        try {
            return m_stmt.getArray(parameterName);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * Named form of the Calendar-based getDate. The Calendar sets the time zone used to build the
     * value.
     */
    public Date getDate(String parameterName,Calendar cal) throws SQLException {
        try {
            return m_stmt.getDate(parameterName,cal);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Time getTime(String parameterName,Calendar cal) throws SQLException {
        try {
            return m_stmt.getTime(parameterName,cal);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    public Timestamp getTimestamp(String parameterName,Calendar cal) throws SQLException {
        try {
            return m_stmt.getTimestamp(parameterName,cal);
        } catch(SQLException e){
            processSQLException(e);
        }
        return null;
    }

    /**
     * Unlike the getters above, this one rethrows e after processSQLException. A driver failure
     * therefore always reaches the caller as an exception, unless processSQLException throws
     * first.
     */
    public Reader getCharacterStream(String parameterName) throws SQLException {
	try {
	    return m_stmt.getCharacterStream(parameterName);
	} catch (SQLException e) {
	    processSQLException(e);
	    // Rethrowing the caught object keeps the driver's message, SQLState and vendor code, and
	    // removes the need for a fallback return value.
	    throw e;
	}
    }

    /**
     * Same rethrow pattern. The returned Reader belongs to the driver and is read by the caller.
     */
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
	try {
	    return m_stmt.getCharacterStream(parameterIndex);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * The N variant reads national character data. It shares the rethrow contract of
     * getCharacterStream.
     */
    public Reader getNCharacterStream(String parameterName) throws SQLException {
	try {
	    return m_stmt.getNCharacterStream(parameterName);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
	try {
	    return m_stmt.getNCharacterStream(parameterIndex);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * Rethrows after processSQLException, so a null result can only come from the driver.
     */
    public NClob getNClob(String parameterName) throws SQLException {
	try {
	    return m_stmt.getNClob(parameterName);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
	try {
	    return m_stmt.getNClob(parameterIndex);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * Returns null only when the driver does, for example for SQL NULL, never from a fallback.
     */
    public String getNString(String parameterName) throws SQLException {
	try {
	    return m_stmt.getNString(parameterName);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public String getNString(int parameterIndex) throws SQLException {
	try {
	    return m_stmt.getNString(parameterIndex);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * The driver converts the value to type. An unsupported conversion fails with SQLException,
     * which reaches the caller after processSQLException.
     */
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
	try {
	    return m_stmt.getObject(parameterName, type);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * Indexed form of the typed getObject, with the same rethrow behaviour.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
	try {
	    return m_stmt.getObject(parameterIndex, type);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * RowId values come straight from the driver. Failures are rethrown as in the other getters of
     * this group.
     */
    public RowId getRowId(String parameterName) throws SQLException {
	try {
	    return m_stmt.getRowId(parameterName);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
	try {
	    return m_stmt.getRowId(parameterIndex);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * Returns the driver's SQLXML object. Any failure reaches the caller after
     * processSQLException.
     */
    public SQLXML getSQLXML(String parameterName) throws SQLException {
	try {
	    return m_stmt.getSQLXML(parameterName);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
	try {
	    return m_stmt.getSQLXML(parameterIndex);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    /**
     * Without a length, the driver reads to the end of the stream. From here on, the setters go
     * back to the older no-rethrow style.
     */
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
	try {
	    m_stmt.setAsciiStream(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * The long length allows streams longer than the int limit of 2147483647 bytes.
     */
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
	try {
	    m_stmt.setAsciiStream(parameterName, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * Same as the ASCII form but for raw bytes. The driver reads until end of stream.
     */
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
	try {
	    m_stmt.setBinaryStream(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
	try {
	    m_stmt.setBinaryStream(parameterName, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * Unlike setBinaryStream, this asks the driver to send the stream as a BLOB value.
     */
    public void setBlob(String parameterName, InputStream x) throws SQLException {
	try {
	    m_stmt.setBlob(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * Binds an existing Blob object, which the driver uses as it is.
     */
    public void setBlob(String parameterName, Blob x) throws SQLException {
	try {
	    m_stmt.setBlob(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * With a length, the driver can check that the stream supplies exactly that many bytes.
     */
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
	try {
	    m_stmt.setBlob(parameterName, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * Reads characters until the end of the Reader. The caller keeps ownership of the Reader.
     */
    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
	try {
	    m_stmt.setCharacterStream(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
	try {
	    m_stmt.setCharacterStream(parameterName, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * Asks the driver to send the Reader's content as a CLOB rather than as plain character data.
     */
    public void setClob(String parameterName, Reader x) throws SQLException {
	try {
	    m_stmt.setClob(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * Binds an existing Clob object without copying it here.
     */
    public void setClob(String parameterName, Clob x) throws SQLException {
	try {
	    m_stmt.setClob(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setClob(String parameterName, Reader x, long length) throws SQLException {
	try {
	    m_stmt.setClob(parameterName, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * The national-character counterpart of setCharacterStream.
     */
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
	try {
	    m_stmt.setNCharacterStream(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
	try {
	    m_stmt.setNCharacterStream(parameterName, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * Sends the Reader's content as an NCLOB value.
     */
    public void setNClob(String parameterName, Reader x) throws SQLException {
	try {
	    m_stmt.setNClob(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setNClob(String parameterName, NClob x) throws SQLException {
	try {
	    m_stmt.setNClob(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * length counts characters. A Reader that runs out sooner can make the driver fail when the
     * statement executes.
     */
    public void setNClob(String parameterName, Reader x, long length) throws SQLException {
	try {
	    m_stmt.setNClob(parameterName, x, length);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * x is bound as national character data. A null x gives SQL NULL, with the type left to the
     * driver.
     */
    public void setNString(String parameterName, String x) throws SQLException {
	try {
	    m_stmt.setNString(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * Binds a RowId, typically one obtained earlier from this driver.
     */
    public void setRowId(String parameterName, RowId x) throws SQLException {
	try {
	    m_stmt.setRowId(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    /**
     * The SQLXML object is handed to the driver to read when the statement executes.
     */
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
	try {
	    m_stmt.setSQLXML(parameterName, x);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }
}
