package com.syrorio.jdbc.oracle8;

import com.syrorio.jdbc.jutil.JdbcParser;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;

/**
 * This class implements the JDBC 2.0 Statement inteface. 
 */
public class Statement implements java.sql.Statement, com.syrorio.jdbc.jutil.Jdbc4Statement 
{
// PROTECTED MEMBER VARIABLES /////////////////////////////////////////////////
    protected   Connection       m_conn;
    protected   OraConnection    m_oraconn;
    protected   OraCursor        m_oracursor;
    protected   int              m_fetchsize;
    protected   int              m_updatecnt;
    protected   boolean          m_closed;
    protected   ResultSet        m_resultset;
    protected   boolean          m_bMetaStatement;
	/**
	 * Holds the SQL strings queued by addBatch. It is created on first use, and clearBatch empties
	 * it.
	 */
	private     ArrayList        m_SQLs = null;
    /**
     * While this is set, executeQuery, execute and the public executeUpdate refuse to run. Only
     * executeBatch bypasses the check.
     */
    protected   boolean          m_batchModeOn = false;
    public static final String   STR_SEARCH_STRING_ESCAPE      = "//";
	private static final String  STR_LOWER_CALL                = "call ";
    private static final String  STR_BEGIN                     = "BEGIN ";
    private static final String  STR_END                       = " END";
    private static final String  STR_SEMICOLON                 = ";";

// PRIVATE MEMBER VARIABLES ///////////////////////////////////////////////////
    private     boolean          m_processEscape = true;   
    private     int              m_timeout = 0;
    private     int              m_maxRows = 0;
    private     int              m_maxFieldSize = 0;
    private     SQLWarning       m_sqlWarning = null;
    /**
     * This exception is created only in debug mode. It records the stack at construction so
     * printOrigin can show where an unclosed statement came from.
     */
    private     Exception        m_origin = null;

// PUBLIC METHODS /////////////////////////////////////////////////////////////
    /**
     * Constructor.
     *
     * @param connIn
     * @param oraconnIn
     * @param fetchsizeIn
     */
    public Statement(Connection connIn,OraConnection oraconnIn,int fetchsizeIn)
    {
        m_conn = connIn;
        m_oraconn = oraconnIn;
        m_fetchsize = fetchsizeIn;
        if(Driver.m_debug)
            m_origin = new Exception(new StringBuffer().append("com.syrorio.jdbc.oracle8.Statement: statement was not explicitly closed, ").append(toString()).toString());;
    }

    /**
     * This methods prints the stashed away stack trace (it should be the place where the statement was created).
     *
     */
    void printOrigin()
    {
        if(Driver.m_debug)
            if(null != m_origin)
               m_origin.printStackTrace();
    }
 
    /**
     * Stops a long running query.
     *
     * @exception SQLException (read-only)
     */
    public void cancel() throws SQLException
    {
        checkStatement();
        // The cursor's methods return true on failure, so a false result means the cancel
        // succeeded. The stored exception is thrown only after the lock is released.
        synchronized(m_oraconn.getConnectionLockObject())
        {
	        if(!m_oraconn.cancel())
                return;
        }
        throw m_oraconn.getException();
    }

    /**
     * Closes the statement.
     *
     * @exception SQLException (read-only)
     */
    public void close() throws SQLException
    {
        // Closing twice does nothing. The first call detaches the statement from its connection
        // and frees the cursor.
        if(m_closed)
        {
            return;
        }
        m_conn.removeStmt(this);

        closeCursor(true);

        m_closed = true;
    }

