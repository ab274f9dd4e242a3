package com.syrorio.jdbc.oracle8;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * <code>
 * OraCursor</code> manages an Oracle cursor.  <code>OraCursor</code> contains
 * implementations of <code>getXXX</code> methods that read the column data
 * of the current result set.
 */
public final class OraCursor 
{
	/**
	 * Chunk length for long binary reads. getBytes treats a chunk shorter than this as the last
	 * one.
	 */
	protected static final int BLOB_SIZE = 65534;

	/**
	 * Access to the native cursor is synchronized on the
	 * connection's lock object.
	 */
	protected int               m_lnativeerror;
	protected int               m_crc;
	protected int               m_rowcount;
	protected OraConnection     m_oraconn;
	private boolean             m_closed;
	protected int               m_outdata;
	protected int               m_outcnt;
	/**
	 * Cached bound inputs indexed by position - 1. The array is created lazily with m_maxNParams
	 * slots.
	 */
	protected OraInput []      m_incols;
	protected int               m_fetchsize;
	/**
	 * Set to 1 when the latest getter read returned SQL NULL, and reset to 0 at the start of each
	 * getter.
	 */
	protected int               m_wasNull;
	protected int               m_cursor;
	protected int               m_codesetType;

	// character encoding of the connection
	protected String            m_encoding;
	// synchronize this object
	protected Object            m_lockObject = null;
	// debug flag
	private boolean             m_debug;
	// max number of arguments for this statement
	private int                 m_maxNParams = 0;



	private static final String STR_EMPTY_STR                  = "";
    private static final String STR_DEBUG_ORABINDOUTPUT       = "oraBindOutput";
    private static final String STR_DEBUG_ORABINDINPUTINT     = "oraBindInputInt";
    private static final String STR_DEBUG_ORABINDINPUTDOUBLE  = "oraBindInputDouble";
    private static final String STR_DEBUG_ORABINDINPUTSTRING  = "oraBindInputString";
    private static final String STR_DEBUG_ORABINDINPUTTIMESTAMP    = "oraBindInputTimestamp";
    private static final String STR_DEBUG_ORABINDINPUTBYTEARR      = "oraBindInputByte[]";
    private static final String STR_DEBUG_ORABINDINPUTCURSOR       = "oraBindInputCursor";
    private static final String STR_DEBUG_ORABINDINPUTORAINPUT     = "oraBindInputOraInput";
    private static final String STR_DEBUG_ORADESCRIBE              = "oraDescribe";
    private static final String STR_DEBUG_ORAEXEC                  = "oraExec";
    private static final String STR_DEBUG_ORAEXECFET               = "oraExecFetch";
    private static final String STR_DEBUG_ORAFETCH                 = "oraFetchNext";
    private static final String STR_DEBUG_ORAFINALIZE              = "OraCursorClose";
    private static final String STR_DEBUG_ORAGETLONGBINARY         = "oraGetlongbinary";
    private static final String STR_DEBUG_ORAGETLONGSTRING         = "oraGetlongstring";
    private static final String STR_DEBUG_ORAPARSE                 = "oraParse";
    private static final String STR_DEBUG_ORACURSORINFO            = "(cursor# =";
    private static final String STR_DEBUG_RPAREN                   = ")";


    protected static final int OCI_STMT_SELECT = 1;
    protected static final int OCI_STMT_UPDATE = 2;
    protected static final int OCI_STMT_DELETE = 3;
    protected static final int OCI_STMT_INSERT = 4;
    protected static final int OCI_STMT_CREATE = 5;
    protected static final int OCI_STMT_DROP = 6;
    protected static final int OCI_STMT_ALTER = 7;
    protected static final int OCI_STMT_BEGIN = 8;
    protected static final int OCI_STMT_DECLARE = 9;

    /**
     * The last warning that has occurred on this cursor, or
     * null if no warning has occurred.
     */
    protected SQLWarning lastwarning;

  /**
   * Constructs an <code>OraCursor</code>.
   *
   * @param oraconnIn The parent connection.
   * @param fetchsizeIn The number of rows to fetch at a time.
   * @param maxNParams The maximum number of parameters of the statement.
   */

	public OraCursor(OraConnection oraconnIn, int fetchsizeIn, int maxNParams)
	{
		// The lock object comes from the connection. Every cursor on that connection therefore
		// serializes its native calls on the same monitor.
		m_oraconn   = oraconnIn;
		m_lockObject = m_oraconn.getConnectionLockObject();
		m_fetchsize = fetchsizeIn;
		m_debug = Driver.m_debug;
		m_codesetType = oraconnIn.m_codesetType;
		m_encoding = oraconnIn.m_encoding;
		m_maxNParams = maxNParams;

		synchronized (m_lockObject)
		{
	   	    oraOpen(m_oraconn.getConnectionHandle());
		}
   }

