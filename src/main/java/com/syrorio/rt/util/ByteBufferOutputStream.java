/*
 * Collects written bytes in an AgByteBuffer, either made here or handed in, so that a
 * ByteBufferInputStream built on this stream or its buffer can read them back from the first byte.
 */
package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes into an AgByteBuffer, appending.
 */
public class ByteBufferOutputStream extends OutputStream
{
    /**
     * Not copied: the caller that passed it and every getBuffer caller share it, so writes from
     * either side land in the same bytes.
     */
    private final AgByteBuffer m_buffer;

    public ByteBufferOutputStream()
    {
        this(new AgByteBuffer());
    }

    public ByteBufferOutputStream(AgByteBuffer buffer)
    {
        m_buffer = buffer;
    }

    /** A stream that already holds what was left to read of in. */
    public ByteBufferOutputStream(InputStream in) throws IOException
    {
        this(new AgByteBuffer(in));
    }

    public AgByteBuffer getBuffer()
    {
        return m_buffer;
    }

    public void write(int b)
    {
        m_buffer.write(b);
    }

    public void write(byte[] b, int off, int len)
    {
        // The whole range goes to the buffer in one call rather than byte by byte.
        m_buffer.write(b, off, len);
    }

    public int size()
    {
        return m_buffer.size();
    }

    /** Drops what was written. */
    public void reset()
    {
        m_buffer.reset();
    }

    public byte[] toByteArray()
    {
        return m_buffer.toByteArray();
    }

    public String toString()
    {
        return m_buffer.toString();
    }
}
