/*
 * Supplies an XADataSource to the CTS porting layer by looking up the data source bound under a
 * fixed JNDI name, taking its dbEnv and returning that environment's XA data source. A missing
 * binding or a null XA source raises a RuntimeException, while any other failure is printed and
 * yields null.
 */
package com.syrorio.srv.connector.cts;

import com.syrorio.srv.dbpool.AgDataSource;
import com.syrorio.srv.dbutil.dbEnv;
import com.sun.cts.porting.CTSXADataSourceInterface;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.XADataSource;

public class CTSXADataSource implements CTSXADataSourceInterface
{
	private String DATASOURCE = "JDBC/DB2";

	public XADataSource getXaDataSource(String poolName, int ct)
	{
		InitialContext ic = null;

		try 
		{
			XADataSource xads = null;

			//
			// Retreive the AGO JDBC datasource.
			//
			ic = new InitialContext();
			AgDataSource ds = (AgDataSource) ic.lookup(DATASOURCE);

			//
			// Retreive the dbEnv object.
			//
			dbEnv env = ds.getDBEnv();

			//
			// Retreive the XADataSource.
			//
			xads = env.getXADataSource();
			if (null != xads)
				return xads;
		}
		catch (NameNotFoundException e)
		{
			throw new RuntimeException(
				"The JDBC connection pool DB2 must be based on XADataSource. Please, check the configuration of the pool and try again.");
		}
		catch (Exception e)
		{
			// This also covers a bound object that is not an AgDataSource, so the caller gets null
			// instead of an exception.
			e.printStackTrace();
			return null;
		}
		finally
		{
			try 
			{
				if (null != ic)
					ic.close();
			}
			catch (Exception e2)
			{
			}
		}

		throw new RuntimeException(
			"The JDBC connection pool DB2 must be based on XADataSource. Please, check the configuration of the pool and try again.");
	}
}
