package com.syrorio.jdbc.jutil;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

/**
 * The members java.sql added after JDBC 3, for the drivers of com.syrorio.jdbc, which were written
 * before them: each throws SQLFeatureNotSupportedException.
 */
public interface Jdbc4CallableStatement extends CallableStatement, Jdbc4PreparedStatement
{
	default <T> T getObject(String name, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default <T> T getObject(int index, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setAsciiStream(String name, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setAsciiStream(String name, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setBinaryStream(String name, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setBinaryStream(String name, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setCharacterStream(String name, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setCharacterStream(String name, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setBlob(String name, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setBlob(String name, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setBlob(String name, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setClob(String name, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setClob(String name, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setClob(String name, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setRowId(String name, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNString(String name, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNCharacterStream(String name, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNCharacterStream(String name, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNClob(String name, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNClob(String name, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNClob(String name, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setSQLXML(String name, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default RowId getRowId(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default RowId getRowId(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default NClob getNClob(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default NClob getNClob(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default SQLXML getSQLXML(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default SQLXML getSQLXML(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default String getNString(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default String getNString(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default Reader getNCharacterStream(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default Reader getNCharacterStream(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default Reader getCharacterStream(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default Reader getCharacterStream(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
