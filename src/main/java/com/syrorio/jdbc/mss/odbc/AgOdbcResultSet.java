package com.syrorio.jdbc.mss.odbc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A result set over an ODBC statement handle: rows are fetched with SQLFetch (SQLFetchScroll when
 * the statement's cursor scrolls) and each value is read with SQLGetData. Updates are bound to the
 * columns and applied to the current row with SQLSetPos.
 *
 * A catalog result set can present fewer columns (setColumnMappings), describe columns an ODBC 2
 * driver does not return (setMetaResults: they read as null), and name the column holding SQL type
 * codes (setSQLTypeColumn: ODBC 2 date and time codes are given as JDBC ones).
 */
public class AgOdbcResultSet extends AgOdbcObject implements AgOdbcResultSetInterface, com.syrorio.jdbc.jutil.Jdbc4ResultSet
{
	// SQLFetchScroll orientations and SQLSetPos operations
	private static final int SQL_FETCH_NEXT = 1, SQL_FETCH_FIRST = 2, SQL_FETCH_LAST = 3,
		SQL_FETCH_PRIOR = 4, SQL_FETCH_ABSOLUTE = 5, SQL_FETCH_RELATIVE = 6;
	private static final int SQL_REFRESH = 1, SQL_UPDATE = 2, SQL_DELETE = 3, SQL_ADD = 4;
	// SQLFreeStmt options
	private static final int SQL_CLOSE = 0, SQL_DROP = 1, SQL_UNBIND = 2;
	// SQLColAttributes attributes
	private static final int SQL_COLUMN_TYPE = 2, SQL_COLUMN_SCALE = 5;
	private static final int SQL_ATTR_ROW_NUMBER = 14;
	// row status values
	private static final int SQL_ROW_DELETED = 1, SQL_ROW_UPDATED = 2, SQL_ROW_ADDED = 4;

	protected AgOdbc ODBC;
	protected int m_hDBC;
	protected int m_hSTMT;
	/** The statement that made this result set; null for catalog result sets. */
	protected AgOdbcStatement m_ResultStmt;
	/**
	 * True when the handle belongs to the statement (close only closes the cursor); false when the
	 * result set owns it and drops it on close.
	 */
	protected boolean m_stmtOwned;
	protected SQLWarning m_warning;
	protected boolean m_closed;
	protected boolean m_wasNull;
	/** Current row number, 0 before the first row. */
	protected int m_row;
	protected boolean m_afterLast;
	protected int m_numCols = -1, m_driverCols;
	protected int[] m_colMappings;
	protected int m_firstMeta, m_lastMeta;
	protected AgOdbcMetaResults[] m_metaResults;
	protected int m_sqlTypeColumn;
	protected Map m_columnIndexes;
	/** Pending updates of the current (or insert) row, by column. */
	protected Map m_updates = new HashMap();
	protected boolean m_onInsertRow;
	protected AgOdbcInputStream m_stream;

	/** An empty result set until initialize gives it a statement handle. */
	public AgOdbcResultSet()
	{
	}

	public void initialize(AgOdbc odbc, int hdbc, int hstmt, boolean stmtOwned, AgOdbcStatement stmt)
	{
		ODBC = odbc;
		m_hDBC = hdbc;
		m_hSTMT = hstmt;
		m_stmtOwned = stmtOwned;
		m_ResultStmt = stmt;
	}

	/** Columns first..last are described by mr[0..]; those the driver does not return read as null. */
	public void setMetaResults(int first, int last, AgOdbcMetaResults[] mr)
	{
		m_firstMeta = first;
		m_lastMeta = last;
		m_metaResults = mr;
	}

	public void setSQLTypeColumn(int column)
	{
		m_sqlTypeColumn = column;
	}

	/** Column i of this result set is column colnums[i-1] of the driver's. */
	public void setColumnMappings(int[] colnums)
	{
		m_colMappings = colnums;
	}

	// ----- AgOdbcResultSetInterface -----

	public AgOdbcMetaResults getMetaResults(int colnum)
	{
		if (m_metaResults == null || colnum < m_firstMeta || colnum > m_lastMeta)
			return null;
		return m_metaResults[colnum - m_firstMeta];
	}

	public int getHSTMT()
	{
		return m_hSTMT;
	}

	public int getHDBC()
	{
		return m_hDBC;
	}

	public int mapColumn(int colnum)
	{
		if (m_colMappings != null && colnum > 0 && colnum <= m_colMappings.length)
			return m_colMappings[colnum - 1];
		return colnum;
	}

	public int getColumnCount() throws SQLException
	{
		if (m_hSTMT == 0)
			return (m_colMappings != null) ? m_colMappings.length : 0;
		if (m_numCols < 0) {
			int n;
			try {
				n = ODBC.SQLNumResultCols(m_hDBC, m_hSTMT);
			} catch (SQLWarning sw) {
				setWarning(sw);
				n = 0;
			}
			m_driverCols = n;
			m_numCols = Math.max(n, m_lastMeta);
		}
		return (m_colMappings != null) ? m_colMappings.length : m_numCols;
	}

	public int getScale(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		return (getMetaResults(col) != null) ? 0 : getColAttribute(col, SQL_COLUMN_SCALE);
	}

	/** The column's SQL type as a java.sql.Types code. */
	public int getColumnType(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		AgOdbcMetaResults mr = getMetaResults(col);
		if (mr != null)
			return mr.getColumnType();
		int type = getColAttribute(col, SQL_COLUMN_TYPE);
		switch (type) {
			case 9:	return Types.DATE;		// ODBC 2 SQL_DATE
			case 10: return Types.TIME;		// ODBC 2 SQL_TIME
			case 11: return Types.TIMESTAMP;	// ODBC 2 SQL_TIMESTAMP
			case -8: return Types.CHAR;		// SQL_WCHAR
			case -9: return Types.VARCHAR;		// SQL_WVARCHAR
			case -10: return Types.LONGVARCHAR;	// SQL_WLONGVARCHAR
			default: return type;
		}
	}

	public int getColAttribute(int columnIndex, int SQL_ATTR) throws SQLException
	{
		try {
			return ODBC.SQLColAttributes(m_hDBC, m_hSTMT, columnIndex, SQL_ATTR);
		} catch (SQLWarning sw) {
			setWarning(sw);
			return 0;
		}
	}

	/** Chains the warning after those already held. */
	public void setWarning(SQLWarning w) throws SQLException
	{
		if (w == null)
			return;
		if (m_warning == null)
			m_warning = w;
		else
			m_warning.setNextWarning(w);
	}

	// ----- moving -----

	public boolean next() throws SQLException
	{
		checkOpen();
		if (m_hSTMT == 0 || m_afterLast)
			return false;
		if (isScrollable())
			return scroll(SQL_FETCH_NEXT, 0);
		beforeMove();
		boolean found;
		try {
			found = ODBC.SQLFetch(m_hDBC, m_hSTMT);
		} catch (AgOdbcSQLWarning sw) {
			setWarning(AgOdbc.convertWarning(sw));
			found = true;
		} catch (SQLWarning sw) {
			setWarning(sw);
			found = true;
		}
		if (found)
			m_row++;
		else {
			m_afterLast = true;
			m_row = 0;
		}
		return found;
	}

	public boolean previous() throws SQLException { return scroll(SQL_FETCH_PRIOR, 0); }
	public boolean first() throws SQLException { return scroll(SQL_FETCH_FIRST, 0); }
	public boolean last() throws SQLException { return scroll(SQL_FETCH_LAST, 0); }
	public boolean absolute(int row) throws SQLException { return scroll(SQL_FETCH_ABSOLUTE, row); }
	public boolean relative(int rows) throws SQLException { return scroll(SQL_FETCH_RELATIVE, rows); }
	public void beforeFirst() throws SQLException { scroll(SQL_FETCH_ABSOLUTE, 0); }
	public void afterLast() throws SQLException { scroll(SQL_FETCH_ABSOLUTE, -1); scroll(SQL_FETCH_NEXT, 0); }

	/** Moves a scrollable cursor and reads back the row number it reached. */
	protected boolean scroll(int orientation, int row) throws SQLException
	{
		checkOpen();
		if (!isScrollable())
			throw new SQLException("Operation not supported on a forward-only result set");
		beforeMove();
		boolean found;
		try {
			found = ODBC.SQLFetchScroll(m_hDBC, m_hSTMT, orientation, row);
		} catch (SQLWarning sw) {
			setWarning(sw);
			found = true;
		}
		m_afterLast = !found && (orientation == SQL_FETCH_NEXT || orientation == SQL_FETCH_LAST
			|| (row > 0 && orientation != SQL_FETCH_PRIOR));
		m_row = found ? ODBC.SQLGetStmtAttr(m_hDBC, m_hSTMT, SQL_ATTR_ROW_NUMBER) : 0;
		return found;
	}

	protected boolean isScrollable() throws SQLException
	{
		return m_ResultStmt != null && m_ResultStmt.getResultSetType() != TYPE_FORWARD_ONLY;
	}

	/** Drops the stream and the pending updates of the row being left. */
	protected void beforeMove()
	{
		if (m_stream != null) {
			m_stream.invalidate();
			m_stream = null;
		}
		m_updates.clear();
		m_onInsertRow = false;
	}

	public boolean isBeforeFirst() throws SQLException { return m_row == 0 && !m_afterLast; }
	public boolean isAfterLast() throws SQLException { return m_afterLast; }
	public boolean isFirst() throws SQLException { return m_row == 1; }
	public boolean isLast() throws SQLException { throw new SQLException("Operation not supported"); }
	public int getRow() throws SQLException { return m_row; }

	public void close() throws SQLException
	{
		if (m_closed)
			return;
		m_closed = true;
		beforeMove();
		if (m_hSTMT != 0)
			ODBC.SQLFreeStmt(m_hDBC, m_hSTMT, m_stmtOwned ? SQL_CLOSE : SQL_DROP);
	}

	public boolean isClosed() throws SQLException
	{
		return m_closed;
	}

	// ----- reading -----

	public boolean wasNull() throws SQLException
	{
		return m_wasNull;
	}

	public String getString(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		if (isMetaColumn(col))
			return null;
		return (String) nulled(ODBC.SQLGetDataString(m_hDBC, m_hSTMT, col, 4096));
	}

	public int getInt(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		if (isMetaColumn(col))
			return 0;
		Integer i = (Integer) nulled(ODBC.SQLGetDataInteger(m_hDBC, m_hSTMT, col));
		if (i == null)
			return 0;
		return (col == m_sqlTypeColumn) ? jdbcType(i.intValue()) : i.intValue();
	}

	/** ODBC 2 date, time and timestamp type codes as JDBC codes. */
	private static int jdbcType(int odbcType)
	{
		return (odbcType >= 9 && odbcType <= 11) ? odbcType + 82 : odbcType;
	}

	public boolean getBoolean(int columnIndex) throws SQLException { return getInt(columnIndex) != 0; }
	public byte getByte(int columnIndex) throws SQLException { return (byte) getInt(columnIndex); }
	public short getShort(int columnIndex) throws SQLException { return (short) getInt(columnIndex); }

	public long getLong(int columnIndex) throws SQLException
	{
		BigDecimal bd = getBigDecimal(columnIndex);
		return (bd == null) ? 0 : bd.longValue();
	}

	public float getFloat(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		if (isMetaColumn(col))
			return 0;
		Float f = (Float) nulled(ODBC.SQLGetDataFloat(m_hDBC, m_hSTMT, col));
		return (f == null) ? 0 : f.floatValue();
	}

	public double getDouble(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		if (isMetaColumn(col))
			return 0;
		Double d = (Double) nulled(ODBC.SQLGetDataDouble(m_hDBC, m_hSTMT, col));
		return (d == null) ? 0 : d.doubleValue();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		if (isMetaColumn(col))
			return null;
		return (BigDecimal) nulled(ODBC.SQLGetDataDecimal(m_hDBC, m_hSTMT, col));
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		BigDecimal bd = getBigDecimal(columnIndex);
		return (bd == null) ? null : bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	/** Reads the whole value in chunks until the driver has no more data. */
	public byte[] getBytes(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		if (isMetaColumn(col))
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[AgOdbcInputStream.MAX_BUF_LEN];
		synchronized (ODBC) {
			while (true) {
				int n = ODBC.SQLGetDataBinary(m_hDBC, m_hSTMT, col, chunk);
				if (ODBC.m_wasNull == 1) {
					m_wasNull = true;
					return null;
				}
				if (n < 0)
					break;
				out.write(chunk, 0, n);
			}
		}
		m_wasNull = false;
		return out.toByteArray();
	}

	public Date getDate(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		return isMetaColumn(col) ? null : (Date) nulled(ODBC.SQLGetDataDate(m_hDBC, m_hSTMT, col));
	}

	public Time getTime(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		return isMetaColumn(col) ? null : (Time) nulled(ODBC.SQLGetDataTime(m_hDBC, m_hSTMT, col));
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		int col = checkColumn(columnIndex);
		return isMetaColumn(col) ? null : (Timestamp) nulled(ODBC.SQLGetDataTimestamp(m_hDBC, m_hSTMT, col));
	}

	/** The value in the Java class of the column's JDBC type. */
	public Object getObject(int columnIndex) throws SQLException
	{
		switch (getColumnType(columnIndex)) {
			case Types.BIT:
				boolean b = getBoolean(columnIndex);
				return m_wasNull ? null : Boolean.valueOf(b);
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				int i = getInt(columnIndex);
				return m_wasNull ? null : Integer.valueOf(i);
			case Types.BIGINT:
				long l = getLong(columnIndex);
				return m_wasNull ? null : Long.valueOf(l);
			case Types.REAL:
				float f = getFloat(columnIndex);
				return m_wasNull ? null : Float.valueOf(f);
			case Types.FLOAT:
			case Types.DOUBLE:
				double d = getDouble(columnIndex);
				return m_wasNull ? null : Double.valueOf(d);
			case Types.NUMERIC:
			case Types.DECIMAL:
				return getBigDecimal(columnIndex);
			case Types.DATE:
				return getDate(columnIndex);
			case Types.TIME:
				return getTime(columnIndex);
			case Types.TIMESTAMP:
				return getTimestamp(columnIndex);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return getBytes(columnIndex);
			default:
				return getString(columnIndex);
		}
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException { return stream(columnIndex, 1); }
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { return stream(columnIndex, 2); }
	public InputStream getBinaryStream(int columnIndex) throws SQLException { return stream(columnIndex, 3); }

	/** A stream that reads the column from the driver as it is read; valid until the next move. */
	protected InputStream stream(int columnIndex, int streamType) throws SQLException
	{
		int col = checkColumn(columnIndex);
		if (m_stream != null)
			m_stream.invalidate();
		m_stream = new AgOdbcInputStream(ODBC, m_hDBC, m_hSTMT, col, (short) streamType, getColumnType(columnIndex), m_ResultStmt);
		m_wasNull = false;
		return m_stream;
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		String s = getString(columnIndex);
		return (s == null) ? null : new StringReader(s);
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException { return getDate(columnIndex); }
	public Time getTime(int columnIndex, Calendar cal) throws SQLException { return getTime(columnIndex); }
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return getTimestamp(columnIndex); }

	public int findColumn(String columnName) throws SQLException
	{
		checkOpen();
		if (m_columnIndexes == null) {
			m_columnIndexes = new HashMap();
			ResultSetMetaData md = getMetaData();
			for (int i = getColumnCount(); i > 0; i--)
				m_columnIndexes.put(md.getColumnLabel(i).toUpperCase(), Integer.valueOf(i));
		}
		Integer i = (Integer) m_columnIndexes.get(columnName.toUpperCase());
		if (i == null)
			throw new SQLException("Column not found: " + columnName, "S0022");
		return i.intValue();
	}

	public String getString(String columnName) throws SQLException { return getString(findColumn(columnName)); }
	public boolean getBoolean(String columnName) throws SQLException { return getBoolean(findColumn(columnName)); }
	public byte getByte(String columnName) throws SQLException { return getByte(findColumn(columnName)); }
	public short getShort(String columnName) throws SQLException { return getShort(findColumn(columnName)); }
	public int getInt(String columnName) throws SQLException { return getInt(findColumn(columnName)); }
	public long getLong(String columnName) throws SQLException { return getLong(findColumn(columnName)); }
	public float getFloat(String columnName) throws SQLException { return getFloat(findColumn(columnName)); }
	public double getDouble(String columnName) throws SQLException { return getDouble(findColumn(columnName)); }
	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException { return getBigDecimal(findColumn(columnName), scale); }
	public BigDecimal getBigDecimal(String columnName) throws SQLException { return getBigDecimal(findColumn(columnName)); }
	public byte[] getBytes(String columnName) throws SQLException { return getBytes(findColumn(columnName)); }
	public Date getDate(String columnName) throws SQLException { return getDate(findColumn(columnName)); }
	public Time getTime(String columnName) throws SQLException { return getTime(findColumn(columnName)); }
	public Timestamp getTimestamp(String columnName) throws SQLException { return getTimestamp(findColumn(columnName)); }
	public Date getDate(String columnName, Calendar cal) throws SQLException { return getDate(findColumn(columnName)); }
	public Time getTime(String columnName, Calendar cal) throws SQLException { return getTime(findColumn(columnName)); }
	public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnName)); }
	public InputStream getAsciiStream(String columnName) throws SQLException { return getAsciiStream(findColumn(columnName)); }
	public InputStream getUnicodeStream(String columnName) throws SQLException { return getUnicodeStream(findColumn(columnName)); }
	public InputStream getBinaryStream(String columnName) throws SQLException { return getBinaryStream(findColumn(columnName)); }
	public Object getObject(String columnName) throws SQLException { return getObject(findColumn(columnName)); }
	public Reader getCharacterStream(String columnName) throws SQLException { return getCharacterStream(findColumn(columnName)); }
	public String getNString(int columnIndex) throws SQLException { return getString(columnIndex); }
	public String getNString(String columnName) throws SQLException { return getString(columnName); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { return getCharacterStream(columnIndex); }
	public Reader getNCharacterStream(String columnName) throws SQLException { return getCharacterStream(columnName); }

	// ----- updating -----

	/** Keeps the value for the column, in the Java class its C type is bound from. */
	public void updateObject(int columnIndex, Object x) throws SQLException
	{
		checkColumn(columnIndex);
		Object v = x;
		if (x != null) {
			switch (convertCType(getColumnType(columnIndex))) {
				case SQL_C_BINARY:
					v = (byte[]) x;
					break;
				case SQL_C_STINYINT:
				case SQL_C_SSHORT:
					v = Short.valueOf(number(x).shortValue());
					break;
				case SQL_C_SLONG:
					v = Integer.valueOf(number(x).intValue());
					break;
				case SQL_C_FLOAT:
					v = Float.valueOf(number(x).floatValue());
					break;
				case SQL_C_DOUBLE:
					v = Double.valueOf(number(x).doubleValue());
					break;
				case SQL_C_DATE:
				case SQL_C_TIME:
				case SQL_C_TIMESTAMP:
					v = (java.util.Date) x;
					break;
				default:
					v = (x instanceof Boolean) ? (((Boolean) x).booleanValue() ? "1" : "0") : x.toString();
			}
		}
		m_updates.put(Integer.valueOf(columnIndex), v);
	}

	private static Number number(Object x)
	{
		if (x instanceof Boolean)
			return Integer.valueOf(((Boolean) x).booleanValue() ? 1 : 0);
		return (x instanceof Number) ? (Number) x : new BigDecimal(x.toString().trim());
	}

	/** Binds the pending values to their columns and applies them with SQLSetPos. */
	protected void setPos(int operation) throws SQLException
	{
		checkOpen();
		try {
			for (Iterator it = m_updates.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry e = (Map.Entry) it.next();
				int col = ((Integer) e.getKey()).intValue();
				ODBC.SQLBindCol(m_hDBC, m_hSTMT, mapColumn(col), getColumnType(col), e.getValue());
			}
			ODBC.SQLSetPos(m_hDBC, m_hSTMT, 1, operation);
		} catch (SQLWarning sw) {
			setWarning(sw);
		} finally {
			m_updates.clear();
			ODBC.SQLFreeStmt(m_hDBC, m_hSTMT, SQL_UNBIND);
		}
	}

	public void updateRow() throws SQLException { setPos(SQL_UPDATE); }
	public void insertRow() throws SQLException
	{
		if (!m_onInsertRow)
			throw new SQLException("Not on the insert row");
		setPos(SQL_ADD);
	}
	public void deleteRow() throws SQLException { setPos(SQL_DELETE); }
	public void refreshRow() throws SQLException { setPos(SQL_REFRESH); }
	public void cancelRowUpdates() throws SQLException { m_updates.clear(); }
	public void moveToInsertRow() throws SQLException { m_updates.clear(); m_onInsertRow = true; }
	public void moveToCurrentRow() throws SQLException { m_updates.clear(); m_onInsertRow = false; }
	public boolean rowUpdated() throws SQLException { return ODBC.GetRowStatus(m_hDBC, m_hSTMT) == SQL_ROW_UPDATED; }
	public boolean rowInserted() throws SQLException { return ODBC.GetRowStatus(m_hDBC, m_hSTMT) == SQL_ROW_ADDED; }
	public boolean rowDeleted() throws SQLException { return ODBC.GetRowStatus(m_hDBC, m_hSTMT) == SQL_ROW_DELETED; }

	public void updateNull(int columnIndex) throws SQLException { updateObject(columnIndex, null); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { updateObject(columnIndex, Boolean.valueOf(x)); }
	public void updateByte(int columnIndex, byte x) throws SQLException { updateObject(columnIndex, Byte.valueOf(x)); }
	public void updateShort(int columnIndex, short x) throws SQLException { updateObject(columnIndex, Short.valueOf(x)); }
	public void updateInt(int columnIndex, int x) throws SQLException { updateObject(columnIndex, Integer.valueOf(x)); }
	public void updateLong(int columnIndex, long x) throws SQLException { updateObject(columnIndex, Long.valueOf(x)); }
	public void updateFloat(int columnIndex, float x) throws SQLException { updateObject(columnIndex, Float.valueOf(x)); }
	public void updateDouble(int columnIndex, double x) throws SQLException { updateObject(columnIndex, Double.valueOf(x)); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { updateObject(columnIndex, x); }
	public void updateString(int columnIndex, String x) throws SQLException { updateObject(columnIndex, x); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { updateObject(columnIndex, x); }
	public void updateDate(int columnIndex, Date x) throws SQLException { updateObject(columnIndex, x); }
	public void updateTime(int columnIndex, Time x) throws SQLException { updateObject(columnIndex, x); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { updateObject(columnIndex, x); }
	public void updateObject(int columnIndex, Object x, int scale) throws SQLException { updateObject(columnIndex, x); }
	public void updateNString(int columnIndex, String x) throws SQLException { updateObject(columnIndex, x); }
	public void updateNull(String columnName) throws SQLException { updateNull(findColumn(columnName)); }
	public void updateBoolean(String columnName, boolean x) throws SQLException { updateBoolean(findColumn(columnName), x); }
	public void updateByte(String columnName, byte x) throws SQLException { updateByte(findColumn(columnName), x); }
	public void updateShort(String columnName, short x) throws SQLException { updateShort(findColumn(columnName), x); }
	public void updateInt(String columnName, int x) throws SQLException { updateInt(findColumn(columnName), x); }
	public void updateLong(String columnName, long x) throws SQLException { updateLong(findColumn(columnName), x); }
	public void updateFloat(String columnName, float x) throws SQLException { updateFloat(findColumn(columnName), x); }
	public void updateDouble(String columnName, double x) throws SQLException { updateDouble(findColumn(columnName), x); }
	public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException { updateObject(findColumn(columnName), x); }
	public void updateString(String columnName, String x) throws SQLException { updateObject(findColumn(columnName), x); }
	public void updateBytes(String columnName, byte[] x) throws SQLException { updateObject(findColumn(columnName), x); }
	public void updateDate(String columnName, Date x) throws SQLException { updateObject(findColumn(columnName), x); }
	public void updateTime(String columnName, Time x) throws SQLException { updateObject(findColumn(columnName), x); }
	public void updateTimestamp(String columnName, Timestamp x) throws SQLException { updateObject(findColumn(columnName), x); }
	public void updateObject(String columnName, Object x, int scale) throws SQLException { updateObject(findColumn(columnName), x); }
	public void updateObject(String columnName, Object x) throws SQLException { updateObject(findColumn(columnName), x); }
	public void updateNString(String columnName, String x) throws SQLException { updateObject(findColumn(columnName), x); }

	// ----- the rest of the result set -----

	public SQLWarning getWarnings() throws SQLException { return m_warning; }
	public void clearWarnings() throws SQLException { m_warning = null; }
	public String getCursorName() throws SQLException { return ODBC.SQLGetCursorName(m_hDBC, m_hSTMT); }
	public ResultSetMetaData getMetaData() throws SQLException { return new AgOdbcResultSetMetaData(ODBC, this); }
	public Statement getStatement() throws SQLException { return m_ResultStmt; }
	public int getType() throws SQLException { return (m_ResultStmt == null) ? TYPE_FORWARD_ONLY : m_ResultStmt.getResultSetType(); }
	public int getConcurrency() throws SQLException { return (m_ResultStmt == null) ? CONCUR_READ_ONLY : m_ResultStmt.getResultSetConcurrency(); }
	public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
	public void setFetchDirection(int direction) throws SQLException
	{
		if (direction != FETCH_FORWARD)
			throw new SQLException("Operation not supported");
	}
	public int getFetchSize() throws SQLException { return 1; }
	/** A hint; rows are fetched one at a time. */
	public void setFetchSize(int rows) throws SQLException { }
	public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }

	public Object getObject(int columnIndex, Map map) throws SQLException { return getObject(columnIndex); }
	public Object getObject(String columnName, Map map) throws SQLException { return getObject(columnName); }
	public Ref getRef(int columnIndex) throws SQLException { throw new SQLException("Operation not supported"); }
	public Ref getRef(String columnName) throws SQLException { throw new SQLException("Operation not supported"); }
	public Blob getBlob(int columnIndex) throws SQLException { throw new SQLException("Operation not supported"); }
	public Blob getBlob(String columnName) throws SQLException { throw new SQLException("Operation not supported"); }
	public Clob getClob(int columnIndex) throws SQLException { throw new SQLException("Operation not supported"); }
	public Clob getClob(String columnName) throws SQLException { throw new SQLException("Operation not supported"); }
	public Array getArray(int columnIndex) throws SQLException { throw new SQLException("Operation not supported"); }
	public Array getArray(String columnName) throws SQLException { throw new SQLException("Operation not supported"); }
	public URL getURL(int columnIndex) throws SQLException { throw new SQLException("Operation not supported"); }
	public URL getURL(String columnName) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateCharacterStream(String columnName, Reader x, int length) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateRef(String columnName, Ref x) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateBlob(String columnName, Blob x) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateClob(String columnName, Clob x) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLException("Operation not supported"); }
	public void updateArray(String columnName, Array x) throws SQLException { throw new SQLException("Operation not supported"); }

	// ----- helpers -----

	private void checkOpen() throws SQLException
	{
		if (m_closed)
			throw new SQLException("ResultSet is closed");
	}

	/** Checks the column number and returns the driver's column for it. */
	private int checkColumn(int columnIndex) throws SQLException
	{
		checkOpen();
		if (columnIndex < 1 || columnIndex > getColumnCount())
			throw new SQLException("Invalid column number: " + columnIndex, "S1002");
		return mapColumn(columnIndex);
	}

	/** A described column the driver does not return reads as null. */
	private boolean isMetaColumn(int col)
	{
		m_wasNull = getMetaResults(col) != null && col > m_driverCols;
		return m_wasNull;
	}

	private Object nulled(Object value)
	{
		m_wasNull = (value == null);
		return value;
	}
}
