package com.syrorio.jdbc.oracle;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Implements a JDBC PreparedStatement object.
 */
public class PreparedStatement extends Statement implements java.sql.PreparedStatement, com.syrorio.jdbc.jutil.Jdbc4PreparedStatement 
{
	/**
	 * Constructor
	 * 
     * @param connIn the Connection this Statement was opened against.
     * Used to link the object for JDBC validation checks.
     * @param oraconnIn the lower level connection used to communicate
     * with the database.
	 * @param fetchsizeIn the default number of rows to buffer from
	 * the database.
	 */
	public PreparedStatement(Connection connIn,
	                         OraConnection oraconnIn,
	                         int fetchsizeIn)
	{
        super(connIn, oraconnIn, fetchsizeIn);
	}

	/**
	 * Opens and parses q on this statement's cursor, reusing the cursor if one exists. In the
	 * cursor calls here and below, a true return means failure; the failure is read from
	 * getException() before closeCursor(true) runs and is then rethrown.
	 */
	public void parsePreparedStmt(String q) 
	  throws SQLException
	{
  		// An existing cursor is closed with false and reused for the new text instead of being
  		// replaced, so the statement keeps one cursor object.
  		if (null != m_oracursor)
		{
			// Closing cursor will be necessary if this statement had a resultset.
			closeCursor(false);
		}
		else
		{
			m_oracursor = new OraCursor(m_oraconn, m_fetchsize); 
		}		

	    boolean bReturn;
	    bReturn = m_oracursor.open();
		if (bReturn)
		{
			SQLException x = m_oracursor.getException();
			closeCursor(true);
			throw x;
		}

		// Parse runs only after a successful open; a failed open throws before parse is reached.
		bReturn = m_oracursor.parse(q);
		if (bReturn)
		{
			SQLException x = m_oracursor.getException();
			closeCursor(true);
			throw x;
		}
	}
	
	/**
	 * Execute an UPDATE, DELETE, or INSERT statement. 
	 * This statement must have had setXXX called on each dynamic parameter
	 * before executeUpdate is called.
	 * 
	 * @return The number of rows affected
	 */
	public int executeUpdate() throws SQLException
	{
		// Fails before any cursor work if the statement cannot be used.
		checkStatement();

        // Clearing m_resultset here makes the next executeQuery run describe and bind again,
        // because that work only happens while m_resultset is null.
        m_resultset = null;	
		// Zeroed before exec so a failed exec leaves the update count at 0, not the previous
		// statement's count.
		m_updatecnt = 0;

		boolean bReturn;		
	
		// A true return means failure, and the cursor is closed before the failure is rethrown.
		bReturn = m_oracursor.exec();
		if (bReturn)
		{
			SQLException x = m_oracursor.getException();
			closeCursor(true);
			throw x;
		}
		
		// Get the rowcount from the exec.
		m_updatecnt = m_oracursor.m_rowcount;
		
		// The Cursor.exec() will only return an update count. 
		// Set the result set to null.
		m_resultset = null;
		
		// The cursor is reusable.
		m_closed = false;
		
		return m_updatecnt;
	}

