package com.syrorio.jdbc.oracle8;

import com.syrorio.jdbc.jutil.JdbcParser;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.SQLException;
import java.util.Calendar;

// --------------------------------------------------------------------------------
// PreparedStatement. Implementation of java.sql.PreparedStatement.
// --------------------------------------------------------------------------------
public class PreparedStatement extends Statement implements java.sql.PreparedStatement, com.syrorio.jdbc.jutil.Jdbc4PreparedStatement
{
	/**
	 * Passed as the null flag to the bind calls.
	 */
	protected static final boolean IS_NULL = true;
	protected static final boolean IS_NOT_NULL = false;

	protected PvBindVariableHelper m_bvHelper = null;
	/**
	 * Holds one helper per addBatch() call after the first, in call order.
	 */
	protected java.util.ArrayList m_bindVariables = null;
	/**
	 * True only when every parameter has been set since the last reset.
	 */
	protected boolean m_readyToExec = false;
	protected int m_paramCount = 0;
	// Contains a list of Boolean objects, which indicate whether the bind var
	// was ready to execute at the time when addBatch() was called.
	protected java.util.Vector m_readyList = null;
	// One flag per input parameter, allocated when the statement is parsed
	// with at least one parameter.
	protected boolean[] m_setParams = null;

	// ------------------------------------------------------------------------------
	// Constructor.
	// ------------------------------------------------------------------------------
	public PreparedStatement(Connection connIn, OraConnection oraconnIn, int fetchsizeIn)
	{
		super(connIn, oraconnIn, fetchsizeIn);
	}

	// ------------------------------------------------------------------------------
	// Update the ready-to-exec flag upon each setXXX() call.
	// ------------------------------------------------------------------------------
	private void updateReadyToExec(int i)
	{
		// Once the statement is known to be ready the flags are no longer kept; they are reset by
		// clearParameters(), addBatch() and a new parse. pos is 1-based and must lie within
		// 1..m_paramCount.
		if (!m_readyToExec && null != m_setParams)
		{
			// Mark the (1-based) parameter as set.
			m_setParams[i-1] = true;
		}
	}

	// ------------------------------------------------------------------------------
	// Check readyToExec flag and calculate its value based on other info if it is
	// false for some reason.
	// ------------------------------------------------------------------------------
	private boolean getReadyToExecStatus()
	{
		// A true result is cached, so later calls skip the scan. With no parameter array, for
		// example after a parse with zero parameters, the statement counts as ready.
		if (!m_readyToExec)
		{
			// ready unless some parameter in the setParams[] array is still unset
			m_readyToExec = true;
			if (null != m_setParams)
			{
				for (int j = 0; j < m_paramCount; j++)
				{
					if (!m_setParams[j])
					{
						m_readyToExec = false;
						break;
					}
				}
			}
		}
		return m_readyToExec;
	}

	// ------------------------------------------------------------------------------
	//parsePreparedStmt() member function.
	//This function creates a new OraCursor if there is none yet or if the
	//existing one cannot hold maxNParams parameters, then parses the statement.
	// ------------------------------------------------------------------------------

	void parsePreparedStmt(String stmt, int maxNParams) throws SQLException
	{
		boolean canReuse = false;

		// Closing without dropping data lets the cursor be reused; for example, a cursor built for
		// 5 parameters serves a statement with 3, while one with 6 needs a new cursor.
		if (null != m_oracursor)
		{
			// close, but don't remove data.
			closeCursor(false);
			// reuse the cursor if it can hold enough parameters
			canReuse = (maxNParams <= m_oracursor.getMaxNParams());
		}
		if (!canReuse)
		{
			m_oracursor = new OraCursor(m_oraconn, m_fetchsize, maxNParams);
		}

		boolean bReturn = m_oracursor.parse(stmt);
		if (bReturn) // an error occurred
		{
			SQLException x = m_oracursor.getException();
			// The cursor is closed before the error is rethrown, so a failed parse leaves no
			// usable cursor.
			closeCursor(true);
			throw x;
		}
		// With zero parameters, m_setParams is not reallocated; the readiness scan only looks at
		// the first m_paramCount flags, so any earlier array has no effect.
		m_paramCount = maxNParams;

		// tentatively ready-to-exec
		if (m_paramCount == 0)
			m_readyToExec = true;
		else
		{
			m_setParams = new boolean[m_paramCount];
			for (int i = 0; i < m_paramCount; i++)
				m_setParams[i] = false;
			m_readyToExec = false;
		}
	}

