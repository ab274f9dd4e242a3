package com.syrorio.jdbc.oracle8;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * This class extends OraInputStream and converts encoded character data read from
 * an underlying OraInputStream into a stream of UTF8 bytes.
 */
public final class UniInputStream extends OraInputStream {
    private boolean m_done = false;        // Used to track end of data.
    private OraInputStream m_ois;          // Input stream used to provide encoded character data.
    private InputStreamReader m_isr;       // InputStreamReader used to convert encoded characters to Java.
    /**
     * A char in the basic plane encodes to at most three UTF-8 bytes, so a full chunk of 21844
     * chars yields at most 65532 bytes.
     */
    private static final int m_readSize = 21844;  // Number of chars read from the Reader at a time.
    private char[] m_chars = new char[m_readSize]; // Buffer that receives Java unicode values from Reader.
    private byte[] m_bytes = new byte[0];  // UTF8 bytes of the last chunk of chars read
    private int m_ptr = 0;                 // Current position in m_bytes

    /**
     * Public constructor for UniInputStream.
     * @param inStrm OraInputStream that provides the encoded bytes 
     * @param enc The encoding scheme to use in converting the data.
     * @exception SQLException if the encoding scheme is not supported
     */
    public UniInputStream(OraInputStream inStrm, String enc) throws SQLException {
        m_ois = inStrm;
        try {
            m_isr = new InputStreamReader(m_ois, enc);
        } catch (UnsupportedEncodingException uee) {
            throw new SQLException(uee.getMessage());
        }
    }

    /**
     * Reports how many bytes can be read without blocking.
     * @returns int containing the number of bytes available
     * @exception IOException
     */
    public final int available() throws IOException{
        // This counts only bytes already converted and buffered, never data still waiting in the
        // underlying stream.
        return m_bytes.length - m_ptr;
    }

    /**
     * Read the requested number of bytes from the stream, or until the end of data is reached.
     * @param b buffer into which the data is read.
     * @param off start offset of where to store data in b.
     * @param len Maximum number of bytes to read.
     * @return Actual number of bytes read in.
     * @exception IOException
     */
    public final int read(byte[] b, int off, int len) throws IOException {
        int copylen, remLen = len;
        int cumLen = 0;

        if (null == b) 
            throw new NullPointerException();
        // A zero-length request returns 0 before any EOF check, as InputStream requires.
        if (0 == len) 
            return 0;
        if (off < 0 || len < 0 || off + len > b.length) 
            throw new IndexOutOfBoundsException();
        if (-1 == getDataIfNeeded())
            return -1;  // EOF
        // The loop refills after each copy until len bytes are copied or the data ends. At end of
        // data it returns the bytes copied so far rather than -1.
        do {
            copylen = Math.min(remLen, m_bytes.length - m_ptr);
            System.arraycopy(m_bytes, m_ptr, b, off + cumLen, copylen);
            remLen -= copylen;
            cumLen += copylen;
            m_ptr += copylen;
        } while (remLen > 0 && getDataIfNeeded() >= 0);
        return cumLen;
    }

    /**
     * Reads a byte from the stream.
     * @returns int containing the data or -1 for EOF
     * @exception IOException
     */
    public final int read() throws IOException {
        if (-1 == getDataIfNeeded()) return -1;
        // The mask keeps bytes 0x80 to 0xFF as 128 to 255, so -1 means only end of data.
        int result = m_bytes[m_ptr] & 0xff;
        m_ptr++;
        return result;
    }

    /**
     * This method checks to see if we are at EOF.  If not, then it checks to see if we need to read more data.
     * If we need to read more data, then it performs the required reads and returns the number of chars read
     * from the Reader.  Our bytes buffer will have been updated if this function returns > 0.
     * @returns number of chars read by Reader if > 0, 0 if no more data is required, -1 if end of data.
     * @exception IOException
     */
    private final int getDataIfNeeded() throws IOException {
        // Once closed, reads fail even if converted bytes are still buffered.
        throwIfClosed();
        // After the Reader reports end of data, this flag stops any further reads from it.
        if (m_done) return -1;  // No need to read more data.
        if (m_ptr >= m_bytes.length) {
            // Need more data.
            // Read it from the Reader and convert it to UTF8 bytes.
            int charCnt = m_isr.read(m_chars, 0, m_readSize);
            if (-1 == charCnt) {
                m_done = true;
                return -1;
            }
            String text = new String(m_chars, 0, charCnt);
            // Each chunk is converted on its own. A surrogate pair split across two chunks may
            // therefore not convert as a single character.
            m_bytes = text.getBytes("UTF8");
            m_ptr = 0;
            return charCnt;
        }
        return 0;
    }

    /**
     * Closes the stream releasing any system resources held. If a stream is already closed,
     * this has no effect.
     * @exception IOException
     */
    public final void close() throws IOException {
        if (!m_closed) {
            m_closed = true;
            // The underlying stream is flushed before the Reader that wraps it is closed.
            m_ois.flush();
            m_isr.close();
        }
    }

    /**
     * Finalizes this object to garbage collection.
     * @throws Throwable
     */
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            this.close();
        } catch (IOException ioe) {
          // NOP
        }
    }

    /**
     * Flushes the underlying OraInputStream.
     */
    protected final void flush() {
        m_ois.flush();
    }
}
