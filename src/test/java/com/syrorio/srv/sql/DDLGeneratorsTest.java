/*
 * Checks the SQL text that each platform's DDL generator produces for one shared table definition.
 * The generators are loaded by reflection from platform package names, so the expected output for
 * every platform is held as plain data. Most tests only compare strings. The auto-increment test
 * instead runs the Informix.Cloudscape and Microsoft.Access generators' main methods, captures
 * what they print on standard output and then queries the created table over JDBC. Further tests
 * cover quoting of string defaults, names for unnamed foreign keys, null temporal values in the
 * query generators, refusal of an unknown column type and ALTER statements chosen by each column's
 * State.
 */
package com.syrorio.srv.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * One table definition through each platform's DDL generator.
 */
public class DDLGeneratorsTest
{
    /**
     * Several tests do text replacements on this string: "_NotNull = 1" must stay written exactly
     * this way, and " } }" occurs only once, closing PRIMARYKEY and then TABLE.
     */
    static final String TABLE =
        "TABLE { Name = \"orders\"\n"
        + "  COLUMN { Name = \"id\"  _ColType = \"INTEGER\" }\n"
        + "  COLUMN { Name = \"customer\"  _ColType = \"VARCHAR\"  _Width = 40  _NotNull = 1 }\n"
        + "  COLUMN { Name = \"amount\"  _ColType = \"DECIMAL\"  _Width = 10  _Scale = 2 }\n"
        + "  COLUMN { Name = \"placed\"  _ColType = \"TIMESTAMP\" }\n"
        + "  PRIMARYKEY { _Columns = [\"id\"] } }";

    static AgMetaData table() throws Exception
    {
        return MetaDataParser.fromString(TABLE, null);
    }

    /**
     * For example, "Oracle.Oracle8" loads com.syrorio.srv.sql.Oracle.Oracle8.SqlDDLGenerator; each
     * generator needs a no-argument constructor.
     */
    static AgiSqlDDLGenerator generator(String platform) throws Exception
    {
        return (AgiSqlDDLGenerator) Class.forName("com.syrorio.srv.sql." + platform + ".SqlDDLGenerator")
            .getDeclaredConstructor().newInstance();
    }

    /** Platform package, then the column type texts its CREATE TABLE must hold. */
    static final String[][] EXPECTED = {
        { "MySQL", "id INTEGER NOT NULL", "customer VARCHAR(40) NOT NULL", "amount DECIMAL(10, 2)", "placed DATETIME", ") ENGINE=InnoDB" },
        { "IBM.DB2", "customer VARCHAR(40) NOT NULL", "amount DECIMAL(10, 2)", "placed TIMESTAMP" },
        { "Informix.Cloudscape", "id INT", "customer VARCHAR(40)  NOT NULL", "amount DECIMAL(10, 2)", "placed TIMESTAMP", "CONSTRAINT ordersPKey PRIMARY KEY ( id )" },
        { "Informix.OnLineDynamicServer", "customer VARCHAR(40) NOT NULL", "placed DATETIME YEAR TO FRACTION" },
        { "Microsoft.Access", "customer VARCHAR(40)  NOT NULL", "placed DATETIME" },
        { "Microsoft.SQLServer", "customer VARCHAR(40) NOT NULL", "placed DATETIME NULL" },
        { "Oracle.Oracle", "id NUMBER(9)", "amount NUMBER(10, 2)", "placed DATE" },
        { "Oracle.Oracle8", "id NUMBER(9)", "amount NUMBER(10, 2)", "placed DATE" },
        { "Sybase.SQLAnywhere", "customer VARCHAR(40) NOT NULL", "placed TIMESTAMP NULL" },
        { "Sybase.SQLServer", "id INT NOT NULL", "customer VARCHAR(40) NOT NULL", "placed DATETIME NULL" },
    };

