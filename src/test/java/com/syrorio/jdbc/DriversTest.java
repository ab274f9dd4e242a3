/*
 * Checks the JDBC drivers without a database. It covers which driver DriverManager picks for each
 * URL prefix, and that the Oracle drivers fail to connect when their native library can't load yet
 * ignore other URLs. It also checks how JdbcParser rewrites escape syntax, that big integers
 * convert without loss, and that a fresh statement reports no further results.
 */
package com.syrorio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.syrorio.jdbc.jutil.JdbcParser;

/**
 * The drivers register with DriverManager under their URL prefixes; the Oracle drivers answer a
 * connect with their own SQLException when their native library (the Oracle client) is missing.
 */
class DriversTest
{
    @Test
    void driversAreFoundForTheirPrefixes() throws Exception
    {
        // Loading each class runs its static setup, which registers the driver with DriverManager.
        Class.forName("com.syrorio.jdbc.oracle.Driver");
        Class.forName("com.syrorio.jdbc.oracle8.Driver");
        Class.forName("com.syrorio.jdbc.mss.odbc.AgOdbcDriver");
        // Both Oracle drivers may claim this prefix, so only the package is checked.
        assertTrue(DriverManager.getDriver("jdbc:sssw:oracle:ORCL").getClass().getName().startsWith("com.syrorio.jdbc.oracle"));
        assertEquals(com.syrorio.jdbc.mss.odbc.AgOdbcDriver.class, DriverManager.getDriver("jdbc:sssw:odbc:dsn").getClass());
        Driver odbc = new com.syrorio.jdbc.mss.odbc.AgOdbcDriver();
        assertFalse(odbc.acceptsURL("jdbc:sssw:oracle:ORCL"));
        // The bare prefix, with nothing after it, is refused.
        assertFalse(new com.syrorio.jdbc.oracle8.Driver().acceptsURL("jdbc:sssw:oracle:"), "a prefix without a server");
    }

    @Test
    void oracleDriversNeedTheirLibraries()
    {
        Properties p = new Properties();
        p.setProperty("user", "scott");
        p.setProperty("password", "tiger");
        SQLException x = assertThrows(SQLException.class, () -> new com.syrorio.jdbc.oracle.Driver().connect("jdbc:sssw:oracle:ORCL", p));
        assertTrue(x.getMessage().contains("agora_jni"), x.getMessage());
        x = assertThrows(SQLException.class, () -> new com.syrorio.jdbc.oracle8.Driver().connect("jdbc:sssw:oracle:ORCL", p));
        assertTrue(x.getMessage().contains("agora8_jni"), x.getMessage());
        // A URL that isn't theirs gives null rather than an exception, as the Driver contract
        // asks.
        assertNull(assertDoesNotThrow(() -> new com.syrorio.jdbc.oracle.Driver().connect("jdbc:other:x", p)), "another driver's URL");
        assertNull(assertDoesNotThrow(() -> new com.syrorio.jdbc.oracle8.Driver().connect("jdbc:other:x", p)));
    }

    @Test
    void escapesAreRewritten() throws Exception
    {
        // The fn escape is unwrapped to its function, and ordinary parentheses are left alone.
        assertEquals("SELECT (a), UCASE(b) FROM t", new JdbcParser("SELECT (a), {fn UCASE(b)} FROM t").getPrepareStmt());
        assertEquals("SELECT * FROM {oj a LEFT OUTER JOIN b ON a.id = b.id}",
            new JdbcParser("SELECT * FROM {oj a LEFT OUTER JOIN b ON a.id = b.id}").getPrepareStmt(), "an unknown escape is kept");
        // A call escape with a return value becomes an assignment, where the first ? takes the
        // result.
        assertEquals("? := p(?);", new JdbcParser("{?= call p(?)}").stripJdbcPackaging());
    }

    @Test
    void oracleBigintsKeepEveryDigit() throws Exception
    {
        // 9007199254740993 is 2^53 + 1, which a double cannot hold, so going through a double
        // would give 9007199254740992.
        BigDecimal big = new BigDecimal("9007199254740993");
        assertEquals(big, com.syrorio.jdbc.oracle.OraTypeMgr.stringToBigDecimal("9007199254740993", Types.BIGINT));
        assertEquals(big, com.syrorio.jdbc.oracle8.OraTypeMgr.stringToBigDecimal("9007199254740993", Types.BIGINT));
    }

    @Test
    void oracleStatementsEndTheirResults() throws Exception
    {
        // The usual loop runs while getMoreResults() is true or getUpdateCount() is not -1.
        java.sql.Statement s = new com.syrorio.jdbc.oracle.Statement(null, null, 10);
        // Statements made with null arguments and never executed already report the end.
        assertFalse(s.getMoreResults());
        assertEquals(-1, s.getUpdateCount());
        s = new com.syrorio.jdbc.oracle8.Statement(null, null, 10);
        assertFalse(s.getMoreResults());
        assertEquals(-1, s.getUpdateCount());
    }
}