	// ------------------------------------------------------------------------------
	// convertPreparedStmt() member function.
	// ------------------------------------------------------------------------------
	protected void convertPreparedStmt(String stmt) throws SQLException
	{
		String strippedStatement = null;
		boolean storedProc = false;
		int count = 0;

		// don't know if it's a stored proc {call procname ... } so try jdbc packaging
		if (-1 != stmt.indexOf('{'))
		{
			// Only the all-upper or all-lower spelling marks a stored procedure; a mixed-case form
			// is converted but not wrapped.
			if ((-1 != stmt.indexOf("CALL")) || (-1 != stmt.indexOf("call")))
			{
				JdbcParser jParser = new JdbcParser(stmt);
				strippedStatement = jParser.stripJdbcPackaging();
				stmt = strippedStatement;
				storedProc = true;
			}

			// Convert {...} to standard SQL. Use this also for stored procedures.
			JdbcParser jParser = new JdbcParser(stmt);
			strippedStatement = jParser.getPrepareStmt();
			count = jParser.getParameterCount();
			stmt = strippedStatement;
		}

		// When '?' markers remain, the count comes from this last parse; with neither '{' nor '?'
		// it stays 0.
		if (-1 != stmt.indexOf('?'))
		{
			JdbcParser jParser = new JdbcParser(stmt);
			stmt = jParser.getPrepareStmt();
			count = jParser.getParameterCount();
		}

		// if a stored proc, wrap in BEGIN...END; block
		if (storedProc)
		{
			// The wrapped call is parsed as an anonymous block.
			stmt = "BEGIN " + stmt + " END;";
		}

		// The count variable now has the actual parameter value.
		parsePreparedStmt(stmt, count);
	}

	public int executeUpdate() throws SQLException {
		return executeUpdate(true, true);
	} // executeUpdate()

	// -------------------------------------------------------------------------------------
	// Executes the parsed statement as an update. The first parameter controls whether
	// batch mode is checked first, the second whether all parameters must have been set.
	// Used by executeUpdate() and executeBatch().
	// -------------------------------------------------------------------------------------
	protected int executeUpdate(boolean checkBatch, boolean checkThatParametersAreSet ) throws SQLException
	{
		int i = -1;

		if (checkBatch)
			checkBatchMode();

		checkStatement();

		if (checkThatParametersAreSet && !getReadyToExecStatus())
			throw new SQLException(Oracle8Rsrc.getString(11));

		m_resultset = null;
		// Reset first so that a failed execution leaves the count at 0.
		m_updatecnt = 0;	// m_updatecnt is set to value from execution later on

		boolean bReturn = m_oracursor.exec();

		if (bReturn) // an error occurred
		{
			SQLException x = m_oracursor.getException();
			closeCursor(true);
			throw x;
		}
		m_updatecnt = m_oracursor.m_rowcount;
		m_resultset = null;
		m_closed = false;
		i = m_updatecnt;
		return i;
	} // executeUpdate()


	public java.sql.ResultSet executeQuery() throws SQLException {
		checkBatchMode();

		if (!getReadyToExecStatus())
			throw new SQLException(Oracle8Rsrc.getString(11));

		boolean bCanCombineExecFetch = true;

		checkStatement();

		// The describe and bind of select columns happen only on the first execution; later
		// executions reuse them and drop the reference to the previous result set.
		if (null == m_resultset)
		{
			// no previous result set: describe and bind the select columns
			m_updatecnt = 0;
			boolean bReturn = m_oracursor.describe();
			if (bReturn) // an error occurred
			{
				SQLException x = m_oracursor.getException();
				closeCursor(true);
				throw x;
			}

			// With a BLOB column, rows are fetched one at a time and execute and fetch run as two
			// separate calls.
			if (m_oracursor.blobColumnPresent())
			{
				m_fetchsize = 1;
				m_oracursor.m_fetchsize = 1;
				bCanCombineExecFetch = false;
			}

			bReturn = m_oracursor.bindSelectColumns();
			if (bReturn) // an error occurred
			{
				SQLException x = m_oracursor.getException();
				closeCursor(true);
				throw x;
			}
		}
		else
		{
			// This kills the previous m_resultset not yet closed by the user
			m_resultset = null;
		}
		boolean bReturn;
		if (bCanCombineExecFetch)
			bReturn = m_oracursor.execFetch();
		else
		{
			bReturn = m_oracursor.exec();
			if (!bReturn)
				bReturn = m_oracursor.fetchNext();
		}
		if (bReturn) // an error occurred
		{
			// These two cursor codes mark the end of the rows and are not errors; any other code
			// closes the cursor and throws.
			if ((m_oracursor.m_crc != 1403) && (m_oracursor.m_crc != 100))
			{
				SQLException x = m_oracursor.getException();
				closeCursor(true);
				throw x;
			}
		}

		m_resultset = new ResultSet(m_oraconn, this, m_oracursor, m_fetchsize);
		if ((m_oracursor.m_crc == 1403) || (m_oracursor.m_crc == 100))
		{
			m_resultset.m_eof = true;
			// At end of data the result set's fetch size becomes the number of rows actually
			// fetched.
			m_resultset.m_fetchsize = m_oracursor.m_rowcount;
		}

		m_closed = false;
		return ((java.sql.ResultSet)m_resultset);

	} // executeQuery()


/**
* execute - runs the statement as a query or as an update, depending on
* the parsed statement type. Returns true if a result set was produced.
*/
	public boolean execute() throws SQLException {

		int i = m_oracursor.getParsedStatementType();
		boolean bQuery = true;

		// Types 2 through 9 run as updates; type 1 and any unlisted value run as a query.
		switch (i)
		{
			case 2:
				bQuery = false;
				break;
			case 3:
				bQuery = false;
				break;
			case 4:
				bQuery = false;
				break;
			case 5:
				bQuery = false;
				break;
			case 6:
				bQuery = false;
				break;
			case 7:
				bQuery = false;
				break;
			case 8:
				bQuery = false;
				break;
			case 9:
				bQuery = false;
				break;
			case 1:
				bQuery = true;
				break;
			default:
				break;
		}

		if (bQuery)
		{
			java.sql.ResultSet rs = executeQuery();
			if (rs == null)
				bQuery = false;
		}
		else
			executeUpdate();
		return bQuery;
	} // execute()

