package com.syrorio.jdbc.mss.odbc;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;

import sun.io.ByteToCharConverter;

/**
 * Implementation of the JDBC Connection interface on top of the AgOdbc
 * library.
 */
public class AgOdbcConnection extends AgOdbcObject
		implements AgOdbcConnectionInterface, com.syrorio.jdbc.jutil.Jdbc4Connection {
	/**
	 * Counts statements that are open on SQL Server connections, only while DEBUG_ON is set.
	 */
	private int stmt_count = 0;
	protected boolean  isMSSQLServer = false;
	private AgOdbc ODBC;  

	private AgOdbcDriver m_Driver;

	private int m_hDBC;

	private SQLWarning lastWarning;

	private boolean m_closed;

	private String m_URL;
	
	// Hash table that cache data types information
	private Hashtable m_dataTypeInfo;

	// Character encoding support
	private static ByteToCharConverter m_btc = ByteToCharConverter.getDefault();
   	/**
   	 * Taken from the platform's default byte-to-char converter when the class loads.
   	 */
   	protected String m_encoding = m_btc.getCharacterEncoding();

	/**
	 * Creates a closed connection bound to the given driver.
	 */
	public AgOdbcConnection(AgOdbc odbc, AgOdbcDriver driver) {
		// When the library supports multithreading, each connection loads its own AgOdbc instance.
		// Otherwise it shares the one passed in, so all connections go through one library object.
		if (DB_SUPPORTS_MULTITHREADING) {
			// Allocate new AgOdbc library
			try {
				ODBC = new AgOdbc();
			} catch (Exception e) {
				if ( TracingOn() ) {
				trace("Unable to load AgOdbc library, reason: "+e.getMessage());
			}
				throw new RuntimeException("Unable to load AgOdbc library: " + e.getMessage(), e);
			}
		} else {
			if ( TracingOn() ) trace("Driver execution single-threaded");
			ODBC = odbc;
		}
		m_Driver = driver;
		m_hDBC = 0;
		m_URL = null;

		lastWarning = null;
		// A new object is closed until init succeeds; init relies on this flag to allocate a
		// handle first.
		m_closed = true;
		m_dataTypeInfo = new Hashtable();
	}
	
	 /**
	  * The count changes only under DEBUG_ON for SQL Server, the same conditions as the increments
	  * in the statement factories. It must be called once per statement that was counted, or the
	  * warnings below drift.
	  */
	 public void decrementStmtCount ( ) {
		 if ( DEBUG_ON ) {	       
		     if ( isMSSQLServer  ) {
		       stmt_count--;	 
		       if  ( stmt_count  < 0 ) {
 		          dp(">>> AgOdbcConnection::createStatement  WARNING - connection:"+m_hDBC+ " negative statement count! stmt count:"+stmt_count );
   		          Thread.dumpStack();		       
		      }
  		    }
	     }
	 }

	/**
	 * Initializes a connection.
	 */
	public void init(String URLconnect, java.util.Properties props, int timeout)
			throws java.sql.SQLException {
		// A handle is allocated only while closed, so calling init on an open connection reuses
		// its current handle.
		if (m_closed) {
			m_hDBC = m_Driver.allocConnection();
		}

		// The login timeout has to be set on the handle before SQLDriverConnect, because ODBC
		// applies it only while the connection is being made.
		if (timeout > 0)
			setLoginTimeout(timeout);

		// Determine connection string
		String username = props.getProperty("user", "");
		// getProperty with a default never returns null, so the UID and PWD parts below are always
		// appended, even when empty.
		String password = props.getProperty("password", "");

		String connectionstring;

		// Any "=" means the caller passed a complete ODBC connection string, which is used
		// unchanged.
		if (URLconnect.indexOf("=") != -1) {
			// User supplied full connection string - use it
			connectionstring = URLconnect;
		}
		else {
			// Everything up to and including the first ':' is dropped, and the rest is taken as a
			// data source name. For example, "odbc:Sales" with user "sa" and no password gives
			// "DSN=Sales;UID=sa;PWD=".
			int i = URLconnect.indexOf(':');
			if (i >= 0) {
				URLconnect = URLconnect.substring(i + 1);
			}

			// Make a valid connection string
			connectionstring = "DSN=" + URLconnect;
			if (username != null) {
				connectionstring += ";UID=" + username;
			}
			if (password != null) {
				connectionstring += ";PWD=" + password;
			}
		}

		// Try to open the connection
		try {
			ODBC.SQLDriverConnect(m_hDBC, connectionstring);
		}
		catch (java.sql.SQLWarning w) {
			lastWarning = w;
		}
		catch (java.sql.SQLException s) {
			// The handle is released on failure, and any error from that release is dropped so the
			// caller sees the original connect error.
			try {
				m_Driver.closeConnection(m_hDBC);
			}
			catch (Exception e) {
			}

			throw s;
		}

		// This must be set before getMetaData and buildTypeInfo, since both go through
		// validateConnection and would otherwise throw.
		m_closed = false;

		// Detect SQL Server and print some ODBC information if trace is on
		DatabaseMetaData dbMeta = this.getMetaData();
		
		// The match is case-sensitive on the driver name. The flag only gates the debug statement
		// counting.
		if ( dbMeta.getDriverName().indexOf("SQLSRV32") > -1 ) {
			isMSSQLServer = true;
		}
		if ( TracingOn() ) {
			trace("Driver name:    " + dbMeta.getDriverName());
			trace("Driver version: " + dbMeta.getDriverVersion());
		}

		// Cache Data types information
		buildTypeInfo();
	}

	/**
	 * Indicates whether the client requires character encoding to UNICODE
	 * as opposed to the default connection character set encoding
	 */
	public void setCharacterEncodingToUNICODE(boolean flag) {
		ODBC.setCharacterEncodingToUNICODE(getHDBC(), flag);
	}

	/**
	 * Returns a reference to the ODBC library object.
	 */
	public AgOdbc getODBC() {
		return ODBC;
	}

	/**
	 * Returns handle to allocated database connection.
	 */
	public int getHDBC() {
		return m_hDBC;
	}

	/**
	 * Returns the URL that is used to connect.
	 */
	public String getURL() {
		return m_URL;
	}

	/*
	 * Clears the last accessed warning.
	 */
	public void clearWarnings() throws SQLException {
		lastWarning = null;
	}

	/* 
	 * Retrieves the first warning reported by calls on this Connection object. 
	 */
	public SQLWarning getWarnings() throws SQLException {
		if (TracingOn()) {
			trace("Connection::getWarnings");
		}

		return lastWarning;
	}

	/* 
	 * Creates a SQL statement and returns the result.
	 */
	public Statement createStatement() throws SQLException {
		if (TracingOn()) {
			trace("Connection::createStatement");
		}
		Statement stmt = new AgOdbcStatement(this);
		
		// Debug check: warn when more than one statement is open
		if ( DEBUG_ON  ) {
		      if ( isMSSQLServer ) {
		      	stmt_count++;
                if ( stmt_count >  1 )  {
		      	  dp(">>> AgOdbcConnection::createStatement  WARNING - connection:"+m_hDBC+ " has more than 1 open statement. stmt count:"+stmt_count );
		      	  Thread.dumpStack();
		        }
		      }
		} 
		
		return stmt;
	}

	/* 
	 * Creates a prepared SQL statement from a string and returns it.
	 */
	public PreparedStatement prepareStatement(String sqlstring)
			throws SQLException {

		if (TracingOn()) {
			trace("Connection::prepareStatement (" + sqlstring + ")");
		}

		return prepareStatement(sqlstring, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}

	/* 
	 * Creates a prepared SQL procedure call from a string and returns it.
	 */
	public CallableStatement prepareCall(String procstring) throws SQLException {
		if (TracingOn()) {
			trace("Connection::prepareCall (" + procstring + ")");
		}

		return prepareCall(procstring, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}

	/* 
	 * Closes the connection.
	 */
	public void close() throws SQLException {
		
		try {
			// m_closed becomes true only if the driver released the handle. A failure is traced
			// but not thrown, so close never throws and can be tried again.
			if (!m_closed) {
                m_Driver.closeConnection(m_hDBC);
            }
			m_closed = true;
		} catch (SQLException s) {
			if (TracingOn()) {
				trace("Connection::close SQLException: " + s.toString());
			}
		}
	}

	/* 
	 * Closes the connection when the object is garbage collected.
	 */
	protected void finalize() {
		if (TracingOn()) {
			trace("Connection::finalize " + this);
		}

		try {
			// Errors are ignored, because an exception thrown here would be discarded by the
			// garbage collector anyway.
			close();
		} catch (SQLException s) {
		}
	}

	/**
	 * Sets the URL of the application.
	 */
	public void setURL(String urlstring) {
		m_URL = urlstring;
	}

	/**
	 * Sets the login timeout in seconds.
	 */
	protected void setLoginTimeout(int timevalue) throws SQLException {
		// 103 = SQL_LOGIN_TIMEOUT
		ODBC.SQLSetConnectionOption(m_hDBC, 103, timevalue);
	}

	/* 
	 * Returns TRUE whether this Connection is no longer valid
	 */
	public boolean isClosed() throws SQLException {
		return m_closed;
	}

	/* 
	 * Throws an exception if this connection has already been closed.
	 */
	public void validateConnection() throws SQLException {
		if (isClosed()) {
			throw new java.sql.SQLException("Connection already closed");
		}
	}

	/* 
	 * Makes all changes made since the previous commit/rollback permanent.
	 */
	public void commit() throws SQLException {
		if (TracingOn()) {
			trace("Connection::commit");
		}
		validateConnection();
		// 0 = SQL_COMMIT
		ODBC.SQLTransact(m_Driver.getHEnv(), m_hDBC, (short) 0);
	}

	/* 
	 * Undoes all changes made in the current transaction.
	 */
	public void rollback() throws SQLException {
		if (TracingOn()) {
			trace("Connection::rollback");
		}
		validateConnection();
		// 1 = SQL_ROLLBACK
		ODBC.SQLTransact(m_Driver.getHEnv(), m_hDBC, (short) 1);
	}

	/* 
	 * Translates the input SQL.
	 */
	public String nativeSQL(String sqlstring) throws SQLException {
		String nativesql;

		if (TracingOn()) {
			trace("Connection::nativeSQL (" + sqlstring + ")");
		}

		try {
			nativesql = ODBC.SQLNativeSql(m_hDBC, sqlstring);
		} catch (SQLException s) {
			// If the library cannot translate the SQL, the text is returned unchanged instead of
			// failing.
			nativesql = sqlstring;
		}

		return nativesql;
	}

	/* 
	 * Attempts to change the transaction isolation level.
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		if (TracingOn()) {
			trace("Connection::setTransactionIsolation (" + level + ")");
		}
		validateConnection();
		// 108 = SQL_TXN_ISOLATION
		ODBC.SQLSetConnectionOption(m_hDBC, 108, level);
	}

	/* 
	 * Returns a DatabaseMetaData object.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		if (TracingOn()) {
			trace("Connection::getMetaData");
		}
		validateConnection();
		return (DatabaseMetaData) (new AgOdbcDatabaseMetaData(ODBC, this));
	}

	/* 
	 * Returns the current transaction isolation level.
	 */
	public int getTransactionIsolation() throws SQLException {
		if (TracingOn()) {
			trace("Connection::getTransactionIsolation");
		}
		validateConnection();
		// 108 = SQL_TXN_ISOLATION
		return ODBC.SQLGetConnectionOption(m_hDBC, 108);
	}

	/* 
	 * Sets this connection's auto-commit mode.
	 */
	public void setAutoCommit(boolean autoCommitOn) throws SQLException {
		if (TracingOn()) {
			trace("Connection::setAutoCommit (" + autoCommitOn + ")");
		}
		validateConnection();
		// 102 = SQL_AUTOCOMMIT
		if (autoCommitOn)
			ODBC.SQLSetConnectionOption(m_hDBC, 102, 1);
		else
			ODBC.SQLSetConnectionOption(m_hDBC, 102, 0);
	}

	/* 
	 * Gets this connection's auto-commit mode.
	 */
	public boolean getAutoCommit() throws SQLException {
		if (TracingOn()) {
			trace("Connection::getAutoCommit");
		}

		validateConnection();

		// Only exactly 1 counts as on; any other value reads as false.
		if (ODBC.SQLGetConnectionOption(m_hDBC, 102) == 1)
			return true;
		return false;
	}

	/**
	 * Sets this connection's read-only mode.
	 */
	public void setReadOnly(boolean readonly) throws SQLException {
		if (TracingOn()) {
			trace("Connection::setReadOnly (" + readonly + ")");
		}
		validateConnection();
		// True sends read-only (1) and false sends read-write (0). Errors from the driver are
		// swallowed.
		try {
			// 101 = SQL_ACCESS_MODE
			ODBC.SQLSetConnectionOption(m_hDBC, 101, readonly ? 1 : 0);
		} catch (SQLException S) {
			if (TracingOn()) {
				trace("setReadOnly exception ignored");
			}
		}
	}

	/**
	 * Returns this connection's read-only mode.
	 */
	public boolean isReadOnly() throws SQLException {
		if (TracingOn()) {
			trace("Connection::isReadOnly");
		}
		validateConnection();
		if (ODBC.SQLGetConnectionOption(m_hDBC, 101) == 1)
			return true;
		return false;
	}

	/**
	 * Sets the catalog name in order to select a subspace of the database in
	 * which to work.
	 */
	public void setCatalog(String catalog) throws SQLException {
		if (TracingOn()) {
			trace("Connection::setCatalog (" + catalog + ")");
		}
		validateConnection();
		// 109 = SQL_CURRENT_QUALIFIER
		ODBC.SQLSetConnectionOption(m_hDBC, 109, catalog);
	}

	/**
	 * Returns this connection's catalog name.
	 */
	public String getCatalog() throws SQLException {
		return ODBC.SQLGetConnectionOptionString(m_hDBC, 109);
	}

	/**
	 * Returns the ODBC major version.
	 */
	public int getODBCVer() {
		String odbcver = "-1";
		
		try {
			// 10 = SQL_ODBC_VER
			odbcver = ODBC.SQLGetInfoString(m_hDBC, (short) 10);
		} catch (SQLException s) {
			odbcver = "-1";
		}
		// The first two characters are parsed. For example, "03.51" gives 3, and the fallback "-1"
		// gives -1.
		return new Integer(odbcver.substring(0, 2)).intValue();
	}
	
	/**
	 * Returns this driver's ODBC Minor version.
	 */
	public int getDriverODBCMinorVer() throws SQLException {
		String odbcver = "00:00:0000";
		
		try {
			// 77 = SQL_DRIVER_ODBC_VER
			odbcver = ODBC.SQLGetInfoString(m_hDBC, (short) 77);
		} catch (SQLException s) {
			odbcver = "00:00:0000";
		}
		// Parses the single character at index 3. For example, "03.51" gives 5, and the fallback
		// "00:00:0000" gives 0.
		return new Integer(odbcver.substring(3, 4)).intValue();
	}

	/**
	 * Returns this driver's ODBC MAJOR version.
	 */
	public int getDriverODBCMajorVer() throws SQLException {
		String odbcver = "00:00:0000";
		
		try {
			// 77 = SQL_DRIVER_ODBC_VER
			odbcver = ODBC.SQLGetInfoString(m_hDBC, (short) 77);
		} catch (SQLException s) {
			odbcver = "00:00:0000";
		}
		// The first two characters are parsed. For example, "03.51" gives 3.
		return new Integer(odbcver.substring(0, 2)).intValue();
	}

	/**
	 * Construct a hash table that holds information about this database
	 * supported data types.
	 */
	protected void buildTypeInfo() throws SQLException {
		// ODBC returns type info sorted by data type, closest match first, so keeping only the
		// first row per type code keeps the best-matching native type. The cache maps each Integer
		// type code to its name and precision (column 3).
		ResultSet rs = getMetaData().getTypeInfo();
		while (rs.next()) {
			String typeName = rs.getString(1);
			int dataType = rs.getInt(2);	
			
			// Store only if the type is not already stored in the hash table
			if (m_dataTypeInfo.get(new Integer(dataType)) != null) continue;
			
			AgOdbcDataTypeProps dtp = new AgOdbcDataTypeProps();
			dtp.setName(typeName);
			dtp.setType(dataType);
			dtp.setPrecision(rs.getInt(3));
			
			// Put it in the hash
			m_dataTypeInfo.put(new Integer(dataType), dtp);
		}
		rs.close();
	}

	/* 
	 * Creates a SQL statement and returns the result.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		if (TracingOn()) {
			trace("Connection::createStatement");
		}
		Statement stmt;
		stmt = new AgOdbcStatement(this, resultSetType, resultSetConcurrency);
		
		// Debug check: warn when more than one statement is open
		if ( DEBUG_ON  ) {
		      if ( isMSSQLServer ) {
		      	stmt_count++;
                if ( stmt_count >  1 )  {
		      	  dp(">>> AgOdbcConnection::createStatement  WARNING - connection:"+m_hDBC+ " has more than 1 open statement. stmt count:"+stmt_count );
		      	  Thread.dumpStack();
		        }
		      }
		} 
		
		return stmt;
	}

	/* 
	 * Creates a prepared SQL statement from a string and returns it.
	 */
	public PreparedStatement prepareStatement(String sqlstring,
			int resultSetType, int resultSetConcurrency) throws SQLException {
		if (TracingOn()) {
			trace("Connection::prepareStatement (" + sqlstring + ","
					+ resultSetType + "," + resultSetConcurrency + ")");
		}
		PreparedStatement pstmt;
		
		// Debug check: warn when more than one statement is open
		if ( DEBUG_ON  ) {
		      if ( isMSSQLServer ) {
		      	stmt_count++;
                if ( stmt_count >  1 )  {
		          dp(">>> AgOdbcConnection::prepareStatement  WARNING - connection:"+m_hDBC+ " has more than 1 open statement. stmt count:"+stmt_count );
		          Thread.dumpStack();
		        }
		      }
		} 
		pstmt = new AgOdbcPreparedStatement(sqlstring, this, resultSetType,
				resultSetConcurrency);

		return pstmt;
	}

	/* 
	 * Creates a prepared SQL procedure call from a string and returns it.
	 */
	public CallableStatement prepareCall(String procstring,
			int resultSetType, int resultSetConcurrency) throws SQLException {
		if (TracingOn()) {
			trace("Connection::prepareCall (" + procstring + ","
					+ resultSetType + "," + resultSetConcurrency + ")");
		}
		CallableStatement cstmt;
		// Debug check: warn when more than one statement is open
		if ( DEBUG_ON  ) {
		      if ( isMSSQLServer ) {
		      	stmt_count++;
                if ( stmt_count >  1 )  {
		          dp(">>> AgOdbcConnection::prepareCall  WARNING - connection:"+m_hDBC+ " has more than 1 open statement. stmt count:"+stmt_count );
		          Thread.dumpStack();
		        }
		      }
		} 
		cstmt = new AgOdbcCallableStatement(procstring, this, resultSetType,
				resultSetConcurrency);

		return cstmt;
	}

	/*
	 * Gets the Map object associated with this connection.
	 */
	public Map getTypeMap() throws SQLException {
		// Not supported, return null
		return null;
	}

	/*
	 * Installs the given Map object as the type map for this connection.
	 */
	public void setTypeMap(Map map) throws SQLException {
		throw new SQLException("Operation not supported");
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();

		buff.append(this.getClass().getName());
		buff.append("@");
		buff.append(this.hashCode());
		buff.append("(URL=");
		buff.append(m_URL);
		buff.append(",hdbc=");
		buff.append(m_hDBC);
		buff.append(")");

		return (buff.toString());
	}

	//Implementing JDBC 3.0 enhancements with the following methods

	/* (non-Javadoc)
	 * @see java.sql.Connection#setHoldability(int)
	 */
	final public void setHoldability(int holdability) throws SQLException {
		// Only CLOSE_CURSORS_AT_COMMIT is accepted, because that is the only holdability this
		// connection reports.
		if (ResultSet.CLOSE_CURSORS_AT_COMMIT != holdability) {
			throw new SQLException("Operation not supported");
		}
	}

	/**
	 * Always reports CLOSE_CURSORS_AT_COMMIT.
	 */
	final public int getHoldability() {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setSavepoint()
	 */
	final public Savepoint setSavepoint() throws SQLException {
		throw new SQLException("Operation not supported");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setSavepoint(java.lang.String)
	 */
	final public Savepoint setSavepoint(String name) throws SQLException {
		throw new SQLException("Operation not supported");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#rollback(java.sql.Savepoint)
	 */
	final public void rollback(Savepoint savepoint) throws SQLException {
		throw new SQLException("Operation not supported");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
	 */
	final public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new SQLException("Operation not supported");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#createStatement(int, int, int)
	 */
	final public Statement createStatement(int rsType, int rsConcurrency,
			int resHoldability) throws SQLException {
		throw new SQLException("Operation not supported");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int, int)
	 */
	final public PreparedStatement prepareStatement(String sql, int rsType,
			int rsConcurrency, int resHoldability) throws SQLException {
		throw new SQLException("Operation not supported");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
	 */
	final public CallableStatement prepareCall(String sql, int rsType,
			int rsConcurrency, int resHoldability) throws SQLException {
		throw new SQLException("Operation not supported");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int)
	 */
	final public PreparedStatement prepareStatement(String sql, int autoGeneratedkeys)
			throws SQLException {
		throw new SQLException("Operation not supported");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
	 */
	final public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		throw new SQLException("Operation not supported");
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, java.lang.String[])
	 */
	final public PreparedStatement prepareStatement(String sql,
			String[] columnNames) throws SQLException {
		throw new SQLException("Operation not supported");
	}
}
