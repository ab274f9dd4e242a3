/*
 * Passes the wrapped stream's bytes through unchanged and carries a filename alongside them for
 * callers reading attachment content.
 */
package com.syrorio.srv.mail;

import java.io.FilterInputStream;
import java.io.InputStream;

public class AgoFileAttachmentInputStream extends FilterInputStream {
  private String m_filename;

  AgoFileAttachmentInputStream(String filename, InputStream in) {
    super(in);
    m_filename=filename;
  }

  public String filename() {
    return m_filename;
  }
}
