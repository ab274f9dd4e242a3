package com.syrorio.jdbc.oracle8;

import com.syrorio.jdbc.jutil.JdbcParser;

import java.lang.ref.WeakReference;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/** 
* Class that implements java.sql.Connection to an Oracle8 Server.
*
*/
public final class  Connection implements java.sql.Connection, com.syrorio.jdbc.jutil.Jdbc4Connection
{

// Oracle connection
protected OraConnection m_oraconn;

// Connection-specific lock object, shared with the native connection
private Object m_lockObject;

// State of the connection
private boolean m_closed;

// Collection of our statements
private Hashtable m_stmts = new Hashtable();

// Default Fetch Size
private int m_fetchsize = 100;

// Default Auto Commit
private boolean m_autoCommit;

// Default Isolation Level
private int m_isolation = TRANSACTION_READ_COMMITTED;

// A copy of the url
private String m_url = null;

private static final String STR_EMPTY_STR = "";

// SQL statements used for setting the transaction isolation level
private static final String STR_ISOLATION_READ_COMMITTED =
    "SET TRANSACTION ISOLATION LEVEL READ COMMITTED";
/**
 * Only READ_COMMITTED and SERIALIZABLE have SQL here. setTransactionIsolation rejects every other
 * level.
 */
private static final String STR_ISOLATION_SERIALIZABLE =
    "SET TRANSACTION ISOLATION LEVEL SERIALIZABLE";

/**
 * Set from the includeSynonyms connect property.
 */
private boolean m_synEnabled; // flag to include synonyms in getTables

/****************************************************************************************
*
* Constructor
*
* @param url the url this connection was opened with.
*
****************************************************************************************/
public Connection(String url)
throws SQLException
{
    // Created before the OraConnection because it is passed to it. Every synchronized block in
    // this class uses this one object.
    m_lockObject = new Object();
    m_oraconn = new OraConnection(m_lockObject);
    m_url = url;
    m_synEnabled = false;
}

/****************************************************************************************
*
* clearWarnings
*
****************************************************************************************/
public final void clearWarnings()
throws SQLException
{
    // Clear the warnings
    checkConnection();
    m_oraconn.clearWarnings();
}

/****************************************************************************************
*
* close, remove all the statements associated with the connection.
* After a connection is closed there is no way it can be opened again.
*
****************************************************************************************/
public final void close()
throws SQLException
{
	// Closing twice is harmless: a second call finds m_closed set and returns.
	synchronized(m_lockObject)
    {
        // Nothing to do if already closed
    	if(m_closed)
        {
    		return;
        }
        // Remove all of the statements from the connection
        Enumeration enumeration = m_stmts.elements();
        // Entries are keyed by the statement, with a weak reference as the value. A null from
        // get() is skipped.
        while(enumeration.hasMoreElements())
        {
            WeakReference weakStmt = 
                (WeakReference)enumeration.nextElement();
            Statement stmt = (Statement)weakStmt.get();
            if( stmt != null )
            {
    		    if(Driver.m_debug) { stmt.printOrigin(); }
                stmt.close();
            }
    	}
        m_stmts.clear();

        // Logoff the connection

        try
        {
            if(m_oraconn.logout())
            {
                throw m_oraconn.getException();
            }
        }
        finally
        {
            // Close it
            m_oraconn.close();
            m_oraconn = null;

            // Note we're closed
            m_closed = true;
        }
    }
}

/****************************************************************************************
*
* commit, commits all changes.
*
****************************************************************************************/
public final void commit()
throws SQLException
{
	synchronized(m_lockObject)
    {
        // If the connection is not open then throw an exception
    	checkConnection();

        // The native commit returns true on failure, and the error is then fetched from the
        // connection.
        if(m_oraconn.commit())
        {
            throw m_oraconn.getException();
        }
    }
}

/****************************************************************************************
*
* createStatement
*
****************************************************************************************/
public final java.sql.Statement createStatement()
throws SQLException
{
    // If the connection is not open then throw an exception
    checkConnection();

    // Create the statement
    Statement stmt = 
      new Statement(this, m_oraconn, m_fetchsize);

    // Remember the statement
    WeakReference weakStmt = new WeakReference(stmt);
    // Keyed by the statement itself, so removeStmt can find the entry from the statement alone.
    m_stmts.put(stmt, weakStmt);

    // Return the statement to the caller
    return stmt;
}

/****************************************************************************************
*
* getAutoCommit
*
****************************************************************************************/
public final boolean getAutoCommit()
throws SQLException
{
    // Cached value, not read from the server. It reflects the last successful setAutoCommit.
    return m_autoCommit;
}

/****************************************************************************************
*
*  returns the connected schema
*
****************************************************************************************/
public final String getCatalog()
throws SQLException
{
    // The catalog reported is the login user name in upper case.
    checkConnection();
    return m_oraconn.getUser().toUpperCase();
}

/****************************************************************************************
*
* getMetaData
*
****************************************************************************************/
public final DatabaseMetaData getMetaData()
throws SQLException
{
    // If the connection is not open then throw an exception
    checkConnection();

    // Create the metadata object
    Ora8DBMetaData dmd = new Ora8DBMetaData( this );

    // Return the metadata to the caller
    return dmd;
}

/****************************************************************************************
*
* isClosed
*
****************************************************************************************/
public final boolean isClosed()
throws SQLException
{
    return m_closed;
}

/****************************************************************************************
*
* getWarnings
*
****************************************************************************************/
public final SQLWarning getWarnings()
throws SQLException
{
    checkConnection();
    return m_oraconn.getWarnings();
}

/****************************************************************************************
*
* isReadOnly
*
****************************************************************************************/
public final boolean isReadOnly()
throws SQLException
{
    return false;
}

/****************************************************************************************
*
* nativeSQL
*
****************************************************************************************/
public final String nativeSQL( String nativeSQL )
throws SQLException
{
    return new JdbcParser( nativeSQL ).getPrepareStmt();
}

/****************************************************************************************
*
* prepareCall
*
****************************************************************************************/
public final java.sql.CallableStatement prepareCall( String stmt )
throws SQLException
{
    // Make sure the connection is ok
    checkConnection();

    // Create the callable statement
    CallableStatement cstmt = new 
      CallableStatement(stmt, this, m_oraconn, m_fetchsize);

    // Remember the statement
    WeakReference weakStmt = new WeakReference(cstmt);
    m_stmts.put(cstmt, weakStmt);

    // Return the callable statement to the caller
    return cstmt;
}

/****************************************************************************************
*
* prepareStatement
*
****************************************************************************************/
public final java.sql.PreparedStatement prepareStatement(String stmt)
throws SQLException
{
    // Make sure the connection is ok
    checkConnection();

    // Create the prepared statement
    PreparedStatement pstmt = new PreparedStatement(this, m_oraconn, m_fetchsize);

    // Remember the statement
    WeakReference weakStmt = new WeakReference(pstmt);
    m_stmts.put(pstmt, weakStmt);
    // The statement is registered before conversion. If conversion throws, it is closed here.
    try
    {
        pstmt.convertPreparedStmt( stmt );
    }
    catch( SQLException e )
    {
        try
        {
            pstmt.close();
        }
        catch( SQLException ignore )
        {
        }
        throw e;
    }

    // Return the prepared statement to the caller
    return pstmt;
}

/****************************************************************************************
*
* rollback
*
****************************************************************************************/
public final void rollback()
throws SQLException
{
	synchronized(m_lockObject)
    {
        // If the connection is not open then throw an exception
        checkConnection();

        if(m_oraconn.rollback())
        {
            throw m_oraconn.getException();
        }
    }
}

/****************************************************************************************
*
* setAutoCommit
*
****************************************************************************************/
public final void setAutoCommit(boolean autoCommit)
throws SQLException
{
    synchronized(m_lockObject)
    {
        // If the connection is not open then throw an exception
        checkConnection();

        if(m_oraconn.autoCommit(autoCommit))
        {
            throw m_oraconn.getException();
        }
        // Updated only after the native call succeeds, so a failed change leaves the cached flag
        // as it was.
        m_autoCommit = autoCommit;
    }
}

/****************************************************************************************
*
* setReadOnly
*
****************************************************************************************/
public final void setReadOnly(boolean setReadOnly)
throws SQLException
{
    // Read-only mode is never supported. false is accepted silently and true always throws.
    if( !setReadOnly )
    {
        return;
    }

    throw new SQLException( Oracle8Rsrc.getString( 14 ) );
}

/****************************************************************************************
*
* setTransactionIsolation
*
****************************************************************************************/
public final void setTransactionIsolation(int level)
throws SQLException
{
    // Checked before any SQL runs, so an unsupported level never reaches the server.
    if((level != TRANSACTION_READ_COMMITTED) && 
       (level != TRANSACTION_SERIALIZABLE))
    {
        throw new SQLException( Oracle8Rsrc.getString( 28 ) );
    }

    // Build SQL statement we'll use to set the Isolation Level
    String setTran;
    if( level == TRANSACTION_READ_COMMITTED )
        setTran = STR_ISOLATION_READ_COMMITTED;
    else
        setTran = STR_ISOLATION_SERIALIZABLE;

    // Execute It
    Statement stmt = (Statement)createStatement();
    // If executeUpdate throws, m_isolation keeps its previous value.
    try
    {
        stmt.executeUpdate( setTran );
    }
    finally
    {
        stmt.close();
    }
    
    // Remember the level
    m_isolation = level;
}

/****************************************************************************************
*
* getTransactionIsolation
*
****************************************************************************************/
public final int getTransactionIsolation()
throws SQLException
{
    // The last level set through this connection, READ_COMMITTED by default. It is not queried
    // from the server.
    return m_isolation;

}

/****************************************************************************************
*
* setCatalog
*
****************************************************************************************/
public final void setCatalog( String catalog )
throws SQLException
{
    // The catalog is fixed to the login schema, so changing it always throws.
    throw new SQLException( Oracle8Rsrc.getString( 14 ) );
}

/****************************************************************************************
* 
* Check if the connection is opened and throw exception if necessary.
*
****************************************************************************************/
private void checkConnection()
throws SQLException
{
    // If we're open than just return
	if(!m_closed)
    {
        return;
    }
    // Throw an error indicating the connection is closed
    throw new SQLException( Oracle8Rsrc.getString( 6 ) );
}
    
/****************************************************************************************
*
*	Remove the given statement from the list of statments.
*
****************************************************************************************/
protected final void removeStmt( java.sql.Statement stmt )
{
    m_stmts.remove( stmt );
}

/****************************************************************************************
*
* Set the Codeset used by this connection.
*
****************************************************************************************/
protected final void setCodeset( String codeset )
{
    // All three values come from the same codeset. Clob copies the encoding and codeset type when
    // constructed, so Clobs created before this call keep the old values.
    m_oraconn.m_codeset = codeset;
    m_oraconn.m_encoding = OraTypeMgr.getEncoding( codeset );
    m_oraconn.m_codesetType = OraTypeMgr.getCodesetType( codeset );
}

protected final String getUrl()
{
    return m_url;
}

/****************************************************************************************
*
* Throw a not implemented exception
*
****************************************************************************************/
private void throwNotImplemented()
throws SQLException
{
    throw new SQLException( Oracle8Rsrc.getString( 17 ) );
}

/****************************************************************************************
*
* JDBC 2.0 method createStatement (scroll-conc), only forward-only read-only supported
*
****************************************************************************************/
public java.sql.Statement createStatement( int resultSetType, int resultSetConcurrency )
throws SQLException
{
    // Only forward-only, read-only result sets are supported. Any other pair throws.
    if (resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY &&
        resultSetConcurrency == java.sql.ResultSet.CONCUR_READ_ONLY)
    {
        return createStatement();
    }
    throwNotImplemented(); 
    // throwNotImplemented always throws. This return exists only to satisfy the compiler.
    return null; 
}