	public void setNull(int pos, int type) throws SQLException {
		byte[] binData = null;
		String textData = null;

		// Unlike the value setters, this check runs even in batch mode.
		checkStatement();

		// Types not listed, for example JAVA_OBJECT, bind nothing and leave the parameter unset,
		// so a later execution fails the readiness check.
		switch (type) {
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.BIT:
			case java.sql.Types.BIGINT:
				if (m_batchModeOn)
				{
					allocateBVHelper();
					//pos, value
					m_bvHelper.setValue(pos, 0, IS_NULL);
					updateReadyToExec(pos);
					return;
				}
				if (m_oracursor.setInputValue(pos, 0, IS_NULL))
					throw (m_oracursor.getException());
				updateReadyToExec(pos);
				break;
			case java.sql.Types.REAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
				if (m_batchModeOn)
				{
					allocateBVHelper();
					m_bvHelper.setValue(pos, (double)0.0, IS_NULL);
					updateReadyToExec(pos);
					return;
				}
				if (m_oracursor.setInputValue(pos, (double)0.0, IS_NULL))
					throw (m_oracursor.getException());
				updateReadyToExec(pos);
				break;
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
			// DECIMAL and NUMERIC nulls are bound as text, matching setBigDecimal(), which binds
			// values as strings.
			case java.sql.Types.DECIMAL:
			case java.sql.Types.NUMERIC:
				if (m_batchModeOn)
				{
					allocateBVHelper();
					m_bvHelper.setValue(pos, textData, IS_NULL);
					updateReadyToExec(pos);
					return;
				}
				if (m_oracursor.setInputValue(pos, textData, IS_NULL))
					throw (m_oracursor.getException());
				updateReadyToExec(pos);
				break;
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
				if (m_batchModeOn)
				{
					allocateBVHelper();
					m_bvHelper.setValue(pos, binData, IS_NULL, false);
					updateReadyToExec(pos);
					return;
				}
				if (m_oracursor.setInputValue(pos, binData, IS_NULL, false))
					throw (m_oracursor.getException());
				updateReadyToExec(pos);
				break;
			case java.sql.Types.DATE:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
				if (m_batchModeOn)
				{
					allocateBVHelper();
					m_bvHelper.setValue(pos, (java.sql.Timestamp)null, IS_NULL);
					updateReadyToExec(pos);
					return;
				}
				if (m_oracursor.setInputValue(pos, (java.sql.Timestamp)null, IS_NULL))
					throw (m_oracursor.getException());
				updateReadyToExec(pos);
				break;
			case java.sql.Types.BLOB:
				if (m_batchModeOn)
				{
					allocateBVHelper();
					m_bvHelper.setValue(pos, (java.sql.Blob)null, IS_NULL);
					updateReadyToExec(pos);
					return;
				}
				if (m_oracursor.setInputValue(pos, (java.sql.Blob)null, IS_NULL))
					throw (m_oracursor.getException());
				updateReadyToExec(pos);
				break;
			case java.sql.Types.CLOB:
				if (m_batchModeOn)
				{
					allocateBVHelper();
					m_bvHelper.setValue(pos, (java.sql.Clob)null, IS_NULL);
					updateReadyToExec(pos);
					return;
				}
				if (m_oracursor.setInputValue(pos, (java.sql.Clob)null, IS_NULL))
					throw (m_oracursor.getException());
				updateReadyToExec(pos);
				break;
		}

	}

