package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that appends bytes on the end of a ByteStore
 */
public class AgByteStoreOutputStream extends OutputStream
{
	private AgoByteStore m_store;

	/**
	 * Creates a new OutputStream that appends bytes onto the end of the specified ByteStore
	 *
	 * @param   store         the ByteStore to append bytes to
	 */
	public AgByteStoreOutputStream(AgoByteStore store) throws IOException
	{
		m_store = store;
	}// end AgByteStoreOutputStream constructor//

	/**
	 * Appends the next byte to the ByteStore
	 *
	 * @param   value        byte to append
	 */
	public void write(int value) throws IOException
	{
		// Every byte goes to the end of the store whatever its read offset; nothing is buffered
		// here, so the inherited flush has nothing to do.
		m_store.append(value);
	}// end write//
}// end AgByteStoreOutputStream//
