/*
 * Presents an OraCursor's batched rows to JDBC callers. next() moves a row index through the
 * current batch and asks the cursor for another batch after the batch's last row, treating status
 * 1403 as the end of data. Every typed getter passes through column(), which checks state and
 * turns the 1-based index into the cursor's 0-based one, and then through nulled(), which sets the
 * wasNull flag. Long columns can be handed out as streams read straight off the connection, and a
 * stream left open is flushed by close(). Name lookups, Calendar overloads and narrower numeric
 * types all delegate to the index-based getters, and the unsupported JDBC features throw.
 */
package com.syrorio.jdbc.oracle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only result set over an OraCursor. Rows arrive from the cursor in batches of
 * m_fetchsize; m_currow is the current row within the batch. Long columns are read one way through
 * a LongColAccessMgr: a long column skipped over, or left half read by a stream, is flushed off the
 * connection before a later column or row is read.
 */
public final class ResultSet implements java.sql.ResultSet, com.syrorio.jdbc.jutil.Jdbc4ResultSet
{
	/**
	 * The owning statement; getStatement returns it, and close() closes it too when it is a
	 * metadata statement.
	 */
	protected Statement		m_stmt;
	/**
	 * Supplies m_encoding and m_codeset, used when strings become bytes and when long-column
	 * streams are decoded.
	 */
	protected OraConnection	m_oraconn;
	/**
	 * Holds the fetched batch; values are read from it at (0-based column, m_currow).
	 */
	protected OraCursor		m_oracursor;
	/**
	 * Rows in the current batch; next() shrinks it to the remaining rows when the final fetch hits
	 * end of data, so getFetchSize can then return a smaller number.
	 */
	protected int			m_fetchsize;
	/** Set when the cursor has reached its end of data (1403). */
	protected boolean		m_eof;

	/**
	 * Once set, every method that calls checkResultSet throws, and further close() calls return at
	 * once.
	 */
	private boolean			m_closed;
	/**
	 * Starts at -1 so that, when the first batch was fetched before construction, the first next()
	 * increments it to row 0.
	 */
	private int				m_currow = -1;
	/**
	 * Set by nulled() on every typed read and cleared when a long-column stream is handed out.
	 */
	private boolean			m_wasNull;
	/** True when the cursor holds no unread batch, so the next row must be fetched first. */
	private boolean			m_fetchMore;
	/**
	 * False until the first next(); column() rejects reads before then, and next() uses it to skip
	 * finishRow on the first call, when no row was current.
	 */
	private boolean			m_nextCalled;
	/**
	 * Goes false only when next() returns false; after that, next() and every getter throw through
	 * checkEOF.
	 */
	private boolean			m_haveData = true;
	/**
	 * Count of rows next() has returned so far, so row numbers are 1-based; getRow and isFirst
	 * read it, and next() uses it to size the final batch.
	 */
	private int				m_rowcount;
	/**
	 * Tracks the long columns of the current row, sized by the cursor's output column count and
	 * the position the cursor reports for its long column.
	 */
	private LongColAccessMgr	m_longCols;
	/** The stream handed out on a long column of the current row, flushed before moving on. */
	private OraInputStream	m_openStream;

	/**
	 * Use this form when the cursor already holds its first batch.
	 */
	public ResultSet(OraConnection oraconnIn, Statement stmtIn, OraCursor oracursorIn, int fetchsizeIn)
	{
		// Passing false makes the first next() read row 0 of the existing batch without fetching.
		this(oraconnIn, stmtIn, oracursorIn, fetchsizeIn, false);
	}

	/**
	 * With fetchmore true the cursor holds no rows yet and the first next() fetches; otherwise its
	 * first batch is already fetched.
	 */
	public ResultSet(OraConnection oraconnIn, Statement stmtIn, OraCursor oracursorIn, int fetchsizeIn, boolean fetchmore)
	{
		// Nothing is fetched here; fetching waits for next().
		m_oraconn = oraconnIn;
		m_stmt = stmtIn;
		m_oracursor = oracursorIn;
		m_fetchsize = fetchsizeIn;
		m_fetchMore = fetchmore;
		// The manager is handed this result set as well as the column layout.
		m_longCols = new LongColAccessMgr(this, oracursorIn.m_outcnt, oracursorIn.blobColumnPosition());
	}

