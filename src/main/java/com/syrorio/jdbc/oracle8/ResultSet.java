package com.syrorio.jdbc.oracle8;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A forward-only, read-only result set over an OraCursor. Rows arrive from the cursor in batches
 * of m_fetchsize, m_currow is the index of the current row within the batch, and every column read
 * holds the connection's lock object while it reads the value and the cursor's null flag.
 */
public final class ResultSet
    implements java.sql.ResultSet, com.syrorio.jdbc.jutil.Jdbc4ResultSet
{

    // ----- VARIABLES --------------------------------------------------------

    /**
     * The statement associated with the result set
     */
    protected Statement m_stmt;

    /**
     * Connection associated with the result set
     */
    protected OraConnection m_oraconn;

    /**
     * The actual cursor
     */
    protected OraCursor m_oracursor;

    /**
     * The fetch size
     */
    protected int m_fetchsize;

    /**
     * Has the result set been closed?
     */
    private boolean m_closed;

    /**
     * Have reached EOF
     */
    protected boolean m_eof;

    /**
     * The row currently being displayed
     */
    private int m_currow = -1;

    /**
     * was null return?
     */
    private boolean m_wasNull;

    /**
     * do another fetch while returning rows?
     */
    private boolean m_fetchMore;

    /**
     * Are there rows which haven't been returned in resultset?
     */
    private boolean m_haveData;

    /**
     * Has next been called or not?
     */
    private boolean m_nextCalled;

    /**
     * Total number of rows processed so far
     */
    private int m_rowcount;


    /**
     * getXXX called?
     */
    private boolean m_getXXX;

    /** 
     * Lock object of the connection
     */
	private Object m_lockObject = null;

    /**
     * The current row's updated values
     */
    private HashMap m_updateRowValues = new HashMap();

    /**
     * While false, close() leaves the cursor open. Only setAutoCloseCursor(true) makes close()
     * close it.
     */
    private boolean m_autoCloseCursor = false;
    // ----- CONSTRUCTORS -----------------------------------------------------

    public ResultSet()
    {
        // Every reference is null and the fetch size is 0. Because the statement is null, next()
        // always returns false.
        this(null, null, null, 0);
        // Marks the cursor as exhausted, so no fetch is ever tried.
        m_eof = true;
    }


    /**
     * Create a new OracleResultSet.
     */
    public ResultSet(OraConnection oraconnIn, Statement stmtIn,
              OraCursor oracursorIn, int fetchsizeIn)
    {
        // With fetchmore false, the cursor must already hold the first batch. The first next()
        // then advances m_currow from -1 to 0 without fetching.
        this(oraconnIn, stmtIn, oracursorIn, fetchsizeIn, false);
    }
    /**
     * Create a new OracleResultSet.
     */
    public ResultSet(OraConnection oraconnIn, Statement stmtIn,
              OraCursor oracursorIn, int fetchsizeIn, boolean fetchmore)
    {
        m_oraconn   = oraconnIn;
        m_oracursor = oracursorIn;
		// m_lockObject stays null without a connection. Every column getter synchronizes on it, so
		// reading columns requires a connection.
		if (null != m_oraconn) {
			m_lockObject = m_oraconn.getConnectionLockObject();
		}

        m_stmt      = stmtIn;
        m_fetchsize = fetchsizeIn;
        // Starts true so that checkEOF in the first next() passes before anything is fetched.
        m_haveData  = true;
        // True means the cursor holds no rows for this result set yet, so the first next()
        // fetches. False means the first batch of fetchsizeIn rows is already in the cursor.
        m_fetchMore = fetchmore;
    }


    // ----- PUBLIC METHODS ---------------------------------------------------

    /**
     * Closes the result set.
     */
    public final void close()
        throws SQLException
    {
        // A second close() does nothing, so finalize() and explicit closes can both call it.
        if (m_closed)
        {
            return;
        }
        // Set before any cleanup, so a failure while closing the cursor or statement still leaves
        // the result set closed, and finalize() will not retry.
        m_closed = true;

        // discard any pending row updates
        m_updateRowValues.clear();

        // close the cursor if auto closed is true
        if (true == isAutoCloseCursor()) {
	        // The cursor is closed only when auto-close was requested. Otherwise it stays open
	        // after close().
	        if (null != m_oracursor) {
	        	m_oracursor.close();
	        }
        }

        // Only a statement flagged m_bMetaStatement is closed together with its result set. Any
        // other statement stays open.
        if ((null != m_stmt) && (m_stmt.m_bMetaStatement))
        {
            m_stmt.close();
        }
    }

    /**
     * Returns the name of the cursor of this result
     * set.
     */
    public final String getCursorName()
        throws SQLException
    {
        // Not supported.
        throw new SQLException(Oracle8Rsrc.getString(14));
    }

    /**
     * Returns the metadata of this result set.
     */
    public final java.sql.ResultSetMetaData getMetaData()
        throws SQLException
    {
        // No closed or next() check is made, so metadata is available before the first row.
        return new ResultSetMetaData(m_oracursor);
    }

    /**
     * Returns the value of a boolean in the
     * current row with the specified column
     * name.
     */
    public final boolean getBoolean(String colname)
        throws SQLException
    {
        return getBoolean(findColumn(colname));
    }

    /**
     * Returns the value of a boolean in the
     * current row with the specified column
     * position.
     */
    public final boolean getBoolean(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        // The conversion check runs before the lock is taken, and it throws for column types that
        // cannot be read as BIT.
        m_oracursor.checkConversion(pos, Types.BIT);

        // Reset before each read, so a null from an earlier column does not carry over to this
        // one.
        m_wasNull = false;

		synchronized (m_lockObject) {
	        int result =  m_oracursor.getBoolean(pos,m_currow);
			m_getXXX = true;

	        if (m_oracursor.m_wasNull == 1)
	            m_wasNull = true;

	        // The cursor returns an int, and both SQL NULL and any value of 0 or below read as
	        // false. For example, 1 gives true, while 0 and -1 give false.
	        if ((m_wasNull) || (result<=0))
	            return false;
	        else
	            return true;
		}
    }

    /**
     * Returns the value of a short in the
     * current row with the specified column
     * name.
     */
    public final short getShort(String colname)
        throws SQLException
    {
        return getShort(findColumn(colname));
    }

    /**
     * Returns the value of a short in the
     * current row with the specified column
     * position.
     */
    public final short getShort(int pos)
        throws SQLException
    {
        // The value is narrowed from int and is checked against INTEGER, not SMALLINT. Values
        // outside the short range wrap, so 70000 becomes 4464.
        return (short)getInt(pos);
    }

    /**
     * Returns the value of a float in the
     * current row with the specified column
     * name.
     */
    public final float getFloat(String colname)
        throws SQLException
    {
        return getFloat(findColumn(colname));
    }

    /**
     * Returns the value of a float in the
     * current row with the specified column
     * position.
     */
    public final float getFloat(int pos) throws SQLException
    {
        // The value is narrowed from double and may lose precision. wasNull() reflects the null
        // flag set by getDouble.
        return (float)getDouble(pos);
    }


    /**
     * Returns the value of a double in the
     * current row with the specified column
     * name.
     */
    public final double getDouble(String colname)
        throws SQLException
    {
        return getDouble(findColumn(colname));
    }


    /**
     * Returns the value of a double in the
     * current row with the specified column
     * position.
     */
    public final double getDouble(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        m_oracursor.checkConversion(pos, Types.DOUBLE);

        m_wasNull = false;

		synchronized (m_lockObject) {
	        // The value and the cursor's shared m_wasNull flag are read under the same lock.
	        // Another read on the connection therefore cannot change the flag between the two
	        // reads.
	        double result = m_oracursor.getDouble(pos, m_currow);

			m_getXXX = true;
	        if (m_oracursor.m_wasNull == 1)
	            m_wasNull = true;
		
			return result;
		}
    }


    /**
     * Returns a blob value from the current row with
     * the specified column name.
     */
    public final java.sql.Blob getBlob(String colname)
        throws SQLException
    {
        return getBlob(findColumn(colname));
    }


    /**
     * Returns a blob value from the current row with
     * the specified column position.
     */
    public final java.sql.Blob getBlob(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        m_oracursor.checkConversion(pos, Types.BLOB);

        m_wasNull = false;

		synchronized (m_lockObject) {
	        Blob result = m_oracursor.getBlob(pos,m_currow);
			m_getXXX = true;
	        if (m_oracursor.m_wasNull == 1) {
	            m_wasNull = true;
			}

	        return result;
		}
    }


    /**
     * Returns a clob value from the current row with
     * the specified column name.
     */
    public final java.sql.Clob getClob(String colname)
        throws SQLException
    {
        return getClob(findColumn(colname));
    }


    /**
     * Returns a clob value from the current row with
     * the specified column position.
     */
    public final java.sql.Clob getClob(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        m_oracursor.checkConversion(pos, Types.CLOB);

        m_wasNull = false;

		synchronized (m_lockObject) {
	        Clob result = m_oracursor.getClob(pos,m_currow);
			m_getXXX = true;
	        if (m_oracursor.m_wasNull == 1)
	            m_wasNull = true;

		        return result;
		}
    }


    /**
     * Returns a byte array in the
     * current row with the specified column
     * name.
     */
    public final byte[] getBytes(String colname)
        throws SQLException
    {
        return getBytes(findColumn(colname));
    }


    /**
     * Returns a byte array in the
     * current row with the specified column
     * position.
     */
    public final byte[] getBytes(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        m_oracursor.checkConversion(pos, Types.BINARY);

        m_wasNull = false;

		synchronized (m_lockObject) {
	        byte[] result = m_oracursor.getBytes(pos,m_currow);
			m_getXXX = true;

	        if (m_oracursor.m_wasNull == 1)
	            m_wasNull = true;

        return result;
		}
    }

    /**
     * Returns a date from the current row with
     * the specified column name.
     */
    public final Date getDate(String colname)
        throws SQLException
    {
        return getDate(findColumn(colname));
    }


    /**
     * Returns a date from the current row with
     * the specified column position.
     */
    public final Date getDate(int pos)
        throws SQLException
    {
        Timestamp ts = getTimestamp(pos);
        if (ts != null)
        {
            // The full millisecond value is kept, so the time of day stays in the returned Date.
            return new Date(ts.getTime());
        }

        return null;
    }


    /**
     * Returns a time from the current row with
     * the specified column name.
     */
    public final Time getTime(String colname)
        throws SQLException
    {
        return getTime(findColumn(colname));
    }


    /**
     * Returns a time from the current row with
     * the specified column position.
     */
    public final Time getTime(int pos)
        throws SQLException
    {
        Timestamp ts = getTimestamp(pos);
        if (ts != null)
        {
            // Only hours, minutes and seconds are kept. The date part becomes the epoch day and
            // fractional seconds are dropped.
            return new Time(ts.getHours(),ts.getMinutes(),ts.getSeconds());
        }

        return null;
    }


    /**
     * Returns a timestamp from the current row with
     * the specified column name.
     */
    public final Timestamp getTimestamp(String colname)
        throws SQLException
    {
        return getTimestamp(findColumn(colname));
    }


    /**
     * Returns a timestamp from the current row with
     * the specified column position.
     */
    public final Timestamp getTimestamp(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        // This getter clears m_wasNull before the conversion check.
        m_wasNull = false;

        m_oracursor.checkConversion(pos, Types.TIMESTAMP);

		synchronized (m_lockObject) {
	        Timestamp ts = m_oracursor.getTimestamp(pos,m_currow);

	        // A null Timestamp also counts as SQL NULL, even when the cursor flag is not set.
	        if ((m_oracursor.m_wasNull == 1) || (ts==null))
	            m_wasNull = true;

			m_getXXX = true;

	        return ts;
		}
    }


    /**
     * Returns a ascii stream value from the current row with
     * the specified column name.
     */
    public final java.io.InputStream getAsciiStream(String colname)
        throws SQLException
    {
        return getAsciiStream(findColumn(colname));
    }


    /**
     * Returns a ascii stream value from the current row with
     * the specified column position.
     */
    public final java.io.InputStream getAsciiStream(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        m_oracursor.checkConversion(pos, Types.LONGVARCHAR);

		synchronized (m_lockObject) {
	        // Stream getters never set m_wasNull to true, so wasNull() reports false after any
	        // stream read.
	        m_wasNull = false;

	        InputStream result;

			// With unicode set to false the stream yields the column's raw bytes. The buffer in
			// front groups small reads into larger ones.
			OraInputStream dataStream = getDataStream(pos,false);

	        // Put a buffer in front of the data stream
	        result = new BufferedInputStream(dataStream);
			m_getXXX = true;

	        return result;
		}
    }


    /**
     * Returns a unicode stream value from the current row with
     * the specified column name.
     */
    public final java.io.InputStream getUnicodeStream(String colname)
        throws SQLException
    {
        return getUnicodeStream(findColumn(colname));
    }


    /**
     * Returns a unicode stream value from the current row with
     * the specified column position.
     */
    public final java.io.InputStream getUnicodeStream(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        m_oracursor.checkConversion(pos, Types.LONGVARCHAR);

		synchronized (m_lockObject) {
	        m_wasNull = false;

	        InputStream result;

			// With unicode set to true, the byte stream is decoded using the cursor's encoding.
			OraInputStream dataStream = getDataStream(pos,true);

	        // Put a buffer in front of the data stream
	        result = new BufferedInputStream(dataStream);
			m_getXXX = true;

	        return result;
		}
    }


    /**
     * Returns a binary stream value from the current row with
     * the specified column name.
     */
    public final java.io.InputStream getBinaryStream(String colname)
        throws SQLException
    {
        return getBinaryStream(findColumn(colname));
    }


    /**
     * Returns a binary stream value from the current row with
     * the specified column position.
     */
    public final java.io.InputStream getBinaryStream(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        m_wasNull = false;

        // The column type is read outside the lock so that BLOB columns can take a separate path.
        int type = m_oracursor.getColumnType(pos);

		synchronized (m_lockObject) {
	        if (type == Types.BLOB) {
				m_getXXX = true;
		        // getBlob repeats the checks and takes the same lock again. Java monitors are
		        // reentrant, so the nested synchronized block does not block this thread.
		        return getBlob(pos).getBinaryStream();

			} else {
		        // Non-BLOB columns must convert to LONGVARBINARY and are read as raw bytes.
		        m_oracursor.checkConversion(pos, Types.LONGVARBINARY);

				OraInputStream dataStream = getDataStream(pos,false);

		        // Put a buffer in front of the data stream
		        InputStream result = new BufferedInputStream(dataStream);
				m_getXXX = true;

		        return result;
			}

		}

    }


    /**
     * Returns a BigDecimal from the current row with
     * the specified column name.
     */
    public final BigDecimal getBigDecimal(String colname, int scale)
        throws SQLException
    {
        return getBigDecimal(findColumn(colname), scale);
    }


    /**
     * Returns a BigDecimal from the current row with
     * the specified column position.
     */
    public final BigDecimal getBigDecimal(int pos, int scale)
        throws SQLException
    {
        m_oracursor.checkConversion(pos, Types.NUMERIC);

        // The value is parsed from its text form, so no binary floating-point rounding enters it.
        // A null string returns null, and wasNull() is then true.
        String bString = getString(pos);
        if (bString == null)
        {
            return null;
        }

        // BigDecimal throws NumberFormatException if the column text is not a decimal number.
        BigDecimal result = new BigDecimal(bString);
        // setScale without a rounding mode throws ArithmeticException if digits would be dropped.
        // For example, "1.25" with scale 3 gives 1.250, but with scale 1 it throws.
        result = result.setScale(scale);
        return result;
    }


    /**
     * Returns a byte in the
     * current row with the specified column
     * name.
     */
    public final byte getByte(String colname)
        throws SQLException
    {
        return getByte(findColumn(colname));
    }


    /**
     * Returns a byte in the
     * current row with the specified column
     * position.
     */
    public final byte getByte(int pos)
        throws SQLException
    {
        // The value is narrowed from int, and values outside the byte range wrap. For example, 300
        // becomes 44.
        return (byte)getInt(pos);
    }


    /**
     * Returns a int in the
     * current row with the specified column
     * name.
     */
    public final int getInt(String colname)
        throws SQLException
    {
        return getInt(findColumn(colname));
    }


    /**
     * Returns a int in the
     * current row with the specified column
     * position.
     */
    public final int getInt(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        m_oracursor.checkConversion(pos, Types.INTEGER);

        m_wasNull = false;

		synchronized (m_lockObject) {
	        int result = m_oracursor.getInt(pos,m_currow);
			m_getXXX = true;

	        if (m_oracursor.m_wasNull == 1)
	            m_wasNull = true;

	        return result;
		}
    }


    /**
     * Returns a long in the
     * current row with the specified column
     * name.
     */
    public final long getLong(String colname)
        throws SQLException
    {
        return getLong(findColumn(colname));
    }


    /**
     * Returns a long in the
     * current row with the specified column
     * position.
     */
    public final long getLong(int pos)
        throws SQLException
    {
        m_oracursor.checkConversion(pos, Types.BIGINT);

        // The value is read as text instead of through getInt, so values beyond the int range
        // survive.
        String lString = getString(pos);
        if (lString == null)
        {
            // SQL NULL reads as 0, and wasNull() is then true from getString.
            return 0L;
        }

        // Text with a fraction or an exponent, such as "1.5", makes Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf(lString).longValue();
    }


    /**
     * Returns a String in the
     * current row with the specified column
     * name.
     */
    public final String getString(String colname)
        throws SQLException
    {
        return getString(findColumn(colname));
    }


    /**
     * Returns a String in the
     * current row with the specified column
     * position.
     */
    public final String getString(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

        m_wasNull = false;

		synchronized (m_lockObject) {
	        // No conversion check is made here, so any column type can be read as a string.
	        String result = m_oracursor.getString(pos, m_currow);
			m_getXXX = true;

	        // A null string also counts as SQL NULL, even when the cursor flag is not set.
	        if ((m_oracursor.m_wasNull == 1) || (result == null))
	        {
	            m_wasNull = true;
	        }

	        return result;
		}
    }



    /**
     * Returns an Object in the
     * current row with the specified column
     * name.
     */
    public final Object getObject(String colname)
        throws SQLException
    {
        return getObject(findColumn(colname));
    }


    /**
     * Returns an Object in the
     * current row with the specified column
     * position.
     */
    public final Object getObject(int pos)
        throws SQLException
    {
        checkResultSet();
        checkEOF();
        checkPos(pos);

		synchronized (m_lockObject) {
	        Object result = m_oracursor.getObject(pos, m_currow);
			m_getXXX = true;

	        // A null object counts as SQL NULL even when the cursor flag is not set.
	        if ((m_oracursor.m_wasNull == 1) || (result == null))
	        {
	            m_wasNull = true;
	            return null;
	        }

	        // m_wasNull is cleared only after a non-null value is read, instead of before the read
	        // as the other getters do.
	        m_wasNull = false;

	        return result;
		}

    }


    /**
     * Moves to the next row.
     */
    public final boolean next()
        throws SQLException
    {

        // The closed check runs before the pending updates are discarded, so a closed result set
        // is left untouched.
        if (m_closed)
            throw new SQLException(Oracle8Rsrc.getString(7));

        // clear the row updated values
        m_updateRowValues.clear();

        // Once end of data has been seen, next() throws instead of returning false.
        checkEOF();
        m_nextCalled = true;
        // Reset so that wasNull() throws until a column of the new row has been read.
        m_getXXX = false;

        // A result set without a statement, such as one made by the no-argument constructor, has
        // no rows.
        if (null == m_stmt) {
            return false;
        } else {
            // A maximum of 0 or less means no limit. With a maximum of 10, the tenth call returns
            // true and raises m_rowcount to 10, and the eleventh call returns false here. In that
            // case m_haveData stays true.
            if ((m_stmt.getMaxRows() > 0) &&
                (m_stmt.getMaxRows() <= m_rowcount)) {

                m_oracursor.clearResultSet();

                return false;
            }
        }

        if (m_fetchMore)
        {
            // Do another fetchnext
            m_fetchMore = false;

            // The previous fetch already reached the end, so no further fetch is made and the
            // result set is marked as having no data.
            if (m_eof) {
               m_haveData = false;

                return false;
            }

            // A true return means the fetch stopped on a status code rather than filling a whole
            // batch. A false return leaves m_fetchsize as it was, so the new batch is a full one.
            boolean bReturn = m_oracursor.fetchNext();

            // If we have past EOF then readjust fetchsize.
            if (bReturn)
            {
                // anything but a "no data found" code is an error
                if ((m_oracursor.m_crc != 1403) &&
                    (m_oracursor.m_crc != 100))
                {
                    throw m_oracursor.getException();
                }

                m_eof = true;
                // The last batch is usually partial, so its size becomes the cursor's row count
                // minus the rows already returned. For example, with a fetch size of 10 and counts
                // of 23 and 20, the final batch holds 3 rows. Equal counts give 0, which the check
                // below turns into end of data.
                m_fetchsize = m_oracursor.m_rowcount - m_rowcount;
            }

            // A fresh batch always starts at index 0, whether it is full or partial.
            m_currow = 0;
        }
        else
        {
            // Return next row on fetch list
            m_currow++;
        }

        // A batch size of 0 or less means there are no rows. Clearing m_haveData makes every later
        // getter and every later next() throw through checkEOF, rather than return false again.
        if (m_fetchsize <= 0)
        {
            m_haveData = false;
            return false;
        }

        // It is ok to return this row
        m_rowcount++;

        // So we can return the last row of this fetch
        // and still do a fetchMore next time
        if (m_currow>=(m_fetchsize-1))
        {
            // This flag is set while handing out the last row of the batch, so that the following
            // call fetches first. With a batch of 10, handing out row index 9 sets it. With a
            // final batch of 3, row index 2 sets it and the next call then finds m_eof and returns
            // false.
            m_fetchMore = true;
        }

        return true;   // We have a valid row to return
    }


    /**
     * Finds the position of a column name in the
     * result set.
     */
    public final int findColumn(String colname)
        throws SQLException
    {
        // Looking up a column by name also requires that next() has been called.
        checkResultSet();

		synchronized (m_lockObject) {
	        int pos = m_oracursor.getOutputPos(colname);
	        // The cursor numbers output columns from 0, while JDBC numbers them from 1. Cursor
	        // position 0 becomes column 1.
	        return pos+1;
		}
    }


    /**
     * Closes the result set if it is still open.
     */
    public final void finalize()
        throws Throwable
    {
        // The parent finalizer runs first, and then the result set is closed if it is still open.
        super.finalize();

        if (m_closed)
        {
            return;
        }

        try
        {
            // Errors are swallowed because a finalizer has no caller to report them to.
            close();
        }
        catch (Exception x)
        {
        }
    }


    /**
     * Clears warnings for the resultset.
     */
    public final void clearWarnings()
        throws SQLException
    {
        // Warnings belong to the cursor, and no closed check is made.
        m_oracursor.clearWarnings();
    }


    /**
     * Returns warnings for the resultset.
     */
    public final SQLWarning getWarnings()
        throws SQLException
    {
        return m_oracursor.getWarnings();
    }

    /**
     * True if last value fetched was null
     */
    public final boolean wasNull()
        throws SQLException
    {
        checkResultSet();
        checkEOF();

        // Throws unless some getter has run since the last next(). Reading a column is what sets
        // m_getXXX.
        if (!m_getXXX)
            throw new SQLException(Oracle8Rsrc.getString(10));

        // The result describes only the most recent column read.
        return m_wasNull;
    }

    // ----- HELPER METHODS ---------------------------------------------------
    /**
     * setAutoCloseCursor
     * When set, close() also closes the cursor.
     *
     */
    protected void setAutoCloseCursor(boolean flag) {
        // Decides whether close() also closes the cursor. It must be set before close() is called
        // to have any effect.
        m_autoCloseCursor = flag;
    }

    private boolean isAutoCloseCursor() {
        return m_autoCloseCursor;
    }
    private final void throwNotImplemented()
        throws SQLException
    {
        // Every unsupported JDBC operation in this class throws this one resource message.
        throw new SQLException(Oracle8Rsrc.getString(17));
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a stream of characters.
    *
    * param columnIndex - the first column is 1, the second is 2, ...
    * :    A Reader object containing the column value; if the value is SQL NULL, the value returned is null in the Java programming language.
    * exception: SQLException - if a database access error occurs
    */
    public final Reader getCharacterStream (int columnIndex) throws SQLException
    {
        throwNotImplemented();
        // This return is never reached, but Java requires it for a method that returns a value.
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a stream of characters.
    * 
    * param columnName - the name of the column
    * :    A Reader object containing the column value; if the value is SQL NULL, the value returned is null in the Java programming language
    * exception: SQLException - if a database access error occurs
    * .
    */
    public final Reader getCharacterStream (String columnName) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * param columnIndex - the first column is 1, the second is 2
    * :    the column value; if the value is SQL NULL, the value returned is null in the Java programming language
    * exception: SQLException - if a database access error occurs
    */
    public final BigDecimal getBigDecimal (int columnIndex) throws SQLException
    {
        m_oracursor.checkConversion(columnIndex, Types.NUMERIC);

        String bString = getString(columnIndex);
        if (bString == null)
        {
            return null;
        }

        // The scale comes from the text itself, so "1.50" keeps a scale of 2.
        return new BigDecimal(bString);
    }


    /**
    * param columnName - the name of the column
    * :    the column value; if the value is SQL NULL, the value returned is null in the Java programming language
    * exception: SQLException - if a database access error occurs
    */
    public final BigDecimal getBigDecimal (String columnName) throws SQLException
    {
        return getBigDecimal(findColumn(columnName));
    }


    /**
    * Indicates whether the cursor is before the first row in the result set. 
    * :    true if before the first row; false if there are no rows in the result set or the cursor is after the last row. 
    */
    public final boolean isBeforeFirst() throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Indicates whether the cursor is after the last row in the result set.
    * :    true if after the last row; false if there are no rows in the result set or the cursor is before the first row. 
    * exception: SQLException - if a database access error occurs
    */
    public final boolean isAfterLast() throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Indicates whether the cursor is on the first row of the result set.
    * :    true if on the first row; false otherwise. 
    * exception: SQLException - if a database access error occurs, 
    */
    public final boolean isFirst() throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Indicates whether the cursor is on the last row of the result set.  Note that calling the method isLast may be expensive because the JDBC driver might need to fetch ahead one row in order to determine whether the current row is the last row in the result set. 
    * :    true if on the last row; false otherwise. 
    * exception: SQLException - if a database access error occurs 
    */
    public final boolean isLast() throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Moves the cursor to the front of the result set, just before the first row. Has no effect if the result set contains no rows.
    */
    public final void beforeFirst() throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Moves the cursor to the end of the resultset, just after the last row.  Has no effect if the result set contains no rows.
    */
    public final void afterLast() throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Moves the cursor to the first row in the result set. 
    * :    true if the cursor is on a valid row; false if there are no rows in the result set
    * exception: SQLException - if a database access error occurs, 
    */
    public final boolean first() throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Moves the cursor to the last row in the result set.
    * :    true if the cursor is on a valid row; false if there are no rows in the result set. 
    * exception: SQLException - if a database access error occurs 
    */
    public final boolean last() throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Retrieves the current row number.  The first row in the ResultSet is 1, second row is 2, etc.
    * :    the current row number; 0 if there is no current row. 
    * exception: SQLException - if a database access error occurs.
    */
    public final int getRow() throws SQLException
    {
        throwNotImplemented();
        return -1;
    }


    /**
    * Moves the cursor to the given row number. Calling absolute(1) is the same as calling first(). Calling absolute(-1) is the same as calling last(). Attempting to move to a position before the first row, or after the last row will position the cursor respectively at before first or after last.
    * :    true if the cursor is on the result set; false otherwise. 
    * exception: SQLException - if a database access error occurs, 
    */
    public final boolean absolute(int row) throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Moves the cursor a relative number of rows either positive or negative.  Attempting to move beyond the first/last row in the result set positions the cursor before or after the first/last row. Calling relative(0) is valid, but does not change the cursor position.
    * :    true if the cursor is on a row; false if there are no rows in the result set. 
    * exception: SQLException - if a database access error occurs, 
    */
    public final boolean relative(int rows) throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Moves the cursor to the previous row in the result set. 
    * :    true if the cursor is on a valid row; false if it is off the result set
    * exception: SQLException - if a database access error occurs, 
    */
    public final boolean previous() throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Gives a hint as to the direction in which the rows in this ResultSet object will be processed.
    * param direction - an int specifying the suggested fetch direction; one of ResultSet.FETCH_FORWARD, ResultSet.FETCH_REVERSE, or ResultSet.FETCH_UNKNOWN 
    * exception: SQLException - if the fetch direction is not FETCH_FORWARD
    */
    public final void setFetchDirection(int direction) throws SQLException
    {
        // Only support this value
        if (ResultSet.FETCH_FORWARD != direction) {
            // Only forward fetching is supported. FETCH_REVERSE and FETCH_UNKNOWN throw.
            throwNotImplemented();
        }
    }


    /**
    * Retrieves the fetch direction for this ResultSet object. 
    * :    the current fetch direction for this ResultSet object. 
    * exception: SQLException - if a database access error occurs.  
    */
    public final int getFetchDirection() throws SQLException
    {
        // Always forward, because next() is the only way to move between rows.
        return ResultSet.FETCH_FORWARD;
    }


    /**
    * Gives the driver a hint as to the number of rows that should be fetched from the database when more rows are needed for this ResultSet object. The hint is checked but otherwise ignored.
    * param rows - the number of rows to fetch 
    * exception: SQLException - if rows is negative. 
    */
    public final void setFetchSize(int rows) throws SQLException
    {
        // A negative size is rejected. Any other value is accepted but not stored, so the batch
        // size does not change.
        if (rows < 0) {
            throw new SQLException(Oracle8Rsrc.getString(2));
        }
    }


    /**
    * Retrieves the fetch size for this ResultSet object. 
    * :    the current fetch size for this ResultSet object 
    * exception: SQLException - if a database access error occurs 
    */
    public final int getFetchSize() throws SQLException
    {
        // This is the current batch size. After the end of data it is the size of the final,
        // partial batch.
        return this.m_fetchsize;
    }


    /**
    * Retrieves the type of this ResultSet object. 
    * :    always ResultSet.TYPE_FORWARD_ONLY 
    * exception: SQLException - if a database access error occurs 
    */
    public final int getType() throws SQLException
    {
        // Always forward-only, in line with the unsupported positioning methods.
        return ResultSet.TYPE_FORWARD_ONLY;
    }


    /**
    * Retrieves the concurrency mode of this ResultSet object. 
    * :    always ResultSet.CONCUR_READ_ONLY 
    * exception: SQLException - if a database access error occurs 
    */
    public final int getConcurrency() throws SQLException
    {
        // Reported as read-only even though updateBinaryStream, updateCharacterStream and
        // updateRow can write LOB values.
        return ResultSet.CONCUR_READ_ONLY;
    }


    /**
    * Retrieves whether a row has been updated.  A row is considered updated if it has been visited, even if the value is the same as the previous value.
    * :    true if the row has been visibly updated by the owner or another, and updates are detected 
    * exception: SQLException - if a database access error occurs 
    */
    public final boolean rowUpdated() throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Retrieves whether the current row has had an insertion. 
    * :    true if a row was inserted and inserts are detected 
    * exception: SQLException - if a database access error occurs 
    */
    public final boolean rowInserted() throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
    * Retrieves whether a row has been deleted. A deleted row may leave a visible "hole" in a result set. This method can be used to detect holes in a result set. The value returned depends on whether or not the result set can detect deletions.
    * :    true if a row was deleted and deletes are detected 
    * exception: SQLException - if a database access error occurs 
    */
    public final boolean rowDeleted() throws SQLException
    {
        throwNotImplemented();
        return false;
    }


    /**
     * Updates the designated column with a null value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnIndex - the first column is 1, the second is 2
     * @exception SQLException if a database access error occurs
     */
    public final void updateNull (int columnIndex)  throws SQLException
    {
        throwNotImplemented();
    }

    /**
    * Updates the designated column with a boolean value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateBoolean (int columnIndex, boolean x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a byte value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateByte (int columnIndex, byte x)  throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a short value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateShort (int columnIndex, short x)  throws SQLException
    {
       throwNotImplemented();
    }


    /**
    * Updates the designated column with an int value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateInt (int columnIndex, int x)  throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a long value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateLong (int columnIndex, long x)  throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a float value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateFloat (int columnIndex, float x)  throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a double value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateDouble (int columnIndex, double x)  throws SQLException
    {
       throwNotImplemented();
    }


    /**
    * Updates the designated column with a BigDecimal value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateBigDecimal (int columnIndex, BigDecimal x)  throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a String value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateString (int columnIndex, String x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a byte array value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateBytes (int columnIndex, byte x[]) throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a Date value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateDate (int columnIndex, Date x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a time value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateTime (int columnIndex, Time x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a Timestamp value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateTimestamp (int columnIndex, Timestamp x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a stream value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    *
    * <P><B>Note:</B> This stream object can either be a standard
    * Java stream object or your own subclass that implements the
    * standard interface.
    * <p>
    * param columnIndex - the first column is 1, the second is 2 
    * param x - the new column value 
    * param length - the length of the stream 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateBinaryStream (int columnIndex, InputStream x, int length) throws SQLException
    {
        // Reading through getObject applies all of the checks of a column read first. Only a Blob
        // value records an update. Any other column type, including SQL NULL, is ignored without
        // an error.
        Object obTargetColumnValue = getObject(columnIndex);
        // only Blob columns are updated; other columns are ignored
        if (obTargetColumnValue instanceof Blob) {
            Blob colval = (Blob)obTargetColumnValue;
            ResultSetUpdateValue update = new ResultSetUpdateValue(colval, x,length);
            // The map is keyed by column index, so a second call for the same column replaces the
            // first. The value is written only by updateRow(), and next() or close() discard it.
            m_updateRowValues.put(new Integer(columnIndex), update);
        }
    }


    /**
    * Updates the designated column with a stream value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    *
    * <P><B>Note:</B> This stream object can either be a standard
    * Java stream object or your own subclass that implements the
    * standard interface.
    * <p>
    * param columnIndex - the first column is 1, the second is 2 
    * param x - the new column value 
    * param length - the length of the stream 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateAsciiStream (int columnIndex, InputStream x, int length) throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with a character stream value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    *
    * <P><B>Note:</B> This stream object can either be a standard
    * Java stream object or your own subclass that implements the
    * standard interface.
    * <p>
    * param columnIndex - the first column is 1, the second is 2 
    * param x - the new column value 
    * param length - the length of the stream 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateCharacterStream (int columnIndex, Reader x, int length) throws SQLException
    {
        // Same rules as updateBinaryStream, but only a Clob value records an update.
        Object obTargetColumnValue = getObject(columnIndex);
        // only Clob columns are updated; other columns are ignored
        if (obTargetColumnValue instanceof Clob) {
            Clob colval = (Clob)obTargetColumnValue;
            ResultSetUpdateValue update = new ResultSetUpdateValue(colval, x,length);
            m_updateRowValues.put(new Integer(columnIndex), update);
        }
    }


    /**
    * Updates the designated column with an Object value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value
    * param scale - For java.sql.Types.DECIMAL or java.sql.Types.NUMERIC types
    *  this is the number of digits after the decimal.  For all other
    *  types this value will be ignored.
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateObject (int columnIndex, Object x, int scale) throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Updates the designated column with an Object value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnIndex - the first column is 1, the second is 2
    * param x - the new column value
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateObject (int columnIndex, Object x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
     * Updates the designated column with a null value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @exception SQLException if a database access error occurs
     */
    public final void updateNull (String columnName)  throws SQLException
    {
        throwNotImplemented();
    }
    /**
    * Updates the designated column with a boolean value.
    * The updater methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * update the underlying database; instead the <code>updateRow</code> or
    * <code>insertRow</code> methods are called to update the database.
    * <p>
    * param columnName - the name of the column
    * param x - the new column value 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final void updateBoolean (String columnName, boolean x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
     * Updates the designated column with a byte value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateByte (String columnName, byte x)  throws SQLException
    {
        throwNotImplemented();
    }


    /**
     * Updates the designated column with a short value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateShort (String columnName, short x)  throws SQLException
    {
       throwNotImplemented();
    }


    /**
     * Updates the designated column with an int value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateInt (String columnName, int x)  throws SQLException
    {
        throwNotImplemented();
    }

    /**
     * Updates the designated column with a long value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateLong (String columnName, long x)  throws SQLException
    {
        throwNotImplemented();
    }

    /**
     * Updates the designated column with a float value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateFloat (String columnName, float x)  throws SQLException
    {
        throwNotImplemented();
    }

    /**
     * Updates the designated column with a double value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateDouble (String columnName, double x)  throws SQLException
    {
       throwNotImplemented();
    }


    /**
     * Updates the designated column with a BigDecimal value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateBigDecimal (String columnName, BigDecimal x)  throws SQLException
    {
        throwNotImplemented();
    }

    /**
     * Updates the designated column with a String value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateString (String columnName, String x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
     * Updates the designated column with a byte array value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateBytes (String columnName, byte x[]) throws SQLException
    {
        throwNotImplemented();
    }


    /**
     * Updates the designated column with a Date value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateDate (String columnName, Date x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
     * Updates the designated column with a time value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateTime (String columnName, Time x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
     * Updates the designated column with a Timestamp value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateTimestamp (String columnName, Timestamp x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
     * Updates the designated column with an ascii stream value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @param length of the stream
     * @exception SQLException if a database access error occurs
     */
    public final void updateAsciiStream (String columnName, InputStream x, int length) throws SQLException
    {
        throwNotImplemented();
    }


    /**
     * Updates the designated column with a binary stream value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @param length of the stream
     * @exception SQLException if a database access error occurs
     */
    public final void updateBinaryStream (String columnName, InputStream x, int length) throws SQLException
    {
        throwNotImplemented();
    }


    /**
     * Updates the designated column with a character stream value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param reader the new column value
     * @param length of the stream
     * @exception SQLException if a database access error occurs
     */
    public final void updateCharacterStream (String columnName, Reader reader,int length) throws SQLException
    {
        throwNotImplemented();
    }

    /**
     * Updates the designated column with an Object value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @param scale For java.sql.Types.DECIMAL or java.sql.Types.NUMERIC types
     *  this is the number of digits after the decimal.  For all other
     *  types this value will be ignored.
     * @exception SQLException if a database access error occurs
     */
    public final void updateObject (String columnName, Object x, int scale) throws SQLException
    {
        throwNotImplemented();
    }

    /**
     * Updates the designated column with an Object value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * update the underlying database; instead the <code>updateRow</code> or
     * <code>insertRow</code> methods are called to update the database.
     * <p>
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public final void updateObject (String columnName, Object x) throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Inserts the contents of the insert row into the result set and the database. Must be on the insert row when this method is called.
    * exception: SQLException - if a database access error occurs, or if not on the insert row 
    *
    */
    public final void insertRow()  throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Writes the pending column updates of the current row and clears them.
    *
    */
    public final void updateRow() throws SQLException
    {

        ResultSetUpdateValue updateCol = null;

        // HashMap iteration order is unspecified, so pending columns are written in no fixed
        // order.
        Set s = m_updateRowValues.entrySet();
        Iterator e = s.iterator();
        while (e.hasNext()) {
               Map.Entry meValue = (Map.Entry) e.next();
               updateCol = (ResultSetUpdateValue)meValue.getValue();
            if (!updateCol.update()) {
            }
        }
        // The map is cleared only after every pending value has been written. An exception from
        // update() leaves all entries in place, including any already written.
        m_updateRowValues.clear();
    }


    /**
    * Deletes the current row from the result set and the underlying database. Cannot be called when on the insert row.
    * exception: SQLException - if a database access error occurs or if called when on the insert row, 
    *
    */
    public final void deleteRow()  throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Refreshes the current row with its most up to date value in the database. Cannot be called when on the insert row.  The refreshRow method provides a way for an application to explicitly tell the JDBC driver to refetch a row(s) from the database.  An application may want to call refreshRow when caching or prefetching is being done by the JDBC driver to fetch the latest value of a row from the database.  The JDBC driver may actually refresh multiple rows at once if the fetch size is greater than one.
    *
    * All values are refetched subject to the transaction isolation level and cursor sensitivity.  If refreshRow is called after calling updateX, but before calling updateRow then the updated values are lost.  If refreshRow is called in the middle of an insert operation, then the insert may fail.   
    * exception: SQLException - if a database access error occurs or, if called when on the insert row
    *
    */
    public final void refreshRow() throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Cancels the updates made to the current row in this ResultSet object. Cannot be called when on the insert row.
    * exception: SQLException - if a database access error occurs or if called when on the insert row. 
    *
    */
    public final void cancelRowUpdates() throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Moves the cursor to the insert row. The current cursor position is remembered while the cursor is positioned on the insert row.
    *
    * The insert row is a special row associated with an updatable result set.  It is essentially a buffer where a new row may be constructed by calling the updater methods prior to inserting the row into the result set. 
    * exception: SQLException - if a database access error occurs, or if the result set concurrency is CONCUR_READ_ONLY 
    *
    */
    public final void moveToInsertRow()  throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Moves the cursor to the remembered cursor position, usually the current row.  Has no effect unless the cursor is on the insert row.
    * exception: SQLException - if a database access error occurs or if the result set concurrency is CONCUR_READ_ONLY
    *
    */
    public final void moveToCurrentRow()  throws SQLException
    {
        throwNotImplemented();
    }


    /**
    * Retrieves the Statement object that produced this ResultSet object. 
    * :    the Statement object that produced this ResultSet object or null if the result set was produced some other way. 
    * exception: SQLException - if a database access error occurs
    *
    */
    public final java.sql.Statement getStatement() throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as an Object in the Java programming language. 
    * If the value is an SQL NULL , the driver returns a Java null .  This method uses the given Map object for the custom mapping of the SQL structured or distinct type that is being retrieved. 
    * param columnIndex - the first column is 1, the second is 2 
    * param map - the mapping from SQL type names to Java classes 
    * :    an Object in the Java programming language representing the SQL value 
    * exception: SQLException - if a database access error occurs 
    *
    */
    public final Object getObject (int columnIndex, Map map) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a Ref  object in the Java programming language. 
    * param columnIndex - the first column is 1, the second is 2 
    * :    a Ref  object representing an SQL REF  value 
    * exception: SQLException - if a database access error occurs 
    *
    */
    public final Ref getRef (int columnIndex) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a Array  object in the Java programming language. 
    * param columnIndex - the first column is 1, the second is 2 
    * :    a Array  object representing an SQL array value 
    * exception: SQLException - if a database access error occurs 
    *
    */
    public final Array getArray (int columnIndex) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as an Object in the Java programming language. 
    * If the value is an SQL NULL , the driver returns a Java null .  This method uses the given Map object for the custom mapping of the SQL structured or distinct type that is being retrieved. 
    * param columnName - the name of the column 
    * param map - the mapping from SQL type names to Java classes 
    * :    an Object in the Java programming language representing the SQL value 
    * exception: SQLException - if a database access error occurs 
    *
    */
    public final Object getObject (String colName, Map map) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a Ref  object in the Java programming language. 
    * param colName - the column name 
    * :    a Ref  object representing an SQL REF  value
    * exception: SQLException - if a database access error occurs
    *
    */
    public final Ref getRef (String colName) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as an Array  object in the Java programming language. 
    * param colName - the name of the column 
    * :    an Array  object representing an SQL array value 
    * exception: SQLException - if a database access error occurs 
    *
    */
    public final Array getArray (String colName) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a java.sql.Date  object in the Java programming language. This method uses the given calendar to construct an appropriate millisecond value for the date if the underlying database does not store timezone information. 
    * param columnIndex - the first column is 1, the second is 2 
    * param cal - the java.util.Calendar  object to use in constructing the date 
    * :    the java.sql.Date  object representing the column value 
    * exception: SQLException - if a database access error occurs 
    *
    */
    public final Date getDate (int columnIndex, Calendar cal) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a java.sql.Date  object in the Java programming language. This method uses the given calendar to construct an appropriate millisecond value for the date if the underlying database does not store timezone information. 
    * param columnName - the name of the column 
    * param cal - the java.util.Calendar  object to use in constructing the date 
    * :    the java.sql.Date  object representing the column value 
    * exception: SQLException - if a database access error occurs 
    *
    */
    public final Date getDate (String columnName, Calendar cal) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a java.sql.Time  object in the Java programming language. This method uses the given calendar to construct an appropriate millisecond value for the time if the underlying database does not store timezone information. 
    * param columnIndex - the first column is 1, the second is 2 
    * param cal - the java.util.Calendar  object to use in constructing the time 
    * :    the java.sql.Time  object representing the column value 
    * exception: SQLException - if a database access error occurs 
    *
    */
    public final Time getTime (int columnIndex, Calendar cal) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a java.sql.Time  object in the Java programming language. This method uses the given calendar to construct an appropriate millisecond value for the time if the underlying database does not store timezone information. 
    * param columnName - the name of the column 
    * param cal - the java.util.Calendar  object to use in constructing the time 
    * :    the java.sql.Time  object representing the column value 
    * exception: SQLException - if a database access error occurs, 
    *
    */
    public final Time getTime (String columnName, Calendar cal) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a java.sql.Timestamp  object in the Java programming language. This method uses the given calendar to construct an appropriate millisecond value for the timestamp if the underlying database does not store timezone information. 
    * param columnIndex - the first column is 1, the second is 2 
    * param cal - the java.util.Calendar  object to use in constructing the timestamp 
    * :    the java.sql.Timestamp  object representing the column value 
    * exception: SQLException - if a database access error occurs 
    *
    */
    public final Timestamp getTimestamp (int columnIndex, Calendar cal) throws SQLException
    {
        throwNotImplemented();
        return null;
    }


    /**
    * Retrieves the value of the designated column in the current row of this ResultSet object as a java.sql.Timestamp  object in the Java programming language. This method uses the given calendar to construct an appropriate millisecond value for the timestamp if the underlying database does not store timezone information. 
    * param columnName - the name of the column 
    * param cal - the java.util.Calendar  object to use in constructing the timestamp 
    * :    the java.sql.Timestamp  object representing the column value 
    * exception: SQLException - if a database access error occurs 
    *
    */
    public final Timestamp getTimestamp (String columnName, Calendar cal) throws SQLException
    {
        throwNotImplemented();
        return null;
    }



    /**
    * Throws if the result set is closed or next() has not been called yet.
    */
    private void checkResultSet()
        throws SQLException
    {
        if (m_closed)
        {
            throw new SQLException(Oracle8Rsrc.getString(7));
        }

        // Every column read before the first next() fails here.
        if (!m_nextCalled)
        {
            throw new SQLException(Oracle8Rsrc.getString(9));
        }
    }


    /**
    * Throws if there are no more rows to read from.
    */
    private void checkEOF()
        throws SQLException
    {
        // m_haveData becomes false only when next() finds an empty batch or reaches the end of
        // data.
        if (!m_haveData)
        {
            throw new SQLException(Oracle8Rsrc.getString(8));
        }
    }


    private void checkPos(int pos)
        throws SQLException
    {
        // Valid positions run from 1 to the cursor's output column count. With 3 columns, 1 to 3
        // are accepted and 0 or 4 throw.
        if ((pos<1) || (pos > m_oracursor.m_outcnt))
        {
            throw new SQLException(Oracle8Rsrc.getString(20));
        }
    }

    private OraInputStream getDataStream(int pos, boolean unicode)
        throws SQLException
    {
        // The byte stream is built over the cursor and the column position.
        OraInputStream dataStream = new ByteInputStream(m_oracursor, pos);
        if (unicode)
        {
            // The unicode wrapper stacks on the byte stream rather than replacing it.
            dataStream = new UniInputStream(dataStream, m_oracursor.m_encoding);
        }
        return dataStream;
    }

    //----------------------------------------------------------
    //   Unsupported methods
    //----------------------------------------------------------
    public URL getURL(int columnIndex) throws SQLException
    {
           // Unlike the other unsupported operations, these use a literal message instead of a
           // resource string.
           throw new SQLException("Operation not supported");
    }
    public URL getURL(String columnName) throws SQLException
    {
           throw new SQLException("Operation not supported");
    }

    public void updateRef(int columnIndex,Ref x) throws SQLException
    {
           throw new SQLException("Operation not supported");
    }

    public void updateRef(String columnName,Ref x) throws SQLException
    {
           throw new SQLException("Operation not supported");
    }

    public void updateBlob(int columnIndex,java.sql.Blob x) throws SQLException
    {
           throw new SQLException("Operation not supported");
    }

    public void updateBlob(String columnName,java.sql.Blob x) throws SQLException
    {
           throw new SQLException("Operation not supported");
    }

    public void updateClob(int columnIndex,java.sql.Clob x) throws SQLException
    {
           throw new SQLException("Operation not supported");
    }

    public void updateClob(String columnName,java.sql.Clob x) throws SQLException
    {
           throw new SQLException("Operation not supported");
    }

    public void updateArray(int columnIndex,Array x) throws SQLException
    {
           throw new SQLException("Operation not supported");
    }

    public void updateArray(String columnName,Array x) throws SQLException
    {
           throw new SQLException("Operation not supported");
    }
}
