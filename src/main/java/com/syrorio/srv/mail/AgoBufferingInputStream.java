package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
 * Buffers a stream so callers can peek ahead, rewind to marks and stop at a boundary. Reads return
 * -1 where BEGIN_BOUNDARY, the boundary, an optional END_FINAL_BOUNDARY, any whitespace and
 * END_BOUNDARY_LINE follow, and that line is left unread.
 */
public class AgoBufferingInputStream extends InputStream {

  private static final int ALLOC_GRANULARITY = 4096;

  private static final byte[] BEGIN_BOUNDARY = new byte[] { 0x0d, 0x0a, 0x2d, 0x2d };
  private static final byte[] END_FINAL_BOUNDARY = new byte[] { 0x2d, 0x2d };
  private static final byte[] END_BOUNDARY_LINE  = new byte[] { 0x0d, 0x0a };

  private InputStream m_stream;

  // Boundary (if applicable)
  private byte[] m_boundary;

  private byte[] m_buffer;
  private int m_bufferpos;
  private int m_bufferinuse;
  private int m_bufferstreamoffset;
  private Stack m_marks;
  private Stack m_boundaries;

  public AgoBufferingInputStream(InputStream stream) {
    super();

    m_stream = stream;
    m_buffer = new byte[ALLOC_GRANULARITY];

    m_bufferinuse = 0;
    m_bufferpos = 0;

    m_marks = new Stack();
    m_boundaries = new Stack();
  }

  public void close() throws IOException {
    m_stream.close();
    super.close();
  }

  /**
   * Boundaries nest. The previous one is saved and restored by clearBoundary, so each set needs
   * one matching clear.
   */
  public void setBoundary(byte[] boundary) {
    m_boundaries.push(m_boundary);
    m_boundary = boundary;
  }

  public void clearBoundary() {
    m_boundary = (byte[])m_boundaries.pop();
  }

  /**
   * A boundary is never consumed, so reads keep returning -1 until the boundary is changed or
   * cleared.
   */
  public int read() throws IOException {
    if (checkBoundary()) {
      return -1;
    }

    if ((m_bufferinuse - m_bufferpos) == 0) {
      if (!fill(1)) {
				return -1;
			}
    }
    return m_buffer[m_bufferpos++] & 0xff;
  }
  
  public int peek() throws IOException {
    return peek(0);
  }

  /**
   * Returns the byte nth places ahead without consuming it. Bytes up to the nth are made sure to
   * be buffered here.
   */
  public int peek(int nth) throws IOException {
    if (checkBoundary()) {
      return -1;
    }

    if ((m_bufferinuse - m_bufferpos) <= nth) {
      if (!fill(nth+1)) {
				return -1;
			}
    }
    
    return m_buffer[m_bufferpos+nth] & 0xff;
  }

  /**
   * Tries to have need unread bytes buffered and returns false if the stream ends first. It reads
   * until need bytes are buffered, so true means at least need bytes.
   */
  private final boolean fill(int need) throws IOException {
    if ((m_bufferinuse - m_bufferpos) >= need) {
      return true;
    }

    // Marks hold buffer indexes, so while any mark exists the buffer grows instead of shifting.
    if (m_bufferinuse != 0) {
      // If there are no marks, just advance the beginning of the
      // buffer (and decrement the inuse amount).  Otherwise,
      // just increase m_buffer's size and read more in.
      if (m_marks.empty()) {
        m_bufferstreamoffset += m_bufferinuse;
        System.arraycopy(m_buffer, m_bufferpos, m_buffer, 0, m_bufferinuse - m_bufferpos);
        m_bufferinuse -= m_bufferpos;
        m_bufferpos = 0;
      } else {
        growBuffer();
      }
    }

    // Reads into the free tail of the buffer, growing it when full, until need bytes are buffered.
    while ((m_bufferinuse - m_bufferpos) < need) {
      if (m_bufferinuse == m_buffer.length) {
        growBuffer();
      }

      final int read = m_stream.read(m_buffer, m_bufferinuse, m_buffer.length - m_bufferinuse);

      // If there's nothing to read, return failure
      if (read == -1)
        return false;

      m_bufferinuse += read;
    }
    return true;
  }

  /** Replaces the buffer by one ALLOC_GRANULARITY bytes larger, keeping the bytes in use. */
  private final void growBuffer() {
    byte[] newbuffer = new byte[m_buffer.length + ALLOC_GRANULARITY];
    System.arraycopy(m_buffer, 0, newbuffer, 0, m_bufferinuse);
    m_buffer = newbuffer;
  }

  /**
   * Matches the boundary line without consuming anything. A mismatch or end of stream means no
   * boundary.
   */
  private final boolean checkBoundary() throws IOException {
    int bufferoffset=0;

    if (m_boundary == null)
      return false;

    if (!checkBoundary(bufferoffset, BEGIN_BOUNDARY))
      return false;

    bufferoffset += BEGIN_BOUNDARY.length;
    
    if (!checkBoundary(bufferoffset, m_boundary))
      return false;

    bufferoffset += m_boundary.length;

    if (checkBoundary(bufferoffset, END_FINAL_BOUNDARY))
      bufferoffset += END_FINAL_BOUNDARY.length;

    // Whitespace may come between the boundary and the line end.
    bufferoffset += skipLWSP(bufferoffset);
    
    if (!checkBoundary(bufferoffset, END_BOUNDARY_LINE))
      return false;

    return true;
  }

  // Returns true if the underlying data at the given buffer offset
  // matched the boundary; false otherwise.  This method doesn't actually
  // skip anything.  Just returns true/false.
  private final boolean checkBoundary(int bufferoffset, byte[] boundary) throws IOException {
    final int length = boundary.length;
    
    if (!fill(bufferoffset+length))
      return false;

    for (int pos=0;pos<length;pos++) {
      if (m_buffer[m_bufferpos+bufferoffset+pos] != boundary[pos])
        return false;
    }

    return true;
  }

  // Returns the number of whitespace characters starting at position
  // bufferoffset relative to the current start of the buffer.
  private final int skipLWSP(int bufferoffset) throws IOException {
    int skipped = 0;
    
    // Stops at the first non-whitespace byte or at end of stream.
    while (fill(bufferoffset+skipped+1)) {
      if (AgoRFC822.isLWSPCHAR(m_buffer[m_bufferpos + bufferoffset + skipped])) {
        skipped++;
      } else {
        break;
      }
    }

    return skipped;
  }

  /**
   * Buffered bytes plus what the wrapped stream reports; a boundary is not taken into account.
   */
  public int available() throws IOException {
    return (m_bufferinuse - m_bufferpos) + m_stream.available();
  }

  /**
   * Records a buffer index, which stays valid because fill does not shift the buffer while marks
   * exist.
   */
  public synchronized void setMark() {
    m_marks.push(new Integer(m_bufferpos));
  }

  /**
   * Drops the latest mark without moving. Once no marks remain, fill may shift the buffer again.
   */
  public synchronized void clearMark() {
    m_marks.pop();
  }

  /**
   * Rewinds to the latest mark and removes it, so marks unwind last-in first-out.
   */
  public synchronized void unwindToMark() {
    m_bufferpos = ((Integer)m_marks.pop()).intValue();
  }

}
