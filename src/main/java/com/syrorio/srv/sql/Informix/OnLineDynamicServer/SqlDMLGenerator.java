/*
 * Builds Informix-specific SQL pieces: a catalog query that names selected columns of one table,
 * and old-style OUTER join FROM and WHERE text made from a list of join descriptors.
 * generateNativeOuterJoinMeta walks the descriptors in order and chains a join onto the previous
 * one when it continues from that join's right side. It returns the two text fragments and the
 * collected outer-table map in a new OUTERJOIN node.
 */
package com.syrorio.srv.sql.Informix.OnLineDynamicServer;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgSqlDMLGenerator;

import java.util.Hashtable;

public class SqlDMLGenerator extends AgSqlDMLGenerator {

  public String generateAutoIncrQueryStmt(String tableName, String owner) {
    // Table name and owner are escaped, so O'Brien becomes 'O''Brien'; a null value is
    // concatenated as the text null.
    String result = "select colname from syscolumns, systables where systables.tabid = syscolumns.tabid and systables.tabname = \'" + escapeLiteral(tableName) + "\'" + " and owner = \'" + escapeLiteral(owner) + "\'" + " and (coltype = 6 or coltype = 262)";
    return result;
  }

  // doubles single quotes so the value stays inside the SQL string literal
  private static String escapeLiteral(String value) {
    return (value == null) ? null : value.replace("'", "''");
  }
  
  /**
   * Each child describes one join. For example, the first child orders o, o.id to items i, i.oid
   * gives FROM "orders o,  OUTER items i" and WHERE "o.id = i.oid". A next child whose LeftAlias
   * is i and LeftColumn is i.oid chains on, adding ", OUTER" and " AND" terms.
   */
  public AgMetaData generateNativeOuterJoinMeta(AgMetaData outerMetaInput) {
    boolean bFirst = true;
    String leftCol, rightCol, 
           rightColPrev = "", alias2Prev = "";
    String alias1, alias2;
    String leftTbl, rightTbl;
    AgMetaData info, resultOuter;
    String leftAlias, rightAlias, sql="", sqlWhere="", sqlFrom="";
    Hashtable outerTbls = new Hashtable(5);
    int state;

    for (info = outerMetaInput.getFirstChild(); info != null; info = info.getNextMetaData()) {

      leftTbl = info.getStringValue("LeftTable");
      alias1 = info.getStringValue("LeftAlias");
      leftCol = info.getStringValue("LeftColumn");
      rightTbl = info.getStringValue("RightTable");
      alias2 = info.getStringValue("RightAlias");
      rightCol = info.getStringValue("RightColumn");

      // collect outer tables
      addOuterTable(leftTbl, alias1, outerTbls);
      addOuterTable(rightTbl, alias2, outerTbls);       

      // 1 = start a new joined table, 2 = chain another outer table onto the previous join
      if(bFirst) state = 1;
      else {
        // The match uses the raw RightAlias and RightColumn of the previous child, not the
        // possibly rebuilt ones.
        if((rightColPrev.equals(leftCol)) && (alias2Prev.equals(alias1))) state = 2;
        else {
          // An unchained join starts a new group, joined by a comma in FROM and by AND in WHERE.
          state = 1;
          sqlWhere = sqlWhere + " AND ";
          sqlFrom = sqlFrom + ", ";
        }
      }

      switch (state) {

        case 1:
          // Only groups after the first may have their aliases replaced; when buildOuterAlias
          // returns non-null, the column is rebuilt to use that alias.
          if(!bFirst) {
            leftAlias = buildOuterAlias(leftTbl, alias1, outerTbls);
            rightAlias = buildOuterAlias(rightTbl, alias2, outerTbls);

            if(leftAlias != null) {
              leftCol = rebuildColumnName(leftAlias, leftTbl, alias1, leftCol);
              alias1 = leftAlias;
            }

            if(rightAlias != null) {
              rightCol = rebuildColumnName(rightAlias, rightTbl, alias2, rightCol);
              alias2 = rightAlias;                 
            }
          }

          bFirst = false;

          sqlFrom = sqlFrom + leftTbl + " " + alias1 + ", " + " OUTER " +
                    rightTbl + " " + alias2;

          sqlWhere = sqlWhere  + leftCol + " = " + rightCol; 

          break;

        case 2:
          rightAlias = buildOuterAlias(rightTbl, alias2, outerTbls);
          if(rightAlias != null) {
            rightCol = rebuildColumnName(rightAlias, rightTbl, alias2, rightCol);
            alias2 = rightAlias;                 
          }

          sqlFrom = sqlFrom + ", OUTER " + rightTbl + " " + alias2;

          sqlWhere = sqlWhere + " AND " + leftCol + " = " + rightCol;

          break;

        default:
          break;
      }

      // Reread from the descriptor so the next chain test compares the original values.
      alias2Prev = info.getStringValue("RightAlias"); 
      rightColPrev = info.getStringValue("RightColumn");
    }

    resultOuter = new AgMetaData();
    resultOuter.setType("OUTERJOIN");

    resultOuter.setProperty("FromOuterSyntax", sqlFrom);
    resultOuter.setProperty("WhereOuterSyntax", sqlWhere);
    resultOuter.setProperty("OuterTables", outerTbls);

    return resultOuter;
  }
}
