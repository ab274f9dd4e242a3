/*
 * Runs database tools (isql, dbsupports, dbTypes, PvDBMeta, PvDatabase, WebbaseInfoAccessRights)
 * against two MariaDB databases reached through the MySQL platform profile. DB holds customers and
 * an orders table with a foreign key to it, and COPY starts empty. The schema that PvDBMeta reads
 * from DB is rebuilt in COPY by PvDatabase. The last test wraps the JDBC connection in proxies so
 * that a second client inserts a row after each of the tool's inserts. It checks that each
 * access-rights row keeps its own generated ID.
 */
package com.syrorio.srv.dbutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.srv.dbtools.ToolTestDb;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** isql, dbsupports, dbTypes, PvDBMeta and PvDatabase on a MariaDB database through the MySQL platform. */
class DbUtilToolsTest {
  static final String DB = "tools_dbutil_" + ProcessHandle.current().pid(); // runs of other checkouts may overlap
  /**
   * Empty target that PvDatabase fills from the schema file written from DB.
   */
  static final String COPY = DB + "_copy";

  @BeforeAll
  static void setUp() throws Exception {
    // The foreign key from orders to customers is what the schema round trip must carry over.
    ToolTestDb.create(DB, "CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL)",
        "CREATE TABLE orders (id INT PRIMARY KEY, customer INT, total DECIMAL(10,2), FOREIGN KEY (customer) REFERENCES customers(id))");
    ToolTestDb.create(COPY);
  }

  @AfterAll
  static void tearDown() throws Exception {
    ToolTestDb.drop(DB);
    ToolTestDb.drop(COPY);
  }

  @Test
  void isqlRunsTheStatementsTypedUntilQuit(@TempDir Path dir) throws Exception {
    // Statements end at "go" lines and may span lines. The bad table checks that an error is
    // reported and the session goes on, the indented select checks leading spaces, and quit ends
    // the loop.
    String typed = "insert into customers values (7, 'Ada')\ngo\nselect id, name\nfrom customers\ngo\n"
        + "select * from nosuchtable\ngo\n  select name from customers\ngo\nquit\n";
    Path log = dir.resolve("isql.out");
    InputStream in = System.in;
    // isql reads typed input from System.in, so it is swapped in here and always restored in
    // finally.
    System.setIn(new ByteArrayInputStream(typed.getBytes()));
    try {
      // connArgs yields -d DB -K MySQL -L url -U user -P password, followed by -p platforms and -f
      // log.
      ToolTestDb.inRoot(dir, () -> isql.main(ToolTestDb.connArgs(DB, "-d", "-K", "-p", ToolTestDb.PLATFORMS, "-f", log.toString())));
    } finally {
      System.setIn(in);
    }
    String s = Files.readString(log);
    // Result format: column names joined by ", ", a row of = as long as each name, then one line
    // per row.
    assertTrue(s.contains("id, name\n==, ====\n7, Ada\n"), s);
    // The error from the missing table is logged, and the next assertion shows later statements
    // still ran.
    assertTrue(s.contains("** SQLException on Query: "), s);
    assertTrue(s.contains("name\n====\nAda\n"), "an indented select returns its rows: " + s);
  }

  @Test
  void dbsupportsAndDbTypesReportTheDriver(@TempDir Path dir) throws Exception {
    Path sup = dir.resolve("sup.txt");
    Path types = dir.resolve("types.txt");
    ToolTestDb.inRoot(dir, () -> {
      dbsupports.main(ToolTestDb.connArgs(DB, "-d", "-K", "-p", ToolTestDb.PLATFORMS, "-o", sup.toString()));
      dbTypes.main(ToolTestDb.connArgs(DB, "-d", "-K", "-p", ToolTestDb.PLATFORMS, "-o", types.toString()));
    });
    String s = Files.readString(sup);
    // The report opens with a rule line and then the product name the driver reports.
    assertTrue(s.startsWith("============================================================\nMariaDB\n"), s);
    assertTrue(s.contains("\nUnion                                                  : T\n"), s);
    assertTrue(Files.readString(types).contains("\tVARCHAR                      VARCHAR\n"));
  }

