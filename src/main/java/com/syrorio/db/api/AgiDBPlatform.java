/*
 * Describes one database platform bound to one driver. init sets it up from a platform node and a
 * driver node. It then hands out the DDL, DML and query generators, the connection manager and the
 * JDBC 2.0 data source factory. It also gives column and foreign-key name mappings, and boolean
 * and string option lookups that take a caller default.
 */
package com.syrorio.db.api;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.shr.util.AgMetaExcludeTypePropertyValuesFilter;

public interface AgiDBPlatform
{
   public void init(AgMetaData platform, AgMetaData driver) 
      throws DBNotSupportedException, InstantiationException, IllegalAccessException;

   public String getDBMSName();

   public String getDriverName();

   public AgiSqlDDLGenerator getDDLGenerator();

   public AgiSqlDMLGenerator getDMLGenerator();

   public AgiSqlQGenerator   getQGenerator();
   
   public AgiJdbcConnMgr     getConnMgr();

   public AgiJdbc20DataSourceFactory getJdbc20DataSourceFactory();

   public String[]  getTblColumnMap();
   
   public String[]  getFKeyColumnMap();

   public AgMetaData getMeta();

   public String getColumnMetaMappings(String key) throws DBNotSupportedException;

   public String getFKeyMetaMappings(String key) throws DBNotSupportedException;

   public String getDefaultJdbcDriver();

   public String getDefaultDBDriver();

   public boolean getBooleanOption(String option, boolean defVal);

   public String getStringOption(String option, String defVal);

   public AgMetaExcludeTypePropertyValuesFilter getExclusionFilter();
}