	/** A statement made for the metadata is closed together with its result set. */
	public void close() throws SQLException
	{
		// Makes repeated close() calls harmless.
		if (m_closed)
			return;
		// Set before flushing, so the set counts as closed even if the flush throws.
		m_closed = true;
		// Drains a long-column stream the caller left half read.
		flushOpenBlob();
		if ((null != m_stmt) && m_stmt.m_bMetaStatement)
			m_stmt.close();
	}

	/**
	 * Example with a batch of 10 and 23 rows: calls 1 to 10 step m_currow from 0 to 9, and the
	 * 10th sets m_fetchMore. The 11th call fetches, and so on. The fetch after row 20 returns 1403
	 * with the cursor counting 23 rows, so the batch becomes 23 - 20 = 3. Call 23 sets
	 * m_fetchMore, and call 24 sees m_eof and returns false.
	 */
	public boolean next() throws SQLException
	{
		// Calling next() again after it returned false throws rather than returning false again.
		checkResultSet();
		checkEOF();
		// Lets the long-column manager settle the row being left before the row index moves.
		if (m_nextCalled)
			m_longCols.finishRow();
		m_nextCalled = true;
		if (m_fetchMore)
		{
			m_fetchMore = false;
			// End of data was already seen on the previous fetch, so there is nothing left to
			// read.
			if (m_eof)
			{
				m_haveData = false;
				return false;
			}
			// A true result signals a non-normal status from the cursor, not success.
			if (m_oracursor.fetchNext())
			{
				// anything but "no data found" is an error
				if (m_oracursor.m_crc != 1403)
					throw m_oracursor.getException();
				// Rows the final fetch did return are still delivered, but no further fetch
				// happens.
				m_eof = true;
				// Rows in the final partial batch: the cursor's total minus the rows already
				// handed out. When this comes to 0, the check below ends the set.
				m_fetchsize = m_oracursor.m_rowcount - m_rowcount;
			}
			// A new batch always starts at row 0.
			m_currow = 0;
		}
		else
			m_currow++;
		// Catches an empty final batch and a zero-sized initial batch.
		if (m_fetchsize <= 0)
		{
			m_haveData = false;
			return false;
		}
		m_rowcount++;
		// the last row of the batch: the next call fetches
		if (m_currow >= m_fetchsize - 1)
			m_fetchMore = true;
		return true;
	}

	/** Reads the rest of the long column at pos (1-based) off the connection. */
	protected void flushBlob(int pos) throws SQLException
	{
		// Creating a stream at the 0-based column and closing it at once reads the column's
		// remaining bytes.
		try {
			new ByteInputStream(m_oracursor, pos - 1).close();
		} catch (IOException x) {
			// The IOException is turned into a SQLException that keeps only its message.
			throw new SQLException(x.getMessage());
		}
	}

	/** Reads the rest of the long column whose stream was handed out. */
	protected void flushOpenBlob() throws SQLException
	{
		if (null == m_openStream)
			return;
		// Cleared after the flush, so a second call, as when close follows next, does nothing.
		m_openStream.flush();
		m_openStream = null;
	}

	public boolean wasNull() throws SQLException
	{
		// Only reflects the most recent typed read, including one done through a stream or a name
		// lookup.
		return m_wasNull;
	}

	public int findColumn(String colname) throws SQLException
	{
		checkResultSet();
		// The cursor's position is 0-based; adding 1 gives the JDBC column number.
		return m_oracursor.getOutputPos(colname) + 1;
	}

	public java.sql.ResultSetMetaData getMetaData() throws SQLException
	{
		// A new metadata object is built on each call, and the closed state is not checked.
		return new ResultSetMetaData(m_oracursor);
	}

	public String getString(int pos) throws SQLException
	{
		int p = column(pos);
		// Both a null string and the cursor's null flag yield null and set wasNull.
		return (String) nulled(m_oracursor.getString(p, m_currow));
	}

	public boolean getBoolean(int pos) throws SQLException
	{
		int p = column(pos);
		// Boxing the int means nulled never sees null, so wasNull comes from the cursor's flag
		// alone. The value is returned as read, and any non-zero value counts as true.
		int v = m_oracursor.getBoolean(p, m_currow);
		nulled(v);
		return 0 != v;
	}

	public int getInt(int pos) throws SQLException
	{
		int p = column(pos);
		int v = m_oracursor.getInt(p, m_currow);
		nulled(v);
		return v;
	}

