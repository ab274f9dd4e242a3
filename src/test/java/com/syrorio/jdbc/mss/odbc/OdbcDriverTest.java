/*
 * Runs the ODBC driver against a live database. A fresh database is created for each process, one
 * ODBC connection is opened on it and two rows are stored. Each test then reads or changes data
 * through that shared connection. Tests that add rows or switch off auto-commit undo it before
 * they end, because every test sees the same connection and the same two rows, in any order.
 * Teardown closes the connection and drops the database.
 */
package com.syrorio.jdbc.mss.odbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ODBC driver over its native layer (target/native) and unixODBC, on the data source
 * "syrotest" of src/test/resources/odbc.ini (MariaDB's ODBC driver on localhost:3306).
 */
class OdbcDriverTest
{
    /**
     * Each default can be replaced with a system property, such as test.db.url.
     */
    static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
    static final String USER = System.getProperty("test.db.user", "syrotest");
    static final String PASSWORD = System.getProperty("test.db.password", "syrotest");
    /**
     * The process id in the name keeps concurrent runs from sharing a database.
     */
    static final String DB = "odbc_driver" + ProcessHandle.current().pid();
    /**
     * 30,000 characters, to check that a long TEXT value comes back whole.
     */
    static final String LONG_TEXT = "0123456789".repeat(3000);
    static Connection c;

    @BeforeAll
    static void connect() throws Exception
    {
        // The database is made over a direct connection to the server, and the ODBC connection
        // then moves into it with setCatalog.
        try (Connection m = DriverManager.getConnection(URL, USER, PASSWORD)) {
            m.createStatement().execute("CREATE DATABASE " + DB);
        }
        Class.forName("com.syrorio.jdbc.mss.odbc.AgOdbcDriver");
        // The name after the prefix is the ODBC data source, which must be defined in the ODBC
        // configuration.
        c = DriverManager.getConnection("jdbc:sssw:odbc:syrotest", USER, PASSWORD);
        c.setCatalog(DB);
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(40), price DECIMAL(8,2), made DATE, at DATETIME, note TEXT)");
        // Non-ASCII text and a leap day exercise character and date conversion.
        s.executeUpdate("INSERT INTO items VALUES (1, 'Grüße', 12.50, '2024-02-29', '2024-02-29 13:14:15', '" + LONG_TEXT + "')");
        // An all-NULL row, for the wasNull checks.
        s.executeUpdate("INSERT INTO items VALUES (2, NULL, NULL, NULL, NULL, NULL)");
        s.close();
    }

    @AfterAll
    static void close() throws Exception
    {
        // c is null when connect failed before opening it.
        if (c != null)
            c.close();
        try (Connection m = DriverManager.getConnection(URL, USER, PASSWORD)) {
            m.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
        }
    }

    @Test
    void queryReadsEveryKindOfValue() throws Exception
    {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM items ORDER BY id")) {
            assertEquals(Types.DATE, rs.getMetaData().getColumnType(4));
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("id"));
            assertEquals("Grüße", rs.getString(2));
            assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(3));
            assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(4));
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15"), rs.getTimestamp(5));
            assertEquals(LONG_TEXT, rs.getString(6));
            assertTrue(rs.next());
            assertNull(rs.getString(2));
            assertTrue(rs.wasNull());
            // A NULL read as int gives 0, and only wasNull tells it apart from a stored 0.
            assertEquals(0, rs.getInt(3));
            assertTrue(rs.wasNull());
            assertFalse(rs.next());
        }
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT name FROM items WHERE id = 1")) {
            assertTrue(rs.next());
            byte[] b = new byte[8];
            // getUnicodeStream yields UTF-16BE, and this read returns 6 bytes: the three two-byte
            // characters G, r and ü.
            assertEquals("Grü", new String(b, 0, rs.getUnicodeStream(1).read(b), "UTF-16BE"), "half the buffer is read, in whole characters");
        }
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT note FROM items WHERE id = 1")) {
            assertTrue(rs.next());
            InputStream in = rs.getUnicodeStream(1);
            // The note starts "0123", so its bytes are 00 30 00 31 00 32 00 33. The three single
            // reads take 00, 30 and 00, and the low byte 31 is then held.
            assertEquals(0, in.read(), "a single-byte read gives the high byte of a character");
            assertEquals('0', in.read(), "and the next one its low byte");
            assertEquals(0, in.read());
            byte[] b = new byte[4];
            assertEquals(1, in.read(b), "a buffer read after it gives the held low byte first");
            assertEquals('1', b[0]);
            // The next read fills the buffer with whole characters, 00 32 00 33, which decode to
            // "23".
            assertEquals("23", new String(b, 0, in.read(b), "UTF-16BE"));
        }
        SQLException x = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM nothing"));
        // 42S02 is the standard SQLSTATE for a missing table.
        assertEquals("42S02", x.getSQLState());
    }

    @Test
    void preparedStatementTakesParameters() throws Exception
    {
        PreparedStatement ins = c.prepareStatement("INSERT INTO items (id, name, price, made, at) VALUES (?, ?, ?, ?, ?)");
        ins.setInt(1, 3);
        ins.setString(2, "drei");
        ins.setBigDecimal(3, new BigDecimal("3.30"));
        ins.setDate(4, java.sql.Date.valueOf("2020-01-02"));
        ins.setNull(5, Types.TIMESTAMP);
        assertEquals(1, ins.executeUpdate());
        ins.close();
        PreparedStatement q = c.prepareStatement("SELECT name, price, at FROM items WHERE id = ? AND made = ?");
        q.setInt(1, 3);
        q.setDate(2, java.sql.Date.valueOf("2020-01-02"));
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        assertEquals("drei", rs.getString(1));
        // Compared as a double with a tolerance, since 3.30 is not exact in binary.
        assertEquals(3.3, rs.getDouble(2), 0.001);
        assertNull(rs.getTimestamp(3));
        rs.close();
        q.close();
        // Row 3 is removed so the other tests still find only rows 1 and 2.
        c.createStatement().executeUpdate("DELETE FROM items WHERE id = 3");
    }

    @Test
    void callReadsOutputParameters() throws Exception
    {
        // Both outputs lie past the range of smaller Java types: a needs every digit of a long,
        // and b is too large for a signed byte.
        c.createStatement().executeUpdate("CREATE PROCEDURE outs(OUT a BIGINT, OUT b TINYINT UNSIGNED) BEGIN SET a = 9007199254740993; SET b = 200; END");
        try (CallableStatement cs = c.prepareCall("{call outs(?, ?)}")) {
            cs.registerOutParameter(1, Types.BIGINT);
            cs.registerOutParameter(2, Types.TINYINT);
            cs.execute();
            // 2^53 + 1 shows the value was not carried through a double.
            assertEquals(9007199254740993L, cs.getLong(1));
            // 200 does not fit a signed byte, so the unsigned column must come back as an Integer;
            // a Short or Byte would not equal it.
            assertEquals(200, cs.getObject(2));
        }
    }

    @Test
    void metadataListsTablesAndColumns() throws Exception
    {
        DatabaseMetaData md = c.getMetaData();
        assertEquals("MariaDB", md.getDatabaseProductName());
        assertTrue(md.supportsOrderByUnrelated());
        assertFalse(md.supportsMixedCaseIdentifiers(), "mixed case is stored, not told apart");
        assertTrue(md.supportsMixedCaseQuotedIdentifiers());
        // Schema and table types are null and the pattern % matches every table name; the database
        // holds only items.
        ResultSet rs = md.getTables(DB, null, "%", null);
        assertTrue(rs.next());
        assertEquals("items", rs.getString("TABLE_NAME"));
        rs.close();
        rs = md.getColumns(DB, null, "items", "%");
        StringBuilder cols = new StringBuilder();
        while (rs.next())
            cols.append(rs.getString("COLUMN_NAME")).append(rs.getInt("ORDINAL_POSITION")).append(rs.getString("IS_NULLABLE")).append(' ');
        rs.close();
        // id is the primary key, so it alone is NOT NULL.
        assertEquals("id1NO name2YES price3YES made4YES at5YES note6YES ", cols.toString());
    }

    @Test
    void commitAndRollback() throws Exception
    {
        // The shared connection leaves auto-commit here and gets it back in finally, whatever
        // fails.
        c.setAutoCommit(false);
        try (Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO items (id) VALUES (9)");
            c.rollback();
            // The rollback undid the insert.
            assertFalse(s.executeQuery("SELECT id FROM items WHERE id = 9").next());
            s.executeUpdate("INSERT INTO items (id) VALUES (9)");
            c.commit();
            assertTrue(s.executeQuery("SELECT id FROM items WHERE id = 9").next());
            s.executeUpdate("DELETE FROM items WHERE id = 9");
            // After an update there is no further result, so getMoreResults is false and the
            // update count is -1.
            assertFalse(s.getMoreResults());
            assertEquals(-1, s.getUpdateCount(), "no result remains");
            c.commit();
        } finally {
            c.setAutoCommit(true);
        }
    }

    /** A statement left open when its connection closes is closed later (as its finalizer does) without harm. */
    @Test
    void statementClosedAfterItsConnection() throws Exception
    {
        Connection other = DriverManager.getConnection("jdbc:sssw:odbc:syrotest", USER, PASSWORD);
        Statement s = other.createStatement();
        s.executeQuery("SELECT 1");
        // The connection closes while its statement and result set are still open.
        other.close();
        s.close();
        Statement t = c.createStatement();
        // c is still usable after the other connection closed.
        assertTrue(t.executeQuery("SELECT COUNT(*) FROM " + DB + ".items").next(), "the other connection still works");
        t.close();
    }

    @Test
    void wrongPasswordIsRefused()
    {
        SQLException x = assertThrows(SQLException.class,
            () -> DriverManager.getConnection("jdbc:sssw:odbc:syrotest", USER, PASSWORD + "-wrong"));
        // 28000 is the SQLSTATE for invalid authorization, and 1045 is the server's own
        // access-denied code.
        assertEquals("28000", x.getSQLState());
        assertEquals(1045, x.getErrorCode());
    }
}
