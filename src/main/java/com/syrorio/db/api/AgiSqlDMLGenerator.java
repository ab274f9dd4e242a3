package com.syrorio.db.api;

import com.syrorio.rt.util.AgMetaData;

import java.sql.Connection;

/**
 * Produces DML text and join metadata for one platform. In the insert and update builders, cnames
 * and cvals are parallel arrays: the value at index i belongs to the column at index i. The two
 * outer join methods convert between native and ODBC join forms in opposite directions.
 */
public interface AgiSqlDMLGenerator 
{

  /**
     generate insert statement

     @param cnames array of column names
     to embed in generated insert sql.

     @param cvals array of column values
     to embed in generated insert sql.

     @param tableMeta
     meta data holding

     @result String insert sql..
   */

  public  String generateInsertStmt(
    String[] cnames,
    String[] cvals,
    AgMetaData tableMeta) ;

  /**
     generate update statement

     @param cnames array of column names
     to embed in generated update sql.

     @param cvals array of column values
     to embed in generated update sql.

     @param tableMeta
     meta data holding

     @param where
     where clause to embed in generated update sql..


     @result String update sql..
   */

  public  String generateUpdateStmt(
                                   String[]   cnames,
                                   String[]   cvals,
                                   AgMetaData tableMeta,
                                   String     where);

  /**
     generate auto increment stmt

     @param tableMeta
     meta data holding

     @param cName - name of column which is auto increment
     @param con - connection

     @result String sql..
   */

  public  String generateAutoIncrStmt(AgMetaData tableMeta,
                                     String cName, Connection con);

  /**
     generate auto increment query stmt

     @param tableName - name of the table to query from
     @param cName - name of column which is auto increment

     @result String sql..
   */
  public  String generateAutoIncrQueryStmt(String tableName,String cName);

  /**
   * Options arrive as metadata, as with setDDLGeneratorOptions on the DDL side.
   */
  public  void   setDMLGeneratorOptions(AgMetaData options) ;
  
  /**
   * Returns SQL text built around the given user name.
   */
  public String generateUserNameStmt(String user);

  /**
     generate ODBC outer join arrangement based on the
     native generated stmt

     @param nativeMeta native join
     
     @result AgMetaData ODBC join
    */
   
  public AgMetaData generateODBCOuterJoinMeta(AgMetaData nativeMeta) ;

  /**
     generate native outer join arrangement based on the
     ODBC join

     @param nativeMeta ODBC join     
     
     @result AgMetaData native join
    */
   
  public AgMetaData  generateNativeOuterJoinMeta(AgMetaData nativeMeta) ;
   
  /**
    generate a DBMS identifier string, using factory dependent options...
    for example, if to preserve case, whether to add quoting, etc...
    
    
  @param buffer the string buffer to which the identifier is appended to
  
  @param raw the raw identifier string
  
  */
  
   public void genIdentifierString(StringBuffer buffer, String raw) ;


}
