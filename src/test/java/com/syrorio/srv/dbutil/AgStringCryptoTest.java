/*
 * Runs AgStringCrypto in-process with a temporary application root, so its registry file lands in
 * the test folder. Each run writes a CRLF-separated status file: OK plus a message or the plain
 * text, or "failure". The checks cover encrypting, decrypting with the same -k and -v, and
 * decrypting with a different -v.
 */
package com.syrorio.srv.dbutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.syrorio.srv.dbtools.ToolTestDb;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgStringCryptoTest {

  @Test
  void encryptsIntoTheRegistryAndDecryptsBack(@TempDir Path dir) throws Exception {
    Path out = dir.resolve("status.txt");
    // Inside inRoot the registry lives in dir/registry.properties, which the check below reads
    // directly.
    ToolTestDb.inRoot(dir, () -> {
      AgStringCrypto.main(new String[] { "-e", "tools secret", "-k", "Software\\Tools", "-v", "pw", "-o", out.toString() });
      assertEquals("OK\r\nData encrypted and saved correctly\r\n", Files.readString(out));
      assertFalse(Files.readString(dir.resolve("registry.properties")).contains("tools secret"), "stored encrypted");

      // Decrypting with the same -k and -v as the encrypt finds the stored entry and prints the
      // plain text.
      AgStringCrypto.main(new String[] { "-d", "-k", "Software\\Tools", "-v", "pw", "-o", out.toString() });
      assertEquals("OK\r\ntools secret\r\n", Files.readString(out));

      // Changing only -v makes decryption fail, and only the first status line is checked.
      AgStringCrypto.main(new String[] { "-d", "-k", "Software\\Tools", "-v", "nope", "-o", out.toString() });
      assertEquals("failure", Files.readString(out).split("\r\n")[0]);
    });
  }
}