	public double getDouble(int pos) throws SQLException
	{
		int p = column(pos);
		double v = m_oracursor.getDouble(p, m_currow);
		nulled(v);
		return v;
	}

	public byte getByte(int pos) throws SQLException
	{
		// Narrowing keeps the low 8 bits: a stored 300 is returned as 44.
		return (byte) getInt(pos);
	}

	public short getShort(int pos) throws SQLException
	{
		// Narrowing keeps the low 16 bits: 70000 is returned as 4464.
		return (short) getInt(pos);
	}

	public float getFloat(int pos) throws SQLException
	{
		// Goes through double, so precision beyond float's is lost.
		return (float) getDouble(pos);
	}

	public long getLong(int pos) throws SQLException
	{
		// Reads through the decimal text rather than getInt or getDouble, so the full long range
		// survives. longValue drops any fraction: "12.9" gives 12, and a null gives 0.
		BigDecimal bd = getBigDecimal(pos);
		return (null == bd) ? 0 : bd.longValue();
	}

	public BigDecimal getBigDecimal(int pos) throws SQLException
	{
		String s = getString(pos);
		// The text is trimmed before parsing. Text that is not numeric makes BigDecimal throw
		// NumberFormatException, not SQLException.
		return (null == s) ? null : new BigDecimal(s.trim());
	}

