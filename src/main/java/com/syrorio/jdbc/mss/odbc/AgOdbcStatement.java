package com.syrorio.jdbc.mss.odbc;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * JDBC Statement over one ODBC statement handle that is taken from the connection. At most one
 * open result set is tracked per statement, and every execute first resets the handle.
 */
public class AgOdbcStatement extends AgOdbcObject implements Statement, com.syrorio.jdbc.jutil.Jdbc4Statement {

   protected AgOdbcConnection m_hDBC;
   protected AgOdbc ODBC;
   protected int m_hdbc;
   /**
    * A value of 0 means no handle. close sets it back to 0, so a second close skips the free.
    */
   protected int m_hSTMT = 0;
   protected SQLWarning m_lastWarning;

   protected ResultSet m_ResultSet;
   /**
    * Set to true once getMoreResults finds nothing further. After that getResultSet returns null.
    * Each execute clears it again.
    */
   protected boolean m_noMoreResults;

   // Cursor Properties
   protected int m_ODBCCursorType = 0;      // SQL_CURSOR_FORWARD_ONLY
   protected int m_ODBCConcurrency = 1;     // SQL_CONCUR_READ_ONLY
   protected int m_ODBCScrollability = 1;   // SQL_SCROLLABLE
   protected int m_ODBCSensitivity = 2;     // SQL_SENSITIVE

   // JDBC Supported Result Set Types
   //    JDBC constants defined in ResultSet
   //    ResultSet.CONCUR_READ_ONLY
   //    ResultSet.TYPE_FORWARD_ONLY
   //    ResultSet.CONCUR_UPDATABLE
   //    ResultSet.TYPE_SCROLL_INSENSITIVE
   //    ResultSet.TYPE_SCROLL_SENSITIVE

   protected int m_JDBCResultSetType = ResultSet.TYPE_FORWARD_ONLY;
   protected int m_JDBCConcurrency = ResultSet.CONCUR_READ_ONLY;

   // Support variables for Batch processing
   protected String m_BatchString = "";
   /**
    * When true, only cursor type and concurrency are sent to the driver. Scrollability and
    * sensitivity are left at the driver's values.
    */
   protected boolean m_useCursorConcurrencyOnly = false;

   /** The SQLs that the application wants to be executed. */
   private ArrayList m_SQLs = null;

