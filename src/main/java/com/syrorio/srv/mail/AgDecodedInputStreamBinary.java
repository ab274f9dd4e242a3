/*
 * Passes every byte of the wrapped stream through unchanged, including the -1 end-of-stream
 * result.
 */
package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;

public class AgDecodedInputStreamBinary extends AgDecodedInputStream {

  public static final String NAME = "binary";

  public AgDecodedInputStreamBinary(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    return in.read();
  }
  
}
