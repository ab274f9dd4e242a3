/*
 * Reads the output parameters of a called procedure through native ODBC calls, on top of the
 * inherited prepared-statement binding. registerOutParameter must run first: it records the JDBC
 * type and output flag in the inherited per-parameter slots, keeps the scale, and binds a buffer
 * through ODBC. Each typed getter calls isNull first, which rejects parameters not registered as
 * output and fetches the value's length. A length of -1 means SQL NULL, and that length is kept so
 * wasNull reports on the last getter called. getObject picks a typed getter from the registered
 * JDBC type, and every method that takes a parameter name throws.
 */
package com.syrorio.jdbc.mss.odbc;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class AgOdbcCallableStatement extends AgOdbcPreparedStatement implements CallableStatement, com.syrorio.jdbc.jutil.Jdbc4CallableStatement{

	/**
	 * Indexed directly by the 1-based parameter number, so slot 0 is unused and only parameters 1
	 * to 256 get a stored scale; the cast to byte keeps only the low 8 bits of the scale.
	 */
	public byte[] m_parmScaleArray = new byte[257];
	/**
	 * Starts at -2 rather than -1, so wasNull returns false until some getter has called isNull.
	 */
	private int lastParamLength = -2;

//
//	@Brief
//	Ag Public methods for CallableStatement interface
//

//	@Brief
//	Constructor: see <code>AgOdbcPreparedStatement</code>
	public AgOdbcCallableStatement(String procstring, AgOdbcConnection dbConn) throws SQLException {
		// Defaults to a forward-only, read-only result set, as the plain JDBC prepareCall does.
		this(procstring, dbConn, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}
	public AgOdbcCallableStatement(String procstring, AgOdbcConnection dbConn, int resultSetType, int resultSetConcurrency) throws SQLException {
		super(procstring, dbConn, resultSetType, resultSetConcurrency);
	}

	public short getShort(int parmnum) throws SQLException {
		// Narrows the int result, so a value outside the short range wraps; NULL still comes back
		// as 0 because getInt returns 0.
		return (short)getInt(parmnum);
	}

	public java.sql.Date getDate(int parmnum) throws SQLException {
		// Every typed getter checks NULL first, which also throws for a parameter not registered
		// as output and updates what wasNull reports.
		if (isNull(parmnum)) return null;
		// The code 9 matches the code registerOutParameter binds DATE parameters with.
		java.sql.Date date_obj = (java.sql.Date)ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, 9);
		return date_obj;
	}

	public java.sql.Time getTime(int parmnum) throws SQLException {
		if (isNull(parmnum)) return null;
		// The code 10 matches the binding code registerOutParameter uses for TIME.
		java.sql.Time time_obj =(Time)ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, 10);
		return time_obj;
	}

	public Timestamp getTimestamp(int parmnum) throws SQLException {
		if (isNull(parmnum)) return null;
		// The code 11 matches the binding code registerOutParameter uses for TIMESTAMP.
		java.sql.Timestamp ts_obj =(Timestamp)ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, 11);
		return ts_obj;
	}

	public int getInt(int parmnum) throws SQLException {
		// Returns 0 for SQL NULL, so callers must use wasNull to tell NULL from a real zero.
		if (isNull(parmnum)) return 0;
		Integer int_obj = (Integer)ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, -16);
		return int_obj.intValue();
	}

	public String getString(int parmnum) throws SQLException {
		if (isNull(parmnum)) return null;
		String str_obj = (String)ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, 1);
		return str_obj;
	}

	public float getFloat(int parmnum) throws SQLException {
		if (isNull(parmnum)) return 0;
		// The native call may hand back either a Double or a Float here, so both are accepted and
		// narrowed to float.
		Object obj = ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, 7);
		if (obj instanceof Double) {
			return ((Double)obj).floatValue();
		}
		return ((Float)obj).floatValue();
	}
	public byte[] getBytes(int parmnum) throws SQLException {
		if (isNull(parmnum)) return null;
		byte[] byte_obj = (byte[])ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, -2);
		return byte_obj;
	}
	public java.math.BigDecimal getBigDecimal(int parmnum, int scale) throws SQLException {
		if (isNull(parmnum)) return null;
		// The value arrives as a decimal string, so precision is not lost before BigDecimal parses
		// it.
		String dec = (String)ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, 2);
		BigDecimal bd = new BigDecimal(dec);
		// Rounds half up to the requested scale; for example "12.345" with scale 2 gives 12.35,
		// while a larger scale pads with zeros.
		return bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}
	public double getDouble(int parmnum) throws SQLException {
		if (isNull(parmnum)) return 0.0;
		Double dbl =(Double)ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, 8);
		return dbl.doubleValue();
	}
	public boolean getBoolean(int parmnum) throws SQLException {
		if (isNull(parmnum)) return false;
		// Reads the value as text, and only the exact string "1" counts as true; any other text,
		// such as "0" or "true", gives false.
		if (getString(parmnum).equals("1")) return true;
		return false;
	}
	public byte getByte(int parmnum) throws SQLException {
		// Narrows the int result, so a value outside the byte range wraps, for example 200 becomes
		// -56.
		return (byte)getInt(parmnum);
	}
	public long getLong(int parmnum) throws SQLException {
		// Returns 0 for SQL NULL, as getInt does.
		if (isNull(parmnum)) return 0;
		// BIGINT is read as its decimal string so no digits are lost.
		if (getSqlType(parmnum) == Types.BIGINT) {
			String dec = (String)ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, 2);
			return new BigDecimal(dec).longValue();
		}
		// Other types are read as a Double; longValue drops any fraction toward zero.
		Double lng = (Double)ODBC.SQLGetOutputParm(m_hdbc, m_hSTMT, parmnum, 8);
		return lng.longValue();
	}

	protected void setSqlType(int parmnum, int sqltype) {
		// Parameter numbers outside 1..m_numStreamParms are silently ignored, here and in
		// setOutputParameter.
		if ((parmnum > 0) && (parmnum <= m_numStreamParms)) {
			(m_streamParms[parmnum - 1]).setSqlType(sqltype);
		}
	}
	protected int getSqlType(int parmnum) {
		// 9999 is returned for an out-of-range parameter and matches no case in getObject.
		int sqltype = 9999;
		if ((parmnum > 0) && (parmnum <= m_numStreamParms)) {
			sqltype = (m_streamParms[parmnum - 1]).getSqlType();
		}
		return sqltype;
	}
	protected boolean isOutputParameter(int parmnum) {
		if ((parmnum > 0) && (parmnum <= m_numStreamParms)) {
			return (m_streamParms[parmnum - 1]).isOutputParameter();
		}
		return false;
	}


	
	/**
	 * Asks ODBC for the length of the bound output value; isNull reads -1 as SQL NULL, and -1 is
	 * also returned for an out-of-range parameter.
	 */
	public int getParamLength(int parmnum) {
		if ((parmnum > 0) && (parmnum <= m_numStreamParms)) {
			return ODBC.SQLGetParmLen(m_hdbc, m_hSTMT, parmnum);
		}
		return -1;
	}

	public void registerOutParameter(int parmnum, int sqltype) throws SQLException {
		// Registers with scale 0.
		registerOutParameter(parmnum, sqltype, 0);
	}

	public void registerOutParameter(int parmnum, int sqltype, int scale) throws SQLException {
		int precision;

		// The JDBC type is stored before binding because getLong and getObject later choose how to
		// read the value from it.
		setSqlType(parmnum, sqltype);
		// Scales are kept only for parameters up to 256, the size of m_parmScaleArray less the
		// unused slot 0; getObject falls back to scale 4 above that.
		if (parmnum <= 256) {
			m_parmScaleArray[parmnum] = (byte)scale;
		}
		// Marks the slot as output so isNull accepts it; getters on a parameter not registered
		// here throw.
		setOutputParameter(parmnum, true);

		// sqltype is converted to the C type for binding
		// must set precision accordingly
		// precision is length except for decimal/numeric
		switch(sqltype) {
			// BIGINT is bound with code 2, the same code getLong and getBigDecimal read with, so
			// the value comes back as a decimal string; a width of 20 holds -9223372036854775808.
			case Types.BIGINT :
				precision = 20;
				sqltype = 2;
				break;
			case Types.BIT :
				precision = 1;
				sqltype = convertCType(sqltype);
				break;
			case Types.DATE :
				precision = 10;
				sqltype = 9;
				break;
			// DECIMAL and NUMERIC keep the JDBC type code unconverted and get the widest width,
			// 38.
			case Types.DECIMAL :
			case Types.NUMERIC :
				precision = 38;
				break;
			case Types.DOUBLE :
			case Types.FLOAT :
				precision = 22;
				sqltype = convertCType(sqltype);
				break;
			// A width of 11 holds the longest int text, -2147483648; SMALLINT's 6 likewise holds
			// -32768.
			case Types.INTEGER :
				precision = 11;
				sqltype = convertCType(sqltype);
				break;
			case Types.REAL :
				precision = 13;
				sqltype = convertCType(sqltype);
				break;
			case Types.SMALLINT:
				precision = 6;
				sqltype = convertCType(sqltype);
				break;
			case Types.TIME :
				precision = 8;
				sqltype = 10;
				break;
			case Types.TIMESTAMP :
				// The width grows with the fractional-second scale: scale 3 gives 19 + 3 + 1 = 23,
				// so the bound length is 24, and scale 0 keeps 19.
				precision = 19;
				if (scale > 0) {
					precision = precision + scale + 1;
				}
				sqltype = 11;
				break;
			case Types.TINYINT:
				precision = 4;
				// Bound as SMALLINT, so an unsigned value up to 255 keeps its sign.
				sqltype = convertCType(Types.SMALLINT);
				break;
			default:
				// Other types take their precision from getPrecision, limited to the range
				// 1..2000; a result of 0 or 5000 both become 2000, giving a bound length of 2001.
				precision = getPrecision(sqltype);
				if ((precision <= 0) || (precision > 2000)) {
					precision = 2000;
				}
				sqltype = convertCType(sqltype);
				break;
		}
		// Records that the statement now has at least one output parameter.
		m_hasOutputParams = true;
		// The buffer length passed is one more than the precision chosen above, together with the
		// caller's scale.
		ODBC.SQLBindOutputParameter(m_hdbc, m_hSTMT, parmnum, sqltype, precision + 1, scale);
	}

	public Object getObject(int parmnum) throws SQLException {
		Object obj = null;
		// The type is read before the NULL check, but for an unregistered parameter isNull throws
		// anyway, so 9999 never reaches the switch.
		int sqltype = getSqlType(parmnum);
		// A NULL value returns null here, ahead of the typed getters that would return 0 or false.
		if (isNull(parmnum)) {
			return null;
		}
		switch (sqltype) {
			case Types.BIT:
				obj = new Boolean(getBoolean(parmnum));
				break;
			// TINYINT and SMALLINT values are both returned as Integer, not Byte or Short.
			case Types.TINYINT:
				obj = new Integer(getInt(parmnum));
				break;
			case Types.BIGINT:
				// BIGINT goes through getLong, which reads the decimal string, so large values
				// keep every digit.
				obj = new Long((long)getLong(parmnum));
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				obj = (byte[])getBytes(parmnum);
				break;
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
				obj = (String)getString(parmnum);
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				// Parameters above 256 have no stored scale, so 4 is used; otherwise the scale
				// given at registration is applied with half-up rounding.
				if (parmnum > 256) {
					obj = getBigDecimal(parmnum, 4);
				}
				else {
					obj = getBigDecimal(parmnum, m_parmScaleArray[parmnum]);
				}
				break;
			case Types.INTEGER:
				obj = new Integer((int)getInt(parmnum));
				break;
			case Types.SMALLINT:
				obj = new Integer((int)getShort(parmnum));
				break;
			case Types.FLOAT:
			// FLOAT and REAL both come back as Float, while DOUBLE keeps full precision as Double.
			case Types.REAL:
				obj = new Float(getFloat(parmnum));
				break;
			case Types.DOUBLE:
				obj = new Double((double)getDouble(parmnum));
				break;
			case Types.DATE:
				obj = (java.sql.Date)getDate(parmnum);
				break;
			case Types.TIME:
				obj = (java.sql.Time)getTime(parmnum);
				break;
			case Types.TIMESTAMP:
				obj = (java.sql.Timestamp)getTimestamp(parmnum);
				break;
		}
		// Types with no case here, such as those bound through the default branch of
		// registerOutParameter, give null even when a value is present.
		return obj;
	}

	protected boolean isNull(int parmnum) throws SQLException {
		// Accepts only parameters flagged by registerOutParameter; an out-of-range number also
		// lands here, because isOutputParameter returns false for it.
		if (!isOutputParameter(parmnum)) {
			throw new java.sql.SQLException("AgOdbcCallableStatement::isNull Parameter:" + parmnum + " is not an OUTPUT parameter");
		}
		// The length is stored so that wasNull, called after any getter, reports on the parameter
		// that getter just read.
		lastParamLength = getParamLength(parmnum);
		return (lastParamLength== -1);
	}
	public boolean wasNull () throws java.sql.SQLException
	{
		// Reflects only the most recent isNull call; before any getter the stored -2 gives false.
		if (lastParamLength == -1) {
			return true;
		}
		return false;
	}

	protected void setOutputParameter(int parmnum, boolean isOutputParm) {
		if ((parmnum > 0) && (parmnum <= m_numStreamParms)) {
			(m_streamParms[parmnum - 1]).setOutputParameter(isOutputParm);
			if (isOutputParm)
			{
				// Only marking a parameter as output calls updateReadyToExec; clearing the flag
				// does not.
				updateReadyToExec(parmnum);
			}
		}
	}

	//
	// CallableStatement interface
	//
	public java.math.BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		// Uses scale 1000, so the result carries 1000 fractional digits; for example "1.5" comes
		// back as 1.5 followed by 999 zeros.
		return getBigDecimal(parameterIndex, 1000);
	}
	public Object getObject(int parameterIndex, java.util.Map map) throws SQLException {
		// The type map is ignored, and the value is built from the registered type as in
		// getObject(int).
		return getObject(parameterIndex);
	}
	public Ref getRef(int parameterIndex) throws SQLException {
		// Ref, Blob, Clob and Array values cannot be read by index and always throw.
		throw new java.sql.SQLException("Operation not supported");
	}
	public java.sql.Blob getBlob(int parameterIndex) throws SQLException {
		throw new java.sql.SQLException("Operation not supported");
	}
	public java.sql.Clob getClob(int parameterIndex) throws SQLException {
		throw new java.sql.SQLException("Operation not supported");
	}
    public java.sql.Array getArray(int parameterIndex) throws SQLException
    {
		throw new java.sql.SQLException("Operation not supported"); 
    }
	public java.sql.Date getDate(int parameterIndex, java.util.Calendar cal) throws SQLException {
		// The Calendar is ignored, so the value comes back exactly as the plain getter builds it;
		// the same holds for getTime and getTimestamp.
		return getDate(parameterIndex);
	}
	public java.sql.Time getTime(int parameterIndex, java.util.Calendar cal) throws SQLException {
		return getTime(parameterIndex);
	}
	public java.sql.Timestamp getTimestamp(int parameterIndex, java.util.Calendar cal) throws SQLException {
		return getTimestamp(parameterIndex);
	}
	public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
		// The type name is ignored, and the parameter is registered with scale 0.
		registerOutParameter(paramIndex, sqlType);
	}
	public void registerOutParameter(String paramName, int sqlType) throws SQLException {
		// Parameters can be named in no method of this class: each registerOutParameter, setter
		// and getter that takes a String name throws.
		throw new SQLException("Operation not supported");
	}
	public void registerOutParameter(String paramName, int sqlType, int scale) throws SQLException {
		throw new SQLException("Operation not supported");
	}
	public void registerOutParameter(String paramName, int sqlType, String typeName) throws SQLException {
		throw new SQLException("Operation not supported");
	}
	public java.net.URL
	 getURL(int paramIndex)
						 throws SQLException {
		// URL values are unsupported by index as well as by name.
		throw new SQLException("Operation not supported");
	 }
	public java.net.URL
	 getURL(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setURL(String paramName, java.net.URL val)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setNull(String paramName, int sqlType)
						 throws SQLException {
		// The named setters below all throw, so input values must be set by index through the
		// inherited setters.
		throw new SQLException("Operation not supported");
	 }
	public void
	 setBoolean(String paramName, boolean x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setByte(String paramName, byte x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setShort(String paramName, short x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setInt(String paramName, int x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setLong(String paramName, long x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setFloat(String paramName, float x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setDouble(String paramName, double x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setBigDecimal(String paramName, java.math.BigDecimal x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setString(String paramName, String x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setBytes(String paramName, byte[] x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setDate(String paramName, java.sql.Date x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setTime(String paramName, java.sql.Time x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setTimestamp(String paramName, java.sql.Timestamp x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setAsciiStream(String paramName,
								java.io.InputStream x,
								int length)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setBinaryStream(String paramName,
								 java.io.InputStream x,
								 int length)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setObject(String paramName,
						 Object x,
						 int targetSqlType,
						 int scale)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setObject(String paramName,
						 Object x,
						 int targetSqlType)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setObject(String paramName,
						 Object x)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setCharacterStream(String paramName,
									 java.io.Reader reader,
									 int length)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setDate(String paramName,
					 java.sql.Date x,
					 java.util.Calendar cal)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setTime(String paramName,
					 java.sql.Time x,
					 java.util.Calendar cal)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setTimestamp(String paramName,
								java.sql.Timestamp x,
								java.util.Calendar cal)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public void
	 setNull(String paramName, int sqlType, String typeName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public String
	 getString(String paramName)
						 throws SQLException {
		// Named getters all throw; callers must read output parameters by their 1-based index.
		throw new SQLException("Operation not supported");
	 }
	public boolean
	 getBoolean(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public byte
	 getByte(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public short
	 getShort(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public int
	 getInt(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public long
	 getLong(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public float
	 getFloat(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public double
	 getDouble(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public byte[]
	 getBytes(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public java.sql.Date
	 getDate(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public java.sql.Time
	 getTime(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public java.sql.Timestamp
	 getTimestamp(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public Object
	 getObject(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public java.math.BigDecimal
	 getBigDecimal(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public Object
	 getObject(String paramName,
					 java.util.Map map)
						 throws SQLException {
		// The type map is never consulted here either, because the call always throws before using
		// it.
		throw new SQLException("Operation not supported");
	 }
	public Ref
	 getRef(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public java.sql.Blob
	 getBlob(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public java.sql.Clob
	 getClob(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public java.sql.Array
	 getArray(String paramName)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public java.sql.Date
	 getDate(String paramName,
					 java.util.Calendar cal)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public java.sql.Time
	 getTime(String paramName,
					 java.util.Calendar cal)
						 throws SQLException {
		throw new SQLException("Operation not supported");
	 }
	public java.sql.Timestamp
	 getTimestamp(String paramName,
								java.util.Calendar cal)
						 throws SQLException {
		// The Calendar variants by name throw as well, in the same way as the plain named getters.
		throw new SQLException("Operation not supported");
	 }
}