    /** _NotNull is written as 1 (the system schema's form) or as true: each platform honours both. */
    @Test
    public void eachPlatformWritesItsCreateTableAndIndex() throws Exception
    {
        AgMetaData index = MetaDataParser.fromString(
            "INDEX { Name = \"orders_cust\"  _Table = \"orders\"  _Columns = [\"customer\"] }", null);
        // Each platform runs twice, once with _NotNull = 1 and once with _NotNull = true, and the
        // same expected texts must hold for both passes.
        for (String notNull : new String[] { "_NotNull = 1", "_NotNull = true" })
        for (String[] expected : EXPECTED)
        {
            AgiSqlDDLGenerator gen = generator(expected[0]);
            // The second argument is null, so these generators work without a connection.
            String sql = gen.generateCreateStmt(MetaDataParser.fromString(TABLE.replace("_NotNull = 1", notNull), null), null);
            assertTrue(sql.startsWith("CREATE TABLE orders"), expected[0] + ": " + sql);
            // Every platform must write the primary key with exactly these spaces.
            assertTrue(sql.contains("PRIMARY KEY ( id )"), expected[0] + ": " + sql);
            // The loop starts at 1 because element 0 holds the platform package name.
            for (int i = 1; i < expected.length; i++)
                assertTrue(sql.contains(expected[i]), expected[0] + " lacks " + expected[i] + ": " + sql);
            // Informix.Cloudscape is skipped here; its index statement is not checked.
            if (!expected[0].equals("Informix.Cloudscape"))
                assertEquals("CREATE INDEX orders_cust ON orders (customer)", gen.generateCreateIndexStmt(index), expected[0]);
        }
    }

    /**
     * Cloudscape's generator runs its DEFAULT AUTOINCREMENT table and its ALTERs on the Cloudscape
     * driver (Derby underneath), printing them with -v; the driver leaves string values as sent.
     * Access's prints the same ALTERs.
     */
    @Test
    public void cloudscapeCreatesAnAutoIncrementTable(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
    {
        // In the alter file, State = 1 marks the column for adding, as the MySQL ALTER test below
        // also shows.
        java.nio.file.Path meta = dir.resolve("items.meta"), alter = dir.resolve("alter.meta");
        java.nio.file.Files.writeString(meta, "TABLE { Name = \"items\"  COLUMN { Name = \"id\"  _ColType = \"INTEGER\"  _AutoInc = true }\n"
            + "  COLUMN { Name = \"title\"  _ColType = \"VARCHAR\"  _Width = 40  _NotNull = 1 }  PRIMARYKEY { _Columns = [\"id\"] } }");
        java.nio.file.Files.writeString(alter, "TABLE { Name = \"items\"  COLUMN { Name = \"note\"  _ColType = \"VARCHAR\"  _Width = 30  State = 1 } }");
        // A database folder under the temp directory; ";create=true" is added only for the first
        // connection, the one that makes it.
        String url = "jdbc:cloudscape:" + dir.resolve("db");
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // Auto-flush makes everything printed reach the buffer. The original stream is restored in
        // finally so that later tests print normally.
        System.setOut(new java.io.PrintStream(printed, true));
        try
        {
            // Both main methods run inside this JVM, so all they print lands in the captured
            // buffer.
            com.syrorio.srv.sql.Informix.Cloudscape.SqlDDLGenerator.main(
                new String[] { "-v", "-e", "-L", url + ";create=true", "-c", meta.toString(), "-a", alter.toString() });
            // The Access run is given no connection URL; per the javadoc it only prints its
            // ALTERs.
            com.syrorio.srv.sql.Microsoft.Access.SqlDDLGenerator.main(new String[] { "-v", "-D", "x", "-a", alter.toString() });
        }
        finally
        {
            System.setOut(out);
        }
        // With a limit of -1, split keeps trailing empty pieces, so pieces minus one counts the
        // matches. For example, "A x B x" splits into three pieces, which gives 2: one ALTER from
        // each generator. The parentheses are escaped because the text is a regular expression.
        assertEquals(2, printed.toString().split("ALTER TABLE items ADD COLUMN note VARCHAR\\(30\\)", -1).length - 1, printed.toString());
        // The database exists now, so this URL no longer carries create=true.
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(url); java.sql.Statement s = c.createStatement())
        {
            // id is left out, so it must be generated.
            s.executeUpdate("INSERT INTO items (title) VALUES ('a')");
            s.executeUpdate("INSERT INTO items (title, note) VALUES ('DEFAULT AUTOINCREMENT', 'b')");
            java.sql.ResultSet r = s.executeQuery("SELECT MAX(id), MIN(title), MAX(note) FROM items");
            r.next();
            // Two rows with a maximum id of 2 show that both inserts got generated ids.
            assertEquals(2, r.getInt(1), "ids are generated");
            // 'D' (68) sorts before 'a' (97), so MIN picks the second row's title, which is stored
            // exactly as sent.
            assertEquals("DEFAULT AUTOINCREMENT", r.getString(2));
            // The first row's note is null and MAX ignores nulls, so the result is 'b'.
            assertEquals("b", r.getString(3));
            // Giving only id leaves title null, which breaks its NOT NULL rule.
            assertThrows(java.sql.SQLException.class, () -> s.executeUpdate("INSERT INTO items (id) VALUES (9)"), "title is NOT NULL");
        }
    }

