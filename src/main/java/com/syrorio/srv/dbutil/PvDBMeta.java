package com.syrorio.srv.dbutil;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.db.api.AgiSqlDMLGenerator;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.Qsort;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.PvSQLIdentifierManager;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.shr.util.AgMetaExcludeTypePropertyValuesFilter;
import com.syrorio.shr.util.AgVectorTypePropertyValuesFilter;
import com.syrorio.shr.util.AgoMetaTypePropertyValueTuple;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.IBM.DB2.AgDB;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * <P>This class is a collection of database utility routines.
 */
public class PvDBMeta {
  // databaseMetaData.getColumns column names that we are interested in.
  // datatype and size are needed for normalizing the schema.
  private static final String s_TABLE_SCHEM = "TABLE_SCHEM";
  private static final String s_TABLE_NAME = "TABLE_NAME";
  private static final String s_COLUMN_NAME = "COLUMN_NAME";
  private static final String s_DATA_TYPE = "DATA_TYPE";
  private static final String s_TYPE_NAME = "TYPE_NAME";
  private static final String s_COLUMN_SIZE = "COLUMN_SIZE";
  private static final String s_PRECISION = "PRECISION";
  private static final String s_SCALE = "SCALE";
  private static final String s_NULLABLE = "NULLABLE";
  // databaseMetaData.getExportedKeys/getImportedKeys column names that we are interested in.
  private static final String s_KEY_SEQ = "KEY_SEQ";
  private static final String s_FK_NAME = "FK_NAME";
  private static final String s_FKTABLE_SCHEM = "FKTABLE_SCHEM";
  private static final String s_FKTABLE_NAME = "FKTABLE_NAME";
  private static final String s_PKTABLE_SCHEM = "PKTABLE_SCHEM";
  private static final String s_PKTABLE_NAME = "PKTABLE_NAME";
  private static final String s_FKCOLUMN_NAME = "FKCOLUMN_NAME";
  private static final String s_PKCOLUMN_NAME = "PKCOLUMN_NAME";
  private static final String s_UPDATE_RULE = "UPDATE_RULE";
  private static final String s_DELETE_RULE = "DELETE_RULE";
  private static final String s_NO = "NO";
  // databaseMetaData.getPrimaryKeys column name that we are interested in.
  private static final String s_PRIMARYKEY_NAME = "PK_NAME";
  // separator between owner and table name (private use character U+E000)
  public static final char SEP = (char)57344;

  private static final String g_tableType[] = {"TABLE"};
  private static final String g_tableTypeSyn[] = {"TABLE","SYNONYM"};
  private static final String g_viewType[] = {"VIEW"};

  // fixed getColumns column indices for the Sybase ODBC bridges
  private static final int g_sqlAny5ColMap[] = {2,3,4,5,6,8,7,9,11};
  /**
   * Slot positions inside each foreign-key row array after remapping. Every g_*Idx must stay below
   * g_metaFKeyCnt, which sizes the array.
   */
  private static int g_fKNameIdx = 0;
  private static int g_fkeySchemIdx = 1;
  private static int g_keySeqIdx = 2;
  private static int g_tableIdx = 3;  // key table
  private static int g_pkeySchemIdx = 4;
  private static int g_refTableIdx = 5;  // reference table
  private static int g_columnIdx = 6;  // key column
  private static int g_refColumnIdx = 7;  // reference column
  private static int g_updateRuleIdx = 8;
  private static int g_deleteRuleIdx = 9;
  private static int g_metaFKeyCnt = 10;

  // Mapping between standard JDBC columns and RowSet columns
  private static int g_tableSchemIdx = 0;
  private static int g_tableNameIdx = 1;
  private static int g_colNameIdx = 2;
  private static int g_dataTypeIdx = 3;
  private static int g_typeNameIdx = 4;
  private static int g_colSizeIdx = 5;
  private static int g_precisionIdx = 6;
  private static int g_scaleIdx = 7;
  private static int g_nullableIdx = 8;
  private static int g_metaColNameCnt = 9;

  // map driver name to index mapping values
  private static Hashtable g_dbMetaColumnNameToIdxMap = new Hashtable();
  private static Hashtable g_dbMetaFKeyToIdxMap = new Hashtable();

  // This switch governs if we want to show all tables.
  private static boolean g_showAllTables = false;
  private static boolean g_viewLenient = false;

  static {
    // ODBC Drivers
    g_dbMetaColumnNameToIdxMap.put("SybSQLAnyV5AgBridge", g_sqlAny5ColMap);
    g_dbMetaColumnNameToIdxMap.put("SybSQLAnyV5MSBridge", g_sqlAny5ColMap);
    g_dbMetaColumnNameToIdxMap.put("SybAdaptiveV6AgBridge", g_sqlAny5ColMap);
    g_dbMetaColumnNameToIdxMap.put("SybAdaptiveV6MSBridge", g_sqlAny5ColMap);
    g_dbMetaColumnNameToIdxMap.put("SybAdaptiveV8AgBridge", g_sqlAny5ColMap);
  }

  private static boolean g_verbose = false;
  private static boolean g_genDBSchema;
  private static boolean g_genNormalizedDBSchema;
  private static boolean g_getTableTypes;
  private static boolean g_getTableNames;
  private static boolean g_getViewNames;
  private static String g_db;
  private static String g_jdbcURL;
  private static String g_dbDriver;
  private static String g_tableName;
  private static String g_user = "dba";
  private static String g_passwd = "sql";
  private static String g_profiles;
  private static String g_ldsKey = null;


  public static void dp(String str)
  {
    System.out.println(str);
  }
  public static void vdp(String str)
  {
    if(g_verbose)
      System.out.println(str);
  }

  public static void setVerbose(boolean verbose)
  {
    g_verbose = verbose;
  }

  /**
   * Switch Show All Tables.
   *
   * @param   boolean newValue
   *
   * setShowAllTables sets the flag of showing all tables
   */
  public static void setShowAllTables(boolean newValue)
  {
    g_showAllTables = newValue;
  }

  /**
   * Check Show All Tables.
   *
   * @param   none
   * @return  boolean
   *
   * isShowAllTables returns the flag of showing all tables.
   */
  private static boolean isShowAllTables()
  {
    return g_showAllTables;
  }

  /**
   * Check if View is lenient.
   *
   * @param   none
   * @return  boolean
   *
   * isViewLenient returns if View is lenient.
   */
  public static boolean isViewLenient()
  {
    return g_viewLenient;
  }

  /**
   * Change View Leniency.
   *
   * @param   boolean newValue
   * @return  boolean previous value
   *
   * setViewLenient sets indicator to accept any views.
   */
  public static boolean setViewLenient(boolean newValue)
  {
    // The previous value is returned so a caller can restore it.
    boolean prevValue = g_viewLenient;
    g_viewLenient = newValue;
    return prevValue;
  }

  /**
   * Get Column Names.
   *
   * @param   ResultSet rs
   * @return  String[]
   * @exception SQLException
   *
   * getColumnNames Gets a string array for column names from a ResultSet object.
   */
  public static String[] getColumnNames(ResultSet rs)
                                                throws SQLException
  {
    ResultSetMetaData rsmd = rs.getMetaData(); // ResultSet Meta Data (columns)
    int colCnt = rsmd.getColumnCount();        // Column count
    String[] columns = new String[colCnt];     // String array of columns names to return

    vdp("\n++Column Names" + "\n- number of columns : " + colCnt);
    int i = 0;
    while (i < colCnt) {
      // The left-hand index is evaluated before the right-hand i sees the increment, so columns[0]
      // receives getColumnName(1). This keeps the 0-based array aligned with the 1-based JDBC
      // numbering.
      columns[i++] = rsmd.getColumnName(i);
      vdp(" " + i + ".\t: " + columns[i-1]);
    }

    return columns;
  }

  /**
   * Get Supported Table Types.
   *
   * @param   AgConnection dbConn
   * @return  Vector
   *
   * getSupportedTableTypes Gets a string array of the supported table types on the dbConn connection.
   */
  public static Vector getSupportedTableTypes(AgConnection dbConn)
  {
    try {
      DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
      ResultSet rs = dmd.getTableTypes();
      Vector types = new Vector();

      try {
        while(rs.next())
          types.addElement(rs.getString(1));
      }
      finally {
        rs.close();
      }

      return types;
    }
    catch (SQLException x) {
      if(dbConn != null)
        dbConn.notifyError(x);
      dp("** [PvDBMeta.getSupportedTableTypes] Exception : " + x.getMessage());
    }

    // Null means the table types could not be read.
    return null;
  }

  /**
   * Get Table List.
   *
   * @param   AgConnection dbConn
   * @param   String[]     types
   * @param   String       schema
   * @return  Vector
   * @exception SQLException
   *
   * getTableList Gets a list of tables on the dbConn connection whose table types match types and whose table schema is schema.
   */
  public static Vector getTableList(AgConnection dbConn, String types[], String schema,
				    String namePattern, Vector v)
                                                throws SQLException
  {
    ResultSet rs = null;
    Vector curList = new Vector();
    boolean bSelectable = false;

    AgiDBPlatform platform = dbConn.getDBMSPlatform();
    AgMetaExcludeTypePropertyValuesFilter filter = platform.getExclusionFilter();
    if(v == null)
      v = new Vector();
    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();

    // use the schema owner the user maps to, which may differ from the login
    String userName = PvDBMeta.getUserMapName(dbConn);

    String tableNamePattern = null;
    if(namePattern == null)
      tableNamePattern = "%";
    else
      tableNamePattern = namePattern;

    rs = dmd.getTables(null, schema, tableNamePattern, types);

    try {
      while(rs.next()) {
	String tabname = rs.getString(s_TABLE_NAME);
	if (filter != null && PvDBMeta.filterExclusionTables(dbConn, filter, tabname))
	 continue;

	// A table outside the user's mapped schema is returned as owner+SEP+name. A table in that
	// schema keeps its bare name.
	if ((null != schema) && !schema.equalsIgnoreCase(userName))
	  tabname = constructTableName(schema,tabname);
	curList.addElement(tabname);
      }
    }
    finally {
      if(rs != null) {
	// test allTablesAreSelectable - the reliable method in DBMD
	if ((null != schema) && !userName.equalsIgnoreCase(schema)
	    && (null != curList) && (curList.size() > 0)) {
	  try {
	    bSelectable = dmd.allTablesAreSelectable();
	  }
	  catch (Exception ee) {
	    // not supported by the driver; treat as not selectable
	  }
	}
	else {
	  // some drivers require a table privilege check
	  if (!isSelectPrivCheckNeeded(dbConn))
	    bSelectable = true;
	}
	rs.close();
	// filter out non selectable tables.
	if ((null != schema) && !bSelectable
	    && (null != curList) && (curList.size() > 0))
	  curList = filterSelectableTables(dbConn, schema, curList);
      }
    }
    // Merge cur list of tables with the list passed in
    if (null != curList && curList.size() > 0)
	VectorMisc.appendElements(curList, v);

    vdp("+++table list " + v);
    return v;
  }

  /**
   * is Select() priv check is needed ?
   *
   * @param   AgConnection dbConn
   * @return  boolean
   *
   * isSelectPrivCheckNeeded checks for a logical data source
   *  for which table lists must be checked for select privileges.
   */
  private static boolean isSelectPrivCheckNeeded(AgConnection dbConn)
  {
    dbEnv env = dbConn.getDBEnv();
    String ldsKey = env.getLogicalDataSourceKey();
    // This is the only data source key for which an own-schema list is checked table by table.
    if (ldsKey.equalsIgnoreCase("IBMDB2V5"))
      // known case where we return incomplete list...(without priv check)
      return true;
    else
      return false;
  }


  /**
   * filterExclusionTables Filtering.
   *
   * @param   AgConnection dbConn
   * @param   AgMetaExcludeTypePropertyValuesFilter filter
   * @param   String       tablename
   * @return  boolean
   *
   * filterExclusionTables uses a vector filter
   *    to verify if the table name is excluded as a table or view. If so, it would not be added.
   *
   */
  private static boolean filterExclusionTables(AgConnection dbConn, AgMetaExcludeTypePropertyValuesFilter filter, String tablename)
  {
    AgoMetaTypePropertyValueTuple exclude[] = filter.getExclusionValues();
    AgVectorTypePropertyValuesFilter vfilter = null;
    try {
      vfilter = new  AgVectorTypePropertyValuesFilter(exclude);
      Vector table_vector = new Vector(1);
      table_vector.add(tablename);
      // The vector filter removes excluded names. An empty vector after the TABLE or VIEW pass
      // means the name is excluded. A filter exception keeps the name.
      vfilter.filterPropertyValues("TABLE",table_vector);
      if(table_vector.size() == 0 )
       return true;
      else {
	vfilter.filterPropertyValues("VIEW",table_vector);
        if (table_vector.size() == 0)
          return true;
      }
    }
    catch(Exception e){
      e.printStackTrace();
      dp(">>> PvDBMeta::filterExclusionTables Filter Exception:" + e.toString());
      return false;
    }
    return false;
  }

  /**
   * Filter Selectable Tables.
   *
   * @param   AgConnection dbConn
   * @param   String       schema
   * @param   Vector       v
   * @return  Vector
   * @exception SQLException
   *
   * filterSelectableTables removes the tables the current user cannot select from.
   */
  public static Vector filterSelectableTables(AgConnection dbConn, String schema, Vector v)
                                                throws SQLException
  {
    ResultSet rs = null;

    // check if schema is null
    if (null == schema) {
      // A null schema, or the show-all switch, returns the list unfiltered.
      return v;
    }

    if (isShowAllTables()) {
	return v;
    }

    String user = dbConn.getDBEnv().getUser();
    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();

    // filter out non-selectable tables
    int size = v.size();
    for(int i = 0; i < size; i++) {
      String name = (String) v.elementAt(i);
      name = extractTableName(name);
      // extractTableName removes an owner+SEP prefix added by getTableList before the privilege
      // lookup.
      rs = dmd.getTablePrivileges(null, schema, name);
      boolean bSelectable = false;
      try {
	while(rs.next()) {
	  // check if current user has select priv.
	  String grantee = rs.getString("GRANTEE");
	  // Grantees are compared with the login user, not the user map name, ignoring case. A table
	  // with no SELECT grant for that user is removed.
	  if (!grantee.equalsIgnoreCase(user))
	    continue;

	  String priv = rs.getString("PRIVILEGE");
	  if(priv.equalsIgnoreCase("SELECT")) {
	    bSelectable = true;
	    break;
	  }
	}

	// if !selectable, remove from list
	if (!bSelectable) {
	  // Stepping i back and shrinking size keeps the loop on the element that moved into this
	  // position.
	  v.removeElementAt(i--);
	  --size;
        }
      }
      finally {
	if(rs != null)
	  rs.close();
      }
    }

    return v;
  }

  /**
   * Get Schema Names.
   *
   * @param   AgConnection dbConn
   * @return  Vector
   * @exception SQLException
   *
   * getSchemaNames Gets Schema Names.
   */
  public static Vector getSchemaNames(AgConnection dbConn)
                                                throws SQLException
  {
    Vector v = null;
    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
    // Returns null when schemas are unsupported, and callers then query with a null schema. Empty
    // names and names containing '.' are left out.
    if (dmd.supportsSchemasInDataManipulation()) {
      v = new Vector();
      ResultSet rs = dmd.getSchemas();
      try {
	int i = 1;

	while(rs.next()) {
	  String s = rs.getString(1);
	  if(s != null && s.length() > 0 && s.indexOf(".") <= -1)
	    v.addElement(s);
	  ++i;
	}
      }
      finally {
	if(rs != null)
	  rs.close();
      }
    }
    return v;
  }

