/*
 * Fallback platform used when an environment has no logical data source key. It gives a display
 * name, a default connection manager and the default DB driver class name. It has no metadata or
 * exclusion filter, and its generators, column maps and options throw RuntimeException.
 */
package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiJdbc20DataSourceFactory;
import com.syrorio.db.api.AgiJdbcConnMgr;
import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.db.api.AgiSqlDMLGenerator;
import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.shr.util.AgMetaExcludeTypePropertyValuesFilter;

public class AgGenericDBPlatform
  implements AgiDBPlatform
{
  private String m_dbmsName;
  private String m_fullName;

  AgGenericDBPlatform(String name)
  {
    m_dbmsName = name;
    // For a database named "sales", the name reported is "GenericPlatform(sales)".
    m_fullName = "GenericPlatform(" + m_dbmsName + ")";
  }

  public void init(AgMetaData platDesc, AgMetaData dbmsMeta)
    throws DBNotSupportedException,
           InstantiationException,
           IllegalAccessException
  {
    // Nothing to do in the generic platform
  }

  public String getDBMSName()
  {
    return m_fullName;
  }

  public String getDriverName()
  {
    return "GenericDriver";
  }

  public AgiSqlDDLGenerator getDDLGenerator()
  {
    throw new RuntimeException("DDL Genarator not supported for "+m_fullName);
  }

  public AgiSqlDMLGenerator getDMLGenerator()
  {
    throw new RuntimeException("DML Genarator not supported for "+m_fullName);
  }

  public AgiSqlQGenerator getQGenerator()
  {
    throw new RuntimeException("SQL Genarator not supported for "+m_fullName);
  }

  public AgiJdbcConnMgr getConnMgr()
  {
    // Returns a new default manager on each call.
    return new AgJdbcConnMgr();
  }

  public AgiJdbc20DataSourceFactory getJdbc20DataSourceFactory()
  {
    return null;
  }

  public String[] getTblColumnMap()
  {
    throw new RuntimeException("TblColumnMap not supported for "+m_fullName);
  }

  public String[] getFKeyColumnMap()
  {
    throw new RuntimeException("FKeyColumnMap not supported for "+m_fullName);
  }

  public AgMetaData getMeta()
  {
    // With no metadata, AgJdbcConnMgr.isTerminalException finds no fatal vendor codes and returns
    // false for this platform.
    return null;
  }

  public String getColumnMetaMappings(String name)
  {
    throw new RuntimeException("ColumnMetaMappings not supported for "+m_fullName);
  }

  public String getFKeyMetaMappings(String name)
  {
    throw new RuntimeException("KeyMetaMappings not supported for "+m_fullName);
  }

  public String getDefaultJdbcDriver()
  {
    throw new RuntimeException("ColumnMetaMappings not supported for "+m_fullName);
  }

  public String getDefaultDBDriver()
  {
    // Same class name that AgConnectionFactory uses when the environment names no DB driver.
    return "com.syrorio.srv.sql.db";
  }

  public boolean getBooleanOption(String opt, boolean defValue)
  {
    throw new RuntimeException("BooleanOption not supported for "+m_fullName);
  }

  public String getStringOption(String opt, String defValue)
  {
    throw new RuntimeException("StringOption not supported for "+m_fullName);
  }

  public AgMetaExcludeTypePropertyValuesFilter getExclusionFilter()
  {
    return null;
  }
}