	// ------------------------------ PreparedStatement interface----------------------
	//-----------------------------------------------------------------------

	public void setBoolean(int pos, boolean value) throws SQLException {
		// A boolean is bound as the integer 1 or 0.
		int i = 1;
		if (!value) i = 0;
		setInt(pos, i);
	}

	public void setByte(int pos, byte value) throws SQLException {
		setInt(pos, value);
}

	public void setShort(int pos, short value) throws SQLException {
		setInt(pos, value);
	}

	public void setInt(int pos, int value) throws SQLException {
		// In batch mode the value is stored in the helper and the cursor is not touched until
		// executeBatch().
		if (m_batchModeOn)
		{
			allocateBVHelper();
			m_bvHelper.setValue(pos, value, IS_NOT_NULL);
			updateReadyToExec(pos);
			return;
		}
		checkStatement();

		if (m_oracursor.setInputValue(pos, (int)value, IS_NOT_NULL))
			throw (m_oracursor.getException());
		updateReadyToExec(pos);
	}

	public void setLong(int pos, long value) throws SQLException {
		// Bound as decimal text because the integer path only carries an int; for example,
		// 4294967297 would otherwise lose its high bits.
		setString(pos, Long.toString(value));
	}

	public void setFloat(int pos, float value) throws SQLException {
		setDouble(pos, value);
	}

	public void setDouble(int pos, double value) throws SQLException {
		if (m_batchModeOn)
		{
			allocateBVHelper();
			m_bvHelper.setValue(pos, value, IS_NOT_NULL);
			updateReadyToExec(pos);
			return;
		}
		checkStatement();
		if (m_oracursor.setInputValue(pos, (double)value, IS_NOT_NULL))
			throw (m_oracursor.getException());
		updateReadyToExec(pos);
	}

	public void setClob(int pos, java.sql.Clob x) throws SQLException {
		if (m_batchModeOn)
		{
			allocateBVHelper();
			m_bvHelper.setValue(pos, x, IS_NOT_NULL);
			updateReadyToExec(pos);
			return;
		}
		checkStatement();
		if (m_oracursor.setInputValue(pos, x, IS_NOT_NULL))
			throw (m_oracursor.getException());
		updateReadyToExec(pos);
	}

	public void setBlob(int pos, java.sql.Blob x) throws SQLException {
		if (m_batchModeOn)
		{
			allocateBVHelper();
			m_bvHelper.setValue(pos, x, IS_NOT_NULL);
			updateReadyToExec(pos);
			return;
		}
		checkStatement();

		if (m_oracursor.setInputValue(pos, (java.sql.Blob)x, IS_NOT_NULL))
			throw (m_oracursor.getException());
		updateReadyToExec(pos);
	}

	public void setBytes(int pos, byte[] value) throws SQLException {
		setBytes(pos, value, false);
	}
	public void setBytes(int pos, byte[] value, boolean bAscii) throws SQLException {
		if (m_batchModeOn) {
			allocateBVHelper();
			m_bvHelper.setValue(pos, value, IS_NOT_NULL, bAscii);
			updateReadyToExec(pos);
			return;
		}
		checkStatement();

		if (m_oracursor.setInputValue(pos, (byte[])value, IS_NOT_NULL, bAscii))
			throw (m_oracursor.getException());
		updateReadyToExec(pos);
	}

	public void setBigDecimal(int pos, BigDecimal value) throws SQLException {
		// BigDecimal.toString() can give exponent form; for example, new BigDecimal("1E+3") yields
		// "1E+3".
		if (value != null)
			setString(pos, value.toString());
		else
			setNull(pos, java.sql.Types.NUMERIC);
	}

	public void setString(int pos, String value) throws SQLException {
		if (m_batchModeOn)
		{
			allocateBVHelper();
			m_bvHelper.setValue(pos, value, IS_NOT_NULL);
			updateReadyToExec(pos);
			return;
		}
		checkStatement();

		if (m_oracursor.setInputValue(pos, (String)value, IS_NOT_NULL))
			throw (m_oracursor.getException());
		updateReadyToExec(pos);
	}

