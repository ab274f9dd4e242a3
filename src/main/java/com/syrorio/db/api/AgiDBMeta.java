/*
 * Declares read access to database catalog metadata: supported table types, table and view names,
 * primary and foreign keys, column metadata for single tables and views, metadata for the whole
 * database, and a property table. Results come back as AgMetaData trees or Vectors. Every lookup
 * except getSupportedTableTypes may throw SQLException.
 */
package com.syrorio.db.api;

import com.syrorio.rt.util.AgMetaData;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public interface AgiDBMeta {

  public Vector getSupportedTableTypes() ;

  /**
   * Filters by table type names and a name pattern, and also takes a caller Vector alongside them.
   */
  public Vector getTableNames(String[] types,
                                              String pat,
                                              Vector v) throws SQLException ;

  public Vector getTableNames(String cat/* catalog */,
                                             Vector v) throws SQLException ;

  public Vector getViewNames(String cat/* catalog */,
                                          Vector v) throws SQLException ;

  public AgMetaData getPrimaryKey(AgMetaData tMeta,
                                               String table) throws SQLException ;

  public Vector getForeignKeys(AgMetaData fkMeta,
                                                AgMetaData tMeta,
                                                String table) throws SQLException ;

  public AgMetaData getTableMeta(String cat,
                                              String schema,
                                              String table,
                                              AgMetaData tMeta) throws SQLException ;

  /**
   * Same lookup as the four-argument form above, but without a schema argument.
   */
  public AgMetaData getTableMeta(String cat,
                                              String table,
                                              AgMetaData tMeta) throws SQLException ;

  public AgMetaData getViewMeta(String cat, String view, AgMetaData vMeta)
          throws SQLException ;

  /**
   * Overload that takes explicit table and view lists; the no-argument form below takes none.
   */
  public AgMetaData getDatabaseMeta(Vector tables, Vector views)
          throws SQLException ;

  public AgMetaData getDatabaseMeta() throws SQLException ;

  public Hashtable getDatabaseProperties() throws SQLException ;

} // AgiDBMeta