  /**
   * Get Table Names.
   *
   * @param   AgConnection dbConn
   * @param   String       schema
   * @return  Vector
   * @exception SQLException
   *
   * getTableNames gets a List of Table Names.
   *               If this database supports SYNONYMs then both base tables and synonyms
   *               will be returned.
   */
  public static Vector getTableNames(AgConnection dbConn, String schema,
				     String namePattern, Vector names)
                                                throws SQLException
  {
    // Synonyms are included only when this query returns a non-null TRUE.
    Boolean bSynonyms = (Boolean) PvDatabase.queryDatabase(dbConn, 11, null);
    if ((bSynonyms != null) && bSynonyms.booleanValue())
      return getTableList(dbConn, g_tableTypeSyn, schema, namePattern, names);
    else
      return getTableList(dbConn, g_tableType, schema, namePattern, names);
  }


  /**
   * Get View Names.
   *
   * @param   AgConnection dbConn
   * @param   String       schema
   * @return  Vector
   * @exception SQLException
   *
   * getViewNames gets a List of View Names.
   */
  public static Vector getViewNames(AgConnection dbConn, String schema,
				     String namePattern, Vector names)
                                                throws SQLException
  {
    // For a driver whose class name contains "mysql" (case-sensitive), no views are listed and
    // names comes back unchanged, possibly null.
    boolean isMySQL = dbConn.getDBEnv().getJdbcDriver().indexOf("mysql") >= 0;
    if (isMySQL) return names;
    return getTableList(dbConn, g_viewType, schema, namePattern, names);
  }

  /**
   * Validate Table Name.
   *
   * @param   AgConnection dbConn
   * @param   String types[]
   * @param   String schema
   * @param   String tableName
   * @return  String qualified table name
   *          null if unable to find tablename
   * @exception SQLException
   *
   * validateTableName finds tableName in the database.
   */
  public static String validateTableName(AgConnection dbConn, String types[],
					 String schema, String tableName)
					    throws SQLException
  {
    ResultSet rs = null;
    String userName = null;
    boolean found = false;
    boolean bSelectable = false;
    String tableNameFound = null;
    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();

    userName = getUserMapName(dbConn);
    // Get Table Information
    rs = dmd.getTables(null, schema, tableName, types);
    try {
      // Only the first matching row is used. The returned value is TABLE_NAME as the database
      // reports it, with no owner prefix.
      if(rs.next()) {
	tableNameFound = rs.getString("TABLE_NAME");
        if (null != tableNameFound)
	  found = true;
      }
    } finally {
      rs.close();
      // check if bSelectable
      if (found) {
	// test allTablesAreSelectable - the reliable method in DBMD
	if ((null != schema) && !userName.equalsIgnoreCase(schema)) {
	  try {
	    bSelectable = dmd.allTablesAreSelectable();
	  }
	  catch (Exception ee) {
	    // not supported by the driver; treat as not selectable
	  }
	}
	else {
	  bSelectable = true;
	}
	//Check if the table is Selectable. If not, its not a valid table to operate on.
	if ((null != schema) && !bSelectable) {
	  Vector curList = new Vector();
	  curList.addElement(tableNameFound);
	  curList  = filterSelectableTables(dbConn, schema, curList);
	  if (curList.size() == 0)
	    found = false;
	}
      }
    }

    if (found) {
      return tableNameFound;
    }

    // Nothing found, return null
    return null;
  }


  /**
   * Validate Table Name.
   *
   * @param   AgConnection dbConn
   * @param   String       schema
   * @param   String       tableName
   * @return  String qualified table name
   *          null if unable to find tablename
   * @exception SQLException
   *
   * validateTableName finds tableName in the database.
   */
  public static String validateTableName(AgConnection dbConn, String schema,
					 String tablename)
                                                throws SQLException
  {
    Boolean bSynonyms = (Boolean) PvDatabase.queryDatabase(dbConn, 11, null);
    if ((bSynonyms != null) && bSynonyms.booleanValue())
      return validateTableName(dbConn, g_tableTypeSyn, schema, tablename);
    else
      return validateTableName(dbConn, g_tableType, schema, tablename);
  }

  /**
   * Validate View Name.
   *
   * @param   AgConnection dbConn
   * @param   String       schema
   * @param   String       viewName
   * @return  String qualified view name
   *          null if unable to find viewname
   * @exception SQLException
   *
   * validateViewName finds viewname in the database.
   */
  public static String validateViewName(AgConnection dbConn, String schema,
					 String viewname)
                                                throws SQLException
  {
    return validateTableName(dbConn, g_viewType, schema, viewname);
  }

  /**
   * Generate Column Name's index mapping.
   *
   * @param   String[] srcCols
   * @param   String[] desCols
   * @return  int[][]  string mapping
   *
   * generateColumnIndexMap generate all matched columns between src and dst.
   *    srcCols will be listed first; in the order of match against dst
   *    dstCols will be matched.  only first matched are saved.
   */
  public static int[][] generateColumnIndexMap(String [] srcCols, String [] desCols)
  {
    // Worked example: srcCols {"A","B","C"} and desCols {"C","A"} give row 0 = {1,3} and row 1 =
    // {1,0}. Row 0 holds 1-based result-set column numbers in source order. Row 1 holds the
    // desired slot each one fills. A claimed desired name is nulled, so it is used at most once. A
    // slot that finds no match keeps 0 in both rows. A null desired name never matches.
    int desCnt = desCols.length;
    int srcCnt = srcCols.length;
    int[][] colIdx = new int[2][desCnt] ;
    String[] cols = new String[desCnt];

    // copy desCol name in
    for (int i=0; i<desCnt; i++)
      cols[i] = desCols[i];

    // The outer index only counts filled slots. The inner loops restart from the first source
    // column each time, so the first source column that matches any unclaimed name wins.
    for (int idx = 0; idx<desCnt; idx++) {
      for (int srcIdx=0; srcIdx<srcCnt; srcIdx++) {
	boolean found = false;
	String srcColName = srcCols[srcIdx];
	for (int desIdx=0; desIdx<desCnt; desIdx++) {
	  String desColName = cols[desIdx];
	  // this could be two match names in a srcCols, caution...
	  if (null != desColName && srcColName.equalsIgnoreCase(desColName)) {
	    colIdx[0][idx] = srcIdx + 1;
	    colIdx[1][idx] = desIdx;
	    cols[desIdx] = null;
	    found = true;
	    break;
	  }
	}
	if (found)
	  break;
      }
    }

    return colIdx;
  }

  /**
   * Get Exported Key(s).
   *
   * @param   ResultSet rs
   * @return  Vector
   * @exception SQLException
   *
   * getExportedKeys returns a Vector of characteristics for all the exported key columns.
   */
  public static Vector getExportedKeys(ResultSet rs)
                                                throws SQLException
  {
    Vector v = new Vector();              // returned values
    ResultSetMetaData rsmd = rs.getMetaData();  // ResultSet Meta Data (columns)
    int colCnt = rsmd.getColumnCount();         // Column count

    String[] columns = new String[colCnt];

    vdp("\n++Exported Keys" + "\n- number of columns : " + colCnt);
    int row = 1;

    while(rs.next()) {
      vdp(row + ".");

      Object[] objs = new Object[colCnt];

      // rs is 1 based collection
      for(int i = 1; i <= colCnt; ++i) {
	objs[i - 1] = rs.getObject(i);
	vdp("\t" + i + ".\t:" + objs[i - 1]);
      }

      v.addElement(objs);
      ++row;
    }

    return v;
  }


  /**
   * Get Imported Key(s).
   *
   * @param   ResultSet rs
   * @return  Vector
   * @exception SQLException
   *
   * getImportedKeys returns a Vector of characteristics for all the imported key columns.
   */
  public static Vector getImportedKeys(ResultSet rs)
                                                throws SQLException
  {
    Vector v = new Vector();              // returned values
    ResultSetMetaData rsmd = rs.getMetaData();  // ResultSet Meta Data (columns)
    int colCnt = rsmd.getColumnCount();         // Column count

    String[] columns = new String[colCnt];

    vdp("\n++Imported Keys" + "\n- number of columns : " + colCnt);
    int row = 1;

    while(rs.next()) {
      vdp(row + ".");

      Object[] objs = new Object[colCnt];

      // rs is 1 based collection
      for(int i = 1; i <= colCnt; ++i) {
	objs[i - 1] = rs.getObject(i);
	vdp("\t" + i + ".\t:" + objs[i - 1]);
      }

      v.addElement(objs);
      ++row;
    }

    return v;
  }
  /**
   * Generate foreign key column mapping.
   *
   * @param   AgConnection dbConn
   * @param   ResultSet    rs
   * @return  int[][]     key column mapping
   *
   */
  private static int[][] getFKeyMetaMapping(AgConnection dbConn, ResultSet rs)
     throws SQLException
  {
    AgiDBPlatform dbPlatform = dbConn.getDBMSPlatform();
    String driver = dbPlatform.getDriverName();

    // check if index maps exist already
    int[][] fKeyIdxMap = (int[][])g_dbMetaFKeyToIdxMap.get(driver);
    if (null != fKeyIdxMap)
      return fKeyIdxMap;

    String[] colNames = getColumnNames(rs);
    int maxColLen = colNames.length;

    try {
      String[] desiredCols = new String[g_metaFKeyCnt];

      // set mapping for DBMS specific names
      desiredCols[g_fKNameIdx] = dbPlatform.getFKeyMetaMappings(s_FK_NAME);
      desiredCols[g_fkeySchemIdx] = dbPlatform.getFKeyMetaMappings(s_FKTABLE_SCHEM);
      desiredCols[g_keySeqIdx] = dbPlatform.getFKeyMetaMappings(s_KEY_SEQ);
      desiredCols[g_tableIdx] = dbPlatform.getFKeyMetaMappings(s_FKTABLE_NAME);
      desiredCols[g_pkeySchemIdx] = dbPlatform.getFKeyMetaMappings(s_PKTABLE_SCHEM);
      desiredCols[g_refTableIdx] = dbPlatform.getFKeyMetaMappings(s_PKTABLE_NAME);
      desiredCols[g_columnIdx] = dbPlatform.getFKeyMetaMappings(s_FKCOLUMN_NAME);
      desiredCols[g_refColumnIdx] = dbPlatform.getFKeyMetaMappings(s_PKCOLUMN_NAME);
      desiredCols[g_updateRuleIdx] = dbPlatform.getFKeyMetaMappings(s_UPDATE_RULE);
      desiredCols[g_deleteRuleIdx] = dbPlatform.getFKeyMetaMappings(s_DELETE_RULE);

      int[][] idxMap = generateColumnIndexMap(colNames, desiredCols);
      // save most recently passed in driver
      g_dbMetaFKeyToIdxMap.put(driver, idxMap);

      return idxMap;

    } catch (DBNotSupportedException ex) {
      throw new SQLException(ex.getMessage());
    }
  }

  /**
   * Get Foreign Key(s).
   *
   * @param   AgConnection dbConn
   * @param   AgMetaData   dbTable
   * @param   AgMetaData   meta
   * @param   String       userMapName
   * @exception SQLException
   *
   * getForeignKeys gets references to foreign keys composed of meta data. (FKEY)
   */
  public static Vector getForeignKeys(AgConnection dbConn, AgMetaData dbTable,
				      AgMetaData meta, String userMapName)
                                                throws SQLException
  {
    ResultSet rs = null;
    Vector fKeys = null;
    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();

    // get table name and its owner
    String ssTableName = dbTable.getNameProperty();
    String owner = (String) dbTable.getProperty("Owner");
    if (null == owner)
      owner = userMapName;
    String dbTableName = (String) dbTable.getProperty("TableName");
    if (null == dbTableName)
      dbTableName = ssTableName;

    try {
      rs = dmd.getImportedKeys(null, owner, dbTableName);
      fKeys = generateForeignKeys(dbConn, rs, meta, dbTable, userMapName);
    }
    catch(SQLException x) {
      if(dbConn != null)
	dbConn.notifyError(x);
      fKeys = null;
    }
    finally {
      if(null != rs)
	rs.close();
    }

    return fKeys;
  }

  /**
   * Generate Foreign Key(s).
   *
   * @param   AgConnection dbConn
   * @param   ResultSet    rs
   * @param   AgMetaData   meta
   * @param   AgMetaData   metaFTable
   * @param   String       schema
   * @exception SQLException
   *
   * generateForeignKeys gets reference to foreign keys composed of meta data. (FKEY)
   */
  public static Vector generateForeignKeys(AgConnection dbConn, ResultSet rs,
				      AgMetaData meta, AgMetaData metaFTable, String schema)
                                                throws SQLException
  {
    Vector sortKeys = new Vector();
    HashMap hashmap = new HashMap();

    // Informix key info may contain trailing spaces; string values are trimmed.
    boolean fixPPR11306 = dbConn.getDBEnv().getJdbcDriver().indexOf("informix") >= 0;

    int [][]fKeyMetaColumnNameToIdxMap = getFKeyMetaMapping(dbConn, rs);

    int row = 1;
    while(rs.next()) {
      vdp(row + ".");

      Object[] objs = new Object[g_metaFKeyCnt];

      // rs is 1 based collection
      for(int i = 0; i < g_metaFKeyCnt; ++i) {
	// String values are trimmed only for the Informix driver. wasNull below still resets the slot
	// to null afterwards.
	if ( fixPPR11306 ) {
	  Object obj = rs.getObject(fKeyMetaColumnNameToIdxMap[0][i]);
	  if (obj instanceof String) {
	    // trim the padding of the Informix key info
	    objs[fKeyMetaColumnNameToIdxMap[1][i]] = ((String)obj).trim();
	  } else {
	    objs[fKeyMetaColumnNameToIdxMap[1][i]] = obj;
	  }
	} else {
          objs[fKeyMetaColumnNameToIdxMap[1][i]] = rs.getObject(fKeyMetaColumnNameToIdxMap[0][i]);
	}

	if (rs.wasNull())
          objs[fKeyMetaColumnNameToIdxMap[1][i]] = null;

	vdp("\t" + i + ".\t:" + objs[fKeyMetaColumnNameToIdxMap[1][i]]);
      }

      String s1 = (null == objs[g_fkeySchemIdx]) ? "" : objs[g_fkeySchemIdx].toString();
      String s2 = (null == objs[g_fKNameIdx]) ? "" : objs[g_fKNameIdx].toString();
      String s3 = (null == objs[g_keySeqIdx]) ? "" : objs[g_keySeqIdx].toString();
      // Worked example: schema "SCOTT", key "FK_EMP" and sequence 2 give "SCOTT_FK_EMP_2". Rows
      // with identical keys share one map entry, so the later row replaces the earlier one.
      String sortKey = s1 + "_" + s2 + "_" + s3;
      vdp("## sortkey = " + sortKey);
      sortKeys.addElement(sortKey);
      hashmap.put(sortKey, objs);
      ++row;
    }

    if (sortKeys.size() == 0)
      return null;

    // The grouping step after this needs all columns of one foreign key to be adjacent, and the
    // sort brings them together.
    Qsort.sort(sortKeys, false);
    try
    {
      int cnt = sortKeys.size();
      for (int i = 0; i < cnt; i++) {
	String key = (String) sortKeys.elementAt(i);
	// Each sort key in the vector is replaced in place by its row array, so the vector passed on
	// holds Object[] rows.
	sortKeys.setElementAt(hashmap.get(key), i);
      }
    }
    catch(ArrayIndexOutOfBoundsException x) {
      return null;
    }

    return generateForeignKeys(dbConn, sortKeys, meta, metaFTable, schema);
  }