	 public AgOdbcStatement(AgOdbcConnection dbConn) throws SQLException {
	   this(dbConn, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	
   }

   /**
    * The handle must be allocated before reset, because reset frees and configures m_hSTMT. The
    * default forward-only, read-only pair skips reset and keeps the driver's defaults.
    */
   public AgOdbcStatement(AgOdbcConnection dbConn, int resultSetType, int resultSetConcurrency) 
        throws SQLException {
	  m_hDBC    = dbConn;
	  ODBC      = dbConn.getODBC();
	  m_hdbc    = dbConn.getHDBC();
    m_hSTMT   = 0;
	  m_lastWarning = null;

    allocate();
    
    if( (resultSetType != ResultSet.TYPE_FORWARD_ONLY)
     || (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) ) {
    
      m_JDBCResultSetType = resultSetType;
      m_JDBCConcurrency   = resultSetConcurrency;

      reset();
    }
	}
	
  protected void allocate() throws SQLException {

    if (TracingOn()) trace("Statement::allocate");

    // The current handle value is passed in, which is 0 on first allocation.
    m_hSTMT = ODBC.SQLAllocStmt(m_hdbc, m_hSTMT);
    
    if( TracingOn() )
      trace("Statement handle:" + m_hSTMT);

  }

	/**
	 * Closes any open result set, discards pending results, then applies the requested cursor
	 * settings. A type or concurrency value that no case handles keeps the previous m_ODBC*
	 * values, and those are still sent to the driver.
	 */
	protected void reset() throws SQLException {
    
    if (TracingOn()) trace("Statement::reset");

    clearWarnings();
    if( m_ResultSet != null)
      clearResults();
    
    // reset ODBC statement (discard pending results)
    //
    ODBC.SQLFreeStmt(m_hdbc,m_hSTMT, 0);
    
    // Establish default associations
    if( (m_JDBCResultSetType == ResultSet.TYPE_FORWARD_ONLY) &&
        (m_JDBCConcurrency   == ResultSet.CONCUR_READ_ONLY ) ) {
      // Restore read-only concurrency, which lockForUpdate may have changed on this handle.
      // Only a changed handle is set, since a prepared handle refuses the attribute.
      // 7 = SQL_ATTR_CONCURRENCY
      if (ODBC.SQLGetStmtAttr(m_hdbc, m_hSTMT, 7) != m_ODBCConcurrency)
        ODBC.SQLSetStmtAttr(m_hdbc,m_hSTMT, 7, 
          m_ODBCConcurrency, 0);
      return;
    }

    // If the program arrives here, the program has made a special
    // request for a result set type or a concurrency model. There are
    // some exceptions to the combinations of values that are valid.
    // Only process the supported combinations.
    //
    m_useCursorConcurrencyOnly = false;
    switch( m_JDBCResultSetType ) {  
    case ResultSet.TYPE_FORWARD_ONLY:
      switch( m_JDBCConcurrency ) {
      case ResultSet.CONCUR_UPDATABLE:
        // Create updatable, forward-only cursor
        m_ODBCCursorType     = 0;
        m_ODBCConcurrency    = 2;
        m_useCursorConcurrencyOnly = true;
        break;
        
      case ResultSet.CONCUR_READ_ONLY:
        // Create read-only, forward scroll cursor
        m_ODBCCursorType     = 0;
        m_ODBCConcurrency    = 1;
        m_useCursorConcurrencyOnly = true;
        break;
      }
      break;
    
    case ResultSet.TYPE_SCROLL_INSENSITIVE:
      switch( m_JDBCConcurrency ) {
      case ResultSet.CONCUR_UPDATABLE:
        // Create updatable, scrollable, static (insensitive) cursor
        m_ODBCCursorType     = 3;
        m_ODBCConcurrency    = 2;
        m_ODBCScrollability  = 1;
        m_ODBCSensitivity    = 1;
        break;
      
      case ResultSet.CONCUR_READ_ONLY:
        // Create read-only, scrollable, static (insensitive) cursor
        m_ODBCCursorType     = 3;
        m_ODBCConcurrency    = 1;
        m_ODBCScrollability  = 1;
        m_ODBCSensitivity    = 1;
        break;
      }
      break;
        
    case ResultSet.TYPE_SCROLL_SENSITIVE:
      switch( m_JDBCConcurrency ) {
      case ResultSet.CONCUR_UPDATABLE:
        // Create updatable, scrollable, dynamic (sensitive) cursor
        m_ODBCCursorType     = 2;
        m_ODBCConcurrency    = 2;
        m_ODBCScrollability  = 1;
        m_ODBCSensitivity    = 2;
        break;

      case ResultSet.CONCUR_READ_ONLY:
        // Create read-only, dynamic cursor
        m_ODBCCursorType     = 2;
        m_ODBCConcurrency    = 1;
        m_useCursorConcurrencyOnly = true;
        break;
      }
      break;
    }

    // 6 = SQL_ATTR_CURSOR_TYPE
    ODBC.SQLSetStmtAttr(m_hdbc,m_hSTMT, 6, 
      m_ODBCCursorType, 0);

    // 7 = SQL_ATTR_CONCURRENCY
    ODBC.SQLSetStmtAttr(m_hdbc,m_hSTMT, 7, 
      m_ODBCConcurrency, 0);

    // Reached only for scroll-insensitive and for updatable scroll-sensitive. The other cases set
    // the flag to true above.
    if (!m_useCursorConcurrencyOnly) {
      // -1 = SQL_ATTR_CURSOR_SCROLLABLE, -2 = SQL_ATTR_CURSOR_SENSITIVITY
      ODBC.SQLSetStmtAttr(m_hdbc,m_hSTMT, -1,
        m_ODBCScrollability, 0);
      ODBC.SQLSetStmtAttr(m_hdbc,m_hSTMT, -2, 
        m_ODBCSensitivity, 0);
    } 

    
		// Explicitly get the cursor type/concurrency back from ODBC
		// This allows the ODBC driver to change cursor type and concurrency
		// because it does not support the requested setting
    m_ODBCCursorType = ODBC.SQLGetStmtAttr(m_hdbc, m_hSTMT, 
      6);
    m_ODBCConcurrency = ODBC.SQLGetStmtAttr(m_hdbc, m_hSTMT,
      7);
    m_ODBCScrollability = ODBC.SQLGetStmtAttr(m_hdbc, m_hSTMT,
      -1);
    m_ODBCSensitivity = ODBC.SQLGetStmtAttr(m_hdbc, m_hSTMT,
      -2);

		// Assign JDBC constants
		switch( m_ODBCConcurrency ) {
		case 1:		// read only
			m_JDBCConcurrency = ResultSet.CONCUR_READ_ONLY;
			break;
		// Any value other than read-only is treated as updatable, including the lock concurrency
		// that lockForUpdate sets.
		default:
			m_JDBCConcurrency = ResultSet.CONCUR_UPDATABLE;
			break;
		}
		
		// The JDBC type is rebuilt from what the driver granted, so getResultSetType reports the
		// real cursor. Keyset and dynamic cursors both map to scroll-sensitive.
		switch( m_ODBCCursorType ) {
		case 0:		// forward only
			m_JDBCResultSetType = ResultSet.TYPE_FORWARD_ONLY;
			break;
		case 1:		// keyset driven
			m_JDBCResultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
			break;
		case 2:		// dynamic
			m_JDBCResultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
			break;
		case 3:		// static
			m_JDBCResultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
			break;
		default:
			throw new SQLException("Unsupported ODBC cursor type specified");
		}

	}

	/**
	 * The result set is closed before the handle is freed. Errors from the free are only logged,
	 * and the handle is zeroed anyway. An exception from clearResults propagates before that
	 * point.
	 */
	public void close() throws SQLException {
    if (TracingOn()) trace("Statement::close");
		clearResults();
    // The count is only decremented while a live handle exists, so a repeated close does not
    // decrement it twice.
    if (DEBUG_ON && m_hDBC.isMSSQLServer && m_hSTMT != 0)
      m_hDBC.decrementStmtCount();
		
		try {
			clearWarnings();				// clear all prior warnings associated with stmt
    
			if( m_hSTMT != 0)				      
        ODBC.SQLFreeStmt(m_hdbc, m_hSTMT, 1);
		}
			catch( SQLException s) {
        if (DEBUG_ON) dp(">>> SQLException closing statement:" + s.toString());
      }
    m_hSTMT = 0;
    
  }

  // Executes the statement directly, passing the SQL as a byte buffer
  // terminated by two zero bytes.
  public ResultSet AG_executeQuery(String sqlstring) throws SQLException {

    if (TracingOn()) trace("Statement::AG_executeQuery (" + sqlstring + ")");

    reset();  // associated reset with any resultset object

    try {
      // Bytes come from the platform default charset. For example, "AB" becomes the four bytes
      // 'A', 'B', 0, 0.
      byte[] theBytes1 = sqlstring.getBytes();
      byte[] theBytes0 = new byte[ theBytes1.length + 2 ];
      System.arraycopy( theBytes1, 0, theBytes0, 0, theBytes1.length );
      theBytes0[ theBytes1.length ] = 0;
      theBytes0[ theBytes1.length + 1 ] = 0;
      ODBC.AG_SQLExecDirect( m_hdbc, m_hSTMT, theBytes0 );

    } catch (SQLWarning sw) {
      setWarning(sw);
    }

    // Re-enables getResultSet and getMoreResults for the new execution.
    m_noMoreResults = false;

    // only return a result set object if there are results
    if( getColumnCount() <= 0) {
      // The statement has already run at this point, so its side effects remain even though this
      // throws.
      throw new SQLException("Statement::AG_executeQuery No ResultSet was produced");
    }

    // Passing false skips a second column check, since it was just done above.
    ResultSet rs = getResultSet(false);

    return rs;
  }
  
   /**
    * Returns true only when the current result has columns. Any warning is kept in m_lastWarning,
    * not thrown.
    */
   public boolean execute(String sqlstring) throws SQLException {

		boolean fResultsExist = false;

    if (TracingOn()) trace("Statement::execute (" + sqlstring + ")");

    reset();  // associated reset with any resultset object

    // Must follow reset, so that the lock concurrency overrides whatever reset configured.
    // m_JDBCConcurrency is not updated to match.
    lockForUpdate(sqlstring);
    try {
      ODBC.SQLExecDirect(m_hdbc, m_hSTMT, sqlstring);

    } catch (SQLWarning sw) {
      setWarning(sw);
    }

    m_noMoreResults = false;

    // only return a result set object if there are results
    if( getColumnCount() > 0) {
      fResultsExist = true;
    } else {
      fResultsExist = false;
    }

		return fResultsExist;
	}
	
	/**
	 * Returns the driver row count for the last execution. A statement that still produced columns
	 * only prints the column count.
	 */
	public int executeUpdate(String sqlstring) throws SQLException {
    int update_rows;    
    boolean result;

    if (TracingOn()) trace("Statement::executeUpdate (" + sqlstring + ")");

    // Only a leading "SELECT", in any case, is rejected. Leading whitespace or a comment lets a
    // query through.
    if( sqlstring.toUpperCase().startsWith("SELECT") ) {
     throw new SQLException("A query is passed to executeUpdate");
    }

    result = execute(sqlstring);
    if( result) {
      // A ResultSet was returned
		System.out.println("Execute Direct column_count:" + getColumnCount());
      
    } 
    update_rows = getUpdateCount();
		return update_rows;
    
  }
  
  protected int getRowCount() throws SQLException {
		return ODBC.SQLRowCount(m_hdbc, m_hSTMT);
	}
	protected int getColumnCount() throws SQLException {
		return ODBC.SQLNumResultCols(m_hdbc, m_hSTMT);
	}
  
	/**
	 * The field is nulled only after close succeeds. If close throws, the field stays set.
	 */
	protected void clearResults() throws SQLException
	{
    if (m_ResultSet != null){
      m_ResultSet.close();
      m_ResultSet = null;
		}
	}
	
  public ResultSet executeQuery(String sqlstring) throws SQLException {

    if (TracingOn()) trace("Statement::executeQuery (" + sqlstring + ")");

    if( execute(sqlstring) == false) {
      throw new SQLException("Statement::executeQuery "+
                             "No ResultSet was produced");
    }
    // m_JDBCResultSetType holds the type the driver granted, so a cursor downgraded to
    // forward-only skips beforeFirst.
    ResultSet rs = (AgOdbcResultSet)getResultSet(false);
    // Position before the first row, only for scrollable cursors
    if( (m_JDBCResultSetType != ResultSet.TYPE_FORWARD_ONLY) &&
        (rs != null) )
      rs.beforeFirst();
      
		return rs;
	}
	
  public int getMaxRows() throws SQLException {
		
    if (TracingOn()) trace("Statement::getMaxRows");

		return getStmtOption(1);	// SQL_MAX_ROWS
	}
	
  /**
   * Zero passes through to the driver unchanged; only negative values are rejected.
   */
  public void setMaxRows(int max) throws SQLException {

    if (TracingOn()) trace("Statement::setMaxRows (" + max + ")");

		if( max < 0)
			throw new SQLException("Invalid maximum rows size");

		ODBC.SQLSetStmtOption(m_hdbc, m_hSTMT, 1, max);
	}
	
  public void setCursorName(String cursorname) throws SQLException {

    if (TracingOn()) trace("Statement::setCursorName "+cursorname+")");

		ODBC.SQLSetCursorName(m_hdbc, m_hSTMT, cursorname);
	}
	
	/**
	 * Replaces any earlier warning rather than chaining it. A null value clears it.
	 */
	public void setWarning(SQLWarning sw) throws SQLException {
		m_lastWarning = sw;
	}

  public int getMaxFieldSize() throws SQLException {
		
    if (TracingOn()) trace("Statement::getMaxFieldSize");

		return getStmtOption(3);	// SQL_MAX_LENGTH
	}
	
  public void setMaxFieldSize(int max) throws SQLException {

    if (TracingOn()) trace("Statement::setMaxFieldSize (" + max + ")");

		if( max < 0)
			throw new SQLException("Invalid maximum field size");

		ODBC.SQLSetStmtOption(m_hdbc, m_hSTMT, 3, max);
	}
	
	/**
	 * Even this read clears the current warning.
	 */
	protected int getStmtOption(int option) throws SQLException {
		clearWarnings();
		return ODBC.SQLGetStmtOption(m_hdbc, m_hSTMT, option);
	}
	
  public int getQueryTimeout() throws SQLException {
		
    if (TracingOn()) trace("Statement::getQueryTimeout");

		return getStmtOption(0);	// SQL_QUERY_TIMEOUT
	}
	
	public void setQueryTimeout(int time_value) throws SQLException {

    if (TracingOn()) trace("Statement::setQueryTimeout (" + time_value + ")");

		if( time_value < 0)
			throw new SQLException("Invalid query time out");

		ODBC.SQLSetStmtOption(m_hdbc, m_hSTMT, 0, time_value);
	}

  /**
   * Only one result set may be open per statement. A second request before it is closed throws.
   * With rs_new false the caller must already know that columns exist.
   */
  public ResultSet getResultSet (boolean rs_new) throws SQLException {

    if( m_noMoreResults == true)
			return null;
    if (m_ResultSet != null) {
      throw new SQLException("Invalid state for getResultSet");
    }
		
    AgOdbcResultSet rs = null;
    
    if (rs_new) {
      if ( getColumnCount() <= 0) {
		    clearResults();
        return null;
      }
    }
    
		rs = new AgOdbcResultSet();
		// The result set gets this statement as its owner. clearResults and reset close it.
		rs.initialize(ODBC, m_hdbc, m_hSTMT, true, this);
		m_ResultSet = rs;
    
    return rs;
  }
  
  /**
   * Calling this twice without closing the first result set throws, because m_ResultSet is still
   * held.
   */
  public ResultSet getResultSet () throws SQLException {
		
    if (TracingOn()) trace("Statement::getResultSet");

    return getResultSet(true);
	}
	
	public void clearWarnings() throws SQLException {
		m_lastWarning = null;
	}
	
	public void cancel() throws SQLException {

    if (TracingOn()) trace("Statement::cancel");

		clearWarnings();				// clear warnings associated with the stmt
		
		try {
			ODBC.SQLCancel(m_hdbc, m_hSTMT);
		} catch (SQLWarning sw) {
			setWarning(sw);
		}
	}
	
  public SQLWarning getWarnings() throws SQLException {
    if (TracingOn()) trace("Statement::getWarnings");
    return m_lastWarning;
  }

  /**
   * Closes the handle if the application did not, ignoring any SQLException.
   */
  protected void finalize() {
    if (TracingOn()) trace("Statement::finalize " + this);
    try {
		  close();
    } catch (SQLException S) {}
  }

	/**
	 * Matching is case-insensitive but requires a space before FOR. Text starting with "FOR
	 * UPDATE", or with a tab or newline before it, is not matched.
	 */
	protected boolean lockForUpdate(String sqlstring) throws SQLException {
		if (sqlstring.toUpperCase().indexOf(" FOR UPDATE") > -1) {
      if (TracingOn()) trace("Set LOCK-MODE for update");
			try {
				// 7 = SQL_CONCURRENCY, 2 = SQL_CONCUR_LOCK
				ODBC.SQLSetStmtOption(m_hdbc, m_hSTMT, 7, 2);
			} catch (SQLWarning sw) {
				setWarning(sw);
			}
			return true;
		}
		return false;
	}
	
	// Use to control processing where the driver scans statements for the escape
	// sequence. If true then an escape scan for the SQL will be performed.
	
	
	public void setEscapeProcessing(boolean option) throws SQLException {
		
     if (TracingOn()) trace("Statement::setEscapeProcessing (" + option + ")");

		int escapeOption = 0;		// scan for escapes
		
		if( !option)
			escapeOption = 1;		// no escape scan
		
		ODBC.SQLSetStmtOption(m_hdbc, m_hSTMT, 2, escapeOption);	// SQL_NOSCAN
	}
	
	/**
	 * Default precision for an ODBC SQL type code, for example INTEGER gives 10 and DOUBLE gives
	 * 15. A value of -1 means no fixed precision: binary, char and unknown codes.
	 */
	protected int getPrecision(int coltype) {
		int result;
		
		switch( coltype) {
		case -7:				// BIT
			result = 1;
			break;
		case -6:				// TINYINT
			result = 3;
			break;
		case -3:				// VARBINARY
		case -2:				// BINARY
			result = -1;
			break;
		case 1:					// CHAR
			result = -1;
			break;
		case 2:					// NUMERIC
		case 3:					// DECIMAL
			result = 10;
			break;
		case 4:					// INTEGER
			result = 10;
			break;
		case 5:					// SMALLINT
			result = 5;
			break;
		case 6:					// FLOAT
		case 8:					// DOUBLE
			result = 15;
			break;
		case 7:					// REAL
			result = 7;
			break;
		case 9:					// DATE
			result = 10;
			break;
		case 10:				// TIME
			result = 8;
			break;
		default:
			result = -1;
			break;
		}
		return result;
	}

  public boolean getMoreResults() throws SQLException {
    
		SQLWarning sw = null;
		boolean moreresults = false;
    
    if (TracingOn()) trace("Statement::getMoreResults");

    clearWarnings();
    // The open result set is closed before the driver advances, since advancing discards it.
    clearResults();
    
    try {
      moreresults = ODBC.SQLMoreResults(m_hdbc, m_hSTMT);
    } catch (SQLWarning sw_New) {
			sw = sw_New;
    }
    
    // A further result without columns, which is an update count, reports false but leaves
    // m_noMoreResults unset. getUpdateCount can then still read it.
    if (moreresults == true) {
			// there may be more results but no result set
      if ( getColumnCount() == 0)
        moreresults = false;
    } else
			// cause the statement code to stop issuing
			// the SQLMoreResults    
      m_noMoreResults = true;
    // Stored after the column check. A null value clears any older warning.
    setWarning(sw);
    return moreresults;
  }

  public int getUpdateCount() throws SQLException {

		int ucount = -1;

    if (TracingOn()) trace("Statement::getUpdateCount");

		// While results remain, this always returns the driver row count. After the results are
		// exhausted it returns -1.
		if( !m_noMoreResults )
      ucount = getRowCount();
    
    return ucount;
  }

  //------------------------- JDBC 2.0 -----------------------------------

  /**
   * Add a SQL command to the current batch of commmands for the statement.
   * This method is optional.
   *
   * @param sql typically this is a static SQL INSERT or UPDATE statement
   * @exception SQLException if a database access error occurs, or the
   * driver does not support batch statements
   */
  public void addBatch(String sql) throws SQLException {
		// The list is created on first use. Entries are kept in insertion order.
		if (TracingOn()) trace("Statement::addBatch");
		if (null == m_SQLs) {
		  m_SQLs = new ArrayList();
		}
		m_SQLs.add(sql);
  }

  /**
   * Make the set of commands in the current batch empty.
   * This method is optional.
   *
   * @exception SQLException if a database access error occurs, or the
   * driver does not support batch statements
   */
  public void clearBatch() throws SQLException {
		if (null != m_SQLs) {
		  m_SQLs.clear();
		}
  }

  /**
   * Submit a batch of commands to the database for execution.
   * This method is optional.
   *
   * @return an array of update counts containing one element for each
   * command in the batch.  The array is ordered according
   * to the order in which commands were inserted into the batch
   * @exception SQLException if a database access error occurs, or the
   * driver does not support batch statements
   */
  public int[] executeBatch() throws SQLException, BatchUpdateException {
		// With no batch, or an empty one, nothing runs and an empty array is returned.
		if (null == m_SQLs || m_SQLs.size() == 0) {
		  return new int[0];
		}
		int size = m_SQLs.size();
		int[] result = new int[size];
		
		//If one of the stmts fails, we throw out the exception immediately.
		try {	
		  for (int i = 0; i < size; i++) {
		    try {
		      // Each entry goes through executeUpdate, so a SELECT in the batch fails.
		      result[i] = executeUpdate((String)m_SQLs.get(i));
		    } catch (SQLException xx) {
		       //We set this array of int to be the size of the already executed statements.
			int[] res = new int[i];
			// Only counts for commands before the failing one are reported. For example, a failure
			// at index 2 yields two counts.
			for (int j = 0; j < i; j++) {
			  res[j] = result[j];
			}
			// The original exception is chained, so its details are not lost.
			BatchUpdateException ex = new BatchUpdateException(xx.toString(), res);
		        ex.setNextException(xx);
		      throw ex;
		    }
		  }
		} finally {
		  // The batch is emptied on success and on failure alike. A failed batch must be added
		  // again to retry it.
		  clearBatch();
		}
		return result;
  }

  /**
   * JDBC 2.0
   * <p>
   * Return the connection that produced the Statement.
   *
   * @return the Connection object 
   * @exception SQLException if a database-access error occurs.
   */
  public Connection getConnection() throws SQLException {
    return m_hDBC;
  }


  /**
   * JDBC 2.0
   *
   * Set the fetch direction. Not supported.
   *
   * @param direction the fetch direction
   * @exception SQLException always.
   */
  public void setFetchDirection(int direction) throws SQLException {
     // Always throws; getFetchDirection reports forward.
     throw new SQLException("Operation not supported");
  }

  /**
   * JDBC 2.0
   *
   * Determine the fetch direction.
   *
   * @return the default fetch direction for result sets 
   * generated from this <code>Statement</code> object.
   * @exception SQLException if a database-access error occurs.
   */
  public int getFetchDirection() throws SQLException {
   return ResultSet.FETCH_FORWARD;
  }

  /**
   * JDBC 2.0
   *
   * Set the fetch size. Not supported.
   *
   * @param rows the number of rows to fetch
   * @exception SQLException always.
   */
  public void setFetchSize(int rows) throws SQLException {
    // Always throws; getFetchSize reports 1.
    throw new SQLException("Operation not supported");
  }

  /**
   * JDBC 2.0
   *
   * Determine the fetch size.
   *
   * @return the default fetch size for result sets generated
   *          from this <code>Statement</code> object.
   * @exception SQLException if a database-access error occurs.
   */
  public int getFetchSize() throws SQLException {
    return 1;  // Fetch 1 row
  }

  /**
   * JDBC 2.0
   *
   * Determine the result-set type.
   *
   * @return the <code>ResultSet</code> type produced 
   * by the <code>ResultSet</code> objects
   * <code>getResultSet</code> method.
   * @exception SQLException if a database-access error occurs.
   */
  public int getResultSetType() throws SQLException {
      return m_JDBCResultSetType;
  }

  /**
   * JDBC 2.0
   * <p>
   * Determine the result-set concurrency.
   *
   * @return the result-set concurrency produced by the
   * <code>ResultSet</code> objects <code>getResultSet</code> method.
   * @exception SQLException if a database-access error occurs. 
   */
  public int getResultSetConcurrency() throws SQLException {
	  return m_JDBCConcurrency;
  }

	// Not supported methods
	public boolean getMoreResults(int current) throws SQLException {throw new SQLException("Operation not supported");};
	public ResultSet getGeneratedKeys() throws SQLException {throw new SQLException("Operation not supported");};
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLException("Operation not supported");};
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {throw new SQLException("Operation not supported");};
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {throw new SQLException("Operation not supported");};
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLException("Operation not supported");};
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {throw new SQLException("Operation not supported");};
	public boolean execute(String sql, String[] columnNames) throws SQLException {throw new SQLException("Operation not supported");};

	public int getResultSetHoldability() {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	};

}
