package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * AgEncodedOutputStream8bit
 *
 * Replaces all chars wider than 8 bits with a space (32)
 *
 */

public class AgEncodedOutputStream8bit extends  AgEncodedOutputStream {
  public AgEncodedOutputStream8bit(OutputStream out) {
    super(out);
  }

  /**
   * Values that do not fit in one byte are written as a space (32).
   */
  public void write(int b) throws IOException {
    if (b <= 255)
      out.write(b);
    else
      out.write(32);
  }
}
