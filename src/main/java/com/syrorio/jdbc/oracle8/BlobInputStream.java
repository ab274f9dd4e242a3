/*
 * Serves an in-memory byte array as a forward-only stream, advancing m_position with each read;
 * mark and reset are not supported.
 */
package com.syrorio.jdbc.oracle8;

import java.io.IOException;
import java.io.InputStream;

class BlobInputStream extends InputStream {

	/*
	 * Package-private constructor; only the driver creates these.
	 */
	BlobInputStream(byte[] allBytes)
	{
		m_data = allBytes;
		m_position = 0;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		int rc = -1;
		if (m_position < m_data.length)
		{
			rc =  m_data[m_position++];
			// The mask maps signed bytes to 0–255 (byte -1 becomes 255), so only the end of data
			// yields -1.
			rc &= 0xff;
		}
		return rc;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int remaining = available();
		if (remaining <= 0)
			return -1;
		// At most the remaining bytes are copied; with 10 left and len 64, 10 is returned, and the
		// next call returns -1.
		int length = (len > remaining) ? remaining : len;
		System.arraycopy(m_data, m_position, b, off, length);
		m_position += length;
		return length;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		return m_data.length - m_position;
	}

	public boolean markSupported() {return (false);}

	// Variable declarations
	private byte[] m_data;
	private int m_position;
}
