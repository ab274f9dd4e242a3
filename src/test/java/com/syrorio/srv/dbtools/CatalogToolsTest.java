/*
 * Tests the catalog tools against a system database built by SystemDb.make under a per-process
 * name, which is dropped after each test so every test starts fresh. Some tools are called
 * in-process inside ToolTestDb.inRoot with a temporary root; others are started as child JVMs
 * through ToolTestDb.runJava so their exit codes can be checked. args() adds the connection
 * switches and the platform profiles, httpdProps writes the props file the child-run tools read,
 * and count reads one number from the test database.
 */
package com.syrorio.srv.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.util.MetaDataParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tools that read and mend a system database made as SystemDb makes it. */
class CatalogToolsTest {
  static final String DB = "tools_master_" + ProcessHandle.current().pid(); // runs of other checkouts may overlap

  @AfterEach
  void tearDown() throws Exception {
    ToolTestDb.drop(DB);
  }

  /**
   * Whatever connArgs returns, followed by the profile switch and ToolTestDb.PLATFORMS as the last
   * two elements; e.g. args("-d", "-D", "-p", "-f", file) ends with "-p", PLATFORMS.
   */
  static String[] args(String dbSwitch, String keySwitch, String profSwitch, String... more) {
    String[] a = ToolTestDb.connArgs(DB, dbSwitch, keySwitch, more);
    String[] all = new String[a.length + 2];
    System.arraycopy(a, 0, all, 0, a.length);
    all[a.length] = profSwitch;
    all[a.length + 1] = ToolTestDb.PLATFORMS;
    return all;
  }

  /** The server's props file with the system database's settings, as the boot writes them. */
  static Path httpdProps(Path dir) throws Exception {
    Path props = dir.resolve("httpd.props");
    // Backslashes become forward slashes because a props file treats a backslash as an escape.
    Files.writeString(props, "http-server.com.syrorio.srv.http.webmaster=" + DB + "\n"
        + "http-server.com.syrorio.db.dbplatforms=" + ToolTestDb.PLATFORMS.replace("\\", "/") + "\n"
        + "http-server.Jdbc.LDSKey=MySQL\nhttp-server.Jdbc.URL=" + ToolTestDb.URL + DB + "\n");
    return props;
  }