	/****************************************************************************************
*
* JDBC 2.0 method preparedStatement (scroll-conc) NOT SUPPORTED 
*
****************************************************************************************/
public java.sql.PreparedStatement prepareStatement( String sql, int resultSetType, 
    int resultSetConcurrency )
throws SQLException
{
    throwNotImplemented(); 
    return null; 
}

/****************************************************************************************
*
* JDBC 2.0 method callableStatement (scroll-conc) NOT SUPPORTED 
*
****************************************************************************************/
public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) 
throws SQLException
{
    throwNotImplemented(); 
    return null; 
}

/****************************************************************************************
*
* JDBC 2.0 method getTypeMap NOT SUPPORTED 
*
****************************************************************************************/
public Map getTypeMap()
throws SQLException
{
    throwNotImplemented(); 
    return null; 
}

/****************************************************************************************
*
* JDBC 2.0 method setTypeMap NOT SUPPORTED 
*
****************************************************************************************/
public void setTypeMap(Map map)
throws SQLException
{
    throwNotImplemented(); 
}

/****************************************************************************************
* 
* boolean property indicating whether synonyms are included in getTables
*
****************************************************************************************/
public void setIncludeSynonyms(boolean synonyms) throws SQLException 
{
    // Set by Driver.connect when the includeSynonyms property is exactly "true".
    m_synEnabled = synonyms;
}

