package com.syrorio.srv.mail;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This input stream reads bytes from a byte-stuffed input stream.  The stream contains
 * the body or part body of an email.  It is assumed that each line will be followed
 * by CR/LF (text/plain).
 *
 * To decode the stream, all sequences of CR/LF '.' '.' reduce to a single CR/LF '.',
 * and a CR/LF '.' followed by anything other than '.' signals the end of the stream.
 */
public class AgByteStuffedInputStream extends FilterInputStream
{
	private final static int CR = 0x0D; //Carriage-return
	private final static int LF = 0x0A; //Line-feed
	private final static int PERIOD = '.';

	private boolean m_endofstream = false;
	/**
	 * Starts true so a '.' as the very first byte counts as being at the start of a line.
	 */
	private boolean m_beginningofline = true;
	/**
	 * Starts at 0, which is not CR, so a lone LF as the first byte does not start a line.
	 */
	private int     m_lastb;//b[i-1]

	/**
	 * Creates a new InputStream to decode the byte-stuffed stream.
	 *
	 * @param   in        Base InputStream to decode.
	 */
	public AgByteStuffedInputStream(InputStream in)
	{
		super(in);
	}// end AgByteStuffedInputStream constructor//

	/**
	 * Returns the next un-stuffed byte from the base stream.
	 *
	 * @return  next byte in the unstuffed stream.
	 */
	public int read() throws IOException
	{
		return getByte();
	}// end read//

	/**
	 * Reads a number of un-stuffed bytes from the base stream up to len bytes, including
	 * bytes that have been un-stuffed from '.' '.' sequences on the beginning of a line.
	 *
	 * The number returned may be less than len.
	 *
	 * @param   buf         InputStream buffer to read bytes into
	 * @param   off         The offset to start reading bytes at.
	 * @param   len         The number of bytes to read.
	 * @return  the number of bytes read from the base stream.
	 */
	public int read(byte[] buf, int off, int len) throws IOException
	{
		int b;
		int i = 0;

		while (i < len)
		{
			// Stops early at the terminator; -1 is returned only when nothing was read.
			if ((b = getByte()) == -1)
				return i == 0 ? -1 : i;

			buf[off + i++] = (byte)(b & 0xFF);
		}// end while//
		return i;
	}// end read//

	/**
	 * Skips up to n un-stuffed bytes, stopping at the end of the stream.
	 *
	 * @param   n           The number of bytes to skip.
	 * @return  the number of bytes skipped.
	 */
	public long skip(long n) throws IOException
	{
		long i = 0;

		while (i < n && getByte() != -1)
			i++;
		return i;
	}// end skip//

	/**
	 * Gets the next un-stuffed byte from the base InputStream
	 *
	 * [Stuffing...]
	 * Decoding is performed according to the following rules.
	 *
	 * 1) When a CR/LF is followed by "..", remove the first ".".
	 * 2) When a CR/LF is followed by a "." and the next character is not
	 *    a ".", the stream ends (a following CR is consumed).
	 *
	 * @return  the next character.
	 */
	private final int getByte() throws IOException
	{
		// After end-of-stream, later calls never touch the base stream, so bytes after the
		// terminator stay unread there.
		if (m_endofstream)
			return -1;

		int b;

		if ((b = in.read()) == -1)
		{
			m_endofstream = true;
			return -1;
		}// end if//

		if (m_beginningofline && (b == PERIOD))
		{
			// For "..", the first '.' is dropped and the second falls through as data to the line
			// tracking below. Example: CR LF ". . x" decodes to CR LF ". x".
			if ((b = in.read()) != PERIOD)
			{
				/*
				**  !!!WARNING!!! b could be -1 at this point
				*/
				if (b == CR)
					b = in.read(); // Don't worry about returning -1
				/*
				**  It doesn't matter what  the next byte, once the end-of-stream
				**  signal has been received !!!
				*/
				m_endofstream= true;
				return -1;
			}// end if//
		}// end if//

		// Only CR immediately followed by LF starts a new line; a bare LF does not.
		m_beginningofline = (b == LF) && (m_lastb == CR);
		m_lastb = b;

		return b;
	}// end getByte//
}// end AgByteStuffedInputStream//