  /**
   * Reads only the first column of the first row, so it expects a query that yields one row, such
   * as COUNT(*).
   */
  static int count(String sql) throws Exception {
    try (Connection c = ToolTestDb.connect(DB); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  void agVerifyListsTheCatalogedDatabases(@TempDir Path dir) throws Exception {
    ToolTestDb.inRoot(dir, () -> SystemDb.make(DB));
    Path file = dir.resolve("verify.txt");
    ToolTestDb.inRoot(dir, () -> AgVerify.main(args("-d", "-D", "-p", "-f", file.toString())));
    String out = Files.readString(file);
    // The system database catalogs only itself.
    assertTrue(out.contains("+ 1 Databases cataloged by " + DB), out);
    assertTrue(out.contains(ToolTestDb.URL + DB), out);
  }

  @Test
  void agDBInfoUploadsAndDownloadsTheSchema(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("schema.sdl");
    // -u puts the file's schema in the AgInfo entry, then (as always) gets it back into the file.
    ToolTestDb.inRoot(dir, () -> {
      SystemDb.make(DB);
      Files.writeString(file, "DATABASE { Name = \"" + DB + "\" TABLE { Name = \"Orders\" } }");
      AgDBInfo.main(args("-d", "-D", "-p", "-u", "-f", file.toString()));
    });
    // The stored size must equal the length of the stored schema.
    assertEquals(1, count("SELECT COUNT(*) FROM AgInfo WHERE Name='" + DB + "' AND SchemaSize=LENGTH(DBSchema)"));
    assertEquals("Orders", MetaDataParser.fromFile(file.toString()).getFirstChild().getNameProperty());
  }

  @Test
  void agFixDBDeletesResourcesWhoseParentIsGone(@TempDir Path dir) throws Exception {
    ToolTestDb.inRoot(dir, () -> {
      int root = SystemDb.make(DB);
      SystemDb.addResource(DB, "kept", root, null);
      // No resource has SID 9999, so this one's parent is gone.
      SystemDb.addResource(DB, "orphan", 9999, null);
      // The two names differ only in case.
      SystemDb.addResource(DB, "dup", root, null);
      SystemDb.addResource(DB, "DUP", root, null);
    });
    // -f analyzes (the duplicates are listed) and fixes.
    String fixed = ToolTestDb.out(() -> ToolTestDb.inRoot(dir, () -> AgFixDB.main(args("-d", "-J", "-D", "-f", "-x"))));
    assertTrue(fixed.contains("No Multiple Root Resources Found"), fixed);
    // The duplicate pair is reported with its count of 2.
    assertTrue(fixed.contains("2\t dup"), fixed);
    assertEquals(0, count("SELECT COUNT(*) FROM AgResources WHERE Resource_Name='orphan'"), fixed);
    // The resource with an existing parent stays.
    assertEquals(1, count("SELECT COUNT(*) FROM AgResources WHERE Resource_Name='kept'"));
  }

  @Test
  void addExistingDBRegistersADatabaseUnderTheRoot(@TempDir Path dir) throws Exception {
    int[] root = new int[1];
    ToolTestDb.inRoot(dir, () -> root[0] = SystemDb.make(DB));
    // The same driver class is passed for the system database (-D) and the added one (-z).
    String driver = "com.syrorio.srv.sql.MySQL.AgDB";
    // The first element is the class to run; the rest are its switches.
    String[] a = { "com.syrorio.srv.dbtools.AddExistingDB", "-p", httpdProps(dir).toString(), "-s", Path.of(SystemDb.SCHEMA).toAbsolutePath().toString(), "-J", "MySQL",
        "-D", driver, "-L", ToolTestDb.URL + DB, "-U", ToolTestDb.USER, "-P", ToolTestDb.PASSWORD, "-n", "tools_user",
        "-l", ToolTestDb.URL + "tools_user", "-z", driver, "-x", ToolTestDb.USER, "-y", ToolTestDb.PASSWORD };
    ToolTestDb.Run r = ToolTestDb.runJava(dir, a);
    assertTrue(r.out.contains("Successfully added entry in AgInfo for : tools_user"), r.out);
    // The pool sizes the props file leaves out are 2 and 10; the version is the schema file's.
    assertEquals(1, count("SELECT COUNT(*) FROM AgInfo WHERE Name='tools_user' AND JdbcURL='" + ToolTestDb.URL
        + "tools_user' AND DBDriver='" + driver + "' AND MinConns=2 AND MaxConns=10 AND SchemaVersion='4.0'"));
    // The new resource sits under the root and its Attributes name the webbase resource class.
    assertEquals(1, count("SELECT COUNT(*) FROM AgResources WHERE Resource_Name='tools_user' AND Parent_SID=" + root[0]
        + " AND LOCATE('com.syrorio.srv.resources.AgWebbaseResource', Attributes) > 0"));

    // A second run finds the name under the root and adds nothing.
    r = ToolTestDb.runJava(dir, a);
    assertTrue(r.out.contains("++ Database already setup in Master Catalog!"), r.out);
    assertEquals(1, count("SELECT COUNT(*) FROM AgResources WHERE Resource_Name='tools_user'"));

    // Without -n there is no name to add: it stops with 3.
    r = ToolTestDb.runJava(dir, java.util.Arrays.stream(a).filter(s -> !s.equals("-n") && !s.equals("tools_user")).toArray(String[]::new));
    assertEquals(3, r.exit, r.out);
  }

  @Test
  void agRemoveDBRemovesTheEntriesOfADatabase(@TempDir Path dir) throws Exception {
    ToolTestDb.inRoot(dir, () -> {
      int root = SystemDb.make(DB);
      // The fourth argument links the resource to the database named tools_user.
      SystemDb.addResource(DB, "tools_user", root, "tools_user");
    });
    try (Connection c = ToolTestDb.connect(DB); Statement s = c.createStatement()) {
      // The AgInfo row is inserted directly, so the tool must remove entries it did not create
      // itself.
      s.executeUpdate("INSERT INTO AgInfo (Name, JdbcURL) VALUES ('tools_user', 'x')");
    }
    Path props = httpdProps(dir);
    ToolTestDb.Run r = ToolTestDb.runJava(dir, "com.syrorio.srv.dbtools.AgRemoveDB", "-d", "tools_user", "-p", props.toString(),
        "-U", ToolTestDb.USER, "-P", ToolTestDb.PASSWORD);
    assertEquals(0, r.exit, r.out);
    assertTrue(r.out.contains("All references to database tools_user have been removed"), r.out);
    assertEquals(0, count("SELECT COUNT(*) FROM AgInfo WHERE Name='tools_user'"));
    assertEquals(0, count("SELECT COUNT(*) FROM AgResources WHERE Resource_Name='tools_user'"));
    // The system database's own AgInfo entry is kept.
    assertEquals(1, count("SELECT COUNT(*) FROM AgInfo WHERE Name='" + DB + "'"));

    // A props file without the platform profiles stops it before any change.
    Files.writeString(props, "http-server.Jdbc.LDSKey=MySQL\n");
    // This run also has no -U or -P; it still ends with 3.
    assertEquals(3, ToolTestDb.runJava(dir, "com.syrorio.srv.dbtools.AgRemoveDB", "-d", DB, "-p", props.toString()).exit);
  }

  @Test
  void agResourceListsDuplicateNamesAndAgResourceAttributesDumpsThem(@TempDir Path dir) throws Exception {
    ToolTestDb.inRoot(dir, () -> {
      int root = SystemDb.make(DB);
      SystemDb.addResource(DB, "Page", root, null);
      SystemDb.addResource(DB, "page", root, null);
    });
    Path tree = dir.resolve("tree.mdl");
    // runJava takes the class name first, so the switches are shifted one place right.
    String[] a = args("-d", "-D", "-p", "-f", tree.toString());
    String[] cmd = new String[a.length + 1];
    cmd[0] = "com.syrorio.srv.dbtools.AgResource";
    System.arraycopy(a, 0, cmd, 1, a.length);
    ToolTestDb.Run r = ToolTestDb.runJava(dir, cmd);
    assertEquals(0, r.exit, r.out);
    // Either spelling may be the one listed with the count 2.
    assertTrue(r.out.contains("2\t Page") || r.out.contains("2\t page"), r.out);
    com.syrorio.rt.util.AgMetaData root = MetaDataParser.fromFile(tree.toString()).getFirstChild();
    assertEquals(DB, root.getNameProperty());
    assertEquals(2, root.getChildEntryCount(), "Page and page under the root");

    Path dump = dir.resolve("attrs.txt");
    // The attribute dump runs in-process inside the same root.
    ToolTestDb.inRoot(dir, () -> AgResourceAttributes.main(args("-d", "-J", "-D", "-f", dump.toString())));
    String s = Files.readString(dump);
    assertTrue(s.contains("class = " + SystemDb.Root.class.getName()), s);
    // (?s) lets .* cross line breaks; the pattern needs a line of the form "[ sid ]\tpage".
    assertTrue(s.matches("(?s).*\\[ \\d+ \\]\tpage\n.*"), s);
    assertTrue(s.matches("(?s).*    identifier +" + DB + "\n.*"), s);
  }

  @Test
  void agRawDBInfoReportsTypesAndTableTypes(@TempDir Path dir) throws Exception {
    Path out = dir.resolve("raw.txt");
    ToolTestDb.inRoot(dir, () -> {
      SystemDb.make(DB);
      // -o names the report file read below.
      AgRawDBInfo.main(args("-d", "-J", "-p", "-m", "-t", "-o", out.toString()));
    });
    String s = Files.readString(out);
    assertTrue(s.contains("VARCHAR"), s);
    assertTrue(s.contains("TABLE"), s);
  }

  @Test
  void agUploadLicenseRefusesAStringThatFailsTheCheck(@TempDir Path dir) throws Exception {
    ToolTestDb.inRoot(dir, () -> SystemDb.make(DB));
    Path props = httpdProps(dir);
    String tool = "com.syrorio.srv.dbtools.AgUploadLicense";
    // The last argument is a license string the tool rejects.
    ToolTestDb.Run r = ToolTestDb.runJava(dir, tool, "-R", props.toString(), "-U", ToolTestDb.USER, "-P", ToolTestDb.PASSWORD, "Issuer;1;10; ;partf;1;00AA");
    assertEquals(1, r.exit);
    // The failure is read from the tool's log in the temp directory, not from its output.
    assertTrue(Files.readString(dir.resolve("aguploadlic.log")).contains("License Install Failed"), r.out);
    assertEquals(0, count("SELECT COUNT(*) FROM AgUserLicense"));

    // -D clears the table, whatever it holds.
    try (Connection c = ToolTestDb.connect(DB); Statement s = c.createStatement()) {
      // Inserted directly, so -D must clear a row it did not write.
      s.executeUpdate("INSERT INTO AgUserLicense (LicenseString) VALUES ('stored earlier')");
    }
    assertEquals(0, ToolTestDb.runJava(dir, tool, "-R", props.toString(), "-U", ToolTestDb.USER, "-P", ToolTestDb.PASSWORD, "-D").exit);
    assertEquals(0, count("SELECT COUNT(*) FROM AgUserLicense"));
  }
}
