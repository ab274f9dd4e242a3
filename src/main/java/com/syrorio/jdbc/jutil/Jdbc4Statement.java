package com.syrorio.jdbc.jutil;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

/**
 * The members java.sql added after JDBC 3, for the drivers of com.syrorio.jdbc, which were written
 * before them: each throws SQLFeatureNotSupportedException.
 */
public interface Jdbc4Statement extends Statement, Jdbc4Wrapper
{
	default boolean isClosed() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setPoolable(boolean poolable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default boolean isPoolable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void closeOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default boolean isCloseOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