    /**
     * Internal parse method. Takes care of escape clause 
     * processing or callable statement processing
     * @param stmt String parameter is the SQL statement being parsed
     * @exception SQLException if an error occurs at the JDBC layer
     */ 
    private void internalParse(String stmt) throws SQLException
    {
        // specifies if the string passed is callable statement (true) or not (false)
		boolean escapeproc = false;

        checkStatement();
        checkArg(stmt);

        // strip jdbc escape codes if present
        if(stmt.indexOf('{') != -1)
        {
            if(getEscapeProcessing() == false)
                throw new SQLException(new StringBuffer().append(Oracle8Rsrc.getString(49)).
                                                          append(", ").append(stmt).
                                                          append(" ").append(Oracle8Rsrc.getString(50)).toString());

			// A "call " found anywhere in the lowercased text marks a possible procedure call. If
			// stripping the JDBC wrapper yields null, the text goes through as an ordinary
			// statement.
			if(stmt.toLowerCase().indexOf(STR_LOWER_CALL) >= 0)
			{
                // is a callable statement
                escapeproc = true;
                // extract the PL/SQL statement
                JdbcParser jp1 = new JdbcParser(stmt);
                String temp = jp1.stripJdbcPackaging();
                if(temp == null)
                    escapeproc = false;// not a callable statement... parse
                else
                    stmt = temp;
            }

            JdbcParser jp = new JdbcParser(stmt);
            stmt = jp.getPrepareStmt(); 

            // A call is sent as an anonymous block, so a stripped "p(?)" becomes "BEGIN p(?)
            // END;".
            if(escapeproc)
                stmt = new StringBuffer().append(STR_BEGIN).append(stmt).append(STR_END).append(STR_SEMICOLON).toString();
        } // if { in stmt

        // close the resultset JIC
        if (null != m_resultset) 
        {
            try 
            {
                m_resultset.close();
            } catch (SQLException y) {}
            m_resultset = null;
        }
        m_updatecnt = 0;

        // now parse
        if(null != m_oracursor) 
            closeCursor(false);
        else 
            m_oracursor = new OraCursor(m_oraconn, m_fetchsize, 0);

        // The cursor methods return true on error. The exception is read before closeCursor(true)
        // drops the cursor.
        boolean bReturn = m_oracursor.parse(stmt);
        if(bReturn)
        {
            // There was an error... so close the cursor and throw the error
            SQLException x = m_oracursor.getException();
            closeCursor(true);
            throw x;
        }
    }

    /**
     * Executes an update statement. This method delegates to the private overloaded
     * executeUpdate method below with the checkBatch parameter set to true. This
     * parameter determines if the batchMode should be checked before executing the statement
     * @param update String that contains the SQL update statement
     * @returns The number of rows updated
     * @exception SQLException if an error occurs at the JDBC layer
     */
    public int executeUpdate(String update) throws SQLException
    {
        return executeUpdate(update, true);
    }

    /**
     * Executes an update statement. If checkBatch is true, checkBatchMode is called
     * first, which throws an exception if the driver is in batchMode. The method then
     * proceeds to parse and exec the SQL String passed.
     * @param update String that contains the SQL update statement
     * @param checkBatch checkBatchMode() is called if checkBatch is true
     * @returns The number of rows updated
     * @exception SQLException if an error occurs at the JDBC layer
     */
    private int executeUpdate(String update, boolean checkBatch) throws SQLException
    {
        // executeBatch passes false here because batch mode is still on while it runs the queued
        // statements.
        if (checkBatch)
            checkBatchMode();

        internalParse(update);
        return internalExecUpdate();
    }

    /**
     * Executes an update statement.
     *
     * @exception SQLException (read-only)
     */
    private int internalExecUpdate() throws SQLException
    {
        boolean bReturn = m_oracursor.exec();

        if(bReturn)
        {
            // There was an error... so close the cursor and throw the error
            SQLException x = m_oracursor.getException();
            closeCursor(true);
            throw x;
        }
        m_updatecnt = m_oracursor.m_rowcount;
        m_resultset = null;
        m_closed = false;

        return m_updatecnt;
    }

    /**
     * Executes a select statement. Checks to see if the application 
     * is in the middle of addBatch() calls.
     *
     * @exception SQLException (read-only)
     */
    public java.sql.ResultSet executeQuery(String query) throws SQLException
    {
        checkBatchMode();

        internalParse(query);
        return internalExecQuery();
    }