    /**
     * Reserve space for a cursor
     */
    private native boolean oraOpen(int connectionHandle);

	public Object getConnectionLockObject() { return m_lockObject; }

	private native void oraClearResultSet();

  /**
   * Clears the result set.
   */

	public void clearResultSet()
	{
		oraClearResultSet();
	}


  /**
   * Describes the result set and binds the output variables.
   *
   * @return true if successful bind.
   * <br>  false if bind fails.
   */

	public final boolean bindSelectColumns()
	{
		synchronized(m_lockObject)
		{
		    return debug_return(
			STR_DEBUG_ORABINDOUTPUT,
			        oraBindOutput());
		}
	}

    /**
     * Binds the select columns
     */
	private native boolean oraBindOutput();


  /**
   * Sets the value of a parameter using an integer value.
   *
   * @param pos		Position in the parameter list (first parameter = 1)
   * @param value		Integer value of the parameter
   * @param bNull		Is value null?
   * @return 			<code>true</code> if binding successful<br>
   *			<code>false</code> otherwise.
   */
    public final boolean setInputValue(int pos, int value, boolean bNull) throws SQLException
    {
	OraInput oraInput = setInput(pos);

	oraInput.setValue(value, bNull);

	boolean bReturn;

	synchronized (m_lockObject)
	{
	    bReturn = oraBindInput(oraInput.m_indata);

	    if(m_debug)
	    {
		debug_out_header(STR_DEBUG_ORABINDINPUTINT);
		debug_out_bind(pos, new Integer(value), bNull);
	    }
	}

	return bReturn;
    }


  /**
   * Sets the value of a parameter using a double value.
   *
   * @param pos		Position in the parameter list (first parameter = 1)
   * @param value		Double value of the parameter
   * @param bNull		Is value null?
   * @return 			<code>true</code> if binding successful<br>
   *			<code>false</code> otherwise.
   */
    public boolean setInputValue(int pos, double value, boolean bNull) throws SQLException
    {
	OraInput oraInput = setInput(pos);

	oraInput.setValue(value, bNull);

	boolean bReturn;

	synchronized (m_lockObject)
	{
	    bReturn = oraBindInput(oraInput.m_indata);

	    if(m_debug)
	    {
		debug_out_header(STR_DEBUG_ORABINDINPUTDOUBLE);
		debug_out_bind(pos, new Double(value), bNull);
	    }
	}

	return bReturn;
    }

  /**
   * Sets the value of a parameter using a string value.
   *
   * @param pos		Position in the parameter list (first parameter = 1)
   * @param value		String value of the parameter
   * @param bNull		Is value null?
   * @return 			<code>true</code> if binding successful<br>
   *			<code>false</code> otherwise.
   */
    public final boolean setInputValue(int pos, String value, boolean bNull) throws SQLException
    {
	OraInput oraInput = setInput(pos);

	if(value == null)
	  value = STR_EMPTY_STR;  // a null string is bound as an empty string

	oraInput.setValue(value, bNull);

	boolean bReturn;

	synchronized (m_lockObject)
	{
	    bReturn = oraBindInput(oraInput.m_indata);

	    if(m_debug)
	    {
		debug_out_header(STR_DEBUG_ORABINDINPUTSTRING);
		debug_out_bind(pos, value, bNull);
	    }
	}

	return bReturn;
    }


    /**
     * Bind an input variable
     */
    private native boolean oraBindInput(int indata);


  /**
   * Sets the value of a parameter using a Timestamp value.
   *
   * @param pos		Position in the parameter list (first parameter = 1)
   * @param value		Timestamp value of the parameter
   * @param bNull		Is value null?
   * @return 			<code>true</code> if binding successful<br>
   *			<code>false</code> otherwise.
   */
    public final boolean setInputValue(int pos, Timestamp value, boolean bNull) throws SQLException
    {
	OraInput oraInput = setInput(pos);

	oraInput.setValue(value, bNull);

	boolean bReturn;

	synchronized (m_lockObject)
	{
	    bReturn = oraBindInput(oraInput.m_indata);

	    if(m_debug)
	    {
		debug_out_header(STR_DEBUG_ORABINDINPUTTIMESTAMP);
		debug_out_bind(pos, value, bNull);
	    }
	}

	return bReturn;
    }

  /**
   * Sets the value of a parameter using a Blob value.
   *
   * @param pos		Position in the parameter list (first parameter = 1)
   * @param value		Blob value of the parameter
   * @param bNull		Is value null?
   * @return 			<code>true</code> if binding successful<br>
   *			<code>false</code> otherwise.
   */
    public final boolean setInputValue(int pos, java.sql.Blob value, boolean bNull) throws SQLException
    {
	OraInput oraInput = setInput(pos);

	oraInput.setValue(value, bNull);

	boolean bReturn;

	synchronized (m_lockObject)
	{
	    bReturn = oraBindInput(oraInput.m_indata);

	    if(m_debug)
	    {
		debug_out_header(STR_DEBUG_ORABINDINPUTBYTEARR);
		debug_out_bind(pos, value, bNull);
	    }
	}

	return bReturn;
    }

