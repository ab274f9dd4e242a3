package com.syrorio.jdbc.mss.odbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *  This class is an implementation of an InputStream retrieved from the ODBC driver.
 */
public class AgOdbcInputStream extends InputStream
{
    protected AgOdbc      ODBC;
    protected int m_hStmt;
    protected int m_hDbc;
    protected int m_column;
    protected boolean     m_invalid;
    protected short       m_stream_type;
    protected int         m_sqlType;

    /**
     * The maximum buffer length for stream data.
     */
    public static final int MAX_BUF_LEN = 65536;

    /**
     *  The convertType determines if any conversion needs to be done to
     *  the returned data.  For example Unicode data read with ascii and
     *  ascii data read with Unicode
     */
    protected int         convertType;

    /**
     *  Conversion types for convertType
     */
    public static final int CONVERT_NONE= 0;
    /**
     * Used with a convertMultiplier of 2, since each converted character takes two bytes.
     */
    public static final int CONVERT_UNICODE= 1;
    public static final int CONVERT_ASCII= 2;

    /**
     *  The conversion multiplier for the number of bytes
     */
    protected int         convertMultiplier;

    /**
     * handle to a statement
     */
    protected Statement m_StreamStmt= null;

    /**
     * encoding
     */
    protected String m_encoding;

    /**
     * The low byte of a Unicode character whose high byte read() has returned, or -1
     */
    protected int m_heldByte= -1;

    /**
     * The AgOdbcInputStream object.
     *
     * @param odbc       odbc calls
     * @param hDbc       ODBC Connection Handle
     * @param hStmt      ODBC Statement Handle
     * @param column     Column/Parameter number
     * @param stream_type type of the stream
     * @param sqltype    SQL type of the column
     * @param stmt       handle to a statement 
     *
     */
    public AgOdbcInputStream(AgOdbc odbc, int hDbc, int hStmt, int column, short stream_type, int sqltype, AgOdbcStatement stmt)
    {
        ODBC               = odbc;
        m_hDbc             = hDbc;
        m_hStmt            = hStmt;
        m_column           = column;
        m_stream_type      = stream_type;
        m_invalid          = false;
        m_StreamStmt       = stmt;
        if (m_StreamStmt != null)
          m_encoding       = stmt.m_hDBC.m_encoding;

        m_sqlType          = sqltype;

        convertMultiplier  = 1;
        convertType        = CONVERT_NONE;

        switch(m_stream_type)
        {
            // Stream type 1 over BINARY data and stream type 2 over non-BINARY data get a
            // conversion type and a multiplier of 2. Every other combination is read unchanged.
            case 1 :
                 if (m_sqlType == java.sql.Types.BINARY)
                 {
                     convertMultiplier = 2;
                     convertType = CONVERT_ASCII;
                 }
                 break;
            case 2 :
                 if (m_sqlType != java.sql.Types.BINARY)
                 {
                     convertMultiplier = 2;
                     convertType = CONVERT_UNICODE;
                 }
                 break;
            default :
                 // Nothing special
                 break;
        }
    }

    /**
     *  Responsible for the databases io bound reads
     */
    protected  int readData(byte[] databytes) throws IOException
    {
        int totalBytesRead= -1;
        int bytesRead= 0;

        int len= databytes.length;
        if (convertType == CONVERT_UNICODE)
            len= databytes.length / convertMultiplier;
        bytesRead= readBinaryData(databytes, len);

        bytesRead= convertData(databytes, bytesRead);

        // A count of 0 or below is reported as -1, the end-of-stream value of InputStream.
        if (bytesRead > 0)
           totalBytesRead= bytesRead;
        return totalBytesRead;
    }

    /**
     * Invalidates an Input Stream
     */
    public void invalidate()
    {
        m_invalid = true;
    }

    /**
     * overloaded method for InputStream
     *
     * @return the data byte read or -1
     *
     */
    public int read() throws IOException
    {
        if (m_heldByte != -1)
        {
            int heldbyte= m_heldByte;
            m_heldByte= -1;
            return heldbyte;
        }
        // A Unicode stream is read a whole character, two bytes, at a time; the second is held
        // for the next read.
        byte[] singlebyte= new byte[convertType == CONVERT_UNICODE ? 2 : 1];
        int bytesRead= read(singlebyte);
        if (bytesRead != -1)
        {
            if (bytesRead == 2)
                m_heldByte= singlebyte[1] & 0xFF;
            int onebyte= singlebyte[0];
            // Masking keeps bytes 0x80 to 0xFF in the range 128 to 255, so they are not taken for
            // the -1 end marker. Example: byte -1 becomes 255.
            bytesRead= onebyte & 0xFF;
        }
        return bytesRead;
    }