	public BigDecimal getBigDecimal(int pos, int scale) throws SQLException
	{
		BigDecimal bd = getBigDecimal(pos);
		// HALF_UP rounds ties away from zero: 2.345 at scale 2 becomes 2.35, and -2.345 becomes
		// -2.35.
		return (null == bd) ? null : bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public byte[] getBytes(int pos) throws SQLException
	{
		int p = column(pos);
		return (byte[]) nulled(m_oracursor.getBytes(p, m_currow));
	}

	public Timestamp getTimestamp(int pos) throws SQLException
	{
		int p = column(pos);
		// Date and time getters all read this column through here, so wasNull is set here for
		// them.
		return (Timestamp) nulled(m_oracursor.getTimestamp(p, m_currow));
	}

	public Date getDate(int pos) throws SQLException
	{
		Timestamp ts = getTimestamp(pos);
		// The Date keeps the timestamp's full millisecond value, time of day included.
		return (null == ts) ? null : new Date(ts.getTime());
	}

	public Time getTime(int pos) throws SQLException
	{
		Timestamp ts = getTimestamp(pos);
		// The Time keeps the full millisecond value, date part included.
		return (null == ts) ? null : new Time(ts.getTime());
	}

	public Object getObject(int pos) throws SQLException
	{
		int p = column(pos);
		return nulled(m_oracursor.getObject(p, m_currow));
	}

	/** A long column is streamed off the connection; any other column is read whole. */
	public InputStream getBinaryStream(int pos) throws SQLException
	{
		if (m_longCols.colIsBlob(pos))
		{
			// Called only for its checks and for the long-column bookkeeping; the stream reads the
			// column itself.
			column(pos);
			// A stream is always returned for a long column, so wasNull is cleared rather than set
			// from data.
			m_wasNull = false;
			ByteInputStream in = new ByteInputStream(m_oracursor, pos - 1);
			in.setCodeset(m_oraconn.m_codeset, m_oraconn.m_encoding);
			// Recorded so that close() or a later flush drains whatever the caller leaves unread.
			m_openStream = in;
			return in;
		}
		// For any other column the whole value is read into memory.
		byte[] b = getBytes(pos);
		if (null == b)
		{
			// When getBytes yields null, the column is read again as a string and encoded in the
			// connection's encoding.
			String s = getString(pos);
			b = (null == s) ? null : encode(s);
		}
		return (null == b) ? null : new ByteArrayInputStream(b);
	}

	public InputStream getAsciiStream(int pos) throws SQLException
	{
		// Returns the same bytes as getBinaryStream with no conversion to ASCII.
		return getBinaryStream(pos);
	}

	/** The characters of the column as UTF-8 bytes. */
	public InputStream getUnicodeStream(int pos) throws SQLException
	{
		if (m_longCols.colIsBlob(pos))
			return new UniInputStream((OraInputStream) getBinaryStream(pos), m_oraconn.m_encoding);
		String s = getString(pos);
		// Other columns are read whole as a string and then encoded as UTF-8.
		return (null == s) ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	public Reader getCharacterStream(int pos) throws SQLException
	{
		if (m_longCols.colIsBlob(pos))
		{
			try {
				// The long column's bytes are decoded lazily with the connection's encoding as the
				// reader is read.
				return new InputStreamReader(getBinaryStream(pos), m_oraconn.m_encoding);
			} catch (UnsupportedEncodingException x) {
				// An unknown encoding name is reported as a SQLException.
				throw new SQLException(x.getMessage());
			}
		}
		String s = getString(pos);
		return (null == s) ? null : new StringReader(s);
	}

	/**
	 * Each name-based getter resolves the name through findColumn on every call, then uses the
	 * index form.
	 */
	public String getString(String colname) throws SQLException { return getString(findColumn(colname)); }
	public boolean getBoolean(String colname) throws SQLException { return getBoolean(findColumn(colname)); }
	public byte getByte(String colname) throws SQLException { return getByte(findColumn(colname)); }
	public short getShort(String colname) throws SQLException { return getShort(findColumn(colname)); }
	public int getInt(String colname) throws SQLException { return getInt(findColumn(colname)); }
	public long getLong(String colname) throws SQLException { return getLong(findColumn(colname)); }
	public float getFloat(String colname) throws SQLException { return getFloat(findColumn(colname)); }
	public double getDouble(String colname) throws SQLException { return getDouble(findColumn(colname)); }
	public BigDecimal getBigDecimal(String colname, int scale) throws SQLException { return getBigDecimal(findColumn(colname), scale); }
	public BigDecimal getBigDecimal(String colname) throws SQLException { return getBigDecimal(findColumn(colname)); }
	public byte[] getBytes(String colname) throws SQLException { return getBytes(findColumn(colname)); }
	public Date getDate(String colname) throws SQLException { return getDate(findColumn(colname)); }
	public Time getTime(String colname) throws SQLException { return getTime(findColumn(colname)); }
	public Timestamp getTimestamp(String colname) throws SQLException { return getTimestamp(findColumn(colname)); }
	public InputStream getAsciiStream(String colname) throws SQLException { return getAsciiStream(findColumn(colname)); }
	public InputStream getUnicodeStream(String colname) throws SQLException { return getUnicodeStream(findColumn(colname)); }
	public InputStream getBinaryStream(String colname) throws SQLException { return getBinaryStream(findColumn(colname)); }
	public Object getObject(String colname) throws SQLException { return getObject(findColumn(colname)); }
	public Reader getCharacterStream(String colname) throws SQLException { return getCharacterStream(findColumn(colname)); }
	/**
	 * The Calendar argument is ignored in all six overloads, so values come back exactly as the
	 * plain getters return them.
	 */
	public Date getDate(int pos, Calendar cal) throws SQLException { return getDate(pos); }
	public Date getDate(String colname, Calendar cal) throws SQLException { return getDate(colname); }
	public Time getTime(int pos, Calendar cal) throws SQLException { return getTime(pos); }
	public Time getTime(String colname, Calendar cal) throws SQLException { return getTime(colname); }
	public Timestamp getTimestamp(int pos, Calendar cal) throws SQLException { return getTimestamp(pos); }
	public Timestamp getTimestamp(String colname, Calendar cal) throws SQLException { return getTimestamp(colname); }

	public SQLWarning getWarnings() throws SQLException { return null; }
	public void clearWarnings() throws SQLException { }
	public java.sql.Statement getStatement() throws SQLException { return m_stmt; }
	public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
	public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
	public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
	/**
	 * Only FETCH_FORWARD is accepted; any other direction throws.
	 */
	public void setFetchDirection(int direction) throws SQLException { if (direction != FETCH_FORWARD) notImplemented(); }
	public int getFetchSize() throws SQLException { return m_fetchsize; }
	/** The batch size is the statement's; a hint is ignored. */
	public void setFetchSize(int rows) throws SQLException { }
	/**
	 * True only before the first next(), and only while data is still expected.
	 */
	public boolean isBeforeFirst() throws SQLException { return !m_nextCalled && m_haveData; }
	/**
	 * Turns true when next() returns false, including when the set had no rows, because m_haveData
	 * covers both cases.
	 */
	public boolean isAfterLast() throws SQLException { return !m_haveData; }
	public boolean isFirst() throws SQLException { return m_haveData && m_rowcount == 1; }
	/**
	 * Returns 0 once the end has been reached, even though m_rowcount still holds the last count.
	 */
	public int getRow() throws SQLException { return m_haveData ? m_rowcount : 0; }
	public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }
	public boolean isClosed() throws SQLException { return m_closed; }
	public boolean rowUpdated() throws SQLException { return false; }
	public boolean rowInserted() throws SQLException { return false; }
	public boolean rowDeleted() throws SQLException { return false; }

	// ----- scrolling, updates and object types: not supported by this driver -----
	public String getCursorName() throws SQLException { return (String) notImplemented(); }
	/**
	 * The comparison is never evaluated, because notImplemented always throws first.
	 */
	public boolean isLast() throws SQLException { return notImplemented() != null; }
	public void beforeFirst() throws SQLException { notImplemented(); }
	public void afterLast() throws SQLException { notImplemented(); }
	public boolean first() throws SQLException { return notImplemented() != null; }
	public boolean last() throws SQLException { return notImplemented() != null; }
	public boolean absolute(int row) throws SQLException { return notImplemented() != null; }
	public boolean relative(int rows) throws SQLException { return notImplemented() != null; }
	public boolean previous() throws SQLException { return notImplemented() != null; }
	public void updateNull(int pos) throws SQLException { notImplemented(); }
	public void updateBoolean(int pos, boolean x) throws SQLException { notImplemented(); }
	public void updateByte(int pos, byte x) throws SQLException { notImplemented(); }
	public void updateShort(int pos, short x) throws SQLException { notImplemented(); }
	public void updateInt(int pos, int x) throws SQLException { notImplemented(); }
	public void updateLong(int pos, long x) throws SQLException { notImplemented(); }
	public void updateFloat(int pos, float x) throws SQLException { notImplemented(); }
	public void updateDouble(int pos, double x) throws SQLException { notImplemented(); }
	public void updateBigDecimal(int pos, BigDecimal x) throws SQLException { notImplemented(); }
	public void updateString(int pos, String x) throws SQLException { notImplemented(); }
	public void updateBytes(int pos, byte[] x) throws SQLException { notImplemented(); }
	public void updateDate(int pos, Date x) throws SQLException { notImplemented(); }
	public void updateTime(int pos, Time x) throws SQLException { notImplemented(); }
	public void updateTimestamp(int pos, Timestamp x) throws SQLException { notImplemented(); }
	public void updateAsciiStream(int pos, InputStream x, int length) throws SQLException { notImplemented(); }
	public void updateBinaryStream(int pos, InputStream x, int length) throws SQLException { notImplemented(); }
	public void updateCharacterStream(int pos, Reader x, int length) throws SQLException { notImplemented(); }
	public void updateObject(int pos, Object x, int scale) throws SQLException { notImplemented(); }
	public void updateObject(int pos, Object x) throws SQLException { notImplemented(); }
	public void updateNull(String colname) throws SQLException { notImplemented(); }
	public void updateBoolean(String colname, boolean x) throws SQLException { notImplemented(); }
	public void updateByte(String colname, byte x) throws SQLException { notImplemented(); }
	public void updateShort(String colname, short x) throws SQLException { notImplemented(); }
	public void updateInt(String colname, int x) throws SQLException { notImplemented(); }
	public void updateLong(String colname, long x) throws SQLException { notImplemented(); }
	public void updateFloat(String colname, float x) throws SQLException { notImplemented(); }
	public void updateDouble(String colname, double x) throws SQLException { notImplemented(); }
	public void updateBigDecimal(String colname, BigDecimal x) throws SQLException { notImplemented(); }
	public void updateString(String colname, String x) throws SQLException { notImplemented(); }
	public void updateBytes(String colname, byte[] x) throws SQLException { notImplemented(); }
	public void updateDate(String colname, Date x) throws SQLException { notImplemented(); }
	public void updateTime(String colname, Time x) throws SQLException { notImplemented(); }
	public void updateTimestamp(String colname, Timestamp x) throws SQLException { notImplemented(); }
	public void updateAsciiStream(String colname, InputStream x, int length) throws SQLException { notImplemented(); }
	public void updateBinaryStream(String colname, InputStream x, int length) throws SQLException { notImplemented(); }
	public void updateCharacterStream(String colname, Reader x, int length) throws SQLException { notImplemented(); }
	public void updateObject(String colname, Object x, int scale) throws SQLException { notImplemented(); }
	public void updateObject(String colname, Object x) throws SQLException { notImplemented(); }
	public void insertRow() throws SQLException { notImplemented(); }
	public void updateRow() throws SQLException { notImplemented(); }
	public void deleteRow() throws SQLException { notImplemented(); }
	public void refreshRow() throws SQLException { notImplemented(); }
	public void cancelRowUpdates() throws SQLException { notImplemented(); }
	public void moveToInsertRow() throws SQLException { notImplemented(); }
	public void moveToCurrentRow() throws SQLException { notImplemented(); }
	public Object getObject(int pos, Map map) throws SQLException { return notImplemented(); }
	public Ref getRef(int pos) throws SQLException { return (Ref) notImplemented(); }
	public Blob getBlob(int pos) throws SQLException { return (Blob) notImplemented(); }
	public Clob getClob(int pos) throws SQLException { return (Clob) notImplemented(); }
	public Array getArray(int pos) throws SQLException { return (Array) notImplemented(); }
	public Object getObject(String colname, Map map) throws SQLException { return notImplemented(); }
	public Ref getRef(String colname) throws SQLException { return (Ref) notImplemented(); }
	public Blob getBlob(String colname) throws SQLException { return (Blob) notImplemented(); }
	public Clob getClob(String colname) throws SQLException { return (Clob) notImplemented(); }
	public Array getArray(String colname) throws SQLException { return (Array) notImplemented(); }
	public URL getURL(int pos) throws SQLException { return (URL) notImplemented(); }
	public URL getURL(String colname) throws SQLException { return (URL) notImplemented(); }
	public void updateRef(int pos, Ref x) throws SQLException { notImplemented(); }
	public void updateRef(String colname, Ref x) throws SQLException { notImplemented(); }
	public void updateBlob(int pos, Blob x) throws SQLException { notImplemented(); }
	public void updateBlob(String colname, Blob x) throws SQLException { notImplemented(); }
	public void updateClob(int pos, Clob x) throws SQLException { notImplemented(); }
	public void updateClob(String colname, Clob x) throws SQLException { notImplemented(); }
	public void updateArray(int pos, Array x) throws SQLException { notImplemented(); }
	public void updateArray(String colname, Array x) throws SQLException { notImplemented(); }

	// ----- helpers -----

	/**
	 * Checks that a row is current and that the column may be read (long columns one way), and
	 * returns the cursor's 0-based position of the 1-based column.
	 */
	private int column(int pos) throws SQLException
	{
		// Checks run in a fixed order: closed, no row yet, past the end, column range, then the
		// long-column check. The manager only ever sees an in-range position.
		checkResultSet();
		if (!m_nextCalled)
			throw new SQLException(OracleRsrc.getString(6));
		checkEOF();
		// m_outcnt is the number of output columns, so valid positions run from 1 to m_outcnt.
		if (pos < 1 || pos > m_oracursor.m_outcnt)
			throw new SQLException(OracleRsrc.getString(7));
		m_longCols.checkPos(pos);
		return pos - 1;
	}

	/** Records whether the cursor read a null, and hands null on for it. */
	private Object nulled(Object value)
	{
		// A value counts as null when the cursor's flag is non-zero, even if the returned object
		// is not null, or when the object itself is null.
		m_wasNull = (0 != m_oracursor.m_wasNull) || (null == value);
		return m_wasNull ? null : value;
	}

	private byte[] encode(String s) throws SQLException
	{
		try {
			// Uses the connection's encoding name; an unknown name is reported as a SQLException.
			return s.getBytes(m_oraconn.m_encoding);
		} catch (UnsupportedEncodingException x) {
			throw new SQLException(x.getMessage());
		}
	}

	private void checkResultSet() throws SQLException
	{
		if (m_closed)
			throw new SQLException(OracleRsrc.getString(4));
	}

	private void checkEOF() throws SQLException
	{
		// False only after next() has returned false.
		if (!m_haveData)
			throw new SQLException(OracleRsrc.getString(5));
	}

	private Object notImplemented() throws SQLException
	{
		// Always throws, so callers can use it in a return expression of any reference type.
		throw new SQLException(OracleRsrc.getString(12));
	}
}
