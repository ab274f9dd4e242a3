package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rts.rtsutil.SQLInfo;

/**
 * Base class for DDL generators.
 */
public abstract class AgSqlDDLGenerator implements AgiSqlDDLGenerator {
  protected static String s_blanks = "  ";
  protected static String s_null = "";
  protected static String s_comma = ", ";
  protected static String s_newline = "\n";

 /**
  * Index DDL Prefix strings
  */
  public static final String s_CREATE_INDEX = "CREATE INDEX ";
  /**
   * CREATE UNIQUE INDEX phrase
   */
  public static final String s_CREATE_UNIQUE_INDEX = "CREATE UNIQUE INDEX ";

 /**
  * ON keyword phrase.
  */
  public static final String s_ON = " ON ";

  protected static final String s_badTableTypeErrMsg = "Failed to generate statement because Table AgMetaData was not of type /TABLE.";

  protected static final String s_noTableNameErrMsg = "Failed to generate statement because NO TABLE NAME was specified.";

  protected static final String s_noColTypeErrMsg = "Failed to generate 'CREATE TABLE' statement because a column was specified with NO TYPE.";

  protected static final String s_noColNameErrMsg = "Failed to generate statement because column was specified with NO NAME.";

  protected static final String s_badPKeyErrMsg = "Failed to generate 'CREATE TABLE' statement because Primary Key has no columns.";

  protected static final String s_badFKeyErrMsg = "Failed to generate 'CREATE TABLE' statement because Foreign Key has no columns.";

  protected static final String s_noFKeyNameErrMsg = "Failed to generate 'CREATE TABLE' statement because Foreign Key did not define referenced table.";

  protected static final String s_badDataType = "Failed to generate 'CREATE TABLE' statement due to unknown data type.";

  protected static final String s_modColsNotSupportedErrMsg = "ALTER TABLE : modification of existing columns is not supported at this time.";

  protected static final String s_badIdentityColsErrMsg = "Cannot create an IDENTITY column of type ";

  protected static final String s_dropColsNotSupportedErrMsg = "ALTER TABLE : deletion of columns is not supported by this database platform.";

  protected static final String DEFAULT_SEQUENCE = "AgSequence";

  protected static void dp(String s) {
    System.out.println(s);
  }

  protected boolean m_verbose;
  protected AgMetaData m_options;
  protected boolean m_quoteIdentifiers;
  protected boolean m_preserveIdentifiersCase;

  /**
   * Set the value for the verbose flag.
   *
   * @param verbose boolean
   */
  public void setVerbose(boolean verbose) {
    m_verbose = verbose;
  }

  /**
   * Sets DDL Generator Options
   *
   * @param options AgMetaData
   */
  public void setDDLGeneratorOptions(AgMetaData options) {
    m_options =(AgMetaData) options.clone();
    // Quoting is forced back to off before the options are read, and both flags default to false
    // when the option is absent.
    m_quoteIdentifiers = false;
    if (null != m_options) {
      m_quoteIdentifiers = m_options.getBooleanValue("QuoteIdentifiers", false);
      m_preserveIdentifiersCase = m_options.getBooleanValue(
          "PreserveIdentifiersCase", false);
    }
  }

  /**
   * getter for QUOTE IDENTIFIERS flag
   *
   * @return boolean
   */
  public boolean getQuoteIdentifiers() {
    return m_quoteIdentifiers;
  }

  /**
   * getter for PRESERVE IDENTIFIERS CASE flag
   *
   * @return boolean
   */
  public boolean getPreserveIdentifiersCase() {
    return m_preserveIdentifiersCase;
  }

  /**
   * Generates a Create Index statement for the index described by indexMeta.
   *
   * @param indexMeta AgMetaData
   * @throws MalformedMetaDataException if the index name, table or columns are missing.
   * @return String
   */
  public String generateCreateIndexStmt(AgMetaData indexMeta) throws MalformedMetaDataException {
    String indexName = indexMeta.getNameProperty();
    String tableName = indexMeta.getStringValue("_Table");
    boolean unique = indexMeta.getBooleanValue("_Unique", false);
    Object colNames = indexMeta.getObjectValue("_Columns");
    // Table, index name and columns must all be present; if any is null,
    // MalformedMetaDataException is thrown instead. _Unique defaults to false.
    if (null != tableName && null != indexName && null != colNames) {
      StringBuffer buf = new StringBuffer();
      if (unique)
	buf.append(s_CREATE_UNIQUE_INDEX);
      else
	buf.append(s_CREATE_INDEX);
      // With quoting on, index IX on table T over {"A","B"} yields CREATE UNIQUE INDEX "IX" ON "T"
      // ("A", "B").
      genIdentifierString(buf, indexName);
      buf.append(s_ON);
      genIdentifierString(buf, tableName);
      buf.append(" (");
      generateColumnList(buf, colNames);
      buf.append(")");
      return buf.toString();
    } else
      throw new MalformedMetaDataException("BAD Index AgMetaData");
  }

  /**
   * Generates a Drop index statement
   * @param indexName String
   * @param tableName String
   * @return String
   */
  public String generateDropIndexStmt(String indexName, String tableName) {
    AgoEditBuffer eb = new AgoEditBuffer(32);
    eb.append("DROP INDEX ");
    eb.append(indexName);
    return eb.toString();
  }