	/**
	 * Execute a SQL statement that returns a single ResultSet.
	 * The parameter setters must be called before this method is used.
	 */
	public java.sql.ResultSet executeQuery() throws SQLException
	{
		checkStatement();
		
	    boolean bReturn;
	    
		// Describe and bindSelectColumns run only when no result set is held. After a previous
		// query, this branch is skipped and the earlier column binding is reused.
		if (null == m_resultset)
		{
		    // Describe and Bind are only done if it is the 
		    // first time a query has been executed.
			m_updatecnt = 0;	

			// Describe must come before the blob check and the bind, because both depend on the
			// column layout it reports.
			bReturn = m_oracursor.describe();
			if (bReturn)
			{
				SQLException x = m_oracursor.getException();
				closeCursor(true);
				throw x;
			}

			// Rebind with the new block buffer size.
			if (m_oracursor.blobColumnPresent())
			{
				// Reset the fetchsize to 1 if a Blob column is bound.
				m_fetchsize = 1;
				// The forced fetch size of 1 is kept on the statement as well as the cursor, so
				// later ResultSets from this statement also use 1.
				m_oracursor.m_fetchsize = m_fetchsize;
			}
	
			// Binding comes after the fetch size is settled so the buffers are sized for the final
			// value.
			bReturn = m_oracursor.bindSelectColumns();
			if (bReturn)
			{
				SQLException x = m_oracursor.getException();
				closeCursor(true);
				throw x;
			}
		}
		else
		{
			// Setting to null will prevent caching.
			m_resultset = null;
		}

		// Execute the query. If a Blob column is present, then 
		// exec and prepLongBinary will be used.
		if (m_oracursor.blobColumnPresent())
		{
			bReturn = m_oracursor.exec();
			// 1403 means end of data, so an exec that stops there still counts as success. Any
			// other failure code closes the cursor and throws.
			if (bReturn && m_oracursor.m_crc != 1403)
			{
				SQLException x = m_oracursor.getException();
				closeCursor(true);
				throw x;
			}			
			// Runs only on the blob path, after exec and before the ResultSet is built from the
			// cursor.
			m_oracursor.prepLongBinary();
		}
		else
		{		
			// Without a blob column, execution and the first fetch happen in one call.
			bReturn = m_oracursor.execFetch();

			// bReturn is true if anything had gone wrong.
			// 1403 is the end of data marker.
			if (bReturn && m_oracursor.m_crc != 1403)
			{
				SQLException x = m_oracursor.getException();
				closeCursor(true);
				throw x;
			}
		}
		
		// Prep a new ResultSet from the OraCursor
		m_resultset = new ResultSet(m_oraconn, this, m_oracursor, m_fetchsize);
		
		// If the Cursor reached end of data, then set eof to true.
		if (m_oracursor.m_crc == 1403)
		{
		    // The ResultSet's fetch size is cut to the rows actually returned. For example, with a
		    // fetch size of 10 and 3 rows left before end of data, it becomes 3.
		    m_resultset.m_eof = true;
		    // Set the fetchsize to the actual number of rows retrieved.
		    m_resultset.m_fetchsize= m_oracursor.m_rowcount;
		}
		
		// Cursor is reusable. ResultSet is not reusable.
		m_closed = false;
		
		// Return the ResultSet
		return m_resultset;
	}

    public boolean execute() throws SQLException
	{
		return false;
	}

    /**
     * Set the specified parameter to null.
     *
     * @param pos parameter position ordinal to set.
     * @param type is the JDBC data type to set as NULL.
     * @exception SQLException Thrown if any error occurs.
     */
    public void setNull(int pos, int type) throws SQLException
    {
		// Every setter below writes the cursor's bind buffers while holding the m_oraconn lock, so
		// concurrent setters on the same connection do not interleave.
		checkStatement();

		synchronized (m_oraconn) {

			// The JDBC type only selects which typed setInputValue overload receives the null. The
			// 0 and 0.0 passed with bNull=true are placeholders.
			switch (type)
			{
				// Set Numeric types
				case Types.BIT:
				// BIT shares the int null path with the other integer types.
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.TINYINT: {
			        // Use int null method.
			        m_oracursor.setInputValue(pos,0,/*bNull=*/true);
		        }
			        break;
			        
			    case Types.FLOAT:
			    case Types.REAL:
			    case Types.DOUBLE: {
			        // Use double null method.
			        m_oracursor.setInputValue(pos,0.0,/*bNull=*/true);
		        }
			        break;

			    // DECIMAL and NUMERIC bind their null as a String, the same way setBigDecimal
			    // binds a value.
			    case Types.DECIMAL:
			    case Types.NUMERIC: {
			        // Use String null method.
			        m_oracursor.setInputValue(pos,(String)null,/*bNull=*/true);
		        }
			        break;
			        
				// Set String Types 
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR: {
				    // Use String null method. 
				    m_oracursor.setInputValue(pos,(String)null,/*bNull=*/true);
		        }
				    break;
				
				// Set Date Type 
				case Types.DATE: 
					// Set the value as a null Timestamp.
					m_oracursor.setInputValue(pos, (Timestamp) null, 
					                                /*bNull=*/true);
				    // DATE, TIME and TIMESTAMP all bind their null as a Timestamp, the same type
				    // their non-null setters end up passing.
				    break;
				
				// Set Time Type 
				case Types.TIME:
					// Set the value as a null Timestamp.
					m_oracursor.setInputValue(pos,(java.sql.Timestamp) null,
					                                /*bNull=*/true);
					break;
				
				// Set Timestamp value 
				case Types.TIMESTAMP:
					// Set the value as a null Timestamp.
					m_oracursor.setInputValue(pos,(Timestamp)null,
					                                /*bNull=*/true);

				    break;
				
				// Binary types. 
				case Types.BINARY:     
				case Types.VARBINARY:
				case Types.LONGVARBINARY: {
				    // Use byte array null method.
				    m_oracursor.setInputValue(pos, (byte[])null,
				                                /*bNull=*/true,/*bAscii=*/false);
		        }        
				    break;
	
				// Unknown case,
				default:
					// Any other type code binds nothing and raises no error, so the parameter
					// keeps whatever was bound before.
					break;
			}
		}
    }

