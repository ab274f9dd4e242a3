package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * This class reads characters from an InputStream, treating each
 * byte as one character.
 */
public class AgCharInputStreamReader extends Reader
{
	private InputStream m_stream;

	/**
	 * Creates a new Reader that will read 8-bit chars from the input stream.
	 *
	 * @param   stream  InputStream to read bytes from.
	 */
	public AgCharInputStreamReader(InputStream stream) throws IOException
	{
		m_stream = stream;
	}// end AgCharInputStreamReader constructor//

	/**
	 * Returns the next byte from the underlying stream.
	 *
	 * @return  byte read from the underlying stream or -1 if the end of the stream is reached.
	 */
	public int read() throws IOException
	{
		// No decoding: each byte 0..255 becomes the char with the same code.
		return m_stream.read();
	}// end read//

	/**
	 * Returns the number of bytes read from the base stream.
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

		// Returns -1 when nothing was read, also for len 0; otherwise the count, which can be
		// below len at end of stream.
		return (i == 0) ? -1 : i;
	}// end read//

	/**
	 * Closes the reader.
	 */
	public void close() throws IOException
	{
		// Closing the reader also closes the wrapped stream.
		m_stream.close();
	}// end close//
}// end AgCharInputStreamReader//
