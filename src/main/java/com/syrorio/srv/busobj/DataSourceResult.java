/*
 * Extends InvokeResult with the JDBC objects and data-source handles behind a DSO execution, so
 * callers can read the result set and reach its statement, connection and database.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequestFactory;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.srv.api.AgiDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Contains the results of DSO execution.
 */
public interface DataSourceResult extends InvokeResult
{
	ResultSet getResultSet();
	
	Connection getConnection();
	
	AgiDatabase getDSRDatabase();
	
	Statement getStatement();
	
	AgiDataUpdateRequestFactory getDataUpdateRequestFactory();
	
	AgiDataSource getDataSource();
	
	/**
	 * Only method here that declares a checked exception, so callers must handle
	 * AgoSystemDatabaseException.
	 */
	AgMetaData getDataSourceMeta()
	throws AgoSystemDatabaseException;
	
	void close();
}
