/*
 * Runs the webbase layer against a live MariaDB server reached through the test.db.* system
 * properties. Before all tests it points the registry at a temporary root and recreates a database
 * named after the process id. It then builds the system tables from the master schema, writes the
 * AgInfo row and opens the webmaster that every test shares. After all tests the webmaster is shut
 * down and the database dropped, so all tests share one database and its rows. Every connection
 * taken from the webmaster is given back in a finally block, and inUse compares the pool's
 * counters to catch streams and downloads that keep one.
 */
package com.syrorio.srv.ambry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.rtsutil.AgLogHelper;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.rts.rtsutil.ServerCertificateInfo;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.AgentHelper;
import com.syrorio.srv.dbutil.CertificateHelper;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The system database's tables made from the shipped schema on MariaDB, opened through the
 * webbase manager.
 */
class AmbryWebbaseTest {

  /**
   * These defaults apply when no system property is given, and the trailing "/" lets a database
   * name be appended.
   */
  static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
  static final String USER = System.getProperty("test.db.user", "syrotest");
  static final String PASSWORD = System.getProperty("test.db.password", "syrotest");
  static final String DB = "ambry_webbase_" + ProcessHandle.current().pid(); // runs of other checkouts may overlap

  @TempDir static Path root;
  static AmbryWebbase webmaster;

