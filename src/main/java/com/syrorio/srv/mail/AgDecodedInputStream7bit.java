package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements an input stream that contains 7-bit ASCII chars.
 */
public class AgDecodedInputStream7bit extends AgDecodedInputStream
{
	public static final String NAME = "7bit";

	/**
	 * Creates a new input stream containing the specified input stream of
	 * 7-bit ASCII characters.
	 *
	 * @param   in        InputStream containing 7-bit ASCII characters
	 */
	public AgDecodedInputStream7bit(InputStream in)
	{
		super(in);
	}// end AgDecodedInputStream7bit constructor//

	/**
	 * Reads the next 7-bit ASCII character in the stream
	 *
	 * @return  next 7-bit character or -1 if there are no more bytes to read
	 */
	public int read() throws IOException
	{
		// Bytes pass through unchanged; the high bit is neither checked nor cleared, so 8-bit
		// input comes back as read.
		return in.read();
	}// end read//
}// end AgDecodedInputStream7bit//
