package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * AgEncodedOutputStream7bit
 *
 * Replaces all 8-bit or more chars with a space (32)
 *
 */

public class AgEncodedOutputStream7bit extends  AgEncodedOutputStream {

  private InputStream stream;

  public AgEncodedOutputStream7bit(OutputStream out) {
    super(out);
  }

  /**
   * Values above 127 are written as a space (32), so the output stays 7-bit.
   */
  public void write(int b) throws IOException {
    if (b <= 127)
      out.write(b);
    else
      out.write(32);
  }
}
