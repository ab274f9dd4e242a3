package com.syrorio.shr.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads the parts of a multipart body one after the other. nextInputStream() moves to the next
 * part and returns false after the closing boundary; read() then gives the bytes of the current
 * part, up to (not including) the CRLF before the next "--boundary".
 */
public class MultipartInputStream extends InputStream
{
    private PushbackInputStream m_in;
    private byte[] m_delim;          // "\r\n--" + boundary
    private boolean m_inPart = false;
    private boolean m_partEnd = false;
    private boolean m_done = false;
    private boolean m_started = false;

    public MultipartInputStream(InputStream in, byte[] boundary)
    {
        m_delim = new byte[boundary.length + 4];
        m_delim[0] = '\r';
        m_delim[1] = '\n';
        m_delim[2] = '-';
        m_delim[3] = '-';
        System.arraycopy(boundary, 0, m_delim, 4, boundary.length);
        m_in = new PushbackInputStream(in, m_delim.length + 2);
    }

    /**
     * Skips to the start of the next part; false when there is none.
     */
    public boolean nextInputStream() throws IOException
    {
        if (m_done)
            return false;
        if (!m_started)
        {
            m_started = true;
            // The first boundary may come without the leading CRLF.
            m_in.unread(new byte[] {'\r', '\n'});
        }
        else if (m_inPart)
        {
            byte[] skip = new byte[1024];
            while (read(skip, 0, skip.length) > 0)
                ;
        }
        if (!m_partEnd && !skipToDelimiter())
        {
            m_done = true;
            return false;
        }
        // After the delimiter: "--" closes the body, otherwise skip the rest of the line.
        int c1 = m_in.read();
        int c2 = m_in.read();
        if ((c1 == '-' && c2 == '-') || c1 == -1)
        {
            m_done = true;
            m_inPart = false;
            return false;
        }
        int c = c2;
        if (c1 != '\r' || c2 != '\n')
        {
            if (c1 == '\n')
                m_in.unread(c2);
            else
                while (c != -1 && c != '\n')
                    c = m_in.read();
        }
        m_inPart = true;
        m_partEnd = false;
        return true;
    }

    private boolean skipToDelimiter() throws IOException
    {
        byte[] skip = new byte[1024];
        m_inPart = true;
        m_partEnd = false;
        while (read(skip, 0, skip.length) > 0)
            ;
        return m_partEnd;
    }

    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return (read(one, 0, 1) <= 0) ? -1 : (one[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (!m_inPart || m_partEnd || len == 0)
            return -1;
        int n = 0;
        while (n < len)
        {
            int c = m_in.read();
            if (c == -1)
            {
                m_partEnd = true;
                break;
            }
            if (c == m_delim[0])
            {
                // Check for the delimiter.
                byte[] look = new byte[m_delim.length];
                look[0] = (byte) c;
                int got = 1;
                while (got < look.length)
                {
                    int d = m_in.read();
                    if (d == -1)
                        break;
                    look[got++] = (byte) d;
                    if (look[got - 1] != m_delim[got - 1])
                        break;
                }
                if (got == look.length && look[got - 1] == m_delim[got - 1])
                {
                    m_partEnd = true;
                    break;
                }
                m_in.unread(look, 1, got - 1);
            }
            b[off + n++] = (byte) c;
        }
        return (n == 0) ? -1 : n;
    }
}
