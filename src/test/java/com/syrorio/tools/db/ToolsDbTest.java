/*
 * Runs the command-line tools AgCheckDBSetup and AgChangeDBName through their main methods against
 * a database made by SystemDb.make. It then checks the text the tools printed, or reads the AgInfo
 * and AgResources tables back through query. Each test does its setup and tool calls inside
 * ToolTestDb.inRoot with a JUnit temporary directory. tearDown calls ToolTestDb.drop on the same
 * name after every test, so each test starts its own SystemDb.make.
 */
package com.syrorio.tools.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.util.UUID;
import com.syrorio.srv.dbtools.ToolTestDb;
import com.syrorio.srv.dbtools.SystemDb;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.sql.AgConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AgCheckDBSetup and AgChangeDBName on a system database made as SystemDb makes it. */
class ToolsDbTest {
  /**
   * The process id keeps the name apart per JVM, e.g. pid 4812 gives tools_db_4812. Every test in
   * one JVM shares this name, so the tests rely on tearDown running between them.
   */
  static final String DB = "tools_db_" + ProcessHandle.current().pid(); // runs of other checkouts may overlap

  @AfterEach
  void tearDown() throws Exception {
    // JUnit runs this after each test whether it passed or failed.
    ToolTestDb.drop(DB);
  }

  /**
   * Joins the first column of every row, in result order, with single spaces, and trims the
   * trailing space. Rows tools_renamed and tools_userdb2 give "tools_renamed tools_userdb2", and
   * no rows give an empty string.
   */
  static String query(String sql) throws Exception {
    // Opens its own connection on each call, outside inRoot, and closes the result set, statement
    // and connection in reverse order.
    try (Connection c = ToolTestDb.connect(DB); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      StringBuilder b = new StringBuilder();
      while (rs.next())
        b.append(rs.getString(1)).append(' ');
      return b.toString().trim();
    }
  }

  @Test
  void agCheckDBSetupChecksTheInfoEntryAndTheRoot(@TempDir Path dir) throws Exception {
    Path props = dir.resolve("check.props");
    Files.writeString(props, "dbname.current=" + DB + "\njdbc.url=" + ToolTestDb.URL + DB + "\njdbc.ldsKey=MySQL\n"
        + "dbplatforms.metafile=" + ToolTestDb.PLATFORMS.replace("\\", "/") + "\n");
    // The lambda cannot assign locals, so the two outputs go into array slots: slot 0 before the
    // URL change, slot 1 after it.
    String[] out = new String[2];
    ToolTestDb.inRoot(dir, () -> {
      SystemDb.make(DB);
      String[] a = { "-p", props.toString(), "-U", ToolTestDb.USER, "-P", ToolTestDb.PASSWORD };
      out[0] = ToolTestDb.out(() -> AgCheckDBSetup.main(a));
      try (Connection c = ToolTestDb.connect(DB); Statement s = c.createStatement()) {
        // Points DB's own AgInfo entry at a URL that does not name DB, so the second run must
        // report the mismatch asserted below.
        s.executeUpdate("UPDATE AgInfo SET JdbcURL='jdbc:mariadb://localhost:3306/elsewhere' WHERE Name='" + DB + "'");
      }
      // Reuses the same arguments, so only the changed JdbcURL differs between the two runs.
      out[1] = ToolTestDb.out(() -> AgCheckDBSetup.main(a));
    });
    assertTrue(out[0].contains("Database consistency test passed!"), out[0]);
    assertTrue(out[1].contains("Database Consistency Test Failed") && out[1].contains("No mention of " + DB + " in JDBC Driver URL"), out[1]);
  }

  @Test
  void agChangeDBNameRenamesInTheSystemDatabase(@TempDir Path dir) throws Exception {
    ToolTestDb.inRoot(dir, () -> {
      SystemDb.make(DB);
      AgConnection c = SystemDb.open(DB);
      // Adds a second AgInfo entry, tools_userdb, for the case 4 rename to find.
      InfoHelper.insert(c, "tools_userdb", null, UUID.generate(), null, ToolTestDb.URL + "tools_userdb", null, ToolTestDb.LDS_KEY, null, null,
          1, 1, 2, "4.0", null, ToolTestDb.USER, ToolTestDb.PASSWORD);
      c.close();
      // Case 2: a single database renames its own entry and root.
      AgChangeDBName.main(new String[] { "-C", "2", "-d", DB, "-n", "tools_renamed", "-U", ToolTestDb.USER, "-P", ToolTestDb.PASSWORD,
          "-J", ToolTestDb.LDS_KEY, "-L", ToolTestDb.URL + DB, "-D", ToolTestDb.PLATFORMS });
      // Case 4: the user database's entry in the system database named by -S.
      AgChangeDBName.main(new String[] { "-C", "4", "-S", DB, "-d", "tools_userdb", "-n", "tools_userdb2", "-U", ToolTestDb.USER,
          "-P", ToolTestDb.PASSWORD, "-J", ToolTestDb.LDS_KEY, "-L", ToolTestDb.URL + DB, "-D", ToolTestDb.PLATFORMS });
    });
    // Exactly two entries must remain, listed in name order, and neither of the original names is
    // among them.
    assertEquals("tools_renamed tools_userdb2", query("SELECT Name FROM AgInfo ORDER BY Name"));
    assertEquals(ToolTestDb.URL + "tools_userdb2", query("SELECT JdbcURL FROM AgInfo WHERE Name='tools_userdb2'"));
    // The row whose Resource_SID equals its Parent_SID must carry the user database's new name.
    assertEquals("tools_userdb2", query("SELECT Resource_Name FROM AgResources WHERE Resource_SID=Parent_SID"));
    // Case 4 naming the system database by its entry: the entry now points at the renamed user database.
    ToolTestDb.inRoot(dir, () -> AgChangeDBName.main(new String[] { "-C", "4", "-S", "tools_renamed", "-d", "tools_userdb2", "-n", "tools_userdb3",
        "-U", ToolTestDb.USER, "-P", ToolTestDb.PASSWORD, "-J", ToolTestDb.LDS_KEY, "-L", ToolTestDb.URL + DB, "-D", ToolTestDb.PLATFORMS }));
    // This run names the system database by its renamed entry, not by DB, and the check reads that
    // entry's DataDB column rather than its Name.
    assertEquals("tools_userdb3", query("SELECT DataDB FROM AgInfo WHERE Name='tools_renamed'"));
  }
}
