package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A growing array of bytes with a read position. Writes append at the end; read takes the byte
 * at the position and moves it on.
 */
public class AgByteBuffer implements Serializable
{
    private byte[] m_data;
    private int m_size;
    private int m_pos;

    public AgByteBuffer()
    {
        this(256);
    }

    public AgByteBuffer(int capacity)
    {
        m_data = new byte[Math.max(capacity, 16)];
    }

    /** A buffer that holds the one byte b. */
    public AgByteBuffer(byte b)
    {
        this(16);
        write(b);
    }

    /** A buffer that holds (a copy of) b. */
    public AgByteBuffer(byte[] b)
    {
        m_data = b.clone();
        m_size = b.length;
    }

    /** A buffer that holds what is left to read of in; in is not closed. */
    public AgByteBuffer(InputStream in) throws IOException
    {
        this(in, 4096);
    }

    /** As AgByteBuffer(InputStream), sizeHint being the expected count of bytes. */
    public AgByteBuffer(InputStream in, int sizeHint) throws IOException
    {
        this(sizeHint > 0 ? sizeHint : 4096);
        readFrom(in);
    }

    /** Appends what is left to read of in. */
    public void readFrom(InputStream in) throws IOException
    {
        int n;
        ensure(m_size + 4096);
        while ((n = in.read(m_data, m_size, m_data.length - m_size)) != -1) {
            m_size += n;
            ensure(m_size + 1);
        }
    }

    private void ensure(int capacity)
    {
        if (capacity > m_data.length) {
            byte[] d = new byte[Math.max(capacity, m_data.length * 2)];
            System.arraycopy(m_data, 0, d, 0, m_size);
            m_data = d;
        }
    }

    public int size()
    {
        return m_size;
    }

    public int getPosition()
    {
        return m_pos;
    }

    public void seek(int pos)
    {
        if (pos < 0 || pos > m_size)
            throw new IndexOutOfBoundsException("seek " + pos + " in " + m_size + " bytes");
        m_pos = pos;
    }

    /** The byte at the position (0 to 255), or -1 at the end. */
    public int read()
    {
        return (m_pos < m_size) ? (m_data[m_pos++] & 0xff) : -1;
    }

    /** Reads up to len bytes from the position into b; -1 at the end. */
    public int read(byte[] b, int off, int len)
    {
        if (m_pos >= m_size)
            return (len == 0) ? 0 : -1;
        int n = Math.min(len, m_size - m_pos);
        System.arraycopy(m_data, m_pos, b, off, n);
        m_pos += n;
        return n;
    }

    /** The byte at index i. */
    public int byteAt(int i)
    {
        if (i >= m_size)
            throw new IndexOutOfBoundsException(i + " of " + m_size);
        return m_data[i] & 0xff;
    }

    public void write(int b)
    {
        ensure(m_size + 1);
        m_data[m_size++] = (byte)b;
    }

    public void write(byte[] b, int off, int len)
    {
        ensure(m_size + len);
        System.arraycopy(b, off, m_data, m_size, len);
        m_size += len;
    }

    public void write(byte[] b)
    {
        write(b, 0, b.length);
    }

    /** Empties the buffer. */
    public void reset()
    {
        m_size = 0;
        m_pos = 0;
    }

    public byte[] toByteArray()
    {
        byte[] b = new byte[m_size];
        System.arraycopy(m_data, 0, b, 0, m_size);
        return b;
    }

    public void writeTo(OutputStream out) throws IOException
    {
        out.write(m_data, 0, m_size);
    }

    /** The bytes as chars of ISO 8859-1, one a byte. */
    public String toString()
    {
        return new String(m_data, 0, m_size, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
