/*
 * Registry of platforms keyed by driver name. getPlatform and isSupportedPlatform are the
 * non-throwing checks, while the generator and connection-manager lookups may throw
 * DBNotSupportedException.
 */
package com.syrorio.db.api;

public interface AgiDBPlatformMgr {

   public AgiDBPlatform        getPlatform(String drvKey);

   public boolean             isSupportedPlatform(String drvKey);

   public AgiSqlDDLGenerator   getDDLGenerator(String drvKey)
            throws DBNotSupportedException ;

   public AgiSqlDMLGenerator   getDMLGenerator(String drvKey)
            throws DBNotSupportedException ;

   public AgiSqlQGenerator     getQGenerator(String drvKey)
            throws DBNotSupportedException ;

   public AgiJdbcConnMgr       getConnMgr(String drvKey) 
            throws DBNotSupportedException ;
  
}
