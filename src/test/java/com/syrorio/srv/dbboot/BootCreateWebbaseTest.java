/*
 * Runs BootCreateWebbase and AgCheckDBSetup as child JVMs against a MariaDB database created for
 * this process and dropped after all tests, then checks the tables and rows they leave. run()
 * starts each child with this JVM's java binary and classpath, target/boot appended to the boot
 * class path and the root property set to the shared temp directory, and returns the merged output
 * and exit code. The numbered tests share that database in order: the full run builds it, the
 * refresh tests change and re-run it, the check test drops AgResources, and the -D test only lists
 * tables. The test without @Order takes JUnit's default order value, so it runs after them.
 */
package com.syrorio.srv.dbboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.srv.security.SSUser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * BootCreateWebbase run as the program (it ends with System.exit) on a fresh MariaDB database,
 * with the shipped boot files; the refresh run works on what the full run made.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BootCreateWebbaseTest {

  /**
   * Connection settings come from the test.db.url, test.db.user and test.db.password system
   * properties; the URL ends in "/" so a database name can be appended to it.
   */
  static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
  static final String USER = System.getProperty("test.db.user", "syrotest");
  static final String PASSWORD = System.getProperty("test.db.password", "syrotest");
  // the shipped boot.props name the system database Silvermaster; runs of other checkouts may overlap
  static final String DB = "Silvermaster_dbboot_" + ProcessHandle.current().pid();

  /**
   * Static, so one directory serves all tests: it holds the rewritten boot.props and is the root
   * of every child process.
   */
  @TempDir static Path dir;
  static String props;

  /**
   * Dropping first means a database left by an aborted run with the same pid cannot leak its
   * tables into this one.
   */
  @BeforeAll
  static void freshDatabase() throws Exception {
    sql("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB);
    // (?m) makes ^ and $ match at each line, so only the JDBC URL line of the shipped boot.props
    // is replaced; backslashes are doubled because replaceAll treats a backslash in the
    // replacement as an escape.
    String boot = Files.readString(Path.of("conf/dbboot/boot.props"))
        .replaceAll("(?m)^http-server\\.Jdbc\\.URL=.*$", "http-server.Jdbc.URL=" + (URL + DB).replace("\\", "\\\\"));
    props = dir.resolve("boot.props").toString();
    Files.writeString(Path.of(props), boot);
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    sql("DROP DATABASE IF EXISTS " + DB);
  }

  /** Full mode makes the tables, the resource tree under the database's root and the admin user. */
  @Test
  @Order(1)
  void fullModeCreatesTheSystemDatabase() throws Exception {
    // -f is the full mode; -A and -W give the admin user's name and password, which the queries
    // below look up.
    Run run = boot("-p", props, "-U", USER, "-P", PASSWORD, "-f", "-A", "admin", "-W", "secret");
    assertEquals(0, run.code, run.out);
    assertTrue(run.out.contains("Done."), run.out);
    try (Connection c = connect()) {
      // Comparing sorted sets ignores the order SHOW TABLES returns, but a missing or extra table
      // still fails.
      assertEquals(new TreeSet<>(Arrays.asList("AGSESSBEANS", "AGSESSSUBJECT", "AgAccessRights", "AgAgents",
          "AgCacheMgr", "AgCacheMgrGroup", "AgCertificates", "AgCluster", "AgClusterEnv", "AgContents",
          "AgDispatcherMgr", "AgDispatcherMgrGrp", "AgErrorLog", "AgGroupMembers", "AgInfo", "AgLoadMgr",
          "AgLoadMgrGroup", "AgLog", "AgObjects", "AgPasswords", "AgPrincipals", "AgProperties", "AgResources",
          "AgServer", "AgTraceLog", "AgUserLicense")),
          new TreeSet<>(column(c, "SHOW TABLES")));
      // The root is the only resource that is its own parent.
      assertEquals(List.of("Silvermaster"), column(c, "SELECT Resource_Name FROM AgResources WHERE Resource_SID = Parent_SID"));
      // The root has SID 1, as the next query also assumes.
      assertEquals(List.of("1"), column(c, "SELECT DefaultObject FROM AgInfo WHERE Name = 'Silvermaster'"));
      assertEquals(List.of("index.html", "SilverStream"),
          column(c, "SELECT Resource_Name FROM AgResources WHERE Parent_SID = 1 AND Resource_SID <> 1 ORDER BY Resource_SID"));
      assertEquals(List.of("BaseResourcesMeta", "BaseWebbaseTables"), column(c, "SELECT OBJ_Name FROM AgObjects ORDER BY OBJ_Name"));
      // Type 1 selects the user row; 16384 is the same value passed to SSUser below.
      assertEquals(List.of("16384"), column(c, "SELECT Permissions FROM AgPrincipals WHERE Name = 'admin' AND Type = 1"));
      String stored = column(c, "SELECT p.Password FROM AgPasswords p, AgPrincipals u WHERE p.UserID = u.SecurityID AND u.Name = 'admin'").get(0);
      // The expected hash is computed by SSUser from "secret" with the same arguments, so the
      // check does not depend on how the password is encoded.
      assertEquals(new SSUser(new AgoPrincipalName("admin"), "Administrator", "", 16384, "secret").getEncryptedPassword(), stored);
      assertEquals(List.of("Administrators", "Developers"), column(c, "SELECT g.Name FROM AgGroupMembers m, AgPrincipals g, AgPrincipals u"
          + " WHERE m.GroupID = g.SecurityID AND m.UserID = u.SecurityID AND u.Name = 'admin' ORDER BY g.Name"));
      assertFalse(column(c, "SELECT ReadAccess FROM AgResources WHERE Resource_Name = 'Administration'").contains("0"),
          "the administration is secured");
    }
  }

  /** Refresh mode removes obsolete resources and adds missing session tables, keeping the rest. */
  @Test
  @Order(2)
  void refreshModeKeepsTheDatabase() throws Exception {
    // Three kinds of damage for the refresh to undo: a missing session table, an extra SMC.html
    // under parent 3, and a missing Statistics resource.
    sql("DROP TABLE " + DB + ".AGSESSSUBJECT",
        "INSERT INTO " + DB + ".AgResources (Parent_SID, Resource_Name) VALUES (3, 'SMC.html')",
        "DELETE FROM " + DB + ".AgResources WHERE Resource_Name = 'Statistics'");
    // Refresh mode gets no -f, -A or -W.
    Run run = boot("-p", props, "-U", USER, "-P", PASSWORD, "-r");
    assertEquals(0, run.code, run.out);
    try (Connection c = connect()) {
      assertTrue(column(c, "SHOW TABLES").contains("AGSESSSUBJECT"));
      assertEquals(List.of(), column(c, "SELECT Resource_SID FROM AgResources WHERE Resource_Name = 'SMC.html'"));
      assertEquals(List.of("3"), column(c, "SELECT Parent_SID FROM AgResources WHERE Resource_Name = 'Statistics'"),
          "a resource the tree gained is added");
      // The admin user and the root made by the full run survive the refresh.
      assertEquals(List.of("admin"), column(c, "SELECT Name FROM AgPrincipals WHERE Type = 1"));
      assertEquals(List.of("Silvermaster"), column(c, "SELECT Resource_Name FROM AgResources WHERE Resource_SID = Parent_SID"));
    }
  }

  /** On an up-to-date database two refreshes change no resource and no table; a file under Images keeps its parent. */
  @Test
  @Order(3)
  void refreshLeavesAnUpToDateDatabaseAsItWas() throws Exception {
    // Each row becomes "sid parent name" in SID order, so one list comparison covers renumbering,
    // moves and added or removed rows.
    String tree = "SELECT CONCAT(Resource_SID, ' ', Parent_SID, ' ', Resource_Name) FROM AgResources ORDER BY Resource_SID";
    List<String> before;
    try (Connection c = connect()) {
      // Images is found by its parent's name, Objectstore, since its SID is not fixed.
      int images = Integer.parseInt(column(c, "SELECT r.Resource_SID FROM AgResources r, AgResources p"
          + " WHERE r.Resource_Name = 'Images' AND r.Parent_SID = p.Resource_SID AND p.Resource_Name = 'Objectstore'").get(0));
      // logo.gif is not part of the shipped tree, so a refresh that rebuilt the tree would lose it
      // or change its parent.
      c.createStatement().execute("INSERT INTO AgResources (Parent_SID, Resource_Name) VALUES (" + images + ", 'logo.gif')");
      before = column(c, tree);
    }
    // The second run checks that a refresh of an already refreshed database is also a no-op.
    for (int i = 0; i < 2; i++)
      assertEquals(0, boot("-p", props, "-U", USER, "-P", PASSWORD, "-r").code);
    try (Connection c = connect()) {
      assertEquals(before, column(c, tree));
      // Five resources under Entities.
      assertEquals(5, column(c, "SELECT r.Resource_Name FROM AgResources r, AgResources p"
          + " WHERE r.Parent_SID = p.Resource_SID AND p.Resource_Name = 'Entities'").size(), "one resource a visible table");
    }
  }

  /** AgCheckDBSetup passes on the system database the README sets up, and fails once a table is gone. */
  @Test
  @Order(4)
  void checkDBSetupPassesThenFailsWithoutATable() throws Exception {
    // The database name, platform key, platform profiles file and JDBC URL match the ones
    // boot.props sets up.
    String[] args = { "-d", "Silvermaster", "-J", "MySQL", "-D", "src/main/resources/dbplatforms.meta", "-L", URL + DB,
        "-U", USER, "-P", PASSWORD };
    Run run = run(com.syrorio.tools.db.AgCheckDBSetup.class, args);
    assertTrue(run.out.contains("Database consistency test passed!"), run.out);
    // Dropping AgResources stays for the rest of the class; the tests after this one only list
    // tables.
    sql("DROP TABLE " + DB + ".AgResources");
    run = run(com.syrorio.tools.db.AgCheckDBSetup.class, args);
    assertTrue(run.out.contains("Database Consistency Test Failed"), run.out);
  }

  /** -D drops the Ag tables of the database it names and leaves the system database whole. */
  @Test
  @Order(5)
  void dropTablesOfTheNamedDatabaseOnly() throws Exception {
    String other = DB + "_d";
    // The second database holds one Ag table and one table of another name, so the run must tell
    // them apart.
    sql("CREATE DATABASE " + other, "CREATE TABLE " + other + ".AgLog (x INT)", "CREATE TABLE " + other + ".mine (x INT)");
    // The system database's table list is read before the run, to compare after it.
    try (Connection c = connect(); Connection d = DriverManager.getConnection(URL + other, USER, PASSWORD)) {
      List<String> tables = column(c, "SHOW TABLES");
      assertEquals(0, boot("-p", props, "-U", USER, "-P", PASSWORD, "-D", other).code);
      // Only the non-Ag table remains.
      assertEquals(List.of("mine"), column(d, "SHOW TABLES"));
      assertEquals(tables, column(c, "SHOW TABLES"));
    } finally {
      // The extra database is dropped even when an assertion fails.
      sql("DROP DATABASE IF EXISTS " + other);
    }
  }

  /** Without the database user the tool stops with the usage text and changes nothing. */
  @Test
  void refusesARunWithoutTheDatabaseUser() throws Exception {
    // Everything but -U is given, so the missing user alone makes the run stop.
    Run run = boot("-p", props, "-P", PASSWORD, "-f", "-A", "admin", "-W", "secret");
    assertEquals(2, run.code, run.out);
    assertTrue(run.out.contains("Usage: BootCreateWebbase -p"), run.out);
  }

  /**
   * Holds the exit code and the merged stdout and stderr of one child run.
   */
  static final class Run {
    int code;
    String out;
  }

  static Run boot(String... args) throws Exception {
    return run(BootCreateWebbase.class, args);
  }

  /**
   * The child uses the java binary under java.home, so it runs on the same JDK as the test.
   */
  static Run run(Class<?> program, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Xbootclasspath/a:target" + File.separator + "boot", "-D" + AGC.ROOT_PROPERTY + "=" + dir,
        "-cp", System.getProperty("java.class.path"), program.getName()));
    cmd.addAll(Arrays.asList(args));
    // Stderr is merged into stdout so a single stream is read; reading it to the end before
    // waitFor keeps the child from blocking on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    Run run = new Run();
    run.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    run.code = p.waitFor();
    return run;
  }

  static Connection connect() throws Exception {
    return DriverManager.getConnection(URL + DB, USER, PASSWORD);
  }

  /**
   * Connects to the server URL without a database, so it can create and drop databases; table
   * names passed to it must therefore be qualified with DB.
   */
  static void sql(String... statements) throws Exception {
    try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
      for (String s : statements)
        c.createStatement().execute(s);
    }
  }

  /**
   * Collects the first column of each row as a string, in result order; a query with no rows gives
   * an empty list.
   */
  static List<String> column(Connection c, String query) throws Exception {
    List<String> values = new ArrayList<>();
    try (ResultSet rs = c.createStatement().executeQuery(query)) {
      while (rs.next())
        values.add(rs.getString(1));
    }
    return values;
  }
}