	public void setTime(int pos, java.sql.Time value) throws SQLException {
		if (value != null) {
			// Times and dates are bound as timestamps built from the same milliseconds; a null
			// binds a TIMESTAMP null.
			java.sql.Timestamp ts = new java.sql.Timestamp(value.getTime());
			setTimestamp(pos, ts);
		} else
			setNull(pos, java.sql.Types.TIMESTAMP);
	}

	public void setDate(int pos, java.sql.Date value) throws SQLException {
		if (value != null) {
			java.sql.Timestamp ts = new java.sql.Timestamp(value.getTime());
			setTimestamp(pos, ts);
		} else
			setNull(pos, java.sql.Types.TIMESTAMP);
	}

	public void setTimestamp(int pos, java.sql.Timestamp value) throws SQLException {
		if (m_batchModeOn)
		{
			allocateBVHelper();
			m_bvHelper.setValue(pos, value, IS_NOT_NULL);
			updateReadyToExec(pos);
			return;
		}
		checkStatement();

		if (m_oracursor.setInputValue(pos, (java.sql.Timestamp)value, IS_NOT_NULL))
			throw (m_oracursor.getException());
		updateReadyToExec(pos);
	}

	public void setAsciiStream(int pos, java.io.InputStream value, int length) throws SQLException {
		checkStatement();
		// Exactly length bytes must be read; a shorter stream raises error 13. A read failure is
		// rethrown with its message only.
		byte inbytes[] = new byte[length];
		int outlength = 0;
		int offset = 0;
		while (length > offset)
		{
			try
			{
				outlength = value.read(inbytes, offset, (length-offset));
				if (-1 == outlength)
					break;
				offset += outlength;
			}
			catch (Exception e)
			{
				throw new SQLException( e.getMessage() );
			}
		}
		if (offset != length)
			throw new SQLException(Oracle8Rsrc.getString(13));
		// The bytes are bound with the ASCII flag set, unlike setBinaryStream().
		setBytes(pos, inbytes, true);
	}

	public void setUnicodeStream(int pos, java.io.InputStream value, int length) throws SQLException {

		checkStatement();
		byte inbytes[] = new byte[length];
		int outlength = 0;
		int offset = 0;

		// Two bytes form one char, so the byte length must be even.
		if ((length % 2) != 0) // if not multiple of 2 bytes, bail out
			throw new SQLException(Oracle8Rsrc.getString(12));

		while (length > offset)
		{
			try
			{
				outlength = value.read(inbytes, offset, (length-offset));
				if (-1 == outlength)
					break;
				offset += outlength;
			}
			catch (Exception e)
			{
				throw new SQLException( e.getMessage() );
			}
		}
		if (offset != length)
			throw new SQLException(Oracle8Rsrc.getString(13));

		int len = inbytes.length;
		StringBuffer sBuf = new StringBuffer();
		for (int i=0; i<len; i+=2) {
			// The pairs are big-endian; for example, bytes 0x00 0x41 give 'A'.
			int hiC = (inbytes[i] & 0xff) << 8;		//lop off high order bits
			int loC = (i+1 < len) ? inbytes[i+1] & 0xff : 0;
			char c = (char) (hiC | loC);
			sBuf.append(c);
		}

		String result = sBuf.toString();
		setString(pos, result);
	}

	public void setBinaryStream(int pos, java.io.InputStream value, int length) throws SQLException {
		checkStatement();
		byte inbytes[] = new byte[length];
		int outlength = 0;
		int offset = 0;
		while (length > offset)
		{
			try
			{
				outlength = value.read(inbytes, offset, (length-offset));
				if (-1 == outlength)
					break;
				offset += outlength;
			}
			catch (Exception e)
			{
				throw new SQLException( e.getMessage() );
			}
		}
		if (offset != length)
			throw new SQLException(Oracle8Rsrc.getString(13));

		setBytes(pos, inbytes);
	}

	public void setObject(int pos, Object value, int type, int scale) throws SQLException {
		// The scale is ignored.
		setObject(pos, value, type);
	}

