package com.syrorio.jdbc.jutil;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLClientInfoException;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The members java.sql added after JDBC 3, for the drivers of com.syrorio.jdbc, which were written
 * before them: each throws SQLFeatureNotSupportedException.
 */
public interface Jdbc4Connection extends Connection, Jdbc4Wrapper
{
	/** An open connection counts as valid. */
	default boolean isValid(int timeout) throws SQLException { return !isClosed(); }
	default void abort(Executor executor) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	default void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	default Properties getClientInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default String getClientInfo(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setSchema(String schema) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default String getSchema() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default int getNetworkTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