  public final boolean setInputValue(int pos, java.sql.Clob value, boolean bNull) throws SQLException
    {
	OraInput oraInput = setInput(pos);

	oraInput.setValue(value, bNull);

	boolean bReturn;

	synchronized (m_lockObject)
	{
	    bReturn = oraBindInput(oraInput.m_indata);

	    if(m_debug)
	    {
		debug_out_header(STR_DEBUG_ORABINDINPUTBYTEARR);
		debug_out_bind(pos, value, bNull);
	    }
	}

	return bReturn;
    }

    /**
     * Sets the value of a parameter using a byte array.
     */
    public final boolean setInputValue(int pos, byte[] value, boolean bNull, boolean bAscii) throws SQLException
    {
	OraInput oraInput = setInput(pos);

	  oraInput.setValue(value, bNull, bAscii);
	boolean bReturn;

	synchronized (m_lockObject)
	{
	    bReturn = oraBindInput(oraInput.m_indata);

	    if(m_debug)
	    {
		debug_out_header(STR_DEBUG_ORABINDINPUTBYTEARR);
		debug_out_bind(pos, value, bNull);
	    }
	}

	return bReturn;
    }

  /**
   * Sets the value of a parameter using an <code>OraCursor</code> value.
   *
   * @param pos		Position in the parameter list (first parameter = 1)
   * @param value		<code>OraCursor</code> value of the parameter
   * @param bNull		Is value null?
   * @return 			<code>true</code> if binding successful<br>
   *			<code>false</code> otherwise.
   */

    public final boolean setInputValue(int pos, OraCursor value, boolean bNull) throws SQLException
    {
	// Unlike the other setters, this one always builds a fresh OraInput. Any input previously
	// cached at pos is closed and replaced.
	OraInput oraInput = new OraInput(m_codesetType, m_encoding, m_lockObject);
 
	cacheInputColumn(oraInput, pos);

	oraInput.setPosition(pos);
	oraInput.setValue(value, bNull);

System.out.flush();
	boolean rez;
	synchronized (m_lockObject)
	{
	    rez = oraBindInput(oraInput.m_indata);

	    if(m_debug)
	    {
		debug_out_header(STR_DEBUG_ORABINDINPUTCURSOR);
		debug_out_bind(pos, value, bNull);
	    }
	}

	return rez;
    }

  /**
   * Sets the value of a parameter using an <code>OraInput</code> object.
   *
   * @param pos		Position in the parameter list (first parameter = 1)
   * @param oraInput		<code>OraInput</code> value of the parameter
   * @return 			<code>true</code> if binding successful<br>
   *			<code>false</code> otherwise.
   */

    public final boolean setInputValue(int pos, OraInput oraInput) throws SQLException
    {
	cacheInputColumn(oraInput, pos); 

	oraInput.setPosition(pos); 

	boolean rez;
	synchronized (m_lockObject)
	{
	    rez = oraBindInput(oraInput.m_indata);

	    if(m_debug)
	    {
		debug_out_header(STR_DEBUG_ORABINDINPUTORAINPUT);
		debug_out_bind(pos, oraInput, false);
	    }
	}

	return rez;
    }

  /**
   * Determines if a blob column is present in the result set.
   *
   * @return 			<code>true</code> if present<br>
   *			<code>false</code> otherwise.
   */
	public final boolean blobColumnPresent()
	{
		return oraBlobcolumnpresent();
	}

    /**
     * Determine if there is a blob column in that
     * result set
     */
    private native boolean oraBlobcolumnpresent();

  /**
   * Describes the prepared statement.
   *
   * @return 			<code>true</code> if successful<br>
   *			<code>false</code> otherwise.
   */

	public final boolean describe()
	{
		synchronized(m_lockObject)
		{
		    return debug_return(
			STR_DEBUG_ORADESCRIBE,
			        oraDescribe());
		}
	}

    /**
     * Describe the statement
     */
    private native boolean oraDescribe();

  /**
   * Executes the prepared statement.
   *
   * @return 			<code>true</code> if successful<br>
   *			<code>false</code> otherwise.
   */

	public final boolean exec()
	{
		synchronized(m_lockObject)
		{
			boolean rc = oraExec();
			// Each exec, execFetch or fetchNext replaces lastwarning, including with null. Earlier
			// warnings are not chained.
			lastwarning = _getWarnings();
	        return debug_return( STR_DEBUG_ORAEXEC, rc);
		}
	}