    /**
     * Executes a select statement.
     *
     * @exception SQLException (read-only)
     */
    private java.sql.ResultSet internalExecQuery() throws SQLException
    {
        boolean bCanCombineExecFetch = true;

        // describe the SQL statement
        boolean  bReturn = m_oracursor.describe();
        if(bReturn)
        {
           // There was an error... so close the cursor and throw the error
           SQLException x = m_oracursor.getException();
           closeCursor(true);
           throw x;
        }
        // With BLOB columns the fetch size is forced to 1 and execute and fetch run as separate
        // steps. The statement keeps this fetch size for later queries.
        if (m_oracursor.blobColumnPresent()) {
            // Execute and fetch are not combined if there are BLOB columns.  If no BLOB columns present
            // take the fast path through.
            m_fetchsize = 1;
            m_oracursor.m_fetchsize = 1;
            bCanCombineExecFetch = false;
        }
        // bind the select columns
        bReturn = m_oracursor.bindSelectColumns();
        if(bReturn)
        {
            // There was an error... so close the cursor and throw the error
            SQLException x = m_oracursor.getException();
            closeCursor(true);
            throw x;
        }
    
        if (bCanCombineExecFetch) {
            bReturn = m_oracursor.execFetch();
        } else {
            bReturn = m_oracursor.exec();
            if (!bReturn)
                bReturn = m_oracursor.fetchNext();
        }
        // Return codes 1403 and 100 are treated as end of data, not as errors, so a query that
        // returns no more rows still yields a result set.
        if(bReturn && m_oracursor.m_crc != 1403 && m_oracursor.m_crc != 100)
        {
           // There was an error... so close the cursor and throw the error
           SQLException x = m_oracursor.getException();
           closeCursor(true);
           throw x;
        }

        // now set up the resultset
        m_resultset = new ResultSet(m_oraconn, this,m_oracursor, m_fetchsize);
        // At end of data the result set is marked finished. Its fetch size becomes the number of
        // rows actually fetched, and the update count becomes -1.
        if(m_oracursor.m_crc == 1403 || m_oracursor.m_crc == 100)
        {
            m_resultset.m_eof = true;
            m_resultset.m_fetchsize = m_oracursor.m_rowcount;
            m_updatecnt = -1;
        }
        m_closed = false;
        return m_resultset;
    }

    /**
     * Executes a statement.
     *
     * @exception SQLException (read-only)
     */
    public boolean execute(String stmt) throws SQLException
    {
        checkBatchMode();

        internalParse(stmt);
        int statementType = m_oracursor.getParsedStatementType();
        // The code treats parsed type 1 as a query and runs every other type as an update.
        if (1 == statementType)
        {
            java.sql.ResultSet rs = internalExecQuery();
            if (rs == null)
                return false;
            else
                return true;
        } else {
            internalExecUpdate();
        }
        return false;
    }

    /**
     * Closes the statement in the finalizer if it was not explicitly closed.
     */
    public void finalize()
    {
        try
        {
           // Any Throwable, including one from close(), is swallowed so finalization never fails.
           super.finalize();
           if(m_closed)
               return;
           close();
        } catch(Throwable x) {}
    }

    /**
     * This method checks to see if the statement has been closed 
     * before continuing.
     *
     * @exception SQLException (read-only)
     */
    public boolean getMoreResults() throws SQLException
    {
        checkStatement();

        // close the resultset JIC
        if(m_resultset != null) 
        {
            m_resultset.close();
            m_resultset = null;
        }

        m_updatecnt = -1;
        return false;
    }
   
    /**
     * Returns a resultset for the statement.
     *
     * @exception SQLException (read-only)
     */
    public java.sql.ResultSet getResultSet() throws SQLException
    {
        return m_resultset;
    }

    /**
     * For update commands, returns the row count  from the Cursor object.
     *
     * @exception SQLException (read-only)
     */
    public int getUpdateCount() throws SQLException
    {
        return m_updatecnt;
    }

    /**
     * Reset the sqlWarning variable to null.
     *
     * @exception SQLException (read-only as soon as warning is set)
     */
    public void clearWarnings() throws SQLException
    {
        m_sqlWarning = null;
    }

    /**
     * Returns sqlWarning variable to driver.
     *
     * @exception SQLException (read-only)
     */
    public SQLWarning getWarnings() throws SQLException
    {
        return m_sqlWarning;
    }

    /**
     * Get the max field size for this statement.
     *
     * @exception SQLException (read-only)
     */
    public int getMaxFieldSize() throws SQLException
    {
        return m_maxFieldSize;
    }

    /**
     * Returns max rows from this statement.
     *
     * @exception SQLException (read-only)
     */
    public int getMaxRows() throws SQLException
    {
        return m_maxRows;
    }

    /** 
     * Returns the query timeout for the statement, which is always 0.
     *
     * @exception SQLException (read-only)
     */
    public int getQueryTimeout() throws SQLException
    {
        return 0;
    }

    /**
     * Sets max field size for this statement.
     * @param maxFieldSize
     * @exception SQLException (read-only)
     */
    public void setMaxFieldSize(int maxFieldSize) throws SQLException
    {
        if(maxFieldSize >= 0)
        {
            m_maxFieldSize = maxFieldSize;
            return;
        }
        throw new SQLException(Oracle8Rsrc.getString(0));
    }

