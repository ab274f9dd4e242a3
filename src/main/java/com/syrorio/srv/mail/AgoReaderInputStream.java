package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * This class allows the content from a supplied reader to be returned as a
 * stream so that another entity that requires an input stream can obtain
 * its data source content as a stream from another source that otherwise
 * only supplies data as characters.
 */
public class AgoReaderInputStream extends InputStream
{
	private Reader m_reader;
	/**
	 * The constructor for the class, storing the supplied reader for
	 * reference purposes later.
	 */
	public AgoReaderInputStream(Reader reader)throws IOException
	{
		// The reader is kept as given; it is never closed here.
		m_reader = reader;
	}

	/**
	 * Reads the next character of the reader and returns its low 8 bits
	 * as a byte, or -1 at the end of the reader.
	 */
	public int read()throws IOException
	{
		int ch;

		if( (ch = m_reader.read()) == -1 )
			return -1;
		// Each char becomes one byte by keeping only its low 8 bits, so U+0141 is read as 0x41;
		// only chars 0-255 survive unchanged.
		return ch & 0xff;
	}
}