  public static Vector generateForeignKeys(AgConnection dbConn, Vector allKeyCols,
				      AgMetaData meta, AgMetaData metaFTable, String schema)
  {
    int cnt = allKeyCols.size();
    boolean genMeta = false;
    // initialize new values for comparison
    String curFKeySchema = null;
    String curFKeyName = null;

    // associate columns with keys
    Vector fKeys = new Vector();
    Vector keyCols = new Vector();

    try {
      int i = 0;

      // Consecutive rows with the same schema and name (ignoring case) form one key. i is not
      // advanced on a break, so the row that differs starts the next group. An empty input throws
      // out of elementAt and yields null.
      do {
	// collect the columns of one foreign key
	keyCols.setSize(0);
	Object[] objs = (Object[]) allKeyCols.elementAt(i++);
	curFKeySchema = (String) objs[g_fkeySchemIdx];
	curFKeyName = (null == objs[g_fKNameIdx]) ? null
	  : trimForeignKey(dbConn, (String) objs[g_fKNameIdx]);

	String fKeyName = null;
	String fKeySchema = null;
	keyCols.addElement(objs);
	for( ; i < cnt; i++) {
	  objs = (Object[]) allKeyCols.elementAt(i);
	  fKeySchema = (String) objs[g_fkeySchemIdx];
	  fKeyName = (String) objs[g_fKNameIdx];
	  fKeyName = trimForeignKey(dbConn, fKeyName);

	  // With no current schema, a row that has a schema always starts a new key. A null fKeySchema
	  // also never equals a non-null current schema.
	  if (null == curFKeySchema) {
	    if (null != fKeySchema
		|| !curFKeyName.equalsIgnoreCase(fKeyName)) {
	      curFKeySchema = fKeySchema;
	      curFKeyName = fKeyName;
	      break;
	    }
	    keyCols.addElement(objs);
	  }
	  else if (!curFKeySchema.equalsIgnoreCase(fKeySchema) ||
		   !curFKeyName.equalsIgnoreCase(fKeyName)) {
	    curFKeySchema = fKeySchema;
	    curFKeyName = fKeyName;
	    break;
	  }
	  else
	    keyCols.addElement(objs);
	}

	AgMetaData fKey = generateForeignKeyMeta(keyCols, meta, metaFTable, schema);
	fKeys.addElement(fKey);
      }
      while(i < cnt);
    }
    catch (ArrayIndexOutOfBoundsException x) {
      fKeys = null;
    }

    return fKeys;
  }

  // DB2 AS400/OS390 clients return foreign key names of length 8 that need trimming.
  private static String trimForeignKey(AgConnection dbConn, String fkeyName)
  {
     dbEnv env = dbConn.getDBEnv();

     String ldsKey = env.getLogicalDataSourceKey();
     // Only these two data source keys are trimmed, and only names of exactly 8 characters.
     if(ldsKey.equalsIgnoreCase("IBMDB2V5AS400Client") ||
	(ldsKey.equalsIgnoreCase("IBMDB2V5OS390Client")))
      {
       if (fkeyName.length() == 8)
	{
	 fkeyName = fkeyName.trim();
	}
      }
     return fkeyName;
  }

  public static AgMetaData generateForeignKeyMeta(Vector cols,
				      AgMetaData meta, AgMetaData metaFTable, String schema)
  {
    String fKeyName = null;
    String fKeySchema = null;
    String pKeySchema = null;

    AgMetaData fKey = null;
    AgMetaData metaPColumn = null;
    AgMetaData metaFColumn = null;

    try {
      int cnt = cols.size();
      if (0 >= cnt)
	return null;

      Object[] keyCol = (Object[]) cols.elementAt(0);

      fKeyName = (String) keyCol[g_fKNameIdx];
      pKeySchema = (String) keyCol[g_pkeySchemIdx];
      // A referenced table in the caller's own schema is looked up without an owner. This matches
      // tables that carry no Owner property.
      if (null != pKeySchema && pKeySchema.equalsIgnoreCase(schema))
	pKeySchema = null;

      // create a new foreign key
      fKey = new AgMetaData();
      fKey.setType("FOREIGNKEY");
      fKey.setValue("Name", fKeyName);

      // Add Hidden Data to hold name of Foreign Table and Columns.
      fKey.setValue("_Table", metaFTable.getNameProperty());

      AgMetaData metaPTable = findTableByOwnerAndName(meta,
						(String) keyCol[g_refTableIdx],
						 pKeySchema);
      fKey.setValue("_RefTable", metaPTable.getNameProperty());

      // A single-column key stores _Columns and _RefCols as plain strings, while a multi-column
      // key stores arrays in row order.
      if(1 != cnt) {
	 String[] columns = new String[cnt];
	 String[] refCols = new String[cnt];

	 for(int i = 0; i < cnt; ++i) {
	   Object[] objs = (Object[]) cols.elementAt(i);

	   // Columns are looked up first by logical Name, then by the original ColumnName kept after
	   // normalization. If any column is missing, the whole key is dropped as null.
	   metaFColumn = (AgMetaData) metaFTable.findChild("COLUMN",
					"Name",
					objs[g_columnIdx]);
	   if (null == metaFColumn)
	     metaFColumn = (AgMetaData) metaFTable.findChild("COLUMN",
					"ColumnName",
					objs[g_columnIdx]);
	   if(null == metaFColumn)
	     return null;
	   columns[i] = metaFColumn.getNameProperty();

	   metaPColumn = (AgMetaData) metaPTable.findChild("COLUMN",
					"Name",
					objs[g_refColumnIdx]);
	   if (null == metaPColumn)
	     metaPColumn = (AgMetaData) metaPTable.findChild("COLUMN",
					"ColumnName",
					objs[g_refColumnIdx]);
	   if(null == metaPColumn)
	     return null;
	   refCols[i] = metaPColumn.getNameProperty();
	 }

	 fKey.setValue("_Columns", columns);
	 fKey.setValue("_RefCols", refCols);
      }
      else {
	 metaFColumn = (AgMetaData) metaFTable.findChild("COLUMN",
					  "Name",
					  keyCol[g_columnIdx]);
	 if (null == metaFColumn)
	   metaFColumn = (AgMetaData) metaFTable.findChild("COLUMN",
					  "ColumnName",
					  keyCol[g_columnIdx]);
	 if(null == metaFColumn)
	   return null;
	 fKey.setValue("_Columns", metaFColumn.getNameProperty());

	 metaPColumn = (AgMetaData) metaPTable.findChild("COLUMN",
					  "Name",
					  keyCol[g_refColumnIdx]);
	 if (null == metaPColumn)
	   metaPColumn = (AgMetaData) metaPTable.findChild("COLUMN",
					  "ColumnName",
					  keyCol[g_refColumnIdx]);
	 if(null == metaPColumn)
	   return null;
	 fKey.setValue("_RefCols", metaPColumn.getNameProperty());
      }
      fKey.setValue("_UpdateRule", keyCol[g_updateRuleIdx]);
      fKey.setValue("_DeleteRule", keyCol[g_deleteRuleIdx]);

    }
    catch(ArrayIndexOutOfBoundsException x) {
      fKey = null;
    }
    catch(SQLException sx)
    {
      fKey = null;
    }
    return fKey;
  }

  /**
   * Get Primary Key(s).
   *
   * @param   AgConnection dbConn
   * @param   AgMetaData   dbTable
   * @param   String       userMapName
   * @return  AgMetaData   primary key
   * @exception SQLException
   *
   * getPrimaryKey gets a reference to a primary key composed of meta data. (PKEY)
   */
  public static AgMetaData getPrimaryKey(AgConnection dbConn, AgMetaData dbTable,
					 String userMapName)
                                                throws SQLException
  {
    AgMetaData pKey = null;
    // we want to get at least 1 primary key name
    boolean getPKeyName = true;

    // start with room for 10 key columns; grown below if needed
    int maxCnt = 10;
    int curCnt = 0;
    String[] columns = new String[maxCnt];
    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();

    // get table name and its owner
    String ssTableName = dbTable.getNameProperty();
    String user = (String)dbTable.getProperty("Owner");
    if (null == user)
      user = userMapName;
    String dbTableName = (String) dbTable.getProperty("TableName");
    if (null == dbTableName)
      dbTableName = ssTableName;

    ResultSet rs = dmd.getPrimaryKeys(null, user, dbTableName);

    try {
       int i = 1;
       int colSeq = 0;
       while(rs.next()) {
	 String colName = rs.getString(s_COLUMN_NAME);
	 colSeq = rs.getInt("KEY_SEQ");

	 if (getPKeyName) {
	   pKey = new AgMetaData();
	   pKey.setType("PRIMARYKEY");
	   try {
	     String pKeyName = rs.getString(s_PRIMARYKEY_NAME);
	     pKey.setValue("Name", pKeyName);
	     getPKeyName = false;
	   }
	   catch(SQLException x) {
	     // If PK_NAME cannot be read, the key is kept without a name, and no further attempt is
	     // made for this table.
	     if(dbConn != null)
	       dbConn.notifyError(x);
	     // primary key names are optional
	     getPKeyName = false;
	   }
	 }

	 // repackage columns array to fit all columns
	 if (colSeq > maxCnt) {
	   int cnt = colSeq + 5;
	   String[] strs = new String[cnt];

	   for(int j = 0; j < maxCnt; j++) {
	     if ( null != columns[j] ) {
	       strs[j] = columns[j];
	       columns[j] = null;
	     }
	   }
	   maxCnt = cnt;
	   columns = strs;
	 }

	 // look up the column by logical name, then by database column name
	 AgMetaData colMeta = (AgMetaData) dbTable.findChildIgnoreCase("COLUMN",
						  "Name",
						  colName);
	 if (null == colMeta)
	   colMeta = (AgMetaData) dbTable.findChildIgnoreCase("COLUMN",
						  "ColumnName",
						  colName);
	 // A key column with no matching COLUMN child fails the whole primary key.
	 if (null == colMeta)
	   throw new SQLException("Unable to find schema for column " +
					    colName + " table " + ssTableName +
						" owner " + user + ".");

	 colName = colMeta.getNameProperty();
         columns[colSeq - 1] = colName;
	 curCnt++;
	 i++;
       }

       if ( curCnt > 0) {
	 String[] colArray = new String[curCnt];
	 // compress columns array to fit # primary key columns
	 for ( int j=0, i1=0; j<curCnt; j++) {
	   for ( ; i1<maxCnt; i1++ ) {
	     if ( null != columns[i1] ) {
	       colArray[j] = columns[i1++];
	       break;
	     }
	   }
	 }
	 pKey.setValue("_Columns", colArray);
       }
     }
     finally {
       rs.close();
     }

     return pKey;
   }

   /**
    * SQL Type.
    *
    * @param   AgConnection dbConn
    * @param   AgMetaData   tableSchema
    * @exception SQLException
    *
    * getJavaSQLType sets the column types from the ResultSetMetaData
    * of an empty query on the table. Used with the JDBC-ODBC Bridge.
    */
   public static void getJavaSQLType(AgConnection dbConn, AgMetaData tableSchema) throws SQLException
   {
      Statement stmt = null;
      ResultSet rs = null;
      DatabaseMetaData dmd = dbConn.getConnection().getMetaData();

      // qualify with the owner only if schemas are supported
      boolean supportsSchema = dmd.supportsSchemasInDataManipulation();

      try {
	// use correctly qualified identifier for the from clause
	String identifier = constructQualIdentifier(tableSchema, dbConn, !supportsSchema);
	// WHERE 1=2 returns no rows, so only the result-set metadata is fetched.
	String qry = "SELECT * FROM " + identifier + " WHERE 1=2";
	vdp("+++ " + qry);

	stmt = dbConn.createStatement();

	rs=stmt.executeQuery(qry);
	ResultSetMetaData rsm = rs.getMetaData();

	int colCnt = rsm.getColumnCount();
	String colType = null;

	for (int i=1;i<=colCnt;i++) {
	  String colName = rsm.getColumnName(i);
	  int cType = rsm.getColumnType(i);
	  AgMetaData col =
		(AgMetaData)tableSchema.findChildIgnoreCase("COLUMN",
							    "Name",
							    colName);
	  colType = SQLInfo.getSQLTypeString(cType);
	  if (null != col)
	      col.setValue("_ColType", colType);
	}
      } finally {
	if(rs != null)
	  rs.close();
	if(stmt != null)
	  stmt.close();
      }
   }

   /**
    * Get table columns meta mapping.
    *
    * @param   AgConnection dbConn
    * @param   ResultSet    rs
    * @return  int[]        column index
    *
    */
   private static int[] getTableColumnMetaMapping(AgConnection dbConn, ResultSet rs)
      throws SQLException
   {
    AgiDBPlatform dbPlatform = dbConn.getDBMSPlatform();
    String driver = dbPlatform.getDriverName();

    // check if index maps exist already
    int[] colIdxMap = (int[])g_dbMetaColumnNameToIdxMap.get(driver);
    if (null != colIdxMap)
      return colIdxMap;

    String[] colNames = getColumnNames(rs);
    int maxColLen = colNames.length;

    try {
      String[] desiredCols = new String[g_metaColNameCnt];

      // set mapping for DBMS specific names
      desiredCols[g_tableSchemIdx] = dbPlatform.getColumnMetaMappings(s_TABLE_SCHEM);
      desiredCols[g_tableNameIdx] = dbPlatform.getColumnMetaMappings(s_TABLE_NAME);
      desiredCols[g_colNameIdx] = dbPlatform.getColumnMetaMappings(s_COLUMN_NAME);
      desiredCols[g_dataTypeIdx] = dbPlatform.getColumnMetaMappings(s_DATA_TYPE);
      desiredCols[g_typeNameIdx] = dbPlatform.getColumnMetaMappings(s_TYPE_NAME);
      desiredCols[g_colSizeIdx] = dbPlatform.getColumnMetaMappings(s_COLUMN_SIZE);
      desiredCols[g_precisionIdx] = dbPlatform.getColumnMetaMappings(s_PRECISION);
      desiredCols[g_scaleIdx] = dbPlatform.getColumnMetaMappings(s_SCALE);
      desiredCols[g_nullableIdx] = dbPlatform.getColumnMetaMappings(s_NULLABLE);

      int[][] idxMap = generateColumnIndexMap(colNames, desiredCols);

      // Only row 0 is kept, so slot i is the i-th matched column in result-set order, not desired
      // slot i. The g_*Idx slots therefore line up only while the desired names are listed in the
      // same relative order as the driver returns them.
      colIdxMap = new int[g_metaColNameCnt];
      for (int i=0; i<g_metaColNameCnt; i++)
	colIdxMap[i] = idxMap[0][i];

      // save most recently passed in driver
      g_dbMetaColumnNameToIdxMap.put(driver, colIdxMap);

      return colIdxMap;

    } catch (DBNotSupportedException ex) {
      throw new SQLException(ex.getMessage());
    }
  }