	public void setObject(int pos, Object value, int type) throws SQLException {
		// A null value becomes an SQL NULL of the requested type.
		if (null == value) {
			setNull(pos, type);
			return;
		}

		// Types not listed bind nothing; BLOB and CLOB need objects of exactly those interfaces,
		// or the cast throws ClassCastException.
		switch (type) {
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.BIT:
				setInt(pos, getInt(value, type));
				break;
			// BIGINT goes through setLong(), so it is bound as text.
			case java.sql.Types.BIGINT:
				setLong(pos, getLong(value, type));
				break;
			case java.sql.Types.REAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
				setDouble(pos, getDouble(value, type));
				break;
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.NUMERIC:
				setString(pos, getString(value, type));
				break;
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
				setBytes(pos, getByteArray(value, type), false);
				break;
			case java.sql.Types.DATE:
				setDate(pos, getDate(value, type));
				break;
			case java.sql.Types.TIME:
				setTime(pos, getTime(value, type));
				break;
			case java.sql.Types.TIMESTAMP:
				setTimestamp(pos, getTimestamp(value, type));
				break;
			case java.sql.Types.BLOB:
				setBlob(pos, (java.sql.Blob)value);
				break;
			case java.sql.Types.CLOB:
				setClob(pos, (java.sql.Clob)value);
				break;
		}
	}

	public void setObject(int pos, Object value) throws SQLException {

		setObject(pos, value, OraTypeMgr.getBestJdbcType(value));
	}

	/**
	 * Batch state is untouched; only the current values and their readiness are cleared.
	 */
	public void clearParameters() throws SQLException {
		if (null != m_oracursor && !m_batchModeOn)
			m_oracursor.clearInputParams();
		// Dropping the helper discards any values set since the last addBatch().
		m_bvHelper = null;
		m_readyToExec = false;
		if (null != m_setParams)
			for (int i = 0; i < m_setParams.length; i++)
				m_setParams[i] = false;
	}

	// ------------------------------ Helper functions ----------------------
	//----------------------------------------------------------------------
	private int getInt(Object value, int toJdbcType) throws SQLException {
		// Narrowing conversions truncate silently; for example, Long 4294967297 gives 1 and Double
		// 3.9 gives 3. A non-numeric String throws NumberFormatException, not SQLException.
		if (value instanceof String)
			return Integer.valueOf((String)value).intValue();
		if (value instanceof BigDecimal)
			return ((BigDecimal)value).intValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Integer)
			return ((Integer)value).intValue();
		if (value instanceof Long)
			return ((Long)value).intValue();
		if (value instanceof Float)
			return ((Float)value).intValue();
		if (value instanceof Double)
			return ((Double)value).intValue();
		if (value instanceof Short)
			return ((Short)value).intValue();