	/**
	 * Set the specified parameter to a boolean.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 */
	public void setBoolean(int pos, boolean value) throws SQLException
	{
		checkStatement();

	    // true binds as 1 and false as 0, through the int path.
	    int i = (value ? (int)1 : (int)0);
	    
		setInt(pos, i);
	}

	/**
	 * Set the specified parameter to a byte.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 * 
	 */
	public void setByte(int pos, byte value) throws SQLException
	{
        // Widening to int is exact for every byte value, e.g. -128 stays -128.
        setInt(pos, (int)value);
	}

	/**
	 * Set the specified parameter to a short.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 */
	public void setShort(int pos, short value) throws SQLException
	{
        setInt(pos, (int)value);
	}

	/**
	 * Set the specified parameter to an int.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 */
	public void setInt(int pos, int value) throws SQLException
	{
		checkStatement();

		// Wrap this call in an "atomic" synchronization block.
		synchronized (m_oraconn)
		{
			// Set the value of the bind buffer.
			if ( m_oracursor.setInputValue(pos, value, /*bNull=*/false) )
				throw m_oracursor.getException();
		}
	}

	/**
	 * Set the specified parameter to a long.
	 * The value is passed as a String.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 */
    public void setLong(int pos, long value) throws SQLException
	{
		// Goes through the String path, not setInt, so the full 64-bit value survives. For
		// example, 2^40 would lose its high bits as an int.
		setString(pos, Long.toString(value));
	}

	/**
	 * Set the specified parameter to a float.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 */
    public void setFloat(int pos, float value) throws SQLException
	{
        // Widening float to double is exact, so no precision is lost in the double bind.
        setDouble(pos, (double)value);
	}

	/**
	 * Set the specified parameter to a double.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 */
    public void setDouble(int pos, double value) throws SQLException
	{
		checkStatement();

        synchronized (m_oraconn)
		{
            if (m_oracursor.setInputValue(pos,value,/*bNull=*/false))
                throw m_oracursor.getException();
		}
	}

	/**
	 * Set the specified parameter to a byte array.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 */
    public void setBytes(int pos, byte[] value) throws SQLException
	{
	    // The two-argument form always binds as binary; only the stream readers pass bAscii.
	    setBytes(pos, value, /*bAscii=*/false);
	}

	/**
	 * Set the specified parameter to a byte array.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 * @param bAscii If true, value is ascii.  if not, binary.
	 * @exception SQLException
	 */
	public void setBytes(int pos, byte[] value, boolean bAscii) throws SQLException
	{
		checkStatement();

		synchronized (m_oraconn)
		{
			if (m_oracursor.setInputValue(pos,value,/*bNull=*/false,bAscii))
			    throw m_oracursor.getException();
		}
	}

	/**
	 * Set the specified parameter to a BigDecimal.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 */
    public void setBigDecimal(int pos, java.math.BigDecimal value)
		throws SQLException
	{
		// Bound as BigDecimal.toString() text through the String path, so no precision is lost to
		// a double conversion.
		setString(pos, value.toString());
 	}

	/**
	 * Set the specified parameter to a String.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 */
    public void setString(int pos, String value)
		throws SQLException
	{
		checkStatement();

		synchronized (m_oraconn)
		{
			if (m_oracursor.setInputValue(pos, value, /*bNull=*/false))
			    throw m_oracursor.getException();
		}
    }