   /**
    * Get Table Information.
    *
    * @param   AgConnection dbConn
    * @param   String       owner
    * @param   String       tableName
    * @param   String       tableType
    * @return  AgMetaData   table info
    * @exception SQLException
    *
    * getTableInfo returns an AgMetaData containing a table definition.
    */
   public static AgMetaData getTableInfo(AgConnection dbConn, String owner,
					 String tableName, String tableType)
					    throws SQLException
   {
      ResultSet rs = null;
      dbEnv env = dbConn.getDBEnv();

      HashMap names = new HashMap();

      // check null before use
      if(null == tableName)
	return null;

      DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
      // New Hack for JdbcOdbcBridge
      String driver = dmd.getDriverName().toLowerCase();
      boolean doJdbcOdbcBridgeHack = driver.indexOf("jdbc-odbc bridge") > -1;

      // Create Meta Data Symbols for Table Schema
      AgMetaData metaTable = new AgMetaData(tableType);

      // If no owner is sent, the owner name from the user login is used
      if(null != owner)
	metaTable.setValue("Owner", owner);
      else {
	// Assume for owner name as the schema name
	boolean supportsSchema = dmd.supportsSchemasInDataManipulation();

	if(supportsSchema)
	  owner = getUserMapName(dbConn);
      }

      metaTable.setValue("Name", tableName);

      // Get Columns
      rs = dmd.getColumns(null, owner, tableName, null);
      try {
      int[] colIdxMap = getTableColumnMetaMapping(dbConn, rs);

      while(rs.next()) {

	Integer colSize = null;
	Integer scale = null;


	String colName = rs.getString(colIdxMap[g_colNameIdx]);

	// Duplicate column names are detected ignoring case, and one duplicate fails the table with
	// message 18.
	String name = colName.toLowerCase();
	// check for duplicate column names
	if(names.containsKey(name))
	  throw new SQLException(DbUtilRsrc.getIC().buildMessage(18, colName, tableName));
        names.put(name, Misc.ZERO);

	int javaSQLType = rs.getInt(colIdxMap[g_dataTypeIdx]);
	String typeName = rs.getString(colIdxMap[g_typeNameIdx]);
	Integer dataType =  new Integer(javaSQLType);

	// number types keep precision and scale; others use the column size
	if(dataType.intValue() == Types.DECIMAL || dataType.intValue() == Types.NUMERIC) {
	  colSize = new Integer(rs.getInt(colIdxMap[g_precisionIdx]));
	  scale = new Integer(rs.getInt(colIdxMap[g_scaleIdx]));
	} else
	  colSize = new Integer(rs.getInt(colIdxMap[g_colSizeIdx]));

	int nullable = rs.getInt(colIdxMap[g_nullableIdx]);

        if (javaSQLType == Types.OTHER) {
	  javaSQLType = SQLInfo.getJavaSQLTypeFromSQLString(typeName);
	  // A type name the SQL type lookup cannot resolve falls back to the platform's type query.
	  // That query's _ColType defaults to VARCHAR, and its _Width and _Scale override the driver
	  // values.
	  if (-1 == javaSQLType) {
	    javaSQLType = Types.OTHER;
	    AgMetaData typeMeta = (AgMetaData) PvDatabase.queryDatabase(dbConn,
							  8,
							  typeName);
	    if (null != typeMeta) {
	      javaSQLType = typeMeta.getIntValue("_ColType",
					Types.VARCHAR);
	      scale = (Integer) typeMeta.getObjectValue("_Scale");
	      colSize = (Integer) typeMeta.getObjectValue("_Width");
	      typeMeta = null;
	    }
	  }
	}

	// Initialize Meta Symbols for Table Schema
	AgMetaData metaCol = metaTable.addChild();
	metaCol.setType("COLUMN");
	metaCol.setValue("Name", colName);
	metaCol.setValue("_ColType", SQLInfo.getSQLTypeString(javaSQLType));

	if(Types.CHAR == javaSQLType
	   || Types.VARCHAR == javaSQLType
	   || Types.VARBINARY == javaSQLType
	   || Types.BINARY == javaSQLType)
	  metaCol.setValue("_Width", colSize);
	if(Types.DECIMAL == javaSQLType || Types.NUMERIC == javaSQLType)
	{
	  metaCol.setValue("_Width", colSize);
	  metaCol.setValue("_Scale", scale);

	}

	// JDBC reports columnNoNulls as 0. Unknown nullability (2) does not set _NotNull.
	if(0 == nullable)
	  metaCol.setValue("_NotNull", Misc.ONE);
      }

      } finally {
      if(rs != null)
	rs.close();
      }

      String autoName = null;
      // A failed auto-increment lookup is ignored, and the table is returned without an _AutoInc
      // mark.
      try {
	autoName = PvDatabase.getAutoIncrColumn(dbConn, tableName,owner);
      }
      catch(Exception x) {}
      if(null != autoName) {
	AgMetaData metaColumn = (AgMetaData)metaTable.findChildIgnoreCase("COLUMN",
						   "Name", autoName);
	if(null != metaColumn)
	  metaColumn.setProperty("_AutoInc", Boolean.TRUE);
      }

      // The JDBC-ODBC bridge types are replaced with those from an empty query's result-set
      // metadata.
      if(doJdbcOdbcBridgeHack)
	getJavaSQLType(dbConn, metaTable);
      return metaTable;
   }

   /**
    * getRawTableSchema retrieves table schema.
    */
   public static AgMetaData getRawTableSchema(AgConnection dbConn, String owner,
					   String tableName) throws SQLException
   {
     return getTableInfo(dbConn, owner, tableName, "TABLE");
   }

   /**
    * getRawViewSchema retrieves view schema.
    */
   public static AgMetaData getRawViewSchema(AgConnection dbConn, String owner,
					   String tableName) throws SQLException
   {
     return getTableInfo(dbConn, owner, tableName, "VIEW");
   }

   /**
    * getNormalizedDBObject normalizes Table and View.
    */
   public static AgMetaData getNormalizedDBObject(AgConnection dbConn, String owner,
					String objectName,
					String objectType, AgMetaData dbSchema)
					    throws SQLException
   {
    boolean remove = false;
    AgMetaData meta = getTableInfo(dbConn, owner, objectName, objectType);
    AgMetaData schema = (null == dbSchema) ? new AgMetaData() : dbSchema;
    try {
      // The table is attached to the schema only while names are normalized, so it gets
      // identifiers unique against the other tables. It is returned detached.
      schema.appendTail(meta);
      remove = true;
      normalizeTableAndColumnNames(dbConn, schema);
    }
    finally {
      if (remove)
	meta.remove();
    }
    return meta;
  }

  public static AgMetaData getTableSchema(AgConnection dbConn, String owner, String tableName, AgMetaData dbSchema) throws SQLException
  {
     AgMetaData schema = null; // pointer to external object.
     AgMetaData oldTableMeta = null; // pointer to external child.
     AgMetaData tableMeta = null;  // work pointer.

     boolean attach = false;

     try
     {
       // we need dbSchema object to normalize column names
       if (null == dbSchema)
	schema = new AgMetaData();
       else
       {
       schema = dbSchema;
       oldTableMeta = (AgMetaData)
	dbSchema.findChildIgnoreCase("TABLE",
				     "Name",
				     tableName);
	// The old table is detached so the new one can take its identifiers. The finally block puts
	// the old one back.
	if (null != oldTableMeta)
        {
	  // remove old table meta object as we are
	  // replacing existing table meta object
	  // with new object
	  oldTableMeta.remove();
	  attach = true;
        }
	else
        {
	  oldTableMeta = (AgMetaData)
		 dbSchema.findChildIgnoreCase("TABLE",
					      "_DbName",
					      tableName);
	  if (null != oldTableMeta)
	  {
	    oldTableMeta.remove();
	    attach = true;
	    // update real table name
	    tableName = oldTableMeta.getStringValue("TableName",
						     null);
	    // update owner
	    String s = oldTableMeta.getStringValue("Owner",
							null);
	    if (null != s)
	      owner = s;
	  }
	}
      }

      // create the new meta data object.
      tableMeta = getNormalizedDBObject(dbConn, owner, tableName,
					"TABLE",
					schema);

      // bring back new object as child of db schema.
      schema.appendTail(tableMeta);

      // add primary and foreign keys
      PvDBMeta.getPrimaryAndForeignKeys(dbConn,
					tableMeta,
					schema);

     }
     finally
     {
	// bring back old object as child of db schema.
	if (true == attach)
	  schema.appendTail(oldTableMeta);

	// The returned table is detached from the schema, and the old table is back in its place.
	if (null != tableMeta)
	  tableMeta.remove();
     }

     return tableMeta;
   }

   /**
    * getViewSchema retrieves normalized view schema.
    */
   public static AgMetaData getViewSchema(AgConnection dbConn, String owner,
					   String viewName, AgMetaData dbSchema)
					       throws SQLException
   {
     return getNormalizedDBObject(dbConn, owner, viewName, "VIEW", dbSchema);
   }

   /**
    * Get Raw Database Schema.
    *
    * @param   AgConnection dbConn
    * @return  AgMetaData (Database)
    * @exception SQLException
    *
    * getRawDBSchema Get unnormalized database tables.
    */
   public static AgMetaData getRawDBSchema(AgConnection dbConn, Vector tables, Vector views)
                                                throws SQLException
   {
      String name = null;
      DatabaseMetaData dmd = dbConn.getConnection().getMetaData();

      AgMetaData dbSchema = new AgMetaData();
      dbSchema.setType("DATABASE");
      dbSchema.setValue("Name", dmd.getURL());                // Name of Database URI
      try {
	dbSchema.setValue("_DBProduct", dmd.getDatabaseProductName());      // DBMS Name
      }
      catch (SQLException x) {
	if (dbConn != null)
	  dbConn.notifyError(x);
      }
      try {
	dbSchema.setValue("_DBVersion", dmd.getDatabaseProductVersion());   // Version Num.
      }
      catch (SQLException x) {
	if (dbConn != null)
	  dbConn.notifyError(x);
      }

      // Get Table Meta Data and add it to the Database Schema
      Enumeration e = tables.elements();
      AgMetaData metaTable;

      while(e.hasMoreElements()) {
        name = (String)e.nextElement();
        metaTable = getRawTableSchema(dbConn, extractTableOwner(name), extractTableName(name));
        dbSchema.appendTail(metaTable);
      }
      if (null != views) {
	// i advances only on success. A failing view either aborts the load, or is removed from the
	// caller's vector when views are lenient.
	for(int i=0; i < views.size(); ) {
          try {
	    name = (String)views.elementAt(i);
            metaTable = getRawViewSchema(dbConn, extractTableOwner(name), extractTableName(name));
            dbSchema.appendTail(metaTable);
	    ++i;
	  }
	  catch (SQLException x) {
	    if (dbConn != null)
	      dbConn.notifyError(x);
	    if (!  isViewLenient() )
	      throw x;
	    // don't add support/define this view
	    views.removeElementAt(i);
          }
        }
      }
      return dbSchema;
   }

   /**
    * Get Database Schema.
    *
    * @param   AgConnection dbConn
    * @return  AgMetaData (Database)
    * @exception SQLException
    *
    * getDatabaseSchema Get database tables.
    */
   public static AgMetaData getDatabaseSchema(AgConnection dbConn, Vector tables,
					      Vector views)
                                                throws SQLException
   {
	String jdbcDriver = dbConn.getDBEnv().getJdbcDriver();
	AgMetaData schema = fastGetRawDBSchema(dbConn, tables, views);

	// generate unique table and column names
	normalizeTableAndColumnNames(dbConn, schema);

	// Only the driver equal to kAgJdbcOracleDriver uses the bulk key path. All others read keys
	// table by table.
	boolean tryFasterOne = jdbcDriver.equals(dbEnv.kAgJdbcOracleDriver);

	if(tryFasterOne) {
	  fastGetPrimaryAndForeignKeys(dbConn, schema, tables);
	} else {
	  getPrimaryAndForeignKeys(dbConn, schema);
	}

	AgiDBPlatform platform = dbConn.getDBMSPlatform();
	// The returned schema is a copy with the platform exclusion filter applied.
	schema = schema.clone(platform.getExclusionFilter());

	return schema;
   }

   /**
    * getTableAndViewNames gets a List of Table Names and View Names.
    * If dbTablesInfo lists table names or patterns, this method will ONLY
    * return valid tables and views that exist in the database.
    * Otherwise all tables and views found
    * are returned. If there are schema qualifiers in the table name in
    * dbTablesInfo, then the schema qualifier in that table name is used
    * for the owner of the table. For example, myschema is used as the
    * owner for the table name xyzzy in myschema.xyzzy
    */
   public static void getTableAndViewNames(AgConnection dbConn,
                                           AgMetaData dbTablesInfo,
                                           Vector tables,
                                           Vector views,
                                           Vector invalidTables,
					   Vector patternsNotResolved)
                                                throws SQLException
   {
     // If the user-selected table names list is null, then get _ALL_ of
     // the tables and views from the database (a potentially LONG operation!)
     if (null != dbTablesInfo)
     {
       String[] tableNames = (String[])dbTablesInfo.
			       getStringArrayValue("TableNameList");
       String[] namePatterns = (String[])dbTablesInfo.
			       getStringArrayValue("TableNamePattern");
       // also consider the case that only name patterns are specified
       if ((null != tableNames && tableNames.length > 0) ||
	    (null != namePatterns && namePatterns.length > 0))
       {
	 validateTableAndViewNames(dbConn,
				   dbTablesInfo,
				   tables,
				   views,
				   invalidTables,
				   patternsNotResolved);
       }
       else
       {
	 getTableAndViewNames(dbConn, tables, views);
       }
     }
     else
     {
       getTableAndViewNames(dbConn, tables, views);
     }
   }

   /**
    * validateTableAndViewNames gets a List of Table Names and View Names.
    */
   private static void validateTableAndViewNames(AgConnection dbConn,
                                                 AgMetaData dbTablesInfo,
                                                 Vector tables,
                                                 Vector views,
                                                 Vector invalidTables,
					         Vector patternsNotResolved)
                                                 throws SQLException
   {
     if ((null == tables) || (null == views))
       return;

     int i = 0;

     // Compute valid table names.
     String[] tableNames = (String[])dbTablesInfo.
				getStringArrayValue("TableNameList");
     String tableName = null;
     String actualTableName = null;
     String schema = null;
     if (null != tableNames)
     {
       for (i = 0; i < tableNames.length; ++i)
       {
	 tableName = tableNames[i];

         // Adjust table name case if needed.
         tableName = adjustNamePattern(dbConn, tableName);

         // a table name containing % characters is invalid
	 int idx = tableName.indexOf('%');
	 // Names containing '%' count as invalid here; patterns are expected under TableNamePattern.
	 if (idx != -1)
	 {
	   invalidTables.addElement(tableNames[i]);
	 }
         else
         {
           schema = null;
           actualTableName = null;
           // Worked example: "db1.scott.emp" splits at the last dots into database "db1", schema
           // "scott" and table "emp". A database name other than the connection's makes the name
           // invalid.
           idx = tableName.lastIndexOf('.');
	   if (idx != -1)
	   {
             schema = tableName.substring(0, idx);
             actualTableName = tableName.substring(idx + 1, tableName.length());
	   }
	   else
	   {
             actualTableName = tableName;
	   }

           if (null != schema)
	   {
             idx = schema.lastIndexOf('.');
	     if (idx != -1)
	     {
	       String dbname = schema.substring(0, idx);
	       schema = schema.substring(idx + 1, schema.length());
	       if ((null != dbname) && (!dbname.equalsIgnoreCase("")))
	       {
	         // A DB prefix specified that is different from the current
                 // database. We do not know how to handle N databases.
	         dbEnv env = dbConn.getDBEnv();

                 if (!dbname.equalsIgnoreCase( env.getDBName() ))
	         {
	           invalidTables.addElement(tableNames[i]);
		   continue;
                 }
	       }
	     }
	   }

	   // Table or "normal" view?
	   if (null != validateTableName(dbConn, schema, actualTableName))
	     tables.addElement(tableName);
	   // Did not find table so try and see if it is a view?
	   else if (null != validateViewName(dbConn, schema, actualTableName))
	     views.addElement(tableName);
	   // If not valid table/view add to unknown tables/views
	   else if (null != invalidTables)
	     invalidTables.addElement(tableNames[i]);
         }
       }
     }

     // Expand the name patterns.
     String[] namePatterns = (String[])dbTablesInfo.
			getStringArrayValue("TableNamePattern");
     if (null != namePatterns)
     {
       for (i = 0; i < namePatterns.length; ++i)
       {
	 expandNamePatternsToTableNames(dbConn, namePatterns[i], tables, views, patternsNotResolved);
       }
     }
     if (null == namePatterns && null == tableNames)
     {
       getTableAndViewNames(dbConn, tables, views);
     }
   }


