package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * This class keeps text in memory and provides a text based reader and writer
 */
public class AgCharStoreMemory extends AgoCharStore
{
	/**
	 * Chunk size for append(Reader) and write(Writer); it limits each copy, not the size of the
	 * text.
	 */
	private static final int BULK_ALLOC_SIZE = 1024;
	private StringBuffer m_buffer;

	/**
	 * Creates a new empty AgCharStoreMemory.
	 */
	public AgCharStoreMemory()
	{
		m_buffer = new StringBuffer();
	}

	/**
	 * Creates a new AgCharStoreMemory from the specified text stream.
	 *
	 * @param   reader        Text containg chars to read from
	 */
	public AgCharStoreMemory(Reader reader) throws IOException
	{
		m_buffer = new StringBuffer();
		// Reads the whole Reader during construction and leaves it open.
		append(reader);
	}// end AgCharStoreMemory constructor//

	/**
	 * Reads the next char in the text segment, advancing the offset ahead of it.
	 *
	 * @return  next char in the text segment or -1 if there are no more chars to read
	 */
	public int read() throws IOException
	{
		if (m_offset >= m_buffer.length())
			return -1;

		// A char gives 0..65535, so it cannot be mistaken for the -1 end marker.
		return m_buffer.charAt(m_offset++);
	}// end read//

	/**
	 * Reads the next char in the text segment without advancing the
	 * offset, or -1 if there are no more chars to read.
	 *
	 * @return  the next character in the text segment or -1
	 */
	public int peek() throws IOException
	{
		if (m_offset >= m_buffer.length())
			return -1;

		return m_buffer.charAt(m_offset);
	}// end peek//

	/**
	 * Peeks ahead and returns the nth value in the text segment, or -1
	 * if there are less than nth values in the stream.
	 *
	 * @param   nth        how far to peek ahead in the text segment
	 *
	 * @return  the nth character in the text segment starting at the current offset or -1
	 */
	public int peek(int nth) throws IOException
	{
		// nth counts from the current offset, with 0 being the char peek() returns; a position
		// past the end gives -1.
		if ((m_offset + nth) >= m_buffer.length())
			return -1;

		return m_buffer.charAt(m_offset + nth);
	}// end peek//


	/**
	 * Appends the character to the end of the text segment.
	 *
	 * @param   value        value to be appended to the text
	 */
	public void append(int value) throws IOException
	{
		// Only the low 16 bits of value are kept by the char cast.
		m_buffer.append((char) value);
	}// end append//


	/**
	 * Appends the string to the end of the text segment.
	 *
	 * @param   str        String to append to the text.
	 */
	public void append(String str) throws IOException
	{
		m_buffer.append(str);
	}// end append//

	/**
	 * Appends the buffer chars to the end of the text segment.
	 *
	 * @param   buf        Text buffer containing chars to append.
	 * @param   off        Offset within the char buffer to start reading at.
	 * @param   len        Number of chars to read from the buffer.
	 */
	public void append(char[] buf, int off, int len) throws IOException
	{
		m_buffer.append(buf, off, len);
	}// end append//

	/**
	 * Appends all of the reader chars to the end of the text segment.
	 *
	 * @param   reader     Reader containing chars to append
	 */
	public void append(Reader reader) throws IOException
	{
		char[]  buff = new char[BULK_ALLOC_SIZE];
		int read  = 0;

		// Copies until read returns 0 or -1; the reader is left open.
		while ((read = reader.read(buff, 0, buff.length)) > 0)
		{
			m_buffer.append(buff, 0, read);
		}// end while//
	}// end append//

	/**
	 * Clears the text segment
	 */
	public void reset()
	{
		// setLength(0) empties the text but keeps the buffer's allocated capacity.
		m_buffer.setLength(0);
		m_offset = 0;
	}// end reset//

	/**
	 * Returns the length of the underlying text segment
	 *
	 * @return  length of the entire text segment
	 */
	public int length() throws IOException
	{
		return m_buffer.length();
	}// end length//

	/**
	 * Converts the text segment to a String.
	 *
	 * @return  String representation of the text segment.
	 */
	public String toString()
	{
		return m_buffer.toString();
	}// end toString//

	/**
	 * Returns a Reader to read text from the segment.
	 *
	 * @return  Reader which can read from the text segment.
	 */
	public AgoBufferingReader getReader() throws IOException
	{
		// The reader works on a copy taken now, so later appends are not seen and its position is
		// independent of m_offset.
		return new AgoBufferingReader(new StringReader(m_buffer.toString()));
	}// end getReader//

	/**
	 * Writes the text to the supplied Writer.
	 *
	 * @param   writer       Writer to write text to.
	 */
	public void write(Writer writer) throws IOException
	{
		int read;
		Reader reader = getReader();
		char[] buff = new char[BULK_ALLOC_SIZE];
		// Loops until the reader reports -1; a read of 0 writes nothing but does not end the loop.
		// The writer is neither flushed nor closed.
		do
		{
			if ((read = reader.read(buff, 0, buff.length)) > 0)
				writer.write(buff, 0, read);
		} while (read != -1);
	}// end write//
}// end AgCharStoreMemory//