    /** A quote inside a string default is doubled, so the literal holds the whole value. */
    @Test
    public void stringDefaultKeepsItsQuote() throws Exception
    {
        for (String platform : new String[] { "IBM.DB2", "Informix.OnLineDynamicServer", "Microsoft.SQLServer",
                                              "MySQL", "Sybase.SQLAnywhere", "Sybase.SQLServer" })
        {
            String sql = generator(platform).generateCreateStmt(MetaDataParser.fromString(
                TABLE.replace("_NotNull = 1", "_NotNull = 1  DefValue = \"O'Brien\""), null), null);
            // O'Brien becomes 'O''Brien', so the closing quote of the literal is not taken from
            // inside the value.
            assertTrue(sql.contains("DEFAULT 'O''Brien'"), platform + ": " + sql);
        }
    }

    /** A table that references two tables without naming the keys gets two distinct constraint names. */
    @Test
    public void unnamedForeignKeysGetDistinctNames() throws Exception
    {
        for (String platform : new String[] { "Informix.Cloudscape", "Microsoft.Access", "Oracle.Oracle", "Oracle.Oracle8" })
        {
            // The two foreign keys are inserted after PRIMARYKEY, inside TABLE; neither one names
            // its constraint.
            String sql = generator(platform).generateCreateStmt(MetaDataParser.fromString(TABLE.replace(" } }",
                " }\n  FOREIGNKEY { _Columns = [\"customer\"]  _RefTable = \"customers\"  _RefCols = [\"name\"] }\n"
                + "  FOREIGNKEY { _Columns = [\"id\"]  _RefTable = \"invoices\"  _RefCols = [\"id\"] } }"), null), null);
            // The group captures each constraint name up to the next whitespace; the first two
            // matches are compared.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("CONSTRAINT (\\S+) FOREIGN KEY").matcher(sql);
            assertTrue(m.find(), platform + ": " + sql);
            String first = m.group(1);
            assertTrue(m.find(), platform + ": " + sql);
            assertNotEquals(first, m.group(1), platform + ": " + sql);
        }
    }

    /** A null date, time or timestamp value passes the conversion for an insert unchanged. */
    @Test
    public void nullDateValueIsConvertedToNull() throws Exception
    {
        for (String platform : new String[] { "Informix.OnLineDynamicServer", "Microsoft.SQLServer" })
        {
            AgiSqlQGenerator q = (AgiSqlQGenerator) Class.forName("com.syrorio.srv.sql." + platform + ".SqlQGenerator")
                .getDeclaredConstructor().newInstance();
            for (int type : new int[] { java.sql.Types.DATE, java.sql.Types.TIME, java.sql.Types.TIMESTAMP })
                assertEquals(null, q.queryDatabase(3, new com.syrorio.srv.dbutil.ConvertInfo(type, null, -1)), platform);
        }
    }

    @Test
    public void unsupportedColumnTypeIsRefused() throws Exception
    {
        AgMetaData t = table();
        // The first child is the id column, whose type becomes CLOB.
        t.getFirstChild().setValue("_ColType", "CLOB");
        MalformedMetaDataException x = assertThrows(MalformedMetaDataException.class,
            () -> generator("MySQL").generateCreateStmt(t, null));
        // The message carries the numeric JDBC type code, here java.sql.Types.CLOB.
        assertTrue(x.getMessage().contains("unknown data type. Unknown Type : " + java.sql.Types.CLOB), x.getMessage());
    }

    @Test
    public void alterAddsAndDropsByState() throws Exception
    {
        // Three columns carry States 1, 2 and 3.
        AgMetaData t = MetaDataParser.fromString(
            "TABLE { Name = \"orders\"  COLUMN { Name = \"note\"  _ColType = \"LONGVARCHAR\"  State = 1 }\n"
            + "  COLUMN { Name = \"placed\"  State = 2 }  COLUMN { Name = \"amount\"  State = 3 } }", null);
        Vector errors = new Vector();
        String[] sqls = generator("MySQL").generateAlterStmts(t, errors, null);
        // Three columns give only two statements plus one recorded error: note (State 1) is added,
        // placed (State 2) is dropped, and amount (State 3) produces no SQL but goes into errors.
        assertEquals(2, sqls.length);
        // MySQL maps LONGVARCHAR to LONGTEXT.
        assertEquals("ALTER TABLE orders ADD COLUMN note LONGTEXT", sqls[0]);
        assertEquals("ALTER TABLE orders DROP COLUMN placed", sqls[1]);
        assertEquals(1, errors.size());
    }
}
