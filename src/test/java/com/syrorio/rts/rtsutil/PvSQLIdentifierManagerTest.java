/*
 * Exercises an SQL identifier manager limited to 8 characters, with "$" as an extra allowed
 * character. After setCase(false, true), generated names come out upper case. The test covers the
 * validation codes, the names made from free text, and when quoteSQLIdentifier adds double quotes.
 */
package com.syrorio.rts.rtsutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PvSQLIdentifierManagerTest {

  @Test
  void checksAndMakesIdentifiers() {
    // With a limit of 8, "ORDERS$1" is exactly 8 characters and passes, while "CUSTOMERS" has 9
    // and is TOO_LONG.
    PvSQLIdentifierManager m = new PvSQLIdentifierManager(8, "$");
    m.setCase(false, true);
    assertEquals(PvSQLIdentifierManager.OK, m.isIdentifierOK("ORDERS$1"));
    assertEquals(PvSQLIdentifierManager.BAD_CHARACTER, m.isIdentifierOK("1ORDERS"));
    assertEquals(PvSQLIdentifierManager.BAD_CHARACTER, m.isIdentifierOK("MY TABLE"));
    assertEquals(PvSQLIdentifierManager.TOO_LONG, m.isIdentifierOK("CUSTOMERS"));
    m.addIdentifier("ORDERS");
    // Checking against taken names ignores case, so "orders" collides with the stored "ORDERS".
    assertEquals(PvSQLIdentifierManager.TAKEN, m.isIdentifierOK("orders"));

    assertEquals("MY_TABLE", m.makeNewIdentifier("my table"));
    // "ORDERS" is already taken, so the made name gets the suffix 1.
    assertEquals("ORDERS1", m.makeNewIdentifier("orders"));
    // The leading digit gets an X in front, giving X1ABCDEFGHIJ, which is then cut to 8
    // characters: X1ABCDEF.
    assertEquals("X1ABCDEF", m.makeNewIdentifier("1abcdefghij"));

    assertEquals("ORDERS", PvSQLIdentifierManager.quoteSQLIdentifier("ORDERS", true, false));
    assertEquals("\"Orders\"", PvSQLIdentifierManager.quoteSQLIdentifier("Orders", true, false));
    assertEquals("Orders", PvSQLIdentifierManager.quoteSQLIdentifier("Orders", false, false));
    assertEquals("\"my table\"", PvSQLIdentifierManager.quoteSQLIdentifier("my table", false, false));
  }
}
