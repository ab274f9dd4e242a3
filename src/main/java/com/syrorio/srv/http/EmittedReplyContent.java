package com.syrorio.srv.http;

import com.syrorio.rt.util.AgByteBuffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands for a body that was already written to the client (by a servlet); it only counts the
 * bytes written.
 */
public class EmittedReplyContent implements ReplyContent
{
    private int m_bytesWritten;

    public EmittedReplyContent(int bytesWritten)
    {
        m_bytesWritten = bytesWritten;
    }

    public void addToBytesWritten(int count)
    {
        m_bytesWritten += count;
    }

    public boolean hasContentLength()
    {
        return true;
    }

    public int getContentLength()
    {
        return m_bytesWritten;
    }

    public String getEncoding()
    {
        return null;
    }

    public int emit(OutputStream os) throws IOException
    {
        return m_bytesWritten;
    }

    public int emitChunk(AgByteBuffer buf, int charCount) throws IOException
    {
        return 0;
    }

    public void close() throws IOException
    {
    }
}
