package com.syrorio.jdbc.jutil;

import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

/**
 * The members java.sql added after JDBC 3, for the drivers of com.syrorio.jdbc, which were written
 * before them: each throws SQLFeatureNotSupportedException.
 */
public interface Jdbc4ResultSet extends ResultSet, Jdbc4Wrapper
{
	default <T> T getObject(int index, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default <T> T getObject(String name, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default boolean isClosed() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default RowId getRowId(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default RowId getRowId(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default NClob getNClob(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default NClob getNClob(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default SQLXML getSQLXML(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default SQLXML getSQLXML(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default String getNString(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default String getNString(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default Reader getNCharacterStream(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default Reader getNCharacterStream(int index) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateAsciiStream(String name, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateAsciiStream(String name, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateAsciiStream(int index, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateAsciiStream(int index, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateBinaryStream(String name, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateBinaryStream(int index, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateBinaryStream(String name, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateBinaryStream(int index, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateCharacterStream(String name, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateCharacterStream(int index, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateCharacterStream(int index, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateCharacterStream(String name, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateBlob(int index, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateBlob(String name, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateBlob(String name, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateBlob(int index, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateClob(int index, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateClob(String name, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateClob(int index, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateClob(String name, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateRowId(int index, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateRowId(String name, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNString(int index, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNString(String name, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNClob(String name, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNClob(int index, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNClob(String name, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNClob(int index, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNClob(String name, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNClob(int index, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateSQLXML(String name, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateSQLXML(int index, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNCharacterStream(String name, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNCharacterStream(int index, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNCharacterStream(String name, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default void updateNCharacterStream(int index, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
