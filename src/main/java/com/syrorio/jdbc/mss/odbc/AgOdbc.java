package com.syrorio.jdbc.mss.odbc;

import com.syrorio.rt.util.AGC;

import java.math.BigDecimal;
import java.sql.DataTruncation;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * AgOdbc
 *
 * This is the JDBC JNI wrapper class. This class is NOT thread safe by itself.
 * Generally all methods have to be synchronized before calling native code,
 * and using a handle. In the case of SQLError the native code is synchronized.
 * To call SQLError functions with a shared handle, synchronize at the highest method call available.
 */

public class AgOdbc
	extends AgOdbcObject
	{
	// the environment handle
	protected int		m_hENV;
	// the statement handle
	protected int		m_hSTMT = 0;
	// number of the parameter needing data
	protected int		m_param = 0;
	// vendor error code passed to generated exceptions
	protected int		m_vendorErrorCode;
	// utility integer for returning info values
	protected int		m_info_int;
	// utility byte array to return String values
	private byte[]		m_info_bytes;
	// null indicator for data and parameter retrieval
	protected int		m_wasNull;
	/**
	 * Running byte count for the binary getters. It is -1 once the end of the data stream has been
	 * reached, and it stays -1 for later calls on this instance.
	 */
	protected int 		m_bytesRead = 0;
	/**
	 * Scratch calendar shared by all date and time binds. Only synchronized methods touch it.
	 */
	private Calendar	m_calendar;
	
	protected native boolean	connection_init(int retries, int maxconn);
	protected native int	sql_alloc_env(int henv);
	protected native int	sql_free_env(int henv);
	protected native int	sql_alloc_connect();
	protected native int	sql_get_connection_option(int hdbc, int option);
	protected native int	sql_set_connection_option(int hdbc, int option, int value);
	protected native String	sql_get_connection_option_string(int hdbc, int option);
	protected native int	sql_set_connection_option_string(int hdbc, int option, String value);
	protected native int	sql_disconnect(int hdbc);
	protected native int	sql_freeconnect(int hdbc);
	protected native int	sql_browseconnect(int hdbc, String connStrIn, byte[] connStrOut);
	protected native void	sql_setCharacterEncodingToUNICODE(int hdbc, boolean isUnicode);
	protected native int	sql_driverconnect(int hdbc, String connStrIn);
	protected native int	sql_allocstmt(int hdbc, int m_hstmt);
	protected native int	sql_freestmt(int hdbc, int hstmt, int fParam);
	protected native int	sql_transact(int henv, int hdbc, int option);
	protected native int	sql_fetch(int hdbc, int hstmt);
	protected native int	sql_fetch_scroll(int hdbc, int hstmt, int direction, int offset);
	protected native int	sql_cancel(int hdbc, int hstmt);
	protected native int	sql_prepare(int hdbc, int hstmt, String sqlstring);
	protected native int	sql_exec_direct(int hdbc, int hstmt, String sqlstring);
	protected native int	AG_sql_exec_direct(int hdbc, int hstmt, byte[] byteval);
	protected native String	sql_native_sql(int hdbc, String in);
	protected native int	sql_execute(int hdbc, int hstmt);
	protected native int	sql_rowcount(int hdbc, int hstmt);
	protected native int	sql_num_result_cols(int hdbc, int hstmt);
	protected native int	sql_numparams(int hdbc, int hstmt);
	protected native int	sql_param_data(int hdbc, int hstmt, int type);
	protected native int	sql_more_results(int hdbc, int hstmt);
	protected native int	sql_get_stmt_option(int hdbc, int hstmt, int opt);
	protected native int	sql_get_stmt_attr(int hdbc, int hstmt, int attribute);
	protected native int	sql_set_stmt_attr(int hdbc, int hstmt, int attribute, int value, int str_length);
	protected native int	sql_set_stmt_option(int hdbc, int hstmt, int opt, int value);
	protected native int	sql_get_type_info(int hdbc, int hstmt,int type);
	protected native int	sql_get_info(int hdbc, int info_type, int _info_bytes);
	protected native int	sql_get_info_string(int hdbc, int infoType, int _info_len, byte[] info_bytes);
	protected native int	sql_set_cursor_name(int hdbc, int hstmt, String cursor_name);
	protected native String	sql_get_cursor_name(int hdbc, int hstmt);
	protected native int	sql_tables(int hdbc, int hstmt, String qualifier, String owner, String tablename, String parm);
	protected native int	sql_special_columns(int hdbc, int hstmt, int special_type, String qual, String owner, String table, int confidence, int nullable);
	protected native int	sql_columns(int hdbc, int hstmt, String qual, String owner, String table, String colname);
	protected native int	sql_table_privileges(int hdbc, int hstmt, String qual, String owner, String tname);
	protected native int	sql_column_privileges(int hdbc, int hstmt, String qual, String owner, String table_name, String column_name);
	protected native int	sql_procedures(int hdbc, int hstmt, String procQualifier, String owner, String name);
	protected native int	sql_procedure_columns(int hdbc, int hstmt, String procQualifier, String owner, String procname, String colname);
	protected native int	sql_primary_keys(int hdbc, int hstmt, String qual, String owner, String table);
	protected native int	sql_foreign_keys(int hdbc, int hstmt, String pk_qual, String pk_owner, String pk_table, String fk_qual, String fk_owner, String fk_table);
	protected native int	sql_col_attributes(int hdbc, int hstmt, int colnum, int colAttr);
	protected native int	sql_col_string_attributes(int hdbc, int hstmt, int colnum, int colAttr, int bufLen, byte[] retArray);
	protected native int	sql_statistics(int hdbc, int hstmt, String qualifier, String owner, String tablename, int IndexType, int Parm3);
	// bind statements
	protected native int	sql_put_data(int hdbc, int hstmt, byte[] chunk, int parmnum);
	protected native int	sql_get_data_integer(int hdbc, int hstmt, int colnum, int null_ptr);
	protected native Float	sql_get_data_float(int hdbc, int hstmt, int colnum, int null_ptr);
	protected native Double	sql_get_data_double(int hdbc, int hstmt, int colnum, int null_ptr);
	protected native String	sql_get_data_string(int hdbc, int hstmt, int colnum, int bufLen, int null_ptr);
	protected native Date	sql_get_data_date(int hdbc, int hstmt, int colnum, int null_ptr);
	protected native Time	sql_get_data_time(int hdbc, int hstmt, int colnum, int null_ptr);
	protected native Timestamp	sql_get_data_timestamp(int hdbc, int hstmt, int colnum, int null_ptr);
	protected native int	sql_get_data_binary(int hdbc, int hstmt, int colnum, int colType, byte[] bindchar, int parmlen, int total_read, int null_ptr);
	protected native int	sql_get_data_binary_offset(int hdbc, int hstmt, int colnum, int colType, byte[] bindchar, int offset, int parmlen, int total_read, int null_ptr);
	protected native Object sql_get_output_parm_obj(int hdbc, int hstmt, int parmnum, int outtype, int null_ptr);
	protected native int	sql_get_parm_len(int hdbc, int hstmt, int parmnum, int null_ptr);
	protected native int	sql_bind_parameter_string(int hdbc, int hstmt, int bindparm, int bindtype, int len, int scale, String bindvalue);
	protected native int	sql_bind_output_parameter(int hdbc, int hstmt, int bindparm, int outtype, int len, int scale);
	protected native int	sql_bind_parameter_date(int hdbc, int hstmt, int bindparm, int year, int month, int day);
	protected native int	sql_bind_parameter_time(int hdbc, int hstmt, int bindparm, int hours, int minutes, int seconds);
	protected native int	sql_bind_parameter_timestamp(int hdbc, int hstmt, int col, int year, int month, int day, int hour, int minute, int second, int nano);
	protected native int	sql_bind_parameter_null(int hdbc, int hstmt, int bindparm, int bindtype);
	protected native int 	sql_bind_parameter_float(int hdbc, int hstmt, int col, int type, int null_ptr, float fl);
	protected native int	sql_bind_parameter_binary(int hdbc, int hstmt, int col, int type, byte[] bindchar, int parmlen);
	protected native int	sql_bind_parameter_at_exec(int hdbc, int hstmt, int bindparm, int type, int len);
	protected native int	sql_bind_parameter_int(int hdbc, int hstmt, int col, int type, int i);
	protected native int	sql_bind_parameter_long(int hdbc, int hstmt, int col, int type, long i);
	protected native int	sql_bind_parameter_double(int hdbc, int hstmt, int col, int type, int len, double dbl);
	protected synchronized native int sql_error(int henv, int hdbc, int hstmt, byte[] sqlstate, byte[] errormessage, String errorlevel);
	protected native int	sql_bind_col_int(int hdbc, int hstmt, int col, int type, int i);
	protected native int 	sql_bind_col_float(int hdbc, int hstmt, int col, int type, float fl);
	protected native int	sql_bind_col_double(int hdbc, int hstmt, int col, int type, double dbl);
	protected native int	sql_bind_col_string(int hdbc, int hstmt, int col, int type, String bindvalue);
	protected native int	sql_bind_col_null(int hdbc, int hstmt, int colnum);
	protected native int	sql_bind_col_datetime(int hdbc, int hstmt, int colnum, int type, int year, int month, int day, int hour, int minute, int second, int nanoseconds);
	protected native int	sql_bind_col_binary(int hdbc, int hstmt, int col, int type, byte[] bindchar, int parmlen);
	
	protected native int	sql_set_pos(int hdbc, int hstmt, int rownum, int operation, int lock_type);
	protected native int	get_row_status(int hdbc, int hstmt);

	public static final int MajorVersion = 1;
	public static final int MinorVersion = 2001;
	/**
	 * Passed to connection_init in the constructor as the connection limit for the native layer.
	 */
	public static final int MAX_CONNECTIONS = 256; 
	public static final String SUNVM_AGLIBNAME = "agmss_jni";
	public static final String MBCS_AGLIBNAME_PROP = "com.syrorio.srv.ambry.mbcs.AgOdbc";
	public static final String SINGLE_THREAD_PROP = "com.syrorio.srv.ambry.SingleThread.AgOdbc";
	public static boolean m_MBCS = false;
	// a single class variable indicating if the 
	// library is loaded and ready to be used
	private static boolean m_isLibraryLoaded = false;

	public synchronized int GetRowStatus(int hdbc, int hstmt) throws SQLException {
		if (TracingOn()) trace("ODBC::GetRowStatus ");
		return get_row_status(hdbc, hstmt);
	}
	
	// Allocate an environment handle
	public synchronized int SQLAllocEnv() throws SQLException 
	{
		if (TracingOn()) trace("ODBC::SQLAllocEnv Allocating Environment handle ");
		// Any non-zero code throws a general S1000 error without reading the ODBC diagnostics.
		int RETCODE = sql_alloc_env(m_hENV);
		if (RETCODE != 0) {
			if (TracingOn()) trace("hENV Allocation failed rc:" + RETCODE);
			throwGeneralError();
		} else {
			if (TracingOn()) trace("hENV Allocated:" + m_hENV); 
		}
		return m_hENV;
	}

	// Free an environment handle
	public synchronized void SQLFreeEnv(int hENV) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLFreeEnv Closing environment handle:" + hENV );
		int RETCODE = 0;
		RETCODE = sql_free_env(hENV);
		// if there is an error freeing the environment
		if (RETCODE != 0) {
			if (TracingOn()) trace("hENV Allocation failed rc:" + RETCODE);
			throwGeneralError();
		} else {
			if (TracingOn()) trace("hENV handle:" + hENV +" freed");
		}				
	}

	// Allocate a connection handle off the current environment
	public synchronized int SQLAllocConnect() throws SQLException 
	{
		if (TracingOn()) trace("ODBC::SQLAllocConnect Allocating connection handle ");
		long hDBC = sql_alloc_connect();
		// Zero and negative handles count as failures. throwGeneralError always throws, so the
		// return below runs only for a positive handle.
		if (hDBC <= 0L) {
			if (TracingOn()) trace("Connection handle allocation failed");
			throwGeneralError();
		} else {
			if (TracingOn()) trace("Connection handle allocated, handle: " + hDBC); 
		} 
		// convert the long to an int - loss of data is possible
		return (int)hDBC;
	}

	//Set the option of the connection handle 
	public synchronized void SQLSetConnectionOption(int hdbc,int option, int value) throws SQLException
	{
		if (TracingOn()) trace("ODBC::SQLSetConnectionOption Set connection option - connection:" + hdbc +
			" option:" + option + " value:" + value);
		int RETCODE = sql_set_connection_option(hdbc, option, value);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, 0, "OXO");
		}
	}

	// Get the integer option of the connection handle 
	public synchronized int SQLGetConnectionOption(int hdbc, int option) throws SQLException
	{
		if (TracingOn()) trace("ODBC::SQLGetConnectionOption Get connection option -  connection:" + hdbc +
			" option:" + option);
		// No error check: whatever the native call returns, including a failure code, is returned
		// as the option value.
		int option_val = sql_get_connection_option(hdbc, option);
		return option_val;
	}

	//Set the string option of the connection handle 
	public synchronized void SQLSetConnectionOption(int hdbc, int option, String value) throws SQLException
	{
		if (TracingOn()) trace("ODBC::SQLGetConnectionOption Set connection option -  connection:" + hdbc +
			" option:" + option + " value:" + value);
		int RETCODE = sql_set_connection_option_string(hdbc, option, value);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, 0, "OXO");
		}	
	}

	// Get the string option of the connection handle 
	public synchronized String SQLGetConnectionOptionString(int hdbc, int option) throws SQLException
	{
		if (TracingOn()) trace("ODBC::SQLGetConnectionOption Get connection option -  connection:" + hdbc +
			" option:" + option);
		return sql_get_connection_option_string(hdbc, option);
	}

	// Free a connection handle
	public synchronized void SQLFreeConnect(int connection_num) throws SQLException {
		if (TracingOn()) trace("SQLFreeConnect), slot:" + connection_num);
		// Disconnect if connected 
		try {
			SQLDisconnect(connection_num);
		} finally {
			// Free the connection, close all associated statements
			if (TracingOn()) trace("Closing connection (SQLFreeConnect), slot:" + connection_num); 
			// The handle is freed even when the disconnect throws, and the disconnect's exception
			// still reaches the caller unless the free itself throws.
			int RETCODE = sql_freeconnect(connection_num);
			if (RETCODE != SQL_SUCCESS) {
				standardError(RETCODE, 0, connection_num, 0, "OXO");
				if (TracingOn()) trace("Free of connection handle failed rc:" + RETCODE);
			}
		}
	}

	// disconnect from odbc
	public synchronized void SQLDisconnect(int connection_num) throws SQLException{
		if (TracingOn()) trace("Disconnecting (SQLDisconnect), slot:" + connection_num);
		int RETCODE = sql_disconnect(connection_num);
		if (RETCODE != SQL_SUCCESS) {
			standardError(RETCODE, 0, connection_num, 0, "OXO");
			if (TracingOn()) trace("Disconnect failed rc:" + RETCODE);
		}
	}

	// Browse connect to Database
	public synchronized String SQLBrowseConnect(int connection_num, String connectstring) 
	throws SQLException, SQLWarning
	{
		String connectstringout = (String)null;
		if (TracingOn()) trace("Connecting (SQLBrowseConnect), slot:" + connection_num);
		// 2000-byte output buffer. The attribute string is built only on SQL_NEED_DATA, with
		// trim() removing the NUL padding; otherwise it stays null.
		byte[] connStrOut = new byte[2000]; 
		int RETCODE = sql_browseconnect(connection_num, connectstring, connStrOut);

		if (RETCODE == SQL_NEED_DATA) {
			connectstringout = new String(connStrOut);
			connectstringout = connectstringout.trim();
		}
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_NEED_DATA) {
			standardError(RETCODE, 0, connection_num, 0, "OXO");
		}
		if (TracingOn()) trace("Connection Attributes="+connectstringout);
		return connectstringout;
	}

	// Set character encoding to Unicode
	public void setCharacterEncodingToUNICODE(int hdbc, boolean flag)
	{
		// Unlike the other wrappers this is not synchronized, so callers sharing the instance must
		// hold the lock themselves.
		sql_setCharacterEncodingToUNICODE(hdbc, flag);
	}
	
	// Connect to Database
	public synchronized void SQLDriverConnect(int connection_num, String connectstring) 
	throws SQLException, SQLWarning
	{
		if (TracingOn()) trace("Connecting (SQLDriverConnect), slot:" + connection_num);
		long RETCODE = sql_driverconnect(connection_num, connectstring);

		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) 
		{
			// -1 is ODBC's SQL_ERROR code, so standardError builds the exception from the
			// connection's diagnostic records whatever the actual return code was.
			standardError(-1, 0, connection_num, 0, "OXO");
			throw new SQLException("SQLDriverConnect: Unable to connect rc: " + RETCODE);
		}
	}
	
	// allocate a statement handle 
	public synchronized int SQLAllocStmt(int hdbc, int m_hstmt) throws SQLException {
		if (TracingOn()) trace("Allocating Statement (SQLAllocStmt), for connection:" + hdbc ); 
		// A non-positive handle is normalised to 0 before the native call, and that stored value
		// is what the method returns.
		if (m_hstmt > 0)
			m_hSTMT = m_hstmt;
		else
			m_hSTMT = 0;

		int RETCODE = sql_allocstmt(hdbc, m_hSTMT);
		// if we were unable to alloc a statement
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) 
		{
			standardError(RETCODE, 0, hdbc, 0, "OXO");
		}
		if (TracingOn()) trace("Statement handle:" + m_hSTMT);
		return m_hSTMT;	}

	// free a  statement handle 
	public synchronized void SQLFreeStmt(int hdbc, int hstmt, int option) throws SQLException {
		if (TracingOn()) trace("Free statement (SQLFreeStmt) for statement:" + hstmt);
		int RETCODE = sql_freestmt(hdbc, hstmt, option);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	//Set the option of a statement
	public synchronized void SQLSetStmtOption(int hdbc, int hstmt, int option, int value) throws SQLException
	{
		if (TracingOn()) trace("Set statement option (SQLSetStmtOption) connection:" + hdbc +
			" Statement:" + "hStmt:" + hstmt + " option:" + option + " value:" + value);
		int RETCODE = sql_set_stmt_option(hdbc, hstmt, option, value);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	//Set the attribute of a statement handle
	public synchronized void SQLSetStmtAttr(int hdbc, int hstmt, int attribute, int value, int str_length)
		throws SQLException, AgOdbcSQLWarning
	{
		if (TracingOn()) trace("Set statement attribute (SQLSetStmtAttr) connection:" + hdbc + " Statement:" + "hStmt:"
				+ hstmt + " option:" + attribute + " value:" + value +" string length:"+str_length);
		int RETCODE = sql_set_stmt_attr(hdbc, hstmt, attribute, value, str_length);
		// Only SQL_SUCCESS passes, so SQL_SUCCESS_WITH_INFO is thrown as a warning, unlike
		// SQLSetStmtOption above.
		if (RETCODE != SQL_SUCCESS) 
		{
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// get the value of a statement option
	public synchronized int SQLGetStmtOption(int hdbc, int hstmt, int option)
		throws SQLException, AgOdbcSQLWarning
	{
		if (TracingOn()) trace("Get statement option (SQLGetStmtOption) for statement" + hstmt +
			" option:" + option);
		// Any negative value is treated as a return code, so an option whose real value is
		// negative cannot be read through this method. The same holds for SQLGetStmtAttr.
		int value = sql_get_stmt_option(hdbc, hstmt, option);
		if (value < 0) standardError((short)value, 0, hdbc, hstmt, "OOX");
		if (TracingOn()) trace("option:" + option + " value:" + value);
		return value;
	}

	//Get the attribute of a statement
	public synchronized int SQLGetStmtAttr(int hdbc, int hstmt, int attr)
		throws SQLException, AgOdbcSQLWarning
	{
		if (TracingOn()) trace("Get statement attribute (SQLGetStmtAttr) for statement" + hstmt +
			" attribute:" + attr);
		int value = sql_get_stmt_attr(hdbc, hstmt, attr);
		if (value < 0) standardError((short)value, 0, hdbc, hstmt, "OOX");
		if (TracingOn()) trace("attribute:" + attr + " value:" + value);
		return value;
	}

	// prepare a sql statement
	public synchronized void SQLPrepare(int hdbc, int hstmt, String sqlstring) throws SQLException, SQLWarning {
		if (TracingOn()) trace("Preparing (SQLPrepare statement:" + hstmt + " SQL:" + sqlstring);
		int RETCODE = sql_prepare(hdbc, hstmt, sqlstring);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// execute a sql statement directly
	public synchronized void SQLExecDirect(int hdbc, int hstmt, String sqlstring) throws SQLException, SQLWarning {
		if (TracingOn()) trace("Executing (SQLExecDirect) hStmt:" + hstmt + " SQL string:" + sqlstring);
		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_exec_direct(hdbc, hstmt, sqlstring);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}
	
	//Execute a SQL statement specified as a character array of the hstmt.
	public synchronized void AG_SQLExecDirect(int hdbc, int hstmt, byte[] sqlstring)
		throws SQLException, SQLWarning
	{
		if (TracingOn()) trace("Executing (AG_SQLExecDirect) hStmt:" + hstmt + " SQL string: ...");
		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = AG_sql_exec_direct(hdbc, hstmt, sqlstring);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}
			
	// execute a prepared sql statement
	public synchronized boolean SQLExecute(int hdbc, int hstmt) throws SQLException, SQLWarning {
		// Returns true only on SQL_NEED_DATA. Data-at-execution parameters are then pending and
		// must be supplied through SQLParamData and SQLPutData before the statement completes.
		if (TracingOn()) trace("Executing (SQLExecute) for statement:" + hstmt);
		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_execute(hdbc, hstmt);

		if (RETCODE == SQL_NEED_DATA) {
			if (TracingOn()) trace("SQL_NEED_DATA returned"); 
			return true;
		}
		else if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO)
		{
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}

		return false;
	}

	// get the number of rows affected by an insert, update or delete
	public synchronized int SQLRowCount(int hdbc, int hstmt) throws SQLException, AgOdbcSQLWarning {
		if (TracingOn()) trace("Rows affected (SQLRowCount) for statement:" + hstmt);
		int row_count;
		row_count = sql_rowcount(hdbc, hstmt);
		// a row count of -1 from the SQLSRV32 driver with DBMS version 07.00 is reported as 1
		if (row_count == -1) {
			// 6 = SQL_DRIVER_NAME, 18 = SQL_DBMS_VER
			String driverName = SQLGetInfoString(hdbc, (short)6);
			// Both checks are case-sensitive substring matches. The two info lookups run only when
			// the count is -1, and a failing lookup throws from here instead of returning -1.
			if ((driverName.indexOf("SQLSRV32")>-1) && (SQLGetInfoString(hdbc, (short)18).indexOf("07.00")>-1)) {
				row_count=1; 
			}
		}
		if (TracingOn()) trace("row_count:" + row_count);
		return row_count;
	}

	// get the number of result columns for the current resultset
	public synchronized int SQLNumResultCols(int hdbc, int hstmt) throws SQLException, AgOdbcSQLWarning {
		if (TracingOn()) trace("Number of result columns (SQLNumResultCols), for statement:" + hstmt);
		int results = sql_num_result_cols(hdbc, hstmt);
		// A negative count is a return code and is passed without the short cast used elsewhere. A
		// warning is rethrown carrying value -1, so the caller can still read a count from it.
		if (results < 0)
		{
			try{
			standardError(results, 0, hdbc, hstmt, "OOX");
			} catch (AgOdbcSQLWarning sw){
				if (TracingOn()) trace("result columns value error:-1");
				sw.value = BigDecimal.valueOf(-1L);
				throw sw;
			}
		} 
		if (TracingOn()) trace("Number of result columns:" + results);
		return results;
	}

	// get the number of parameters for a query
	public synchronized int SQLNumParams(int hdbc, int hstmt) throws SQLException, AgOdbcSQLWarning {
		if (TracingOn()) trace("ODBC::SQLNumParams statement:" + hstmt);
		int numparms = sql_numparams(hdbc, hstmt);
		if (numparms < 0)
		{
			standardError((short)numparms, 0, hdbc, hstmt, "OOX");
		} 
		if (TracingOn()) trace("Parms for stmt:" + hstmt + " : " + numparms);
		return numparms;
	}

	// return number of parameter currently needing more data
	public synchronized int SQLParamData(int hdbc, int hstmt) throws SQLException, AgOdbcSQLWarning {
		// m_param is passed in and returned. SQL_SUCCESS and SQL_NEED_DATA both leave it unchanged
		// and count as success. Any other code sets it to -1 before standardError raises the
		// diagnostics, and that -1 carries into the next call.
		if (TracingOn()) trace("ODBC::SQLParamData statement:" + hstmt);
		int RETCODE = sql_param_data(hdbc, hstmt, m_param);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_NEED_DATA)
		{
			m_param = -1;
		}
		else
		{
			RETCODE = SQL_SUCCESS;
		}

		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
		if (TracingOn()) trace("Parameter needing data=" + m_param);
		return m_param;
	}

	// bind a string value to a column or param
	public synchronized void SQLBindParameterString(int hdbc, int hstmt, int bindvar, int bindtype, int precision, int scale, String bindstring) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLBindParameterString statement:" + hstmt + " var:" + bindvar + " type:" + bindtype + " precision:" + precision + " scale:" + scale + " stringval:" + bindstring);
		int RETCODE = sql_bind_parameter_string(hdbc, hstmt, bindvar, bindtype, precision, scale, bindstring);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}	
	}
	
	// bind an output parm
	public synchronized void SQLBindOutputParameter(int hdbc, int hstmt, int bindvar, int bindtype, int precision, int scale) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLBindOutputParameter statement:" + hstmt + " var:" + bindvar
		+ " type:" + bindtype + " precision:" + precision + " scale:" + scale);
		int RETCODE = sql_bind_output_parameter(hdbc, hstmt, bindvar, bindtype, precision, scale);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}	
	}
	
	// bind a time value to a col/parm 
	public synchronized void SQLBindParameterTime(int hdbc, int hstmt, int bindvar, java.sql.Time time) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLBindParameterTime statement:" + hstmt + " var:" + bindvar +" time:"+time.toString());
		
		// Only hour, minute and second are sent, so milliseconds in the Time value are dropped.
		// Fields are read in m_calendar's time zone.
		m_calendar.setTime(time);
		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_bind_parameter_time(hdbc, hstmt, bindvar, 
			m_calendar.get(Calendar.HOUR_OF_DAY),
			m_calendar.get(Calendar.MINUTE),
			m_calendar.get(Calendar.SECOND)
			);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}	
	}
	
	// bind a null value to the parameter
	public synchronized void SQLBindParameterNull(int hdbc, int hstmt, int bindvar, int bindvarType) throws SQLException  {
		if (TracingOn()) trace("ODBC::SQLBindParameterNull statement:" + hstmt + ", var:" + bindvar + " type:"+bindvarType );
		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_bind_parameter_null(hdbc, hstmt, bindvar, bindvarType);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}	
	}

	// bind a float
	public synchronized void SQLBindParameterFloat(int hdbc, int hstmt, int bindvaridx, int bindvarType, int scale, float floater) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLBindParameterFloat statement:" + hstmt + " var:" + bindvaridx + " type:"+bindvarType + " scale:"+scale + " float:"+floater );
		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_bind_parameter_float(hdbc, hstmt, bindvaridx, bindvarType, scale, floater);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// bind a buffer for dynamically loading a BLOB
	public synchronized void SQLBindParameterAtExec(int hdbc, int hstmt, int bindvaridx, int bindvarType, int len) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLBindParameterAtExec statement:" + hstmt + " var:" + bindvaridx + " type:"+bindvarType + " len:"+len );
		int RETCODE = sql_bind_parameter_at_exec(hdbc, hstmt, bindvaridx, bindvarType, len);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// bind an integer
	public synchronized void SQLBindParameterInt(int hdbc, int hstmt, int bindvaridx, int bindvarType, int intval) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLBindParameterInt statement:" + hstmt + ",  var:" + bindvaridx + " type:"+bindvarType + ", int:"+intval);
		int RETCODE = sql_bind_parameter_int(hdbc, hstmt, bindvaridx, bindvarType, intval);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// bind a long
	public synchronized void SQLBindParameterLong(int hdbc, int hstmt, int bindvaridx, int bindvarType, long longval) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLBindParameterLong statement:" + hstmt + ",  var:" + bindvaridx + " type:"+bindvarType + ", long:"+longval);
		int RETCODE = sql_bind_parameter_long(hdbc, hstmt, bindvaridx, bindvarType, longval);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}
	
	// bind timestamp value
	public synchronized void SQLBindParameterTimestamp(int hdbc, int hstmt, int bindvaridx, java.sql.Timestamp ts) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLBindParameterTimestamp statement:" + hstmt + " var:" + bindvaridx+", timestamp:" + ts.toString());
		
		// Wrapped in a plain java.util.Date so the calendar sees the millisecond instant. Whole
		// seconds come from the calendar and the fraction from getNanos.
		m_calendar.setTime(new java.util.Date(ts.getTime()));
		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_bind_parameter_timestamp(hdbc, hstmt, bindvaridx, 
			m_calendar.get(Calendar.YEAR),
			m_calendar.get(Calendar.MONTH)+1,
			m_calendar.get(Calendar.DAY_OF_MONTH),
			m_calendar.get(Calendar.HOUR_OF_DAY),
			m_calendar.get(Calendar.MINUTE),
			m_calendar.get(Calendar.SECOND),
			ts.getNanos()
			);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}	
	}
	
	// bind a date value to a statement
	public synchronized void SQLBindParameterDate(int hdbc, int hstmt, int bindvaridx, Date date) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLBindParameterDate statement:" + hstmt + ", var:" + bindvaridx+"date:" + date.toString());
		
		// Calendar.MONTH is zero-based, hence the +1: January (0) is sent as 1.
		m_calendar.setTime(date);
		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_bind_parameter_date(hdbc, hstmt, bindvaridx, 
			m_calendar.get(Calendar.YEAR),
			m_calendar.get(Calendar.MONTH)+1,
			m_calendar.get(Calendar.DAY_OF_MONTH));
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX"); 
		}	
	}
	
	// bind a double to a statement
	public synchronized void SQLBindParameterDouble(int hdbc, int hstmt, int bindvaridx, int bindvarType, int scale, double dbl) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLBindParameterDouble statement:" + hstmt + ", var:" + bindvaridx + " type:"+bindvarType + " scale:"+scale + "  value:"+dbl );
		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_bind_parameter_double(hdbc, hstmt, bindvaridx, bindvarType, scale, dbl);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// bind a byte array to a statement
	public synchronized void SQLBindParameterBinary(int hdbc, int hstmt, int bindvaridx, int bindvarType, byte[] bytes) throws SQLException {
		// an empty buffer is bound with a length of 2000
		int len = (bytes.length > 0) ? bytes.length : 2000;
		if (TracingOn()) trace("ODBC::SQLBindParameterBinary statement:" + hstmt + ", var:" + bindvaridx + " type:"+bindvarType );
		int RETCODE = sql_bind_parameter_binary(hdbc, hstmt, bindvaridx, bindvarType, bytes, len);
		if ( RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// bind a chunk of bytes to a statement
	public synchronized void SQLPutData(int hdbc, int hstmt, int bindvaridx, byte[] bytes, int len) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLPutData statement:" + hstmt + " var:" + bindvaridx + " len:"+len);
		// SQL_NEED_DATA counts as success because more chunks or parameters may follow. bindvaridx
		// is used only in the trace.
		int RETCODE = sql_put_data(hdbc, hstmt, bytes, len);
		if ( RETCODE != SQL_SUCCESS && RETCODE != SQL_NEED_DATA) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// bind arbitrary data to a column
	public synchronized boolean SQLBindCol(int hdbc, int hstmt, int column, int sqlType, Object objValue)
		throws SQLException
	{
		if (TracingOn()) trace("ODBC::SQLBindCol statement:"+hstmt+" column:"+column+" sqltype:"+sqlType+" objValue:"+((objValue != null) ? objValue : "null"));
		int RETCODE = SQL_SUCCESS;

		// A null object binds SQL NULL whatever sqlType says.
		if( objValue == null ) 
		{
			RETCODE = sql_bind_col_null(hdbc, hstmt, column);
		}
		else 
		{ 
			try{
				// The switch runs on the C type from convertCType, and each case expects the
				// matching boxed object. A mismatch raises ClassCastException, which is reported
				// as an SQLException. The unknown-type SQLException is not caught by that handler
				// and passes through unchanged.
				int cType =  convertCType(sqlType);
	
				switch( cType ){
					case SQL_C_BINARY:
						RETCODE = sql_bind_col_binary(hdbc, hstmt, column, cType, (byte[])objValue, ((byte[])objValue).length);
						break;

					// Tinyint and short both expect a java.lang.Short.
					case -26:	// SQL_C_STINYINT
					case SQL_C_SSHORT:
						RETCODE = sql_bind_col_int(hdbc, hstmt, column, cType, ((java.lang.Short)objValue).shortValue());
						break;

					case SQL_C_SLONG:
						RETCODE = sql_bind_col_int(hdbc, hstmt, column, cType, ((java.lang.Integer)objValue).intValue());
						break;

					case SQL_C_CHAR:
						RETCODE = sql_bind_col_string(hdbc, hstmt, column, cType, (String)objValue);
						break;

					case SQL_C_FLOAT:
						RETCODE = sql_bind_col_float(hdbc, hstmt, column, cType, ((java.lang.Float)objValue).floatValue());
						break;

					case SQL_C_DOUBLE:
						RETCODE = sql_bind_col_double(hdbc, hstmt, column, cType, ((java.lang.Double)objValue).doubleValue());
						break;

					case SQL_C_DATE:
					case SQL_C_TIME:
						// DATE and TIME both send all six calendar fields and zero nanoseconds.
						// Calendar.MONTH is zero-based, so March (2) is sent as 3.
						m_calendar.setTime((java.util.Date)objValue);
						RETCODE = sql_bind_col_datetime(hdbc, hstmt, column, cType,
							m_calendar.get(Calendar.YEAR), m_calendar.get(Calendar.MONTH)+1, m_calendar.get(Calendar.DAY_OF_MONTH), 
							m_calendar.get(Calendar.HOUR_OF_DAY), m_calendar.get(Calendar.MINUTE), m_calendar.get(Calendar.SECOND),
							0
						);
						break;

					case SQL_C_TIMESTAMP:
						// Seconds come from the calendar and the fraction from getNanos. For
						// 12:00:05.250 that sends second 5 and nanos 250000000, without counting
						// the 250 ms twice.
						m_calendar.setTime((java.util.Date)objValue);
						Timestamp ts;
						if( objValue instanceof Timestamp ) {
							ts = (Timestamp)objValue;
						}
						else{
							ts = new Timestamp(((java.util.Date)objValue).getTime());
						}
						RETCODE = sql_bind_col_datetime(hdbc, hstmt, column, cType,
							m_calendar.get(Calendar.YEAR), m_calendar.get(Calendar.MONTH)+1, m_calendar.get(Calendar.DAY_OF_MONTH), 
							m_calendar.get(Calendar.HOUR_OF_DAY), m_calendar.get(Calendar.MINUTE), m_calendar.get(Calendar.SECOND),
							ts.getNanos());
						break;
		
					default:
						throw new java.sql.SQLException("Update failed. Unknown object type.");
				}
			}
			catch(ClassCastException ex){
				throw new java.sql.SQLException("Update failed. Object could not be converted into the database specific type.");
			}
		}

		// SQL_NEED_DATA is accepted. SQL_SUCCESS_WITH_INFO is not, so it surfaces as a thrown
		// warning.
		if ( RETCODE != SQL_SUCCESS && RETCODE != SQL_NEED_DATA) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
		// Always true. Every failure path throws instead of returning false.
		return true;
	}

	public synchronized boolean SQLSetPos(int hdbc, int hstmt, int rownum, int operation) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLSetPos statement:" + hstmt + " operation:" + operation);
		// Lock type 0 is always passed. SQL_NEED_DATA counts as success, and the method returns
		// true whenever it does not throw.
		int RETCODE = sql_set_pos(hdbc, hstmt, rownum, operation, 0);
		if ( RETCODE != SQL_SUCCESS && RETCODE != SQL_NEED_DATA) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
		return true;
	}

	//Fetch the next row from the result set using column binding
	public synchronized boolean SQLFetch(int hdbc, int hstmt) throws SQLException, SQLWarning {
		if (TracingOn()) trace("ODBC::SQLFetch statement:" + hstmt);
		int RETCODE = sql_fetch(hdbc, hstmt);

		// SQL_NO_DATA is the normal end of the result set and returns false instead of throwing.
		if (RETCODE == SQL_NO_DATA)
		{
			if (TracingOn()) trace("End of result set (SQL_NO_DATA)");
			// no data returned
			return false;
		}
		else if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO)
		{
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
		return true;
	}

	// fetch a random row from the result set
	public synchronized boolean SQLFetchScroll(int hdbc, int hstmt, int orientation, int rownum) throws SQLException, SQLWarning {
		if (TracingOn()) trace("ODBC::SQLFetchScroll statement:" + hstmt);
		int RETCODE = sql_fetch_scroll(hdbc, hstmt, orientation, rownum);
			
		// As in SQLFetch, SQL_NO_DATA ends scrolling with false. orientation and rownum pass
		// through unchecked.
		if (RETCODE == SQL_NO_DATA)
		{
			if (TracingOn()) trace("End of result set (SQL_NO_DATA)");
			// no data returned
			return false;
		}
		else if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO)
		{
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
		return true;
	}

	// get the database specific SQL string 
	public synchronized String SQLNativeSql(int hdbc, String sqlstring) throws SQLException {
		String sql=null;
		if (TracingOn()) trace("ODBC::SQLExecDirect) hDBC:" + hdbc + " SQL string:" + sqlstring);
		sql = sql_native_sql(hdbc, sqlstring);
		// A null result is the only failure signal. -1 (SQL_ERROR) makes standardError throw with
		// the connection's diagnostics.
		if (sql == null)
		{
			standardError(-1, 0, hdbc, 0, "OXO"); 
		}
		return sql;
	}

	// set the cursor name for a query 
	public synchronized void SQLSetCursorName(int hdbc, int hstmt, String cursorname) throws SQLException {
		if (TracingOn()) trace("SQLSetCursorName for statement:" + hstmt + " name:" + cursorname);
		int RETCODE = sql_set_cursor_name(hdbc, hstmt, cursorname);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// return the cursor name 
	public synchronized String SQLGetCursorName(int hdbc, int hstmt) throws SQLException {
		if (TracingOn()) trace("SQLGetCursorName for statement:"+hstmt);
		return sql_get_cursor_name(hdbc, hstmt);
	}

	// cancel the current operation 
	public synchronized void SQLCancel(int hdbc, int hstmt) throws SQLException, SQLWarning {
		if (TracingOn()) trace("Cancelling (SQLCancel statement:"+hstmt); 
		int RETCODE = sql_cancel(hdbc, hstmt); 
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// return true if there are more results
	public synchronized boolean SQLMoreResults(int hdbc, int hstmt) throws SQLException, SQLWarning {
		if (TracingOn()) trace("Get more results (SQLMoreResults) for statement:"+hstmt); 
		int RETCODE = sql_more_results(hdbc, hstmt);
		// SQL_NO_DATA means there are no further result sets. Only SQL_SUCCESS passes, so
		// SQL_SUCCESS_WITH_INFO is thrown as a warning.
		if (RETCODE == SQL_NO_DATA)
			return false;
		else if ( RETCODE != SQL_SUCCESS )
		{
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
		if (TracingOn()) trace("Statement has more results");
		return true;
	}

	// get the length of a parameter
	public synchronized int SQLGetParmLen(int hdbc, int hstmt, int parmnum) { 
		if (TracingOn()) trace("ODBC::SQLGetParmLen statement:" + hstmt + 
			" parmnum:" + parmnum); 
		// Any positive indicator counts as NULL here, unlike the getters that test for exactly 1.
		int parmlen = sql_get_parm_len(hdbc, hstmt, parmnum, m_wasNull); 
		if (m_wasNull > 0) { 
			return -1; 
		} 
		else { 
			return parmlen; 
		} 
	} 

	// get the output parameter obj
	public synchronized Object SQLGetOutputParm(int hdbc, int hstmt, int parmnum, int parmtype) throws SQLException, AgOdbcSQLWarning { 
		if (TracingOn()) trace("ODBC::SQLGetOutputParm statement:" + hstmt +" parmnum:" + parmnum); 
		Object obj = sql_get_output_parm_obj(hdbc, hstmt, parmnum, parmtype, m_wasNull); 
		// Any positive indicator means NULL. A null object with a zero indicator is returned as
		// is.
		if (m_wasNull > 0) { 
			return null; 
		} 
		else { 
			if (obj != null) { 
				if (TracingOn()) trace("AgOdbc::SQLGetOutputParmObj - value:" + obj.toString()); 
			} 
			return obj; 
		} 
	} 

	// get the Integer data from a column or parameter row
	public synchronized Integer SQLGetDataInteger(int hdbc, int hstmt, int bindvaridx) throws SQLException, AgOdbcSQLWarning {
		if (TracingOn()) trace("ODBC::SQLGetDataInteger statement:" + hstmt + " col:" + bindvaridx);
		int int_val = sql_get_data_integer(hdbc, hstmt, bindvaridx, m_wasNull); 
		// An indicator of 1 means SQL NULL and -1 means a read error. Any other value returns the
		// fetched number. The float, double, string and date getters follow the same rule.
		if (m_wasNull == 1) {
			// if the value was NULL, return NULL
			return null;
		}
		else if (m_wasNull == -1)	
		{
			standardError(-1, 0, hdbc, hstmt, "OOX");
		}
		// else return the int inside an integer object 
		return new Integer(int_val);
	}

	// get a string of len from a column or parameter row
	public synchronized String SQLGetDataString(int hdbc, int hstmt, int bindvaridx, int len) throws SQLException, AgOdbcSQLWarning {
		String fullString=null;
		if (TracingOn()) trace("ODBC::SQLGetDataString statement:" + hstmt + " var:" + bindvaridx + " len:" + len);
		// len is the buffer size handed to the native read. SQLGetDataDecimal uses 255.
		fullString = sql_get_data_string(hdbc, hstmt, bindvaridx, len, m_wasNull);
		if (m_wasNull == 1) {
			// if the value was NULL, return NULL
			return null;
		}
		else if (m_wasNull == -1)	
		{
			standardError(-1, 0, hdbc, hstmt, "OOX");
		}
		return fullString;
	}

	// Get a decimal string from the JNI layer and convert it to a BigDecimal
	public synchronized java.math.BigDecimal SQLGetDataDecimal(int hdbc, int hstmt, int bindvaridx) throws SQLException, AgOdbcSQLWarning {
		// Reentrant call into the synchronized string reader with a 255-character buffer.
		// Non-numeric text makes the BigDecimal constructor throw NumberFormatException.
		String dec_string = SQLGetDataString(hdbc, hstmt, bindvaridx, 255); 
		if (dec_string == null) {
			// if the value was NULL, return NULL
			return (java.math.BigDecimal)null;
		}
		// create a new BigDecimal with the value retrieved
		return new java.math.BigDecimal(dec_string);
	}

	// get binary data from the row 
	public synchronized int SQLGetDataBinary(int hdbc, int hstmt, int colnum, byte[] databytes) throws SQLException, AgOdbcSQLWarning  {
		// Reads as binary C data into the whole array. A null array throws NullPointerException
		// here.
		return SQLGetDataBinary(hdbc, hstmt, colnum, SQL_C_BINARY, databytes, databytes.length);
	}

	// get binary data from the row 
	public synchronized int SQLGetDataBinary(int hdbc, int hstmt, int colnum, int coltype, byte[] databytes, int len) throws SQLException, AgOdbcSQLWarning  {
		if (TracingOn()) trace("Get binary data (SQLGetDataBinary statement:" + hstmt
			+ " col:" + colnum + " type:" + coltype + " len:" + len);
	
		// first bring some of the data in, if enough data is left it will be brought down
		int RETCODE = sql_get_data_binary(hdbc, hstmt, colnum, coltype, databytes, len, m_bytesRead, m_wasNull);

		// SQL_NO_DATA is not an error here. It sets the -1 end marker and falls through to return
		// it.
		if (RETCODE == SQL_NO_DATA) {
			// reach the end of the data stream
			m_bytesRead = -1;
		}

		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO && RETCODE != SQL_NO_DATA) {
			// Warnings, such as 01004 when more bytes remain in the column, are only traced, and
			// the byte count is still returned. Errors still throw.
			try{
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
			} catch (AgOdbcSQLWarning sw) {
				if (TracingOn()) {
					if (m_wasNull > 0) {
						trace("sql_get_data_binary returned NULL");
					} else {
						trace("Bytes: " + m_bytesRead);
					}
				}
			}
		}

		return m_bytesRead;
	}

	// get binary data at Offset from the row 
	public synchronized int SQLGetDataBinaryOffset(int hdbc, int hstmt, int colnum, int coltype, byte[] databytes, int offset, int len) 
		throws SQLException, AgOdbcSQLWarning  {
		if (TracingOn()) trace("Get binary data (SQLGetDataBinaryOffset statement:" + hstmt
			+ " col:" + colnum + " type:" + coltype + " offset:"+ offset + " len:" + len);
	
		// bring in len bytes of the data from offset, if enough data is left the data will be brought down
		// the offset and new number of bytes to read are the only differences between this and the other getBinary above
		int RETCODE = sql_get_data_binary_offset(hdbc, hstmt, colnum, coltype, databytes, offset, len, m_bytesRead, m_wasNull);

		if (RETCODE == SQL_NO_DATA) {
			// reach the end of the data stream
			m_bytesRead = -1;
		}

		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO && RETCODE != SQL_NO_DATA) {
			// Same rule as SQLGetDataBinary: warnings are swallowed after tracing, and errors
			// propagate.
			try {
				standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
			} catch (AgOdbcSQLWarning sw) {
				if (TracingOn()) {
					if (m_wasNull > 0) {
						trace("sql_get_data_binary_offset returned NULL");
					} else {
						trace("SQLWarning - " + sw.getMessage() + " Bytes read: " + m_bytesRead);
					}
				}
			}
		}
		return m_bytesRead;
	}
	
	// get a float
	public synchronized Float SQLGetDataFloat(int hdbc, int hstmt, int bindvaridx) throws SQLException, AgOdbcSQLWarning {
		if (TracingOn()) trace("ODBC::SQLGetDataFloat statement:" + hstmt + " col:" + bindvaridx);
		Float floater = sql_get_data_float(hdbc, hstmt, bindvaridx, m_wasNull); 
		if (m_wasNull == 1) {
			// if the value was NULL, return NULL
			return null;
		}
		else if (m_wasNull == -1)	
		{
			standardError(-1, 0, hdbc, hstmt, "OOX");
		}
		return floater;
	}

	// get a double from the data
	public synchronized Double SQLGetDataDouble(int hdbc, int hstmt, int bindvaridx) throws SQLException, AgOdbcSQLWarning {
		if (TracingOn()) trace("ODBC::SQLGetDataDouble statement:" + hstmt + " col:" + bindvaridx);
		Double dbl = sql_get_data_double(hdbc, hstmt, bindvaridx, m_wasNull); 
		if (m_wasNull == 1) {
			// if the value was NULL, return NULL
			return null;
		}
		else if (m_wasNull == -1)
		{
			standardError(-1, 0, hdbc, hstmt, "OOX");
		}
		return dbl;
	}

	// get a date or null from the data
	public synchronized Date SQLGetDataDate(int hdbc, int hstmt, int bindvaridx) throws SQLException, AgOdbcSQLWarning {
		if (TracingOn()) trace("ODBC::SQLGetDataDate statement:" + hstmt + " var:" + bindvaridx);
		Date date = sql_get_data_date(hdbc, hstmt, bindvaridx, m_wasNull);
		if (m_wasNull == 1)
			return null;
		else if (m_wasNull == -1)	
		{
			standardError(-1, 0, hdbc, hstmt, "OOX");
		}
		return date;
	}

	// get a time or null from the data
	public synchronized java.sql.Time SQLGetDataTime(int hdbc, int hstmt, int bindvaridx) throws SQLException, AgOdbcSQLWarning {
		if (TracingOn()) trace("ODBC::SQLGetDataDate statement:" + hstmt + " var:" + bindvaridx);
		java.sql.Time time = sql_get_data_time(hdbc, hstmt, bindvaridx, m_wasNull);
		if (m_wasNull == 1)
			return null;
		else if (m_wasNull == -1)	
		{
			standardError(-1, 0, hdbc, hstmt, "OOX");
		}
		return time;
	}

	// get a timestamp or null from the data
	public synchronized Timestamp SQLGetDataTimestamp(int hdbc, int hstmt, int bindvaridx) throws SQLException, AgOdbcSQLWarning {
		if (TracingOn()) trace("ODBC::SQLGetDataDate statement:" + hstmt + " var:" + bindvaridx);
		Timestamp timestamp = sql_get_data_timestamp(hdbc, hstmt, bindvaridx, m_wasNull);
		if (m_wasNull == 1)
			return null;
		else if (m_wasNull == -1)	
		{
			standardError(-1, 0, hdbc, hstmt, "OOX");
		}
		return timestamp;
	}

	// get metadata info of a given type
	public synchronized void SQLGetTypeInfo(int hdbc, int hstmt, short typeinfo) throws SQLException {
		if (TracingOn()) trace("ODBC::SQLGetTypeInfo statement:" + hstmt + " type:" + typeinfo);
		int RETCODE = sql_get_type_info(hdbc, hstmt, typeinfo);
		// Only SQL_SUCCESS passes, so SQL_SUCCESS_WITH_INFO is thrown as a warning.
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// Get the attribute options of column bindvaridx
	public synchronized int SQLColAttributes(int hdbc, int hstmt, int bindvaridx, int attrType)
		throws SQLException, AgOdbcSQLWarning
	{
		if (TracingOn()) trace("ODBC::SQLColAttributes statement:" + hstmt + " var:" + bindvaridx + " type:" + attrType);
		// No error check: the native result is returned as the attribute value, whatever it is.
		int attr = sql_col_attributes(hdbc, hstmt, bindvaridx, attrType);
		return attr;
	}

	// commit or roll back changes 
	public synchronized void SQLTransact(int henv, int hdbc, short option) throws SQLException 
	{
		if (TracingOn()) trace("ODBC::SQLTransact) ENV:" + henv + " hDBC:"+ hdbc + " option:" + option);
		// Failures throw a general S1000 error, and the ODBC diagnostic records are not read.
		int RETCODE = sql_transact(henv, hdbc, option);
		if (RETCODE != SQL_SUCCESS && RETCODE != SQL_SUCCESS_WITH_INFO) {
			throwGeneralError();
		}
	}

	// Get the supplied information type
	public synchronized int SQLGetInfo(int hdbc, short info_option) throws SQLException
	{
		if (TracingOn()) trace("ODBC::SQLGetInfo) hDBC:" + hdbc + " Info option:" + info_option);

		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_get_info(hdbc, info_option, m_info_int);
		// Only SQL_SUCCESS passes, so SQL_SUCCESS_WITH_INFO is thrown as a warning.
		if (RETCODE != SQL_SUCCESS)
		{
			standardError((short)RETCODE, 0, hdbc, 0, "OXO");
		}
		return m_info_int;
	}

	// get a string info value with a max length of 1024
	public synchronized String SQLGetInfoString(int hdbc, short info_option) throws SQLException 
	{
		// Reentrant call, and SQLWarning thrown by the three-argument form is an SQLException, so
		// this narrower throws clause still holds.
		return SQLGetInfoString(hdbc, info_option, 1024);
	}

	// get a string info value with a max length of infolen
	public synchronized String SQLGetInfoString(int hdbc, short info_option, int infolen) throws SQLException, SQLWarning
	{
		if (TracingOn()) trace("ODBC::SQLGetInfo)  hDBC:" + hdbc + " info_option:" + info_option + " maxlen:" + infolen);
		// A fresh buffer of infolen bytes per call, released afterwards. trim() drops the NUL
		// padding, so a 10-character value in the default 1024-byte buffer comes back as 10
		// characters.
		m_info_bytes=new byte[infolen];
		int RETCODE = sql_get_info_string(hdbc, info_option, infolen, m_info_bytes);
		if (RETCODE != SQL_SUCCESS)
		{
			standardError((short)RETCODE, 0, hdbc, 0, "OXO");
		}
		// return the string 
		String m_info_string = new String(m_info_bytes);
		// release the buffer
		m_info_bytes = null;

		return m_info_string.trim();
	}

	// get table metadata
	public synchronized void SQLTables(int hdbc, int hstmt, String catalog, String owner, String tableName, String tableTypes) throws SQLException, SQLWarning {
		if (TracingOn()) trace("ODBC::SQLTables statement:" + hstmt + " qualifier:" + catalog + " owner:" + owner + " name:" + tableName + ", types:" + tableTypes);

		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_tables(hdbc, hstmt, catalog, owner, tableName, tableTypes);
		// Only SQL_SUCCESS passes, as in the other catalog calls below, so SQL_SUCCESS_WITH_INFO
		// is thrown as a warning.
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// get column metadata
	public synchronized void SQLColumns(int hdbc, int hstmt, String catalog, String owner, String tableName, String column_name) throws SQLException, SQLWarning {
		if (TracingOn()) trace("ODBC::SQLColumns statement:" + hstmt + " qualifier:" + catalog + " owner:" + owner + " name:" + tableName + ", colname:" + column_name);

		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_columns(hdbc, hstmt, catalog, owner, tableName, column_name);
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// get table privileges
	public synchronized void SQLTablePrivileges(int hdbc, int hstmt, String catalog, String owner, String tableName) throws SQLException, SQLWarning {
		if (TracingOn()) trace("ODBC::SQLTablePrivileges statement:" + hstmt + " qualifier:" + catalog + " owner:" + owner + " name:" + tableName);
		int RETCODE = sql_table_privileges(hdbc, hstmt, catalog, owner, tableName);
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}
	
	// get column privileges
	public synchronized void SQLColumnPrivileges(int hdbc, int hstmt, String catalog, String owner, String tableName, String column_name) throws SQLException, SQLWarning {
		if (TracingOn()) trace("ODBC::SQLColumnPrivileges statement:" + hstmt + " qualifier:" + catalog + " owner:" + owner + " name:" + tableName + ", colname:" + column_name);

		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_column_privileges(hdbc, hstmt, catalog, owner, tableName, column_name);
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}
	

	// get procedures in a given schema
	public synchronized void SQLProcedures(int hdbc, int hstmt, String catalog, String owner, String procedureName) throws SQLException, SQLWarning {
		if (TracingOn()) trace("ODBC::SQLProcedures statement:" + hstmt + " qualifier:" + catalog + " owner:" + owner + " name:" + procedureName);

		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_procedures(hdbc, hstmt, catalog, owner, procedureName);
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}
	

	// get metadata for a stored procedure
	public synchronized void SQLProcedureColumns(int hdbc, int hstmt, String catalog, String owner, String procedureName, String columnName) throws SQLException, SQLWarning {
		if (TracingOn()) trace("ODBC::SQLProcedureColumns statement:" + hstmt + " qualifier:" + catalog + ""
			+ " owner:" + owner + " procname:" + procedureName + " colname:" + columnName);

		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_procedure_columns(hdbc, hstmt, catalog, owner, procedureName, columnName);
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// get statistics info for a table or indexes
	public synchronized void SQLStatistics(int hdbc, int hstmt, String catalog, String owner, String tableName, boolean unique, boolean accurate) throws SQLException, SQLWarning {
		int ixtype = (unique) ? SQL_INDEX_UNIQUE : SQL_INDEX_ALL;
		int ixaccurate = (accurate) ? SQL_ENSURE : SQL_QUICK;
		if (TracingOn()) trace("ODBC::SQLStatistics statement:" + hstmt + " qualifier:" + catalog 
			+ " owner:" + owner + " name:" + tableName + " index unique:" + unique + " ensure accuracy:" + accurate);

		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_statistics(hdbc, hstmt, catalog, owner, tableName, ixtype, ixaccurate);
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// get primary key info 
	public synchronized void SQLPrimaryKeys(int hdbc, int hstmt, String catalog, String owner, String tableName) throws SQLException, SQLWarning {
		if (TracingOn()) trace("ODBC::SQLPrimaryKeys statement:" + hstmt + " qualifier:" + catalog + " owner:" + owner + " name:" + tableName);

		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_primary_keys(hdbc, hstmt, catalog, owner, tableName);
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}
	

	// get foreign key info
	public synchronized void SQLForeignKeys(int hdbc, int hstmt, String PKcatalog, String PKowner, String PKtableName, String FKcatalog, String FKowner, String FKtableName) throws SQLException, SQLWarning {
		if (TracingOn()) trace("ODBC::SQLForeignKeys statement:" + hstmt + " PKqualifier:" + PKcatalog + " PKowner:" + PKowner + " PKname:" + PKtableName 
			+ " FKqualifier:" + FKcatalog + " FKowner:" + FKowner + " FKname:" + FKtableName);
		int RETCODE = sql_foreign_keys(hdbc, hstmt, PKcatalog, PKowner, PKtableName, FKcatalog, FKowner, FKtableName);
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// find the special (best row id) columns of a table
	public synchronized void SQLSpecialColumns(int hdbc, int hstmt, short coltype, String catalog, String owner, String tableName, int scope, boolean nullable) throws SQLException, SQLWarning {
		int nulls_ok = (nullable) ? SQL_NULLABLE : SQL_NO_NULLS;
		if (TracingOn()) trace("ODBC::SQLSpecialColumns statement:" + hstmt + " type:" + coltype + " catalog:" + catalog + " owner:" + owner + " name"
			+ tableName + " scope:" + scope + ", nullable:" + nullable);

		// this is a native method (JNI) that communicates with the
		// ODBC layer
		int RETCODE = sql_special_columns(hdbc, hstmt, coltype, catalog, owner, tableName, scope, nulls_ok);
		if (RETCODE != SQL_SUCCESS) {
			standardError((short)RETCODE, 0, hdbc, hstmt, "OOX");
		}
	}

	// get a string attribute of a column
	public synchronized String SQLColAttributesString(int hdbc, int hstmt, int bindvaridx, int attribute) throws SQLException, AgOdbcSQLWarning {
		String datastring=null;
		if (TracingOn()) trace("ODBC::SQLGetDataString statement:" + hstmt + " colnum:" + bindvaridx + ", attribute:" + attribute);

		// Fixed 4096-byte buffer. The native call returns the byte count, and a zero or negative
		// count yields null rather than an empty string.
		int len = 4096;
		byte[] byteString = new byte[len]; 
		// this is a native method (JNI) that communicates with the
		// ODBC layer
		// return the number of bytes actually retrieved
		int strLen = sql_col_string_attributes(hdbc, hstmt, bindvaridx, attribute, len, byteString);
		// only build a string if bytes were returned
		if (strLen > 0) {
			datastring = new String(byteString, 0, strLen);
		}
		return datastring;
	}
	
	// standard error function, essentially a state machine
	private void standardError(int RC, int henv, int hdbc, int hstmt, String errlevel) throws SQLException, SQLWarning {
		// Every return code ends in an exception except SQL_SUCCESS_WITH_INFO whose diagnostics
		// report state 00000, which is the only case that returns to the caller. SQL_SUCCESS has
		// no case and falls to the general error, so callers must filter it out before calling.
		if ( TracingOn()) { 
			trace("RETCODE:" + RC);
		}

			// Callers usually narrow the code to short first. ODBC return codes fit in a short, so
			// the cases still match after the widening back to int.
			switch ( RC ) {
			case SQL_NO_DATA:
				if (TracingOn()) trace("ERROR - SQL_NO_DATA");
				throw new SQLException("ERROR - SQL_NO_DATA");
			case SQL_INVALID_HANDLE:
				if (TracingOn()) trace("ERROR - SQL_INVALID_HANDLE");
				throw new SQLException("ERROR - SQL_INVALID_HANDLE");
			case SQL_SUCCESS_WITH_INFO:
			{
				// SQLWarning extends SQLException, so this throw passes through callers that
				// declare only SQLException.
				SQLWarning sw = createSQLWarning(henv,hdbc,hstmt, errlevel);
				if (sw != null)	throw sw;
			}
				break;
			case SQL_ERROR:
				// errlevel goes to sql_error unchanged. Connection-level callers pass "OXO" with
				// hstmt 0, statement-level callers pass "OOX", and every caller passes henv 0.
				throw createSQLException(henv, hdbc, hstmt, errlevel);
			default:
				throwGeneralError();
				break;
		}
	}

	// throw general error
	private void throwGeneralError() throws SQLException {
		// Always throws, and callers depend on it: no code after a call to this method runs.
		String string1 = "General error";
		String string2 = "S1000";
		if (TracingOn()) trace("ERROR - " + string2 + " " + string1);
		throw new SQLException(string1, string2); 
	}

	/**
	 * Synchronized so the records of one failure are drained without other calls on this instance
	 * interleaving. The lock is reentrant, so it can be reached from the synchronized wrappers.
	 */
	private synchronized SQLException createSQLException(int hEnv, int hDBC, int hStmt, String errlevel) {
		SQLException SQLE = (SQLException)null;
		SQLException SQLE_Next = (SQLException)null;
		if (TracingOn()) trace("ERROR - Generating SQLException...");
		
		// loop until we run out of errors - sql_error returns 0 while errors remain
		boolean foundRC = true;
		while (foundRC) 
		{
			int RETCODE;
			// allocate arrays to hold the errors
			byte[] sqlstate = new byte[6];
			byte[] errmsg = new byte[1024];
			// fetch an error from the sql_error
			RETCODE = sql_error(hEnv, hDBC, hStmt, sqlstate, errmsg, errlevel);
			// new String uses the platform charset. The trims below remove the NUL padding left in
			// the unused part of each fixed buffer.
			String strSQLState = new String(sqlstate);
			String strErrMsg = new String(errmsg);
			// a non-zero return code means all errors have been retrieved
			if (RETCODE != SQL_SUCCESS) {
				foundRC = false;
			}
			else {
				// The first record becomes the head returned to the caller. SQLE_Next always
				// points to the tail, so later records are appended in the order sql_error yields
				// them.
				SQLException SQLE_New = new SQLException(strErrMsg.trim(), strSQLState.trim(), m_vendorErrorCode);
				if (SQLE != null) {
					SQLE_Next.setNextException(SQLE_New);
				}
				else {
					SQLE = SQLE_New;
				}
				SQLE_Next = SQLE_New;
			}
		}
		// if no error was returned, construct a general (S1000GeneralError) error
		if (SQLE == null) {
			// Reached when the first sql_error call already returns non-zero, so the caller always
			// gets a non-null exception to throw.
			if (TracingOn()) trace("ERROR - S1000:GeneralError");
			SQLE = new SQLException("GeneralError", "S1000");
		}
		return SQLE;
	}


	/**
	 * Called only for SQL_SUCCESS_WITH_INFO. A null result tells standardError not to throw.
	 */
	private SQLWarning createSQLWarning(int hEnv, int hDBC, int hStmt, String errlevel) {
		SQLWarning SQLW = (SQLWarning)null;
		SQLWarning SQLW_Next = (SQLWarning)null;
		if (TracingOn()) trace("ERROR - Generating SQLWarning...");
		// loop until we run out of warnings - sql_error returns 0 while warnings remain
		boolean foundRC = true;
		while (foundRC) 
		{
			int RETCODE;
			// allocate arrays to hold the errors
			byte[] sqlstate = new byte[6];
			byte[] errmsg = new byte[1024];
			// fetch an error from the sql_error
			RETCODE = sql_error(hEnv, hDBC, hStmt, sqlstate, errmsg, errlevel);
			// If any record's state contains 00000, the whole method returns null, dropping
			// warnings already chained from earlier records. standardError then returns without
			// throwing.
			String strSQLState = new String(sqlstate);
			String strErrMsg = new String(errmsg);
			
			// no warning is reported for SQLSTATE 00000
			if (strSQLState.indexOf("00000")>-1)
				return null;
			
			System.out.println("SQLWarning SQLState:" + strSQLState);
			// a non-zero return code means all warnings have been retrieved
			if (RETCODE != SQL_SUCCESS) {
				foundRC = false;
			}
			else {
				SQLWarning SQLW_New = new SQLWarning(strErrMsg.trim(), strSQLState.trim(), m_vendorErrorCode);
				if (SQLW != null) {
					SQLW_Next.setNextWarning(SQLW_New);
				}
				else {
					SQLW = SQLW_New;
				}
				SQLW_Next = SQLW_New;
			}
		}
		// if no warning was returned, construct a general (S1000GeneralWarning) warning
		if (SQLW == null) {
			if (TracingOn()) trace("WARNING - S1000:GeneralWarning");
			SQLW = new SQLWarning("GeneralWarning", "S1000");
		}
		return SQLW;
}


	protected static SQLWarning convertWarning(AgOdbcSQLWarning sw) {
		// Only SQLSTATE 01004 is replaced. The DataTruncation gets index -1, parameter false, read
		// true and zero sizes, and keeps neither the original message nor chained warnings. Any
		// other state returns the same object.
		SQLWarning sw_New = sw;

		// convert to java.sql.DataTruncation
		if (sw.getSQLState().equals("01004")) {
			sw_New = new DataTruncation(-1, false, true, 0, 0); 
		}
		return sw_New;
	}

	/**
	* Reads the driver settings and loads the native library.
	*/
	public AgOdbc() throws SQLException
		{	
		// Both properties set static state, so each newly constructed instance overrides them for
		// every existing instance.
		String propval;

		/* Multi-byte character set support */
		propval = AGC.getStringFromIni(MBCS_AGLIBNAME_PROP, "true");
		if (propval == null){
			propval="false";
		}
		// Any value containing "true" enables multi-byte support. A null value is treated as
		// "false".
		m_MBCS = (propval.indexOf("true") > -1);

		propval = null;
		/* The connection method Single thread or MultiThread */
		propval = AGC.getStringFromIni(SINGLE_THREAD_PROP);
		if (propval == null){
				propval="false";
		}
		// Multithreading is taken as supported when the property is missing or contains "false".
		AgOdbcObject.DB_SUPPORTS_MULTITHREADING = (propval.indexOf("false") > -1);

		// The library is loaded once per class. The flag is set only after a successful load,
		// because a failed load throws before reaching it.
		if (!m_isLibraryLoaded) {
				try {
					System.loadLibrary(SUNVM_AGLIBNAME);
				}
				catch (UnsatisfiedLinkError ule)
				{
					System.out.println("Load error:" + ule.toString());
					if (TracingOn()) trace("Unable to load agmss_jni library");
					throw new SQLException("Unable to load agmss_jni library");
				}
		}
		m_isLibraryLoaded = true;

		// initialise the native layer for up to MAX_CONNECTIONS connections
		connection_init(0, MAX_CONNECTIONS);

		// This calendar uses the JVM default time zone and locale, and every date, time and
		// timestamp bind reads its fields through it. It is shared state, so those methods must
		// stay synchronized.
		m_calendar = Calendar.getInstance();
	}
}
