package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * This class reads characters from an input stream and converts them to Unicode
 * using an AgCharConverter.
 */
public class AgCharConversionReader extends Reader
{
	private InputStream           m_stream;
	private AgCharConverter m_charconverter;

	/**
	 * Creates a new Reader that will read from the stream and convert characters
	 * to Unicode using the AgCharConverter.
	 *
	 * @param   in        InputStream to read bytes from.
	 * @param   cc        AgCharConverter to convert characters to Unicode.
	 */
	public AgCharConversionReader(InputStream in, AgCharConverter cc)
	{
		m_stream = in;
		m_charconverter = cc;
	}// end AgCharConversionReader constructor//

	/**
	 * Returns the next character, Unicode encoded, read from the underlying stream.
	 *
	 * @return  Unicode encoded character or -1 if the end of the stream is reached.
	 */
	public int read() throws IOException
	{
		int ch;
		// Each byte read becomes exactly one char; subclasses needing multi-byte decoding override
		// the read methods.
		if ((ch = m_stream.read()) == -1)
			return -1;

		return m_charconverter.toUnicode(ch);
	}// end read//

	/**
	 * Returns the number of Unicode encoded bytes read from the base stream.
	 *
	 * @param   cbuf      character buffer array
	 * @param   off       position within the character buffer
	 * @param   len       number of bytes to read
	 *
	 * @return  number of bytes read.
	 */
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		int i = 0, ch;

		while ((i < len) && ((ch = read()) != -1))
			cbuf[off + i++] = (char)ch;

		// Returns -1 when nothing was read, which includes a call with len 0.
		return i == 0 ? -1 : i;
	}// end read//

	/**
	 * Closes the reader.
	 */
	public void close() throws IOException
	{
		// Closing the reader also closes the wrapped stream.
		m_stream.close();
	}// end close//
}// end AgCharConversionReader//