  @Test
  void pvDBMetaSchemaMakesTheTablesAgainWithPvDatabase(@TempDir Path dir) throws Exception {
    // The platform profiles must be loaded before AgConnectionFactory can build a MySQL-keyed
    // connection.
    AgDBMSPlatformMgr.initialize(ToolTestDb.PLATFORMS);
    AgConnection conn = AgConnectionFactory.create(dbEnv.create(DB, ToolTestDb.USER, ToolTestDb.PASSWORD, ToolTestDb.LDS_KEY, ToolTestDb.URL + DB, null, null), false);
    // The schema is read from the live database's metadata, including foreign keys and column
    // types.
    AgMetaData schema = PvDBMeta.getDatabaseSchema(conn);
    conn.close();
    AgMetaData orders = schema.findChild("TABLE", "Name", "orders");
    // _RefTable on the FOREIGNKEY child names the referenced table.
    assertNotNull(orders.findChild("FOREIGNKEY", "_RefTable", "customers"));
    assertEquals("DECIMAL", orders.findChild("COLUMN", "Name", "total").getStringValue("_ColType"));

    Path file = dir.resolve("schema.sdl");
    // Written as text so PvDatabase can read it back with -f.
    MetaDataStreamer.toFile(schema, file.toString(), null, MetaDataStreamer.TEXT);
    ToolTestDb.inRoot(dir, () -> PvDatabase.main(ToolTestDb.connArgs(COPY, "-d", "-K", "-p", ToolTestDb.PLATFORMS, "-f", file.toString())));
    // MariaDB treats the database as the JDBC catalog, so COPY is passed as the catalog to
    // getImportedKeys.
    try (Connection c = ToolTestDb.connect(COPY); ResultSet rs = c.getMetaData().getImportedKeys(COPY, null, "orders")) {
      assertTrue(rs.next(), "orders made again with its foreign key");
      assertEquals("customers", rs.getString("PKTABLE_NAME"));
    }
  }

  @Test
  void insertedAccessRightsGetTheirOwnIdsWhileAnotherClientInserts() throws Exception {
    AgDBMSPlatformMgr.initialize(ToolTestDb.PLATFORMS);
    AgConnection conn = AgConnectionFactory.create(dbEnv.create(DB, ToolTestDb.USER, ToolTestDb.PASSWORD, ToolTestDb.LDS_KEY, ToolTestDb.URL + DB, null, null), false);
    // The underlying JDBC connection that the proxies forward every call to.
    Connection real = conn.getInternalConnection();
    // A separate session, so its inserts take auto-increment values that interleave with the
    // tool's.
    Connection other = ToolTestDb.connect(DB);
    // Made here because DB has no AgAccessRights table of its own.
    other.createStatement().executeUpdate("CREATE TABLE AgAccessRights (AccessRightsID INT AUTO_INCREMENT PRIMARY KEY, AccessShortKey VARCHAR(32), AccessExpression LONGBLOB)");
    // another client inserts a row right after each insert of this one
    conn.init((Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class }, (p, m, a) -> {
      // Every Connection call is forwarded; only prepareStatement results are wrapped again.
      Object r = m.invoke(real, a);
      // Each executeUpdate on a wrapped statement is followed by one insert from the other
      // session.
      return !m.getName().equals("prepareStatement") ? r : Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { PreparedStatement.class }, (p2, m2, a2) -> {
        Object r2 = m2.invoke(r, a2);
        if (m2.getName().equals("executeUpdate"))
          other.createStatement().executeUpdate("INSERT INTO AgAccessRights (AccessShortKey) VALUES ('other')");
        return r2;
      });
    }), null, null, 0, null);
    WebbaseInfoAccessRights war = new WebbaseInfoAccessRights();
    war.setReadExpression("true");
    war.setWriteExpression("false");
    // Read and write expressions are stored as two separate rows.
    assertTrue(WebbaseInfoAccessRights.insertWebbaseSecurity(conn, war));
    // Trace: the read row gets 1, the other client takes 2, the write row gets 3, and the other
    // takes 4. The IDs 1 and 3 show each ID belongs to its own insert, not to the latest row.
    assertEquals(1, war.getReadAccessID());
    assertEquals(3, war.getWriteAccessID());
    conn.close();
    other.close();
  }
}
