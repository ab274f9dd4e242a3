/*
 * Builds Informix CREATE TABLE and ALTER TABLE text from a table metadata tree, and offers a
 * command-line driver. generateCreateStmt walks the table's children three times into one buffer:
 * column definitions, then the first primary key, then each foreign key, and closes the column
 * list last. generateAlterStmts instead turns each child whose "State" marks it as added or
 * dropped into its own statement, and records failures per child rather than stopping. main
 * depends on parseArgs having filled the static switch fields; it loads metadata from a file and
 * prints the statements asked for.
 */
package com.syrorio.srv.sql.Informix.OnLineDynamicServer;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.sql.AgSqlDDLGenerator;
import com.syrorio.srv.sql.DBSQLTypes;
import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Connection;
import java.util.Vector;

public class SqlDDLGenerator extends AgSqlDDLGenerator {

  /**
   * Rejects metadata that is not a table, or that has no unnormalized name, before anything is
   * written; dbConn is not read. Each clause after the columns brings its own leading ", ", so the
   * pieces join without tracking separators here.
   */
  public String generateCreateStmt(AgMetaData tableMeta, Connection dbConn) throws MalformedMetaDataException {

    if (!DBMDUtil.isTableMeta(tableMeta))
      throw new MalformedMetaDataException("CREATE TABLE : Failed to generate statement because Table AgMetaData was not of type /TABLE.");

    String table = tableMeta.getUnnormalizedNameProperty();
    if (null == table)
      throw new MalformedMetaDataException("CREATE TABLE : Failed to generate statement because NO TABLE NAME was specified.");

    StringBuffer buf = new StringBuffer();
    buf.append("CREATE TABLE ");
    genTableIdentifier(buf,table);
    buf.append("\n(\n");

    // first pass for column definitions
    generateColumnDefs(buf,tableMeta);

    // second pass for primary keys
    generatePrimaryKeyDef(buf,tableMeta);

    // next pass for foreign keys
    generateForeignKeyDefs(buf,tableMeta);

    // close the column list
    buf.append(")\n");

    return buf.toString();
  }

  /**
   * State decides the action for each child: missing (-1) is skipped, 1 adds a column or foreign
   * key, 2 drops a key constraint, and 3 is rejected. Statements come back in child order, one for
   * each handled child.
   */
  public String[] generateAlterStmts(AgMetaData tableMeta, Vector errorMsgs, Connection dbConn) throws MalformedMetaDataException {

    if (!DBMDUtil.isTableMeta(tableMeta))
      throw new MalformedMetaDataException("ALTER TABLE : Failed to generate statement because Table AgMetaData was not of type /TABLE.");

    String table = tableMeta.getUnnormalizedNameProperty();
    if (null == table)
      throw new MalformedMetaDataException("ALTER TABLE : Failed to generate statement because NO TABLE NAME was specified.");

    StringBuffer buf = new StringBuffer();
    Vector stmts = new Vector();
    String sql;

    // find primary key meta data
    AgMetaData primaryKey = tableMeta.getFirstChild();
    for (; null != primaryKey; primaryKey = primaryKey.getNextMetaData()) {
      if (DBMDUtil.isPrimaryKeyMeta(primaryKey))
        break;
    }

    AgMetaData meta = tableMeta.getFirstChild();
    for (; null != meta; meta = meta.getNextMetaData()) {
      try {
        sql = null;
        // -1 is the fallback when State is absent, so children without a State produce no
        // statement and no error.
        int state = meta.getIntValue("State", -1);
        if (-1 == state)
          continue;

        // not supported
        if (state == 3) {
          // Thrown inside the per-child try, so the message goes into errorMsgs and the loop moves
          // on to the next child.
          throw new MalformedMetaDataException("ALTER TABLE : modification of existing columns is not supported at this time.");
        }

        String name = meta.getUnnormalizedNameProperty();
        String metaType = meta.getType();
        // A state-1 child that is neither a column nor a foreign key leaves sql null and adds
        // nothing.
        if (state == 1) {
          if (DBMDUtil.isColumnType(metaType)) {
            sql = generateAddColumnStmt(table,name,meta);
          }
          else if (DBMDUtil.isForeignKeyType(metaType)) {
            sql = generateAddForeignKeyStmt(table,meta);
          }
        }
        else if (state == 2) {
          if (DBMDUtil.isColumnType(metaType)) {
            throw new MalformedMetaDataException("ALTER TABLE : deletion of columns is not supported by this database platform.");
          }
          else if (DBMDUtil.isForeignKeyType(metaType) || DBMDUtil.isPrimaryKeyType(metaType)) {
            // The constraint dropped is named by the child's unnormalized name.
            sql = generateDropConstraintStmt(table,name);
          }
        }
        if (null != sql)
          stmts.addElement(sql);
      }
      catch (MalformedMetaDataException x) {
        // With a null errorMsgs the message is discarded, but the remaining children are still
        // processed.
        if (null != errorMsgs)
          errorMsgs.addElement(x.getMessage());
      }
    }
    return VectorMisc.toStringArray(stmts);
  }