  /**
   * Gets the cursors warnings
   *
   */

	public final SQLWarning getWarnings()
	{
		return lastwarning;
	}

  /**
   * Clears the cursors warnings
   *
   */

	public final void clearWarnings()
	{
		lastwarning = null;
	}

  	/**
   * Gets the cursors warnings
   *
   */

	final SQLWarning _getWarnings()
	{
		SQLWarning result = null;

		String warningStr = oraGetWarning();
		if (warningStr != null)
		{
			if (m_lnativeerror != 0)
				result = new SQLWarning(warningStr, null, m_lnativeerror);
		}
		return result;
	}

	/**
	* Gets the warning messages if any
	*/

	private native String oraGetWarning();

	/**
	* Clears the warning messages if any
	*/

	final void _clearWarnings()
	{
		oraClearWarning();
	}

	/**
	* Clears the warning messages if any
	*/

	private native void oraClearWarning();

    /**
     * Execute statement
     */
    private native boolean oraExec();

  /**
   * Executes the prepared statement and fetches
   * rows if appropriate.
   *
   * @return 			<code>true</code> if successful<br>
   *			<code>false</code> otherwise.
   */

	public final boolean execFetch()
	{
		synchronized(m_lockObject)
		{
			boolean rc = oraExecFetch();
			lastwarning = _getWarnings();
		    return debug_return(STR_DEBUG_ORAEXECFET, rc );
		}
	}

    /**
     * Exec, then fetch
     */

    private native boolean oraExecFetch();

  /**
   * Fetches the next row of data.
   *
   * @return 			<code>true</code> if successful<br>
   *			<code>false</code> otherwise.
   */

	public final boolean fetchNext()
	{
		synchronized(m_lockObject)
		{
			boolean rc = oraFetchNext();
			lastwarning = _getWarnings();
	        return debug_return(STR_DEBUG_ORAFETCH, rc);
		}
	}

    /**
     * Fetch next row of data
     */
    private native boolean oraFetchNext();

  /**
   * Close this cursor, freeing resources.
   *
   */

    public final void close()
    {
	// m_closed is checked once without the lock and again inside it. Two threads calling close, or
	// close racing finalize, then free the cursor only once.
	if(!m_closed)
	{
	    // reset the output column count before taking the lock
	    m_outcnt = 0;

	    synchronized (m_lockObject)
	    {
		if(!m_closed)
		{
		    m_closed = true;

		    // Cached inputs are closed while the native cursor still exists. oraCursorFinalize
		    // runs last.
		    if(m_incols != null)
		    {
		    	for(int i = 0; i < m_maxNParams; i++)
		    	{
		    		if(m_incols[i] != null)
		    		{
		        		m_incols[i].close();
			        	m_incols[i] = null;
			 		}
	    		}
		    }
	    	

			if (m_debug)
				debug_out_header(STR_DEBUG_ORAFINALIZE );

	    	// free the cursor
    		oraCursorFinalize();
		}
	    }
	}
    }

/**
Free resources associated with this cursor.
*/

public void finalize()
{
    // super.finalize runs first and anything it throws is ignored, so close is always reached.
    // close does nothing if the cursor is already closed.
    try
    {
        super.finalize();
    } 
    catch (Throwable ex) 
    {}

    close();
}


	/**
	 *  Free the cursor
	 */
	private native void oraCursorFinalize();

	/**
	 * Matches column names ignoring case and returns the first match. Only the first m_outcnt
	 * columns are searched. After close sets m_outcnt to 0, this always throws.
	 */
	public final int getOutputPos(String colname) throws SQLException
	{
		for (int i = 0; i < m_outcnt; i++)
		{
			if (oraGetname(i).equalsIgnoreCase(colname))
			return i;
		}
		throw new SQLException(Oracle8Rsrc.getString(21));
	}

	public final int getExternalDataType(int pos)
	{
		return oraGetextdatatype(pos);
	}

    /**
     * Get the external data type
     */
	private native int oraGetextdatatype(int pos);


     /**
     * Get the name of column pos
     */
	public final String getName(int pos)
	{
		return oraGetname(pos);
	}

	private native String oraGetname(int pos);

	public final int getPrecision(int pos)
	{
		return oraGetprecision(pos);
	}

   	private native int oraGetprecision(int pos);

	public final int getNullable(int pos)
	{
        synchronized(m_lockObject)
        {
            return oraGetnullable(pos);
	    }
	}

   	private native int oraGetnullable(int pos);