  /**
    * expandNamePatternsToTableNames returns a List of Table Names and View Names for a specific pattern.
    * This method will return all valid tables and view that exist in the database
    * for the tableNamePattern passed in.
    */
   public static void expandNamePatternsToTableNames(AgConnection dbConn,
                                                 String tableNamePattern,
                                                 Vector tables,
                                                 Vector views,
                                                 Vector patternsNotResolved)
                                                 throws SQLException
   {
     // argument checks
     if ((null == tableNamePattern) || (null == tables) || (null == views) ||
	   (tableNamePattern.length() == 0))
       return;

     tableNamePattern = adjustNamePattern(dbConn, tableNamePattern);

     Vector tempTables = new Vector();
     Vector tempViews = new Vector();

     // get a list of schema names
     Vector schemas = getSchemaNames(dbConn);

     if(null == schemas)
     {
       tempTables= getTableNames(dbConn, null, tableNamePattern, tempTables);
       tempViews= getViewNames(dbConn, null, tableNamePattern, tempViews);
     }
     else
     {
       for (int i=0; i<schemas.size(); i++)
       {
	// Get the tables and views.
	String schema = (String)schemas.elementAt(i);
	tempTables = getTableNames(dbConn, schema, tableNamePattern, tempTables);
	tempViews = getViewNames(dbConn, schema, tableNamePattern, tempViews);
       }
     }

     // remember patterns without any match
     if(tempTables.size() == 0 && tempViews.size() == 0 && null != patternsNotResolved)
     {
	patternsNotResolved.addElement(tableNamePattern);
     }

     HashMap tableNamesHash = null;
     if (tables.size() > 0)
     {
      tableNamesHash = new HashMap(tables.size());

      Enumeration tablesEnum = tables.elements();
      String tableName = null;

      while (tablesEnum.hasMoreElements())
      {
	tableName = (String) tablesEnum.nextElement();
	tableNamesHash.put(tableName, tableName);
      }
     }

     String matchingTableName = null;

     // match all the user table names that matches the patterns
     Enumeration tempTablesEnum = tempTables.elements();
       while (tempTablesEnum.hasMoreElements())
       {
         matchingTableName = (String)tempTablesEnum.nextElement();
	 // do not add what is already in the table names list
         if (null == tableNamesHash || (null != tableNamesHash && !tableNamesHash.containsKey(matchingTableName)))
         {
	   tables.addElement(matchingTableName);
         }
       }

     HashMap viewNamesHash = null;
     if (views.size() > 0)
     {
      viewNamesHash = new HashMap(views.size());

      Enumeration viewsEnum = views.elements();
      String viewName = null;

      while (viewsEnum.hasMoreElements())
      {
	viewName = (String) viewsEnum.nextElement();
	viewNamesHash.put(viewName, viewName);
      }
     }

     String matchingViewName = null;

     // match all the new view names that matches the patterns
     Enumeration tempViewsEnum = tempViews.elements();
       while (tempViewsEnum.hasMoreElements())
       {
         matchingViewName = (String)tempViewsEnum.nextElement();
	 // do not add what is already in the view names list
         if (null == viewNamesHash || (null != viewNamesHash && ! viewNamesHash.containsKey(matchingViewName)))
         {
	   views.addElement(matchingViewName);
         }
       }
     }

   /**
    * Get AG Table Names.
    *
    * @param   AgConnection dbConn
    * @param   Vector       tables
    * @exception SQLException
    *
    * getAgTableNames adds the names of the tables whose names start with AG.
    */
  public static void getAgTableNames(AgConnection dbConn, Vector tables)
    throws SQLException
  {
    // Sybase ASE uses mixed case AG table names.
    boolean isSybaseServerDB =
      dbConn.getDBMSPlatform().getDBMSName().startsWith( "Sybase Adaptive Server Enterprise" );

    String nameLikeClause = "AG%";

    // check on driver properties for mixed case AG table names
    boolean isMixedCase = false;
    Map props = dbConn.getDBEnv().getDriverProperties();
    if (props != null)
    {
      Object val = props.get("AGCATALOGMIXEDCASE");
        // name should be "Ag%" if the prop is set
	if(val != null && val instanceof String)
        {
	  String bumpyCase = (String)val;
	  if(bumpyCase.equalsIgnoreCase("yes"))
	    isMixedCase = true;
	}
    }

    // The pattern becomes "Ag%" for Sybase ASE or when AGCATALOGMIXEDCASE is "yes".
    // adjustNamePattern below may still change its case when identifiers are not quoted.
    if (isSybaseServerDB || isMixedCase)
      nameLikeClause = "Ag%";

    // get a list of schema names
    Vector schemas =  getSchemaNames(dbConn);
    nameLikeClause = adjustNamePattern(dbConn, nameLikeClause);

      if(null == schemas)
      {
	tables = getTableNames(dbConn, null, nameLikeClause, tables);
      }
      else
      {
	for (int i=0; i<schemas.size(); i++)
        {
	  // Get the tables.
	  String schema = (String) schemas.elementAt(i);
	  tables = getTableNames(dbConn, schema, nameLikeClause, tables);
	}
      }
  }

  /**
    * getTableAndViewNames gets a List of Table Names and View Names.
    */
   public static void getTableAndViewNames(AgConnection dbConn,
                                           Vector tables,
                                           Vector views)
                                                throws SQLException
   {
     // get a list of schema names
     Vector schemas = getSchemaNames(dbConn);
     AgiDBPlatform platform = dbConn.getDBMSPlatform();

     AgMetaExcludeTypePropertyValuesFilter filter = platform.getExclusionFilter();
     AgoMetaTypePropertyValueTuple exclude[] = (filter != null) ? filter.getExclusionValues() : null;
     AgVectorTypePropertyValuesFilter vfilter = null;

    if(filter != null) {
      try {
	vfilter = new AgVectorTypePropertyValuesFilter(exclude);
	// The exclusion filter is applied to the schema names as Owner values, so excluded owners are
	// never queried.
	if(null != schemas)
	  vfilter.filterPropertyValues("Owner",schemas);
      }
      catch(Exception e){
	e.printStackTrace();
	dp(">>> Vector Filter Exception:" + e.toString());
      }
    }
     if(null == schemas)
     {
       tables = getTableNames(dbConn, null, null, tables);
       views= getViewNames(dbConn, null, null, views);
     }
     else
     {
       for (int i=0; i<schemas.size(); i++)
       {
	// Get the tables and views.
	String schema = (String)schemas.elementAt(i);
	tables = getTableNames(dbConn, schema, null, tables);
	views = getViewNames(dbConn, schema, null, views);
       }
     }

     // check if there are any duplicate table and/or view names so we can
     // give a friendly error message right back to the user.
     HashMap names = new HashMap();
     String qualName;
     int size = tables.size();
     // Tables and views share one name set, compared in lower case. For example, a table
     // "SCOTT"+SEP+"EMP" and a view "scott"+SEP+"emp" collide and raise message 17.
     for (int i = 0; i < size; ++i) {
         qualName = ((String) tables.elementAt(i)).toLowerCase();
         if (names.containsKey(qualName))
             throw new SQLException(DbUtilRsrc.getIC().buildMessage(17,
                 extractTableName(qualName), null));
         names.put(qualName, Misc.ZERO);
     }
     size = views.size();
     for (int i = 0; i < size; ++i) {
         qualName = ((String) views.elementAt(i)).toLowerCase();
         if (names.containsKey(qualName))
             throw new SQLException(DbUtilRsrc.getIC().buildMessage(17,
                 extractTableName(qualName), null));
         names.put(qualName, Misc.ZERO);
     }
     names = null; //gc
   }

   /**
    * Get Database Schema.
    *
    * @param   AgConnection dbConn
    * @return  AgMetaData (Database)
    * @exception SQLException
    *
    * getDatabaseSchema Get database tables.
    */
   public static AgMetaData getDatabaseSchema(AgConnection dbConn)
                                                throws SQLException
   {
     Vector tables = new Vector();
     Vector views = new Vector();
     getTableAndViewNames(dbConn, tables, views);
     return getDatabaseSchema(dbConn, tables, views);
   }

   /**
    * Get Database Schema.
    *
    * @param   AgConnection dbConn
    * @param   boolean      isSystem
    * @return  AgMetaData (Database)
    * @exception SQLException
    *
    * getDatabaseSchema Get system tables.
    */
   public static AgMetaData getDatabaseSchema(AgConnection dbConn, boolean isSystem)
                                                throws SQLException
   {
     if(!isSystem)
       return getDatabaseSchema(dbConn);

     Vector tables = new Vector();
     Vector views = new Vector();
     String user = getUserMapName(dbConn);

     // System mode lists only tables in the user map schema, with no views. Those names stay
     // unqualified.
     tables = getTableNames(dbConn, user, null, tables);

     return getDatabaseSchema(dbConn, tables, views);

   }

   /**
    * getDatabaseSchema gets database schema. If cachedSchema lists tables, this method will
    * only return tables that exist in the database.
    */
   public static AgMetaData getDatabaseSchema(AgConnection dbConn, AgMetaData cachedSchema,
					      Vector invalidTables, boolean isShadowed)
						    throws SQLException
   {
     Vector tables = new Vector();
     Vector views = new Vector();
     getTableAndViewNames(dbConn, cachedSchema, tables, views, invalidTables, null);

     // Shadowed schemas skip the AG system tables. Otherwise every listed name is appended, even
     // if it is already present.
     if (!isShadowed) {
       PvDBMeta.getAgSysTableNames(dbConn, cachedSchema, tables);
     }

     return getDatabaseSchema(dbConn, tables, views);
   }

   private static void getAgSysTableNames(AgConnection dbConn, AgMetaData cachedSchema,
                                          Vector tables)
                                             throws SQLException {
      // add the AG system table names listed in the cached schema
      String[] agTableList = (String[])cachedSchema.getStringArrayValue("AgSysTableNameList");
      if (agTableList == null)
         return;

      for (int i=0; i<agTableList.length; i++)
        // tables was already initialized at this point . no need to create new one
        tables.addElement(agTableList[i]);

   }

   /**
    * Get Raw Database Schema.
    *
    * @param   AgConnection dbConn
    * @return  AgMetaData (Database)
    * @exception SQLException
    *
    * getRawDBSchema Get unnormalized database tables.
    */
   public static AgMetaData getRawDBSchema(AgConnection dbConn)
                                                throws SQLException
   {
     Vector tables = new Vector();
     Vector views = new Vector();
     getTableAndViewNames(dbConn, tables, views);
     return getRawDBSchema(dbConn, tables, views);
   }

     /**
      * comparePrimaryKey Meta Data.
      *
      * @param   AgMetaData pKeyOne -- base primary key
      * @param   AgMetaData pKeyTwo -- comparison primary key
      * @return  String
      *
      * comparePrimaryKey compares the primary key one against primary key two.
      */
     public static String comparePrimaryKey(AgMetaData pKeyOne, AgMetaData pKeyTwo)
     {
       Object objOne = pKeyOne.getObjectValue("_Columns");
       Object objTwo = pKeyTwo.getObjectValue("_Columns");

       // A single column may be stored as a String and several columns as a String[]. Mixing the
       // two forms counts as a difference.
       if (objOne instanceof String) {
          if (!(objTwo instanceof String)
              || !((String)objOne).equalsIgnoreCase((String)objTwo)) {
            return("Corrupted data - could not find Primary Key Columns");
          }
       }
       else if (objOne instanceof String[]) {
          if ((objTwo instanceof String[]) &&
            (((String[])objOne).length == ((String[])objTwo).length)) {
            if (!StringMisc.equalsIgnoreCase((String[])objOne,(String[])objTwo)) {
               return("Primary Keys differ due to different columns");
            }
          }
          else {  //not the same length
            return("Primary Keys differ due to different column counts");
          }
       }
       else {  //columns object was not a string or a string array
       return("Corrupted data - could not find Primary Key Columns");
       }

       //no difference found
       return(null);

     }

     /**
      * compareTableSchema Meta Data.
      *
      * @param   AgMetaData schema -- source DB schema
      * @param   AgMetaData baseSchema -- comparison DB schema
      * @return  String
      *
      * compareTableSchema compares baseSchema against schema.
      */
     public static String compareTableSchema(AgConnection dbConn, AgMetaData schema,
					    AgMetaData baseSchema)
     {
      AgiDBPlatform platform = dbConn.getDBMSPlatform();
      AgMetaData platformMeta = platform.getMeta();
      return compareTableSchema(platformMeta, schema, baseSchema);
     }

     /**
      * compareTableSchema Meta Data.
      *
      * @param   AgMetaData schema -- source DB schema
      * @param   AgMetaData baseSchema -- comparison DB schema
      * @return  String
      *
      * compareTableSchema compares baseSchema against schema.
      */
     public static String compareTableSchema(AgMetaData platformMeta,
					     AgMetaData schema, AgMetaData baseSchema)
     {
       String str;
       AgMetaData basePKey, pKey;

       String table = baseSchema.getNameProperty();
       boolean supportsPKey = (null == platformMeta) ? false :
                                platformMeta.getBooleanValue("PrimaryKey",false);
       boolean supportsFKey = (null == platformMeta) ? false :
                                platformMeta.getBooleanValue("ForeignKey",false);
       basePKey = (AgMetaData) baseSchema.findChild("PRIMARYKEY", null, null);
       pKey = (AgMetaData) schema.findChild("PRIMARYKEY", null, null);

       // compare primary keys only if the platform supports them and at least one side has one
       if(supportsPKey && (null != basePKey || null != pKey)) {
          if(null == basePKey || null == pKey) {
            return "No Primary Key defined for table " + table +
                                                           " in schema comparison";
          }
          if(null != (str = comparePrimaryKey(basePKey, pKey))) {
             return str;
          }
       }

       // Loop through columns and foreign keys of the base table
       for(AgMetaData baseMeta = (AgMetaData) baseSchema.getFirstChild(); null != baseMeta;
                 baseMeta = baseMeta.getNextMetaData()) {
         String type = baseMeta.getType();
         String name = baseMeta.getNameProperty();
         if(DBMDUtil.isColumnType(type)) {
               AgMetaData meta = (AgMetaData) schema.findChildIgnoreCase("COLUMN",
                                               "Name",
                                               baseMeta.getNameProperty());

               if(null == meta) {
                 return "No column " + name + " found in table " + table +
                        " in schema comparison";
               }
            } else if(DBMDUtil.isForeignKeyType(type)) {
                 AgMetaData meta = (AgMetaData) schema.findChildIgnoreCase("FOREIGNKEY", "Name",baseMeta.getNameProperty());
                   // compare foreign keys only if the platform supports them
                   if(supportsFKey) {
                    if(null == meta)   {
                     return "No Foreign Key " + name + " found in table " + table +
                             " in schema comparison";
                    }
                 }
               }
       }
       return null;
     }

     /**
      * Compare DBMS Schema.
      *
      * @param   AgMetaData schema -- source DB schema
      * @param   AgMetaData baseSchema -- comparison DB schema
      * @return  Vector of messages or null
      *
      * compareDBSchema compares baseSchema against schema.
      */
     public static Vector compareDBSchema(AgConnection dbConn, AgMetaData schema,
				      AgMetaData baseSchema)
     {
       Vector msgs = new Vector();
       String msg;

       AgiDBPlatform platform = dbConn.getDBMSPlatform();
       AgMetaData platformMeta = platform.getMeta();

       if(dbConn instanceof AgDB)
       {
	 AgDB db2Conn =
	  (AgDB)dbConn;
	 db2Conn.excludeSeqTables(schema,baseSchema);
       }

       // Loop through tables of the base schema
       for(AgMetaData baseTable = (AgMetaData) baseSchema.getFirstChild(); null != baseTable;
                  baseTable = baseTable.getNextMetaData())
       {
	  String tableName = baseTable.getNameProperty();

	  if(!DBMDUtil.isTableType(baseTable.getType()))
	     continue;

          AgMetaData table = schema.findChildIgnoreCase("TABLE",
                            "Name",
                            tableName);

          if(null == table) {

	    msg = "Source Schema is missing table " + tableName;
	    msgs.addElement(msg);
	  }
          else
	  {
	    if(null != (msg = compareTableSchema(platformMeta, table, baseTable)))
	     {
		msgs.addElement(msg);
	     }
	  }
	}
        return(0 == msgs.size()) ? null : msgs;
     }

     /**
      * Get Type Map.
      *
      * @param   AgConnection dbConn
      * @return  Vector
      * @exception SQLException
      *
      * getTypeMap Create the type map for the current database
      */
  public static Vector getTypeMap(AgConnection dbConn)
        throws SQLException
  {
    ResultSet rs = null;
    Vector v = new Vector();

    try {
      DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
      rs = dmd.getTypeInfo();

      // The result alternates type name and Integer JDBC type, for example "VARCHAR", 12,
      // "INTEGER", 4.
      while(rs.next()) {
        String typename = rs.getString(s_TYPE_NAME);
        Integer sqlType = new Integer(rs.getInt(s_DATA_TYPE));
        v.addElement(typename);
        v.addElement(sqlType);
      }
    } finally {
      if(null != rs)
        rs.close();
    }
    return v;
  }

