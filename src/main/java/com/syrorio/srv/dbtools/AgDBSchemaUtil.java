/*
 * Reads and writes the serialized schema tree kept in the DBSchema column of the AgInfo row whose
 * Name matches the configured database, and also runs as a command-line tool. main runs parseArgs
 * to fill the static g_ settings, builds one instance from them, then calls getDBSchema to parse
 * the stored bytes and write them to a file and/or putDBSchema to parse a file and store it, then
 * closes. Each public action calls connect first, which opens the connection only once and then
 * reuses it; getBinaryDBSchemaMetaData and updateSchema need that connection already open.
 * Failures in these actions are printed rather than thrown.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

// AgDBSchemaUtil provides database schema management
// capabilities for databases holding their schema in AgInfo.

class AgDBSchemaUtil {

  boolean m_verbose;
  /**
   * Shared by all instance methods; it is null until connect and again after close, which is what
   * lets connect open it only once.
   */
  Connection  m_dbConn;

  String m_dbname;
  String m_jdbcURL;
  String m_jdbcDriver;
  String m_user;
  String m_passwd;
  String m_outfile;

  /**
   * Parameter 1 is the database name; the first column of the first row is read as a binary
   * stream.
   */
  static final String s_SELECT_INFO_META = "SELECT DBSchema FROM AgInfo WHERE Name=?";

  /**
   * Parameters in order: modified timestamp, byte count of the serialized schema, the schema
   * stream, and the Name key.
   */
  private static final String s_UPDATE_DBSCHEMA =
    "UPDATE AgInfo SET " +
    "DateModified=?, SchemaSize=?, DBSchema=? " +
    "WHERE Name=?";

  static void dp(String s) {
    System.out.println(s);
  }

  AgDBSchemaUtil(String dbname,
    String jdbcURL, String jdbcDriver,
    String user, String passwd,
    String outfile, boolean verbose) {
    m_dbname = dbname;
    m_jdbcURL = jdbcURL;
    m_jdbcDriver = jdbcDriver;
    m_user = user;
    m_passwd = passwd;
    // With no output file given the name is derived from the database, e.g. dbname "sales" gives
    // "sales.sdl".
    m_outfile = (null == outfile) ? new StringBuffer().append(dbname).append(".sdl").toString() : outfile;
    m_verbose = verbose;
  }

  // Connect to source database
  public void connect() throws SQLException,ClassNotFoundException {
    if (null == m_dbConn) {
      // Loads the driver class by name so DriverManager can find it before getConnection.
      Class.forName(m_jdbcDriver);
      m_dbConn = DriverManager.getConnection(m_jdbcURL, m_user, m_passwd);

      Statement dbstmt = null;
      try {
        dbstmt = m_dbConn.createStatement();
        // Raises the session text size limit to the largest int value; if the server rejects it
        // the failure is logged and the open connection is kept.
        dbstmt.executeUpdate("set textsize 2147483647");
        dbstmt.close(); dbstmt = null;
      }
      catch (SQLException x) {
        dp("** SQLException attempting to issue : set textsize 2147483647");
        dp("   - continuing anyway....");
        if (null != dbstmt) {
          try { dbstmt.close(); } catch (SQLException ignore) { }
        }
      }
    }
  }

  // Disconnect from database
  public void close() throws SQLException {
    if (null != m_dbConn) {
      m_dbConn.close();
      // Cleared so a later connect opens a new connection.
      m_dbConn = null;
    }
  }

  // Get database schema metadata - this is a binary AgMetaData stream
  AgMetaData getBinaryDBSchemaMetaData() throws SQLException {
    ResultSet rs = null;
    // Prepared outside the try so the finally block always has a statement to close.
    PreparedStatement stmt = m_dbConn.prepareStatement(s_SELECT_INFO_META);

    try {
      stmt.setString(1, m_dbname);
      rs = stmt.executeQuery();

      // A missing row and a NULL DBSchema value both end in the same SQLException message.
      if (rs.next() == false) {
        dp(new StringBuffer().append("*** error - no schema found for : ").append(m_dbname).toString());
        throw new SQLException(new StringBuffer().append("** No Entry found for : ").append(m_dbname).toString());
      }

      InputStream in = rs.getBinaryStream(1);
      if (rs.wasNull() == true) {
        dp(new StringBuffer().append("*** no schema entry for : ").append(m_dbname).toString());
        throw new SQLException(new StringBuffer().append("** No Entry found for : ").append(m_dbname).toString());
      }

      // The column stream is wrapped in an AgByteBuffer and read back through a
      // ByteBufferInputStream for the parser.
      AgByteBuffer bytebuf = new AgByteBuffer(in);
      ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);

      AgMetaData schema = MetaDataParser.fromStreamNE(bin);

      // at this point, we have an AgMetaData for
      // the schema, so return it.
      return (schema);
    }
    catch (Exception x) {
      dp(new StringBuffer().append("**** IO Exception : ").append(x).toString());
      x.printStackTrace();
      throw new SQLException(x.toString());
    }

    finally {
      // Closing the statement also closes its result set under JDBC rules.
      stmt.close();
    }
  }

  // Utility to create a timestamp from provided date
  public static Timestamp getTimeStamp(Date date) {
    // A null date means the current time.
    Date dt = (null == date) ? new Date() : date;

    // Copies the fields down to seconds with nanos 0, so milliseconds are dropped, e.g.
    // 10:15:30.750 becomes 10:15:30.000; year and month stay in Date's offset form, which this
    // constructor also takes.
    Timestamp ts = new Timestamp(dt.getYear(),
                                 dt.getMonth(),
                                 dt.getDate(),
                                 dt.getHours(),
                                 dt.getMinutes(),
                                 dt.getSeconds(),
                                 0);
    return (ts);
  }

  // Update database schema information
  private boolean updateSchema(AgMetaData schema) throws SQLException,IOException {
    // The same flag value is used when getDBSchema writes the file, while cleanDBSchema writes
    // with 0.
    int flag = 65536;
    int status = 0;

    PreparedStatement dbstmt =  m_dbConn.prepareStatement(s_UPDATE_DBSCHEMA);

    try {
      Timestamp dateModified = AgDBSchemaUtil.getTimeStamp(null);
      dbstmt.setTimestamp(1, dateModified);	                 // DateModified
      ByteBufferInputStream bin = MetaDataStreamer.toByteBufferInputStream(schema, null, flag);
      // Taken once so that SchemaSize and the length given to setBinaryStream agree.
      int size = bin.size();
      dbstmt.setInt(2, size);                                // SchemaSize
      dbstmt.setBinaryStream(3, bin, size); 	             // DBSchema
      dbstmt.setString(4, m_dbname);                         // Name

      status = dbstmt.executeUpdate();
    }
    finally {
      dbstmt.close();
    }

    // True only when exactly one row changed; zero means no AgInfo row has this name, and no row
    // is inserted.
    return (1 == status);
  }

  // get database schema from the database
  public void getDBSchema() {
    try {
      connect();
      AgMetaData schema = getBinaryDBSchemaMetaData();
      MetaDataStreamer.toFile(schema, m_outfile, null, 65536);
    }

    catch (Exception x) {
      dp(new StringBuffer().append("** Get database schema failed : ").append(x).toString());
      x.printStackTrace();
    }
  }

  // this will be called if we need to remove
  // a property from every node in the tree!
  private void removePropFromTree(AgMetaData meta, String prop) {
    // Deletes the property on this node, then recurses through the first-child and next-sibling
    // links, so every node below is reached depth-first.
    meta.deleteProperty(prop);

    for (AgMetaData child = meta.getFirstChild(); null != child; child = child.getNextMetaData()) {
      removePropFromTree(child, prop);
    }
  }

  // Try to "clean" the database schema
  // This method currently is "stubbed" for
  // removal of "special" properties!
  public void cleanDBSchema(boolean analyze) {
    try {
      connect();
      AgMetaData schema = getBinaryDBSchemaMetaData();

      // remove some special properties
      removePropFromTree(schema, "State");

      if (analyze) {
        MetaDataStreamer.toFile(schema, m_outfile, null, 0);
      }
    }

    catch (Exception x) {
      dp(new StringBuffer().append("** Get database schema failed : ").append(x).toString());
      x.printStackTrace();
    }
  }

  // get metadata from file and put it in database
  public void putDBSchema(String fname) {
    try {
      connect();
      // The file is parsed before anything is updated; a missing file and any other failure are
      // both reported without a stack trace.
      AgMetaData schema = MetaDataParser.fromFileNE(fname);

      if (!updateSchema(schema)) {
        dp("** Put database schema failed");
      }
    }

    catch (FileNotFoundException x) {
      dp(new StringBuffer().append("** Put database schema failed : ").append(x).toString());
    }

    catch (Exception x) {
      dp(new StringBuffer().append("** Put database schema failed : ").append(x).toString());
    }
  }

  // ============== for static main ====================

  static void vdp(String s) {
    // Depends on the static g_verbose set by parseArgs, not on the instance field m_verbose.
    if ( g_verbose)  {
      System.out.println(s);
    }
  }

  private static boolean g_verbose = false;
  private static boolean g_saveSchema = false;
  private static boolean g_getSchema = false;

  private static String g_dbname;
  private static String g_outfile;
  private static String g_infile;

  // default user account
  private static String g_user = "dba";
  private static String g_passwd = "sql";

  private static String g_jdbcURL;    // jdbc:odbc, jdbc:V12... etc.
  private static String g_jdbcDriver; // jdbc driver based on the above

  static void usage() {
    dp("");
    dp("======================================================");
    dp("Usage :");
    dp("\t-v               - verbose");
    dp("\t-d <datasource>  - use this database as source");
    dp("\t-g < file name>   - get meta schema and save to file");
    dp("\t-s < file name>   - save meta schema (from file) to db");
    dp("\t-D <jdbc Driver> - jdbc DB Driver");
    dp("\t-L <jdbc db URL> - jdbc DB Driver Specific URL");
    dp("\t-U <user>        - user account to login");
    dp("\t-P <password>    - pass word for user account");
    dp("======================================================");
  }

  static void parseArgs(String args[]) {
    int len = args.length;
    // Each option that takes a value advances i to consume the next argument; unknown arguments
    // are skipped, and a repeated option overwrites its earlier value.
    for (int i=0; i<len; i++) {
      if (args[i].equals("-v")) {
        g_verbose = true;
        dp("-v=verbose on");
      }

      else if (args[i].equals("-?")) {
        usage();
        System.exit(0);
      }

      else if (args[i].equals("-d")) {
        i++;
        g_dbname = args[i];
        dp(new StringBuffer().append("-d=").append(g_dbname).toString());
      }

      else if (args[i].equals("-g")) {
        g_getSchema = true;
        i++;
        g_outfile =  args[i];
        dp("-g=get database schema");
      }

      else if (args[i].equals("-s")) {
        g_saveSchema = true;
        i++;
        g_infile=  args[i];
        dp("-s=save database schema");
      }

      else if (args[i].equals("-L")) {
        i++;
        g_jdbcURL = args[i];
        dp(new StringBuffer().append("-L=").append(g_jdbcURL).toString());
      }

      else if (args[i].equals("-D")) {
        i++;
        g_jdbcDriver = args[i];
        dp(new StringBuffer().append("-D=").append(g_jdbcDriver).toString());
      }

      else if (args[i].equals("-U")) {
        i++;
        g_user = args[i];
        dp(new StringBuffer().append("-U=").append(g_user).toString());
      }

      else if (args[i].equals("-P")) {
        i++;
        g_passwd = args[i];
        // The password value is masked in the echo.
        dp("-P=******");
      }
    }

    // make sure necessary args are present
    if (null == g_dbname) {
      dp("** Must Specify Database!");
      usage();
      System.exit(1);
    }

    // fill in any missing defaults...
    if (null == g_jdbcURL) {
      vdp("-- No JDBC URL specified, assuming JDBC Bridge URL format.");
      g_jdbcURL = new StringBuffer().append("jdbc:odbc:").append(g_dbname).toString();
    }

    if (null == g_jdbcDriver) {
      g_jdbcDriver = "com.ms.jdbc.odbc.JdbcOdbcDriver";
      vdp(new StringBuffer().append("-- No JDBC Driver specified, assuming Bridge : ").append(g_jdbcDriver).toString());
    }

    dp("\n");
  }

  public static void main(String args[]) {
    try {
      parseArgs(args);

      AgDBSchemaUtil dbSchema = new AgDBSchemaUtil(g_dbname,  // database
                                         g_jdbcURL,           // jdbc url
                                         g_jdbcDriver,        // jdbc driver
                                         g_user, g_passwd,    // user account
                                         g_outfile,           // output file
                                         g_verbose);          // sets verbose on/off

      // With both -g and -s the get runs first, so the file is written before the database is
      // updated, and both use the one connection.
      if (g_getSchema) {
        dbSchema.getDBSchema();
      }

      if (g_saveSchema) {
        dbSchema.putDBSchema(g_infile);
      }

      // Does nothing if neither action opened a connection.
      dbSchema.close(); // disconnect...
    }
    catch (Exception x) {
      dp(new StringBuffer().append("** Exception - ").append(x.getClass().getName()).append(" : ").append(x.getMessage()).toString());
      x.printStackTrace();
    }
  }
}
