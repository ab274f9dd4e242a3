package com.syrorio.jdbc.oracle8;

import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads the CLOB in order by calling getSubString for each request, tracking a 0-based offset.
 */
class ClobReader extends Reader 
{
private Clob m_clob;
private long m_offset;
private long m_len;
public ClobReader(Clob input)
{
    m_clob = input;
    m_offset = 0;
    
    try 
    {
        // The length is taken once. If it fails, the length is 0 and the reader reports end of
        // stream on the first read.
        m_len = m_clob.length();
    } catch(SQLException e) 
    {
        m_len = 0;
    }
}

/**
* if there is some data it returns the number of characters read , which
* may be less than the number requested. and if no more data is read it
* returns -1.if len is 0 then it just returns 0.
**/
public int read(char[] cbuf, int off, int len)
throws java.io.IOException
{
    int rc = -1;
    String strval = null;

    try 
    {
        if((m_clob == null) || (m_offset >= m_len))
        {
            return rc;
        }
        // CLOB positions start at 1, so offset 0 reads from position 1.
        strval = m_clob.getSubString(m_offset + 1, len);
        m_offset += len;
        rc = strval.length();
        strval.getChars(0, strval.length(), cbuf, off);
    } catch(SQLException e) 
    {
        throw new java.io.IOException(e.getMessage(), e);
    }
    // A SQLException is reported to the caller as an IOException.
    return rc;
}

public void close()
throws java.io.IOException
{
    m_clob = null;
}
}
