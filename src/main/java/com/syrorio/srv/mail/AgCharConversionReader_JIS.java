package com.syrorio.srv.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * This class reads characters from an input stream and converts them to Unicode
 * using an Java Encoder.
 */
public class AgCharConversionReader_JIS extends AgCharConversionReader
{
    BufferedReader  m_ISReader;

	/**
	 * Creates a new Reader that will read from the stream and convert characters
	 * to Unicode.
	 *
	 * @param   inInputStream  InputStream to read bytes from.
	 */
	public AgCharConversionReader_JIS(InputStream inInputStream)
	{
	    // The converter is null; both read methods and close are overridden below and go through
	    // m_ISReader instead.
	    super(inInputStream, null);
	    try {
	    // If the platform lacks a JIS charset, m_ISReader stays null and this reader acts as an
	    // empty stream: reads give -1, skip gives 0, ready gives false.
	    m_ISReader = new BufferedReader(new InputStreamReader(inInputStream, "JIS"));
	    }
	    catch(UnsupportedEncodingException inUEE) {
            m_ISReader = null;
        }

	}

	/**
	 * Returns the next character, Unicode encoded, read from the underlying stream.
	 *
	 * @return  Unicode encoded character or -1 if the end of the stream is reached.
	 */
	public int read() throws IOException
	{
        if (m_ISReader == null)   return(-1);
        return(m_ISReader.read());
	}
	/**
	 * Returns the number of Unicode encoded bytes read from the base stream.
	 *
	 * @param   inCBuf      character buffer array
	 * @param   inOffSet    position within the character buffer
	 * @param   inLen       number of bytes to read
	 *
	 * @return  number of bytes read.
	 */
	public int read(char[] inCBuf, int inOffSet, int inLen)  throws IOException
	{
        // The BufferedReader and InputStreamReader read ahead from the stream, so it must not be
        // read directly once reading has started here.
        if (m_ISReader == null)   return(-1);
        return(m_ISReader.read(inCBuf, inOffSet, inLen));
	}

	/**
	 * Closes the reader.
	 */
	public void close() throws IOException
	{
        // Without the charset, the wrapped stream is not closed here.
        if (m_ISReader == null)   return;
        m_ISReader.close();
	}	
    //-----------------------------------------------------------------
	// From BufferedReader
    //-----------------------------------------------------------------
	public int read(char[] inCBuf)  throws IOException {
        if (m_ISReader == null)   return(-1);
        return(m_ISReader.read(inCBuf));
	}


	/*
	** long skip(long)
	**	skips over inNum characters and returns the actual number of characters skipped over
	*/
	public long skip(long inNum) throws IOException  {
        if (m_ISReader == null)   return(0);
        return(m_ISReader.skip(inNum));
	}

	/*
	** boolean ready()
	**	returns true if the reader is ready to be read
	*/
	public boolean ready() throws IOException  {
        if (m_ISReader == null) return(false);
        return(m_ISReader.ready());
	}

	/*
	** boolean markSupported()
	**	returns true if stream supports marks
	*/
	public boolean markSupported(){
        if (m_ISReader == null) return(false);
        return(m_ISReader.markSupported());
	}

	/*
	** void mark(int)
	**	allows the reader to set a mark
	*/
	public void mark(int inReadAheadLimit) throws IOException{
        // mark and reset go to the BufferedReader; without it mark is ignored and reset does
        // nothing.
        if (m_ISReader == null) return;
        m_ISReader.mark(inReadAheadLimit);
	}

	/*
	** void reset()
	**	resets the stream to the last mark
	*/
	public void reset() throws IOException{
        if (m_ISReader == null) return;
        m_ISReader.reset();
	}
}
