/*
 * Creates the JDBC 2.0 pooled and XA data sources by reflection from class names given at
 * construction, then returns those same instances on every call.
 */
package com.syrorio.db.util;

import com.syrorio.db.api.AgiJdbc20DataSourceFactory;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.XADataSource;

public class AgJdbc20DataSourceFactory implements AgiJdbc20DataSourceFactory
{
  private ConnectionPoolDataSource m_cpds;

  private XADataSource m_xads;


  /**
   * At least one name is required. A name left null leaves its getter returning null, and load,
   * instantiation or cast failures propagate.
   */
  public AgJdbc20DataSourceFactory(String cpds, String xads) throws Exception
  {
    if ((null == cpds) &&
        (null == xads))
      throw new IllegalArgumentException();

    if (null != cpds)
      m_cpds =  (ConnectionPoolDataSource)Class.forName(cpds).newInstance();

    if (null != xads)
      m_xads =  (XADataSource)Class.forName(xads).newInstance();
  }

  public ConnectionPoolDataSource getConnectionPoolDataSource()
  {
    return m_cpds;
  }

  public XADataSource             getXADataSource()
  {
    return m_xads;
  }

}
