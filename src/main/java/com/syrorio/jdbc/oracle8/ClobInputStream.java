/*
 * Turns a character Reader into a byte InputStream, giving one byte per character by keeping only
 * the low 8 bits of each char; mark, reset and markSupported all pass through to the same reader,
 * so the stream's position always follows the reader's.
 */
package com.syrorio.jdbc.oracle8;

import java.io.InputStream;
import java.io.Reader;

class ClobInputStream extends InputStream 
{
private Clob m_clob;
private Reader m_reader;

public ClobInputStream(java.io.Reader input)
{
    m_reader = input;
}

public int read()
throws java.io.IOException
{
    // The reader gives -1 at end of stream; any other char is masked to 0..255, so a char of
    // 0x0141 comes back as 0x41.
    int readbyte = m_reader.read();
    if(readbyte != -1)
    {
        return readbyte & 0xff;
    } else 
    {
        return -1;
    }
}

public int read(byte b[], int off, int len)
throws java.io.IOException
{
    if(b == null)
    {
        throw new NullPointerException();
    }
    
    // The (off + len) < 0 test catches int overflow when off and len are both large and their sum
    // wraps negative.
    if((off < 0) || (off > b.length) || (len < 0) || 
       ((off + len) > b.length) || ((off + len) < 0)) 
    {
        throw new IndexOutOfBoundsException();
    } else if(len == 0) 
    {
        return 0;
    }
    
    // One char is read per byte wanted, so the returned count of bytes equals the count of chars
    // read, or -1 at end of stream.
    char[] cbuf = new char[len];
    int numchars = m_reader.read(cbuf, 0, len);
    if(numchars != -1)
    {
        // Keeps only the low 8 bits of each character, one byte per character, as read() does.
        for(int i = 0; i < numchars; i++)
        {
            b[off + i] = (byte) cbuf[i];
        }
    } 
    return numchars;
}

public void close()
throws java.io.IOException
{
    m_reader = null;
}

public synchronized void mark(int readlimit) 
{ 
    try 
    {
        if(markSupported()) 
        {
            m_reader.mark(readlimit);
        }
    } catch(java.io.IOException e) 
    {
    }
}

public synchronized void reset()
throws java.io.IOException
{
    m_reader.reset();
}

public boolean markSupported() 
{
    return m_reader.markSupported();
}
}
