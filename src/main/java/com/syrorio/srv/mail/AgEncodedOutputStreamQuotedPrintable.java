package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes to quoted-printable with lines of at most 76 characters. CR LF pairs in the input stay
 * hard line breaks. Longer lines are split by "=" CR LF soft breaks, after the last literal space
 * or tab where there is one.
 */
public class AgEncodedOutputStreamQuotedPrintable extends AgEncodedOutputStream {

  private static final int CR = 0x0d;  // Carriage Return
  private static final int LF = 0x0a;  // Line Feed
  
  private static final int SPACE = 0x20;
  private static final int HTAB = 0x09;

  private static byte[] hexdigit = new byte[]
  {(byte)'0', (byte)'1', (byte)'2', (byte)'3',
   (byte)'4', (byte)'5', (byte)'6', (byte)'7',
   (byte)'8', (byte)'9', (byte)'A', (byte)'B',
   (byte)'C', (byte)'D', (byte)'E', (byte)'F'};

  /**
   * True when a CR has been seen and the next byte decides whether it ends a line.
   */
  private boolean m_cr;
  private byte[] m_encodedline;
  private int m_encodedlinelen;
  /**
   * Offset of the last literal space or tab on the pending line, or -1 if there is none.
   */
  private int m_lastencodedspaceoffset;

  /**
   * Construct a AgEncodedOutputStreamQuotedPrintable on the specified OutputStream.
   */
  public AgEncodedOutputStreamQuotedPrintable(OutputStream out) {
    super(out);
    m_lastencodedspaceoffset = -1;
    m_encodedline = new byte[78];
  }

  public void write(int b) throws IOException {
    // A pending CR is resolved by this byte. With LF it ends the line; otherwise the CR is encoded
    // as "=0D".
    if (m_cr) {
      m_cr = false;
      if (b == LF) {
        /* remember, we write line before CR+LF */
        writeEncodedLine(false);
        out.write(CR);
        out.write(LF);
        return;
      } else {
	/* a CR not followed by LF is encoded */
	encodeByte(CR);
      }
    }

    if (b == CR) {
      m_cr = true;
      return;
    }

    encodeByte(b);
  }

  private final void encodeByte(int b) throws IOException {
    boolean needtoencode;
    // Printable ASCII except "=" (61), plus space and tab, is written as is. Everything else
    // becomes "=" and two hex digits, e.g. 10 gives "=0A".
    if ( (b >= 33 && b <= 60) ||
	 (b >= 62 && b <= 126) ||
	 (b == SPACE) ||
	 (b == HTAB) ) {
      needtoencode = false;
    } else {
      needtoencode = true;
    }
    
    int neededlen = (needtoencode ? 3 : 1);
    
    // Breaks before this byte if it would take the line past 75 characters, leaving room for "=".
    if (m_encodedlinelen + neededlen > 75)
      writeEncodedLine(true);

    if (needtoencode) {
      appendEncoded(b);
    } else {
      m_encodedline[m_encodedlinelen] = (byte)(b & 0xff);
      // A soft break can later go right after this whitespace.
      if (b == SPACE || b == HTAB) {
        m_lastencodedspaceoffset = m_encodedlinelen;
      }

      m_encodedlinelen++;
    }
  }

  /** Appends b to the line as "=" and two hex digits. */
  private final void appendEncoded(int b) {
    m_encodedline[m_encodedlinelen++] = '=';
    m_encodedline[m_encodedlinelen++] = hexdigit[(b & 0xf0) >> 4];
    m_encodedline[m_encodedlinelen++] = hexdigit[b & 0xf];
  }

  /**
   * A soft break writes the line up to and including its last literal space or tab, then "=" CR
   * LF, and shifts the rest to the front. A hard break writes the whole line, and the caller
   * writes CR LF.
   */
  private final void writeEncodedLine(boolean softlinebreak) throws IOException {
    if (m_encodedlinelen == 0) {
      // Don't write anything because the line is zero length - this
      // avoids writing empty soft line breaks.
      return;
    }

    int actualencodedlinelen = m_encodedlinelen;

    if (softlinebreak) {
      // Example: with a space at offset 40 of a 76-character line, 41 characters go out and 35
      // stay for the next line.
      if (m_lastencodedspaceoffset != -1) {
        actualencodedlinelen = m_lastencodedspaceoffset + 1;
      }
    } else {
      byte b = m_encodedline[m_encodedlinelen-1];
      if (b == SPACE || b == HTAB) {
        if (m_encodedlinelen + 3 <= 76) {
          // If this is a space or htab at the end of the line, it must
          // be encoded lest it be considered a "linear whitspace character"
          // and potentially stripped by the transport

          m_encodedlinelen--;
          appendEncoded(b);
          actualencodedlinelen = m_encodedlinelen;
        } else {
          // There is no room to encode the trailing whitespace. The text before it goes out with a
          // soft break, then the whitespace byte is written encoded on its own.
          m_encodedlinelen--;
          // the trailing whitespace was dropped, so its offset is stale
          m_lastencodedspaceoffset = -1;
          writeEncodedLine(true);

          // the soft break above wrote the whole line, so the encoded byte starts at offset 0
          appendEncoded(b);
          actualencodedlinelen = m_encodedlinelen;
          softlinebreak = false;
        }
      }
    }

    // Offsets refer to the line just written, so the reset comes before the remainder is shifted.
    m_lastencodedspaceoffset = -1;
    out.write(m_encodedline, 0, actualencodedlinelen);

    if (softlinebreak) {
      out.write('=');
      out.write(CR);
      out.write(LF);
    }

    m_encodedlinelen -= actualencodedlinelen;
    if (m_encodedlinelen != 0) {
      System.arraycopy(m_encodedline, actualencodedlinelen,m_encodedline , 0, m_encodedlinelen);
    }
  }

  public void flush() throws IOException {
    // A CR still pending is written as "=0D", so a CR LF split across a flush is not treated as a
    // line break.
    if (m_cr) {
      m_cr = false;
      encodeByte(CR);
    }
    // If we have an encoded line length > 0, then we have some data to write...
    if (m_encodedlinelen != 0)
      writeEncodedLine(false);

    out.flush();
  }

  /**
   * Pending data is written before the wrapped stream is closed.
   */
  public void close() throws IOException {
    flush();
    out.close();
  }
}
