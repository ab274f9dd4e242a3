/*
 * Decodes base64 input lazily: read() hands out bytes from a three-byte buffer and, once it is
 * empty, refills it through loadQuad, which builds each group from four 6-bit values fetched by
 * loadNext.
 */
package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;

public class AgDecodedInputStreamBase64 extends AgDecodedInputStream {

  public static final String NAME = "base64";

  private int[] decoded = new int[3];
  /**
   * m_pos indexes the next byte of decoded to return; m_available counts how many of them remain.
   */
  private int m_pos, m_available;

  public AgDecodedInputStreamBase64(InputStream in) {
    super(in);
  }
    
  public int read() throws IOException {
    if (m_available == 0 && !loadQuad())
      return -1;
    m_available--;
    return decoded[m_pos++];
  }
  
  /**
   * Reads four values and unpacks them; for "TWFu" (19, 22, 5, 46) it yields 77, 97, 110. If the
   * stream ends inside a group, it returns false and that partial group is dropped.
   */
  private final boolean loadQuad() throws IOException {
    int b1, b2, b3, b4;
    if ((b1 = loadNext()) == -1)
      return false;
    if ((b2 = loadNext()) == -1)
      return false;
    if ((b3 = loadNext()) == -1)
      return false;
    if ((b4 = loadNext()) == -1)
      return false;
    m_pos = 0;
    decoded[0] = ((b1 & 0x3f) << 2) | ((b2 & 0x30) >>> 4);
    m_available = 1;
    // A pad value (-2) in the third or fourth place shortens the group to one or two bytes.
    if (b3 != -2) {
      decoded[1] = ((b2 & 0x0f) << 4) | ((b3 & 0x3c) >>> 2);
      m_available = 2;
      if (b4 != -2) {
	decoded[2] = ((b3 & 0x03) << 6) | (b4 & 0x3f);
	m_available = 3;
      }
    }
    return true;
  }

  // Load a value 0 through 63 from the input stream, skipping line breaks
  // and whitespace; returns -2 for the pad character and -1 for end of
  // stream or an invalid character
  private final int loadNext() throws IOException {
    int ch;
    do {
      ch = in.read();
    } while (AgoRFC822.isCR(ch) || AgoRFC822.isLF(ch) || AgoRFC822.isLWSPCHAR(ch));
    
    if (ch >= 'A' && ch <= 'Z') {
      return (ch - 'A') + 0;
    } else if (ch >= 'a' && ch <= 'z') {
      return (ch - 'a') + 26;
    } else if (ch >= '0' && ch <= '9') {
      return (ch - '0') + 52;
    }

    switch (ch) {
    case '+':
      return 62;
    case '/':
      return 63;
    case '=':
      return -2;
    }
    
    return -1;
  }
  
}