    /**
     * Set the specified parameter to a time.
     *
     * @param pos parameter position to set.
     * @param value value for the specified parameter.
     * @exception SQLException Thrown if any error occurs.
     */
    public void setTime(int pos, java.sql.Time value)
		throws SQLException
	{
        // Create a Timestamp with the hms of the time,
        // but with an empty ymd and msec.
        java.sql.Timestamp ts = new java.sql.Timestamp(70,0,0,
                                 value.getHours(),value.getMinutes(),
                                 value.getSeconds(),0);
        // Set into the selected column.
        setTimestamp(pos,ts);
	}

	/**
	 * Set the specified parameter to a date.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The value of the parameter
	 */
	public void setDate(int pos, java.sql.Date value) 
	  throws SQLException
	{
		// Create a Timestamp with a non-zero ymd,
		// but with empty hms and msec.
		// (We assume the Date was created empty).
        java.sql.Timestamp ts = new java.sql.Timestamp(
			value.getYear(), value.getMonth(), value.getDate(),0,0,0,0);
			
        // Set into the selected column.
        setTimestamp(pos,ts);
	}

    /**
     * The deprecated constructor counts years from 1900, so this is 15500-12-31 at 00:00 local
     * time.
     */
    private static final Timestamp s_maxDate = new Timestamp(13600, 11, 31, 0, 0, 0, 0);

    /**
     * Set the specified parameter to a timestamp.
     * 
     * @param pos The position of the parameter starting at 1
     * @param value The value of the parameter
     */
    public void setTimestamp(int pos, Timestamp value)
        throws SQLException
    {
        checkStatement();

        synchronized(m_oraconn) {
            // Ensure the date is reasonable
            if( value != null && value.after(s_maxDate) ) {
                // The message is the rejected value, the resource text and the limit, joined in
                // that order.
                throw new SQLException(value + 
                          OracleRsrc.getString(41) +
                          s_maxDate);
            }

            if (m_oracursor.setInputValue(pos,value,/*bNull=*/false))
                throw m_oracursor.getException();
        }
    }

	/**
	 * When a very large ASCII value is input to a LONGVARCHAR
	 * parameter, it may be more practical to send it via a
	 * java.io.InputStream. JDBC will read the data from the
	 * stream as needed, until it reaches end-of-file. The JDBC
	 * driver will do  any necessary conversion from ASCII to
	 * the database char format.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The parameter value
	 * @param length The number of bytes to read from the stream
	 */
    public void setAsciiStream(int pos, java.io.InputStream value,
	    int length) throws SQLException
	{
		checkStatement();

		// Exactly length bytes are required. A length of 0 skips the loop and binds an empty
		// array.
		byte[] inbytes = new byte[length];
		int outlength = 0;
		int offset = 0;

		while(length>offset)
		{
			try
			{
				// read may return fewer bytes than asked, so the loop keeps reading until length
				// bytes arrive or the stream ends.
				outlength = value.read(inbytes,offset,length-offset);
				if(outlength==-1)
					break;
				else
					offset+=outlength;
			}

			catch(Exception e)
			{
				// Only the message of a read failure is kept; the original exception is not
				// chained.
				throw new SQLException(e.getMessage());
			}
		}

		// A stream that ends early is rejected instead of binding a shorter array.
		if(offset!=length)
		{
			throw new SQLException(OracleRsrc.getString(9));
		}

		// Bound with bAscii=true, unlike setBinaryStream, which binds the same bytes as binary.
		setBytes(pos,inbytes,true);
	 }

