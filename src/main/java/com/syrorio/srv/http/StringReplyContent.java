package com.syrorio.srv.http;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.srv.mail.AgoMIME;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Class to turn Java String's (object) into a streamable thing
 */
public class StringReplyContent implements ReplyContent {
    /**
     * Content string, obviously.
     */
    private String m_content = null;

    /**
     * Encoding of the above, if specified
     */
    private String m_encoding = null;

    /**
     * True if encoding is a single-byte representation, which
     * enables us to use Content-Length for the reply.
     */
    private boolean m_singleByte = false;

    /**
     * Starting character index that indicates where we were at the
     * last time this object was used to write to an AgByteBuffer
     */
    private int m_chunkPos = 0;

    StringReplyContent(String aContent, String encoding) {
        m_content = aContent;
        m_encoding = encoding;
        // Only a single-byte encoding makes the character count equal the byte count, and only
        // then can an exact Content-Length be given.
        if (AgoMIME.isSingleByteEncoding(encoding)) {
            m_singleByte = true;
        }
    }

    /**
     * @return true if this object was constructed with a 'single byte'
     * character encoding.
     */
    public boolean hasContentLength() {
        return m_singleByte;
    }

    /**
     * Over-riden from ReplyContent
     *
     * @return the length in bytes of the streamable data.  This value will
     * will be used to fill in the Content-Length response header value,
     * and must be an exact value or -1 (which means that we don't know.)
     *
     * @see hasContentLength
     */
    public int getContentLength() {
        // Example: a 12-character string gives 12 under a single-byte encoding. Otherwise it gives
        // -1, because the byte count depends on how each character encodes.
        return m_singleByte ? m_content.length() : -1;
    }

    /**
     * Over-riden from ReplyContent
     * @return the encoding used for this Content, or null
     */
    public String getEncoding() {
        return m_encoding;
    }

    /****************************************************
     * emit
     *
     * Writes the contents of this object to an output
     * stream.
     *
     *@param OutputStream output stream
     *@return number of bytes written (or estimated)
     *@exception IOException
     ****************************************************/
    public int emit(OutputStream os)
       throws IOException {
        // make an OutputStreamWriter and write to-it
        String encodingName = StringMisc.getEncodingName(m_encoding);
        Writer osWriter = null;

        try {
            osWriter = new OutputStreamWriter(os, encodingName);
        }
        catch (UnsupportedEncodingException e) {
            // An unsupported encoding name falls back to the platform default charset, so the
            // content is still written.
            osWriter = new OutputStreamWriter(os);
        }

        osWriter.write(m_content);
        osWriter.flush();
        // This returns characters, not bytes. It equals the bytes written only for single-byte
        // encodings, so otherwise it is an estimate.
        return m_content.length();
    }

    /**
     * Writes at most charCount characters, starting where the previous call stopped, and advances
     * m_chunkPos. Example: length 10, m_chunkPos 8, charCount 5 writes 2 and leaves m_chunkPos at
     * 10. Later calls then return 0.
     */
    public int emitChunk(AgByteBuffer buf, int charCount) throws IOException
    {
        // make an OutputStreamWriter and write to-it
        String encodingName = StringMisc.getEncodingName(m_encoding);
        Writer tempWriter = null;
        ByteBufferOutputStream bbo = new ByteBufferOutputStream(buf);

        try {
            tempWriter = new OutputStreamWriter(bbo, encodingName);
        } catch (UnsupportedEncodingException e) {
            tempWriter = new OutputStreamWriter(bbo);
        }

        try {
            // Determine how many total chars we can write in 'buf'
            int count = Math.min(charCount, m_content.length() - m_chunkPos);
            // Keep a surrogate pair together in one chunk so that it is encoded as one character
            if (count > 1 && m_chunkPos + count < m_content.length()
                    && Character.isHighSurrogate(m_content.charAt(m_chunkPos + count - 1))
                    && Character.isLowSurrogate(m_content.charAt(m_chunkPos + count))) {
                count--;
            }
            tempWriter.write(m_content, m_chunkPos, count);
            m_chunkPos += count;
            return count;
        }
        finally {
            // OutputStreamWriter buffers encoded bytes, so without this flush they would not reach
            // buf before returning.
            tempWriter.flush();
            tempWriter.close();
        }
    
    }

    /**
     * Closes the content: basically gives up memory to the GC.
     */
    public void close() throws IOException {
        // Must not be followed by emit, emitChunk or getContentLength, because they all read
        // m_content.
        m_content = null;
    }
}