  /**
   * Reuses the CREATE TABLE column clause without the trailing newline, so a new column gets the
   * same type, SERIAL, NOT NULL, UNIQUE and DEFAULT handling.
   */
  public String generateAddColumnStmt(String table, String column, AgMetaData colMeta) throws MalformedMetaDataException {
    StringBuffer buf = new StringBuffer();
    genAlterPreamble(buf,table);
    buf.append(" ADD ");
    createColumnClause(buf,colMeta,false);
    return buf.toString();
  }

  /**
   * The appended foreign key text is the parenthesised form used in CREATE TABLE; any constraint
   * name is placed inside it, not right after ADD CONSTRAINT.
   */
  public String generateAddForeignKeyStmt(String table, AgMetaData foreignkey) throws MalformedMetaDataException {
    StringBuffer buf = new StringBuffer();
    genAlterPreamble(buf,table);
    buf.append(" ADD CONSTRAINT ");
    generateForeignKeyStmt(buf,foreignkey,false);
    return buf.toString();
  }

  private String generateDropConstraintStmt(String table, String constraint) {
    StringBuffer buf = new StringBuffer();
    genAlterPreamble(buf,table);
    buf.append(" DROP CONSTRAINT ");
    genIdentifierString(buf,constraint);
    return buf.toString();
  }

  /**
   * Appends "name type [NOT NULL] [UNIQUE] [DEFAULT v]" for one column. The flags read -1 when
   * absent; NOT NULL and UNIQUE are written only when the flag is exactly 1.
   */
  boolean createColumnClause(StringBuffer buf, AgMetaData column, boolean newline) throws MalformedMetaDataException {
    boolean isIDCol = false;
    // Get column name
    String colname = column.getUnnormalizedNameProperty();
    // Get column type
    String type = DBSQLTypes.getNormalizedSQLType(column);
    // Get column width
    int width = DBSQLTypes.getNormalizedSQLWidth(column);
    // Get column scale
    int scale = column.getIntValue("_Scale", 0);
    // is autoincr?
    int autoInc = column.getIntValue("_AutoInc", -1);
    // is unique?
    int unique = column.getIntValue("_Unique", -1);
    // is notNull?
    int notNull = column.getIntValue("_NotNull", -1);
    // default value 
    String defVal = column.getStringValue("DefValue", null);

    // The checks run before anything is appended, so a missing name or type leaves buf unchanged.
    if (null == colname)
      throw new MalformedMetaDataException("CREATE TABLE : Failed to generate statement because column was specified with NO NAME.");

    if (null == type)
      throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because a column was specified with NO TYPE.");

    genColumnIdentifier(buf,colname);

    // Get the type of the column
    buf.append(" ");

    // The JDBC type code chooses the type text and also decides below whether the default is
    // quoted.
    int sqlType = SQLInfo.getJavaSQLTypeFromSQLString(type);
    String typeStr;
    try {
      // Any _AutoInc value present, 0 included, gives SERIAL, and width and scale are then
      // ignored.
      if (-1 == autoInc) {
        typeStr = OnLine.getTypeString(sqlType,width,scale);
      } else {
        typeStr = "SERIAL";
      }
    } 
    catch (TypeNotSupportedException x) {
      // The type failure is rewrapped so callers only have to handle MalformedMetaDataException.
      throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement due to unknown data type. " + x.getMessage());
    } 

    buf.append(typeStr);

    // finish off new buffer
    if (1 == notNull) {
      buf.append(" NOT NULL");
    }

    if (1 == unique)
      buf.append(" UNIQUE");

    if (null != defVal) {
      buf.append(" DEFAULT ");
      // The default is quoted only for string types, e.g. DefValue abc gives DEFAULT 'abc' on a
      // string column and DEFAULT abc on a numeric one. Quotes inside it are doubled.
      genDefaultValue(buf, defVal, sqlType);
    }

    if (newline)
      buf.append(s_newline);

    return isIDCol;
  }