  /**
   * Appends an identifier to a DDL buffer. Uses quotes if quoteIdentifiers is
   * true.
   *
   * @param buf StringBuffer
   * @param idName String
   */
  protected void genIdentifierString(StringBuffer buf, String idName) {
    // An identifier that already starts with a double quote is treated as quoted and appended as
    // is. With quoting off, every name is appended unchanged, e.g. Name stays Name, while quoting
    // on gives "Name".
    if (m_quoteIdentifiers && ('"' != idName.charAt(0)) ) {
      buf.append("\"");
      buf.append(idName);
      buf.append("\"");
    } else
      buf.append(idName);
  }

  /**
   * Calls genIdentifierString()
   *
   * @see com.syrorio.srv.sql.AgSqlDDLGenerator#genIdentifierString
   * @param buf StringBuffer
   * @param identifier String
   */
  protected final void genTableIdentifier(StringBuffer buf, String identifier) {
    // Final, so subclasses change table quoting only by overriding genIdentifierString.
    genIdentifierString(buf, identifier);
  }

  /**
   * Calls genIdentifierString()
   *
   * @see com.syrorio.srv.sql.AgSqlDDLGenerator#genIdentifierString
   * @param buf StringBuffer
   * @param identifier String
   */
  protected final void genColumnIdentifier(StringBuffer buf, String identifier) {
    // Final, so subclasses change column quoting only by overriding genIdentifierString.
    genIdentifierString(buf, identifier);
  }

  /**
   * Appends a DEFAULT value: for string types in single quotes, with quotes inside it doubled;
   * for other types as given.
   *
   * @param buf StringBuffer
   * @param defVal String
   * @param sqlType int the column's java.sql.Types value
   */
  protected static void genDefaultValue(StringBuffer buf, String defVal, int sqlType) {
    if (SQLInfo.isStringType(sqlType))
      buf.append('\'').append(defVal.replace("'", "''")).append('\'');
    else
      buf.append(defVal);
  }

  /**
   *  Generates ALTER [TABLE] ....
   *
   * @param buf StringBuffer
   * @param table String
   */
  protected void genAlterPreamble(StringBuffer buf, String table) {
    buf.append("ALTER TABLE ");
    genTableIdentifier(buf, table);
  }

  /**
   * Utility method to add columns (or any other definitions) to the generating
   * DDL buffer.
   *
   * @param buf StringBuffer
   * @param colNames Object
   * @return boolean false if colNames was neither a String nor a String array.
   */
  protected boolean generateColumnList(StringBuffer buf, Object colNames) {
    // For any type other than String or String[], nothing is appended and false is returned.
    boolean status = true;
    // single string
    if (colNames instanceof String) {
      genColumnIdentifier(buf, (String) colNames);
    } // string list
    else if (colNames instanceof String[]) {
      // The first column gets no leading separator and each later one is preceded by s_comma, so
      // {"A","B"} yields A, B.
      String filler = s_null;
      String[] colList = (String[]) colNames;
      for (int j = 0; j < colList.length; j++) {
        buf.append(filler);
        genColumnIdentifier(buf, colList[j]);
        filler = s_comma;
      }
    } else
      status = false;

    return status;
  }

  /**
   * Utility method for generating actions as part of the DDL stmt for creating
   * a table.
   *
   * @param buf StringBuffer
   * @param fixedAction int
   */
  protected void generateAction(StringBuffer buf, int fixedAction) {
    // 0 = cascade, 1 = restrict, 2 = set null
    if (0 == fixedAction)
      buf.append(" CASCADE");
    else if (1 == fixedAction)
      buf.append(" RESTRICT");
    else if (2 == fixedAction)
      buf.append(" SET NULL");
  }

  /**
   * Utility method for generating the UPDATE constraint part
   * of every foreign key constraint within a CREATE TABLE statement.
   *
   * @param buf StringBuffer
   * @param foreignkey AgMetaData
   * @param dbtype int
   */
  protected void generateOnUpdateAction(StringBuffer buf,
                                        AgMetaData foreignkey, int dbtype) {
    // A missing _UpdateRule (-1) appends nothing. Otherwise the rule is passed to generateAction,
    // so 0 gives " ON UPDATE CASCADE". A value other than 0, 1 or 2 leaves " ON UPDATE" with no
    // action after it.
    int onUpdate = foreignkey.getIntValue("_UpdateRule", -1);
    if (-1 != onUpdate) {
      String constrain = " ON UPDATE";
      buf.append(constrain);
      generateAction(buf, onUpdate);
    }
  }

  /**
   * Utility method for generating the DELETE constraints
   * of every foreign key constraint within a CREATE TABLE statement.
   * @param buf StringBuffer
   * @param foreignkey AgMetaData
   * @param dbtype int
   */
  protected void generateOnDeleteAction(StringBuffer buf,
                                        AgMetaData foreignkey, int dbtype) {
    // A missing _DeleteRule (-1) appends nothing. Otherwise the rule is passed to generateAction,
    // so 2 gives " ON DELETE SET NULL". A value other than 0, 1 or 2 leaves " ON DELETE" with no
    // action after it.
    int onDelete = foreignkey.getIntValue("_DeleteRule", -1);
    if (-1 != onDelete) {
      String constrain = " ON DELETE";
      buf.append(constrain);
      generateAction(buf, onDelete);
    }
  }
}
