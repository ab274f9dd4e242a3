/*
 * Runs SQL text through one OraCursor that the statement keeps and reuses across executions.
 * executeUpdate and executeQuery share the same front part: rewrite brace escapes with JdbcParser,
 * close any open result set, close or create the cursor, then open and parse. An update then calls
 * exec, while a query calls describe, binds the columns and executes before wrapping the cursor in
 * a ResultSet. Each cursor step returns true on failure; the cursor's exception is then taken, the
 * cursor is finalized and the exception is thrown. close releases the cursor and unregisters the
 * statement from its Connection, after which checkStatement rejects further calls.
 */
package com.syrorio.jdbc.oracle;

import com.syrorio.jdbc.jutil.JdbcParser;

import java.sql.SQLException;
import java.sql.SQLWarning;

public class Statement implements java.sql.Statement, com.syrorio.jdbc.jutil.Jdbc4Statement
{
	/**
	 * The fetch size given here is passed to every OraCursor and ResultSet this statement creates.
	 */
	public Statement(Connection connIn, OraConnection oraconnIn, int fetchsizeIn)
	{
		m_conn = connIn;
		m_oraconn = oraconnIn;
		m_fetchsize = fetchsizeIn;
	}

	public void 		cancel() throws SQLException
	{
		checkStatement();
		// cancel returns true on failure, the same convention the cursor methods use.
		if (!m_oraconn.cancel())
			return;
		throw m_oraconn.getException();
	}

	public void 		close() throws SQLException
	{
		if (m_closed)
			return;
		// The cursor is finalized before the statement is removed from the connection; m_closed is
		// set last, so a repeated close returns at the check above.
		closeCursor(true);
		m_conn.removeStmt(this);
		m_closed = true;
	}

	public int			executeUpdate(String update) throws SQLException
	{
		checkStatement();
		checkArg(update);
		// Any '{' character sends the whole text through JdbcParser to rewrite escape syntax.
		if (update.indexOf('{') != -1)
		{
			JdbcParser jp = new JdbcParser(update);
			update = jp.getPrepareStmt();
		}
		// Errors from closing the previous result set are ignored, so they cannot block the new
		// execution.
		if (null != m_resultset)
		{
			try {
				m_resultset.close();
			} catch (SQLException y) {}
			m_resultset = null;
		}
		m_updatecnt = 0;

		// An existing cursor is only closed (bFinalize false) and then reused; a new cursor is
		// made only when none is held.
		if (null != m_oracursor) closeCursor(false);
		else m_oracursor = new OraCursor(m_oraconn, m_fetchsize);
		boolean bReturn = m_oracursor.open();
		if (bReturn) {
			SQLException x = m_oracursor.getException();
			// The failed cursor is finalized and dropped, so the next execution builds a fresh
			// one.
			closeCursor(true);
			throw x;
		}
		bReturn = m_oracursor.parse(update);
		if (bReturn) {
			SQLException x = m_oracursor.getException();
			closeCursor(true);
			throw x;
		}
		bReturn = m_oracursor.exec();
		if (bReturn) {
			SQLException x = m_oracursor.getException();
			closeCursor(true);
			throw x;
		}
		// After exec, the cursor's row count is the update count returned to the caller.
		m_updatecnt = m_oracursor.m_rowcount;
		m_resultset = null;
		m_closed = false;
		return m_updatecnt;
	}

	public java.sql.ResultSet
						executeQuery(String query) throws SQLException
	{
		checkStatement();
		checkArg(query);
		if (query.indexOf('{') != -1)
		{
			JdbcParser jp = new JdbcParser(query);
			query = jp.getPrepareStmt();
		}
		if (null != m_resultset)
		{
			try {
				m_resultset.close();
			} catch (SQLException y) {}
			m_resultset = null;
		}
		m_updatecnt = 0;

		if (null != m_oracursor) closeCursor(false);
		else m_oracursor = new OraCursor(m_oraconn, m_fetchsize);
		boolean bReturn = m_oracursor.open();
		if (bReturn) {
			SQLException x = m_oracursor.getException();
			closeCursor(true);
			throw x;
		}
		bReturn = m_oracursor.parse(query);
		if (bReturn) {
			SQLException x = m_oracursor.getException();
			closeCursor(true);
			throw x;
		}
		bReturn = m_oracursor.describe();
		if (bReturn) {
			SQLException x = m_oracursor.getException();
			closeCursor(true);
			throw x;
		}
		// This check must follow describe, and the fetch size change it makes comes before
		// bindSelectColumns. m_fetchsize stays at 1 for every later cursor this statement creates.
		if (m_oracursor.blobColumnPresent()) {
			m_fetchsize = 1;
			m_oracursor.m_fetchsize = 1;
		}

		bReturn = m_oracursor.bindSelectColumns();
		if (bReturn) {
			SQLException x = m_oracursor.getException();
			closeCursor(true);
			throw x;
		}

		// 1403 is Oracle's "no data found" code
		if (m_oracursor.blobColumnPresent()) {
			// Queries with a blob column only exec and then prepLongBinary; other queries use
			// execFetch. For both paths, a failure with code 1403 falls through instead of
			// throwing.
			bReturn = m_oracursor.exec();
			if (bReturn && m_oracursor.m_crc != 1403) {
				SQLException x = m_oracursor.getException();
				closeCursor(true);
				throw x;
			}
			m_oracursor.prepLongBinary();
		} else {
			bReturn = m_oracursor.execFetch();
			if (bReturn && m_oracursor.m_crc != 1403) {
				SQLException x = m_oracursor.getException();
				closeCursor(true);
				throw x;
			}
		}
		m_resultset = new ResultSet(m_oraconn, this, m_oracursor, m_fetchsize);
		// On 1403 the result set starts at end of data, and its fetch size is replaced by the
		// cursor's row count.
		if (m_oracursor.m_crc == 1403) {
			m_resultset.m_eof = true;
			m_resultset.m_fetchsize = m_oracursor.m_rowcount;
		}
		m_closed = false;
		return m_resultset;
	}

