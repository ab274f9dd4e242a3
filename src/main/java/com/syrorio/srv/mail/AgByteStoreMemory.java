package com.syrorio.srv.mail;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.ByteBufferInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A byte store that keeps its bytes in memory
 *
 * @see		com.syrorio.srv.mail.AgoByteStore
 */
public class AgByteStoreMemory extends AgoByteStore
{
	/**
	 * Chunk size for copying in append(InputStream); it limits each copy, not the size of the
	 * store.
	 */
	private static final int BULK_ALLOC_SIZE = 4096;
	private AgByteBuffer     m_buffer;

	/**
	 * Creates a new empty byte store.
	 */
	public AgByteStoreMemory()
	{
		m_buffer = new AgByteBuffer();
	}

	/**
	 * Creates a new byte store with the supplied byte.
	 */
	public AgByteStoreMemory(byte value)
	{
		m_buffer = new AgByteBuffer(value);
	}

	/**
	 * Creates a new byte store initialized from the contents of the input stream.
	 */
	public AgByteStoreMemory(InputStream stream) throws IOException
	{
		m_buffer = new AgByteBuffer(stream);
	}

	/**
	 * Returns the next byte in the store, advancing the offset ahead of it.
	 *
	 * @return  the next byte in the store, or -1 if there are no more bytes to read
	 */
	public int read()
	{
		if (m_offset >= m_buffer.size())
			return -1;

		// The buffer is repositioned on every read from m_offset, the store's cursor, instead of
		// relying on where the last read left it.
		m_buffer.seek(m_offset++);
		// Masking gives 0..255, so a 0xFF byte cannot be mistaken for the -1 end marker.
		return (m_buffer.read() & 0xFF);
	}


	/**
	 * Returns the next byte in the store without advancing the offset, or -1 if there are no more bytes to read.
	 *
	 * @return  the next byte in the store without advancing the offset, or -1 if there are no more bytes to read
	 */
	public int peek()
	{
		if (m_offset >= m_buffer.size())
			return -1;

		m_buffer.seek(m_offset);
		return (m_buffer.read() & 0xFF);
	}


	/**
	 * Returns the nth byte in the store without advancing the offset, or -1 if there are no more bytes to read.
	 *
	 * @return  the nth byte in the store without advancing the offset, or -1 if there are no more bytes to read
	 */
	public int peek(int nth)
	{
		// nth counts from the current offset, with 0 being the byte peek() returns; a position
		// past the end gives -1.
		if ((m_offset + nth) >= m_buffer.size())
			return -1;

		m_buffer.seek(m_offset + nth);
		return (m_buffer.read() & 0xFF);
	}

	/**
	 * Appends the lower order byte to the end of the store.
	 *
	 * @param   value        value to be appended to the byte store
	 */
	public void append(int value)
	{
		m_buffer.write(value);
	}


	/**
	 * Appends the byte stored in the InputStream to the end of the store.
	 *
	 * @param   stream        a stream containing bytes
	 */
	public void append(InputStream stream) throws IOException
	{
		byte[] buff = new byte[BULK_ALLOC_SIZE];
		int read  = 0;

		// Copies until read returns 0 or -1; the stream is left open.
		while ((read = stream.read(buff, 0, buff.length)) > 0)
			m_buffer.write(buff, 0, read);
	}

	/**
	 * Clears out everything in the store
	 */
	public void reset() 
	{
		m_buffer.reset();
		m_offset = 0;
	}

	/**
	 * Gets the length of the data in the store
	 *
	 * @return  the length of the ByteStore
	 */
	public int length() throws IOException
	{
		return m_buffer.size();
	}

	/**
	 * Gets an input stream that can be used to read data from the store
	 *
	 * @return  An InputStream that can be used to read from the store
	 */
	public AgoBufferingInputStream getInputStream() throws IOException
	{
		return new AgoBufferingInputStream(new ByteBufferInputStream(m_buffer));
	}

	/**
	 * Returns a string representation of the store.
	 *
	 * @return  a String representation of the ByteStore
	 */
	public String toString()
	{
		return m_buffer.toString();
	}
}
