package com.syrorio.srv.mail;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the transfer-decoding streams: each subclass decodes in read(), and the array reads go
 * through it so that no byte skips the decoding.
 */
public abstract class AgDecodedInputStream extends FilterInputStream {

  public AgDecodedInputStream(InputStream in) {
    super(in);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = 0;
    int c;
    while (n < len && (c = read()) != -1)
      b[off + n++] = (byte) c;
    return (n == 0 && len > 0) ? -1 : n;
  }

  public long skip(long n) throws IOException {
    long i = 0;
    while (i < n && read() != -1)
      i++;
    return i;
  }

  public int available() throws IOException {
    return 0;
  }

  public boolean markSupported() {
    return false;
  }
}
