/*
 * Command-line tool that copies relationship metadata into a destination database's stored schema,
 * or overwrites that schema from a file. main calls parseArgs, which fills the two dbenv
 * connection settings and the mode flags and exits on bad input. Unless -nb was given,
 * saveDBSchemaToFile then writes the current destination schema to disk. After that, either
 * forceUpdateDBSchema loads a whole schema file, or copySoftRelations reads relationships from a
 * file or a source database. In the second case mergeDBSchema strips the input to RELATIONSHIP and
 * RELSLAYOUT entries, merges it into the destination schema and writes it back through
 * updateDBSchema. Each dbenv holds its own Connection, which close releases.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.File;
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

class AgCopySoftRel {
  static void dp(String s) {
    System.out.println(s);
  }
  /**
   * Cleared by -nb; when true, main backs up the destination schema before any change is made.
   */
  boolean m_backupSchema = true;
  /**
   * Set by -f; makes main replace the schema wholesale instead of merging relationships.
   */
  boolean m_forceUpdateSchema = false;
  /**
   * Set by both -r and -f; when non-null, copySoftRelations reads from this file instead of the
   * source database.
   */
  String m_fromFile;
  dbenv m_sourceDBEnv = new dbenv();
  dbenv m_destDBEnv = new dbenv();
  private final static String kUpdateDBSchema = 
    "UPDATE AgInfo SET DateModified=?, SchemaSize=?, DBSchema=? WHERE Name=?";
  final static String kSelectDBSchema =
    "SELECT DBSchema FROM AgInfo WHERE Name=?";  
  /**
   * Each env is nulled after closing, so a second call, such as the one in main's catch block,
   * does nothing.
   */
  public void close()
    throws SQLException {
    
    if (null != m_sourceDBEnv) {
      m_sourceDBEnv.close();
      m_sourceDBEnv = null;
    }
    if (null != m_destDBEnv) {
      m_destDBEnv.close();
      m_destDBEnv = null;
    }
  }
  /**
   * Builds a Timestamp from the year, month, day, hour, minute and second of the given date, or of
   * the current time when date is null, with nanos 0, so any milliseconds are dropped.
   */
  public static Timestamp getTimeStamp(Date date) {
    Date dt = (null == date) ? new Date() : date;
    Timestamp ts = new Timestamp(dt.getYear(),
                                 dt.getMonth(),
                                 dt.getDate(),
                                 dt.getHours(),
                                 dt.getMinutes(),
                                 dt.getSeconds(),
                                 0);
    return ts;    
  }
  /**
   * Writes the schema into the AgInfo row named by the destination dbname and returns true only
   * when exactly one row was updated. The destination connection must already be open.
   */
  private boolean updateDBSchema(AgMetaData schema)
    throws SQLException, IOException {
    int flag = 65536;
    int status = 0;
    PreparedStatement dbstmt =
      m_destDBEnv.m_dbConn.prepareStatement(kUpdateDBSchema);
    try {
      // first bind the date and time stamp
      Timestamp dateModified = getTimeStamp(null);
      dbstmt.setTimestamp(1, dateModified);
      // now bind the binary schema stream. 
      // first convert schema to stream
      ByteBufferInputStream bin = 
        MetaDataStreamer.toByteBufferInputStream(schema,
                                                 null,
                                                 flag);
      // The byte size is needed twice: once for the SchemaSize column and once as the stream
      // length JDBC reads for the DBSchema column.
      int size = bin.size();
      dbstmt.setInt(2, size);
      dbstmt.setBinaryStream(3,
                             bin,
                             size);
      // now set the name
      dbstmt.setString(4, m_destDBEnv.m_dbname);
      // Zero rows are updated when no AgInfo row has this name; that gives false rather than an
      // exception.
      status = dbstmt.executeUpdate();
    }
    finally {
      dbstmt.close();
    }
    // The statement is closed in finally even when binding or executing throws.
    return (1 == status);
  }
  // fetch the schema from the given db and parse it into an AgMD
  public AgMetaData getDBSchema(dbenv env)
    throws
    SQLException,
    MalformedMetaDataException,
    IOException,
    AgoException {
    // Reads the DBSchema column of the AgInfo row whose Name is env.m_dbname. A missing row and a
    // NULL column both raise SQLException after a console message.
    InputStream in = null;
    ResultSet rs = null;
    // read the metadata from db
    PreparedStatement stmt =
      env.m_dbConn.prepareStatement(kSelectDBSchema);
    try {
      stmt.setString(1, env.m_dbname);
      rs = stmt.executeQuery();
      if (rs.next()) {
        in = rs.getBinaryStream(1);
        // possible that null entry
        if (rs.wasNull()) {
          dp("*** no schema entry for : " + env.m_dbname);
          throw new SQLException("** No Entry found for : " + env.m_dbname);
        }
      }
      else { // no entry for name
        dp("*** error - no schema found for : " + env.m_dbname);
        throw new SQLException("** No Entry found for : " + env.m_dbname);
      }
      // Parsing happens inside the try because the binary stream belongs to the open result set,
      // which the finally block closes.
      AgMetaData schema = MetaDataParser.fromStream(in);
      return schema;
    }
    finally {
      if (null != rs) {
        rs.close();
      }
      stmt.close();
    }    
  }
  /**
   * Opens the destination connection and replaces its stored schema with the parsed file, with no
   * merge and no filtering of entries.
   */
  public void forceUpdateDBSchema()
    throws
    MalformedMetaDataException,
    AgoException,
    IOException,
    ClassNotFoundException,
    SQLException {
    // connect to 'to' db
    m_destDBEnv.connect();
    AgMetaData schema = MetaDataParser.fromFile(m_fromFile);
    updateDBSchema(schema);
  }
  /**
   * Backs up the destination schema to the working directory as schema-<dbname>-<epoch
   * millis>.sdl, for example schema-sales-1700000000000.sdl. Any failure is printed and swallowed,
   * so main goes on with the update even when the backup fails.
   */
  public void saveDBSchemaToFile() {
    try {
      // Opens the destination connection here; the later calls to connect reuse it because connect
      // only opens one when none exists.
      m_destDBEnv.connect();
      AgMetaData schema = getDBSchema(m_destDBEnv);
      Date dt = new Date();
      long time = dt.getTime();
      String outfile = "schema-" + m_destDBEnv.m_dbname + "-" +
        Long.toString(time) + ".sdl";
      MetaDataStreamer.toFile(schema,
                              outfile,
                              null,
                              65536);
      dp("++ backed up destination schema to file : " + outfile);
    }
    catch (Exception x) {
      dp("** backing up destination database schema failed : " + x);
      x.printStackTrace();
    }
  } 
  /**
   * The source metadata is trimmed before the merge, so only relationship entries reach the
   * destination schema. The merged destSchema is then written back over the destination row.
   */
  public void mergeDBSchema(AgMetaData sourceRels)
    throws
    MalformedMetaDataException,
    AgoException,
    IOException,
    ClassNotFoundException,
    SQLException {
    // first cleanup the source metadata
    cleanupMeta(sourceRels);
    // connect to 'to' db and fetch its schema
    m_destDBEnv.connect();
    AgMetaData destSchema = getDBSchema(m_destDBEnv);
    // now merge the source relationships
    // into the 'to' db schema
    AgMetaData.mergeMeta(sourceRels, destSchema);
    updateDBSchema(destSchema);    
  }
  
  // purge any thing other than RELATIONSHIP or RELSLAYOUT
  public void cleanupMeta(AgMetaData meta) {
    // The next sibling is read before victim.remove(), so the walk can go on whatever removal does
    // to victim's links.
    AgMetaData m = meta.getFirstChild();
    while (null != m) {
      AgMetaData victim = m;
      m = m.getNextMetaData();
      String type = victim.getType();
      // The type match ignores case, so relationship or Relslayout entries are kept as well.
      if (
        ! "RELSLAYOUT".equalsIgnoreCase(type)
        &&
        ! "RELATIONSHIP".equalsIgnoreCase(type)
        ) {
        victim.remove();
      }
    }
  }
  
  /**
   * Used for -r; the whole file is parsed, and mergeDBSchema filters it down to relationship
   * entries.
   */
  public void copyFromFile()
    throws
    MalformedMetaDataException,
    AgoException,
    IOException,
    ClassNotFoundException,
    SQLException {
    // first read the meta data for the relationships
    AgMetaData rels = MetaDataParser.fromFile(m_fromFile);
    // merge into the dest db schema
    mergeDBSchema(rels);
  }
  /**
   * Uses the source database's full stored schema as input; mergeDBSchema filters it down to
   * relationship entries.
   */
  public void copyFromDB()
    throws
    MalformedMetaDataException,
    AgoException,
    IOException,
    ClassNotFoundException,
    SQLException {
    m_sourceDBEnv.connect();
    AgMetaData sourceSchema = getDBSchema(m_sourceDBEnv);
    // merge into the dest db schema
    mergeDBSchema(sourceSchema);
  }

  /**
   * Runs for both -r and the source-database mode. Exceptions are printed here and not rethrown,
   * so main still reaches close and exits normally.
   */
  public void copySoftRelations() {
    try {
      if (null != m_fromFile) {
        copyFromFile();
      }
      else {
        copyFromDB();
      }
    }
    catch(Exception x) {
      dp("** Exception - " + x.getClass().getName() + " : " + x.getMessage());
      x.printStackTrace();
    }
  }
  
  static void usage() {
    dp("");
    dp("====================================================================");
    dp("USAGE :");
    dp("");
    dp("  This utility allows you to do one of three things:");
    dp("    1. copy relationship meta data from file to destination db");
    dp("    2. copy relationship meta data from source db to destination db");
    dp("    3. update the db schema from file to a destination db");
    dp("");
    dp("  This is a bare bones utility and does not attempt to do anything");
    dp("  sophisticated. Here are the limitations:");
    dp("    1. the merge of the relationship meta data does not check and");
    dp("       correct for inconsistencies. If a table in the source");
    dp("       relationships does not exists in the destination database,");
    dp("       too bad.");
    dp("    2. if you FORCE update a schema into a database using option #3");
    dp("       and the schema does not match, too bad.");
    dp("    3. if you do something stupid and screw up the database, too bad.");
    dp("");
    dp("  That said, the utility will always back up the destination db");
    dp("  schema to disk, in the directory you run the utility. The file");
    dp("  name has the following format:");
    dp("");
    dp("       schema-<destination dbname>-<date in millisecs>.sdl");
    dp("");
    dp("  This allows you to recover if you mess something up by using");
    dp("  option #3 to reload the backed up schema. You can disable the");
    dp("  automatic schema backup option using -nb.");
    dp("");
    dp("");
    dp("GENERAL OPTIONS:");
    dp("");
    dp("  -nb : do not backup destination schema to disk (automatically done otherwise)");
    dp("");
    dp("SPECIFIC OPTIONS:");
    dp("");
    dp("  #1. merge relationships from source file to dest db:");
    dp("    -r <meta data file> -d <datasource> -D <JDBC driver>");
    dp("       -L <JDBC URL> -U <user> -P <password>");
    dp("");
    dp("");
    dp("  #2. merge relationships from source db to dest db:");
    dp("    -sd <source datasource> -sD <source JDBC driver>");
    dp("       -sL <source JDBC URL> -sU <source user> -sP <source password>");
    dp("       -dd <dest datasource> -dD <dest JDBC driver>");
    dp("       -dL <dest JDBC URL> -dU <dest user> -dP <dest password>");
    dp("");
    dp("  #3. update source schema from file to dest db:");
    dp("    -f <meta data file> -d <datasource> -D <JDBC driver>");
    dp("       -L <JDBC URL> -U <user> -P <password>");
    dp("");
    dp("====================================================================");
  }
  
  /**
   * Scans the arguments left to right. Each value-taking flag consumes the next argument through
   * ++i. -d and -dd set the same destination field, as do -D/-dD and the rest of those pairs, so
   * the later flag wins. Passwords are echoed masked.
   */
  void parseArgs(String args[]) {
    
    int len = args.length;
    for (int i = 0; i < len; ++i) {
      // -? prints usage and exits with status 0 at once, ignoring anything after it.
      if (args[i].equals("-?")) {
        usage();
        System.exit(0);
      }
      else if (args[i].equals("-nb")) {
        m_backupSchema = false;
        dp("-nb=do not backup destination schema to file");
      }
      else if (args[i].equals("-r")) {
        m_fromFile = args[++i];
        dp("-r=get relationships from file");
      }
      else if (args[i].equals("-f")) {
        m_fromFile = args[++i];
        m_forceUpdateSchema = true;
        dp("-f=get schema from file");
      }
      else if (args[i].equals("-d")) {
        m_destDBEnv.m_dbname = args[++i];
        dp("-d=" + m_destDBEnv.m_dbname);
      }
      else if (args[i].equals("-D")) {
        m_destDBEnv.m_jdbcDriver = args[++i];
        dp("-D=" + m_destDBEnv.m_jdbcDriver);
      }
      else if (args[i].equals("-L")) {
        m_destDBEnv.m_jdbcURL = args[++i];
        dp("-L=" + m_destDBEnv.m_jdbcURL);
      }
      else if (args[i].equals("-U")) {
        m_destDBEnv.m_user = args[++i];
        dp("-U=" + m_destDBEnv.m_user);
      }
      else if (args[i].equals("-P")) {
        m_destDBEnv.m_passwd = args[++i];
        dp("-P=******");
      }
      else if (args[i].equals("-sd")) {
        m_sourceDBEnv.m_dbname = args[++i];
        dp("-sd=" + m_sourceDBEnv.m_dbname);
      }
      else if (args[i].equals("-sD")) {
        m_sourceDBEnv.m_jdbcDriver = args[++i];
        dp("-sD=" + m_sourceDBEnv.m_jdbcDriver);
      }
      else if (args[i].equals("-sL")) {
        m_sourceDBEnv.m_jdbcURL = args[++i];
        dp("-sL=" + m_sourceDBEnv.m_jdbcURL);
      }
      else if (args[i].equals("-sU")) {
        m_sourceDBEnv.m_user = args[++i];
        dp("-sU=" + m_sourceDBEnv.m_user);
      }
      else if (args[i].equals("-sP")) {
        m_sourceDBEnv.m_passwd = args[++i];
        dp("-sP=******");
      }
      else if (args[i].equals("-dd")) {
        m_destDBEnv.m_dbname = args[++i];
        dp("-dd=" + m_destDBEnv.m_dbname);
      }
      else if (args[i].equals("-dD")) {
        m_destDBEnv.m_jdbcDriver = args[++i];
        dp("-dD=" + m_destDBEnv.m_jdbcDriver);
      }
      else if (args[i].equals("-dL")) {
        m_destDBEnv.m_jdbcURL = args[++i];
        dp("-dL=" + m_destDBEnv.m_jdbcURL);
      }
      else if (args[i].equals("-dU")) {
        m_destDBEnv.m_user = args[++i];
        dp("-dU=" + m_destDBEnv.m_user);
      }
      else if (args[i].equals("-dP")) {
        m_destDBEnv.m_passwd = args[++i];
        dp("-dP=******");
      }
    }
    // The file modes check that the file exists and that the destination settings are complete,
    // exiting with 101 or 102. Otherwise both source and destination must be complete, exiting
    // with 201 or 202.
    if (null != m_fromFile) {
      // check to make sure all the env params are set
      File file = new File(m_fromFile);
      if (!file.exists()) {
        dp("** File does not exists : " + m_fromFile);
        System.exit(101);
      }
      if (!m_destDBEnv.isEnvSet()) {
        dp("** Cannot continue until destination db environment is set");
        System.exit(102);
      }
    }
    else {
      if (!m_sourceDBEnv.isEnvSet()) {
        dp("** Cannot continue until source db environment is set");
        System.exit(201);
      }
      if (!m_destDBEnv.isEnvSet()) {
        dp("** Cannot continue until destination db environment is set");
        System.exit(202);
      }
    }    
    dp("\n");
  }

  /**
   * Backup runs before any write, so the saved file holds the schema as it was before this run.
   */
  public static void main(String[] args) {
    AgCopySoftRel copier = new AgCopySoftRel();
    try {      
      // parse args does error checking
      copier.parseArgs(args);
      if (copier.m_backupSchema) {
        copier.saveDBSchemaToFile();
      }
      if (copier.m_forceUpdateSchema) {
        copier.forceUpdateDBSchema();
      }
      else {
        copier.copySoftRelations();
      }
      copier.close();
    }
    catch (Exception x) {
      dp("** Exception - " + x.getClass().getName() + " : " + x.getMessage());
      x.printStackTrace();
      try {
        copier.close();
      }
      catch (SQLException e) {
      }
      System.exit(1);
    }
  }
  /**
   * Inner class holding one database's connection settings and its lazily opened Connection; the
   * outer class keeps one for the source and one for the destination.
   */
  class dbenv {
    private Connection m_dbConn;
    public String m_dbname;
    public String m_jdbcDriver;
    public String m_jdbcURL;
    public String m_user;
    public String m_passwd;
    /**
     * Checks every field rather than stopping at the first null, so one run reports all the
     * missing settings.
     */
    boolean isEnvSet() {
      boolean aok = true;
      if (null == m_dbname) {
        System.out.println("** datasource name is not set");
        aok = false;
      }
      if (null == m_jdbcDriver) {
        System.out.println("** JDBC driver is not set");
        aok = false;
      }
      if (null == m_jdbcURL) {
        System.out.println("** JDBC URL is not set");
        aok = false;
      }
      if (null == m_user) {
        System.out.println("** db user is not set");
        aok = false;
      }
      if (null == m_passwd) {
        System.out.println("** db password is not set");
        aok = false;
      }
      return aok;      
    }
    /**
     * Opens the connection only once: loads the driver class by name, then connects with the URL,
     * user and password.
     */
    public void connect()
      throws SQLException, ClassNotFoundException {
      if (null == m_dbConn) {      
        Class.forName(m_jdbcDriver);
        m_dbConn = DriverManager.getConnection(m_jdbcURL, 
                                               m_user, 
                                               m_passwd);
        // following allows large blobs to be retrieved
        Statement dbstmt = null;
        try {
          dbstmt = m_dbConn.createStatement();
          // 2147483647 is Integer.MAX_VALUE. A failure here is logged and the connection is still
          // kept.
          dbstmt.executeUpdate("set textsize 2147483647");
          dbstmt.close();
          // Nulling after the close tells the finally block that the statement is already closed.
          dbstmt = null;
        }
        catch (SQLException x) {
          dp("** SQLException attempting to issue : set textsize 2147483647");
          dp("   - continuing anyway....");
        }
        finally {
          if (null != dbstmt) {
            try {
              dbstmt.close();
            }
            catch (SQLException x) {
            }
          }
        }
      }
    }
    public void close()
      throws SQLException {
      if (null != m_dbConn) {
        m_dbConn.close();
        m_dbConn = null;
      }
    }
  }
}