  /**
   * Get Character Sensitivity.
   *
   * @param   AgConnection dbConn
   * @return  boolean
   * @exception SQLException
   *
   * getCharSensitivity returns the case sensitivity of the first
   *                    CHAR or VARCHAR type; true if none is found.
   */
  public static boolean getCharSensitivity(AgConnection dbConn)
     throws SQLException
  {
    ResultSet rs = null;
    boolean senstivity = true;

    try {
      DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
      rs = dmd.getTypeInfo();
      int type;

      // The first CHAR or VARCHAR entry decides the result. When there is none, true is returned.
      while(rs.next()) {
        type = rs.getInt(s_DATA_TYPE);
        if ( type == java.sql.Types.CHAR
            || type == java.sql.Types.VARCHAR) {
          senstivity = rs.getBoolean("CASE_SENSITIVE");
          break;
        }
      }
    }
    finally {
      if(null != rs)
        rs.close();
    }
    return senstivity;
  }

  /**
   * Get Quoted name.
   *
   * @param   AgConnection dbConn
   * @param   String name
   * @return  qualified Columns/Table Name.
   *
   * getQuotedName quotes the name if the platform quotes identifiers.
   */
   public static String getQuotedName(AgConnection dbConn, String name) {
     AgiSqlDDLGenerator DDLGenerator = dbConn.getDBMSPlatform().getDDLGenerator();
     AgiSqlDMLGenerator DMLGenerator = dbConn.getDBMSPlatform().getDMLGenerator();
     boolean quoteIdentifiers = DDLGenerator.getQuoteIdentifiers();
      if (quoteIdentifiers)
      {
	 StringBuffer sb = new StringBuffer();
	 DMLGenerator.genIdentifierString(sb, name);
	name = sb.toString();
      }
       return name;
   }

  /**
   * Get Cased name.
   *
   * @param   AgConnection dbConn
   * @param   String name
   * @return  qualified Columns/Table Name.
   *
   * getCasedName returns the name based on casing of the user input.
   */
  public static String getCasedName(AgConnection dbConn, String name) {
    boolean upperCase = false;
    boolean lowerCase = false;
    AgiSqlDDLGenerator DDLGenerator = dbConn.getDBMSPlatform().getDDLGenerator();
    boolean quoteIdentifiers = DDLGenerator.getQuoteIdentifiers();
    if(quoteIdentifiers)
        return name;
    return caseName(dbConn, name);
  }

  /**
   * Case name.
   *
   * @param   AgConnection dbConn
   * @param   String name
   * @return  qualified Columns/Table Name.
   *
   * caseName returns the name based on jdbc casing of the user input.
   */
  public static String caseName(AgConnection dbConn, String name) {
    boolean upperCase = false;
    boolean lowerCase = false;
    try {
      DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
      upperCase = dmd.storesUpperCaseIdentifiers();
      lowerCase = dmd.storesLowerCaseIdentifiers();
    }
    catch (Exception x) {}
    // Upper case takes precedence when both flags are set. A metadata failure leaves the name
    // unchanged.
    if(upperCase)
      name = name.toUpperCase();
    else if (lowerCase)
      name = name.toLowerCase();
    return name;
  }
  /**
   * extractTableOwner.
   *
   * @param   String name
   * @return  Table Owner Name.
   *
   * extractTableOwner extract the table owner from the string.
   *                   If no boundary (SEP or '.')
   *                   is identified in the string,
   *                   there's no table owner and null is returned.
   */
   public static String extractTableOwner(String name) {
     // SEP takes precedence over '.', and the first occurrence splits. For example, "a"+SEP+"b.c"
     // gives owner "a", while "a.b.c" gives owner "a" and name "b.c".
     int index = name.indexOf(SEP);
     if (-1 == index) {
       index = name.indexOf(".");
       if (-1 == index)
         return null;
     }
     return name.substring(0, index);
   }

   /**
    * extractTableName.
    *
    * @param   String name
    * @return  Table Name.
    *
    * extractTableName extract the table name from the string.
    *                  In many cases the name is split
    *                  by owner name and table.
    */
   public static String extractTableName(String name) {
     // The same split rule as extractTableOwner applies. A name with neither separator is returned
     // whole.
     int index = name.indexOf(SEP);
     if (-1 == index) {
       index = name.indexOf(".");
       if (-1 == index)
         return name;
     }
     return name.substring(index + 1);
   }

  /**
   * Construct Table Name.
   *
   * @param   String owner
   * @param   String table
   * @return  Table Name.
   *
   * constructTableName constructs the table name out of the
   *                        owner name and table name.
   */
  public static String constructTableName(String owner, String table) {
    return owner + SEP + table;
  }

  /**
   * Construct qualified Table identifier.
   *
   * @param   AgMetaData tableSchema, AgConnection dbConn, boolean ignoreOwner
   * @return  String
   * @exception SQLException
   *
   * constructQualIdentifier: constructs the qualified identifier.
   *                         The identifier includes the owner
   *                         unless ignoreOwner is set.
   */
  public static String constructQualIdentifier(AgMetaData tableSchema,
			  AgConnection dbConn, boolean ignoreOwner)
			    throws SQLException
  {
    boolean upperCase = false;
    boolean lowerCase = false;
    boolean quoteIdentifiers = false;
    String owner = null;
    try {
      AgiSqlDDLGenerator DDLGenerator = dbConn.getDBMSPlatform().getDDLGenerator();
      quoteIdentifiers = DDLGenerator.getQuoteIdentifiers();
      DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
      upperCase = dmd.storesUpperCaseIdentifiers();
      lowerCase = dmd.storesLowerCaseIdentifiers();
    }
    catch (Exception x) {}

    String identifier = tableSchema.getNameProperty();

    if (!ignoreOwner) {
      owner = (String)tableSchema.getProperty("Owner");
      if (null == owner)
        owner = getUserMapName(dbConn);
    }

    // only quote the identifiers if they are not quoted yet...
    if (quoteIdentifiers && identifier.charAt(0) != '"') {
        identifier = '"' + identifier + '"';
    } else  {
        identifier = PvSQLIdentifierManager.quoteSQLIdentifier(identifier,
					    upperCase, lowerCase);
    }
    if(null != owner) {
        if (quoteIdentifiers && owner.charAt(0) != '"') {
            owner = '"' + owner + '"';
        } else {
            owner = PvSQLIdentifierManager.quoteSQLIdentifier(owner,
						upperCase, lowerCase);
        }
	identifier = owner + "." + identifier;
    }
    return identifier;
  }

  /**
   * Normalizes Table and Column Names.
   *
   * @param   AgConnection dbConn
   * @param   AgMetaData   dbSchema
   * @exception SQLException
   *
   * normalizeTableAndColumnNames Generate unique table and column
   *                              names within their own scope.
   */
  public static void normalizeTableAndColumnNames(AgConnection dbConn, AgMetaData dbSchema)
     throws SQLException
  {
    // These are the defaults used when any of the metadata calls below fails. Values read before
    // the failure are kept.
    String extraNameChars = "@#$";
    int maxTableLength = 30;
    int maxColumnLength = 30;
    boolean upperCase = false;
    boolean lowerCase = false;
    boolean quoteIdentifiers = false;
    boolean preserveIdentifiersCase = false;

    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();

    try {
      // Get all the nice stuff we need to know about table/column names
      extraNameChars = dmd.getExtraNameCharacters();
      maxTableLength = dmd.getMaxTableNameLength();
      maxColumnLength = dmd.getMaxColumnNameLength();
      upperCase = dmd.storesUpperCaseIdentifiers();
      lowerCase = dmd.storesLowerCaseIdentifiers();
      AgiSqlDDLGenerator DDLGenerator = dbConn.getDBMSPlatform().getDDLGenerator();
      quoteIdentifiers = DDLGenerator.getQuoteIdentifiers();
      preserveIdentifiersCase = DDLGenerator.getPreserveIdentifiersCase();


    }
    catch (Exception x) {} // just take the defaults above

    PvSQLIdentifierManager tablesMgr = new PvSQLIdentifierManager(maxTableLength,
							  extraNameChars);
    tablesMgr.setCase(lowerCase, upperCase);
    tablesMgr.setPreserveCase(preserveIdentifiersCase);

    AgMetaData dbTable;

    for(dbTable = (AgMetaData) dbSchema.getFirstChild(); null != dbTable;
					    dbTable = dbTable.getNextMetaData())
    {
       String type = dbTable.getType();
       if(!"TABLE".equalsIgnoreCase(type)
	  && !"VIEW".equalsIgnoreCase(type))
	  continue;

       // Tracks, for the column pass, whether this table got an _DbName in this call.
       // newTableIdentifier records that the manager had to invent a new table identifier.
       boolean bNormalizedTableName = false;
       boolean newTableIdentifier = false;
       String owner = (String) dbTable.getProperty("Owner");
       // Without quoting, any earlier _DbName is dropped and the original TableName is put back
       // into Name. Each run then starts from the database names instead of a previous run's
       // results.
       if (!quoteIdentifiers) {
           // if no quoting then throw away the _DbName and TableName
           // (i.e. as if they never existed :-)
           dbTable.deleteProperty("_DbName");
           Object name = dbTable.getProperty("TableName");
           if ( null != name)
               dbTable.setProperty("Name", name);
       }

       // Check to see if this table has already been normalized.
       if (null == dbTable.getProperty("_DbName"))
       {
	 // TableName keeps the unprefixed database name, while Name may be replaced below.
	 String tableName = dbTable.getNameProperty();
	 dbTable.setProperty("TableName", tableName);
         if (null != owner) {
           // The table identifier is prefixed with
           // the owner id if there is one. (For example, if the Owner property
           // is "agadmin" and the table identifier is "abc", the new table
           // identifier will be "agadmin_abc".) This encodes the owner
           // in the table identifier as there is no namespace.
           tableName = owner + '_' + tableName;
         }
	 String normalizedTableName = null;

	 // A name the manager rejects gets a generated identifier. That identifier is usable only with
	 // quoting, so without quoting the whole normalization fails with message 19.
	 if(0 != tablesMgr.isIdentifierOK(tableName)) {
           // check if we can quote this identifier
           normalizedTableName = tablesMgr.makeNewIdentifier(tableName);
           // without quoting the name cannot be used
           if (!quoteIdentifiers)
               throw new SQLException(DbUtilRsrc.getIC().buildMessage(19, tableName, null));
         }
	 // Worked example: owner "agadmin", table "abc", acceptable name and no quoting give Name
	 // "agadmin_abc", TableName "abc" and _DbName "agadmin.abc". With quoting, _DbName is
	 // "\"agadmin\".\"abc\"".
	 if (null == normalizedTableName && (null != owner || quoteIdentifiers)) {
           // copy this name to the Name property explicitly
           normalizedTableName = tableName;
	 } else {
           if (null != normalizedTableName) {
               newTableIdentifier = true;
            }
         }

	 if(null != normalizedTableName)
	 {
	   dbTable.setProperty("Name", normalizedTableName);
	   tablesMgr.addIdentifier(normalizedTableName);
	   if (null != owner) {
             tableName = (String) dbTable.getProperty("TableName"); // table name without owner
           }
	   // Owner is non-null in this branch, because without quoting a name only gets here through
	   // the owner prefix.
	   if (!newTableIdentifier && !quoteIdentifiers) {
               tableName = owner + '.' + tableName;
           }
	   else {
               tableName = '"' + tableName + '"';
               if (null != owner) {
                 tableName = '"' + owner + '"' + '.' + tableName;
               }
	   }
	   dbTable.setProperty("_DbName", tableName);
	   bNormalizedTableName = true;
         }
	 else
         {
	   // With no owner, no quoting and an acceptable name, Name stays as is, TableName is removed
	   // and no _DbName is set.
	   tablesMgr.addIdentifier(tableName);
           dbTable.deleteProperty("TableName");
	 }
       }

       String colName;
       // A fresh manager per table makes column names unique only within their own table.
       PvSQLIdentifierManager columnsMgr = new PvSQLIdentifierManager(maxColumnLength,
							    extraNameChars);
       columnsMgr.setCase(lowerCase, upperCase);
       columnsMgr.setPreserveCase(preserveIdentifiersCase);
       for (AgMetaData meta = (AgMetaData) dbTable.getFirstChild(); null != meta;
				  meta = meta.getNextMetaData())
       {
	 if(!"COLUMN".equalsIgnoreCase(meta.getType()))
	   continue;
        if (!quoteIdentifiers) {
            // if no quoting then throw away the _DbName and ColumnName
            // (i.e. as if they never existed :-)
            meta.deleteProperty("_DbName");
            Object name = meta.getProperty("ColumnName");
            if ( null != name)
                meta.setProperty("Name", name);
        }
	if (null != meta.getProperty("_DbName"))
	  continue;

	colName = meta.getNameProperty();

	// For a rejected column, the original stays in ColumnName, Name gets the generated identifier,
	// and _DbName is the quoted original. All of this requires quoting.
	if(0 != columnsMgr.isIdentifierOK(colName)) {
            if (!quoteIdentifiers)
                throw new SQLException(DbUtilRsrc.getIC().buildMessage(19, colName, null));
	    meta.setProperty("ColumnName",colName);
	    String normalizedColName = columnsMgr.makeNewIdentifier(colName);
	    meta.setProperty("Name", normalizedColName);
	    columnsMgr.addIdentifier(normalizedColName);
            colName = '"' + colName + '"';
	    meta.setProperty("_DbName", colName);
          }
	else {
            // Without quoting, an acceptable column gets _DbName only when its table was
            // normalized in this pass.
            if (!quoteIdentifiers && !newTableIdentifier) {
      	        if (bNormalizedTableName) {
   	            meta.setProperty("_DbName", colName);
	            columnsMgr.addIdentifier(colName);
      	        }
	    } else {
                colName = '"' + colName + '"';
                meta.setProperty("_DbName", colName);
            }
          }
       }
     }
  }

  /**
   * Get userMap name
   *
   * @param   AgConnection dbConn
   * @return  userMap name
   * @exception SQLException
   *
   * getUserMapName retrieves userMap name or use LDS specified one
   */
  public static String getUserMapName(AgConnection dbConn)
     throws SQLException
  {
    // the user that wants to login, this value is subject to case sensitive
    String login = caseName(dbConn, dbConn.getDBEnv().getUser());
    String userName = dbConn.getDBEnv().getUserMapName();

    // The looked-up name is cached in the DB environment, so later calls skip the query. Any
    // failure, including no match, is rethrown as an SQLException carrying only the message.
    if (null == userName)
    {
      try {
	userName = PvDatabase.getUserMapName(dbConn, login);
	if (null == userName) {
            // could not find the schema owner that the current user can log in as!
	    throw new SQLException(DbUtilRsrc.getIC().buildMessage(20, login, null));
	}
      }
      catch (Exception x) {
	// rethrow as SQLException
        throw new SQLException(x.getMessage());
      }
      dbConn.getDBEnv().setUserMapName(userName);
    }
    return userName;
  }

