package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * AgEncodedOutputStreamBinary
 *
 * Replaces all chars wider than 8 bits with a space (32)
 *
 */

public class AgEncodedOutputStreamBinary extends AgEncodedOutputStream {
  public AgEncodedOutputStreamBinary(OutputStream out) {
    super(out);
  }

  /**
   * Values wider than 8 bits are written as a space (32), the same as the 8bit encoder.
   */
  public void write(int b) throws IOException {
    if (b <= 255)
      out.write(b);
    else
      out.write(32);
  }
}
