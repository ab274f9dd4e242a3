package com.syrorio.srv.sql.Sybase.SQLAnywhere;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.db;

import java.sql.SQLException;
import java.sql.Statement;

/**
 This class represents the Sybase SQLAnywhere specific db object.
 It extends the JDBC db and overrides only those
 methods that require technology specific implementations.
 <p>
 @see com.syrorio.srv.sql.db
 */
public class AgDB extends db
{

	/**
	 * The constructor.
	 */
	public AgDB()
	{
		super();
	}

	/**
	 * Runs after the connection is opened. No options metadata is passed, so only the fixed
	 * settings below are applied.
	 */
	protected void dbPostConnectionInit() throws SQLException
	{
		setDBOptions(null);
	}

	/**
	 * Sets the database options for the connection: the text size is
	 * set to its maximum and, for drivers of major version 4 or later,
	 * the Sybase helpers are enabled.
	 * <p>
	 * @param options is a AgMetaData representation of the options to
	 * 		be set (currently not used).
	 */
	public void setDBOptions(AgMetaData options) throws SQLException
	{

		Statement dbstmt = null;

		try
		{

			dbstmt = m_dbConn.createStatement();
			// 2147483647 is Integer.MAX_VALUE, the largest text size that can be requested.
			String qry = "set textsize 2147483647";
			dbstmt.executeUpdate(qry);
			dbstmt.close();
			// Cleared after closing so the finally block does not close the statement a second
			// time.
			dbstmt = null;

			// getDriver throws SQLException when no registered driver accepts the URL, and that
			// goes to the caller.
			java.sql.Driver driver = java.sql.DriverManager.getDriver(m_dbEnv.getQualifiedJdbcURL());
			if (null != driver)
			{
				int version = driver.getMajorVersion();
				// drivers of major version 4 or later use the Sybase helpers
				if (version >= 4)
					setUseSybHelpers(version);
			}
			
		}
		finally
		{
			if (null != dbstmt)
				dbstmt.close();
		}
	}
}