	/**
	 * When a very large Unicode value is input to a LONGVARCHAR
	 * parameter, it may be more practical to send it via a
	 * java.io.InputStream. JDBC will read the data from the
	 * stream as needed, until it reaches end-of-file. The JDBC
	 * driver will do  any necessary conversion from UNICODE to
	 * the database char format.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The parameter value
	 * @param length The number of bytes to read from the stream
	 */
	public void setUnicodeStream(int pos, java.io.InputStream value,
	    int length) throws SQLException
	{
		checkStatement();

		byte[] inbytes = new byte[length];
		int outlength = 0;
		int offset = 0;
		byte[] resultbytes = null;

		// An odd byte count cannot form whole two-byte characters, so it is rejected before
		// anything is read.
		if((length%2)!=0)
		{
			throw new SQLException(OracleRsrc.getString(8));
		}

		while(length>offset)
		{
			try
			{
				outlength = value.read(inbytes,offset,length-offset);
				if(outlength==-1)
					break;
				else
					offset+=outlength;
			}

			catch(Exception e)
			{
				throw new SQLException(e.getMessage());
			}
		}

		if(offset!=length)
		{
			throw new SQLException(OracleRsrc.getString(9));
		}

		int len = inbytes.length;
		StringBuffer sBuf = new StringBuffer();
		// Each pair of bytes becomes one char, high byte first. For example, 0x00 0x41 gives 'A',
		// and 0x30 0x42 gives U+3042.
		for (int i = 0; i < len; i += 2) {
			// Java chars are unsigned, so don't worry about ASCII chars > 127.
			int hiC = (inbytes[i] & 0xff) << 8;
			// Because length is even by this point, the 0 fallback is never used.
			int loC = i+1 < len ? (inbytes[i+1] & 0xff) : 0;
			sBuf.append((char)(hiC | loC));
		}
		String result = sBuf.toString();

		setString(pos,result);
	}

	/**
	 * When a very large binary value is input to a LONGVARBINARY
	 * parameter, it may be more practical to send it via a
	 * java.io.InputStream. JDBC will read the data from the
	 * stream as needed, until it reaches end-of-file.
	 * 
	 * @param pos The position of the parameter starting at 1
	 * @param value The parameter value
	 * @param length The number of bytes to read from the stream
	 */
    public void setBinaryStream(int pos, java.io.InputStream value,
	    int length) throws SQLException
	{
		checkStatement();

		// Same read loop as setAsciiStream, but the result is bound as binary.
		byte[] inbytes = new byte[length];
		int outlength = 0;
		int offset = 0;

		while(length>offset)
		{
			try
			{
				outlength = value.read(inbytes,offset,length-offset);
				if(outlength==-1)
					break;
				else
					offset+=outlength;
			}

			catch(Exception e)
			{
				throw new SQLException(e.getMessage());
			}
		}

		if(offset!=length)
		{
			throw new SQLException(OracleRsrc.getString(9));
		}

		setBytes(pos,inbytes);
	}

    /**
     * Set the specified parameter using the specified value
     * and type. Additional information about the conversion:
     * <PRE>
     * All Strings are JDBC converted to the specified type.
     * When using the JDBC 1.0 API, dates and times must be
     * created using the deprecated methods and integers.
     * The following conversions are supported through this method:
     *  string --> all number types
     *  string --> date and all its variants
     *  integer --> string, decimal and float
     *  boolean --> string, integer and float
     * </PRE>
     * @param pos parameter position to set.
     * @param value value for the specified parameter.
     * @param type JDBC type for conversion.
     * @param scale ignored.
     * @exception SQLException Thrown if any error occurs.
     */
    public void setObject(int pos, Object value, int type, int scale) throws SQLException
    {
        setObject(pos, value, type);
	}

	/**
     * Sets the object value for the particular position.
     *
     * @param pos the parameter location.
     * @param value the object value to set for the specified column.
     * @param type is the JDBC data type to set (see java.sql.Types).
     * @exception SQLException Thrown if any error occurs.
	 */
    public void setObject(int pos, Object value, int type) 
		throws SQLException
    {
        // A null value goes to setNull with the given type, so no conversion helper ever sees
        // null.
        if (value == null) {
            setNull(pos, type);
        }
        else
        {
            // Each branch converts with the matching getXxx helper and then uses the typed setter,
            // so the rules of that setter apply, such as the Timestamp upper bound.
            switch (type) 
            {
                case Types.BIT:
                case Types.INTEGER:
	            case Types.TINYINT:
                case Types.SMALLINT: {
                    // Get an int.
                    setInt(pos, getInt(value, type));
                    break;
                }

                // BIGINT is read as a long and bound as text by setLong, keeping all 64 bits.
                case Types.BIGINT: {
                    // Get a long.
                    setLong(pos, getLong(value, type));
                    break;
                }

                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE: {
                    // Get a double.
                    setDouble(pos, getDouble(value, type));
		        }
                    break;

				// Binary types. 
				case Types.BINARY:     
				case Types.VARBINARY:
				case Types.LONGVARBINARY: {
					// Get a byte array.
					byte[] bytes = getByteArray(value, type);

					// Set.
					setBytes(pos, bytes);
		        }
                    break;

                case Types.CHAR:
                case Types.LONGVARCHAR:
                // NUMERIC and DECIMAL are bound as text produced by OraTypeMgr, like the character
                // types.
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.VARCHAR: {
    				// Set the String value.
    				setString(pos, getString(value, type));
		        }
				break;

                case Types.DATE: {
                    setDate(pos, getDate(value,type));
                    break;
                }

                case Types.TIME:
                    // A Timestamp passed for TIME keeps its full instant in getTime; setTime then
                    // keeps only the hours, minutes and seconds.
                    setTime(pos, getTime(value, type));
                    break;
            
                case Types.TIMESTAMP:
                    setTimestamp(pos, getTimestamp(value,type));
                    break;

                // Unlisted types bind nothing and raise no error.
                default:
                    break;
            }
        }
    }

