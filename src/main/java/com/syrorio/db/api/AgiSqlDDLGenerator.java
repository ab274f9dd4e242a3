package com.syrorio.db.api;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MalformedMetaDataException;

import java.sql.Connection;
import java.util.Vector;

/**
 * Produces DDL SQL text for one platform; obtained per driver key through
 * AgiDBPlatformMgr.getDDLGenerator.
 */
public interface AgiSqlDDLGenerator {

  /**
     generate create table statement

     @param tableMeta
     meta data holding

     @param con connection

     @return String create table sql..

     @exception MalformedMetaDataException if meta data passed in
     from descriptor is not in the correct form and generator
     needs to know something to generate the ddl.
   */

  public  String  generateCreateStmt(AgMetaData tableMeta,
                                     Connection  con) throws MalformedMetaDataException ;

  /**
     generate alter table stmts

     @param tableMeta
     meta data holding

     @param changes Vector of changes in meta form
     

     @return String[] alter table stmts

     @exception MalformedMetaDataException if meta data passed in
     from descriptor is not in the correct form and generator
     needs to know something to generate the ddl.
   */

  public  String[] generateAlterStmts(AgMetaData  tableMeta,
                                      Vector changes,
                                      Connection  con) throws MalformedMetaDataException ;

  


  /**
     generate create index stmt

     @param indexMeta
     meta data holding

     @return String create index sql..

     @exception MalformedMetaDataException if meta data passed in
     from descriptor is not in the correct form and generator
     needs to know something to generate the ddl.
   */

  public  String  generateCreateIndexStmt(AgMetaData indexMeta) 
               throws MalformedMetaDataException ;
  
  /**
     generate drop index stmt
     
     @param tableName
     name to embed within index stmt
     
     @param indexName
     name to drop
     
     @return String drop index sql..
     
   */
  
  public  String  generateDropIndexStmt(String tableName,String indexName) ;

  /**
   * Generator options arrive as metadata; getQuoteIdentifiers and getPreserveIdentifiersCase
   * report the identifier settings in effect.
   */
  public  void   setDDLGeneratorOptions(AgMetaData f2c) ;

  /**
   * True when generated identifiers are wrapped in quotes.
   */
  public  boolean    getQuoteIdentifiers() ;
    
  /**
   * True when identifier case is kept as written rather than folded.
   */
  public  boolean    getPreserveIdentifiersCase() ;

} // AgiSqlDDLGenerator
