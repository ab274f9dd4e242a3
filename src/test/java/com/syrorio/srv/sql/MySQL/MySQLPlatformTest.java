/*
 * Runs the MySQL platform's generators, connection classes and profile settings against a live
 * server reached through the MariaDB driver. The platform manager is loaded from the
 * dbplatforms.meta resource on the class path. One test builds a table from metadata inside a
 * database made for the run, then inserts, reads the generated key, updates, queries and
 * outer-joins, all through generated SQL. A second test checks what the profile wires in, and a
 * third checks that the type mapping refuses CLOB.
 */
package com.syrorio.srv.sql.MySQL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiDBPlatformMgr;
import com.syrorio.db.api.AgiSqlDMLGenerator;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.AgResultSet;
import com.syrorio.srv.sql.TypeNotSupportedException;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * The MySQL platform, as the platform manager hands it out from the shipped profile, against the
 * MariaDB of the test machine.
 */
public class MySQLPlatformTest
{
    /**
     * Connection settings come from system properties when they are set, and from these defaults
     * otherwise.
     */
    static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
    static final String USER = System.getProperty("test.db.user", "syrotest");
    static final String PASSWORD = System.getProperty("test.db.password", "syrotest");
    /**
     * The process id suffix keeps two runs on the same server from sharing a database.
     */
    static final String DB = "mysql_platform" + ProcessHandle.current().pid();

    static AgiDBPlatformMgr platforms() throws Exception
    {
        // The resource is turned into a file path, so this works only when the resource is a plain
        // file on disk, not an entry inside a jar.
        return AgDBMSPlatformMgr.initialize(new File(MySQLPlatformTest.class.getResource("/dbplatforms.meta").toURI()).getPath());
    }

