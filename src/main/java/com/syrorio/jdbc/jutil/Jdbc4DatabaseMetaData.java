package com.syrorio.jdbc.jutil;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The members java.sql added after JDBC 3, for the drivers of com.syrorio.jdbc, which were written
 * before them: each throws SQLFeatureNotSupportedException.
 */
public interface Jdbc4DatabaseMetaData extends DatabaseMetaData, Jdbc4Wrapper
{
	default ResultSet getSchemas(String name, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default RowIdLifetime getRowIdLifetime() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default ResultSet getFunctions(String name, String x, String x2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default ResultSet getFunctionColumns(String name, String x, String x2, String x3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default ResultSet getPseudoColumns(String name, String x, String x2, String x3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	default boolean generatedKeyAlwaysReturned() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
