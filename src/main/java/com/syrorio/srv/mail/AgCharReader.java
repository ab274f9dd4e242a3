package com.syrorio.srv.mail;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;

/**
 * This class reads two-byte characters from a file.
 */
public class AgCharReader extends Reader
{
	private RandomAccessFile m_file;

	/**
	 * Creates a new Reader over the specified file.
	 *
	 * @param   file        File to read characters from.
	 */
	public AgCharReader(File file) throws IOException
	{
		m_file = new RandomAccessFile(file, "r");
	}// end AgCharReader constructor//

	/**
	 * Reads the next character from the file.
	 *
	 * @return  the next character, or -1 if the end of the file is reached
	 */
	public int read() throws IOException
	{
		try {
			// readChar takes two bytes, high byte first; a single trailing byte raises
			// EOFException and so also reads as -1.
			return m_file.readChar();
		} catch (EOFException e) {
			return -1;
		}
	}// end read//

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		int i = 0, ch;

		while ((i < len) && ((ch = read()) != -1))
			cbuf[off + i++] = (char)ch;

		// Returns -1 when nothing was read, also for len 0.
		return (i == 0) ? -1 : i;
	}// end read//

	/**
	 * Closes the file.
	 */
	public void close() throws IOException
	{
		m_file.close();
	}// end close//
}// end AgCharReader//
