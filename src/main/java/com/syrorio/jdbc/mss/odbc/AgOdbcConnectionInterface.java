/*
 * Declares the connection contract that AgOdbcConnection implements: the standard JDBC connection
 * calls plus access to the raw ODBC connection handle, the stored URL, the ODBC version and a
 * closed-state check.
 */
package com.syrorio.jdbc.mss.odbc;

/**
 * Common interface for AgOdbc connections.
 *
 */
public interface AgOdbcConnectionInterface extends java.sql.Connection  {

	/**
	 * In AgOdbcConnection this returns only what setURL stored; init never sets it, so it stays
	 * null until then.
	 */
	public String getURL();

	/**
	 * In AgOdbcConnection the handle is 0 until init allocates one.
	 */
	public int getHDBC();

	public void clearWarnings() throws java.sql.SQLException;

	public boolean isClosed() throws java.sql.SQLException;

	public void close() throws java.sql.SQLException;

	public void commit() throws java.sql.SQLException;

	public void rollback() throws java.sql.SQLException;

	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException;

	public String nativeSQL(String sqlstring) throws java.sql.SQLException;

	public void setTransactionIsolation(int level) throws java.sql.SQLException;

	public int getTransactionIsolation() throws java.sql.SQLException;

	public java.sql.Statement createStatement() throws java.sql.SQLException;

	public java.sql.PreparedStatement prepareStatement(String sqlstring)
			throws java.sql.SQLException;

	public boolean isReadOnly() throws java.sql.SQLException;

	public java.sql.CallableStatement prepareCall(String procstring)
			throws java.sql.SQLException;

	/**
	 * In AgOdbcConnection a failed info query falls back to "-1", whose first two characters give
	 * -1.
	 */
	public int getODBCVer();

	public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException;

	public void setAutoCommit(boolean autoCommitOn) throws java.sql.SQLException;

	public boolean getAutoCommit() throws java.sql.SQLException;

	public void setCatalog(String catalog) throws java.sql.SQLException;

	public String getCatalog() throws java.sql.SQLException;

	public void setReadOnly(boolean readonly) throws java.sql.SQLException;

	/**
	 * In AgOdbcConnection this throws SQLException once closed; commit, rollback and the option
	 * setters call it first.
	 */
	public void validateConnection() throws java.sql.SQLException;

}