public boolean getIncludeSynonyms() throws SQLException 
{
    return m_synEnabled;
}

/****************************************************************************************
*
* Allows Driver to set this property at connect.  Package protected.
*
****************************************************************************************/
void setBigDecimalSizeInBytes(int len)
{
   m_oraconn.setBigDecimalSizeInBytes( len );
}
public final void setHoldability(int holdability)
throws SQLException
{
	// Only CLOSE_CURSORS_AT_COMMIT is accepted, and it is also the only value getHoldability
	// returns.
	if(holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT)
		throw new SQLException("Operation not supported");
}
//Result set holdability CLOSE_CURSORS_AT_COMMIT
public final int getHoldability(){
	return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
}
public final java.sql.Savepoint setSavepoint()throws SQLException{
	throw new SQLException("Operation not supported");
}
public final java.sql.Savepoint setSavepoint(String name)throws SQLException{
	throw new SQLException("Operation not supported");
}
public final void rollback(java.sql.Savepoint savepoint)throws SQLException{
	throw new SQLException("Operation not supported");
}
public final void releaseSavepoint(java.sql.Savepoint savepoint)throws SQLException{
	throw new SQLException("Operation not supported");
}
public final java.sql.Statement createStatement(int rsType, int rsConcurrency, int resHoldability) throws SQLException
{
	throw new SQLException("Operation not supported"); 
}
public final java.sql.PreparedStatement prepareStatement( String sql, int rsType, 
													int rsConcurrency, int resHoldability) throws SQLException
{
	throw new SQLException("Operation not supported"); 
}
public final java.sql.CallableStatement prepareCall(String sql, int rsType, 
	int rsConcurrency, int resHoldability) throws SQLException
{
	throw new SQLException("Operation not supported"); 
}
public final java.sql.PreparedStatement prepareStatement(String sql,	int autoGeneratedkeys)
throws SQLException
{
	throw new SQLException("Operation not supported"); 
}
public final java.sql.PreparedStatement prepareStatement(String sql,	int[] columnIndexes)
throws SQLException
{
	throw new SQLException("Operation not supported"); 
}
public final java.sql.PreparedStatement prepareStatement(String sql,	String[] columnNames)
throws SQLException
{
	throw new SQLException("Operation not supported"); 
}
}
