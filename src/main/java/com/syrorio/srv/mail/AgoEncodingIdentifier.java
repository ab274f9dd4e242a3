/*
 * Holds a MIME content-transfer-encoding name and turns it into the matching decoding or encoding
 * stream wrapper. The name can be changed at any time, and each later getDecodedInputStream or
 * getEncodedOutputStream call picks its wrapper from the current value. A name matching none of
 * the five mechanisms leaves the stream unwrapped.
 */
package com.syrorio.srv.mail;

import java.io.InputStream;
import java.io.OutputStream;

public class AgoEncodingIdentifier {
  /**
   * Compared against the AgoMIME mechanism names on every lookup; a null value makes both lookup
   * methods throw NullPointerException.
   */
  private String m_identifier;

  public AgoEncodingIdentifier(String identifier) {
    m_identifier = identifier;
  }

  public String getIdentifier() {
    return m_identifier;
  }

  public void setIdentifier(String identifier) {
    m_identifier = identifier;
  }

  /**
   * Matching ignores case, so "Base64" and "BASE64" both select the Base64 decoder.
   */
  public InputStream getDecodedInputStream(InputStream in) {
    if (m_identifier.equalsIgnoreCase(AgoMIME.MECHANISM_7BIT)) {
      return new AgDecodedInputStream7bit(in);
    } else if (m_identifier.equalsIgnoreCase(AgoMIME.MECHANISM_QUOTED_PRINTABLE)) {
      return new AgDecodedInputStreamQuotedPrintable(in);
    } else if (m_identifier.equalsIgnoreCase(AgoMIME.MECHANISM_BASE64)) {
      return new AgDecodedInputStreamBase64(in);
    } else if (m_identifier.equalsIgnoreCase(AgoMIME.MECHANISM_8BIT)) {
      return new AgDecodedInputStream8bit(in);
    } else if (m_identifier.equalsIgnoreCase(AgoMIME.MECHANISM_BINARY)) {
      return new AgDecodedInputStreamBinary(in);
    }
    // Unknown encodings are passed through unchanged
    return in;
  }

  /**
   * Matching here uses equals, which is case-sensitive: "BASE64" matches none of these branches
   * and out is returned as is.
   */
  public OutputStream getEncodedOutputStream(OutputStream out) {
    if (m_identifier.equals(AgoMIME.MECHANISM_7BIT)) {
      return new AgEncodedOutputStream7bit(out);
    } else if (m_identifier.equals(AgoMIME.MECHANISM_QUOTED_PRINTABLE)) {
      return new AgEncodedOutputStreamQuotedPrintable(out);
    } else if (m_identifier.equals(AgoMIME.MECHANISM_BASE64)) {
      return new AgEncodedOutputStreamBase64(out);
    } else if (m_identifier.equals(AgoMIME.MECHANISM_8BIT)) {
      return new AgEncodedOutputStream8bit(out);
    } else if (m_identifier.equals(AgoMIME.MECHANISM_BINARY)) {
      return new AgEncodedOutputStreamBinary(out);
    }
    // Unknown encodings are passed through unchanged
    return out;
  }
}
