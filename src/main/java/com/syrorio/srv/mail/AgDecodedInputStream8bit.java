package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements an input stream that contains 8-bit chars.
 */
public class AgDecodedInputStream8bit extends AgDecodedInputStream
{
	public static final String NAME = "8bit";

	/**
	 * Creates a new input stream containing the specified input stream of
	 * 8-bit characters.
	 *
	 * @param   in        InputStream containing 8-bit characters
	 */
	public AgDecodedInputStream8bit(InputStream in)
	{
		super(in);
	}// end AgDecodedInputStream8bit constructor//

	/**
	 * Reads the next 8-bit character in the stream
	 *
	 * @return  next 8-bit character or -1 if there are no more bytes to read
	 */
	public int read() throws IOException
	{
		// Bytes pass through unchanged, since 8bit content needs no decoding beyond reading the
		// byte.
		return in.read();
	}// end read//
}// end AgDecodedInputStream8bit//