    /**
     * Sets the object value for the particular position.
     *
	 * 
     * @param pos the parameter location.
     * @param value is the object value to set.
     * @exception SQLException Thrown if any error occurs.
     */
    public void setObject(int pos, Object value) throws SQLException
    {
        // Get the JDBC type for the value
        int type = OraTypeMgr.getBestJdbcType(value);
        // If getBestJdbcType returns a type the switch does not list, nothing is bound.
        setObject (pos, value, type);
    }

    /**
     * Clears the set of parameters 
     * @exception SQLException Thrown if any error occurs.
     */
    public void clearParameters() throws SQLException
    {
    	// TODO
    	// Anything to do here?
    }    
    
    /**
     * Adds the parameters to the batch. Not supported.
     * @todo implement this
     * @exception SQLException Thrown if any error occurs.
     */
    public void addBatch() throws SQLException
    {
    	throw new SQLException("Not yet supported");
    }
    	
	/**
	 * Set the specified parameter.
	 * 
	 * @param parameterIndex  The position of the parameter starting at 1
     * @param reader is the character stream.
     * @param length is the length of the character stream.
	 * @todo implement this
     * @exception SQLException Thrown if any error occurs.
	 */
    public void setCharacterStream(int parameterIndex,
         java.io.Reader reader,
         int length) throws SQLException
    {
    	throw new SQLException("Not yet supported");
    }    

	/**
	 * Set the specified parameter.
	 * 
	 * @param i  The position of the parameter starting at 1
     * @param x is the parameter to set.
	 * @todo implement this
     * @exception SQLException Thrown if any error occurs.
	 */
    public void setRef(int i, Ref x) throws SQLException
    {
    	throw new SQLException("Not yet supported");
    }    

	/**
	 * Set the specified parameter.
	 * 
	 * @param i  The position of the parameter starting at 1
     * @param x is the parameter to set.
	 * @todo implement this
     * @exception SQLException Thrown if any error occurs.
	 */
    public void setBlob(int i, Blob x) throws SQLException
    {
    	throw new SQLException("Not yet supported");
    }    

	/**
	 * Set the specified parameter.
	 * 
	 * @param i  The position of the parameter starting at 1
     * @param x is the parameter to set.
	 * @todo implement this
     * @exception SQLException Thrown if any error occurs.
	 */
    public void setClob(int i, Clob x) throws SQLException
    {
    	throw new SQLException("Not yet supported");
    }    

	/**
	 * Set the specified parameter.
	 * 
	 * @param i  The position of the parameter starting at 1
     * @param x is the parameter to set.
	 * @todo implement this
     * @exception SQLException Thrown if any error occurs.
	 */
    public void setArray(int i, Array x) throws SQLException
    {
    	throw new SQLException("Not yet supported");
    }    

    // Prepared statement methods    
	/**
	 * Get the result set metadata for the ResultSet.
	 * Not supported; always throws.
	 * @todo implement this
	 */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException
    {
    	throw new SQLException("Not yet supported");
    }    

	/**
     * Sets a date parameter
     *
     * @param parameterIndex The first parameter is 1, the second is 2, ...
     * @param x the parameter to set
     * @param cal the calendar (currently ignored)
     */
	public void setDate(int parameterIndex, Date x,  Calendar cal) 
		throws SQLException
	{
		//
		// TODO
		// Set this value using the Calendar parameter
		//
		setDate(parameterIndex, x);
	}
    
