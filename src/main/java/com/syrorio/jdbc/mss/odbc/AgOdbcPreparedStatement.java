package com.syrorio.jdbc.mss.odbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/*
 * The AgOdbcPreparedStatement class extends from AgOdbcStatement and implements the
 * java.sql.PreparedStatement interface.
 */

public class AgOdbcPreparedStatement extends AgOdbcStatement implements PreparedStatement, com.syrorio.jdbc.jutil.Jdbc4PreparedStatement {

	// number of streams used
	protected int m_numStreamParms;
	// an array of AgOdbcStreams used
	protected AgOdbcStreams[] m_streamParms;
	// the object to collect bind variables
	protected PvBindVariableHelper m_bvHelper = null;
	// the object to collect the parameter list
	protected java.util.ArrayList m_bindVariables = null;
	// the flag to state the input parameters have been set correctly
	protected boolean m_readyToExec = false;
	// the list of flag to state wether all parameters are set
	protected java.util.Vector m_readyList = null;
	// the list of parameters with values set
	protected boolean[] m_setParams = null;
	// the flag to state the batch mode is on
	protected boolean m_batchModeOn = false;
	// the flag for output parameters present
	protected boolean m_hasOutputParams = false;
    /* Constructor to create the PreparedStatement object. It calls the
     * super class constructor for creating the statement handle, prepares
     * the statement and calls the initStreamParam() method to initialize
     * the data structure that will handle streams.
     */