  /**
   * Get primary and foreign keys.
   *
   * @param   AgConnection dbConn
   * @param   AgMetaData   schema
   * @exception SQLException
   *
   * Get Primary Keys and Foreign Keys
   */
  public static void getPrimaryAndForeignKeys(AgConnection dbConn,
                                              AgMetaData   schema)
     throws SQLException
  {
    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
    AgMetaData dbTable;
    Vector keys;
    String userMapName = getUserMapName(dbConn);

    // Loop through all the tables
    for(dbTable = (AgMetaData) schema.getFirstChild(); null != dbTable;
                                   dbTable = dbTable.getNextMetaData())
    {
      if(!"TABLE".equalsIgnoreCase(dbTable.getType()))
        continue;

      // Primary Keys
      try {
	    AgMetaData primaryKey = getPrimaryKey(dbConn, dbTable, userMapName);

        if(null != primaryKey)
        {
            dbTable.appendTail(primaryKey);
        }
      } catch (SQLException x) {
          // A failure on one table is reported and the loop moves on to the next table.
          if (dbConn != null)
              dbConn.notifyError(x);
      } catch (NullPointerException x) {
          // ignore driver failures and continue with the next table
      }

      // Foreign Keys
      try{
          if(null != (keys = getForeignKeys(dbConn,
                                            dbTable,
                                           schema,
                                           userMapName)))
          {
             Enumeration e = keys.elements();

             while(e.hasMoreElements())
             {
                dbTable.appendTail((AgMetaData) e.nextElement());
             }
          }
      } catch (NullPointerException x) {
          // ignore driver failures and continue with the next table
      }
    }
  }

  /**
   * Get primary and foreign keys.
   * getPrimaryAndForeignKeys for a single table.
   */
  public static void getPrimaryAndForeignKeys(AgConnection dbConn,
                                              AgMetaData   tableMeta,  AgMetaData schema)
      throws SQLException
  {
    Vector keys;
     if(null != tableMeta)
     {
      DatabaseMetaData dmd = dbConn.getConnection().getMetaData();

      String userMapName = getUserMapName(dbConn);
      // Primary Keys
      try {
      AgMetaData primaryKey = getPrimaryKey(dbConn, tableMeta, userMapName);

        if(null != primaryKey)
        {
          tableMeta.appendTail(primaryKey);
        }
      } catch (SQLException x) {
          if (dbConn != null)
              dbConn.notifyError(x);
      }

      // Foreign Keys
      try{
          if(null != (keys = getForeignKeys(dbConn,
                                            tableMeta,
                                           schema,
                                           userMapName)))
          {
             Enumeration e = keys.elements();

             while(e.hasMoreElements())
             {
                tableMeta.appendTail((AgMetaData) e.nextElement());
             }
          }
      } catch (NullPointerException x) {
          // ignore driver failures
      }
    }
  }



   /**
    * Set up Meta Tables.
    *
    * @param   AgConnection dbConn
    * @param   Vector       tables
    * @param   AgMetaData   metaSchema
    * @param   Hashtable    tableHash
    * @param   String       metaType
    * @exception SQLException
    *
    * setUpMetaTables create MetaTables for all tables/views.
    *                 NOTE: Type should be either Table or View
    */
   private static void setupMetaTables(AgConnection dbConn, Vector tables,
				       AgMetaData metaSchema, Hashtable tableHash,
				       String metaType) throws SQLException
   {
     String key = null;
     String userMapName = getUserMapName(dbConn);
     userMapName = userMapName.toUpperCase();

     Enumeration enumeration = tables.elements();
     while (enumeration.hasMoreElements()) {
       String name = (String) enumeration.nextElement();
       String owner = extractTableOwner(name);
       String tableName = extractTableName(name);
       // Keys are the upper-cased owner, a dot, and the table name in its original case. For
       // example, "scott"+SEP+"EMP" gives "SCOTT.EMP". When a key repeats, the first entry wins
       // and no second node is made.
       if (null == owner)
         key = userMapName + "." + tableName;
       else
         key = owner.toUpperCase() + "." + tableName;
       if (null == tableHash.get(key)) {
         AgMetaData metaTable = new AgMetaData(metaType);
         tableHash.put(key, metaTable);
         // If no owner is sent, the owner name from the user login is used.
         if (null != owner)
           metaTable.setValue("Owner", owner);
         metaTable.setValue("Name", tableName);
         metaSchema.appendTail(metaTable);
       }
     }
   }

   /**
    * Set up Meta Columns.
    *
    * @param   AgConnection dbConn
    * @param   Hashtable    tableHash
    * @exception SQLException
    *
    * setUpMetaColumns scan thru all tables/views and assign meta column objects.
    */
   private static void setupMetaColumns(AgConnection dbConn, Hashtable tableHash)
      throws SQLException
   {
      DatabaseMetaData dmd = dbConn.getConnection().getMetaData();

      // Get Columns
      ResultSet rs = dmd.getColumns(null, null, null, null);
      try {

      //get column mapping
      int[] colIdxMap = getTableColumnMetaMapping(dbConn, rs);

      // tables without owner are keyed by the userMapName
      String userMapName = getUserMapName(dbConn);
      userMapName = userMapName.toUpperCase();

      while(rs.next()) {
	// first get table/schema
	String owner = rs.getString(colIdxMap[g_tableSchemIdx]);
	String tableName = rs.getString(colIdxMap[g_tableNameIdx]);
	String key;
	// An empty or null schema is keyed under the upper-cased user map name. This matches the keys
	// setupMetaTables builds for unqualified names.
	if (null == owner || owner.length() == 0)
	  key = userMapName + "." + tableName;
	else
	  key = owner.toUpperCase() + "." + tableName;
	AgMetaData metaTable = (AgMetaData) tableHash.get(key);
	if (null == metaTable)
	  continue;

	Integer colSize = null;
	Integer scale = null;
	String colName = rs.getString(colIdxMap[g_colNameIdx]);
	int javaSQLType = rs.getInt(colIdxMap[g_dataTypeIdx]);
	String typeName = rs.getString(colIdxMap[g_typeNameIdx]);
	Integer dataType = new Integer(javaSQLType);

	// number types keep precision and scale; others use the column size
	if(dataType.intValue() == java.sql.Types.DECIMAL
	   || dataType.intValue() == java.sql.Types.NUMERIC) {
	  colSize = new Integer(rs.getInt(colIdxMap[g_precisionIdx]));
	  scale = new Integer(rs.getInt(colIdxMap[g_scaleIdx]));
        } else {
	  colSize = new Integer(rs.getInt(colIdxMap[g_colSizeIdx]));
	}

	int nullable = rs.getInt(colIdxMap[g_nullableIdx]);

	if (javaSQLType == java.sql.Types.OTHER) {
	  javaSQLType = SQLInfo.getJavaSQLTypeFromSQLString(typeName);
	  if (-1 == javaSQLType) {
	    javaSQLType = java.sql.Types.OTHER;
	    AgMetaData typeMeta = (AgMetaData) PvDatabase.queryDatabase(dbConn,
		8, typeName);

	    if (null != typeMeta) {
	      javaSQLType = typeMeta.getIntValue("_ColType",
						  java.sql.Types.VARCHAR);
	      scale = (Integer) typeMeta.getObjectValue("_Scale");
	      colSize = (Integer) typeMeta.getObjectValue("_Width");
	      typeMeta = null;
	    }
	  }
	}

	// A column may be reported more than once; an entry of type OTHER
	// gives way to one with a known type.
	AgMetaData metaCol = (AgMetaData)
			metaTable.findChildIgnoreCase("COLUMN",
						      "Name",
						      colName);
	// A column can be reported more than once. When either entry has type OTHER, an exact-case
	// match with a known new type replaces the old entry, and a new OTHER entry is skipped. Any
	// other repeat, including one that differs only in case, falls through to the duplicate error
	// and aborts the whole load.
	if (null != metaCol
	    && (javaSQLType == java.sql.Types.OTHER
	      || metaCol.getStringValue("_ColType")
			.equals(SQLInfo.getSQLTypeString(java.sql.Types.OTHER)))) {
	  AgMetaData metaCol2 = (AgMetaData)
		    metaTable.findChild("COLUMN",
					"Name",
					colName);
	  if (null != metaCol2) {
	    if (javaSQLType != java.sql.Types.OTHER){
	      metaCol.removeMeta();
	      metaCol = null;
	    }
	    else {
	      continue;
	    }
	  }
	}

	if (null != metaCol)
	  throw new SQLException(DbUtilRsrc.getIC().buildMessage(18, colName, tableName));

	metaCol = (AgMetaData)metaTable.addChild();
	metaCol.setType("COLUMN");
	metaCol.setValue("Name", colName);
	metaCol.setValue("_ColType", SQLInfo.getSQLTypeString(javaSQLType));

	if(java.sql.Types.CHAR == javaSQLType
	   || java.sql.Types.VARCHAR == javaSQLType
	   || java.sql.Types.VARBINARY == javaSQLType
	   || java.sql.Types.BINARY == javaSQLType)
	  metaCol.setValue("_Width", colSize);
	if(java.sql.Types.DECIMAL == javaSQLType
	   || java.sql.Types.NUMERIC == javaSQLType)
	{
	  metaCol.setValue("_Width", colSize);
	  metaCol.setValue("_Scale", scale);
	}

	if(0 == nullable)
	  metaCol.setValue("_NotNull", Misc.ONE);
      }

      } finally {
      if(rs != null)
	rs.close();
      }
  }

  /**
   * Database Schema.
   *
   * @param   AgConnection dbConn
   * @param   Vector       tables
   * @param   Vector       views
   * @exception SQLException
   *
   * fastGetRawDBSchema Gets database tables and views, reading the
   *                    columns of all tables at once.
   */
  private static AgMetaData fastGetRawDBSchema(AgConnection dbConn, Vector tables, Vector views)
                                                    throws SQLException
  {
    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
    // New Hack for JdbcOdbcBridge
    String driver = dmd.getDriverName().toLowerCase();
    boolean doJdbcOdbcBridgeHack = driver.indexOf("jdbc-odbc bridge") > -1;

    AgMetaData dbSchema;
    // Before we do anything else, create a Meta Data Symbol for the Database and associated Connection
    dbSchema= new AgMetaData();
    dbSchema.setType("DATABASE");
    dbSchema.setValue("Name", dmd.getURL());                // Name of Database URI
    try {
      dbSchema.setValue("_DBProduct", dmd.getDatabaseProductName());      // DBMS Name
    } catch (SQLException x) {
        if (dbConn != null)
            dbConn.notifyError(x);
    }
    try {
      dbSchema.setValue("_DBVersion", dmd.getDatabaseProductVersion());   // Version Num.
    } catch (SQLException x) {
        if (dbConn != null)
            dbConn.notifyError(x);
    }

    int hashSize = 0;

    if (null != views)
      hashSize += views.size();
    if (null != tables)
      hashSize += tables.size();

    // With no tables and no views, only the DATABASE node is returned.
    if (0 == hashSize)
      return dbSchema;

    Hashtable tableHash = new Hashtable(hashSize);

    // setup meta objects
    setupMetaTables(dbConn, tables, dbSchema, tableHash, "TABLE");
    // Get Views
    if (null != views && views.size() > 0)
      setupMetaTables(dbConn, views, dbSchema, tableHash, "VIEW");

    // setup columns
    setupMetaColumns(dbConn, tableHash);

    // mark auto increment columns of the tables
    Enumeration enumeration = tables.elements();

    String userMapName = getUserMapName(dbConn);
    while (enumeration.hasMoreElements()) {
      String name = (String) enumeration.nextElement();
      String owner = extractTableOwner(name);
      String tableName = extractTableName(name);
      if (null == owner)
        owner = userMapName;
      String autoName = null;
      try {
        autoName = PvDatabase.getAutoIncrColumn(dbConn, tableName,owner);
      }
      catch(Exception x) {}

      // add auto increment field
      String tableKey = owner.toUpperCase() + "." + tableName;
      AgMetaData tableMeta = (AgMetaData) tableHash.get(tableKey);
      if(null != autoName) {
         // remove trailing spaces
         autoName = autoName.trim();
        AgMetaData metaColumn = (AgMetaData)
                      tableMeta.findChildIgnoreCase("COLUMN",
                                    "Name",
                                    autoName);
        if(null != metaColumn)
          metaColumn.setProperty("_AutoInc",Boolean.TRUE);
      }

      if(doJdbcOdbcBridgeHack)
        getJavaSQLType(dbConn, tableMeta);
    }

    // Get Views
    if (null != views) {
      userMapName = getUserMapName(dbConn);
      for(int i=0; i < views.size(); ) {
        String name = (String)views.elementAt(i);
        String owner = extractTableOwner(name);
        String tableName = extractTableName(name);
        if (null == owner)
          owner = userMapName;
        String tableKey = owner.toUpperCase() + "." + tableName;
        AgMetaData metaView = (AgMetaData) tableHash.get(tableKey);
	// A view whose bridge type lookup fails is dropped from views and tableHash when lenient;
	// otherwise the error is rethrown.
	try {
          if(doJdbcOdbcBridgeHack)
            getJavaSQLType(dbConn, metaView);
	  ++i;
	}
	catch (SQLException x) {
	  if (dbConn != null)
	    dbConn.notifyError(x);
	  if (!  isViewLenient() )
	    throw x;
	  // don't add support/define this view
	  views.removeElementAt(i);
	  tableHash.remove(tableKey);
        }
      }
    }

    return dbSchema;
  }

    /**
     * Generate Primary Key.
     *
     * @param   AgConnection dbConn
     * @param   Hashtable    tableHash
     * @exception SQLException
     *
     * generatePrimaryKeys generate the Primary Keys of the tables in tableHash
     */
  private static void generatePrimaryKeys(AgConnection dbConn, Hashtable tableHash)
      throws SQLException
  {
    // data positions
    final int L_TABLE_SCHEM_IDX = 0;
    final int L_TABLE_NAME_IDX = 1;
    final int L_PKEY_NAME_IDX = 2;
    final int L_COLUMN_NAME_IDX = 3;
    final int L_KEY_SEQ_IDX = 4;
    final int L_PKEY_TOTAL = 5;

    // mapping table key (owner,name) against primary key columns
    HashMap keyColHash = new HashMap();

    // we want to get at least 1 primary key name
    boolean getPKeyName = true;
    Object[] objs = null;

    // primary key in a temporary array list
    Vector keyCol = null;

    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
    // Get Primary keys
    ResultSet rs = dmd.getPrimaryKeys(null, null, null);
    try {

    int row = 1;
    while(rs.next()) {
      vdp(row + ".");
      objs = new Object[L_PKEY_TOTAL];
      objs[L_TABLE_SCHEM_IDX] = rs.getString(s_TABLE_SCHEM);
      objs[L_TABLE_NAME_IDX] = rs.getString(s_TABLE_NAME);
      String key =
	((String)objs[L_TABLE_SCHEM_IDX]).toUpperCase() + "." + (String)objs[L_TABLE_NAME_IDX];
      if (tableHash.containsKey(key))
      {
	// After one failed PK_NAME read, no key produced below gets a Name, including keys whose names
	// were read before the failure.
	if (getPKeyName) {
	  try {
	    objs[L_PKEY_NAME_IDX] = rs.getString(s_PRIMARYKEY_NAME);
	  }
	  catch(SQLException x) {
            if(dbConn != null)
              dbConn.notifyError(x);
            getPKeyName = false;
	  }
	}
	objs[L_COLUMN_NAME_IDX] = rs.getString(s_COLUMN_NAME);
	objs[L_KEY_SEQ_IDX] = new Integer(rs.getInt(s_KEY_SEQ));
	keyCol = (Vector) keyColHash.get(key);
	if (null == keyCol) {
	  keyCol = new Vector(1);
	  keyColHash.put(key, keyCol);
	}
	keyCol.addElement(objs);
      }
      ++row;
    }

    } finally {
      rs.close();
    }

    // developed key hash, generate key statement now
    Iterator iter = keyColHash.values().iterator();
    while (iter.hasNext()) {
      AgMetaData pKey = new AgMetaData();
      pKey.setType("PRIMARYKEY");
      keyCol = (Vector) iter.next();
      // get table name
      objs = (Object[]) keyCol.elementAt(0);
      String key =
          ((String)objs[L_TABLE_SCHEM_IDX]).toUpperCase() + "."
				  + (String)objs[L_TABLE_NAME_IDX];
      AgMetaData metaTable = (AgMetaData) tableHash.get(key);

      String pKeyName = (String)objs[L_PKEY_NAME_IDX];
      if(getPKeyName)
	pKey.setValue("Name", pKeyName);

      String colName = (String)objs[L_COLUMN_NAME_IDX];

      // If one column, set the name right on the primary key
      // else create a String array of columns and attach it to
      // the primary key of the form .Columns = (col1, col2, ....)
      if(1 == keyCol.size()) {
        AgMetaData colMeta = (AgMetaData)
		    metaTable.findChildIgnoreCase("COLUMN",
					"Name",
					colName);
        if(null == colMeta)
            colMeta = (AgMetaData)
		    metaTable.findChildIgnoreCase("COLUMN",
					"ColumnName",
					colName);

        Integer keySeq = (Integer)objs[L_KEY_SEQ_IDX];
        // A single-column key must report KEY_SEQ 1. Anything else throws and abandons all
        // remaining keys.
        if(null == colMeta || 1 != keySeq.intValue())
            throw new SQLException("Wrong Key sequence number " + colName +
                        " table " + objs[L_TABLE_NAME_IDX] +
                        " owner " + objs[L_TABLE_SCHEM_IDX] + ".");

        colName = colMeta.getNameProperty();
        pKey.setValue("_Columns", colName);
      } else {
        String[] columns = new String[keyCol.size()];

        for(int i = 0; i < keyCol.size(); ++i) {
          objs = (Object[]) keyCol.elementAt(i);
          // get column name
          colName = (String)objs[L_COLUMN_NAME_IDX];
          AgMetaData colMeta = (AgMetaData)
		     metaTable.findChildIgnoreCase("COLUMN",
					 "Name",
					 colName);
          if(null == colMeta)
		     colMeta = (AgMetaData)
				 metaTable.findChildIgnoreCase("COLUMN",
					 "ColumnName",
					 colName);
          if(null == colMeta)
            throw new SQLException("Unable to find schema for column " +
                        colName);

          colName = colMeta.getNameProperty();
          Integer keySeq = (Integer)objs[L_KEY_SEQ_IDX];
          // Multi-column keys are placed by KEY_SEQ - 1, so the sequences must run from 1 to the
          // row count.
          columns[keySeq.intValue() - 1] = colName;
        }

        pKey.setValue("_Columns", columns);    // array of columns for the key
      }
       metaTable.appendTail(pKey);
    }
  }

