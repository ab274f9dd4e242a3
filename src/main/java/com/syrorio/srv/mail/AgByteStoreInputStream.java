package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over a portion of a ByteStore
 */
public class AgByteStoreInputStream extends InputStream
{
	private AgoByteStore m_store;
	private int       m_startpos;
	private int       m_endpos;

	/**
	 * Creates a new InputStream over all bytes of the specified ByteStore
	 *
	 * @param   store         ByteStore to read bytes from
	 */
	public AgByteStoreInputStream(AgoByteStore store) throws IOException
	{
		this(store, 0, store.length());
	}// end AgByteStoreInputStream constructor//

	/**
	 * Creates a new InputStream over bytes from the specified start location to the end
	 *
	 * @param   store         ByteStore to read bytes from
	 * @param   startpos      offset within the ByteStore to start
	 * @param   endpos        offset within the ByteStore to end
	 */
	public AgByteStoreInputStream(AgoByteStore store, int startpos, int endpos) throws IOException
	{
		m_store    = store;
		m_startpos = startpos;
		m_endpos   = endpos;

		// Allowed range is 0 <= startpos <= endpos <= store.length(); startpos equal to endpos
		// gives an empty stream.
		if ((m_startpos < 0) || (m_startpos > m_endpos) || (m_startpos > store.length()))
			throw new IllegalArgumentException("startpos of " + startpos + " is invalid");

		if ((m_endpos < 0) || (m_endpos < m_startpos) || (m_endpos > store.length()) )
			throw new IllegalArgumentException("endpos of " + endpos + " is invalid");

		// Reads move the store's own offset, so any other reader of the same store also moves this
		// stream's position.
		m_store.setOffset(m_startpos);
	}// end AgByteStoreInputStream constructor//

	/**
 	 * Estimates how many bytes available
	 *
	 * @return  an estimate of how many bytes can be read
	 */
	public int available() throws IOException
	{
		return Math.max(0, m_endpos - m_store.getOffset());
	}// end available//

	/**
	 * Returns the next byte in the ByteStore
	 *
	 * @return  the next byte in the ByteStore, or -1 once the end position is reached
	 */
	public int read() throws IOException
	{
		// Stops at endpos even when the store holds more bytes; e.g. range 2..5 yields the bytes
		// at 2, 3 and 4.
		if (m_store.getOffset() < m_endpos)
			return m_store.read();

		return -1;
	}// end read//
}// end AgByteStoreInputStream//