    static void admin(String sql) throws SQLException
    {
        // Admin statements connect to the server URL, which names no database.
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement())
        {
            s.executeUpdate(sql);
        }
    }

    @Test
    public void tableIsCreatedFilledReadAndDropped() throws Exception
    {
        AgiDBPlatformMgr mgr = platforms();
        AgMetaData table = MetaDataParser.fromString(
            "TABLE { Name = \"mysql_orders\"\n"
            + "  COLUMN { Name = \"id\"  _ColType = \"INTEGER\"  _AutoInc = true }\n"
            + "  COLUMN { Name = \"customer\"  _ColType = \"VARCHAR\"  _Width = 40  _NotNull = 1 }\n"
            + "  COLUMN { Name = \"amount\"  _ColType = \"DECIMAL\"  _Width = 10  _Scale = 2 }\n"
            + "  PRIMARYKEY { _Columns = [\"id\"] } }", null);
        // The database must exist before the connection below, whose URL names it.
        admin("CREATE DATABASE IF NOT EXISTS " + DB);
        // The URL is the server URL plus DB, so the factory connects straight into the new
        // database.
        AgConnection conn = AgConnectionFactory.create(
            dbEnv.create(DB, USER, PASSWORD, "MySQL", URL + DB, null, null), false);
        try
        {
            assertTrue(conn instanceof AgDB);
            Statement st = conn.createStatement();
            // The DDL generator is given the live connection and runs its statement on that same
            // connection.
            st.executeUpdate(mgr.getDDLGenerator("MySQL").generateCreateStmt(table, conn));

            AgiSqlDMLGenerator dml = mgr.getDMLGenerator("MySQL");
            // Only customer and amount are inserted; id comes from auto-increment.
            PreparedStatement insert = conn.prepareStatement(
                dml.generateInsertStmt(new String[] { "customer", "amount" }, new String[] { "?", "?" }, table));
            insert.setString(1, "acme");
            insert.setBigDecimal(2, new BigDecimal("12.50"));
            assertEquals(1, insert.executeUpdate());

            // The table is new and has one row, so the generated key read back is 1.
            ResultSet rs = st.executeQuery(dml.generateAutoIncrStmt(table, "id", conn));
            assertTrue(rs instanceof AgResultSet);
            assertTrue(rs.next());
            long id = rs.getLong(1);
            assertEquals(1L, id);

            // Each set column gets " = ?" appended, so parameter 1 is the amount and parameter 2
            // is the id in the where clause.
            PreparedStatement update = conn.prepareStatement(
                dml.generateUpdateStmt(new String[] { "amount" }, new String[] { " = ?" }, table, "id = ?"));
            update.setBigDecimal(1, new BigDecimal("20.00"));
            update.setLong(2, id);
            assertEquals(1, update.executeUpdate());

            rs = st.executeQuery("SELECT customer, amount FROM mysql_orders");
            assertTrue(rs.next());
            assertEquals("acme", rs.getString(1));
            assertEquals(new BigDecimal("20.00"), rs.getBigDecimal(2));
            assertFalse(rs.next());

            // The server reports the current user as user@host, so only the prefix is checked.
            rs = st.executeQuery(dml.generateUserNameStmt(USER));
            assertTrue(rs.next());
            assertTrue(rs.getString(1).startsWith(USER + "@"), rs.getString(1));

            // a nested outer join: orders to customers to regions, in MySQL's native syntax
            st.executeUpdate("CREATE TABLE mysql_customers (name VARCHAR(40), region INTEGER)");
            st.executeUpdate("CREATE TABLE mysql_regions (id INTEGER, label VARCHAR(20))");
            // Two join steps chained through c: orders to customers, then customers to regions.
            AgMetaData joins = MetaDataParser.fromString("OUTERJOIN {\n"
                + "  OUTERJOININFO { LeftTable = \"mysql_orders\"  LeftAlias = \"o\"  LeftColumn = \"o.customer\"\n"
                + "    RightTable = \"mysql_customers\"  RightAlias = \"c\"  RightColumn = \"c.name\" }\n"
                + "  OUTERJOININFO { LeftTable = \"mysql_customers\"  LeftAlias = \"c\"  LeftColumn = \"c.name\"\n"
                + "    RightTable = \"mysql_regions\"  RightAlias = \"r\"  RightColumn = \"r.label\" } }", null);
            // FromOuterSyntax holds the whole FROM clause of the join.
            rs = st.executeQuery("SELECT o.customer, c.name, r.label FROM "
                + dml.generateNativeOuterJoinMeta(joins).getStringValue("FromOuterSyntax"));
            assertTrue(rs.next());
            assertEquals("acme", rs.getString(1));
            // mysql_customers is empty, so the outer join keeps the single order row and gives
            // null for c.name.
            assertEquals(null, rs.getString(2));
            assertFalse(rs.next());

            // The tables are dropped here; the database itself is dropped in finally even when an
            // assertion fails.
            st.executeUpdate("DROP TABLE mysql_orders, mysql_customers, mysql_regions");
        }
        finally
        {
            conn.close();
            admin("DROP DATABASE IF EXISTS " + DB);
        }
    }

    @Test
    public void profileWiresTheMySQLPlatform() throws Exception
    {
        AgiDBPlatformMgr mgr = platforms();
        // getPlatform is asked with the lowercase name, while the generator getters take "MySQL";
        // both forms resolve.
        AgiDBPlatform mysql = mgr.getPlatform("mysql");
        assertEquals("org.mariadb.jdbc.Driver", mysql.getDefaultJdbcDriver());
        assertTrue(mysql.getJdbc20DataSourceFactory().getXADataSource() instanceof org.mariadb.jdbc.MariaDbDataSource);
        assertEquals(Boolean.TRUE, mgr.getQGenerator("MySQL").queryDatabase(6, null));
        assertEquals(Boolean.FALSE, mgr.getQGenerator("MySQL").queryDatabase(5, null));
        // the fatal SQL states listed in the profile end a pooled connection
        assertTrue(mgr.getConnMgr("MySQL").isTerminalException(new SQLException("gone", "08S01"), mysql));
        // 23000 is the standard SQL state class for an integrity violation; the connection stays
        // in the pool.
        assertFalse(mgr.getConnMgr("MySQL").isTerminalException(new SQLException("dup", "23000"), mysql));
        // The error message quotes the unknown platform name.
        DBNotSupportedException x = assertThrows(DBNotSupportedException.class, () -> mgr.getDDLGenerator("NoSuchDB"));
        assertTrue(x.getMessage().contains("'NoSuchDB'"), x.getMessage());
    }

    @Test
    public void unsupportedTypeIsRefused()
    {
        // CLOB has no mapping here either, matching the refusal in the DDL generator test.
        assertThrows(TypeNotSupportedException.class, () -> MySQL.getTypeString(Types.CLOB, -1, -1));
    }
}
