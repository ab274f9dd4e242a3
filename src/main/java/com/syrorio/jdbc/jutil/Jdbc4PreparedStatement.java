package com.syrorio.jdbc.jutil;

import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

/**
 * The members java.sql added after JDBC 3, for the drivers of com.syrorio.jdbc, which were written
 * before them: each throws SQLFeatureNotSupportedException.
 */
public interface Jdbc4PreparedStatement extends PreparedStatement, Jdbc4Statement
{
	default void setAsciiStream(int index, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setAsciiStream(int index, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setBinaryStream(int index, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setBinaryStream(int index, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setCharacterStream(int index, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setCharacterStream(int index, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setBlob(int index, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setBlob(int index, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setClob(int index, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setClob(int index, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setRowId(int index, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNString(int index, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNCharacterStream(int index, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNCharacterStream(int index, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNClob(int index, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNClob(int index, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setNClob(int index, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void setSQLXML(int index, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