	/**
	 * Any code not listed falls back to VARCHAR.
	 */
	public final int getColumnType(int pos)
	{
		int type = oraGetdatatype(pos);
		switch (type)
		{
			case 1:
				return java.sql.Types.VARCHAR;
			case 2:
			{
				int subType = oraExtDatatype(pos);
				if (4 == subType)
					return java.sql.Types.DOUBLE;
				return java.sql.Types.DECIMAL;
			}
			case 8:
				return java.sql.Types.LONGVARCHAR;
			case 12:
				return java.sql.Types.TIMESTAMP;
			case 23:
				return java.sql.Types.VARBINARY;
			case 24:
				return java.sql.Types.LONGVARBINARY;
			case 96:
				return java.sql.Types.CHAR;
			case 112:
				return java.sql.Types.CLOB;
			case 113:
				return java.sql.Types.BLOB;
		}
		return java.sql.Types.VARCHAR;
	}


	public final SQLException getException()
	{
		String err = oraGetCursorError();
		return new SQLException(err, STR_EMPTY_STR, m_lnativeerror);
	}

    /**
     * Return the error associated with a
     * cursor
     */
	private native String oraGetCursorError();


    /**
    * Gets a Boolean value as an integer.
    *
    * @param pos               The position (column #) of the data to be retrieved.
    * @param currow            Current row.
    * @return                          The boolean value of the data.
    */

	public final int getBoolean(int pos, int currow) throws SQLException
	{
		m_wasNull = 0;
		int type = oraGetextdatatype(pos);

		switch (type)
		{
            case 3:
                int intval = oraGetint(pos, currow);
                return intval;
            // Same truncation as getInt: 2.9 gives 2, and out-of-range values clamp to the int
            // limits.
            case 4:
                double doubleval = oraGetdouble(pos, currow);
                return (int)doubleval;
            default:
                Object obj = oraGetobject(pos, currow);
                setWasNull(obj);

                return OraTypeMgr.objToBoolean(obj, type);
		}
	}


  /**
   * Gets an integer value.
   *
   * @param pos               The position (column #) of the data to be retrieved.
   * @param currow            Current row.
   * @return                          The integer value of the data.
   */

	public final int getInt(int pos, int currow) throws SQLException
	{
		m_wasNull = 0;
		int type = oraGetextdatatype(pos);

		switch (type)
		{
            case 3:
                int intval = oraGetint(pos, currow);
                return intval;
            // Narrowing a double to int truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
            // Values outside the int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
            case 4:
                double doubleval = oraGetdouble(pos, currow);
                return (int)doubleval;
            default:
                Object obj = oraGetobject(pos, currow);
                setWasNull(obj);

                return OraTypeMgr.objToInt(obj, type);
		}
	}

    /**
     * Get the data in column pos at row curow
     */
    private native int oraGetint(int pos, int currow);


  /**
   * Gets a double value.
   *
   * @param pos               The position (column #) of the data to be retrieved.
   * @param currow            Current row.
   * @return                  The double value of the data.
   */

	public final double getDouble(int pos, int currow) throws SQLException
	{
		m_wasNull = 0;
		int type = oraGetextdatatype(pos);
		switch (type)
		{
		case 3:
			return (double) oraGetint(pos, currow);
		case 4:
			return oraGetdouble(pos, currow);
		default:
			Object obj = oraGetobject(pos, currow);
			setWasNull(obj);

			return OraTypeMgr.objToDouble(obj, type);
		}
	}



    /**
     * Get the data in column pos at row curow
     */
    private native double oraGetdouble(int pos, int currow);


  /**
   * Gets a String value.
   *
   * @param pos               The position (column #) of the data to be retrieved.
   * @param currow            Current row.
   * @return                          The String value of the data.
   */

	public final String getString(int pos, int currow) throws SQLException
	{
		m_wasNull = 0;
		String strresult = null;

		int type = oraGetextdatatype(pos);

		switch (type)
		{
		case 3:

			int intresult;

			intresult = oraGetint(pos, currow);

			// m_wasNull was reset to 0 above, so a 1 here can only come from the native read.
			if ( m_wasNull == 1)   // check for null and return if true
			{
				return null;
			}
			else
			{
				strresult = Integer.toString(intresult);
				return strresult;
			}

		case 4:

			double doubleresult;

			doubleresult = oraGetdouble(pos, currow);

			if ( m_wasNull == 1)   // check for null and return if true
			{
				return null;
			}
			else
			{
				strresult = Double.toString(doubleresult);
				return strresult;
			}

		case 8:
		case 24:

			return getLongString(pos, currow);


		case 112:
			Clob clb;

  		    clb = getClob(pos,currow);

			if (clb != null)
				return clb.toString();
			else
				return null;

		case 113:
			Blob blb;

  		    blb = getBlob(pos,currow);

			if (blb != null)
				return blb.toString();
			else
				return null;

		default:
		    Object obj = getObject(pos, currow);
		    setWasNull(obj);

		    return OraTypeMgr.objToString(obj, oraGetdatatype(pos));
		}

	}

