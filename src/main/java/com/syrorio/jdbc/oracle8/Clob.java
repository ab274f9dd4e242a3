package com.syrorio.jdbc.oracle8;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

/** 
* class Clob represents a large character Large OBject.  The data of a
* CLOB can be got as a characters or a bytes.
* getAsciiStream is backed by the same reader that getCharacterStream returns.
*/

public class Clob implements java.sql.Clob 
{

protected String m_encoding;
/**
 * Written by the native getChars. getSubString resets it and reads it while holding the connection
 * lock, so another call cannot change it between the read and the check.
 */
private int m_charsRead;
private int m_handleToLocator;
private OraConnection m_oraconn;
private long m_length;
protected int m_codesetType;
/**
 * Error kept from the constructor's locator lookup. When set, every read and update method throws
 * it again instead of touching the locator.
 */
private SQLException m_exception;


/****************************************************************************************
*
* Clob Constructor
*
* @param handleToLocator Native handle to a descriptor.
* @param oraconn Database connection.
* 
****************************************************************************************/
public Clob(int handleToLocator, OraConnection oraconn)
{
    m_handleToLocator = handleToLocator;
    m_oraconn = oraconn;
    m_codesetType = oraconn.getCodesetType();
    m_encoding = oraconn.m_encoding;
    // Native locator calls run under the connection's lock object so they never overlap with other
    // native calls on the same connection.
    synchronized(m_oraconn.getConnectionLockObject())
    {
        // On failure the error is stored, not thrown, so construction still succeeds and the error
        // surfaces on the first call that needs the data.
        if(!LocatorGetInfo())
        {
            SQLException ex = m_oraconn.getException();
            // Only error code 3127 is rewrapped, with a message naming the CLOB type. Its SQL
            // state and error code are kept, so callers that check them see the same values.
            if(ex.getErrorCode() == 3127)
            {
                String err = Oracle8Rsrc.getIC().buildMessage(45, ex.getMessage(), "CLOB");
                m_exception = new SQLException(err, ex.getSQLState(), ex.getErrorCode());
            } else
            {
                m_exception = ex;
            }
        }
    }
}

/**
 * Releases the native locator. It takes the same lock as every other native call on this
 * connection.
 */
public void finalize()
{
    synchronized(m_oraconn.getConnectionLockObject()) {
        LocatorRelease();
    }
}

private native boolean LocatorGetInfo();
private native void LocatorRelease();

/****************************************************************************************
*
* length, returns the length (in characters) of Clob.
*
* @return the number of characters in this Clob.
*
* @exception SQLException If a database access error occurs.
*
****************************************************************************************/
public long length()
throws SQLException
{
    if(m_exception != null)
    {
        throw m_exception;
    }
    return m_length;
}
 
/****************************************************************************************
*
* getSubString, extracts a substring.
*
* @param pos the position of the first character to be extracted.
* @param length length of substring.
*
* @return A string containing the substring starting at the position pos for the
* given length length characters.
*
* @exception SQLException If a database access error occurs.
*
****************************************************************************************/
public String getSubString(long pos, int length)
throws SQLException
{
    if(m_exception != null)
    {
        throw m_exception;
    }
    // Reserve length characters in the buffer
    StringBuffer result = new StringBuffer(length);
    int totalCharsRead = 0;

    synchronized(m_oraconn.getConnectionLockObject()) {
        // Cleared so a count left over from an earlier call cannot be taken as this call's result.
        m_charsRead = 0;
        // Keep reading chunks until we read length characters
        do {
            // Break when either:
            //     A) totalCharsRead >= length, we read all that met the requested length
            //     B) pos > m_length, we are past the end of the lob data
            if( (totalCharsRead >= length) || (pos > m_length) )
                break;

            // Only the remaining count is requested, and a chunk may come back shorter. Example:
            // length 10 and a first chunk of 6 means the next request is for 4 characters, with
            // pos moved on by 6.
            String strChunk = getChars(pos, (length - totalCharsRead));

            // Nothing read, either we're before the bytes specified by offset pos, or
            // oracle is indicating we've read to end of lob data.
            if( m_charsRead == -1 )
            {
                // If first attempt to read none, throw exception
                if( totalCharsRead == 0 )
                    throw m_oraconn.getException();

                // Customer asked for more data than exists, break and return what we have
                else 
                    break;
            }
            // Append chunk to our result string
            result.append(strChunk);
            // Increment how much we've total read, and where we are in terms of offset pos.
            totalCharsRead += m_charsRead;
            pos += m_charsRead;

        } while( true );
    }
    // The result can be shorter than length when the data ends first. If pos is already past
    // m_length, the loop stops before reading and the result is an empty string.
    return result.toString();
}

/****************************************************************************************
*
* Read characters into a String buffer; the number of characters read is
* stored in m_charsRead (-1 if none).
*
* @param pos the position of the first character to be extracted.
* @param len length of substring.
*
****************************************************************************************/
private native String getChars(long pos, int len);

/**
 * A null reader writes nothing and leaves the stored value and m_length as they were.
 */
void update(Reader r, int length)
throws SQLException
{
    if(m_exception != null)
    {
        throw m_exception;
    }
    char[] value = null;
    if (r != null)
    {
        value = new char[length];
        try
        {
            int off = 0;
            while (off < length)
            {
                int n = r.read(value, off, length - off);
                if (n < 0)
                {
                    break;
                }
                off += n;
            }
        } catch(java.io.IOException e)
        {
            throw new SQLException(e.getMessage());
        }
        update(value);
    }
}

void update(char[] value)
throws SQLException
{
    update(new String(value));
}       

void update(String value)
throws SQLException
{
    if(m_exception != null)
    {
        throw m_exception;
    }
    
    synchronized(m_oraconn.getConnectionLockObject())
    {
        // m_length changes only after the native write succeeds. On failure it keeps the old
        // length.
        if(!updateChars(value))
        {
            throw m_oraconn.getException();
        } else
        {
            m_length = value.length();
        }
    }
}

private native boolean updateChars(String value);

/****************************************************************************************
*
* getCharacterStream, returns the CLOB value designated by this Clob 
* object as a java.io.Reader object.
*
* @return a Reader object.
*
* @exception SQLException If a database access error occurs.
*
****************************************************************************************/
public Reader getCharacterStream()
throws SQLException
{
    if(m_exception != null)
    {
        throw m_exception;
    }
    // Each call returns a new reader that starts at position 1, independent of any reader handed
    // out earlier.
    return(new ClobReader(this));
}

/****************************************************************************************
*
* getAsciiStream, returns the CLOB value designated by this Clob 
* object as a java.io.InputStream object.
*
* @return a InputStream object.
*
* @exception SQLException If a database access error occurs.
*
****************************************************************************************/
public InputStream getAsciiStream()
throws SQLException
{
    if(m_exception != null)
    {
        throw m_exception;
    }
    // The byte stream wraps a fresh character reader and converts characters to bytes as it reads.
    return(new ClobInputStream(getCharacterStream()));
}

/****************************************************************************************
*
* Finds the starting position of a string within a CLOB.
*
* @param searchStr the substring for which to search
* @param start the position at which to begin searching; 
* the first position is 1
*
* @return the position at which the substring appears, else -1
*
* @exception SQLException If a database access error occurs.
*
****************************************************************************************/
public long position(String searchStr, long start)
throws SQLException
{
    // Default return value
    long rc = -1;
    if(m_exception != null)
    {
        throw m_exception;
    }
    
    // Start must be at least 1 and search string not null
    if(searchStr != null && start > 0)
    {
        // Calculation length to read from start
        long lengthToRead = length() - start + 1;
        
        // Check that the limits of lengthToRead are within the allowed limits
        // of length to read based on oracle spec.  Also, lenght to read
        // must be >= length of search string or else there is no match
        if(lengthToRead <= Integer.MAX_VALUE &&
           lengthToRead >= searchStr.length())
        {
            // Create a str of lengthToRead length starting at offset start
            String str = getSubString(start, (int)lengthToRead);
            rc = str.indexOf(searchStr);
            // Example: start 91 and a match at index 3 of the extracted text give position 94.
            if(rc >= 0)
            {
                // indexOf is indexed from 0 while return must be indexed from 1
                rc = rc + start;
            }
        }
    }
    return rc;
}

/****************************************************************************************
*
* Finds the starting position of a Clob within a Clob.
*
* @param searchClb the Clob for which to search
* @param start the position at which to begin searching; 
* the first position is 1
*
* @return the position at which the Clob appears, else -1
*
* @exception SQLException If a database access error occurs.
*
****************************************************************************************/
public long position(java.sql.Clob searchClb, long start)
throws SQLException
{
    long rc = -1;
    if(m_exception != null)
    {
        throw m_exception;
    }
    // Check that the limits of length of lob are within the allowed limits
    // of length to read based on oracle spec
    if(searchClb.length() <= Integer.MAX_VALUE)
    {
        // The whole search CLOB is read into memory. One longer than Integer.MAX_VALUE yields -1
        // without any search.
        String searchStr = 
            searchClb.getSubString(1, (int)searchClb.length());
        // Search searchStr within this objects data
        rc = position(searchStr, start);
    }
    return rc;
}

/****************************************************************************************
* Writes the given Java String to the Clob value that this java.sql.Clob object
* designates at the position pos.
* THIS OPERATION IS NOT SUPPORTED.  SetXXXStream is not supported by
* this driver.  You must use ResultSet.updateXX/UpdateRow.
* @param pos - the position at which to start writing to the Clob
* @param str - the string to be written to the Clob designated by this java.sql.Clob 
* object
* @return the number of characters written
* @exception SQLException If a database access error occurs.
****************************************************************************************/
public int setString(long pos, String str)
throws SQLException
{
    // Always ends in the unsupported-operation exception. A null str fails earlier, with
    // NullPointerException from str.length().
    return setString(pos, str, 0, str.length());
}
/*****************************************************************************************
* Writes len characters of str, starting at character offset, to the Clob value that
* this java.sql.Clob object represents, starting at position pos.
* THIS OPERATION IS NOT SUPPORTED.  SetXXXStream is not supported by
* this driver.  You must use ResultSet.updateXX/UpdateRow.
* @param pos - the position at which to start writing to this Clob
* @param str - the string to be written to the Clob designated by this Clob object
* @param offset - the offset into str to start reading the characters to be written
* @param len - the number of characters to be written
* @return the number of characters written
* @exception SQLException If a database access error occurs.
****************************************************************************************/
public int setString(long pos, String str, int offset, int len) throws SQLException{
	throw new SQLException("Operation not supported");
}
/*****************************************************************************************
* Retrieves a stream to be used to write ASCII characters to the CLOB value that this 
* Clob object represents, starting at position pos.
* THIS OPERATION IS NOT SUPPORTED.  SetXXXStream is not supported by
* this driver.  You must use ResultSet.updateXX/UpdateRow.
* @param pos - the position at which to start writing to the Clob
* @return a stream to which ASCII encoded characters can be written
* @exception SQLException if a database access error occurs
****************************************************************************************/
public OutputStream setAsciiStream(long pos) throws SQLException
{
	throw new SQLException("Operation not supported");
}
/*****************************************************************************************
* Retrieves a stream to be used to write a stream of characters to the Clob value that this
* java.sql.Clob object represents, starting at position pos.
* THIS OPERATION IS NOT SUPPORTED.  SetXXXStream is not supported by
* this driver.  You must use ResultSet.updateXX/UpdateRow.
* @param pos - the position at which to start writing to the Clob
* @return a stream to which characters can be written
* @exception SQLException If a database access error occurs.
****************************************************************************************/
public Writer setCharacterStream(long pos) throws SQLException
{
	throw new SQLException("Operation not supported");
}
/*****************************************************************************************
* Truncates the Clob value that this java.sql.Clob designates to have a length of len
* characters.
* THIS OPERATION IS NOT SUPPORTED.  SetXXXStream is not supported by
* this driver.  You must use ResultSet.updateXX/UpdateRow.
* @param len - the length, in characters, to which the CLOB value that this java.sql.Clob
* designates should be truncated
* @exception SQLException If a database access error occurs.
****************************************************************************************/
public void truncate(long len) throws SQLException
{
	throw new SQLException("Operation not supported");
}

int getNativeHandle()
{ 
    // Valid only until finalize releases the locator.
    return m_handleToLocator; 
}

OraConnection getConnection()
{
    return m_oraconn;
}

// JDBC 4
public void free() throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

public Reader getCharacterStream(long pos, long length) throws SQLException
{
    return new java.io.StringReader(getSubString(pos, (int) length));
}
}