	public boolean		execute(String exec) throws SQLException
	{
		return false;
	}

	/**
	 * An unclosed statement is closed during finalization, and every Throwable is swallowed.
	 */
	public void 		finalize()
	{
		try
		{
			super.finalize();
			if (m_closed)
				return;
			this.close();
		}
		catch (Throwable x) {}
	}

	public void 		clearWarnings() throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(12));
	}

	public int			getMaxFieldSize() throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(12));
	}

	public int			getMaxRows() throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(12));
	}

	/**
	 * Only one result per execution exists. This closes the current result set, sets the update
	 * count to -1 and always returns false.
	 */
	public boolean		getMoreResults() throws SQLException
	{
		// Unlike the execute methods, an exception from closing the result set propagates here and
		// leaves m_resultset set.
		checkStatement();
		if (m_resultset != null) m_resultset.close();
		m_resultset = null;
		m_updatecnt = -1;
		return false;
	}

	public java.sql.ResultSet
						getResultSet() throws SQLException
	{
		return m_resultset;
	}

	public int			getQueryTimeout() throws SQLException
	{
		return 0;
	}

	public int			getUpdateCount() throws SQLException
	{
		return m_updatecnt;
	}

	public SQLWarning	getWarnings() throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(12));
	}

	public void 		setMaxFieldSize(int maxfldsizeIn) throws SQLException
	{
	}

	public void 		setMaxRows(int maxrowsIn) throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(12));
	}

	public void 		setCursorName(String name) throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(10));
	}

	public void			setEscapeProcessing(boolean bEscape) throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(10));
	}

	public void 		setQueryTimeout(int timeout) throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(10));
	}

	public void 		addBatch(String sql) throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(10));
	}

	public void 		clearBatch() throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(10));
	}

	public int [] 		executeBatch() throws SQLException
	{
		throw new SQLException(OracleRsrc.getString(10));
	}

	public java.sql.Connection
						getConnection() throws SQLException
	{
		return m_conn;
	}

	public void 		setFetchDirection(int direction) throws SQLException
	{
		return;
	}

	public int			getFetchDirection() throws SQLException
	{
		return java.sql.ResultSet.FETCH_FORWARD;
	}

	public void 		setFetchSize(int rows) throws SQLException
	{
		return;
	}

	public int			getFetchSize() throws SQLException
	{
		return 0;
	}

	public int			getResultSetType() throws SQLException
	{
		return java.sql.ResultSet.TYPE_FORWARD_ONLY;
	}

	public int			getResultSetConcurrency() throws SQLException
	{
		return java.sql.ResultSet.CONCUR_READ_ONLY;
	}

	/**
	 * A null SQL string is rejected with resource message 0 before any cursor work.
	 */
	protected final void
						checkArg(String arg) throws SQLException
	{
		if (arg != null)
			return;
		throw new SQLException(OracleRsrc.getString(0));
	}

	protected final void
						checkStatement() throws SQLException
	{
		if (!m_closed)
			return;
		throw new SQLException(OracleRsrc.getString(2));
	}

	/**
	 * Does nothing when no cursor is held. Otherwise it closes any result set, then closes the
	 * cursor. With bFinalize true it also finalizes the cursor and drops it, so the next execution
	 * creates a new one.
	 */
	protected final void
						closeCursor(boolean bFinalize)
	{
		if (null == m_oracursor)
				return;
		if (null != m_resultset) {
			try {
				m_resultset.close();
			} catch (SQLException x) {}
			m_resultset = null;
		}
		if (m_oracursor != null)
		{
			m_oracursor.close();
			if (bFinalize)
			{
				m_oracursor.finalize();
				m_oracursor = null;
			}
		}
	}

	public boolean getMoreResults(int current) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public java.sql.ResultSet getGeneratedKeys() throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}
	
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}
	
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}
	
	public boolean	execute(String sql, int[] columnIndexes) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public int getResultSetHoldability()
	{
		return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	protected Connection		m_conn;
	protected OraConnection 	m_oraconn;
	protected OraCursor			m_oracursor;
	protected int				m_fetchsize;
	/**
	 * Holds 0 after a query, the affected row count after an update, and -1 after getMoreResults.
	 */
	protected int				m_updatecnt;
	/**
	 * Only close sets this true; each successful execute sets it back to false.
	 */
	protected boolean			m_closed;
	protected ResultSet			m_resultset;
	protected boolean			m_bMetaStatement;
}
