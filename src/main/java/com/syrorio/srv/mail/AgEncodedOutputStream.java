package com.syrorio.srv.mail;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Base of the transfer-encoding streams: each subclass encodes in write(int), which the array
 * writes of FilterOutputStream call for every byte.
 */
public abstract class AgEncodedOutputStream extends FilterOutputStream {

  public AgEncodedOutputStream(OutputStream out) {
    super(out);
  }
}