    /**
     * overloaded method for InputStream
     *
     * @return the number of data bytes read
     *
     */
    public int read(byte[] databytes) throws IOException
    {
        if (databytes.length == 0)
            return 0;

        if (m_invalid)
            throw new IOException("Invalid InputStream !");

        if (m_heldByte != -1)
        {
            databytes[0]= (byte) read();
            return 1;
        }
        int bytesRead = readData(databytes);

        return bytesRead;
    }

    /**
     * overloaded method for InputStream
     *
     * @param databytes     byte array to to receive data
     * @param offset        offset into the buffer to start receiving data
     * @param len           number of bytes to read
     *
     * @return the number of data bytes read
     *
     */
    public int read(byte[] databytes, int offset, int len)
        throws IOException
    {
        if (m_invalid)
            throw new IOException("Invalid InputStream !");

        int bytesRead= 0;
        // This overload returns the raw ODBC count, and no conversion is applied.
        bytesRead= this.readBinaryData(databytes, offset, len);
        return bytesRead;
    }

    /**
     * overloaded method for InputStream
     *
     * @return the number of bytes avaliable
     *
     */
    public int available() throws IOException
    {
        throw new IOException();
    }

    /**
     * do conversion of the data if needed
     *
     * @param databytes     byte array containing the data
     * @param numbytes      number of bytes in the array
     * @return the number of valid bytes in the databytes array or -1
     */
    protected  int convertData(byte[] databytes, int numbytes)
        throws IOException
    {
        int newIndex;
        String result;
        char wrkC;

        if (this.convertType != CONVERT_UNICODE)
            return numbytes;

        // The whole buffer length must be even, not just numbytes.
        if (databytes.length % 2 != 0)
            throw new IOException("Number of bytes for the Unicode Stream read method must be even");

        if (numbytes <= 0)
            return numbytes;

        result= null;
        try {
          // Decoded with the connection's encoding. An unsupported encoding name falls back to the
          // platform default.
          result= new String(databytes, 0, numbytes, m_encoding);
        }
        catch (UnsupportedEncodingException ex){
          result = new String(databytes, 0, numbytes);
        }

        // Now copy the String data into an array of bytes
        // 2 bytes make up a Unicode character
        for (int i= 0, j= 0; i < result.length(); i++)
        {
           // Each decoded character is written as two bytes, high byte first, so 'A' becomes 0x00
           // 0x41. The array is filled up to index 2*result.length()-1.
           wrkC= result.charAt(i);
           databytes[j]= (byte) (wrkC >>> 8);
           databytes[j+1]= (byte) (wrkC & 0x00FF);
           j += 2;
        }
        // Example: 5 characters decoded give 10 bytes back.
        newIndex= result.length() * 2;
        return newIndex;
    }


    /**
     *  Responsible for the databases io bound reads
     */
    protected int readBinaryData(byte[] databytes, int len) throws IOException
    {
        int bytesRead= 0;
        try
        {
            bytesRead= ODBC.SQLGetDataBinary(m_hDbc, m_hStmt, m_column, -2, databytes, len);
        }
        catch(AgOdbcSQLWarning sw)
        {
           // The warning still carries the byte count in its value, so the read counts as
           // successful.
           Integer val= (Integer) sw.value;
           bytesRead= val.intValue();
        }
        catch(SQLException s)
        {
            // InputStream methods may only throw IOException, so the SQLException is wrapped and
            // its message kept.
            throw new IOException(s.getMessage());
        }
        return bytesRead;
    }

    /**
     *  Responsible for the databases io bound reads
     */
    protected int readBinaryData(byte[] databytes, int offset, int len) throws IOException
    {
        int bytesRead= 0;
        try
        {
            bytesRead= ODBC.SQLGetDataBinaryOffset(m_hDbc, m_hStmt, m_column, -2, databytes, offset, len);
        }
        catch(AgOdbcSQLWarning sw)
        {
           Integer val= (Integer) sw.value;
           bytesRead= val.intValue();
        }
        catch(SQLException s)
        {
            throw new IOException(s.getMessage());
        }
        return bytesRead;
    }
}
