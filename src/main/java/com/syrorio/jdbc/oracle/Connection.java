/*
 * Implements a JDBC connection over an OraConnection, turning that object's true-on-failure
 * returns into the exception it records in getException. Each statement it creates is put in a
 * table, so that close can close every statement still open before it logs out; removeStmt drops
 * an entry. Construction, close, commit, rollback and setAutoCommit synchronize on one static lock
 * that all instances share, and checkConnection refuses guarded calls once close has set the
 * closed flag. Only forward-only, read-only result sets are accepted. Savepoints, holdability
 * other than close-at-commit, type maps and catalogs are refused with exceptions.
 */
package com.syrorio.jdbc.oracle;

import com.syrorio.jdbc.jutil.JdbcParser;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public final class Connection implements java.sql.Connection, com.syrorio.jdbc.jutil.Jdbc4Connection
{
    protected OraConnection m_oraconn;
    /**
     * The lock is static, so these calls are serialized across every Connection in the process,
     * not only within this one.
     */
    private static Object m_lockObject = new Object();
    private boolean m_closed;
    /**
     * Maps each open statement to itself and is used as a set, so close can reach every statement
     * still registered.
     */
    private Hashtable m_stmts = new Hashtable();
    /**
     * This fetch size is passed to every statement the connection creates; nothing in this class
     * changes it from 100.
     */
    private int m_fetchsize = 100;
    /**
     * Caches the last successful setAutoCommit value; getAutoCommit reads this flag rather than
     * the server, so it reports false until setAutoCommit succeeds.
     */
    private boolean m_autoCommit;
    /**
     * Holds the last level that setTransactionIsolation accepted; it starts at 0 and is reported
     * without asking the server.
     */
    private int m_isolation;
    private String m_url = null;

    /** Creates a new instance of Connection */
    public Connection(String url) throws SQLException
    {
        synchronized(m_lockObject)
        {
            m_oraconn = new OraConnection();
         }
        m_url = url;
    }

    public final void clearWarnings() throws SQLException
    {
    }

    public final void close() throws SQLException
    {
        synchronized(m_lockObject)
        {

            // A second close does nothing, which also keeps the code below from touching m_oraconn
            // after it has been set to null.
            if(m_closed)
                return;

            Statement stmt;

            // Every statement is closed before the logout below, so no registered statement
            // outlives the session.
            Enumeration enumeration = m_stmts.elements();

            //first close off all the statements
            //
            while(enumeration.hasMoreElements())
            {
                stmt = (Statement) enumeration.nextElement();
                stmt.close();
            }

            // The table is cleared after the loop, so a closed connection holds no statement
            // references.
            m_stmts.clear();

            // OraConnection calls return true on failure, and the error is then read with
            // getException. A failed logout still closes the connection before it is thrown.
            try
            {
                if(m_oraconn.logout())
                    throw m_oraconn.getException();
            }
            finally
            {
                m_oraconn.finalize();   //close off the conn obj
                m_oraconn = null;

                // Once this flag is set, checkConnection throws for commit, rollback, statement
                // creation, metadata and setAutoCommit, while getters such as isClosed keep
                // answering.
                m_closed = true;
            }
        }
    }

    public final void commit() throws SQLException
    {
        // A closed connection throws the resource message from checkConnection; otherwise a true
        // return from the native commit becomes the exception it recorded.
        checkConnection();

        synchronized(m_lockObject)
        {
            if(m_oraconn.commit())
                throw m_oraconn.getException();
        }
    }

    public final java.sql.Statement createStatement() throws SQLException
    {
        checkConnection();

        // The statement is built without the shared lock and registered so that close can reach it
        // later.
        Statement stmt = new Statement(this, m_oraconn, m_fetchsize);

        m_stmts.put(stmt, stmt);

        return stmt;
    }

    public final boolean getAutoCommit() throws SQLException
    {
        return m_autoCommit;
    }

    public final String getCatalog() throws SQLException
    {
        // No catalog is reported, and setCatalog refuses any change.
        return "";
    }

    public final java.sql.DatabaseMetaData getMetaData() throws SQLException
    {
        checkConnection();

        // A new metadata object that holds this connection is built on each call.
        Ora73DBMetaData dmd = new Ora73DBMetaData(this);

        return dmd;
    }

    public final boolean isClosed() throws SQLException
    {
        return m_closed;
    }

    public final java.sql.SQLWarning getWarnings() throws SQLException
    {
        // Warnings are not kept, so this throws rather than returning null; callers that poll
        // getWarnings must catch the exception.
        throw new SQLException(OracleRsrc.getString(12));
    }

    public final boolean isReadOnly() throws SQLException
    {
        // Only read-write is supported: setReadOnly(false) is accepted silently and
        // setReadOnly(true) throws.
        return false;
    }

    public final String nativeSQL(String nativeSQL) throws SQLException 
    {
        // Returns the parser's rewritten form of the SQL, which is the same text prepareStatement
        // sends when the SQL contains a '?'.
        return (new JdbcParser(nativeSQL)).getPrepareStmt();
    }

    public final java.sql.CallableStatement prepareCall(String stmt) throws SQLException
    {
        checkConnection();

        // The raw SQL goes to the constructor, and the statement is registered only after
        // construction succeeds.
        CallableStatement cstmt = new CallableStatement(
            stmt, this, m_oraconn, m_fetchsize);

        m_stmts.put(cstmt, cstmt);

        return cstmt;
    }

    public final java.sql.PreparedStatement prepareStatement(String stmt) throws SQLException
    {
        checkConnection();

        PreparedStatement pstmt = new PreparedStatement(this, m_oraconn, m_fetchsize);

        // Registered before parsing; it is closed here if parsePreparedStmt throws.
        m_stmts.put(pstmt, pstmt);

        //if this contains parameters, we need to replace the parameter
        //markers and do fixups.
        //
        if(-1 != stmt.indexOf('?'))
        {
            JdbcParser jParser;

            // This runs only when the text contains a '?'; SQL without one, such as SELECT 1 FROM
            // DUAL, reaches parsePreparedStmt exactly as written.
            jParser = new JdbcParser(stmt);

            stmt = jParser.getPrepareStmt();
        }

        //prepare the statement with the OCI
        //
        try
        {
            pstmt.parsePreparedStmt(stmt);
        }
        catch(SQLException e)
        {
            try
            {
                // A failure while closing is swallowed so that the caller sees the parse error
                // rather than the close error.
                pstmt.close();
            }
            catch(SQLException ignore)
            {
            }
            throw e;
        }

        return pstmt;
    }

    public final void rollback() throws SQLException
    {
        checkConnection();

        synchronized(m_lockObject)
        {
            if(m_oraconn.rollback())
                throw m_oraconn.getException();
        }
    }

    public final void setAutoCommit(boolean autoCommit) throws SQLException
    {
        checkConnection();

        synchronized(m_lockObject)
        {

            // m_autoCommit changes only after the native call succeeds, so after a failure the
            // cached flag still shows the old mode.
            if(m_oraconn.autoCommit(autoCommit))
                throw m_oraconn.getException();
            else
                m_autoCommit = autoCommit;
        }
    }

    public final void setReadOnly(boolean setReadOnly) throws SQLException
    {
        if(!setReadOnly)
            return; //do nothing

        throw new SQLException(OracleRsrc.getString(10));
    }

    public final void setTransactionIsolation(int level) throws SQLException {

        String setTran;

        //can be set to read committed or serializable
        //
        switch (level)
        {
            // Only these two levels pass; any other level, for example
            // TRANSACTION_READ_UNCOMMITTED or TRANSACTION_NONE, throws before the server is
            // contacted.
            case TRANSACTION_READ_COMMITTED:
            case TRANSACTION_SERIALIZABLE:
                break;
            default:
                throw new SQLException(OracleRsrc.getString(24));
        }

        if(level == TRANSACTION_READ_COMMITTED)
            setTran = "SET TRANSACTION ISOLATION LEVEL READ COMMITTED";
        else
            setTran = "SET TRANSACTION ISOLATION LEVEL SERIALIZABLE";

        // The statement comes from createStatement, so this fails on a closed connection; the
        // finally block closes it whether or not executeUpdate throws.
        Statement stmt = (Statement)createStatement();

        try
        {
            stmt.executeUpdate(setTran);
        }
        finally
        {
            stmt.close();
        }

        // The level is recorded only after executeUpdate returns, so if the SET TRANSACTION fails
        // the previous level is still reported.
        m_isolation = level;
    }

    public final int getTransactionIsolation() throws SQLException {
        return m_isolation;
    }

    public final void setCatalog(String catalog) throws SQLException
    {
        //since this isn't supported
        throw new SQLException(OracleRsrc.getString(10));
    }

    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency)
        throws SQLException
    {
        // Only the default forward-only, read-only pair is delegated to the plain method; any
        // other pair throws, including scrollable or updatable types.
        if( ( resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY )
            && ( resultSetConcurrency == java.sql.ResultSet.CONCUR_READ_ONLY ) )
        {
            return createStatement();
        }
        else
        {
            throw new SQLException( "Unsupported result set type or concurrency" );
        }
    }

    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) 
        throws SQLException 
    {
        if( ( resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY )
            && ( resultSetConcurrency == java.sql.ResultSet.CONCUR_READ_ONLY ) )
        {
            return prepareStatement(sql);
        }
        else
        {
            throw new SQLException( "Unsupported result set type or concurrency" );
        }
    }
    
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) 
        throws SQLException 
    {
        if( ( resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY )
            && ( resultSetConcurrency == java.sql.ResultSet.CONCUR_READ_ONLY ) )
        {
            return prepareCall(sql);
        }
        else
        {
            throw new SQLException( "Unsupported result set type or concurrency" );
        }
    }
    
    public Map getTypeMap() throws SQLException 
    {
        // No type map is kept, and null is returned rather than an empty map.
        return null;
    }
    
    public void setTypeMap(Map map) throws SQLException 
    {
        throw new SQLException( "Type maps not yet supported" );
    }

    private void checkConnection() throws SQLException
    {
        // An open connection passes; after close, every guarded method throws the resource message
        // here.
        if(!m_closed)
            return;

        throw new SQLException(OracleRsrc.getString(3));
    }

    /**
     *removeStmt - called by the statement when it is being closed
     */
    protected final void removeStmt(java.sql.Statement stmt)
    {
        // Removing a statement that is not in the table has no effect.
        m_stmts.remove(stmt);
    }

    /**
     * Stores the server character set name on the native connection, along with the encoding and
     * codeset type that OraTypeMgr derives from it; m_oraconn must still be set, so this has to
     * run before close.
     */
    protected final void setCodeset(String codeset)
    {
        m_oraconn.m_codeset = codeset;
        m_oraconn.m_encoding =  OraTypeMgr.getEncoding( codeset );
        m_oraconn.m_codesetType = OraTypeMgr.getCodesetType( codeset );
    }

    protected final String getUrl()
    {
        return m_url;
    }
    
    /**
     * Only CLOSE_CURSORS_AT_COMMIT is accepted, matching what getHoldability returns; any other
     * value throws.
     */
    public final void setHoldability(
        int         holdability
    )
        throws SQLException
    {
        // These JDBC 3.0 methods are not yet implemented
        if ( holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT )
            throw new SQLException( "Operation not supported" );
    }
    
    public final int getHoldability(
    )
    {
        return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }
    
    /**
     * Savepoints are not supported: both setSavepoint forms, rollback to a savepoint and
     * releaseSavepoint always throw.
     */
    public final Savepoint setSavepoint(
    )
        throws SQLException
    {
        throw new SQLException( "Operation not supported" );
    }
    
    public final Savepoint setSavepoint(
        String      name
    )
        throws SQLException
    {
        throw new SQLException( "Operation not supported" );
    }
    
    public final void rollback(
        Savepoint   savepoint
    )
        throws SQLException
    {
        throw new SQLException( "Operation not supported" );
    }
    
    public final void releaseSavepoint(
        Savepoint   savepoint
    )
        throws SQLException
    {
        throw new SQLException( "Operation not supported" );
    }

    /**
     * Every overload below that takes holdability, a generated-keys flag, column indexes or column
     * names throws regardless of its arguments, unlike the two-type forms above, which accept
     * forward-only, read-only result sets.
     */
    public final java.sql.Statement createStatement(
        int         rsType,
        int         rsConcurrency,
        int         resHoldability
    )
        throws SQLException
    {
        throw new SQLException( "Operation not supported" );
    }

    public final java.sql.PreparedStatement prepareStatement(
        String      sql,
        int         rsType,
        int         rsConcurrency,
        int         resHoldability
    )
        throws SQLException
    {
        throw new SQLException( "Operation not supported" );
    }

    public final java.sql.CallableStatement prepareCall(
        String      sql,
        int         rsType,
        int         rsConcurrency,
        int         resHoldability
    )
        throws SQLException
    {
        throw new SQLException( "Operation not supported" );
    }

    public final java.sql.PreparedStatement prepareStatement(
        String      sql,
        int         autoGeneratedkeys
    )
        throws SQLException
    {
        throw new SQLException( "Operation not supported" );
    }

    public final java.sql.PreparedStatement prepareStatement(
        String      sql,
        int[]       columnIndexes
    )
        throws SQLException
    {
        throw new SQLException( "Operation not supported" );
    }

    public final java.sql.PreparedStatement prepareStatement(
        String      sql,
        String[]    columnNames
    )
        throws SQLException
    {
        throw new SQLException( "Operation not supported" );
    }
}
