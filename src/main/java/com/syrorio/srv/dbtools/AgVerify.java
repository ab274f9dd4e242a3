/*
 * Command-line tool that lists the databases recorded in a master catalog's AgInfo table. main
 * loads registry defaults for user and password, then parseArgs fills the static g_ fields and
 * exits with a numbered code when a required value is missing. main then builds a dbEnv from those
 * fields, points the output at a file if -f was given, and runs reset, verifyMasterCatalog,
 * dumpMasterEnvironment and close in that order. dumpMasterEnvironment prints a header and then
 * one dump per row that getDBInfo turns into a PvDB.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.dbutil.dbEnv;

import java.io.File;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

class AgVerify extends AgDBBase
{
  private static final String s_hdr1 =
      "+++++++++++++++++++++++++++++++++++++++++++++++++++++++";
  /**
   * Destination for the listing. main replaces it with a file stream when -f is given and closes
   * it at the end only if it is no longer System.out.
   */
  private PrintStream m_pout = System.out;
  
  /**
   * The column order here fixes the positional indexes 1 to 9 read in getDBInfo, so reordering the
   * SELECT means changing those reads too.
   */
  private static final String s_QUERY_DBINFO =
      "SELECT Name, Description, JdbcURL, JdbcURLAttributes, "
      + "JdbcDriver, DBDriver, DateCreated, DateModified, DefaultObject "
      + "FROM AgInfo";


  // command line switches
  private static boolean g_verbose = false;
  private static boolean g_saveSchema = false;
 
  // command line arguments
  private static String g_db = null;
  private static String g_file = null;
  private static String g_user = null;
  /**
   * main seeds this and g_user with the registry defaults before parsing, so -U and -P only
   * override them. parseArgs echoes the password masked.
   */
  private static String g_passwd = null;
  private static String g_jdbcURL = null;
  private static String g_ldsKey = null;
  private static String g_profiles = null;
  
  /**
   * Returns one PvDB per AgInfo row, in result-set order; an empty table gives an empty Vector. An
   * SQLException still propagates after the statement and result set are closed.
   */
  private Vector getDBInfo() throws SQLException
  {
    Statement dbStmt = null;
    ResultSet rs = null;
    Vector v = new Vector();

    try
    {
      dbStmt = m_db.createStatement();
      rs = dbStmt.executeQuery(s_QUERY_DBINFO);

      while (rs.next())
      {
        String name = rs.getString(1);
        String desc = rs.getString(2);
        String jdbcURL = rs.getString(3);
        String jdbcURLAttr = rs.getString(4);
        String jdbcDriver = rs.getString(5);
        String dbDriver = rs.getString(6);
        Timestamp dateCreated = rs.getTimestamp(7);
        Timestamp lastModified = rs.getTimestamp(8);
        // JDBC getInt returns 0 for SQL NULL, so a row with no DefaultObject yields Integer 0.
        Integer rootResrcSID = new Integer(rs.getInt(9));

        PvDB dbInfo = new PvDB(name, desc, jdbcURL, jdbcURLAttr,
            jdbcDriver, dbDriver, dateCreated, lastModified, rootResrcSID);
        v.addElement(dbInfo);
      }
    } finally
    {
      // The result set is closed before its statement, and both are closed even when the query or
      // a row read throws.
      if (rs != null)
        rs.close();
      if (dbStmt != null)
        dbStmt.close();
    }

    return v;
  }

  private PvODBC getODBCInfo(String datasrc)
  {
    return null; 
  }
  
  public void init()
  {
  }

  public void dumpMasterEnvironment()
  {
    Vector dbs;
    int count;

    try
    {
      // Any failure while reading the catalog is reported through printX, and the method returns
      // before printing any header.
      dbs = getDBInfo();
      count = dbs.size();
    } catch (Exception x)
    {
      printX("AgVerify.dumpMasterEnvironment", x);
      return;
    }

    // With zero rows, a single line is printed instead of the framed header and dumps.
    if (count > 0)
    {
      m_pout.println(s_hdr1);
      m_pout.println("+ " + count + " Databases cataloged by " + m_db.getDBEnv().getDBName());
      m_pout.println(s_hdr1);
      Enumeration e = dbs.elements();
      while (e.hasMoreElements())
      {
        PvDB db = (PvDB) e.nextElement();
        db.dump(m_pout);
      }
      m_pout.println(s_hdr1);
    } else
    {
      m_pout.println("No Databases cataloged by the Silver Master db");
    }
  }
  
  public void verifyMasterCatalog()
  {    
  }
  
  static void usage()
  {
    dp("");
    dp("======================================================");
    dp("Usage :");
    dp("\t-v                   - verbose");
    dp("\t-d <master catalog>  - Silvermaster data source");
    dp("\t-D <lds Key>         - Logical Data Source Key - used to look up JDBC Driver");
    dp("\t-L <jdbc db URL>     - jdbc DB Driver Specific URL");
    dp("\t-f < file name>       - save output to this file");
    dp("\t-U <user>            - user account to login");
    dp("\t-P <password>        - pass word for user account");
    dp("\t-p <dbplatform file> - platform profiles file");
    dp("======================================================");
  }

  static void parseArgs(  String [] args )
  {
    // ? and v are only tested as flags; d, f, p, D, L, U and P are read as strings.
    AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?v", "dfpDLUP");
    if( cmdline.hasSwitch('?') )
	{
	  usage();
	  System.exit(0);
	}
    if (cmdline.hasSwitch('v'))
    {
    	g_verbose = true;
    	dp("-v=verbose on");
    }
    String value;

    if (null != (value = cmdline.getSwitchString('d')))
    {
    	g_db = value;
    	dp("-d=" + g_db);
    }
    if (null != (value = cmdline.getSwitchString('f')))
    {
    	g_file = value;
    	dp("-f=" + g_file);
    }
    if (null != (value = cmdline.getSwitchString('U')))
    {
    	g_user = value;
    	dp("-U=" + g_user);
    }
    if (null != (value = cmdline.getSwitchString('P')))
    {
    	g_passwd = value;
    	dp("-P=********");
    }
    if (null != (value = cmdline.getSwitchString('L')))
    {
    	g_jdbcURL = value;
    	dp("-L=" + g_jdbcURL);
    }
    if (null != (value = cmdline.getSwitchString('D')))
    {
    	g_ldsKey = value;
    	dp("-D=" + g_ldsKey);
    }
    
    if (null != (value = cmdline.getSwitchString('p')))
    {
    	g_profiles = value;
    	dp("-p=" + g_profiles);
    }

    // Checks run in a fixed order with distinct exit codes: 101 for no -d, 103 for no -p, 104 for
    // a missing profile file and 105 for no -D. A missing -D is therefore reported only after the
    // platform profiles are loaded.
    if (null == g_db)
    {
      dp("** Must Specify Database!");
      usage();
      System.exit(101);
    }
    if (g_saveSchema && null == g_file)
    {
      dp("** Must Specify File For Saving!");
      usage();
      System.exit(102);
    }

    if (null == g_profiles)
    {
      dp("** Must specify Database Profiles file");
      usage();
      System.exit(103);
    }

    File file = new File(g_profiles);
    if (!file.exists())
    {
      dp("** Could not find database platform profile file : " + g_profiles);
      System.exit(104);
    }

    // The platform manager is initialized here, before main calls dbEnv.create.
    AgDBMSPlatformMgr.initialize(g_profiles);

    if (null == g_ldsKey)
    {
    	dp("** Must specify Logical Data Source Key - used to look up JDBC driver\n");
    	usage();
    	System.exit(105);
    }
    dp("");
  }

  public static void main(String[] args)
  {
    try
    {
      DBRegistry.initialize();

      g_user = DBRegistry.getDefaultUser();
      g_passwd = DBRegistry.getDefaultPwd();

      parseArgs(args);
      // No DB driver and no URL attributes are passed; these are the two positions FTDBTRMain
      // fills from properties.
      dbEnv env = dbEnv.create(g_db, g_user, g_passwd, g_ldsKey, g_jdbcURL, null, null);

      AgVerify verify = new AgVerify();
      // -f sends the listing to that file instead of the console.
      if (null != g_file)
        verify.m_pout = new PrintStream(new java.io.FileOutputStream(g_file), true);
      try
      {
        verify.reset(env, g_verbose);
        verify.verifyMasterCatalog();
        verify.dumpMasterEnvironment();
        verify.close();
      } finally
      {
        // Runs even when reset or the dump throws. It closes only a file stream and leaves
        // System.out open.
        if (verify.m_pout != System.out)
          verify.m_pout.close();
      }
    } catch (Exception x)
    {
      // A failure at any step, including opening the -f file, is printed with its stack trace, and
      // main then returns normally.
      dp("** Exception - " + x.getClass().getName() + " : " + x.getMessage());
      x.printStackTrace();
    }
  }
}