  /**
   * Each call opens a new server-level connection and closes it when done; it is used for DDL
   * outside any webbase.
   */
  static void sql(String statement) throws Exception {
    try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
      c.createStatement().execute(statement);
    }
  }

  @BeforeAll
  static void createSystemDatabase() throws Exception {
    // The root is set before initialize, so the registry the webbase writes to during setup lives
    // in the temporary directory.
    System.setProperty(AGC.ROOT_PROPERTY, root.toString());
    DBRegistry.initialize();
    // Dropping first clears anything left by an aborted run that had the same process id.
    sql("DROP DATABASE IF EXISTS " + DB);
    sql("CREATE DATABASE " + DB);
    // The platform definitions are loaded before any dbEnv or connection names the "MySQL"
    // platform.
    AgDBMSPlatformMgr.initialize("src/main/resources/dbplatforms.meta");
    // The arguments are the database name, user, password, platform name, and a JDBC URL that
    // points at the new database itself.
    dbEnv env = dbEnv.create(DB, USER, PASSWORD, "MySQL", URL + DB, null, null);
    AgMetaData schema = MetaDataParser.fromFile("conf/dbboot/masterschema.meta");
    AgConnection conn = AgConnectionFactory.create(env, false);
    try {
      // The shipped master schema is expected to yield 26 tables.
      assertEquals(26, PvDatabase.createTables(conn, schema).size());
      assertTrue(AmbryWebbase.createInfoEntry(conn, env, null, "system database", schema, 1, 4));
    } finally {
      // This connection comes from the factory rather than a webbase, so it is closed directly.
      conn.close();
    }
    // Opened only once the AgInfo row exists.
    webmaster = AgWebbaseMgr.getWebbaseMgr().initWebMaster(env, null, 1, 4);
  }

  @AfterAll
  static void dropSystemDatabase() throws Exception {
    if (null != webmaster)
      webmaster.shutdown();
    // Runs even when tests failed, so the server keeps no test databases.
    sql("DROP DATABASE IF EXISTS " + DB);
    System.clearProperty(AGC.ROOT_PROPERTY);
  }

  /** The AgInfo row names the database, its schema and the credentials, which the registry keeps. */
  @Test
  void opensTheSystemDatabaseFromItsInfoRow() throws Exception {
    // Looking up the upper-cased name returns the same instance, so the lookup ignores the case of
    // the name.
    assertSame(webmaster, AgWebbaseMgr.lookup(DB.toUpperCase()));
    assertSame(webmaster, AgWebbaseMgr.getWebbaseMgr().getWebmaster());
    assertNotNull(webmaster.getTableMeta("aginfo"));
    assertTrue(webmaster.getTableAndViewNames().contains("AGSESSSUBJECT"));
    AgInfo info = webmaster.getSystemInfo();
    assertEquals(USER, info.getUser());
    // The registry holds the user under the database name.
    assertEquals(USER, DBRegistry.getDBUserPass(DB)[0]);
    assertTrue(Collections.list(AgWebbaseMgr.getWebbaseMgr().getDBNames()).contains(DB));
    assertThrows(DBXFailedInitialization.class, () -> AgWebbaseMgr.lookup("ambry_nosuchdb"));
    dbEnv gone = dbEnv.create("ambry_gone", USER, PASSWORD, "MySQL", URL + "ambry_gone", null, null);
    // ambry_gone was never created, so building a webbase for it fails to connect.
    assertThrows(DBXFailedToConnect.class, () -> new AmbryWebbase("ambry_gone", gone, null, null, null, 1, 1));
    assertNull(AgWebbaseMgr.getWebbaseMgr().getWebbase("ambry_nosuchdb"));
  }

  /** A new webbase gets the base Ag tables and its AgInfo row, and is then opened by name. */
  @Test
  void addsAndOpensAnotherDatabase() throws Exception {
    String sub = DB + "_sub";
    sql("DROP DATABASE IF EXISTS " + sub);
    sql("CREATE DATABASE " + sub);
    try {
      // A pre-existing table, which createWebbase is expected to list in existing rather than
      // created.
      sql("CREATE TABLE " + sub + ".orders (id INTEGER NOT NULL PRIMARY KEY, amount DECIMAL(10,2))");
      dbEnv env = dbEnv.create(sub, USER, PASSWORD, "MySQL", URL + sub, null, null);
      AgMetaData base = MetaDataParser.fromFile("conf/dbboot/baseschema.meta");
      java.util.Vector existing = new java.util.Vector(), created = new java.util.Vector();
      // created collects the tables made from the base schema, and existing collects those already
      // present.
      AmbryWebbase wb = AmbryWebbase.createWebbase(env, null, base, "orders", null, existing, created,
          new java.util.Vector(), new java.util.Vector(), 1, 2);
      // The vector's contents serve as the failure message.
      assertEquals(4, created.size(), created.toString());
      assertTrue(existing.contains("orders"), existing.toString());
      assertSame(wb, AgWebbaseMgr.lookup(sub));
      assertNotNull(wb.getTableMeta("orders"));
      assertNotNull(wb.getTableMeta("AgResources"));
      assertTrue(Collections.list(AgWebbaseMgr.getWebbaseMgr().getDBNames()).contains(sub));

      // Teardown runs in order: shut down the webbase, remove its AgInfo row from the system
      // database, then drop the tables it created.
      wb.shutdown();
      assertTrue(webmaster.removeInfoEntry(sub));
      AmbryWebbase.deleteWebbase(env, created, null);
      // A plain JDBC connection checks the result independently of any webbase.
      try (Connection c = DriverManager.getConnection(URL + sub, USER, PASSWORD);
           java.sql.ResultSet rs = c.getMetaData().getTables(sub, null, "AgResources", null)) {
        assertFalse(rs.next(), "the Ag tables are gone");
      }
    } finally {
      sql("DROP DATABASE IF EXISTS " + sub);
    }
  }

  /** Resources, their contents and their URLs, through the webbase's own connections. */
  @Test
  void storesResourcesAndContents() throws Exception {
    // The first resource is named after the database and given parent 0.
    int rootSID = webmaster.insertResource(DB, 0, UUID.generate(), new ByteArrayInputStream(new byte[] { 1 }));
    AgConnection conn = webmaster.getConnection();
    try {
      conn.executeUpdate("UPDATE AgResources SET Parent_SID = Resource_SID WHERE Resource_SID = " + rootSID);
    } finally {
      webmaster.releaseConnection(conn);
    }
    assertEquals(rootSID, webmaster.retrieveRootSID());
    int dir = webmaster.insertResource("docs", rootSID, UUID.generate(), new ByteArrayInputStream(new byte[] { 2 }));
    UUID fileID = UUID.generate();
    int file = webmaster.insertResource("a.txt", dir, fileID, new ByteArrayInputStream(new byte[] { 3 }));

    // The resource row exists, but it has no contents yet.
    assertFalse(webmaster.checkContentExist(file));
    // The second argument is the byte length, and updateContents then replaces the 5 bytes with 3.
    assertTrue(webmaster.insertContents(file, 5, new ByteArrayInputStream("hello".getBytes())));
    assertTrue(webmaster.updateContents(file, 3, new ByteArrayInputStream("bye".getBytes())));
    // A snapshot of connections in use, to be compared while the stream is open and after it
    // closes.
    long idle = inUse();
    try (java.io.InputStream in = webmaster.getContents(file, null).getInputStream()) {
      assertEquals(idle + 1, inUse(), "the stream holds a connection");
      assertEquals("bye", new String(in.readAllBytes()));
    }
    assertEquals(idle, inUse(), "closing gives it back");
    // available() on this SequenceInputStream reports only the 2 bytes of its first part, yet all
    // 5 bytes are expected to be stored.
    assertTrue(webmaster.updateContents(file, 5, new java.io.SequenceInputStream(
        new ByteArrayInputStream("he".getBytes()), new ByteArrayInputStream("llo".getBytes()))));
    try (java.io.InputStream in = webmaster.getContents(file, null).getInputStream()) {
      assertEquals("hello", new String(in.readAllBytes()), "stored whole though available() tells less");
    }

    // false gives the path relative to the webbase, and true adds a leading slash and the database
    // name.
    assertEquals("docs/a.txt", webmaster.getURLForUUID(fileID, false));
    assertEquals("/" + DB + "/docs/a.txt", webmaster.getURLForSID(Integer.valueOf(file), true));
    assertEquals(file, webmaster.lookupResourceSID("a.txt", dir));
    // Deleting the resource also removes its contents and leaves the directory with no children.
    assertTrue(webmaster.deleteResource(file));
    assertFalse(webmaster.checkContentExist(file));
    assertFalse(webmaster.enumerateResourceIdentifiers(dir).hasMoreElements());
  }

  /** An agent whose contents are already gone is deleted all the same. */
  @Test
  void deletesAnAgentWithoutContents() throws Exception {
    AgConnection conn = webmaster.getConnection();
    try {
      // A raw AgAgents row with no contents; SID 4711 is used by no other test.
      conn.executeUpdate("INSERT INTO AgAgents (Resource_SID, Name, Type) VALUES (4711, 'ambry_agent', 'Timer')");
      assertTrue(AgentHelper.deleteAgent(conn, 4711));
      assertFalse(AgentHelper.checkAgentExists(conn, 4711), "the row deletion is committed");
    } finally {
      webmaster.releaseConnection(conn);
    }
  }

  /** A presentation's data set goes to its client as text rows, and rows posted back are inserted. */
  @Test
  void downloadsAndUploadsTheRowsOfAPresentation() throws Exception {
    // The presentation is read from FORM metadata text, and its data set names the AgUserLicense
    // table.
    AmbryPresentation form = AmbryPresentation.init(webmaster, new ByteArrayInputStream(
        "FORM { Name = \"frmLicenses\"  DATASET { Name = \"AgUserLicense\" } }".getBytes()));
    AmbryDataSet dataSet = form.getDataSet();
    long idle = inUse();
    dataSet.validate();
    AmbryDownload upload = new AmbryDownload("up", webmaster, new AmbryDataSource(dataSet, null, null, null, 10), null);
    ByteBufferOutputStream out = new ByteBufferOutputStream();
    upload.handleUpdateRequests(null, new ByteArrayInputStream("LicenseString\nB\\tx\nA\n".getBytes()), out, null);
    // The reply is the number of inserted rows followed by a newline.
    assertEquals("2\n", out.toString());

    AmbryDownload download = new AmbryDownload("down", webmaster,
        new AmbryDataSource(dataSet, null, "LicenseString <> 'C'", "LicenseString", 10), null);
    out = new ByteBufferOutputStream();
    // With rows set to 1, one row follows the header, and 0 signals that rows remain.
    assertEquals(0, download.handleGetRequests(new Hashtable(Map.of("rows", "1")), out, null));
    assertEquals("LicenseString\nA\n", out.toString());
    out = new ByteBufferOutputStream();
    // Without a rows parameter the remaining row is sent with no header, and 1 signals that the
    // data is used up.
    assertEquals(1, download.handleGetRequests(new Hashtable(), out, null), "the rows are used up");
    assertEquals("B\\tx\n", out.toString());
    download.close();
    assertEquals(idle, inUse());
    // A DATASET with no Name fails validate.
    assertThrows(AmbryException.class, () -> new AmbryDataSet(webmaster, new AgMetaData("DATASET")).validate());
  }

  /** Access expressions are decided for the user of the current session, with group membership. */
  @Test
  void checksAccessForTheSessionUser() throws Exception {
    AgConnection conn = webmaster.getConnection();
    UUID admin = UUID.generate(), group = UUID.generate(), guest = UUID.generate();
    try {
      // Type 1 rows are the users and the Type 2 row is the group, which admin joins through
      // AgGroupMembers.
      conn.executeUpdate("INSERT INTO AgPrincipals (SecurityID, Type, Realm, Authority, Name) VALUES ('" + admin + "', 1, 'SSSW', '', 'admin')");
      conn.executeUpdate("INSERT INTO AgPrincipals (SecurityID, Type, Realm, Authority, Name) VALUES ('" + guest + "', 1, 'SSSW', '', 'guest')");
      conn.executeUpdate("INSERT INTO AgPrincipals (SecurityID, Type, Realm, Authority, Name) VALUES ('" + group + "', 2, 'SSSW', '', 'Administrators')");
      conn.executeUpdate("INSERT INTO AgGroupMembers (GroupID, UserID) VALUES ('" + group + "', '" + admin + "')");
    } finally {
      webmaster.releaseConnection(conn);
    }
    ResourceAccessRights rar = new ResourceAccessRights();
    rar.setAccessID(7, 1);
    rar.setExpression("USERID() USERIN (GROUPID('Administrators'))", 1);

    // Mask 1 passes with no session, while mask 2 depends on the expression holding for the
    // session user.
    assertTrue(webmaster.checkResourceSecurity(rar, 1), "reading is not restricted");
    assertFalse(webmaster.checkResourceSecurity(rar, 2), "no session user");
    // The current session is set before each check and reset to null at the end, so later tests
    // see no user.
    AmbryThread.setCurrentSession(session("guest"));
    assertFalse(webmaster.checkResourceSecurity(rar, 2));
    ResourceAccessRights empty = new ResourceAccessRights();
    empty.setAccessID(8, 0);
    assertTrue(webmaster.checkResourceSecurity(empty, 1), "an access id without an expression does not restrict");
    AmbryThread.setCurrentSession(session("admin"));
    // The combined mask 3 passes for admin, who is in Administrators.
    assertTrue(webmaster.checkResourceSecurity(rar, 2 | 1));
    AmbryThread.setCurrentSession(null);
  }

  static AgiSession session(String user) {
    // A Principal lambda whose getName returns the given user.
    Principal p = () -> user;
    // Only getPrincipal answers, and every other method of the session returns null.
    return (AgiSession) Proxy.newProxyInstance(AgiSession.class.getClassLoader(), new Class[] { AgiSession.class },
        (proxy, method, args) -> "getPrincipal".equals(method.getName()) ? p : null);
  }

  /** The admin API's log queries fit the shipped log tables. */
  @Test
  void logQueriesFitTheLogTables() throws Exception {
    AgConnection conn = webmaster.getConnection();
    try {
      conn.executeUpdate("INSERT INTO AgErrorLog (ELDate, ELUser, ELHost, ELMsg) VALUES ('2026-01-01 00:00:00', 'u', 'h', 'm')");
      for (String table : new String[] { "AgLog", "AgErrorLog", "AgTraceLog" }) {
        // getLogHelper takes the lower-case table name, and its query must return getSize columns.
        AgLogHelper log = AgLogHelper.getLogHelper(table.toLowerCase());
        try (java.sql.Statement st = conn.createStatement(); java.sql.ResultSet rs = st.executeQuery(log.getSqlQueryString())) {
          assertEquals(log.getSize(), rs.getMetaData().getColumnCount(), table);
        }
        conn.executeUpdate(log.getSqlClearString());
      }
      try (java.sql.Statement st = conn.createStatement(); java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM AgErrorLog")) {
        assertTrue(rs.next() && rs.getInt(1) == 0);
      }
      // A table that is not a log table gives no helper.
      assertNull(AgLogHelper.getLogHelper("AgInfo"));
    } finally {
      webmaster.releaseConnection(conn);
    }
  }

  /** The built-in CA and server certificates go into AgCertificates and come back, the server's with its key. */
  @Test
  void storesCertificates() throws Exception {
    // The table's metadata comes from the stored schema and is passed to each put call.
    AgMetaData table = DBDatabase.getTable(webmaster.getDBSchema(), "AgCertificates");
    AgConnection conn = webmaster.getConnection();
    try {
      byte[] ca = pem("cacerts.pem", "CERTIFICATE");
      assertTrue(CertificateHelper.putCACert(conn, ca, table));
      // Storing the same certificate again still succeeds, and the count stays 1.
      assertTrue(CertificateHelper.putCACert(conn, ca, table), "a certificate of the same subject replaces the stored one");
      java.util.Vector cas = new java.util.Vector();
      assertEquals(1, CertificateHelper.getCACerts(conn, cas));

      // The certificate, the encrypted key and the key's password are combined into the stored
      // form.
      byte[] info = new ServerCertificateInfo(pem("servercert.pem", "CERTIFICATE"),
          pem("servercert.pem", "ENCRYPTED PRIVATE KEY"), "servercert").getBytes();
      assertTrue(CertificateHelper.putServerCert(conn, info, table, null));
      // The server certificate is fetched by host name.
      com.phaos.SSL.SSLCertificate srv = CertificateHelper.getServerCert(conn, "localhost");
      assertEquals("RSA", srv.privateKey.getAlgorithm());
      assertEquals(1, srv.certificateList.size(), "self-signed: a chain of one");
      byte[] wrong = new ServerCertificateInfo(pem("servercert.pem", "CERTIFICATE"),
          pem("servercert.pem", "ENCRYPTED PRIVATE KEY"), "not the password").getBytes();
      assertFalse(CertificateHelper.putServerCert(conn, wrong, table, null), "the key must open with the password");
    } finally {
      webmaster.releaseConnection(conn);
    }
  }

  static byte[] pem(String file, String label) throws Exception {
    String text = new String(AmbryWebbaseTest.class.getResourceAsStream("/com/syrorio/srv/dbboot/" + file).readAllBytes());
    // "-----BEGIN " is 11 characters and the closing "-----" is 5, so adding label length plus 16
    // points just past the marker; for CERTIFICATE that is the index plus 27.
    int from = text.indexOf("-----BEGIN " + label + "-----") + label.length() + 16;
    // The MIME decoder skips the line breaks in the Base64 between the markers.
    return java.util.Base64.getMimeDecoder().decode(text.substring(from, text.indexOf("-----END " + label + "-----")));
  }

  /** Connections taken and not given back (a pool counts a connection that failed as given back). */
  static long inUse() {
    AgiStatistics stats = webmaster.getDBStatistics();
    // Both counters only grow, so their difference is the number of connections still out.
    return stats.getValue(AgoWebbaseStats.CONN_RETRIEVE) - stats.getValue(AgoWebbaseStats.CONN_RELEASE);
  }

  /** A table made, altered and dropped through the webbase, with its entry in the stored schema. */
  @Test
  void createsAltersAndDropsTables() throws Exception {
    AgMetaData table = MetaDataParser.fromString("TABLE { Name = \"ambry_orders\""
        + " COLUMN { Name = \"id\" _ColType = \"INTEGER\" _NotNull = 1 }"
        + " PRIMARYKEY { _Columns = \"id\" } }", null);
    // createTable is called with the flag set to true.
    webmaster.createTable(table, true);
    // The name was given in lower case, but the lookup also finds it in upper case.
    assertNotNull(webmaster.getTableMeta("AMBRY_ORDERS"));

    // A clone, so the cached metadata is changed only through alterTable.
    AgMetaData altered = (AgMetaData) webmaster.getTableMeta("ambry_orders").clone();
    // The new column carries State = 1, and alterTable gets the altered copy and an empty vector.
    AgMetaData note = MetaDataParser.fromString("COLUMN { Name = \"note\" _ColType = \"VARCHAR\" _Width = 20 State = 1 }", null);
    altered.appendTail(note);
    webmaster.alterTable(altered, new java.util.Vector());
    AgConnection conn = webmaster.getConnection();
    try {
      // This insert succeeding shows that the note column exists in the real table.
      conn.executeUpdate("INSERT INTO ambry_orders (id, note) VALUES (1, 'first')");
    } finally {
      webmaster.releaseConnection(conn);
    }
    assertNotNull(webmaster.getTableMeta("ambry_orders").findChildIgnoreCase("COLUMN", "Name", "note"));
    // Reloading from the stored schema still shows the column, so alterTable also updated the
    // stored copy.
    webmaster.refreshSchema();
    assertNotNull(webmaster.getTableMeta("ambry_orders").findChildIgnoreCase("COLUMN", "Name", "note"), "the stored schema has it");

    webmaster.dropTable("ambry_orders", false, false);
    assertNull(webmaster.getTableMeta("ambry_orders"));
    // Dropping a table that is already gone throws AmbryTableException.
    assertThrows(AmbryTableException.class, () -> webmaster.dropTable("ambry_orders", false, false));
  }

  /** Merging a live schema into a given one keeps the given entries and adds what they lack. */
  @Test
  void mergeKeepsGivenEntries() throws Exception {
    AgMetaData given = MetaDataParser.fromString("DATABASE { TABLE { Name = \"T\" COLUMN { Name = \"a\" _Width = 5 } } }", null);
    // The live schema has table t with column A at width 9, an extra column b, and a second table
    // u.
    AgMetaData live = MetaDataParser.fromString("DATABASE { TABLE { Name = \"t\" COLUMN { Name = \"A\" _Width = 9 } COLUMN { Name = \"b\" } }"
        + " TABLE { Name = \"u\" } }", null);
    DBTable.mergeMeta(live, given);
    AgMetaData t = DBDatabase.getTable(given, "t");
    // The given width of 5 wins over the live 9, with names matched regardless of case.
    assertEquals(5, t.findChildIgnoreCase("COLUMN", "Name", "a").getIntValue("_Width", 0));
    // b and u exist only in the live schema and are added to the given one.
    assertNotNull(t.findChildIgnoreCase("COLUMN", "Name", "b"));
    assertNotNull(DBDatabase.getTable(given, "U"));
  }

  /** Property blocks: a server without one starts from the defaults; updatePropertyAll reaches every block. */
  @Test
  void keepsServerPropertiesPerBlock() throws Exception {
    AgConnection conn = webmaster.getConnection();
    try {
      Properties defs = new Properties();
      defs.setProperty("http-server.com.syrorio.srv.minDBConnections", "2");
      // The defaults block is saved under id -1 and the name _DEFAULTS_.
      assertTrue(new PropertiesHelper(-1, "_DEFAULTS_", defs).save(conn));
      PropertiesHelper srv = PropertiesHelper.getPropertiesHelper(conn, 1, "srv1");
      assertEquals("2", srv.getProperties().getProperty("http-server.com.syrorio.srv.minDBConnections"));
      srv.getProperties().setProperty("http-server.port", "8080");
      assertTrue(srv.save(conn));

      assertTrue(PropertiesHelper.updatePropertyAll(conn, "com.syrorio.srv.client.reqauth", "true", false));
      assertEquals("true", PropertiesHelper.lookup(conn, 1, "srv1").getProperties().getProperty("http-server.com.syrorio.srv.client.reqauth"));
      // The defaults block is not changed by updatePropertyAll.
      assertNull(PropertiesHelper.lookup(conn, -1, "_DEFAULTS_").getProperties().getProperty("http-server.com.syrorio.srv.client.reqauth"));
      // After the save, srv1 belongs to cluster 1.
      assertEquals(1, PropertiesHelper.getClusterID(conn, "srv1"));
      // Jdbc.URL counts as a local property, and port does not.
      assertTrue(PropertiesHelper.isLocalProperty("http-server.Jdbc.URL"));
      assertFalse(PropertiesHelper.isLocalProperty("http-server.port"));
    } finally {
      webmaster.releaseConnection(conn);
    }
  }
}