  /**
   * The first column is preceded by s_blanks and every later one by s_comma, so separators come
   * before the columns; non-column children are skipped. A table with no columns adds only "\n".
   */
  public void generateColumnDefs(StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException {
    boolean hasIDCol = false;
    String filler = s_blanks;
    AgMetaData column = tableMeta.getFirstChild();
    for (; null != column; column = column.getNextMetaData()) {
      if (DBMDUtil.isColumnMeta(column)) {
        buf.append(filler);
        if (createColumnClause(buf,column,true)) {
          hasIDCol = true;
        }
        filler = s_comma;
      }
    }
    buf.append("\n");
  }

  /**
   * Only the first primary-key child is written; later ones are ignored.
   */
  public void generatePrimaryKeyDef(StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException {
    AgMetaData key = tableMeta.getFirstChild();
    for (; null != key; key = key.getNextMetaData()) {
      if (DBMDUtil.isPrimaryKeyMeta(key)) {
        buf.append(", PRIMARY KEY ( ");
        Object columns = key.getObjectValue("_Columns");
        // By now ", PRIMARY KEY ( " is already in buf, so on this error the buffer holds a partial
        // clause.
        if (null == columns)
          throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because Primary Key has no columns.");
        generateColumnList(buf,columns);
        buf.append(" )\n");
        break;
      }
    }
  }

  /**
   * Produces " ( FOREIGN KEY ( cols) REFERENCES table ( refcols ) [ON DELETE CASCADE] [CONSTRAINT
   * name]) "; the column lists are left out when _Columns or _RefCols is absent.
   */
  public void generateForeignKeyStmt(StringBuffer buf, AgMetaData foreignkey, boolean newline) throws MalformedMetaDataException {
    String foreignTable = (String) foreignkey.getObjectValue("_RefTable");
    if (null == foreignTable)
      throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because Foreign Key did not define referenced table.");

    buf.append(" ( FOREIGN KEY ");
    Object columns = foreignkey.getObjectValue("_Columns");
    if (null != columns) {
      buf.append(" ( ");
      generateColumnList(buf,columns);
      buf.append(")");
    }
    buf.append("\n    REFERENCES ");
    genTableIdentifier(buf,foreignTable);

    Object refCols = foreignkey.getObjectValue("_RefCols");
    if (null != refCols) {
      buf.append(" (");
      generateColumnList(buf,refCols);
      buf.append(" )");
    }
    // rule is int - optional arg
    int action = foreignkey.getIntValue("_DeleteRule", -1);
    // Only delete rule 0 gives CASCADE; an absent rule (-1) or any other value adds no ON DELETE
    // clause.
    if (action == 0)
      buf.append(" ON DELETE CASCADE");

    // constraint is optional - the name is optional
    String name = foreignkey.getNameProperty();
    if (null != name) {
      buf.append(" CONSTRAINT ");
      genIdentifierString(buf,name);
    }

    buf.append(") ");

    if (newline)
      buf.append("\n");
  }

  public void generateForeignKeyDefs(StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException {
    AgMetaData meta = tableMeta.getFirstChild();
    for (; null != meta; meta = meta.getNextMetaData()) {
      if (DBMDUtil.isForeignKeyMeta(meta)) {
        // Each foreign key follows the columns or the primary key, so a comma always comes first.
        buf.append(", ");
        generateForeignKeyStmt(buf,meta,true);
      }
    }
  }

  // main
  private static String g_file = null;
  /**
   * Static switches written by parseArgs and read by main.
   */
  private static boolean g_alter = false;
  private static boolean g_create = false;
  private static boolean g_verbose = false;

  static void parseArgs(String[] args) {
    // Switches 'a', 'c', 'v' and '?' are checked for presence, and 'f' is read as a string value.
    AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?acv", "f");

    if (cmdline.hasSwitch('a')) {
      g_alter = true;
      dp("-a=true");
    }

    if (cmdline.hasSwitch('c')) {
      g_create = true;
      dp("-c=true");
    }

    if (cmdline.hasSwitch('v')) {
      g_verbose = true;
      dp("-v=true");
    }

    String str;
    if (null != (str = cmdline.getSwitchString('f'))) {
      g_file = str;
      dp("-f=" + g_file);
    }

    // Help is checked after the other switches are recorded; both help and a missing -f end the
    // process with status 1.
    if (cmdline.hasSwitch('?')) {
      dp("Usage : {-?|-a|-c|-f < file>}\n\t"
         + "-a         - generate ALTER table statement\n\t"
         + "-c         - generate CREATE table statement\n\t"
         + "-f < file>  - meta data source file\n\t"
         + "-?         - print this message\n");
      System.exit(1);
    }
    if (null == g_file) {
      dp("** Must meta data file");
      System.exit(1);
    }
  }

  /**
   * -c and -a are independent, so both can run in one call; a null connection is passed, and any
   * exception is printed rather than rethrown.
   */
  public static void main(String[] args) {
    parseArgs(args);

    SqlDDLGenerator ddl = new SqlDDLGenerator();
    AgMetaData meta = MetaDataParser.fromFileNE(g_file);

    try {
      if (g_create) {
        String sql = ddl.generateCreateStmt(meta,null);
        dp("Generated Create Statement:\n" + sql);
      }
      if (g_alter) {
        Vector errorMsgs = new Vector();
        String[]sqls = ddl.generateAlterStmts(meta,errorMsgs,null);
        dp("Generated Alter Statement:\n");
        if (null != sqls) {
          for (int i = 0; i < sqls.length; i++)
            dp(i + ".\t" + sqls[i]);
        }
      }
    }
    catch (Exception x) {
      dp("Exception : " + x.getClass().getName() + " : " + x.getMessage());
    }
  }
}