	public final byte[] getBytes(int pos, int currow) throws SQLException
	{
		m_wasNull = 0;
		byte[] result = null;
		int type = oraGetextdatatype(pos);
		switch (type)
		{
		case 5:
		case 1:
		case 96:

    		byte [] byarr = oraGetbytes(pos,currow);

		    return byarr;

		// These types are read in BLOB_SIZE chunks. A chunk of exactly BLOB_SIZE bytes means more
		// may follow, and a shorter one ends the value. For 140000 bytes the chunks are 65534,
		// 65534 and 8932, so offset ends at 131068 + 8932 = 140000. For exactly 131068 bytes a
		// third, empty chunk is read; it is not stored and the total stays 131068.
		case 8:
		case 23:
		case 24:
			ArrayList bytes = new ArrayList();
			int offset = 0;

			// read the value in chunks until a short chunk ends it
			for (;;)
			{
				byte[] binChunk = getLongBinary(pos, offset, currow);
			    // getLongBinary only ever sets m_wasNull to 1. Once a chunk is null the loop
			    // stops, and offset keeps counting only the chunks stored before it.
			    if ((binChunk == null) || ( m_wasNull == 1)) // check for null and return if true
					break;
				if (binChunk.length > 0)
					bytes.add(binChunk);
				if (binChunk.length < BLOB_SIZE)
				{
					offset += binChunk.length;
					break;
				}
				offset += BLOB_SIZE;
			}
			// A value whose first read is null or empty yields null rather than an empty array.
			if (offset == 0)
				return null;
			result = new byte[offset];
			// offset now serves as the write position while the chunks are joined in read order.
			offset = 0;
			for (int i=0; i<bytes.size(); i++)
			{
				byte[] binChunk = (byte[]) bytes.get(i);
				System.arraycopy(binChunk, 0, result, offset, binChunk.length);
				offset += binChunk.length;
			}
			break;
		    default:
			if(m_debug)
			{
				debug_out_msg("default case hit in getBytes(), type not handled = " + type);
			}
			result = null;
		}
		return result;
	}

/**
   * Gets a Timestamp value.
   *
   * @param pos               The position (column #) of the data to be retrieved.
   * @param currow            Current row.
   * @return                          The Timestamp value of the data.
   */

	public final Timestamp getTimestamp(int pos, int currow) throws SQLException
	{
        m_wasNull = 0;
        int type = oraGetextdatatype(pos);

        switch (type)
        {
            case 12:
                return (Timestamp) oraGetobject(pos, currow);

            // The default branch expects a String in JDBC timestamp escape form, yyyy-[m]m-[d]d
            // hh:mm:ss[.f...]. Timestamp.valueOf throws IllegalArgumentException for any other
            // text.
            default:
                // get the value as a string and create a Timestamp from it
                String strTs = (String) oraGetobject(pos, currow);
                setWasNull(strTs);
                if (null != strTs)
                {
                    return Timestamp.valueOf(strTs);
                }
                return null;
        }
	}

	/**
	 * This method switches on oraGetdatatype. getString, getBytes and the other getters switch on
	 * the external type from oraGetextdatatype.
	 */
	public final Object getObject(int pos, int currow)
	throws
		SQLException
	{
		Object obj = null;

		m_wasNull = 0;

		int oraType = oraGetdatatype(pos);

		switch (oraType)
		{
		  case 8:

			obj = getLongString(pos, currow);
			break;

		  case 24:

			obj = getBytes(pos,currow);
		    break;

		  case 112:
			obj = getClob(pos,currow);
			break;

		  case 113:
			obj = getBlob(pos,currow);
			break;

			default:

			obj = oraGetobject(pos, currow);
			if (null != obj)
			{
				switch (oraType)
				{
					case 2:

					// An Integer is widened to double before building the BigDecimal. A String is
					// parsed using the column's scale. A parse failure yields null instead of
					// propagating the SQLException.
					if(obj instanceof Integer)
					{
						return new BigDecimal((double)((Integer)obj).intValue());
					}
					else if(obj instanceof String)
					{
                        try
                        {
		    		      int scale = oraGetScale(pos);
			              return OraTypeMgr.stringToBigDecimalScale((String)obj, scale);
                        }
                        catch(SQLException x)
                        { 
                        	return null; 
                        }
					}
					break;
                    default:
                    	break;
				}
			}
		}
		return obj;
	}


   /**
     * Get the data in column pos at row curow
     */
    private native Object oraGetobject(int pos, int currow);


    /**
     * Get the data in column pos at row curow
     */
	private native byte[] oraGetbytes(int pos, int currow);



    /**
     * This methods gets the datatype (for internal
     * use usually)
     */
	private native int oraGetdatatype(int pos);

