package com.syrorio.rt.util;

import java.io.InputStream;

/**
 * Reads the bytes of an AgByteBuffer from the start; the buffer's own position is left alone.
 */
public class ByteBufferInputStream extends InputStream
{
    private final AgByteBuffer m_buffer;
    private int m_pos;
    private int m_mark;

    /** An empty stream. */
    public ByteBufferInputStream()
    {
        this(new AgByteBuffer());
    }

    public ByteBufferInputStream(AgByteBuffer buffer)
    {
        m_buffer = buffer;
    }

    public ByteBufferInputStream(ByteBufferOutputStream out)
    {
        this(out.getBuffer());
    }

    public ByteBufferInputStream(byte[] b)
    {
        this(new AgByteBuffer(b));
    }

    public AgByteBuffer getBuffer()
    {
        return m_buffer;
    }

    /** The count of all bytes of the stream, read or not. */
    public int size()
    {
        return m_buffer.size();
    }

    public int read()
    {
        return (m_pos < m_buffer.size()) ? m_buffer.byteAt(m_pos++) : -1;
    }

    public int read(byte[] b, int off, int len)
    {
        int size = m_buffer.size();
        if (m_pos >= size)
            return (len == 0) ? 0 : -1;
        int n = Math.min(len, size - m_pos);
        int save = m_buffer.getPosition();
        m_buffer.seek(m_pos);
        m_buffer.read(b, off, n);
        m_buffer.seek(save);
        m_pos += n;
        return n;
    }

    public long skip(long n)
    {
        long k = Math.max(0, Math.min(n, m_buffer.size() - m_pos));
        m_pos += (int)k;
        return k;
    }

    public int available()
    {
        return m_buffer.size() - m_pos;
    }

    public boolean markSupported()
    {
        return true;
    }

    public void mark(int readLimit)
    {
        m_mark = m_pos;
    }

    /** Back to the mark, the start when none was set. */
    public void reset()
    {
        m_pos = m_mark;
    }
}
