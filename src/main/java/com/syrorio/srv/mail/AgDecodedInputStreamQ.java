/*
 * Decodes one byte per read(): an underscore becomes a space, "=" followed by two hex digits
 * becomes the byte they spell, and any other byte passes through unchanged.
 */
package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;

public class AgDecodedInputStreamQ extends AgDecodedInputStream {

  /**
   * Constructs a AgDecodedInputStreamQ on the specified InputStream.
   */
  public AgDecodedInputStreamQ(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    int b1 = in.read();
    if (b1 == '_') return ' ';
    if (b1 != '=') return b1;
    int b2, b3;
    if ((b2 = in.read()) == -1) return b2;
    if ((b3 = in.read()) == -1) return b2;
    return map(b2, b3);
  }

  private final int map(int b1, int b2) {
    if ((b1 = map(b1)) == -1) {
      return b1;
    }

    if ((b2 = map(b2)) == -1) {
      return b2;
    }

    // The first hex digit fills the upper four bits, so "=4A" gives (4 << 4) | 10 = 74.
    return (b1 << 4) | b2;
  }

  private final int map(int b) {
    if (b >= '0' && b <= '9') {
      return b - '0';
    }

    if (b >= 'A' && b <= 'F') {
      return 10 + (b - 'A');
    }

    if (b >= 'a' && b <= 'f') {
      return 10 + (b - 'a');
    }

    return -1;
  }

}