  /**
   * Generate Foreign Key.
   *
   * @param   AgConnection dbConn
   * @param   AgMetaData   schema
   * @param   Hashtable    tableHash
   * @exception SQLException
   *
   * fastGenerateForeignKeys generate the Foreign Keys of the tables in tableHash
   */
  private static void fastGenerateForeignKeys(AgConnection dbConn, AgMetaData schema,
					      Hashtable tableHash)
     throws SQLException
  {
    HashMap keyColHash = new HashMap();

    Vector keyCol = null;
    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
    ResultSet rs = dmd.getImportedKeys(null, null, null);
    try {
    int [][] fKeyMetaColumnNameToIdxMap = getFKeyMetaMapping(dbConn, rs);

    int row = 1;
    while(rs.next()) {
      vdp(row + ".");

      Object[] objs = new Object[g_metaFKeyCnt];

      // rs is 1 based collection
      for(int i = 0; i < g_metaFKeyCnt; ++i) {
        objs[fKeyMetaColumnNameToIdxMap[1][i]] = rs.getObject(fKeyMetaColumnNameToIdxMap[0][i]);
	if (rs.wasNull())
          objs[fKeyMetaColumnNameToIdxMap[1][i]] = null;

	vdp("\t" + i + ".\t:" + objs[fKeyMetaColumnNameToIdxMap[1][i]]);
      }

      String key =
        objs[g_fkeySchemIdx].toString().toUpperCase() + "." + objs[g_tableIdx].toString();
      // group fkey table columns together
      if (tableHash.containsKey(key))
      {
        String s1 =  (null == objs[g_fkeySchemIdx]) ? "" : objs[g_fkeySchemIdx].toString();
        String s2 =  (null == objs[g_tableIdx]) ? "" : objs[g_tableIdx].toString();
        String s3 =  (null == objs[g_fKNameIdx]) ? "" : objs[g_fKNameIdx].toString();
        // Worked example: schema "SCOTT", table "EMP" and key "FK1" group under "SCOTT.EMP.FK1".
        // Columns inside a group stay in result-set order and are not sorted.
        key = s1 + "." + s2 + "." + s3;
        keyCol = (Vector) keyColHash.get(key);
        if (null == keyCol) {
  	keyCol = new Vector(1);
  	keyColHash.put(key, keyCol);
        }
        keyCol.addElement(objs);
      }
    ++row;
    }
    } finally {
      rs.close();
    }
    // now go by table to add foreign keys
    Iterator iter = keyColHash.values().iterator();
    AgMetaData fKey;
    String userMapName = getUserMapName(dbConn);
    while(iter.hasNext()) {
      keyCol = (Vector) iter.next();
      // all columns of one foreign key belong to the same table
      Object [] objs = (Object[]) keyCol.elementAt(0);
      String s1 = (null == objs[g_fkeySchemIdx]) ? "" : objs[g_fkeySchemIdx].toString().toUpperCase();
      String s2 =  (null == objs[g_tableIdx]) ? "" : objs[g_tableIdx].toString();
      String key = s1 + "." + s2;
      AgMetaData metaTable = (AgMetaData) tableHash.get(key);
      // Passing the user map name as the schema lets referenced tables in the user's own schema
      // match tables without an owner.
      fKey = generateForeignKeyMeta(keyCol, schema, metaTable, userMapName);
      metaTable.appendTail(fKey);
    }
  }

  private static void fastGetPrimaryAndForeignKeys(AgConnection dbConn, AgMetaData schema,
					      Vector tables)
     throws SQLException
  {
    // A null or empty table list adds no keys.
    if (null == tables)
        return;
    if (0 == tables.size())
        return;

    DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
    Hashtable tableHash = null;
    tableHash = new Hashtable(tables.size());
    String userMapName = getUserMapName(dbConn);
    for(AgMetaData metaTable = (AgMetaData) schema.getFirstChild(); null != metaTable;
                         metaTable = (AgMetaData) metaTable.getNextMetaData())
    {
      if("TABLE".equalsIgnoreCase(metaTable.getType())) {
          String owner = (String)metaTable.getProperty("Owner");
          if (null == owner)
              owner = userMapName;
          // Keys use TableName, the database name before normalization, because the driver rows
          // report database names. For example, Name "agadmin_abc" with TableName "abc" and Owner
          // "agadmin" gives "AGADMIN.abc".
          String tableName = (String)metaTable.getProperty("TableName");
          if (null == tableName)
              tableName = metaTable.getNameProperty();
          String key = owner.toUpperCase() + "." + tableName;
	  tableHash.put(key, metaTable);
      }
    }

    // Get Primary Keys and add them to the appropriate tables in the Database Schema
    try {
      generatePrimaryKeys(dbConn, tableHash);
    } catch (SQLException x) {
        // Key errors are reported, not thrown, so the schema is still returned without those keys.
        if (dbConn != null)
            dbConn.notifyError(x);
    }

    // Foreign Keys
    try {
      fastGenerateForeignKeys(dbConn, schema, tableHash);
    } catch (SQLException x) {
        if (dbConn != null)
            dbConn.notifyError(x);
    }
  }

   /**
    * Parse arguments.
    *
    * @param   String() args:  argument
    *
    * Parse arguments.
    */
   static void parseArgs(String [] args)
   {
      String str; // Temporary string used to access command line arguments
      // Letters in the first set are used as plain switches below, and those in the second take a
      // value.
      AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?vsySTV", "dtrDLUPpK");

      if(cmdline.hasSwitch('s')) {
        g_genDBSchema = true;
        dp("-s= get Raw Database Schema");
      }
      if(cmdline.hasSwitch('v')) {
        g_verbose = true;
        dp("-v= verbose");
      }
      if(cmdline.hasSwitch('S')) {
        g_genNormalizedDBSchema = true;
        dp("-S= get Normalized Database Schema");
      }
      if(cmdline.hasSwitch('y')) {
        g_getTableTypes = true;
        dp("-y= get Supported Table Types");
      }
      if(cmdline.hasSwitch('T')) {
        g_getTableNames = true;
        dp("-T= get All Visible Table Names");
      }
      if(cmdline.hasSwitch('V')) {
        g_getViewNames = true;
        dp("-V= get All Visible View Names");
      }
      if(null != (str = cmdline.getSwitchString('d'))) {
        g_db = str;
        dp("-d=" + g_db);
      }
      if(null != (str = cmdline.getSwitchString('p'))) {
        g_profiles = str;
        dp("-p=" + g_profiles);
      }
      if(null != (str = cmdline.getSwitchString('L'))) {
        g_jdbcURL = str;
        dp("-L=" + g_jdbcURL);
      }
      if(null != (str = cmdline.getSwitchString('K'))) {
        g_ldsKey = str;
        dp("-K=" + g_ldsKey);
      }
      if(null != (str = cmdline.getSwitchString('r'))) {
        g_dbDriver = str;
        dp("-r=" + g_dbDriver);
      }
      if(null != (str = cmdline.getSwitchString('t'))) {
        g_tableName = str;
        dp("-t=" + g_tableName);
      }
      if(null != (str = cmdline.getSwitchString('U'))) {
        g_user = str;
        dp("-U=" + g_user);
      }
      if(null != (str = cmdline.getSwitchString('P'))) {
        g_passwd = str;
        // do not echo the password
        dp("-P=****");
      }
      // Usage is printed only after the other switches are parsed. Exit codes: 0 for usage, 1 for
      // no data source, 2 for no profiles file, 3 for a missing profiles file.
      if(cmdline.hasSwitch('?')) {
        dp("Usage :\n\t-d <datasource   - data source\n\t-v               - verbose\n\t-s               - generate Raw Database Schema\n\t-S               - generate Normalized Database Schema\n\t-y               - get Supported Table Types\n\t-t <table name>  - table\n\t-r <db Driver>   - Database Driver class or null\n\t-L <jdbc db URL> - jdbc DB Driver Specific URL\n\t-K <LDS key>\t - Logical Data Source Key\n\t-p <dbms meta>   - Platform AgMetaData file\n\t-U <user>        - user account to login\n\t-P <password>    - pass word for user account");
        System.exit(0);
      }
      if(null == g_db) {
        dp("** Must specify database");
        System.exit(1);
      }
      if(null == g_profiles) {
        dp("** Must specify database platform profiles file");
        System.exit(2);
      }

      File file = new File(g_profiles);
      if(!file.exists()) {
       dp("** Could not find database platform profile file : " + g_profiles);
       System.exit(3);
      }

      AgDBMSPlatformMgr.initialize(g_profiles);
   }

   /**
    * Main routine.
    *
    * @param   String args[].
    *
    * Main routine.
    */
   public static void main(String[] args)
   {
      // Used by MetaDataStreamer.toFile
      int flags = 65536;

      AgConnection dbConn = null;
      try {
	parseArgs(args);

	dbEnv env = dbEnv.create(g_db, g_user, g_passwd, g_ldsKey, g_jdbcURL, g_dbDriver, null);
	dbConn = AgConnectionFactory.create(env, false);


	// Database Table Schema
	if(null != g_tableName) {
	  AgMetaData meta = getTableSchema(dbConn, null, g_tableName, null);
	  MetaDataStreamer.toFile(meta, g_tableName + ".sdl", null, flags);
	}

	// Database Raw Schema
	if (g_genDBSchema)
        {
	  AgMetaData meta = getRawDBSchema(dbConn);
	  MetaDataStreamer.toFile(meta, g_db + "_raw.sdl", null, flags);
	}

	// Database Normalized Schema
	if (g_genNormalizedDBSchema)
        {
	  AgMetaData meta = getDatabaseSchema(dbConn);
	  MetaDataStreamer.toFile(meta, g_db + ".sdl", null, flags);
	}
	if (g_getTableTypes)
        {

          // Table Types
	  int i = 1;
          Vector t = dbConn.getSupportedTableTypes();
          for(Enumeration e = t.elements(); e.hasMoreElements(); ++i)
          {
	    if(1 == i)
	      dp("===== Supported Table Types From JDBC getTableTypes() =====");
	    dp(i + ".\t" + e.nextElement().toString());
          }
	}
	if (g_getTableNames)
        {
          // Table Names
	  int i = 1;
          // t starts null, and getTableList then creates the vector on the first call.
          Vector t = null;
	  // get a list of schema names
	  Vector schemas = getSchemaNames(dbConn);
	  // Without schemas (null) the names are asked with a null schema, as getTableAndViewNames does.
	  if (null == schemas)
	    t = getTableNames(dbConn, null, null, t);
	  else for (int i1 = 0; i1 < schemas.size(); i1++)
	    t = getTableNames(dbConn, (String)schemas.elementAt(i1), null, t);

          for(Enumeration e = t.elements(); e.hasMoreElements(); ++i)
          {
	    if(1 == i)
	      dp("===== Visible Tables For User =====");
	    dp(i + ".\t" + e.nextElement().toString());
          }
	}
	if (g_getViewNames)
        {
          // View Names
	  int i = 1;
          Vector v = null;
	   // get a list of schema names
	  Vector schemas = getSchemaNames(dbConn);
	  if (null == schemas)
	    v = getViewNames(dbConn, null, null, v);
	  else for (int i1 = 0; i1 < schemas.size(); i1++)
	    v = getViewNames(dbConn, (String)schemas.elementAt(i1), null, v);

          for(Enumeration e = v.elements(); e.hasMoreElements(); ++i)
          {
	    if(1 == i)
	      dp("===== Visible Views For User =====");
	    dp(i + ".\t" + e.nextElement().toString());
	  }
        }

	dbConn.close();
      }
      catch(Exception x) {
	dp("** Exception - " + x.getClass().getName() + " : " + x.getMessage());
	x.printStackTrace();
      }
  }

  public static AgMetaData findTableByOwnerAndName(AgMetaData meta, String tblName,
		String tblOwner)
                                                throws SQLException
  {
    for(AgMetaData dbTable = (AgMetaData) meta.getFirstChild(); null != dbTable;
                                   dbTable = dbTable.getNextMetaData())
    {
       String type = dbTable.getType();
       if(!"TABLE".equalsIgnoreCase(type)
	  && !"VIEW".equalsIgnoreCase(type))
	  continue;

       String name = (String) dbTable.getProperty("TableName");

       String owner = (String) dbTable.getProperty("Owner");
       // With no owner on either side, the logical Name or the TableName may match. Otherwise both
       // owners and TableName must match, so a table without TableName cannot match by owner.
       if (null == tblOwner && null == owner)
       {
          // use logical name for local lookup
          String primaryName = (String) dbTable.getProperty("Name");
	  if (tblName.equalsIgnoreCase(primaryName))
	    return dbTable;
	  if (null != name && tblName.equalsIgnoreCase(name))
	     return dbTable;
       }
       else
       {
	  // use db name to match just in case schema names are mangled
	  if (null != name && null != owner && null != tblOwner
              && tblOwner.equalsIgnoreCase(owner)
	      && tblName.equalsIgnoreCase(name))
	    return dbTable;
       }
    }

    throw new SQLException("Unable to find schema for table " + tblName +
	    " owner " + tblOwner + ".");
  }

  public static String adjustNamePattern(AgConnection dbConn, String namePattern) {
    boolean upperCase = dbConn.isIdUpperCase();
    boolean lowerCase = dbConn.isIdLowerCase();
    AgiSqlDDLGenerator DDLGenerator = dbConn.getDBMSPlatform().getDDLGenerator();
    boolean quoteIdentifiers = DDLGenerator.getQuoteIdentifiers();

    // With quoting, patterns keep their case. Otherwise they follow the stored identifier case,
    // and upper case wins.
    if (quoteIdentifiers)
      return namePattern;

    if ( !upperCase && !lowerCase )
      return namePattern;

    // adjust the pattern to the case in which the DBMS stores identifiers
    if (upperCase)
      return namePattern.toUpperCase();

    return namePattern.toLowerCase();
  }
}