		throw new SQLException(Oracle8Rsrc.getString(15));
	}

	private long getLong(Object value, int toJdbcType) throws SQLException {
		if (value instanceof String)
			return Long.valueOf((String)value).longValue();
		if (value instanceof BigDecimal)
			return ((BigDecimal)value).longValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1L : 0L;
		if (value instanceof Integer)
			return ((Integer)value).longValue();
		if (value instanceof Long)
			return ((Long)value).longValue();
		if (value instanceof Float)
			return ((Float)value).longValue();
		if (value instanceof Double)
			return ((Double)value).longValue();
		if (value instanceof Short)
			return ((Short)value).longValue();

		throw new SQLException(Oracle8Rsrc.getString(15));
	}

	private double getDouble(Object value, int toJdbcType) throws SQLException {
		if (value instanceof String)
			return Double.valueOf((String)value).doubleValue();
		if (value instanceof BigDecimal)
			return ((BigDecimal)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1.0 : 0.0;
		if (value instanceof Integer)
			return ((Integer)value).doubleValue();
		if (value instanceof Long)
			return ((Long)value).doubleValue();
		if (value instanceof Float)
			return ((Float)value).doubleValue();
		if (value instanceof Double)
			return ((Double)value).doubleValue();
		if (value instanceof Short)
			return ((Short)value).doubleValue();

		throw new SQLException(Oracle8Rsrc.getString(15));
	}

	private String getString(Object value, int toJdbcType) throws SQLException {
		return OraTypeMgr.getString(value, toJdbcType);
	}

	private byte[] getByteArray(Object value, int toJdbcType) throws SQLException {
		if (value instanceof String)
			return ((String)value).getBytes();
		if (value instanceof byte[])
			return (byte[])value;
		throw new SQLException(Oracle8Rsrc.getString(15));
	}

	private java.sql.Date getDate(Object value, int toJdbcType) throws SQLException {
		// The String must be in the form accepted by java.sql.Date.valueOf, or
		// IllegalArgumentException is thrown.
		if (value instanceof String)
			return java.sql.Date.valueOf((String)value);
		if (value instanceof java.sql.Date)
			return (java.sql.Date)value;
		if (value instanceof java.sql.Timestamp) {
			java.sql.Timestamp t = (java.sql.Timestamp)value;
			return new java.sql.Date(t.getTime());
		}
		throw new SQLException(Oracle8Rsrc.getString(15));
	}

	private java.sql.Time getTime(Object value, int toJdbcType) throws SQLException {
		if (value instanceof String)
			return java.sql.Time.valueOf((String)value);
		if (value instanceof java.sql.Time)
			return (java.sql.Time)value;
		if (value instanceof java.sql.Timestamp) {
			java.sql.Timestamp t = (java.sql.Timestamp)value;
			return new java.sql.Time(((java.sql.Timestamp)value).getTime());
		}
		// No conversion available: report it
		String jdbcTypeName = OraTypeMgr.getJDBCTypeName(toJdbcType);
		String oracleTypeName = value.getClass().getName();
		OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName); // throws exception
		// Never reached, because throwNotSupported() always throws.
		return null;
	}

	private java.sql.Timestamp getTimestamp(Object value, int toJdbcType) throws SQLException {
		if (value instanceof String)
			return java.sql.Timestamp.valueOf((String)value);
		if (value instanceof java.sql.Date)
			return new java.sql.Timestamp(((java.sql.Date)value).getTime());
		if (value instanceof java.sql.Timestamp)
			return (java.sql.Timestamp)value;
		// No conversion available: report it
		String jdbcTypeName = OraTypeMgr.getJDBCTypeName(toJdbcType);
		String oracleTypeName = value.getClass().getName();
		OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName); // throws exception
		// Never reached, because throwNotSupported() always throws.
		return null;
	}

	private final void throwNotImplemented() throws SQLException
	{
		throw new SQLException(Oracle8Rsrc.getString(17));
	}

	// ------------------------------ Added for Batch Mode Processing ----------------------
	// The PreparedStatement interface also needs to have the addBatch() method. This is to be
	// called in place of the standard addBatch(String sql) method used for non-prepared statements.
	// The default behaviour of this method is to store the bind variables in an internal list
	// when setXXX() is called after the addBatch() method is invoked. The bind variables are
	// stored in following way:
	// - set of one or multiple bind variables is surrounded with addBatch() calls
	// - bind variables are set with setXXX() methods according to JDBC standard
	// - if one of the setXXX() methods is called after addBatch() method has been called,
	//   a new pvBindVariableHelper is initialized and bind contents are attached to it
	// This way, a vector will include as many object elements as there are executions with
	// new bind variable values are to be executed.
	// ------------------------------ End batch mode processing stuff ----------------------

	public void addBatch() throws SQLException
	{
		// A new vector element will be provided by the bind variables
		// vector when new bind variables are explicitly stored
		// after the addBatch() call.
		if (null == m_bindVariables)
			m_bindVariables = new java.util.ArrayList();
		if (null == m_readyList)
			m_readyList = new java.util.Vector();

		// Takes the readiness of the values set since the last addBatch(); the flags are then
		// reset so the next entry is judged on its own setters.
		getReadyToExecStatus();
		m_readyList.add(new Boolean(m_readyToExec));
		m_readyToExec = false;

		if (null != m_setParams)
			for (int i = 0; i < m_setParams.length; i++)
				m_setParams[i] = false;

		// On the first call batch mode is still off, so the values already bound to the cursor
		// become entry 0 and no helper is stored.
		if (m_batchModeOn) {
			// Add the complete bind variables object set up
			// to process, re-set bind variables and continue
			m_bindVariables.add(m_bvHelper);
			m_bvHelper = null;
		}

		m_batchModeOn = true;
	}

	public void addBatch(String sql) throws SQLException
	{
		/* this is a conflict with the addbatch() in statement class */
		throw new SQLException(Oracle8Rsrc.getString(47));
	}

	/**
	 * Each addBatch() call records one entry in m_readyList, but the first call stores no helper,
	 * so m_readyList holds nItem + 1 flags. Entry 0 describes the values bound straight to the
	 * cursor before the first addBatch(). Values set after the last addBatch() are never executed
	 * and are dropped by clearBatch().
	 */
	public int[] executeBatch() throws SQLException
	{
		// Number of results will exceed the number of items in the bind variables
		// vector by one for the instance which does not include any actual bind variables
		// (if such execution was included in the batch).
		if (!m_batchModeOn) // no statements added, don't do anything
			return new int[0];

		checkStatement();
		int nItem = 0;
		if (null != m_bindVariables)
			nItem = m_bindVariables.size();
		PvBindVariableHelper bvHelper = null;
		// One slot for the direct binding plus one per stored helper; for example, three
		// addBatch() calls give nItem 2 and three results.
		int results[] = new int[nItem + 1];
		try
		{
			int i = 0;
			try
			{
				// First we run the vanilla version of the prepared parse handle,
				// outside the loop. The parse handle already contains all the info.
				m_readyToExec = ((Boolean)(m_readyList.get(i))).booleanValue();
				// Batch mode is on for the whole run, so the batch check is skipped; the readiness
				// check still applies to every entry.
				results[i] = executeUpdate(false, true);
				// Then use the bind variables from the list.
				for (i = 1; i <= nItem; i++)
				{
					bvHelper = (PvBindVariableHelper)m_bindVariables.get(i - 1);
					m_readyToExec = ((Boolean)(m_readyList.get(i))).booleanValue();
					// Rebinds the whole stored set onto the same cursor before each run, so values
					// not set in this entry keep whatever the cursor held from the previous run.
					if (null != bvHelper)
						bvHelper.preparedBindAll(m_oracursor);
					results[i] = executeUpdate(false, true);
				}
			} // try-inner
			catch (SQLException xx)
			{
				// Only the counts of runs finished before the failing one are reported; for
				// example, a failure at i == 2 yields two counts.
				int res[] = new int[i];
				for (int j = 0; j < i; j++)
					res[j] = results[j];
				BatchUpdateException ex = new BatchUpdateException(xx.toString(), res);
				ex.setNextException(xx); // append the real exception here
				throw ex;
			}
		} // try-outer
		finally
		{
			// Runs on success and on failure, so a failed batch cannot be executed again and its
			// parameters are cleared as well.
			clearBatch(); // this also clears the parameters
		}
		return results;
	}

	public void clearBatch() throws SQLException
	{
		// Clear the parameters, the stored bind variables and the
		// ready flags of the batch.
		// clearBatch() is also implicitly called after executeBatch().
		// Turning batch mode off makes the next setters bind straight to the cursor again.
		m_batchModeOn = false;
		clearParameters();
		// Both lists are cleared, not released, so a later batch reuses them.
		if (null != m_bindVariables)
			m_bindVariables.clear();
		if (null != m_readyList)
			m_readyList.clear();
		m_bvHelper = null;
	}

	public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException
	{
		checkStatement();
		// length counts chars, not bytes; a reader that ends early raises error 13.
		char inchars[] = new char[length];
		int outlength = 0;
		int offset = 0;
		while (length > offset)
		{
			try
			{
				outlength = reader.read(inchars, offset, (length-offset));
				if (-1 == outlength)
					break;
				offset += outlength;
			}
			catch (Exception e)
			{
				throw new SQLException( e.getMessage() );
			}
		}
		if (offset != length)
			throw new SQLException(Oracle8Rsrc.getString(13));
		setString(parameterIndex, new String(inchars));
	}

	public void setRef(int i, Ref x) throws SQLException
	{
		throwNotImplemented();
	}

	public void setArray(int i, Array x) throws SQLException
	{
		throwNotImplemented();
	}

	public java.sql.ResultSetMetaData getMetaData() throws SQLException
	{
		// Built from the current cursor, so the statement must already be parsed.
		return new ResultSetMetaData(m_oracursor);
	}

	public void setDate(int pos, java.sql.Date x, Calendar cal) throws SQLException
	{
		// Only a null Calendar is accepted; any other Calendar raises error 17.
		if (null == cal)
			setDate(pos, x);
		else
			throwNotImplemented();
	}

	public void setTime(int pos, java.sql.Time x, Calendar cal) throws SQLException
	{
		if (null == cal)
			setTime(pos, x);
		else
			throwNotImplemented();
	}

	public void setTimestamp(int pos, java.sql.Timestamp x, Calendar cal) throws SQLException
	{
		if (null == cal)
			setTimestamp(pos, x);
		else
			throwNotImplemented();
	}

	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException
	{
		// typeName is ignored; only the object types are rejected, and every other type is passed
		// to setNull(int, int).
		switch (sqlType)
		{
			case java.sql.Types.JAVA_OBJECT:
			case java.sql.Types.DISTINCT:
			case java.sql.Types.STRUCT:
			case java.sql.Types.ARRAY:
			case java.sql.Types.REF:
				throwNotImplemented();
				break;
			default:
				break;
		}
		setNull(paramIndex, sqlType);
	}

	// Allocate m_bvHelper if not already allocated.
	// This is used by before each setXXX() method that uses
	// PvBindVariableHelper.
	protected void allocateBVHelper()
	{
		// One helper collects the values of one batch entry; addBatch() hands it to the list and
		// clears the field.
		if (null == m_bvHelper)
			m_bvHelper = new PvBindVariableHelper();
	}

	public void setURL(int paramIndex, URL x) throws SQLException {
		throw new SQLException("Not yet supported");
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLException("Not yet supported");
	}

} // PreparedStatement