    public AgOdbcPreparedStatement( String sqlstring, AgOdbcConnection dbConn ) throws SQLException {
        // Defaults to a forward-only, read-only result set.
        this(sqlstring, dbConn, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public AgOdbcPreparedStatement( String sqlstring, AgOdbcConnection dbConn,
    		int resultSetType, int resultSetConcurrency) throws SQLException {
        super( dbConn, resultSetType, resultSetConcurrency );
        // SQLWarning must be caught before SQLException because it is a subclass. A prepare
        // warning is only recorded and construction goes on; any other failure frees the handle
        // below.
        try {
	        ODBC.SQLPrepare(m_hdbc, m_hSTMT, sqlstring);
        }
        catch (SQLWarning swNew) {
        	setWarning(swNew);
        }
        catch( SQLException se) {
            // drop the statement handle
            ODBC.SQLFreeStmt(m_hdbc, m_hSTMT, 1);
            // The statement handle is dropped (ODBC option 1, SQL_DROP) before rethrowing, so a
            // failed prepare leaves no open handle behind.
            throw se;
        }

        // get the number of stream parameters & any other bind variable
    	// parameters the module might have
        initStreamParam();
        // SQLNumParams counts every parameter marker, not only stream ones. So m_numStreamParms is
        // the full parameter count that checkBindVariableRange and m_setParams rely on.
        if( m_numStreamParms == 0 ){
        	// no parameter, simple statement, mark ready to execute
        	m_readyToExec = true;
        } else {
        	// initialize the boolean array, each element is false
        	m_setParams = new boolean[m_numStreamParms];
        	for (int i=0; i < m_numStreamParms; i++) {
        		m_setParams[i] = false;
        	}
        	m_readyToExec = false;
        }
    }

    /*
     * close this PreparedStatement object. Override parent so that stream variables
     * are released before the parent closes the statement
     */
    public void close() throws SQLException {
    	// the parent will close the cursor and statement handle
    	if( m_numStreamParms > 0 ) {
        	// Since the m_streamParam[i] may share the same input streams,
        	// release the stream variables by assigning a null input stream
        	for (int i=0; i < m_streamParms.length; i++) {
        		// Stream slots are emptied before super.close() releases the statement handle.
        		m_streamParms[i].setInputStream((java.io.InputStream) null, 0);
	        }
    	}
    	super.close();
    }

    /*
     * clearParameters() method to clear the bind variables associated with
     * the prepared statement.
     */
    public void clearParameters() throws SQLException {
        // clear the ready to execute status of this module,
        // and check the set parameters list
        m_readyToExec = false;
        // With no parameters m_setParams is null, but the bound is then 0, so the loop never
        // touches it. SQLFreeStmt option 3 (SQL_RESET_PARAMS) then drops every binding on the
        // handle. Batch helpers are untouched here; clearBatch handles those.
        for (int i=0; i < m_numStreamParms; i++) {
        	m_setParams[i] = false;
        }

        // clear output parameters flag
        m_hasOutputParams = false;

    	// reset the bound parameters
    	ODBC.SQLFreeStmt(m_hdbc, m_hSTMT, 3);
    }

    /*
     * setObject() method to set the bind variable. This will call
     * the appropriate <type>set() method based upon the Java type
     * of the input object. If the input object Java type is not
     * a defined map, then an SQLException is thrown.
     */
    public void setObject( int bindvaridx, Object bindvar ) throws SQLException{
        // An unmapped Java type gets 666 from getTypeFromObject, which has no case in the switch
        // below, so it ends in "Unknown SQL Type: 666". Examples are Byte and BigInteger. A null
        // value maps to Types.NULL and goes to setNull.
        setObject( bindvaridx, bindvar, getTypeFromObject( bindvar ) );
    }

    /*
     * setObject() method to set the bind variable. This will call
     * the JDBC internal setObject() method after converting the
     * object to the SQL type <bindvarType>
     */
    public void setObject( int bindvaridx, Object bindvar, int bindvarType)
    	throws SQLException {
        setObject( bindvaridx, bindvar, bindvarType, 0 );
    }

    /*
     * setObject() method to set the bind variable. This will call
     * the appropriate <type>set() method based upon the SQL type
     * given. If the SQL type is not a defined map, then an
     * SQLException is thrown.
     */
    public void setObject( int bindvaridx, Object bindvar, int bindvarType, int scale)
    	throws SQLException {
        // Check to make sure the bind variable index is in range
        checkBindVariableRange(bindvaridx);

        // The index is range-checked before this point, so a null value for a bad index still
        // fails. A null is bound as SQL NULL of the requested type and bypasses the switch.
        if (null == bindvar) setNull(bindvaridx, bindvarType);
        else {
	        switch(bindvarType) {
	        case Types.BIT:
	            setBoolean( bindvaridx, ((Boolean) bindvar).booleanValue() );
	            break;
	        case -6:		// Types.TINYINT
	            setByte( bindvaridx, ((Number) bindvar).byteValue() );
	            break;
	        case Types.BIGINT:
	            setLong( bindvaridx, ((Number)bindvar).longValue() );
	            break;
	        case Types.LONGVARBINARY:
	        case Types.VARBINARY:
	            setBinary(bindvaridx, bindvarType, (byte[])bindvar );
	            break;
	        case Types.BINARY:
	            setBinary(bindvaridx, bindvarType, (byte[])bindvar );
	            break;
	        case Types.VARCHAR:
	            setChar(bindvaridx, bindvarType, 0, (String)bindvar );
	            break;
	        case Types.CHAR:
	            setString( bindvaridx, (String) bindvar );
	            break;
	        case Types.LONGVARCHAR:
	            setChar(bindvaridx, bindvarType, 0, (String)bindvar );
	            break;
	        case Types.NUMERIC:
	        	BigDecimal bigd = null;
	        	// Double and Float pass through their shortest decimal string form. For example,
	        	// 0.1 becomes 0.1, with scale 1. Other
	        	// Number types go through longValue(), so any fraction is dropped. A non-Number
	        	// value fails with ClassCastException.
	        	if (bindvar instanceof BigDecimal)
	        		bigd = (BigDecimal) bindvar;
	        	else if (bindvar instanceof java.math.BigInteger) {
	        		// convert it to a BigDecimal
	        		bigd = new BigDecimal((java.math.BigInteger) bindvar);
	            }
	        	else  {
	            	// Convert the number to a BigDecimal Object
	            	if (bindvar instanceof Double || bindvar instanceof Float)
	            		bigd = new BigDecimal(bindvar.toString());
	            	else
	            		bigd = BigDecimal.valueOf(((Number) bindvar).longValue());
	            }
	            setBigDecimal(bindvaridx, bigd);
	            break;
	        case Types.DECIMAL:
	            if (bindvar instanceof BigDecimal)
	            	bigd = (BigDecimal) bindvar;
	            else if (bindvar instanceof java.math.BigInteger) {
	            	// convert it to a BigDecimal
	                bigd = new BigDecimal((java.math.BigInteger) bindvar);
	            }
	            else  {
	            	// Convert the number to a BigDecimal Object
	            	if (bindvar instanceof Double || bindvar instanceof Float)
	            		bigd = new BigDecimal(bindvar.toString());
	            	else
	            		bigd = BigDecimal.valueOf(((Number)bindvar).longValue());
	            }
	            setBigDecimal(bindvaridx, bigd);
	            setDecimal(bindvaridx, bigd);
	            break;
	        case Types.INTEGER:
	            setInt( bindvaridx, ((Number) bindvar).intValue() );
	            break;
	        case Types.SMALLINT:
	            setShort( bindvaridx, ((Number) bindvar).shortValue() );
	            break;
	        case Types.FLOAT:
	            setFloat( bindvaridx, ((Number) bindvar).floatValue() );
	            break;
	        case Types.REAL:
	            setReal( bindvaridx, ((Number) bindvar).floatValue() );
	            break;
	        case Types.DOUBLE:
	            setDouble( bindvaridx, ((Number) bindvar).doubleValue() );
	            break;
	        case Types.DATE:
	            setDate( bindvaridx, (Date) bindvar );
	            break;
	        case Types.TIME:
	            setTime(bindvaridx, (Time) bindvar);
	            break;
	        case Types.TIMESTAMP:
	            setTimestamp(bindvaridx, (Timestamp) bindvar);
	            break;
	         // Types not listed here, such as OTHER or CLOB, are rejected and nothing is bound.
	         default:
	            throw new SQLException("setObject - Unknown SQL Type: " + bindvarType);
	        }
            // no need to update ready to exec here, individual helper will do that
        }
    }


    /*
     * Determine the JDBC type for a Java object; 666 for unmapped objects
     */
    static public int getTypeFromObject(Object bindvar) {
        // Checks run in order and the first match wins. String maps to CHAR, so setObject sends it
        // through setString, and byte[] maps to VARBINARY.
        if (null == bindvar) return Types.NULL;
        if (bindvar instanceof String)   return Types.CHAR;
        if (bindvar instanceof BigDecimal) return Types.NUMERIC;
        if (bindvar instanceof Boolean) return Types.BIT;
        if (bindvar instanceof Integer) return Types.INTEGER;
        if (bindvar instanceof Long) return Types.BIGINT;
        if (bindvar instanceof Float) return Types.FLOAT;
        if (bindvar instanceof Double) return Types.DOUBLE;
        if (bindvar instanceof byte[]) return Types.VARBINARY;
        if (bindvar instanceof java.sql.Date) return Types.DATE;
        if (bindvar instanceof java.sql.Time) return Types.TIME;
        if (bindvar instanceof java.sql.Timestamp) return Types.TIMESTAMP;
        if (bindvar instanceof Short) return Types.SMALLINT;
        // 666 is only a marker that setObject's switch does not accept. Types missing from the
        // list above, such as Byte, end here.
        return 666;
    }

    /**
     * Allocates one AgOdbcStreams slot per parameter marker. Parameter n uses slot n-1. With zero
     * markers m_streamParms stays unallocated, and close() and putParamData never index it because
     * both test the count first.
     */
    protected void initStreamParam() throws SQLException {
    	// get the number of parameters for this prepared statement;
    	// if there are none, value of m_numStreamParms is set to zero
    	m_numStreamParms = ODBC.SQLNumParams(m_hdbc, m_hSTMT);

    	// if number of input parameters greater than zero
    	if (m_numStreamParms > 0) {
	        m_streamParms = new AgOdbcStreams[m_numStreamParms];
	        for (int i = 0; i < m_numStreamParms; ++i) {
	            m_streamParms[i] = new AgOdbcStreams();
	            m_streamParms[i].initialize();
	        }
    	}
    }

    /*
     * Executing a statement string is not supported by a prepared
     * statement - the method always throws an exception
     */
    public boolean execute(String sqlstring) throws SQLException {
        if( AgOdbcObject.TracingOn() )
            AgOdbcObject.trace( "PreparedStatement::execute (" + sqlstring + ")" );
        throw new SQLException( "Driver not capable error", "IM001" );
    }

    /*
     * Execute the pre-compiled PreparedStatement
     */
    public boolean execute() throws SQLException {
        // Local variables
        boolean rc = false;
        // Holds SQLExecute's result. It is also read after the try block, so it must be declared
        // outside the try.
        boolean paramdata_missing = false;
   		int bindvar;

        if( AgOdbcObject.TracingOn() )
            AgOdbcObject.trace( "PreparedStatement::execute" );

        // clear all member data
        reset();

        // call SQLExecute
        try
        {
       		// A true result means at least one data-at-exec parameter (bound by bindStream) is
       		// waiting. Its bytes are pushed by SQLParamData/putParamData rounds before the
       		// statement completes.
       		paramdata_missing = ODBC.SQLExecute(m_hdbc, m_hSTMT);
       		// Keep calling SQLParamData, until you do not get
            // SQL_NEED_DATA
            while (paramdata_missing) {
                // Get the next bind variable
                bindvar = ODBC.SQLParamData(m_hdbc, m_hSTMT);
                // Either -1 or 0 from SQLParamData ends the data-at-exec rounds. Any other value
                // is the 1-based index of the next parameter to send.
                if ((bindvar == -1) || (bindvar == 0)) {
                   	paramdata_missing = false;
                } else {
               		// Write the input parameter data
                	putParamData(bindvar);
                }
            }
        }
        // Ignore any possible warning
        catch (SQLWarning sw)
        {
            //Check if data exists
            if( paramdata_missing )
            {
	            // Clear out any remaining parameters
	            while (paramdata_missing) {
		            // Get the next bind variable
		            bindvar = ODBC.SQLParamData(m_hdbc, m_hSTMT);
		        	// On the warning path only -1 ends the rounds. Every other value, 0 included,
		        	// is passed to putParamData, which ignores indices outside
		        	// 1..m_numStreamParms.
		        	if( bindvar == -1 )
		            	// We have called SQLParamData() until there
		            	// is no more data, so we are done
		            	paramdata_missing = false;
		            else
		               	// Write the input parameter data
		                putParamData(bindvar);
	            }

            }

        }
        // If data doesn't exist, then continue
        if( paramdata_missing == false )
        {
            // Mark that we do not have any further results yet
            m_noMoreResults = false;
            // Check whether this is a SELECT statement (no need to
            // check for insert, update, or delete)

            if (getColumnCount() > 0) rc = true;
        }

        // True only when the executed statement has result columns. If parameter data was still
        // pending, this stays false.
        return rc;
    }

    /*
     * Executing a statement string is not supported by a prepared
     * statement - the method always throws an exception
     */
    public int executeUpdate( String sqlstring ) throws SQLException {
        if( AgOdbcObject.TracingOn() )
            AgOdbcObject.trace( "PreparedStatement::executeUpdate (" + sqlstring + ")" );
        throw new SQLException( "Driver not capable error", "IM001" );
    }

    /*
     * Execute the pre-compiled Statement. If the statement produces
     * a result set, an exception is thrown.
     * It first calls execute(), and then getUpdateCount()
     * to fetch the row count.
     */
    public int executeUpdate() throws SQLException {
    	// Local Variables
        int retcode = 0;

        if( AgOdbcObject.TracingOn() )
            AgOdbcObject.trace( "PreparedStatement::executeUpdate" );

		// Every parameter must have been set through a setter since the last clearParameters or
		// addBatch. Otherwise nothing is executed.
		if (!getReadyToExecStatus())
            throw new SQLException("Some or all parameters are not set");

		// A statement that yields columns is rejected after it has already run. executeBatch uses
		// this method, so a query in a batch ends the batch.
		if (execute())
            throw new SQLException("executeUpdate() of statement produced result set");

        retcode = getUpdateCount();
        return retcode;
    }

    /*
     * Executing a query string is not supported by a prepared
     * statement - the method always throws an exception
     */
    public ResultSet executeQuery( String sqlstring) throws SQLException{
        if( AgOdbcObject.TracingOn() )
            AgOdbcObject.trace( "PreparedStatement::executeQuery (" + sqlstring + ")");
        throw new SQLException( "Driver not capable", "IM001" );
    }

    /*
     * Execute the pre-compiled query
     */
    public ResultSet executeQuery()	throws SQLException {

        if( AgOdbcObject.TracingOn() )
            AgOdbcObject.trace( "PreparedStatement::executeQuery" );

    	//execute the pre-compiled query
        if (!execute()) throw new
            SQLException("PreparedStatement::executeQuery No ResultSet was produced");

        ResultSet rs = getResultSet(false);
        return rs;

    }

    /*
     * setChar() binds character data of the given <type> to the bind
     * variable. This method is called for all character
     * data including setString.
     * bindvaridx: The bind variable position index
     * bindvarType: The character data type
     * chars: The contents of the data
     */
	protected void setChar(int bindvaridx, int bindvarType, int scale, String chars)
		throws SQLException {
		// Every setter follows this pattern. In batch mode the value is stored in m_bvHelper for
		// later replay; otherwise it is bound to the handle now. In both cases the slot is then
		// marked as set.
		checkBindVariableRange(bindvaridx);

        // check for immediate or deferred binding
        if (m_batchModeOn) {
            allocateBVHelper();
	        m_bvHelper.setValue(bindvaridx, bindvarType, scale, chars);
        } else {
            // bind it immediately
            bindChar(bindvaridx, bindvarType, scale, chars);
        }
        // The slot is marked set even in batch mode, so addBatch can record whether this entry is
        // complete.
        updateReadyToExec(bindvaridx);
	}

    /* used only by setChar() */
	protected void bindChar(int bindvaridx, int bindvarType, int scale, String chars)
		throws SQLException {

		// find a valid precision for this item for ODBC,
	    // limited to 2000 characters
		int precision = getPrecision(bindvarType);
	    // A negative or over-large precision is clamped to 2000. For DECIMAL and NUMERIC, a longer
	    // string raises it again below. For example, "12345.678901" (length 12) with precision 10
	    // binds with precision 12.
	    if (precision < 0 || precision > 2000)
	    	precision = 2000;

	    // numeric values passed as strings may be longer than
	    // the precision, so use the length of the string
	    if ((bindvarType == Types.DECIMAL || bindvarType == Types.NUMERIC) &&
			precision < chars.length())
	        	precision = chars.length();

		ODBC.SQLBindParameterString(m_hdbc, m_hSTMT, bindvaridx,
			convertCType(bindvarType), precision, scale, chars);
    }

	/** bindVarType can be Types.BINARY, Types.LONGVARBINARY, Types.VARBINARY **/

	protected void setBinary(int bindvaridx, int bindvarType, byte[] bytes)
		throws SQLException {
		checkBindVariableRange(bindvaridx);

        // check for immediate or deferred binding
        if (m_batchModeOn) {
            allocateBVHelper();
	        m_bvHelper.setValue(bindvaridx, bindvarType, bytes);
        } else {
            // bind it immediately
            bindBinary(bindvaridx, bindvarType, bytes);
        }
        updateReadyToExec(bindvaridx);
	}

    /* used only by setBinary() */
	protected void bindBinary(int bindvaridx, int bindvarType, byte[] bytes)
		throws SQLException {

		ODBC.SQLBindParameterBinary(m_hdbc, m_hSTMT, bindvaridx,
			convertCType(bindvarType), bytes);
    }

    /*
     * setString() calls setChar() to specify that it is a character data
     * bindvaridx: The bind variable position index
     * bindstring: The contents of the data
     */
	public void setString(int bindvaridx, String bindstring) throws SQLException {
		// A null string binds SQL NULL as CHAR. The range check happens inside setNull.
		if (bindstring == null) {
			setNull(bindvaridx, Types.CHAR);
		} else {
	    	setChar(bindvaridx, Types.CHAR, 0, bindstring);
		}
	}


	/*
	 * Set position bindvaridx the time parameter with the value time
	 */
    public void setTime(int bindvaridx, java.sql.Time time) throws SQLException	{
        // Check to make sure the bind variable index is in range
        checkBindVariableRange(bindvaridx);

		// The index is checked first, so a null time for a bad index still throws.
		if (time == null) {
			setNull(bindvaridx, Types.TIME);
		} else {

	        // check for immediate or deferred binding
	        if (m_batchModeOn) {
	            allocateBVHelper();
		        m_bvHelper.setValue(bindvaridx, time);
	        } else {
	            // bind it immediately
	            bindTime(bindvaridx, time);
	        }
	        updateReadyToExec(bindvaridx);
		}
    }

    /* used only by setTime() */
	protected void bindTime(int bindvaridx, java.sql.Time time)
		throws SQLException {

		ODBC.SQLBindParameterTime(m_hdbc, m_hSTMT, bindvaridx,  time);
    }

    /*
     * specifies that the parameterIndex-th parameter is to be set to SQL NULL.
     */
    public void setNull(int bindvaridx,	int bindvarType) throws SQLException {
        checkBindVariableRange(bindvaridx);

        // check for immediate or deferred binding
        if (m_batchModeOn) {
            allocateBVHelper();
	        m_bvHelper.setNull(bindvaridx, bindvarType);
        } else {
            // bind it immediately
            bindNull(bindvaridx, bindvarType);
        }
        updateReadyToExec(bindvaridx);
    }

    /* used only by setNull() */
	protected void bindNull(int bindvaridx, int bindvarType)
		throws SQLException {

        ODBC.SQLBindParameterNull(m_hdbc,  m_hSTMT, bindvaridx,  convertCType(bindvarType));
	}

    /*
     * Set the paramterIndex-th parameter to x.
     */
    public void setReal(int bindvaridx, float floater) throws SQLException {
         // REAL and FLOAT values bind identically; both end up as Types.REAL with scale 0.
         setFloat(bindvaridx, floater);
    }

    /*
     *  Set the parameterIndex-th parameter to x.
     */
    public void setFloat(int bindvaridx, float floater) throws SQLException {
        checkBindVariableRange(bindvaridx);

        // check for immediate or deferred binding
        if (m_batchModeOn) {
            allocateBVHelper();
	        m_bvHelper.setValue(bindvaridx, floater);
        } else {
            // bind it immediately
            bindFloat(bindvaridx, floater);
        }
        updateReadyToExec(bindvaridx);
    }

    /* used only by setFloat() */
	protected void bindFloat(int bindvaridx, float floater) throws SQLException {

        int scale = 0;
        ODBC.SQLBindParameterFloat(m_hdbc, m_hSTMT, bindvaridx,
			Types.REAL, scale, floater);
	}

    /*
     *  Set the parameterIndex-th parameter to x.
     */
    public void setDouble(int bindvaridx, double dbl) throws SQLException {
        checkBindVariableRange(bindvaridx);	// check for valid parameter index


        // check for immediate or deferred binding
        if (m_batchModeOn) {
            allocateBVHelper();
	        m_bvHelper.setValue(bindvaridx, dbl);
        } else {
            // bind it immediately
            bindDouble(bindvaridx, dbl);
        }
        updateReadyToExec(bindvaridx);
    }

    /* used only by setDouble() */
	protected void bindDouble(int bindvaridx, double dbl) throws SQLException {
	        int scale = 0;
	        ODBC.SQLBindParameterDouble(m_hdbc, m_hSTMT, bindvaridx,
    			Types.DOUBLE, scale, dbl);
    }

    /*
     * set the parameter intval to the paramIndex-th parameter
     */
    public void setInt(int bindvaridx, int intval) throws SQLException {
        setIntTyped(bindvaridx, -16, intval);
    }

    /* used by setInt(), setShort() and setByte() */
    private void setIntTyped(int bindvaridx, int type, int intval)
    		throws SQLException {
        checkBindVariableRange(bindvaridx);	// check for valid parameter index

        // check for immediate or deferred binding
        if (m_batchModeOn) {
            allocateBVHelper();
	        m_bvHelper.setValue(bindvaridx, type, intval);
        } else {
            // bind it immediately
            bindInt(bindvaridx, type, intval);
        }
        updateReadyToExec(bindvaridx);
    }

    /* used only by setIntTyped() */
	protected void bindInt(int bindvaridx, int type, int intval)
		throws SQLException {

		ODBC.SQLBindParameterInt(m_hdbc, m_hSTMT, bindvaridx, type, intval);
    }

    /* Set the parameterIndex-th parameter to x.
     */
    public void setLong(int bindvaridx, long longval) throws SQLException {
        checkBindVariableRange(bindvaridx);	// check for valid parameter index

        // check for immediate or deferred binding
        if (m_batchModeOn) {
            allocateBVHelper();
	        m_bvHelper.setValue(bindvaridx, longval);
        } else {
            // bind it immediately
            bindLong(bindvaridx, longval);
        }
        updateReadyToExec(bindvaridx);
    }

    /* used only by setLong() */
	protected void bindLong(int bindvaridx, long longval)
		throws SQLException {

		ODBC.SQLBindParameterLong(m_hdbc, m_hSTMT, bindvaridx,
			Types.BIGINT, longval);
    }

	/**
     * Set the parameterIndex-th parameter to x.
	 */
    public void setBytes(int bindvaridx, byte[] bytes) throws SQLException {
		if (bytes == null) {
			setNull(bindvaridx, Types.BINARY);
		} else {
	    	setBinary(bindvaridx, Types.BINARY, bytes);
		}
    }

    /* Set the parameterIndex-th parameter to x. */
    public void setDecimal(int bindvaridx, BigDecimal bd) throws SQLException {
		if (bd == null) {
			setNull(bindvaridx, Types.DECIMAL);
		} else {
	    	// The value is sent as its toString() text with its own scale. For example, new
	    	// BigDecimal("123.45") binds as "123.45" with scale 2.
	    	setChar(bindvaridx, Types.DECIMAL, bd.scale(), bd.toString());
		}
    }

    /* Set the parameterIndex-th parameter to x. */
    public void setBigDecimal(int bindvaridx, BigDecimal bd) throws SQLException {
        if (bd == null) {
            setNull(bindvaridx, Types.NUMERIC);
        } else {
            setChar(bindvaridx, Types.NUMERIC, bd.scale(), bd.toString());
        }
    }

    /*
     *  Set the parameterIndex-th parameter to x.
     */
    public void setShort(int bindvaridx, short shorty) throws SQLException {
        setIntTyped(bindvaridx, Types.SMALLINT, shorty);
    }

    /*
     * Set the parameterIndex-th parameter to the timestamp ts.
     */
    public void setTimestamp(int bindvaridx, Timestamp ts) throws SQLException {
        checkBindVariableRange(bindvaridx);

		if (ts == null) {
			setNull(bindvaridx, Types.TIMESTAMP);
		} else {
	        // check for immediate or deferred binding
	        if (m_batchModeOn) {
	            allocateBVHelper();
		        m_bvHelper.setValue(bindvaridx, ts);
	        } else {
	            // bind it immediately
	            bindTimestamp(bindvaridx, ts);
	        }
	        updateReadyToExec(bindvaridx);
		}
    }

    /* used only by setTimestamp() */
	protected void bindTimestamp(int bindvaridx, Timestamp ts)
		throws SQLException {

		ODBC.SQLBindParameterTimestamp(m_hdbc, m_hSTMT, bindvaridx,  ts);
    }

    /*
     * Input a SQL date object
     */
    public void setDate(int bindvaridx, java.sql.Date dateval) throws SQLException {
        checkBindVariableRange(bindvaridx);

		if (dateval == null) {
			setNull(bindvaridx, Types.DATE);
		} else {
	        // check for immediate or deferred binding
	        if (m_batchModeOn) {
	            allocateBVHelper();
		        m_bvHelper.setValue(bindvaridx, dateval);
	        } else {
	            // bind it immediately
	            bindDate(bindvaridx, dateval);
	        }
	        updateReadyToExec(bindvaridx);
		}
    }

    /* used only by setDate() */
	protected void bindDate(int bindvaridx, java.sql.Date dateval)
		throws SQLException {

		ODBC.SQLBindParameterDate(m_hdbc, m_hSTMT, bindvaridx,  dateval);
	}

    /*
     * Input a Java boolean data type and store it as an
     * integer with a 1 or 0 value
     */
    public void setBoolean(int bindvaridx, boolean bool) throws SQLException {
        // A boolean binds as the integer 1 or 0 through setInt, not as a separate bit type.
        setInt(bindvaridx, (bool ? 1 : 0));
    }

    /*
     * Input a Java byte data type and store it internally as a
     * SQL_TINYINT
     */
    public void setByte(int bindvaridx, byte bits) throws SQLException {
        setIntTyped(bindvaridx, Types.TINYINT, bits);
    }

    /*
     * putParamData() Write param data for the specified bind variable index
     * for this module.
     */
    protected void putParamData(int bindvaridx)
        throws SQLException, AgOdbcSQLWarning {

    	// Stream data is sent in chunks of at most 8192 bytes. For example, a length of 20000 read
    	// in full chunks goes out as 8192, 8192 and 3616, and inLen counts down 20000, 11808,
    	// 3616, 0.
    	byte[] inputbytes = new byte[8192];
        boolean moreInput = true;
        byte[] bbuf;
        int inLen = 0;
        int bytesread = 0;
        int streamType = 0;

        // Check to make sure the bind variable index is in range
        if (bindvaridx < 1 || bindvaridx > m_numStreamParms) {
	        if (AgOdbcObject.TracingOn())
	       		AgOdbcObject.trace("Invalid bind variable index for putParamData()");
	        // An index outside 1..m_numStreamParms only produces a trace; no data is sent for it.
	        return;
        }

        // Use the input stream identified by bindvaridx
        // to write out the data
        InputStream is = m_streamParms[bindvaridx - 1].getInputStream();
        // and to get the specified length
	    inLen = m_streamParms[bindvaridx - 1].getInputStreamLen();
	    streamType = m_streamParms[bindvaridx - 1].getStreamType();

        while (moreInput) {
            // read data from input stream
            try {
                if (AgOdbcObject.TracingOn())
                	AgOdbcObject.trace("Reading from input stream");
                // The stream was stored by bindStream. It is read only now, during execute(), so
                // the caller must keep it open and unread until then.
                bytesread = is.read(inputbytes);
                if (AgOdbcObject.TracingOn())
                	AgOdbcObject.trace("Bytes read: " + bytesread);
            }
            catch (IOException io) {
            	throw new SQLException(io.getMessage());
            }

            // if the last stream chunk was exactly divisible
            // by 8K and no more stream data follows
            if (bytesread == -1) {
            	// must be EOF, check length
            	if (inLen != 0)
            		throw new SQLException("EOF on InputStream " +
            			"before specified length reachedset");
            	// otherwise we are done (i.e. inLen == 0)
            	return;
            }

            // adjust bytesRead if last input chunk.
            if (bytesread > inLen) {
            	// Bytes read beyond the declared length are discarded and reading stops. For
            	// example, with inLen 100 and a read of 8192, only 100 bytes are sent.
            	bytesread = inLen;
            	moreInput = false;
            }

            int len = bytesread;

            // if it is a unicode stream, munge the bytes
            // and convert to a string
            if( streamType == 2 )
            {
	            // create a StringBuffer object
	            StringBuffer sBuf = new StringBuffer();

	            // store the characters in the string buffer
	            for (int i = 0; i < len; i += 2)
	            {
		            // compute the high and low byte value in 2 int's,
		            // 2 bytes make up one character
		            int hiC = ( (inputbytes[i] & 0xFF) << 8);
		            // Each pair of bytes forms one char, high byte first: 0x00 0x41 becomes 'A'.
		            // An odd final byte is used as a high byte with a zero low byte.
		            int loC = (i+1 < len) ? (inputbytes[i+1] & 0xFF) : 0;

		            // and then add the 2 ints and make a
		            // character out of them.
		            sBuf.append((char) (hiC | loC) );
	            }

	            // read data into a unicode string
	            String str = sBuf.toString();

	            // getBytes() encodes with the platform default charset, so the number of bytes
	            // sent can differ from len. For example, 00 41 00 42 becomes "AB", which is 2
	            // bytes under a single-byte or UTF-8 default. inLen still counts the raw bytes
	            // consumed.
	            bbuf = str.getBytes();
	            // set the data field for the parameter
	            ODBC.SQLPutData(m_hdbc, m_hSTMT, bindvaridx,
	                bbuf, bbuf.length);
            } else {
	            ODBC.SQLPutData(m_hdbc, m_hSTMT, bindvaridx,
	            	inputbytes, len);
            }
            // count down the remaining length
            inLen -= bytesread;

            if (AgOdbcObject.TracingOn())
                AgOdbcObject.trace("" + inLen + " bytes remaining");
            // loop back if not all data is written
            if (inLen == 0)
            	moreInput = false;
        } // end while moreInput
    }

    /*
     * setStream() A common method that is called by all stream methods
     */
    public void setStream(int bindvaridx, InputStream is, int len, int bindvarType, int streamType)
        throws SQLException {

        // The index is checked before the stream is stored, so m_streamParms[bindvaridx-1] below
        // is always in bounds.
        checkBindVariableRange(bindvaridx);

        // check for immediate or deferred binding
        if (m_batchModeOn) {
            allocateBVHelper();
	        m_bvHelper.setValue(bindvaridx, is, len, bindvarType, streamType);
        } else {
            // bind it immediately
            bindStream(bindvaridx, is, len, bindvarType, streamType);
        }
        updateReadyToExec(bindvaridx);
    }

    /* used by setStream(), binds the parameter for data at execution
     * and saves the stream info
     */
    public void bindStream(int bindvaridx, InputStream is, int len, int bindvarType, int streamType)
        throws SQLException {

        // The parameter is bound as data-at-exec with the declared length. The bytes themselves
        // are supplied later by putParamData during execute().
        ODBC.SQLBindParameterAtExec(m_hdbc, m_hSTMT, bindvaridx,
        	bindvarType, len);

        // save the stream info (type too)
        m_streamParms[bindvaridx -1].setInputStream(is, len);
        // putParamData reads this type back. Only type 2 (unicode) is re-encoded; 1 and 3 are sent
        // as raw bytes.
        m_streamParms[bindvaridx -1].setStreamType(streamType);
    }

    public void setAsciiStream(int bindvaridx, java.io.InputStream is, int len)
        throws SQLException {
        // A null stream binds SQL NULL and ignores len.
        if (is == null) {
			setNull(bindvaridx, Types.LONGVARCHAR);
		} else {
        	// ascii stream
        	setStream(bindvaridx, is, len, Types.CHAR, 1);
        }
    }

    public void setUnicodeStream(int bindvaridx, java.io.InputStream is, int len)
        throws SQLException {
        if (is == null) {
			setNull(bindvaridx, Types.LONGVARCHAR);
		} else {
		    // unicode stream
		    setStream(bindvaridx, is, len, Types.CHAR, 2);
		}
    }

    public void setBinaryStream(int bindvaridx, java.io.InputStream is, int len)
        throws SQLException {
        if (is == null) {
			setNull(bindvaridx, Types.LONGVARBINARY);
		} else {
        	// binary stream
        	setStream(bindvaridx, is, len, Types.BINARY, 3);
		}
    }

    public void checkBindVariableRange(int bindvaridx) throws SQLException {
        // Valid indices are 1..m_numStreamParms. A statement with no markers rejects every index.
        if ((bindvaridx > 0) && (bindvaridx <= m_numStreamParms)) return;

        throw new SQLException("Invalid bind parameter number: " + bindvaridx);
    }

    /**
     * The first call leaves the values already bound to the handle as entry 0 and switches to
     * batch mode. Each later call moves m_bvHelper into m_bindVariables. So n calls give n ready
     * flags and n-1 helpers. Values set after the last addBatch remain in m_bvHelper and are
     * dropped by clearBatch.
     */
    public void addBatch() throws SQLException {

        // create the parameter list object the first time
        if (null == m_bindVariables) m_bindVariables = new java.util.ArrayList();

        // create the ready list object the first time
        if (null == m_readyList)
        	m_readyList = new java.util.Vector();

        // save off the local ready to exec status
        m_readyList.add(new Boolean(getReadyToExecStatus()));
        // reset ready to execute flag
        m_readyToExec = false;
		// reset set parmaters array
        if (null != m_setParams) {
	        for (int i=0; i < m_setParams.length; i++) {
	         	m_setParams[i] = false;
	        }
         }

        // if already in batch mode, save the collected parameters in the list
        if (m_batchModeOn) {
        	// A null m_bvHelper makes the next setter allocate a fresh helper for the next entry.
        	m_bindVariables.add(m_bvHelper);
        	m_bvHelper = null;
        }

        // indicate that we are in batch update mode
        m_batchModeOn = true;
    }

    public int[] executeBatch() throws SQLException {
        // if addBatch() was not called, batchModeOn equals
        // false, then this is a noop.  DO NOT call clearBatch() here!
        if( !m_batchModeOn ) return new int[0];

 		// output parameters are not allowed in batch updates
 		if (m_hasOutputParams) {
            // This is thrown before the try block, so clearBatch does not run and the batch stays
            // queued.
            throw new BatchUpdateException(
            	"Callable statements with output parameters set are not allowed in batch updates",
                new int[0]);
 		}

        // get the number of parameter elements
    	int nItem = 0;
    	// The catch block needs i to know how many entries ran.
    	int i = 0; // declare it outside the loop on puropse

        // Entry 0 uses the parameters still bound on the handle, so results has nItem+1 slots. For
        // example, three addBatch calls give nItem 2 and three executions.
        if (null != m_bindVariables) nItem = m_bindVariables.size();

        // the result array for each statement in batch
        int[] results = new int[nItem + 1]; // add 1 for prepared statement

        PvBindVariableHelper bvHelper = null;

        try {
            // loop thru the arraylist and set the parameters
            // with values stored as PvBindVariableHelper objects
            for (; i <= nItem; i++) {
                // for each element retreive and set the parmaeters
                m_readyToExec = ((Boolean) m_readyList.get(i)).booleanValue();
                // The saved flag replaces the live one, so executeUpdate's readiness check uses
                // the state recorded at that entry's addBatch.
                if (!m_readyToExec)
                	throw new SQLException("Some or all parameters have not been set");
                // Entry i (i > 0) uses the helper collected by the (i+1)-th addBatch call.
                if (i > 0) { // skip zero which has the immediate parms
	                bvHelper = (PvBindVariableHelper) m_bindVariables.get(i - 1);
	                bvHelper.preparedBindAll(this);
                }
                // execute the statmenet
                results[i] = executeUpdate();
            }
        } catch (SQLException xx) {
            // at least one statement was not executed; create an array
            // holding the results of the statements executed so far,
            // then create the exception and throw it.
            int[] res = new int[i];
            // Only entries 0..i-1 completed, so the update counts are truncated to i. The failing
            // entry and later ones are absent.
            for (int j=0; j < i; j++) res[j] = results[j];
            BatchUpdateException ex = new BatchUpdateException(xx.toString(), res);
            // The original SQLException stays reachable through getNextException. The finally
            // block still clears the batch.
            ex.setNextException(xx);  // keep the original exception as the next one
            throw ex;
        } finally {
            // clear out the params for the stmt and the params array
            clearBatch();
        }
        return results;
    }


    /**
     * Resets bound parameters, saved entries, ready flags and batch mode together, so the next
     * addBatch starts a new entry 0.
     */
    public void clearBatch() throws SQLException {

        // clear out the current bind params
        clearParameters();

        // clear the saved parameters and ready flags
        if (null != m_bindVariables) m_bindVariables.clear();
        if (null != m_readyList) m_readyList.clear();

        // and its accessories
        m_bvHelper = null;
        m_batchModeOn = false;
    }

    /** check to see if the all parameters are set (ready to exec)
     * the array m_setParams is updated per parameter when setXXX(int,) is called
     * return true if all paraemter set
     */
    private boolean getReadyToExecStatus() {
    	// The flag is recomputed only while false. Once true it stays true until clearParameters
    	// or addBatch resets it. With no parameters m_setParams is null and the result is true.
    	if (!m_readyToExec) {
    		m_readyToExec = true;
			// if all parameter values have been set, set readyToExec flag true
			if (null != m_setParams) {
   				for (int j=0; j < m_numStreamParms; j++)	{
                  	if (!m_setParams[j]) {
                      	// 1 of the param is not set -  not ready
                      	m_readyToExec = false;
                      	break;
                 	}
   				}
    		}
    	}
    	return m_readyToExec;
    }

	/** mark the i-th parameter as set */
    protected final void updateReadyToExec(int i) {
        // Slots are recorded only while not yet ready, and the index is 1-based. Callers must have
        // range-checked i.
        if (!m_readyToExec && (null != m_setParams) )
            m_setParams[i-1] = true; // update m_setParams bit
    }

    protected void allocateBVHelper() {
        if (null == m_bvHelper) m_bvHelper = new PvBindVariableHelper();
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
    	throw new SQLException("Operation not supported");
    }

    public void setRef (int i, Ref x) throws SQLException {
    	throw new SQLException("Operation not supported");
    }

    public void setBlob (int i, Blob x) throws SQLException {
    	throw new SQLException("Operation not supported");
    }

    public void setClob (int i, Clob x) throws SQLException {
    	throw new SQLException("Operation not supported");
    }

    public void setArray (int i, Array x) throws SQLException {
    	throw new SQLException("Operation not supported");
    }

    public ResultSetMetaData getMetaData() throws SQLException {
	    throw new SQLException("Not yet supported");
	}

	/**
	 * The Calendar is not used; the value is bound as in setDate(int, Date). The same applies to
	 * the time and timestamp variants below.
	 */
	public void setDate(int parameterIndex, java.sql.Date x, Calendar cal)
   		throws SQLException {
   		setDate(parameterIndex, x);
   	}

   	public void setTime(int parameterIndex, java.sql.Time x, Calendar cal)
   		throws SQLException {
   		setTime(parameterIndex, x);
   	}

   	public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal)
   		throws SQLException {
   		setTimestamp(parameterIndex, x);
   	}

   	public void setNull(int paramIndex, int sqlType, String typeName)
   		throws SQLException {
   		setNull(paramIndex, sqlType);
   	}

   	public void setURL(int paramIndex, URL x) throws SQLException {
   		throw new SQLException("Not yet supported");
   	}

    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLException("Not yet supported");
    }
}