    /**
     * Sets maximum number of rows to be returned for this statement.
     * @param maxRows The max number of rows to be retured
     *
     * @exception SQLException (read-only)
     */
    public void setMaxRows(int maxRows) throws SQLException 
    {
        if (maxRows < 0) {
            // Zero is allowed. Only negative values are rejected.
            String err = Oracle8Rsrc.getIC().buildMessage(51, "maxRows", "setMaxRows");
            throw new SQLException(err);
        }
        m_maxRows = maxRows; 
    }

    /**
     * JDBC 2.0
     *
     * Named cursors are not supported; always throws a SQLException.
     * 
     * @param name of cursor
     */
    public void setCursorName(String name) throws SQLException
    {
        throw new SQLException(Oracle8Rsrc.getString(14));
    }

    /** 
     * JDBC 2.0
     *
     * If escape scanning is on (the default), the driver will do escape 
     * substitution before sending the SQL to the database.
     *
     * @param boolean: true to enable; false to disable
     */
    public void setEscapeProcessing(boolean bEscape) throws SQLException
    {
        m_processEscape = bEscape;
    }

    /**
     * Sets the number of seconds the driver will wait for a Statement object 
     * to execute
     * @param timeout
     *
     * @exception SQLException (read-only)
     */
    public void setQueryTimeout(int timeout) throws SQLException
    {
        if(timeout >= 0)
        {
            m_timeout = timeout;
            return;
        }
        throw new SQLException(Oracle8Rsrc.getString(1));
    }

// HELPER METHODS ////////////////////////////////////////////////////////////
    /**
     * Check if the argument is null. If it is null, throw a 
     * SQLException
     * @param arg String parameter to be checked for null
     * @exception SQLException if arg is null
     */
    protected final void checkArg(String arg) throws SQLException
    {
        if(arg != null)
            return;
        throw new SQLException(Oracle8Rsrc.getString(3));
    }

    /*
     * Check if there is a batch or SQLs to be executed. If yes,
     * throw a SQLException
     * @exception SQLException 
     */
    protected final void checkBatchMode() throws SQLException
    {
        if (m_batchModeOn)
            throw new SQLException(Oracle8Rsrc.getString(47));
    }

    /**
     * Throws a SQLException if the statement has been closed.
     * @exception SQLException is thrown if statement is closed
     */
    protected final void checkStatement() throws SQLException
    {
        if(m_closed)
            throw new SQLException(Oracle8Rsrc.getString(5));
    }

    /**
     * Closes the resultset and, if requested, the cursor.
     *
     * @param bFinalize true to also close and release the cursor
     */
    protected final void closeCursor(boolean bFinalize)
    {
        // The result set is always closed before the cursor. With bFinalize false the cursor stays
        // open so internalParse can reuse it.
        if(null == m_oracursor)
            return;

        // close resultset before closing the cursor
        if(null != m_resultset)
        {
           try {m_resultset.close();} catch(SQLException x) {}
           m_resultset = null;
        }
     
        if(m_oracursor != null)
        {
            if(bFinalize)
            {
                m_oracursor.close();
                m_oracursor = null;
            }
        }
    }

    /**
     * This method will throw a SQLException telling the application
     * that the operation is not implemented.
     * @exception SQLException is always thrown
     */
    private void throwNotImplemented() throws SQLException
    {
        throw new SQLException(Oracle8Rsrc.getString(17));
    }

// JDBC 2.0 /////////////////////////////////////////////////////////////////
    /**
     * Throws an exception if the direction is not FETCH_FORWARD.
     * @param direction
     */
    public void setFetchDirection(int direction) throws SQLException
    { 
        if(direction == java.sql.ResultSet.FETCH_FORWARD) return;
        throwNotImplemented();
    }

    /**
     * Gets the FETCH_DIRECTION for this statement. Value is always
     * FETCH_FORWARD
     * @returns fetch direction
     */
    public int getFetchDirection() throws SQLException 
    {
        return java.sql.ResultSet.FETCH_FORWARD; 
    }

    /**
     * Sets fetch size for this statement
     * @param rows is the fetch size
     *
     * @exception SQLException is rows is negative
     */
    public void setFetchSize(int rows) throws SQLException 
    {
        if(rows >= 0)
        {
            m_fetchsize = rows;
            return;
        }
        throw new SQLException(Oracle8Rsrc.getString(2));
    }

    /**
     * Returns the fetch size for this statement.
     *
     * @returns fetch size
     * @exception SQLException (read-only)
     */
    public int getFetchSize() throws SQLException 
    {
        return m_fetchsize;
    }

