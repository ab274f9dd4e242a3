package com.syrorio.srv.sql.Informix.Cloudscape;

import COM.cloudscape.core.DataSourceFactory;

import com.syrorio.db.api.AgiJdbc20DataSourceFactory;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.XADataSource;

/** Cloudscape implementation of the AgiJdbc20DataSourceFactory interface.
 */
public class Jdbc20DataSourceFactory implements AgiJdbc20DataSourceFactory
{
	public ConnectionPoolDataSource getConnectionPoolDataSource()
	{
		return( DataSourceFactory.getConnectionPoolDataSource() );
	}
	

	/**
	 * Any exception is swallowed and null is returned, so callers must handle null.
	 */
	public XADataSource getXADataSource() 
	{
		try
		{
			return( DataSourceFactory.getXADataSource() );
		}
		catch( Exception e )
		{
			// If we can't get it, we return null.
		}
			
		return( null );
	}
}
