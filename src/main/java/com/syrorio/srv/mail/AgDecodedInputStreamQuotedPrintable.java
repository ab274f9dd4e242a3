/*
 * Decodes quoted-printable input one byte per read(): "=" plus two hex digits becomes that byte.
 * An "=" followed by CR LF is a soft line break, which is dropped before the loop reads on.
 */
package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;

public class AgDecodedInputStreamQuotedPrintable extends AgDecodedInputStream {

  public static final String NAME = "quoted-printable";

  /**
   * Constructs a AgDecodedInputStreamQuotedPrintable on the specified InputStream.
   */
  public AgDecodedInputStreamQuotedPrintable(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    while (true) {
      int b1 = in.read();
      if (b1 != '=') return b1;
      int b2, b3;
      if ((b2 = in.read()) == -1) return b2;
      if ((b3 = in.read()) == -1) return b2;
      // Without this continue, the CR would reach map and come back as -1, the end-of-stream
      // value.
      if (b2 == '\r' && b3 == '\n') continue;
      return map(b2, b3);
    }
  }

  private final int map(int b1, int b2) {
    if ((b1 = map(b1)) == -1) {
      return b1;
    }

    if ((b2 = map(b2)) == -1) {
      return b2;
    }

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

  public static void main(String[] args) throws IOException {
  }

}
