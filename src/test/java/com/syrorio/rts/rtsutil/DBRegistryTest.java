/*
 * Exercises the registry that keeps database credentials, a default user and mail accounts in a
 * properties file under a root directory. Before each test the root property points at a fresh
 * JUnit temporary directory and the registry is initialized again. After each test the property is
 * cleared, so the tests share no stored entries. The checks cover encrypted storage, lookup and
 * deletion by name, separate version keys, decrypt refusing input that encrypt did not produce,
 * and a six-slot mail account surviving a store and reload.
 */
package com.syrorio.rts.rtsutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.util.AGC;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBRegistryTest {

  /**
   * JUnit makes a new directory for each test method, and it becomes the registry root.
   */
  @TempDir Path dir;
  Path file;

  @BeforeEach
  void useTempRegistry() throws Exception {
    file = dir.resolve("registry.properties");
    // Set before initialize, so the registry starts with the temporary root already in place.
    System.setProperty(AGC.ROOT_PROPERTY, dir.toString());
    DBRegistry.initialize();
  }

  @AfterEach
  void dropTempRegistry() {
    // Clearing the property keeps this temporary root out of later test classes in the same JVM.
    System.clearProperty(AGC.ROOT_PROPERTY);
  }

  /** Credentials go in encrypted, come back per name, and leave again with delDBUserPass. */
  @Test
  void storesCredentialsEncryptedPerDatabase() throws Exception {
    assertTrue(DBRegistry.addDBUserPass("registry_sales", "scott", "tiger:::x"));
    assertTrue(DBRegistry.setDefaultUser("root", "secret"));

    // getDBUserPass gives a two-element array, user first and password second.
    assertArrayEquals(new String[] { "scott", "tiger:::x" }, DBRegistry.getDBUserPass("registry_sales"));
    assertEquals("root", DBRegistry.getDefaultUser());
    assertEquals("secret", DBRegistry.getDefaultPwd());
    assertTrue(Collections.list(DBRegistry.getDBNames()).contains("registry_sales"));
    String stored = Files.readString(file);
    // Either plaintext value appearing anywhere in the raw file fails the test.
    assertFalse(stored.contains("tiger") || stored.contains("secret"), "values are kept encrypted");

    assertTrue(DBRegistry.delDBUserPass("registry_sales"));
    // delDBUserPass reports true only when an entry existed, so the repeated call returns false.
    assertFalse(DBRegistry.delDBUserPass("registry_sales"), "a second delete finds nothing");
    // A missing entry comes back as two empty strings rather than null.
    assertArrayEquals(new String[] { "", "" }, DBRegistry.getDBUserPass("registry_sales"));
    assertFalse(Collections.list(DBRegistry.getDBNames()).contains("registry_sales"));
  }

  /** Each registry version is a key of its own. */
  @Test
  void versionsAreSeparate() {
    // The fourth argument names a version key, and writing under it leaves the current version
    // untouched.
    assertTrue(DBRegistry.addDBUserPass("registry_old", "u", "p", "\\2.0"));
    // When the current version has no entries, getDBNames returns null instead of an empty
    // enumeration.
    assertNull(DBRegistry.getDBNames(), "the current version has no entries");
    assertArrayEquals(new String[] { "u", "p" }, DBRegistry.getDBUserPass("registry_old", "\\2.0"));
  }

  @Test
  void decryptRefusesWhatEncryptDidNotMake() {
    assertEquals("a:::b", DBRegistry.decrypt(DBRegistry.encrypt("a:::b")));
    // Text that is not hex, and hex that encrypt did not produce, both make decrypt return null
    // rather than throw.
    assertNull(DBRegistry.decrypt("not hex"));
    assertNull(DBRegistry.decrypt("00112233445566778899aabbccddeeff"));
  }

  /** The mail accounts keep every field, in the slot order of POP3User.initialize. */
  @Test
  void mailAccountsRoundTrip() {
    // Before any account is stored, getMailUsers gives null.
    assertNull(DBRegistry.getMailUsers());
    POP3User u = new POP3User();
    // The slots are server, port, user, password, protocol and option, and the "|" in the password
    // must survive storage.
    assertTrue(u.initialize(new String[] { "mail.example", "110", "ann", "pw|x", "POP3", "keep" }));
    Vector v = new Vector();
    v.add(u);
    assertTrue(DBRegistry.setMailUsers(v));

    POP3User back = (POP3User) DBRegistry.getMailUsers().get(0);
    assertEquals("mail.example", back.getServer());
    assertEquals(110, back.getPort());
    assertEquals("ann", back.getUser());
    assertEquals("pw|x", back.getPassword());
    assertEquals("POP3", back.getProtocol());
    assertEquals("keep", back.getMailopt());
    // A port slot that does not parse as a number makes initialize return false.
    assertFalse(new POP3User().initialize(new String[] { "s", "no port", "u", "p", "POP3", "k" }));
  }
}
