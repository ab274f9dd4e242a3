/*
 * Wraps a driver Statement so that its results and errors are tied to an AgUserConnection. Each
 * method forwards to the wrapped statement; on SQLException it first calls the connection's
 * notifyError and then rethrows the same exception, so callers still get the driver's error
 * unchanged. Result sets from executeQuery and getResultSet are wrapped in AgResultSet with the
 * same connection, and getConnection returns that connection rather than the driver's.
 */
package com.syrorio.srv.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class AgStatement implements Statement
{
    /**
     * The driver statement every call forwards to; set once in the constructor.
     */
    private Statement m_stmt = null;

    /**
     * Receives every error notification and is handed to each AgResultSet this wrapper creates.
     */
    protected final AgUserConnection m_con;

    AgStatement(AgUserConnection con, Statement stmt)
    {
	// Both arguments are required; null for either raises IllegalArgumentException.
	if ((null == con) || 
	    (null == stmt)) {
	    throw new IllegalArgumentException();
	}
	    
	m_con  = con;
	m_stmt = stmt;
    }

    protected final void processSQLException(
	SQLException e) throws SQLException {
	// Notifies before throwing, so the connection learns of each error passing through this
	// wrapper before the caller does.
	m_con.notifyError(e);
	throw e;
    }

    public ResultSet executeQuery(String sql) throws SQLException {
	try {
	    ResultSet rs = m_stmt.executeQuery(sql);
	    // A null driver result stays null instead of being wrapped.
	    if (null == rs)
		return null;
	    else
		return new AgResultSet(m_con, rs);
	} catch (SQLException e) {
	    processSQLException(e);
	    // processSQLException always throws, so this line is never reached; it gives the method a
	    // terminating path, which Java requires for a non-void method.
	    throw e;
	}
    }

    public int executeUpdate(String sql) throws SQLException {
	try {
	    return m_stmt.executeUpdate(sql);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public void close() throws SQLException {
	try {
	    // Closing forwards only to the driver statement, since this wrapper holds no other
	    // resources.
	    m_stmt.close();
	} catch (SQLException e) {
	    // In void methods the exception thrown inside processSQLException is what propagates, so
	    // no second throw is needed.
	    processSQLException(e);
	}
    }

    public int getMaxFieldSize() throws SQLException {
	try {
	    return m_stmt.getMaxFieldSize();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public void setMaxFieldSize(int max) throws SQLException {
	try {
	    m_stmt.setMaxFieldSize(max);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public int getMaxRows() throws SQLException {
	try {
	    return m_stmt.getMaxRows();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public void setMaxRows(int max) throws SQLException {
	try {
	    m_stmt.setMaxRows(max);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
	try {
	    m_stmt.setEscapeProcessing(enable);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public int getQueryTimeout() throws SQLException {
	try {
	    return m_stmt.getQueryTimeout();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public void setQueryTimeout(int seconds) throws SQLException {
	try {
	    m_stmt.setQueryTimeout(seconds);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void cancel() throws SQLException {
	try {
	    m_stmt.cancel();
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public SQLWarning getWarnings() throws SQLException {
	try {
	    return m_stmt.getWarnings();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public void clearWarnings() throws SQLException {
	try {
	    m_stmt.clearWarnings();
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void setCursorName(String name) throws SQLException {
	try {
	    m_stmt.setCursorName(name);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public boolean execute(String sql) throws SQLException {
	try {
	    return m_stmt.execute(sql);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public ResultSet getResultSet() throws SQLException {
	try {
	    ResultSet rs = m_stmt.getResultSet();
	    // Wrapped like executeQuery so the result carries the same connection.
	    if (null == rs)
		return null;
	    else
		return new AgResultSet(m_con, rs);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public int getUpdateCount() throws SQLException {
	try {
	    return m_stmt.getUpdateCount();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public boolean getMoreResults() throws SQLException {
	try {
	    return m_stmt.getMoreResults();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public void setFetchDirection(int direction) throws SQLException {
	try {
	    m_stmt.setFetchDirection(direction);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public int getFetchDirection() throws SQLException {
	try {
	    return m_stmt.getFetchDirection();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public void setFetchSize(int rows) throws SQLException {
	try {
	    m_stmt.setFetchSize(rows);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public int getFetchSize() throws SQLException {
	try {
	    return m_stmt.getFetchSize();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public int getResultSetConcurrency() throws SQLException {
	try {
	    return m_stmt.getResultSetConcurrency();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public int getResultSetType() throws SQLException {
	try {
	    return m_stmt.getResultSetType();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public void addBatch(String sql) throws SQLException {
	try {
	    m_stmt.addBatch(sql);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public void clearBatch() throws SQLException {
	try {
	    m_stmt.clearBatch();
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public int[] executeBatch() throws SQLException {
	try {
	    // Returns the driver's update counts unchanged.
	    return m_stmt.executeBatch();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public Connection getConnection() throws SQLException {
	try {
	    // The driver call still runs so that a failing statement raises and reports its
	    // SQLException; its return value is discarded in favour of m_con.
	    m_stmt.getConnection();
	    return m_con;
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public boolean getMoreResults(int current) throws SQLException {
	try {
	    return m_stmt.getMoreResults(current);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public ResultSet getGeneratedKeys() throws SQLException {
	try {
	    // Generated keys are returned as the driver's own ResultSet, not wrapped in AgResultSet.
	    return m_stmt.getGeneratedKeys();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public int executeUpdate(String sql, int autoGeneratedKeys)
	throws SQLException {
	try {
	    return m_stmt.executeUpdate(sql, autoGeneratedKeys);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public int executeUpdate(String sql, int[] columnIndexes)
	throws SQLException {
	try {
	    return m_stmt.executeUpdate(sql, columnIndexes);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public int executeUpdate(String sql, String[] columnNames)
	throws SQLException {
	try {
	    return m_stmt.executeUpdate(sql, columnNames);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public boolean execute(String sql, int autoGeneratedKeys)
	throws SQLException {
	try {
	    return m_stmt.execute(sql, autoGeneratedKeys);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public boolean execute(String sql, int[] columnIndexes)
	throws SQLException {
	try {
	    return m_stmt.execute(sql, columnIndexes);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public boolean execute(String sql, String[] columnNames)
	throws SQLException {
	try {
	    return m_stmt.execute(sql, columnNames);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public int getResultSetHoldability() throws SQLException {
	try {
	    return m_stmt.getResultSetHoldability();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public void closeOnCompletion() throws SQLException {
	try {
	    m_stmt.closeOnCompletion();
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public boolean isCloseOnCompletion() throws SQLException {
	try {
	    return m_stmt.isCloseOnCompletion();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public boolean isClosed() throws SQLException {
	try {
	    return m_stmt.isClosed();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public boolean isPoolable() throws SQLException {
	try {
	    return m_stmt.isPoolable();
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public boolean isWrapperFor(Class<?> type) throws SQLException {
	try {
	    // Asks the wrapped statement, so only the driver's types are considered, not this
	    // wrapper's.
	    return m_stmt.isWrapperFor(type);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }

    public void setPoolable(boolean flag) throws SQLException {
	try {
	    m_stmt.setPoolable(flag);
	} catch (SQLException e) {
	    processSQLException(e);
	}
    }

    public <T> T unwrap(Class<T> type) throws SQLException {
	try {
	    // Unwrapping is delegated, so the result comes from the driver statement rather than this
	    // wrapper.
	    return m_stmt.unwrap(type);
	} catch (SQLException e) {
	    processSQLException(e);
	    throw e;
	}
    }
}
