package com.syrorio.jdbc.oracle;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/*
* This class provides cursor management for Oracle.
* Native cursors are pooled and reused by later instances once
* a cursor has been finalized. Input parameters are cached per position.
*/
public final class OraCursor
	{
	// Chunk size used when reading long binary data
	protected static final int BLOB_SIZE = 65534;
	
	/**
	 * Pool of native cursor handles, held as Integer, shared by cursors of all connections. The
	 * constructor and finalize touch it only while holding m_lockObjectClass.
	 */
	protected static Vector	m_cursors;

	protected int m_crc;
	protected int m_rowcount;
	protected OraConnection	m_oraconn;
     
	private boolean	m_closed;
    
	protected int m_outdata;
	protected int m_outcnt;

	// Input parameters/columns cashing
	protected OraInput[] m_incols;
	protected int m_fetchsize;
	protected int m_wasNull;
    protected int m_cursor;
	protected int m_codesetType;
	protected String m_encoding;
	protected boolean m_debug;
    protected boolean m_haveBlob;
    protected boolean m_testedForBlob = false;
    protected int[] m_blobPosition = null;

    // Keeps multiple threads out of the native client code at the same time.
    protected static Object m_lockObjectClass = new Object();
    
    /*
    * Initialize a cursor.
    * Reuses a pooled native cursor if one is available,
    * otherwise asks the native code for a new one.
    *
    * oraconnIn:	OraConnection instance
    * fetchsizeIn:	Number of rows to return from a fetch
    */
   public OraCursor (OraConnection oraconnIn, int fetchsizeIn)
   	{
   	// The whole constructor holds the class-wide lock, so two new cursors cannot take the same
   	// pooled handle.
   	synchronized (m_lockObjectClass) {
	    m_oraconn = oraconnIn;
	    m_fetchsize = fetchsizeIn;
	    m_debug = Driver.m_debug;
	    m_codesetType = oraconnIn.m_codesetType;
	    m_encoding = oraconnIn.m_encoding;
        
        
        if (null == m_cursors)
    		m_cursors = new Vector ();
		    // Only an empty pool calls into native code. Otherwise the first pooled handle is
		    // taken and removed.
		    if (m_cursors.size () == 0)
		    	oraCursorInit ();
		    else
	    		{
	    		m_cursor = ((Integer) m_cursors.elementAt (0)).intValue ();
	    		m_cursors.removeElementAt (0);
	    		}
   		}
	}
    
    private synchronized native void oraCursorInit ();
    
   /*
    * Bind Select Columns
    */
    public final boolean bindSelectColumns ()
    	{
    	// m_haveBlob stays false until blobColumnPresent or blobColumnPosition has run. When it is
    	// true, binding takes the class-wide lock instead of the connection lock.
    	if (m_haveBlob) {
    		synchronized (m_lockObjectClass) {
    			return debug_return ("oraBindOutput", oraBindOutput ());
    		}
    	} else {
    		synchronized (m_oraconn) {
    			return (debug_return ("oraBindOutput", oraBindOutput ()));
    		}
    	}
    	}
		
    private synchronized native boolean oraBindOutput ();

   /*
    * Set Integer Value in Input Column (input parameter)
    * 
    * pos:		Parameter position
    * value:	Value
    * bNull:	Null value
    */
    public final boolean setInputValue (int pos, int value, boolean bNull)
    	{
    	// Reuses the input cached at this position, so repeated binds to one position update a
    	// single structure.
    	OraInput oraInput = setInput(pos);
    	oraInput.setValue (value, bNull);
    	boolean bReturn = oraBindInput (oraInput.m_indata);
    	if (m_debug)
	    	{
    		debug_out_header ("oraBindInputInt");
    		debug_out_bind (pos, new Integer (value), bNull);
	    	}
    	return (bReturn);
		}
    
   /*
    * Set Double Value in Input Column (input parameter)
    * 
    * pos:		Parameter position
    * value:	Value
    * bNull:	Null value
    */
    public boolean setInputValue (int pos, double value, boolean bNull)
    	{
    	 OraInput oraInput = setInput( pos );
    	 oraInput.setValue (value, bNull);
    	 boolean bReturn = oraBindInput (oraInput.m_indata);
    	if (m_debug)
	    	{
    		debug_out_header ("oraBindInputDouble");
    		debug_out_bind (pos, new Double (value), bNull);
	    	}
    	return (bReturn);
		}
    
   /*
    * Set String Value in Input Column (input parameter)
    * 
    * pos:		Parameter position
    * value:	Value
    * bNull:	Null value
    */
    public final boolean setInputValue (int pos, String value, boolean bNull)
    	{
    	 OraInput oraInput = setInput( pos );
    	 // A null String is bound as "". Nullness is carried only by bNull.
    	 if( null == value ) value = new String( "" );
    	 oraInput.setValue ( value, bNull);
    	 boolean bReturn = oraBindInput (oraInput.m_indata);
    	if (m_debug)
	    	{
    		debug_out_header ("oraBindInputString");
    		debug_out_bind (pos, value, bNull);
	    	}
    	return (bReturn);
		}
    
    private synchronized native boolean oraBindInput (int arr_index);
    
   /*
    * Set Timestamp Value in Input Column (input parameter)
    * 
    * pos:		Parameter position
    * value:	Value
    * bNull:	Null value
    */
    public final boolean setInputValue (int pos, Timestamp value, boolean bNull)
    	{
    	OraInput oraInput = setInput (pos);
    	oraInput.setValue ( value, bNull );
    	boolean bReturn =   oraBindInput (oraInput.m_indata);
    	if (m_debug)
	    	{
    		debug_out_header ("oraBindInputTimestamp");
    		debug_out_bind (pos, value, bNull);
	    	}
    	return (bReturn);
		}
    
   /*
    * Set Byte (Binary) Value in Input Column (input parameter)
    * 
    * pos:		Parameter position
    * value:	Value
    * bNull:	Null value
    * bAscii:	ascii or binary
    */
    public final boolean setInputValue (int pos, byte[] value, boolean bNull, boolean bAscii)
    	{
    	OraInput oraInput = setInput(pos);
    	oraInput.setValue(value, bNull, bAscii);
    	boolean bReturn = oraBindInput(oraInput.m_indata);
    	if (m_debug)
	    	{
    		debug_out_header ("oraBindInputByte[]");
    		debug_out_bind (pos, value, bNull);
	    	}
    	return (bReturn);
		}
    
   /*
    * Set OraCursor Value in Input Column (input parameter)
    * 
    * pos:		Parameter position
    * value:	Value
    * bNull:	Null value
    */
    public final boolean setInputValue (int pos, OraCursor value, boolean bNull)
    	{
		// A cursor value always gets a new OraInput, and the one cached at pos is finalized and
		// replaced.
		OraInput oraInput = new OraInput(m_codesetType, m_encoding);
    	cashInputColumn( oraInput, pos );
    	oraInput.setPosition (pos);
    	oraInput.setValue( value, bNull);
    	System.out.flush();
		boolean rez = oraBindInput( oraInput.m_indata );		
    	if (m_debug)
	    	{
    		debug_out_header ("oraBindInputCursor");
    		debug_out_bind (pos, value, bNull);
	    	}
    	return (rez);
		}

   /*
    * Bind a prepared OraInput structure at the given position.
    * 
    * oraInput:	Instance of OraInput structure created by the caller
    */
    public final boolean setInputValue (int pos, OraInput oraInput)
    	{
    	// The caller's input replaces and finalizes whatever was cached at pos. Its position is
    	// set after caching.
    	cashInputColumn (oraInput, pos);
    	oraInput.setPosition(pos);
    	boolean rez = oraBindInput (oraInput.m_indata);
    	if (m_debug)
	    	{
    		debug_out_header ("oraBindInputOraInput");
    		debug_out_bind (pos, oraInput, false);
	    	}
    	return (rez);
		}
		
	public final boolean blobColumnPresent() {
		// The native check runs at most once per cursor, and its result is kept even when no blob
		// column is found.
		if (!m_testedForBlob) {
			testForBlob();
		}
		return m_haveBlob;
	}
	
	public final int[] blobColumnPosition() {
		if (!m_testedForBlob) {
			testForBlob();
		}
		return m_blobPosition;
	}
	
	private void testForBlob() {
		m_blobPosition = oraBlobcolumnpresent();
		// A null array from native code means the cursor has no blob column.
		m_haveBlob = m_blobPosition != null;	
		m_testedForBlob = true;
	}
	
	private synchronized native int[] oraBlobcolumnpresent();

   /*
    * Describe Cursor Columns
    */
    public final boolean describe ()
    	{
    	synchronized (m_oraconn) {
    		return (debug_return ("oraDescribe", oraDescribe()));
    	}
    	}

    private synchronized native boolean oraDescribe ();


   /*
    * Execute cursor
    */
    public final boolean exec () {
    	synchronized (m_oraconn) {
    		return (debug_return ("oraExec", oraExec ()));
    	}
    }
    
    private synchronized native boolean oraExec ();

   /*
    * Execute and Fetch
    */
    public final boolean execFetch ()
    	{
    	synchronized (m_oraconn) {
    		return (debug_return ("oraExecFetch", oraExecFetch ()));
    	}
    	}
    
    private synchronized native boolean oraExecFetch ();


   /*
    * Retrieve Next Row from cursor
    */
    public final boolean fetchNext ()
    	{
    	synchronized (m_oraconn) {
    		// When a blob column is present, the row is fetched through prepLongBinary instead of
    		// oraFetchNext.
    		if( blobColumnPresent() ) {
    			return debug_return("prepLongBinary", prepLongBinary() );
    		} else {
    			return (debug_return ("oraFetchNext", oraFetchNext ()));
    		}
    	}
    	}
    
    private synchronized native boolean oraFetchNext ();

   /*
    * Close a cursor
    */
   public final boolean close ()
    	{
		synchronized (m_oraconn) {
			return (debug_return ("oraCursorClose", oraCursorClose ()));
		}
    	}
   
   private synchronized native boolean oraCursorClose ();

    /*
    * Free the cursor structure, release the cached input columns
    * and return the cursor to the pool for reuse
    */
    public void finalize ()
    	{
    	// Held so the pool add below cannot interleave with a constructor taking from m_cursors.
    	synchronized (m_lockObjectClass) {
		    try {
		    	super.finalize ();
		    }
		    catch (Throwable t) {
		    }
		    // m_closed makes finalize run once, so a handle is never pooled twice.
		    if (m_closed)
		    	return;
		    m_closed = true;
	    	    
		    oraCursorFinalize();
		
		    m_outcnt = 0;
		    // Walks cached inputs from position 1 up to the first empty slot.
		    for( int i = 0; m_incols != null && m_incols[ i ] != null; i++ ) {
		    	m_incols[i].finalize();
		    	m_incols[i] = null;
		    }
		    // Makes the handle available to the next OraCursor constructor.
		    m_cursors.addElement( new Integer (m_cursor ));
    	}
    }    
    
    private synchronized native void oraCursorFinalize ();

   /*
    * Return the position of the named output column
    */
    public final int getOutputPos (String colname) throws SQLException
    	{
    	// Compares names ignoring case and returns the first match among m_outcnt columns. When
    	// m_outcnt is 0, the SQLException is always thrown.
    	for (int i = 0; i < m_outcnt; i++)
    		if (oraGetname (i).equalsIgnoreCase (colname))
    			return (i);
    	throw (new SQLException (OracleRsrc.getString (16)));
    	}

	/*
	* Return Output Column Data Types
	*/
    public final int getExternalDataType (int pos)
    	{
    	return (oraGetextdatatype (pos));
    	}
		
    private synchronized native int oraGetextdatatype (int pos);

	/* 
	* Return Output Column Names
	*/
    public final String getName (int pos)
    	{
    	return (oraGetname (pos));
    	}
    
    private synchronized native String oraGetname (int pos);
    
	/* 
	* Return Output Column Precisions
	*/
    public final int getPrecision (int pos)
    	{
    	return (oraGetprecision (pos));
    	}

    private synchronized native int oraGetprecision (int pos);

	/* 
	* Return Output Column Nullable
	*/
    public final int getNullable (int pos)
    	{
    	return (oraGetnullable (pos));
    	}

    private synchronized native int oraGetnullable (int pos);

	/*
	* Output Column Oracle Data Type to java.sql.Types
	*/
    public final int getColumnType (int pos)
    	{
    	// Maps native type codes to java.sql.Types. -1, -3 and -4 are the values of LONGVARCHAR,
    	// VARBINARY and LONGVARBINARY.
    	int type = oraGetdatatype (pos);
    	
    	switch (type)
	    	{
	    	
    		case 1: // VARCHAR2
        		return (java.sql.Types.VARCHAR);
   
    		case 2: // NUMBER
                int subType = oraExtDatatype(pos);
                // A NUMBER whose external type is 4 is fetched as a double, so it is reported as
                // DOUBLE. Every other NUMBER is reported as DECIMAL.
                if (4 == subType )
                    return (java.sql.Types.DOUBLE);
    			return (java.sql.Types.DECIMAL);
    			
    		case 8: // LONG
        		return (-1);

	    	case 12: // DATE
       			return (java.sql.Types.TIMESTAMP);

    		case 23: // RAW
                return (-3);

    		case 24: // LONG RAW
                return (-4);

            case 96: // CHAR
                return (java.sql.Types.CHAR);

           	default: 
	    	return (java.sql.Types.VARCHAR); // for everything else
	    	}
    	}

    /*
    * return SQLException generated during the native call.
    *
    * Return:	SQLException
    */
    public final SQLException getException ()
    	{
    	return new SQLException (oraGetCursorError (), null, oraGetCursorCode ());
    	}

    private synchronized native String oraGetCursorError ();
	private synchronized native int oraGetCursorCode ();    

	/*******************************************************************
	* Output Column data fetch.
	*
	* External type 3 is fetched as int, 4 as double; other types are
	* fetched as objects and converted.
	*******************************************************************/
    public final int getBoolean (int pos, int currow) throws SQLException
    	{
    	// m_wasNull is reset on every read. Only the object path sets it, so values read as int or
    	// double never report null.
    	m_wasNull = 0;
		int type = oraGetextdatatype (pos);
		switch (type)
			{
			case 3:
				return (oraGetint (pos, currow));

			case 4:
				// The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
				return ((int) oraGetdouble (pos, currow));

			default: // for everything else
				{
				Object obj = oraGetobject (pos, currow);
				setWasNull(obj);
				return (OraTypeMgr.objToBoolean (obj, type));
				}
			}
    	}
    	
    public final int getInt (int pos, int currow) throws SQLException
    	{
    	m_wasNull = 0;
		int type = oraGetextdatatype (pos);
		switch (type)
			{
			case 3:
				return (oraGetint (pos, currow));

			case 4:
				return ((int) oraGetdouble (pos, currow));

			default: // for everything else
				{
				Object obj = oraGetobject (pos, currow);
				setWasNull(obj);
				return (OraTypeMgr.objToInt (obj, type));
				}
			}
    	}
    	
    private synchronized native int oraGetint (int pos, int currow);

    public final double getDouble (int pos, int currow) throws SQLException
    	{
		m_wasNull = 0;
		int type = oraGetextdatatype (pos);
		switch (type)
			{
			case 3:
				return (oraGetint (pos, currow));

			case 4:
				return (oraGetdouble (pos, currow));

			default: // for everything else
				{
				Object obj = oraGetobject (pos, currow);
				setWasNull(obj);
				return (OraTypeMgr.objToDouble (obj, type));
				}
			}
    	}    
 
    private synchronized native double oraGetdouble (int pos, int currow);

	public final String getString (int pos, int currow) throws SQLException
    	{
    	m_wasNull = 0;
		int type = oraGetextdatatype (pos);
		switch (type)
			{
			case 3:
				return (Integer.toString (oraGetint (pos, currow)));

			case 4:
				return (Double.toString (oraGetdouble (pos, currow)));

			case 8:
				return (getLongString (pos, currow));

			default: // for everything else
				{
				Object obj = oraGetobject (pos, currow);
				setWasNull(obj);
				return (OraTypeMgr.objToString (obj, type));
				}
			}   
    	}
 
    public final byte[] getBytes (int pos, int currow) throws SQLException
    	{
		m_wasNull = 0;
		int type = oraGetextdatatype (pos);
		switch (type)
			{
			case 8:
            case 23:
            case 24:
				{
				// offset ends as the total length. For 150000 bytes the chunks are 65534, 65534
				// and 18932, and offset is 131068 + 18932 = 150000. A length that is an exact
				// multiple of BLOB_SIZE needs one more call that returns a short chunk, an empty
				// chunk or null.
				int offset = 0;
				byte[] binChunk;
				Vector bytes = new Vector ();
				// Read in chunks of BLOB_SIZE; a shorter chunk
				// means the end of the data was reached
				
				while (null != (binChunk = getLongBinary (pos, offset, currow)))
					{
					if (binChunk.length > 0) 
						bytes.addElement (binChunk);
					if (binChunk.length < BLOB_SIZE) 
						{
						offset += binChunk.length;							
						break;
						}
					offset += BLOB_SIZE;
					}
				// No bytes at all give null rather than an empty array.
				if (offset == 0)
					return (null);
				byte[] result = new byte[offset];
				offset = 0;
				for (int i = 0;i<bytes.size ();i++)
					{
					binChunk = (byte[]) bytes.elementAt (i);
					System.arraycopy (binChunk, 0, result, offset, binChunk.length);
					offset += binChunk.length;
					}
				return (result);
				}
			// Other types return null without reading any data.
			default: // for everything else
				return (null);
			}
    	}

    public final Timestamp getTimestamp (int pos, int currow) throws SQLException
    	{
		m_wasNull = 0;
		int type = oraGetextdatatype (pos);
		switch (type)
		{
			// Type 12 arrives as a Timestamp. Anything else must be a String in the
			// Timestamp.valueOf format, or valueOf throws IllegalArgumentException.
			case 12:
				/* retrieves ts as Timestamp*/
				return (Timestamp) oraGetobject(pos,currow);
			default:
				/* If returned as string, convert to Timestamp */
				String strTs = (String) oraGetobject (pos, currow);
				setWasNull(strTs);
				if (null == strTs)
					return (null);
				return java.sql.Timestamp.valueOf(strTs);
			}
    	}
		
    public final Object getObject (int pos, int currow) throws SQLException
    	{
    	Object obj = null;
    	m_wasNull = 0;
		// The branch uses the native datatype, not the external type that the other getters use.
		int oraType = oraGetdatatype (pos);
		switch (oraType)
			{
            case 8: // LONG
                obj = getLongString(pos, currow);
                break;
            case 24: // LONG RAW
				obj = getBytes(pos, currow);
				break;
            default:
                // return native object for all other types
                obj = oraGetobject (pos, currow);
                if (null != obj) 
                	{
                    switch (oraType) 
                    	{
                        case 2: // NUMBER
                            // new BigDecimal of an int's double value is exact with scale 0, so 42
                            // becomes 42.
                            if (obj instanceof Integer)
                                return new BigDecimal(((Integer) obj).doubleValue());
	                        else if (obj instanceof String) 	{ // Decimal type, apply the column scale
							try {
									// If the column scale cannot be read, the value is returned as
									// null.
									int scale = oraGetScale (pos);
									return OraTypeMgr.stringToBigDecimalScale ((String) obj, scale);   
								}
							catch (SQLException x)
							{
								return null;
							}
							}
						  }
  					}
				}
    	return (obj);	
    }

    private synchronized native Object oraGetobject (int pos, int currow);

    private synchronized native int oraGetdatatype (int pos);

    private synchronized native int oraExtDatatype (int pos);

	private synchronized native int oraGetScale (int pos);

	public final byte[] getLongBinary (int pos, int offset, int currow)
    	{
    	synchronized (m_oraconn) {
			byte[] result = oraGetlongbinary (pos, offset, currow);
			if (m_debug)
				{
				debug_out_header ("oraGetlongbinary");
				debug_out_getlong (pos, offset, currow, null);
				}
			return (result);
    	}
    	}

    private synchronized native byte[] oraGetlongbinary (int pos, int offset, int currow);
    
    public final boolean prepLongBinary ()
    	{
		if (m_debug)
			debug_out_header ("oraPrepLongBinary");
		synchronized (m_oraconn) {
			boolean rez = oraPrepLongBinary ();
			return (rez);
    	}
    	}

    private synchronized native boolean oraPrepLongBinary ();

    public final String getLongString (int pos, int currow) throws SQLException
    	{
		byte[] data = getBytes (pos, currow); // long character datatypes
		if (null == data)
			return (null);
		try
			{
			// Decoded with the connection encoding. An unknown encoding surfaces as a
			// SQLException.
			return (new String (data, m_oraconn.m_encoding));
			}
		catch (UnsupportedEncodingException iee)
				{
				throw new SQLException (iee.getMessage ());
				}
		}
    	
   /*******************************************************************
   * Cursor Open/Parse.
   *******************************************************************/    	
    	
   /*
    * Oracle Open Cursor
    */
    public final boolean open ()
    	{
    	synchronized (m_oraconn) {
    		return (debug_return ("oraOpen", oraOpen (m_oraconn.m_conn)));
    	}
    	}
    
    private synchronized native boolean oraOpen (int conn);

   /*
    * Parse
    */
    public final boolean parse (String stmt)
    	{
		boolean bReturn;
		// Only the native call is under the connection lock. The debug output runs after the lock
		// is released.
		synchronized (m_oraconn) {
			bReturn = oraParse (stmt);
		}
		if (! m_debug)
			return (bReturn);
		debug_out_header ("oraParse");
		debug_out_parse (stmt);
		return (bReturn);
    	}
    
    private synchronized native boolean oraParse (String stmt);


	public final void checkConversion (int pos, int sqlType) throws SQLException
		{
		int oratype = oraGetextdatatype (pos);
	    OraTypeMgr.checkOraToJdbc (oratype, sqlType);
		}

    private void cashInputColumn (OraInput oraInput, int pos) {
    	if (null == m_incols) {
    		// The cache has 256 slots and pos is 1-based, so valid positions are 1 to 256.
    		m_incols = new OraInput[256];	
    	}
	    // The previous input at this position is finalized before it is replaced.
	    if (m_incols[pos - 1] != null) {
	    	m_incols[pos - 1].finalize();
	    	m_incols[pos - 1] = null;
	   	}
	   	m_incols[pos - 1] = oraInput;
    }
    
    private OraInput setInput(int pos) {
    	OraInput oraInput = null;
    	if (null != m_incols) {
    		oraInput = m_incols[pos - 1];
    	}
	    if (null == oraInput) {
	        oraInput = new OraInput(m_codesetType, m_encoding);
	    	cashInputColumn( oraInput, pos );
	    	// Only a newly created input gets its position here. A reused entry keeps the position
	    	// it already had.
	    	oraInput.setPosition (pos);  // Do this here only as default.
		}
	    return oraInput;
    }

    public OraInput getInputColumn(int index) {
		// The index is 1-based. The result is null if nothing was bound at that position.
		return m_incols[index - 1];
    }
    
     public int getCda() {
     	return m_cursor;
    }

	public void setWasNull (Object obj)
		{
		if (obj == null)
			m_wasNull = 1;
		}
		
   	/*******************************************************************
   	* Debug Methods
   	*******************************************************************/

    // Displays the result of the native call and any error message
    // generated, and passes the return value through
    private boolean debug_return (String method, boolean bReturn)
	    {
    	if (m_debug) 
	    	debug_out_header (method);

    	return (bReturn);
    	}

    private void debug_out_header (String method)
	    {
		System.out.println ("");
    	System.out.println (OracleRsrc.getString (28) + method);
    	// A zero m_crc prints the no-error line. Any other value prints the code and the native
    	// cursor error text.
    	if (m_crc == 0)
    		System.out.println (OracleRsrc.getString (29));
    	else
    		{
	    	System.out.println (OracleRsrc.getString (30) + m_crc);
	    	System.out.println (OracleRsrc.getString (31) + oraGetCursorError ());
	    	}
	    }

    private static void debug_out_bind (int pos, Object value, boolean bNull)
	    {
	    	if (bNull == false)
		    	{
		    	// Strings longer than 255 characters are printed cut to their first 255, under a
		    	// different label.
		    	if ((value instanceof java.lang.String) == true && ((String)value).length () > 255)
			    	{
			    	value = ((String)value).substring (0, 255);
			    	System.out.println (OracleRsrc.getString (36) + value);
		    		}	    	
		    	else
			    	System.out.println (OracleRsrc.getString (35) + value);
		    	}
		    else
		    	System.out.println (OracleRsrc.getString (37));
		    System.out.println (OracleRsrc.getString (32) + pos);
    		}
    	    	
    private static void debug_out_getlong (int pos, int offset, int currow, String strChunk)
    	{
    	System.out.println (OracleRsrc.getString (32) + pos);
    	System.out.println (OracleRsrc.getString (38) + offset);
    	System.out.println (OracleRsrc.getString (33) + currow);
    	if (strChunk != null)
    		System.out.println (OracleRsrc.getString (39) + strChunk.length ());
	    if (strChunk != null && strChunk.length () > 255)
		    {
		    strChunk = strChunk.substring (0, 255);
		    System.out.println (OracleRsrc.getString (36) + strChunk);
	    	}	    	
	    else if (strChunk != null)
		    System.out.println (OracleRsrc.getString (35) + strChunk);
    	}

    private static void debug_out_parse (String stmt)
    	{
    	System.out.println (OracleRsrc.getString (34) + stmt);
    	}
	}
