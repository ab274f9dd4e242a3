/*
 * Supplies the pooled-connection and XA data sources a platform offers for JDBC 2.0.
 */
package com.syrorio.db.api;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.XADataSource;

public interface AgiJdbc20DataSourceFactory
{

   public ConnectionPoolDataSource getConnectionPoolDataSource();

   public XADataSource             getXADataSource();
   
}
