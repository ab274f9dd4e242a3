/*
 * Wraps a driver JDBC connection, forwards calls to it, and reports driver failures to an owning
 * pooled connection. init must run first to supply the driver connection, manager, pool identity,
 * version and platform. With a pool identity, most calls throw once the pool's version has moved
 * on or after close, and close only flags the wrapper and sends a close event to the pool. Without
 * one, close closes the driver connection itself. The basic create and prepare overloads wrap
 * their result in a statement wrapper that holds this connection, while the other overloads and
 * the JDBC 4 methods hand back driver objects directly.
 */
package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiJdbcConnMgr;
import com.syrorio.srv.ambry.AmbryRsrc;
import com.syrorio.srv.api.AgiPooledConnection;
import com.syrorio.srv.dbpool.DbPoolRsrc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.ConnectionEvent;

/**
 * A wrapper around the actual database connection that passes most of the work
 * off to the jdbc driver.
 */

public class AgUserConnection
	implements Connection {

	/**
	 * Prints a trace line to standard output, tagged with the pool identity's id, or -1 when the
	 * connection is standalone.
	 */
	public void dp(String msg) {
		long id = -1;

		if (m_cacheIdentity != null) {
			id = m_cacheIdentity.getId();
		}

		System.out.println("..UC[" + id + "]: " + msg);
	}

	protected Connection m_dbConn;
	protected AgiJdbcConnMgr m_connMgr;
	protected AgiPooledConnection m_cacheIdentity;
	/**
	 * Pool version captured at init; throwIfNotConnected and finalize compare it against the pool
	 * identity to detect that the pool has replaced this connection.
	 */
	protected long m_version;
	/**
	 * Set only in pooled mode, by notifyClose; a standalone close clears m_dbConn instead.
	 */
	protected boolean m_isClosed = false;
	protected boolean m_debug = false;
	protected boolean m_deepDebug = false;
	protected AgiDBPlatform m_dbms;
	/**
	 * Holds the SQL of the most recent basic prepareCall or prepareStatement, recorded only while
	 * m_debug is on.
	 */
	protected String m_lastStmt;

	/**
	 * The version check runs first, so a connection the pool has invalidated reports that message
	 * even if it was also closed. A standalone connection is never checked here.
	 */
	void throwIfNotConnected()
		throws SQLException {
		if (m_cacheIdentity != null) {
			if (!m_cacheIdentity.isVersionInSynch(m_version)) {
				throw new SQLException(DbPoolRsrc.getString(9));
			}
			else if (m_isClosed) {
				throw new SQLException(DbPoolRsrc.getString(10));
			}
		}
		else {
			if (m_deepDebug)
				dp("StandAlone ThrowIfNotConnected");
		}
	}

	/**
	 * Walks the exception chain through getNextException. The first link the manager judges
	 * terminal fires a single connectionErrorOccurred event and returns true, and later links are
	 * not examined. The method returns false in standalone mode or when no link is terminal.
	 * Callers in this class ignore the result and rethrow the original exception.
	 */
	public boolean notifyError(SQLException x) {
		boolean isFatal = false;

		if (null != m_cacheIdentity) {
			SQLException sqe = x;

			while (sqe != null) {
			//do they want to kill this client or has the
			//connection been marked for shutdown
				if (m_connMgr.isTerminalException(sqe, m_dbms)) {
					dp(AmbryRsrc.getIC().buildMessage(148, sqe.getMessage(), null));
					ConnectionEvent ce = new ConnectionEvent(m_cacheIdentity, sqe);
					m_cacheIdentity.connectionErrorOccurred(ce);

					return true;
				}

				sqe = sqe.getNextException();
			}
		}
		else {
			if (m_deepDebug)
				dp("StandAlone notifyError");
		}

		return isFatal;
	}

	/**
	 * In pooled mode the driver connection stays open and goes back to the pool through the close
	 * event. In standalone mode it is closed here, any close error is swallowed, and the reference
	 * is nulled so that isClosed reports true.
	 */
	void notifyClose() {
		if (m_cacheIdentity != null) {
			m_isClosed = true;

			ConnectionEvent ce = new ConnectionEvent(m_cacheIdentity);
			m_cacheIdentity.connectionClosed(ce);
		}
		else {
			if (m_dbConn != null) {
				try {
					m_dbConn.close();
				}
				catch (SQLException x) {
				}

				m_dbConn = null;
			}
			if (m_deepDebug)
				dp("StandAlone notifyClose");
		}
	}

	/**
	 * No other method may be called before this. m_deepDebug starts false, so this trace appears
	 * only if setDeepDebug ran before init.
	 */
	public void init(Connection conn, AgiJdbcConnMgr connMgr, AgiPooledConnection cacheIdentity, long version, AgiDBPlatform dbms) {
		m_dbConn = conn;
		m_connMgr = connMgr;
		m_cacheIdentity = cacheIdentity;
		m_version = version;
		m_dbms = dbms;

		if (m_deepDebug)
			dp("init " + m_dbConn + ", " + m_connMgr + ", " + m_cacheIdentity + ", " + m_version);
	}

   /**
    * Every guarded method follows this pattern: check the connection, forward the call, and on a
    * SQLException notify the pool, then rethrow the same exception unchanged.
    */
   public final void clearWarnings() throws SQLException {
		throwIfNotConnected();

		try {
			m_dbConn.clearWarnings();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final void close() throws SQLException {
		if (m_deepDebug)
			dp("close()");

		// Because of this check, closing a pooled connection a second time throws the closed
		// message instead of doing nothing, and a stale version throws as well.
		throwIfNotConnected();

		notifyClose();
	}
   public final void commit() throws SQLException {
		throwIfNotConnected();

		try {
			m_dbConn.commit();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final Statement createStatement() throws SQLException {
		throwIfNotConnected();

		try {
			Statement stmt = m_dbConn.createStatement();

			// The wrapper receives this connection so that work done through the statement can
			// reach back to it.
			return new AgStatement(this, stmt);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		throwIfNotConnected();

		try {
			Statement stmt = m_dbConn.createStatement(resultSetType, resultSetConcurrency);

			return new AgStatement(this, stmt);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final boolean getAutoCommit() throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.getAutoCommit();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final String getCatalog() throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.getCatalog();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final DatabaseMetaData getMetaData() throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.getMetaData();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   /**
    * Skips throwIfNotConnected so it still answers after close. In pooled mode it reports the
    * wrapper's own flag rather than the driver state, because the driver connection stays open
    * inside the pool, and a version mismatch is not reflected here.
    */
   public final boolean isClosed() throws SQLException {
		try {
			if (m_cacheIdentity != null) {
				return m_isClosed;
			}

			// a standalone connection drops its driver connection on close
			if (m_dbConn == null) {
				return true;
			}

			return m_dbConn.isClosed();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final SQLWarning getWarnings() throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.getWarnings();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final boolean isReadOnly() throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.isReadOnly();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final String nativeSQL(String sql) throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.nativeSQL(sql);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final CallableStatement prepareCall(String sql) throws SQLException {
		throwIfNotConnected();

		try {
			// The SQL is recorded before preparing, so after a failed prepare m_lastStmt still
			// holds the statement that failed.
			if (m_debug)
				m_lastStmt = sql;

			CallableStatement cstmt = m_dbConn.prepareCall(sql);

			return new AgCallableStatement(this, cstmt);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throwIfNotConnected();

		try {
			if (m_debug)
				m_lastStmt = sql;

			CallableStatement cstmt = m_dbConn.prepareCall(sql, resultSetType, resultSetConcurrency);

			return new AgCallableStatement(this, cstmt);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final PreparedStatement prepareStatement(String sql) throws SQLException {
		throwIfNotConnected();

		try {
			if (m_debug)
				m_lastStmt = sql;

			PreparedStatement pstmt = m_dbConn.prepareStatement(sql);

			return new AgPreparedStatement(this, pstmt);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throwIfNotConnected();

		try {
			if (m_debug)
				m_lastStmt = sql;

			PreparedStatement pstmt = m_dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency);

			return new AgPreparedStatement(this, pstmt);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final void rollback() throws SQLException {
		throwIfNotConnected();

		try {
			m_dbConn.rollback();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final void setAutoCommit(boolean autoCommit) throws SQLException {
		throwIfNotConnected();

		try {
			m_dbConn.setAutoCommit(autoCommit);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final void setReadOnly(boolean setReadOnly) throws SQLException {
		throwIfNotConnected();

		try {
			m_dbConn.setReadOnly(setReadOnly);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final void setTransactionIsolation(int level) throws SQLException {
		throwIfNotConnected();

		try {
			m_dbConn.setTransactionIsolation(level);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final int getTransactionIsolation() throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.getTransactionIsolation();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final void setCatalog(String catalog) throws SQLException {
		throwIfNotConnected();

		try {
			m_dbConn.setCatalog(catalog);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final Map getTypeMap()  throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.getTypeMap();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}
   public final void setTypeMap(Map map) throws SQLException {
		throwIfNotConnected();

		try {
			m_dbConn.setTypeMap(map);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   public final void setHoldability(int holdability) throws SQLException {
		throwIfNotConnected();

		try {
			m_dbConn.setHoldability(holdability);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   public final int getHoldability() throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.getHoldability();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   public final Savepoint setSavepoint() throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.setSavepoint();
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   public final Savepoint setSavepoint(String name) throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.setSavepoint(name);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   public final void rollback(Savepoint savepoint) throws SQLException {
		throwIfNotConnected();

		try {
			m_dbConn.rollback(savepoint);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

	public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throwIfNotConnected();
		try {
			m_dbConn.releaseSavepoint(savepoint);
		} catch(SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   /**
    * Unlike the two-argument overload, this returns the driver's statement without wrapping it and
    * does not record m_lastStmt.
    */
   public final Statement createStatement(int rsType, int rsConcurrency, int resHoldability) throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.createStatement(rsType, rsConcurrency, resHoldability);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   public final PreparedStatement prepareStatement(String sql, int rsType, int rsConcurrency,
		   								int resHoldability) throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.prepareStatement(sql, rsType, rsConcurrency, resHoldability);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   public final CallableStatement prepareCall(String sql, int rsType, int rsConcurrency,
   									int resHoldability) throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.prepareCall(sql, rsType, rsConcurrency, resHoldability);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   /**
    * Like the other holdability and generated-key overloads here, the driver's statement is
    * returned directly.
    */
   public final PreparedStatement prepareStatement(String sql, int autoGeneratedkeys)
   										throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.prepareStatement(sql, autoGeneratedkeys);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   public final PreparedStatement prepareStatement(String sql, int[] columnIndexes)
   										throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.prepareStatement(sql, columnIndexes);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

   public final PreparedStatement prepareStatement(String sql, String[] columnNames)
   										throws SQLException {
		throwIfNotConnected();

		try {
			return m_dbConn.prepareStatement(sql, columnNames);
		}
		catch (SQLException x) {
			notifyError(x);
			throw x;
		}
	}

	/**
	 * Sends a close event only for a pooled wrapper that is still open and still in sync with the
	 * pool. A version mismatch means the pool has already moved the connection on, so an event
	 * would be spurious. A standalone driver connection is not closed here.
	 */
	public void finalize() {
		if (m_deepDebug)
			dp("finalize()");

		try {
			super.finalize();
		}
		catch (Throwable t) {
		}

		// If the pool version no longer matches us, then the connection has been blown away by someone
		// else, and we don't want to notify that we have closed it.

		if (m_cacheIdentity != null && !m_isClosed && m_cacheIdentity.isVersionInSynch(m_version)) {
			notifyClose();
		}
	}

	public AgiPooledConnection getPooledConnection() {
		return m_cacheIdentity;
	}

	/**
	 * Returns null after a standalone close.
	 */
	public Connection getInternalConnection() {
		return m_dbConn;
	}

	public void setDebug(boolean debug) {
		m_debug = debug;
	}

	/**
	 * Always turns m_debug on, even when passed false.
	 */
	public void setDeepDebug(boolean debug) {
		setDebug(true);
		m_deepDebug = debug;
	}

	/**
	 * Reports that this object wraps no interface, and unwrap returns null for any requested type.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	/**
	 * From here on the JDBC 4 methods forward straight to the driver without throwIfNotConnected
	 * or notifyError, so they run after close and driver errors are not reported to the pool.
	 */
	@Override
	public SQLXML createSQLXML() throws SQLException {
		return m_dbConn.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return m_dbConn.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		m_dbConn.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		m_dbConn.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return m_dbConn.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return m_dbConn.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return m_dbConn.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return m_dbConn.createStruct(typeName,attributes);
	}
	
	@Override
	public Blob createBlob() throws SQLException {
		return m_dbConn.createBlob();
	}
	
	@Override
	public Clob createClob() throws SQLException {
		return m_dbConn.createClob();
	}
	
	@Override
	public NClob createNClob() throws SQLException {
		return m_dbConn.createNClob();
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		m_dbConn.setSchema(schema);
		
	}

	@Override
	public String getSchema() throws SQLException {
		return m_dbConn.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		m_dbConn.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		m_dbConn.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return m_dbConn.getNetworkTimeout();
	}
}
