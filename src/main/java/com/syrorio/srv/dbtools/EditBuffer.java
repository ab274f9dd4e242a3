/*
 * Growable byte buffer that supports editing in place. m_data is the storage and m_count the
 * number of bytes in use. reset, insert, delete and replace all route through munge, which grows
 * the array, shifts the tail and copies in the new bytes. The searches and byteAt look only at the
 * first m_count bytes.
 */
package com.syrorio.srv.dbtools;

import java.io.IOException;
import java.io.OutputStream;

public class EditBuffer
{

  private byte[] m_data;
  private int m_count;

  public EditBuffer()
  {
    this(16);
  }

  public EditBuffer(int len)
  {
    m_data = new byte[len];
    m_count = 0;
  }

  public EditBuffer(byte[] data)
  {
    this(data.length);
    reset(data);
  }

  public int length()
  {
    return m_count;
  }

  public void toStream(OutputStream out) throws IOException
  {
    if (m_count > 0)
      out.write(m_data, 0, m_count);
  }

  /**
   * Bytes are sign-extended, so a stored 0xFF returns -1.
   */
  public int byteAt(int offset)
  {
    if (offset < 0 || offset >= m_count)
      return 0; // simplify caller code
    return m_data[offset];
  }

  public void ensureCapacity(int minSize)
  {
    int curSize = m_data.length;
    if (minSize > curSize)
    {
      // Grows by half, or to minSize if that is larger. A capacity of 16 needing 20 grows to 24;
      // needing 40, it grows to 40.
      int newSize = (curSize * 3) / 2;
      if (minSize > newSize)
        newSize = minSize;

      byte[] data = new byte[newSize];
      System.arraycopy(m_data, 0, data, 0, m_count);
      m_data = data;
    }
  }

  public EditBuffer reset(byte[] data)
  {
    return munge(0, m_count, data, data.length);
  }

  public EditBuffer insert(int offset, byte[] data, int length)
  {
    return munge(offset, 0, data, length);
  }

  public EditBuffer insert(int offset, byte[] data)
  {
    return munge(offset, 0, data, data == null ? 0 : data.length);
  }

  public EditBuffer delete(int offset, int count)
  {
    return munge(offset, count, null, 0);
  }

  /**
   * An offset of -1 appends at the end, and delCount is clipped to the bytes after insPos. For
   * example, with m_count 10, offset 8, delete 5 and insert 3: delCount becomes 2, delta is 1 and
   * toShift is 0.
   */
  public EditBuffer munge(int offset, int delCount, byte[] insdata, int insCount)
  {
    if (offset < -1 || offset > m_count || delCount < 0)
      throw new StringIndexOutOfBoundsException(offset);

    int insPos = (-1 == offset) ? m_count : offset;
    delCount = Math.min(delCount, m_count - insPos);
    int delta = insCount - delCount;
    int toShift = m_count - (insPos + delCount);

    ensureCapacity(m_count + delta);

    // amount of data that may need to shift
    if ((0 != delta) && (0 != toShift))
    {
      // The tail is shifted before the inserted bytes are copied, so they land in the freed gap.
      // arraycopy handles the overlapping source and target.
      System.arraycopy(m_data, insPos + delCount, m_data, insPos + insCount,
          toShift);
    }
    m_count += delta;

    if (0 != insCount)
      System.arraycopy(insdata, 0, m_data, insPos, insCount);

    return this;
  }

  /**
   * Since bytes compare as -128 to 127, a ch from 128 to 255 never matches.
   */
  public int indexOf(int ch, int fromIndex)
  { // byte search if ch < 128
    byte[] data = m_data;
    for (int i = fromIndex; i < m_count; i++)
    {
      if (data[i] == ch)
        return i;
    }
    return -1;
  }

  /**
   * A match counts only when all of find lies within the used bytes.
   */
  public int indexOf(byte[] find, int fromIndex)
  {
    byte[] data = m_data;
    int len = find.length;
    int firstbyte = find[0];
    for (int i = fromIndex; i < m_count; i++)
    {
      if (data[i] != firstbyte)
        continue;
      // match only within the used part of the buffer
      int j = 1;
      while (j < len && i + j < m_count && data[i + j] == find[j])
        j++;
      if (j >= len)
        return i;
    }
    return -1;
  }

  public void replace(String find, String replace)
  {
    // String.getBytes uses the platform default charset for both patterns.
    byte[] b_find = find.getBytes();
    byte[] b_replace = replace.getBytes();
    int i = 0;
    while ((i = indexOf(b_find, i)) != -1)
    {
      munge(i, b_find.length, b_replace, b_replace.length);
      // The scan resumes after the inserted bytes, so replacing "a" with "aa" does not loop on its
      // own output.
      i += b_replace.length;
    }
  }
}
