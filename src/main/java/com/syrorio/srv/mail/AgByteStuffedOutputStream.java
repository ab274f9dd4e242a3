package com.syrorio.srv.mail;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This output stream is to aid in byte-stuffing an input stream into an output stream.
 *
 * To encode the stream, all lines beginning with '.' have another '.' inserted at the
 * beginning, thereby decoding will reduce all sequences of '.' '.' to '.'.
 *
 * Decoding such a stream means seeing a '.' at the beginning of a line immediately
 * followed by something other than a '.' indicates the end of the stream.
 */
public class AgByteStuffedOutputStream extends FilterOutputStream
{
	private final static int CR = 0x0D; //Carriage-return
	private final static int LF = 0x0A; //Line-feed
	private final static int PERIOD = '.'; //Period

	/**
	 * Written through this stream at the start of a line, its '.' would be doubled and would no
	 * longer end the stream.
	 */
	public final static byte[] BYTE_STUFFED_LINE = { PERIOD,  CR, LF }; //.<CRLF>
	
	/**
	 * Starts true so a '.' as the first byte written is doubled.
	 */
	private boolean m_beginningofline = true;
	private int     m_lastb; 		//b[i-1]

	/**
	 * Creates a new OutputStream that will byte-stuff all writes to the base OutputStream.
	 *
	 * @param   out        Base OutputStream to write all bytes to.
	 */
	public AgByteStuffedOutputStream(OutputStream out)
	{
		super(out);
	}// end AgByteStuffedOutputStream constructor//

	/**
	 * Stuffs (duplicates) a '.' with a '.' right after a CR/LF and before
	 * writing the byte to the base output stream.
	 *
	 * @param   b      Byte to write to the stream
	 */
	public void write(int b) throws IOException
	{
		processByte(b);

	}// end write//

	/**
	 * Writes a number of bytes from the supplied byte array, stuffing '.' bytes
	 * at the beginning of lines.
	 *
	 * @param   buf        Byte array to pull out bytes to write.
	 * @param   off        Index in the byte array to start from.
	 * @param   len        The number of bytes to write.
	 */
	public void write(byte[] buf, int off, int len) throws IOException
	{
		for (int i = 0; i < len; i++)
			processByte(buf[off + i]);
	}// end write//

	/**
	 * Writes the specified byte to the underlying output stream.  This method
	 * will double a '.' at the beginning of any line.
	 *
	 * @param   b      Byte to write to the stream.
	 */
	private final void processByte(int b) throws IOException
	{
		// The extra '.' is written before the original, e.g. CR LF ".x" goes out as CR LF "..x".
		if (m_beginningofline && (b == PERIOD))
			out.write(b);

	   	out.write(b);
		// Same line rule as AgByteStuffedInputStream: only CR LF starts a line, so decoding undoes
		// exactly what is stuffed here.
		m_beginningofline = (b == LF) && (m_lastb == CR);
		m_lastb = b;
	}// end processByte//
}// end AgByteStuffedOutputStream//
