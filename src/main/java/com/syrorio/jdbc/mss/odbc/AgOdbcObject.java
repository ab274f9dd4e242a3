package com.syrorio.jdbc.mss.odbc;

import java.sql.DriverManager;
import java.sql.Types;

/**
 * Base of the ODBC driver's classes: the ODBC return codes and C data types they pass to the native
 * layer, tracing through the JDBC log writer (DriverManager.setLogWriter), and the shared
 * threading flag that AgOdbc sets from its settings.
 */
public class AgOdbcObject
{
	// ODBC return codes
	public static final int SQL_SUCCESS = 0;
	public static final int SQL_SUCCESS_WITH_INFO = 1;
	public static final int SQL_NEED_DATA = 99;
	public static final int SQL_NO_DATA = 100;
	public static final int SQL_ERROR = -1;
	public static final int SQL_INVALID_HANDLE = -2;

	// SQLStatistics and SQLSpecialColumns arguments
	public static final int SQL_INDEX_UNIQUE = 0;
	public static final int SQL_INDEX_ALL = 1;
	public static final int SQL_QUICK = 0;
	public static final int SQL_ENSURE = 1;
	public static final int SQL_NO_NULLS = 0;
	public static final int SQL_NULLABLE = 1;

	// ODBC C data types
	public static final int SQL_C_CHAR = 1;
	public static final int SQL_C_FLOAT = 7;
	public static final int SQL_C_DOUBLE = 8;
	public static final int SQL_C_DATE = 9;
	public static final int SQL_C_TIME = 10;
	public static final int SQL_C_TIMESTAMP = 11;
	public static final int SQL_C_BINARY = -2;
	public static final int SQL_C_SSHORT = -15;
	public static final int SQL_C_SLONG = -16;
	public static final int SQL_C_STINYINT = -26;

	/**
	 * True unless the setting named by AgOdbc.SINGLE_THREAD_PROP asks for one shared library
	 * object; then every connection goes through the driver's AgOdbc.
	 */
	public static boolean DB_SUPPORTS_MULTITHREADING = true;

	/**
	 * Turns on the debug checks (open statement counts on SQL Server connections), by the system
	 * property com.syrorio.jdbc.mss.odbc.debug.
	 */
	protected static final boolean DEBUG_ON = Boolean.getBoolean("com.syrorio.jdbc.mss.odbc.debug");

	/** True while a JDBC log writer is set. */
	public static boolean TracingOn()
	{
		return DriverManager.getLogWriter() != null;
	}

	/** Writes one line to the JDBC log writer. */
	public static void trace(String s)
	{
		DriverManager.println(s);
	}

	/** Prints a debug line. */
	protected static void dp(String s)
	{
		System.out.println(s);
	}

	/**
	 * The C data type a value of the JDBC type is exchanged in: binary types as bytes, the small
	 * integers, reals, doubles, dates, times and timestamps in their own C types, and every other
	 * type (characters, BIT, BIGINT, DECIMAL, NUMERIC) as text.
	 */
	protected static int convertCType(int sqlType)
	{
		switch (sqlType) {
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return SQL_C_BINARY;
			case Types.TINYINT:
				return SQL_C_STINYINT;
			case Types.SMALLINT:
				return SQL_C_SSHORT;
			case Types.INTEGER:
				return SQL_C_SLONG;
			case Types.REAL:
				return SQL_C_FLOAT;
			case Types.FLOAT:
			case Types.DOUBLE:
				return SQL_C_DOUBLE;
			case Types.DATE:
				return SQL_C_DATE;
			case Types.TIME:
				return SQL_C_TIME;
			case Types.TIMESTAMP:
				return SQL_C_TIMESTAMP;
			default:
				return SQL_C_CHAR;
		}
	}
}