    /**
     * The Calendar is ignored; the call behaves exactly like setTime(int, Time).
     */
    public void setTime(int parameterIndex, Time x, Calendar cal) 
    	throws SQLException
    {
		//
		// TODO
		// Set this value using the Calendar parameter
		//
    	setTime(parameterIndex, x);
    }
    
    /**
     * The Calendar is ignored, and the s_maxDate bound still applies.
     */
    public void setTimestamp(int parameterIndex,
    	Timestamp x, Calendar cal) throws SQLException
    {
		//
		// TODO
		// Set this value using the Calendar parameter
		//
    	setTimestamp(parameterIndex, x);
    }
    
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException
    {
    	// typeName is ignored; only sqlType selects the null binding.
    	setNull(paramIndex, sqlType);
    }

	/*
	 Primary Get Value routines.
	 Provide the basic conversion utilities.
	
	 Converts value object from setObject to int
	 Throws error if not a known conversion case.
	 @param value Object to convert to int
	 @exception SQLException
	 @return int extracted from Object value
	 */
	private int getInt(Object value, int toJdbcType) throws SQLException
	{
	    // Integer.valueOf throws NumberFormatException, not SQLException, for text such as "12.5"
	    // or "abc".
	    if (value instanceof String) {
	        return Integer.valueOf((String)value).intValue();
	    }
		
		if (value instanceof BigDecimal) {
	        // intValue drops any fraction and keeps only the low 32 bits, e.g. 3.9 becomes 3.
	        return ((BigDecimal)value).intValue();
	    }
	    
	    if (value instanceof Boolean) {
	        return (((Boolean)value).booleanValue() ? 1 : 0);
		}
		
	    if (value instanceof Integer) {
	        return ((Integer)value).intValue();
		}
		
	    if (value instanceof Long) {
	        // The cast keeps the low 32 bits, e.g. 4294967301L (2^32 + 5) becomes 5.
	        return (int)((Long)value).longValue();
		}
		
	    if (value instanceof Float) {
	        // Casting a float or double to int truncates toward zero and clamps to the int range,
	        // e.g. -2.7 becomes -2 and 1e10 becomes 2147483647.
	        return (int)((Float)value).floatValue();
		}
		
	    if (value instanceof Double) 
	        return (int)((Double)value).doubleValue();
	    	
		throw new SQLException(OracleRsrc.getString(11));
	}
	
	/*
	 Primary Get Value routines.
	 Provide the basic conversion utilities.
	
	 Converts value object from setObject to long
	 Throws error if not a known conversion case.
	 @param value Object to convert to long
	 @exception SQLException
	 @return long extracted from Object value
	 */
	private long getLong(Object value, int toJdbcType) throws SQLException
	{
	    if (value instanceof String) {
	        // Long.valueOf rejects text with a fraction or exponent with NumberFormatException.
	        return Long.valueOf((String)value).longValue();
	    }

	    if (value instanceof BigDecimal) {
	        return ((BigDecimal)value).longValue();
	    }
	    
	    if (value instanceof Boolean) {
	        return (((Boolean)value).booleanValue() ? 1 : 0);
		}
		
	    if (value instanceof Integer) {
	        return (long)((Integer)value).intValue();
		}
		
	    if (value instanceof Long) {
	        return ((Long)value).longValue();
		}
		
	    if (value instanceof Float) {
	        // The casts truncate toward zero and clamp to the long range; NaN becomes 0.
	        return (long)((Float)value).floatValue();
		}
		
	    if (value instanceof Double) 
	        return (long)((Double)value).doubleValue();
	    	
		throw new SQLException(OracleRsrc.getString(11));
	}

	/*
	 Primary Get Value routines.
	 Provide the basic conversion utilities.
	
	 Converts value object from setObject to double
	 Throws error if not a known conversion case.
	 @param value Object to convert to double
	 @exception SQLException
	 @return double extracted from Object value
	 */
	private double getDouble(Object value, int toJdbcType) throws SQLException
	{
		if (value instanceof String)
			return Double.valueOf((String)value).doubleValue();

		if (value instanceof BigDecimal)
			return ((BigDecimal)value).doubleValue();

			
		// true gives 1.0 and false gives 0.0.
		if (value instanceof Boolean)
			return (((Boolean)value).booleanValue() ? 1 : 0);
			
		if (value instanceof Integer)
			return (double)((Integer)value).intValue();
			
		if (value instanceof Long)
			return (double)((Long)value).longValue();
			
		if (value instanceof Float)
			return (double)((Float)value).floatValue();
			
		if (value instanceof Double)
			return ((Double)value).doubleValue();
			
		throw new SQLException(OracleRsrc.getString(11));
	}