    /**
     * This methods gets the datatype (for internal
     * use usually)
     */
	private native int oraExtDatatype(int pos);

  /**
   * Gets the scale.
   */

   public final int getScale(int pos)
    {
		return oraGetScale(pos);
	}

    private native int oraGetScale(int pos);

  /**
   * Gets the size.
   */

	public final int getSize(int pos)
	{
		return oraGetsize(pos);
	}

    private native int oraGetsize(int pos);

  /**
   * Gets a long binary type - blob, long etc.
   *
   * @param pos               The position (column #) of the data to be retrieved.
   * @param offset    The offset.
   * @param currow    Current row.
   * @return                          The long binary value of the data.
   */

	public final byte[] getLongBinary(int pos, int offset, int currow)
	{

		byte[] result = null;

		synchronized (m_lockObject)
		{
			result = oraGetlongbinary(pos, offset, currow);
			if (m_debug)
			{
				debug_out_header(STR_DEBUG_ORAGETLONGBINARY);
				debug_out_getlong(pos, offset, currow, null);
			}
			setWasNull(result);
		}
		return result;
	}

    /**
     * This method gets a long binary value
     */
    private native byte[] oraGetlongbinary(int pos, int offset, int currow);


  /**
   * Gets a Blob.
   *
   * @param pos               The position (column #) of the data to be retrieved.
   * @param currow    Current row.
   * @return                          The Blob value of the data.
   */
	public final Blob getBlob(int pos, int currow)  
    {
		// A locator handle of 0 means no value. The result is then null and m_wasNull is set.
		m_wasNull = 0;
		synchronized (m_lockObject)
		{
		    Blob result = null;
			int handleToLocator = 0;
			handleToLocator = oraGetBlobLocator(pos, currow);
			if (0 != handleToLocator )
			{
			    result = new Blob(handleToLocator, m_oraconn);
			}
			
			setWasNull( result );
			return result;
		}
	}

    private native int oraGetBlobLocator(int pos, int currow);


  /**
   * Gets a Clob.
   *
   * @param pos               The position (column #) of the data to be retrieved.
   * @param currow    Current row.
   * @return                          The Clob value of the data.
   */
	public final Clob getClob(int pos, int currow)  
    {
		// Same handle rule as getBlob: 0 gives null and sets m_wasNull.
		m_wasNull = 0;
		synchronized (m_lockObject)
		{
		    Clob result = null;
			int handleToLocator = 0;
			handleToLocator = oraGetClobLocator(pos, currow);
			if (0 != handleToLocator )
			{
			    result = new Clob(handleToLocator, m_oraconn);
			}
			
			setWasNull( result );
			return result;
		}
	}

    private native int oraGetClobLocator(int pos, int currow);

    /**
     * Decodes the bytes from getBytes with the connection's encoding. An unsupported encoding name
     * surfaces as an SQLException carrying the original message.
     */
    public final String getLongString(int pos, int currow) throws SQLException
    {
        byte[] data = getBytes(pos, currow);

        if (null == data)
        {
            return null;
        }
        else
        {
            try
            {
                return new String(data, m_oraconn.m_encoding);
            }
            catch(UnsupportedEncodingException iee)
            {
                throw new SQLException(iee.getMessage());
            }
        }
    }

  /**
   * Parses a sql statement and builds up internal data structures.
   *
   */
	public final boolean parse(String stmt)
	{
	    // The native parse runs under the lock. Debug output is printed after the lock is
	    // released.
	    boolean bReturn;
	    
	    synchronized(m_lockObject)
	    {
    		bReturn = oraParse(stmt);
	    }
	    if(!m_debug)
	    {
		return bReturn;
	    }

	    debug_out_header(STR_DEBUG_ORAPARSE);
	    debug_out_parse(stmt);

	    return bReturn;
	}
    /**
     * This method parses the
     * statement
     */
    private native boolean oraParse(String stmt);

    protected final int getParsedStatementType()
    {
        return oraGetParsedStatementType();
    }

    private native int oraGetParsedStatementType();


	public final void checkConversion(int pos, int sqlType)
		throws
			SQLException
	{
		int oratype = oraGetextdatatype(pos);

		OraTypeMgr.checkOraToJdbc(oratype, sqlType);
	}

