package com.syrorio.srv.http;

import com.syrorio.rt.util.AgByteBuffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a reply, written to the client by emit.
 */
public interface ReplyContent
{
    public boolean hasContentLength();

    public int getContentLength();

    public String getEncoding();

    /**
     * Writes the whole body and returns the count written.
     */
    public int emit(OutputStream os) throws IOException;

    /**
     * Writes up to charCount characters into buf and returns how many were written.
     */
    public int emitChunk(AgByteBuffer buf, int charCount) throws IOException;

    public void close() throws IOException;
}
