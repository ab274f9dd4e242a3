package com.syrorio.srv.mail;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * This class writes characters to an output stream, converting from Unicode to a given
 * character encoding.
 */
public class AgCharConversionWriter_JIS extends AgCharConversionWriter
{
    BufferedWriter  m_OSWriter;
    OutputStream    m_Out;

	/**
	 * Creates a new Writer that will write to the base stream and convert characters
	 * from Unicode to the specified character encoding.
	 *
	 * @param   inOutputStream	Base stream to write converted bytes to.
	 */
	public AgCharConversionWriter_JIS(OutputStream inOutputStream)
	{
	    // The converter is null; write, flush and close are overridden and go through m_OSWriter
	    // instead.
	    super(inOutputStream, null);
	    m_Out = inOutputStream;
	    try {
	    // If the platform lacks a JIS charset, m_OSWriter stays null and every write is silently
	    // discarded.
	    m_OSWriter = new BufferedWriter(new OutputStreamWriter(inOutputStream, "JIS"));
	    }
	    catch(UnsupportedEncodingException inUEE) {
            m_OSWriter = null;
        }

	}// AgCharConversionWriter_JIS constructor//

	/**
	 * Writes characters to the output stream, converting from Unicode to the specified
	 * character encoding as they are written.
	 *
	 * @param   inCBuf     Array of Unicode chars to write to the stream.
	 * @param   inOffSet   The offset in the buffer to start writing at.
	 * @param   inLen      The number of chars to write
	 */
	public void write(char[] inCBuf, int inOffSet, int inLen) throws IOException
	{
        if (m_OSWriter == null)   return;
        // Each write is encoded whole, back to ASCII at its end, and goes straight to the base
        // stream: a flush of the JDK's writer does not end the JIS escape, only a close does.
        m_Out.write(new String(inCBuf, inOffSet, inLen).getBytes("JIS"));

	}// end write//

	/**
	 * Flushes the I/O
	 */
	public void flush() throws IOException
	{
        if (m_OSWriter == null)   return;
        m_OSWriter.flush();
	}// end flush//

	/**
	 * Closes the writer.
	 */
	public void close() throws IOException
	{
        if (m_OSWriter == null)   return;
        // Unlike the parent, this close also closes the base stream through the writer chain.
        m_OSWriter.close();
	}// end close//
}// end AgCharConversionWriter_JIS//
