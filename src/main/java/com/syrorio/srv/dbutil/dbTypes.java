/*
 * Connects to a database and writes a table that pairs each database type name with its
 * java.sql.Types name, under a header giving the product name and version. main loads the
 * registry's default user and password, lets command-line switches override them, builds a dbEnv
 * from a logical data source key, opens the connection through reset, writes the file, and then
 * closes the connection. reset has to run before getSupportedTypes, printPlatformHeader or close,
 * because all of them use m_db.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

class dbTypes { 
  /**
   * prettyPrint appends these 60 blanks and then cuts the result to g_maxLen columns; for example,
   * a tab plus "INTEGER" becomes a tab, INTEGER and 22 spaces before the second column starts, and
   * names longer than 29 characters are cut short.
   */
  static final String g_blanks = "                                                            ";
  static final int g_maxLen = 30;

  /**
   * Settings filled in by parseArgs; g_db stays "TestDb" unless -d is given.
   */
  static boolean g_verbose = false;
  static String  g_db = "TestDb";
  static String  g_file = null;
  static String  g_jdbcURL;
  static String  g_jdbcDriver;
  static String  g_user =  null;
  static String  g_passwd = null;

  private static String g_ldsKey = null;

  AgConnection m_db = null;
  
  private static void dp(String s) { System.out.println(s); }

  /**
   * Opens a new connection for env through the factory and stores it as m_db.
   */
  public void reset(dbEnv env, boolean verbose)  throws DBNotSupportedException, 
    InstantiationException, IllegalAccessException, MalformedDBEnvException, SQLException,
    JDBCDriverNotFound
    { m_db = AgConnectionFactory.create(env, verbose);  }

  public void reset(AgConnection dbConn) 
    {
      m_db = dbConn;
    }

  public void close() throws SQLException { m_db.close(); }

  public AgConnection getDBHandle() {
    return m_db;
  }

  void printPlatformHeader(PrintStream p) throws SQLException {
    DatabaseMetaData dmd = m_db.getConnection().getMetaData();    
    String productName = dmd.getDatabaseProductName();
    String productVersion = dmd.getDatabaseProductVersion();
    p.println("============================================================");
    p.println(productName);
    p.println(productVersion);
    p.println("============================================================");
    p.println("\n\n");
    prettyPrint(p, "Database Type", "java.sql.Types");
    prettyPrint(p, "=============", "==============");
  }

  void prettyPrint(PrintStream p, String s1, String s2){
    String str = new StringBuffer().append("\t").append(s1).append(g_blanks).toString();
    str = new StringBuffer().append(str.substring(0,g_maxLen)).append(s2).toString();
    p.println(str);
  }

  /**
   * Closing the PrintStream also closes the underlying file stream, so the file is released even
   * when reading the type map or the header throws.
   */
  public void getSupportedTypes(String outfile) throws IOException, SQLException {    
    FileOutputStream fout = new FileOutputStream(outfile);
    PrintStream p = new PrintStream(fout);
    try {
    Vector map = PvDBMeta.getTypeMap(m_db);
    printPlatformHeader(p);
    Enumeration e = map.elements();
    // the map holds alternating database type names and java.sql.Types codes
    while(e.hasMoreElements()){
      String dbType = (String) e.nextElement();
      // Reads entries in pairs, so the map must hold an even number of entries with a String
      // before each Integer.
      Integer sqlType = (Integer) e.nextElement();
      String sqlStr = SQLInfo.getSQLTypeString(sqlType.intValue());
      prettyPrint(p, dbType, sqlStr);
    }
    } finally {
      p.close();
    }
  }

  static void parseArgs(String [] args){
    // The first set of letters are flags and the second are switches that take a value; the
    // switches are checked in this fixed order, whatever order they appear in on the command line.
    AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?v", "doDLUPKp");
    String str;
    if (cmdline.hasSwitch('v')) { g_verbose = true; dp("-v=verbose on"); }
    if (null != (str = cmdline.getSwitchString('d'))) { g_db = str; dp(new StringBuffer().append("-d=").append(g_db).toString());}
    if (null != (str = cmdline.getSwitchString('o'))) { g_file = str; dp(new StringBuffer().append("-o=").append(g_file).toString());}
    if (null != (str = cmdline.getSwitchString('L'))) { g_jdbcURL = str; dp(new StringBuffer().append("-L=").append(g_jdbcURL).toString());}
    if (null != (str = cmdline.getSwitchString('K'))) { g_ldsKey = str; dp(new StringBuffer().append("-K=").append(g_ldsKey).toString());}
    if (null != (str = cmdline.getSwitchString('D'))) { g_jdbcDriver = str; dp(new StringBuffer().append("-D=").append(g_jdbcDriver).toString());}
    if (null != (str = cmdline.getSwitchString('U'))) { g_user = str; dp(new StringBuffer().append("-U=").append(g_user).toString());}
    if (null != (str = cmdline.getSwitchString('P'))) { g_passwd = str; dp("-P=****");}
    // The platform profiles give the JDBC driver and the connection class of the -K key.
    if (null != (str = cmdline.getSwitchString('p'))) { AgDBMSPlatformMgr.initialize(str); dp("-p=" + str);}
    // The other switches have already been applied by the time -? prints usage and exits.
    if (cmdline.hasSwitch('?')) { dp("Usage : {-v|-d <datasource>|-o <filename>}\n\t" +
				   "-v - verbose\n\t" +
				   "-d <datasource>  - data source\n\t" +
				   "-K <LDS key>\t - Logical Data Source Key\n\t" +
				   "-L <jdbc db URL> - jdbc DB Driver Specific URL\n\t" +
				   "-D <jdbc Driver> - jdbc DB Driver\n\t" +
				   "-U <user>        - user account to login\n\t" +
				   "-P <password>    - pass word for user account\n\t" +
				   "-p <db profile>  - database profiles AgMetaData file\n\t" +
				   "-o <filename>    - output file");
	System.exit(0); }
  }

  static public void main(String [] args) {
    try {
      // The registry is initialized before the default credentials are read, and parseArgs runs
      // afterwards, so -U and -P win over the defaults.
      DBRegistry.initialize();
      g_user = DBRegistry.getDefaultUser();
      g_passwd = DBRegistry.getDefaultPwd();
      parseArgs(args);
      // The JDBC driver comes from the platform unless -D names one. -K is required, since create
      // rejects a null key.
      dbEnv env = dbEnv.create(g_db, g_user, g_passwd, g_ldsKey, g_jdbcURL, null, null);
      // This swaps in the driver after create, but when -L is absent the URL has already been
      // generated from the platform's default driver.
      if (null != g_jdbcDriver)
        env.setJdbcDriver(g_jdbcDriver);
      dbTypes dbtypes = new dbTypes();
      dbtypes.reset(env, false);
      // The inner finally closes the connection even when writing fails; the outer catch reports
      // every exception, including one thrown by close.
      try {
        dbtypes.getSupportedTypes(g_file);
      } finally {
        dbtypes.close();
      }
    }
    catch(Exception x) {
      dp(new StringBuffer().append("** Exception - ").append(x.getMessage()).toString());
      x.printStackTrace();
    }
  }
}