	/*
	 Primary Get Value routines.
	 Provide the basic conversion utilities.
	
	 Converts value object from setObject to String
	 Throws error if not a known conversion case.
	 @param value Object to convert to String
	 @exception SQLException
	 @return String extracted from Object value
	 */
	private String getString(Object value, int toJdbcType) throws SQLException
	{
	    return OraTypeMgr.getString(value, toJdbcType);
	}
	
	/*
	 Primary Get Value routines.
	 Provide the basic conversion utilities.
	
	 Converts value object from setObject to byte array
	 Throws error if not a known conversion case.
	 @param value Object to convert to byte array
	 @exception SQLException
	 @return byte array extracted from Object value
	 */
	private byte[] getByteArray(Object value, int toJdbcType) throws SQLException
	{
		// The String is encoded with the platform default charset, so the bytes bound can vary
		// between machines.
		if (value instanceof String)
			return ((String)value).getBytes();

		// The caller's array is returned as is, not copied.
		if (value instanceof byte[])
			return (byte[])value;
			
		throw new SQLException(OracleRsrc.getString(11));
	}

	/*
	 Primary Get Value routines.
	 Provide the basic conversion utilities.
	
	 Converts value object from setObject to date
	 Throws error if not a known conversion case.
	 @param value Object to convert to date
	 @exception SQLException
	 @return date extracted from Object value
	 */
	private Date getDate(Object value, int toJdbcType) throws SQLException
	{
		if (value instanceof String)
			return Date.valueOf((String)value);

		if (value instanceof Date)
			return (Date)value;

		if (value instanceof Timestamp)
		{
			Timestamp t= (Timestamp)value;     
			// Only the year, month and day of the Timestamp are kept; the time of day is dropped.
			return new Date(t.getYear(), t.getMonth(), t.getDate());
		}

		throw new SQLException(OracleRsrc.getString(11));
	}

	/*
	 Primary Get Value routines.
	 Provide the basic conversion utilities.
	
	 Converts value object from setObject to Time
	 Throws error if not a known conversion case.
	 @param value Object to convert to Time
	 @exception SQLException
	 @return Time extracted from Object value
	 */
	private Time getTime(Object value, int toJdbcType) throws SQLException
	{
		if (value instanceof String)
			return Time.valueOf((String)value);

		if (value instanceof Time)
			return (Time)value;

		if (value instanceof Timestamp)
		{
			Timestamp t = (Timestamp)value;
			return new Time(((Timestamp)value).getTime());
		}

		throw new SQLException(OracleRsrc.getString(11));
	}

	/*
	 Primary Get Value routines.
	 Provide the basic conversion utilities.
	
	 Converts value object from setObject to Timestamp
	 Throws error if not a known conversion case.
	 @param value Object to convert to Timestamp
	 @exception SQLException
	 @return Timestamp extracted from Object value
	 */
	private Timestamp getTimestamp(Object value, int toJdbcType) throws SQLException
	{
		if (value instanceof String)
			return Timestamp.valueOf((String)value);

		if (value instanceof Date)
			return new Timestamp(((Date)value).getTime());

		if (value instanceof Timestamp)
			return (Timestamp)value;

		throw new SQLException(OracleRsrc.getString(11));
	}        

    /**
     * Not supported.
     * @param parameterIndex  the first parameter is 1...
     * @param x the <code>java.net.URL</code> object to be set
     * @exception SQLException always
     */
      public void setURL(int parameterIndex,
                              java.net.URL x)
                       throws SQLException
      {
      	throw new SQLException("Not yet supported");
      }

    /**
     * Not supported.
     * 
     * @exception SQLException always
     */
      public ParameterMetaData getParameterMetaData()
      				throws SQLException
      {
			throw new SQLException("Not yet supported");
      }

    }