    /**
     * Returns the result set concurrency for this statement
     * @return CONCUR_READ_ONLY if resultSet is null and
     * the concurrency of resultSet if resultSet is not null
     * @exception SQLException (read-only)
     */
    public int getResultSetConcurrency() throws SQLException 
    {
        if (null != m_resultset) 
            return m_resultset.getConcurrency();
        else
            return java.sql.ResultSet.CONCUR_READ_ONLY; 
    }

    /**
     * Returns the result set type for this statement
     * @return TYPE_FORWARD_ONLY if resultSet is null and
     * the type of resultSet if resultSet is not null
     * @exception SQLException (read-only)
     */
    public int getResultSetType() throws SQLException 
    {
        if (null != m_resultset) 
            return m_resultset.getType();
        else
            return java.sql.ResultSet.TYPE_FORWARD_ONLY; 
    }

    /**
     * Add a SQL String to the array list of this batch
     * and also turns on batch mode for this session to
     * throw an SQL exception when trying to execute any 
     * queries.
     */
    public void addBatch(String sql) throws SQLException 
    {
        if(null == m_SQLs)
            m_SQLs = new ArrayList();
        m_batchModeOn = true;
        m_SQLs.add(sql);
    }

    /**
     * Clears the array list and assigns the batchModeOn flag
     * to false.
     */
    public void clearBatch() throws SQLException 
    {
        if(null != m_SQLs)
            m_SQLs.clear();
        m_batchModeOn = false;
    }

    /**
     * Executes the statement by looping around the array list.
     * It proceeds to execute each statement by calling executeUpdate
     * and placing the number of rows affects by that statement 
     * into an array.
     * @returns An array of ints.
     * @exception SQLException overridden by an exception that 
     * has information about the failure and which statement the
     * error occured on.
     */
    public int[] executeBatch() throws SQLException 
    {
        int [] result = null;
        // needed for running error
        int [] res;
        // An empty or never-used batch returns an empty array and runs nothing.
        if((null == m_SQLs) || (m_SQLs.size() == 0))
            return new int[0];

        if (null != m_resultset) 
        {
            try 
            {
                m_resultset.close();
            } catch (SQLException y) {}
            m_resultset = null;
        }
        int size = m_SQLs.size();
        result = new int[size];

        try
        {
            // Statements run in queue order. The first failure stops the batch, and later
            // statements are not attempted.
            for (int i = 0; i < size; i++)
            {
                try 
                {
                    // result is an array of integers (executeUpdate)
                    // so assign the int to that index
                    // assume that there are no errors
                    result[i] = executeUpdate((String)(m_SQLs.get(i)), false);
                } catch (SQLException xx) 
                {
                    // if an error has occurred, fill result up to i
                    res = new int[i];
                    // The exception carries the counts of the statements before index i only. For
                    // a failure at i = 2 that is result[0] and result[1].
                    for(int j=0; j < i; j++)
                    {
                        res[j] = result[j]; 
                    }
                    // assign the error to an BatchUpdateException and
                    // copy the ones that were successful into that exception
                    BatchUpdateException ex = new BatchUpdateException(xx.toString(),res);
                    // The original SQLException is chained so its details are not lost.
                    ex.setNextException(xx);
                    throw ex;
                }
            }
        } finally 
        {
            // now clear the batch since are done with it
            clearBatch();
        }
        return result;
    }

    public java.sql.Connection getConnection() throws SQLException
    {
        return m_conn;
    }

    /**
     * Mimics the escape processing 
     * @returns true if escape processing is enabled (set in setEscapeProcessing)
     */
    protected boolean getEscapeProcessing() throws SQLException
    {
        return m_processEscape;
    }

    public int getResultSetHoldability()
    {
      return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }
// UNSUPPORTED OPERATIONS ////////////////////////////////////////////////////
	public boolean getMoreResults(int current) throws SQLException
    {
        throw new SQLException("Operation not supported");
    }

    public java.sql.ResultSet getGeneratedKeys() throws SQLException
    { 
        throw new SQLException("Operation not supported");
    }

    public  int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {      
        throw new SQLException("Operation not supported");
    }	
	
    public  int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {      
        throw new SQLException("Operation not supported");
    }	

    public  int executeUpdate(String sql, String[] columnNames) throws SQLException
    {      
        throw new SQLException("Operation not supported");
    }	

    public  boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {      
        throw new SQLException("Operation not supported");
    }	
	
    public  boolean execute(String sql, int[] columnIndexes) throws SQLException
    {      
        throw new SQLException("Operation not supported");
    }	

    public  boolean execute(String sql, String[] columnNames) throws SQLException
    {      
        throw new SQLException("Operation not supported");
    }
}