    /**
     * Records oraInput as the input for 1-based position pos, at index pos - 1. Positions above
     * m_maxNParams are rejected before the array is touched. The array is created on first use
     * with exactly m_maxNParams slots. Any input already held at that position is closed and
     * replaced, so each position holds at most one open OraInput.
     */
    private void cacheInputColumn(OraInput oraInput, int pos) throws SQLException
    {

		if (pos > m_maxNParams)
			throw new SQLException(Oracle8Rsrc.getString(23));

        if(null == m_incols)
		{
			m_incols = new OraInput[m_maxNParams];
		}

		if (m_incols[pos - 1] != null)
		{
				m_incols[pos - 1].close();	// close the previous input of this position
				m_incols[pos - 1] = null;
		}

    	m_incols[pos - 1] = oraInput;
    }
    /**
     * Returns the OraInput already cached for pos, or creates, caches and positions a new one.
     * Repeated binds at the same position therefore reuse and update one object. setPosition runs
     * only when the object is new.
     */
    private OraInput setInput(int pos) throws SQLException
    {
        OraInput oraInput = null;

		if(pos > m_maxNParams)
			throw new SQLException(Oracle8Rsrc.getString(23));

        if(null != m_incols)
        {
            oraInput = m_incols[pos -1];
        }

        if(null == oraInput)
        {
            oraInput = new OraInput(m_codesetType, m_encoding, m_lockObject);
		    cacheInputColumn(oraInput, pos);
            oraInput.setPosition(pos);
        }

        return oraInput;
    }

    /**
     * Returns the cached input for pos, or null if that position has no input yet.
     */
    public OraInput getInputColumn(int pos) throws SQLException
    {
		if(pos > m_maxNParams)
			throw new SQLException(Oracle8Rsrc.getString(23));

		if(null == m_incols)
			return null;

		return m_incols[pos - 1];
    }

    public int getCda() { return m_cursor; }

    	/**
    	 * Only ever sets m_wasNull to 1. Each getter resets it to 0 before reading, so it reflects
    	 * the latest read only.
    	 */
    	public void setWasNull(Object obj)
	{
		if ( obj == null ) {
			m_wasNull = 1;
		}
	}

     /**
     * Output debugging information
     */

	private boolean debug_return(String method, boolean bReturn)
	{
	    if(m_debug)
	    {
		debug_out_header(method);
	    }
	    return bReturn;
	}


	private void debug_out_header(String method)
	{
		System.out.println(STR_EMPTY_STR);
		System.out.println(STR_DEBUG_ORACURSORINFO + m_oraconn.m_conn + ":"
		                   + m_cursor + STR_DEBUG_RPAREN);

		System.out.println(Oracle8Rsrc.getString(32) + method);

		if (m_crc == 0)
		{
			System.out.println(Oracle8Rsrc.getString(33));
		}
		else
		{

			System.out.println(Oracle8Rsrc.getString(34) + m_crc);
			System.out.println(Oracle8Rsrc.getString(35) + oraGetCursorError());
		}
	}

    /**
     * Output statement bind
     */
	private static void debug_out_bind(int pos, Object value, boolean bNull)
	{
		if (!bNull)
		{
		    if(value instanceof String)
		    {
			if(((String)value).length() > 255)
			{
			    value = ((String)value).substring(0, 255);

			    System.out.println(Oracle8Rsrc.getString(40) + value);
			}
			else
			{
			    System.out.println(Oracle8Rsrc.getString(39) + value);
			}
		    }
		    else
		    {
			System.out.println(Oracle8Rsrc.getString(39) + value);
		    }
		}
		else
		{
			System.out.println(Oracle8Rsrc.getString(41));
		}

		System.out.println(Oracle8Rsrc.getString(36) + pos);
	}

    /**
     * Output getXXX debug information
     */
	private static void debug_out_getlong(int pos, int offset, int currow, String strChunk)
	{
		System.out.println(Oracle8Rsrc.getString(36) + pos);
		System.out.println(Oracle8Rsrc.getString(42) + offset);
		System.out.println(Oracle8Rsrc.getString(37) + currow);

		if(strChunk != null)
		    System.out.println(Oracle8Rsrc.getString(43) + strChunk.length());

		if((strChunk != null) && (strChunk.length() > 255))
		{
		    strChunk = strChunk.substring(0, 255);
		    System.out.println(Oracle8Rsrc.getString(40) + strChunk);
		}
		else if(strChunk != null)
		{
		    System.out.println(Oracle8Rsrc.getString(39) + strChunk);
		}
	}


    /**
     * Output parsed statement
     */
	private static void debug_out_parse(String stmt)
	{
		System.out.println(Oracle8Rsrc.getString(38) + stmt);
	}

    private static void debug_out_msg(String msg)
    {
        System.out.println(msg);
    }

  /**
   * Get the max param count
   */

	final int getMaxNParams()
	{
		return m_maxNParams;
	}

  /**
   * Clean up input variables
   */

	final void clearInputParams()
	{
	    if(null != m_incols) {
	        synchronized(m_lockObject) {
    	    	for(int i = 0; i < m_maxNParams; i++) {
                     if(m_incols[i] != null) {
                        m_incols[i].close();
                        m_incols[i] = null;
                     }                    	
    	    	}
        	}
    	}
	}


}
