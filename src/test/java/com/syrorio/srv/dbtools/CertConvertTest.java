/*
 * Round-trips a made-up 700-byte DER file through DerToB64 and then B64ToDer in a temporary
 * folder. It checks the Base64 line width and that the bytes come back unchanged.
 */
package com.syrorio.srv.dbtools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertConvertTest {

  /** DerToB64 writes name.b64; B64ToDer reads it back between PEM markers and writes name.der. */
  @Test
  void derToBase64AndBack(@TempDir Path dir) throws Exception {
    // 700 bytes encode to 936 Base64 characters: 12 full lines of 76 and a last line of 24, so the
    // output must wrap.
    byte[] der = new byte[700];
    for (int i = 0; i < der.length; i++)
      der[i] = (byte) (i * 37 + 11);
    Path cer = dir.resolve("cert.cer");
    Files.write(cer, der);

    DerToB64.main(new String[] { cer.toString() });
    String b64 = Files.readString(dir.resolve("cert.b64"));
    // Splitting on CRLF also checks the line ends, since without CRLF the first piece would be all
    // 936 characters.
    assertTrue(b64.split("\r\n")[0].length() == 76, "lines are wrapped at 76 characters");

    Path pem = dir.resolve("copy.pem");
    Files.writeString(pem, B64ToDer.sBEGIN + "\n" + b64 + B64ToDer.sEND + "\n");
    B64ToDer.main(new String[] { pem.toString() });
    assertArrayEquals(der, Files.readAllBytes(dir.resolve("copy.der")));
  }
}
