package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * This class writes characters to an output stream, converting from Unicode to a given
 * character encoding.
 */
public class AgCharConversionWriter extends Writer
{
	private OutputStream          m_stream;
	private AgCharConverter m_charconverter;

	/**
	 * Creates a new Writer that will write to the base stream and convert characters
	 * from Unicode to the specified character encoding.
	 *
	 * @param   out        Base stream to write converted bytes to.
	 * @param   cc         Converter between Unicode and other character encoding.
	 */
	public AgCharConversionWriter(OutputStream out, AgCharConverter cc)
	{
		m_stream = out;
		m_charconverter = cc;
	}// end AgCharConversionWriter constructor//

	/**
	 * Writes characters to the output stream, converting from Unicode to the specified
	 * character encoding as they are written.
	 *
	 * @param   cbuf     Array of Unicode chars to write to the stream.
	 * @param   off      The offset in the buffer to start writing at.
	 * @param   len      The number of chars to write
	 */
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		// Each char becomes one write call, and OutputStream.write keeps only the low eight bits
		// of the converted value.
		for (int i = 0; i < len; i++)
			m_stream.write(m_charconverter.fromUnicode((int) cbuf[off + i]));

	}// end write//

	/**
	 * Flushes the base stream.
	 */
	public void flush() throws IOException
	{
		// Only flushes the base stream; close below leaves it open for its owner.
		m_stream.flush();
	}// end flush//

	/**
	 * Does nothing.
	 */
	public void close() throws IOException
	{
	}// end close//
}// end AgCharConversionWriter//
