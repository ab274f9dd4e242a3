/*
 * Streams a long binary column from an OraCursor in chunks. getMoreData asks the cursor for the
 * piece at m_offset and advances the offset by 65534. It stops once a piece is null or shorter
 * than 65534 bytes. Both read methods serve from the current piece and refill only when it is used
 * up. close drops the cursor reference, and later reads then throw.
 */
package com.syrorio.jdbc.oracle8;

import java.io.IOException;

public final class ByteInputStream extends OraInputStream
{
	public ByteInputStream(OraCursor oracursorIn, int posIn)
	{
		m_oracursor = oracursorIn;
		m_pos = posIn;
		m_havedata = true;
		m_closed = false;
	}

	public final int	available() throws IOException
	{
		return (m_result == null) ? 0 : m_result.length - m_bufpos;
	}

	public final void	close() throws IOException
	{
		if (!m_closed)
		{
			m_oracursor = null;
			m_closed = true;
		}
	}

	public final int	read(byte[] b, int off, int len) throws IOException
	{
		throwIfClosed();
		// A refill happens only when no piece is loaded yet or the current one is fully consumed.
		if (((m_result == null) || (m_bufpos == m_result.length))
				&& !getMoreData())
			return -1;
		// A single read never crosses into the next piece, so it can return fewer than len bytes.
		int copylen = Math.min(len, m_result.length - m_bufpos);
		System.arraycopy(m_result, m_bufpos, b, off, copylen);
		m_bufpos += copylen;
		return copylen;
	}

	public final int	read() throws IOException
	{
		throwIfClosed();
		if (!((m_result != null) && (m_bufpos != m_result.length)) && !getMoreData())
			return -1;
		int rez = m_result[m_bufpos] & 0xFF;
		m_bufpos += 1;
		return rez;
	}

	private boolean
						getMoreData() throws IOException
	{
		if (!m_havedata)
			return false;
		m_result = m_oracursor.getLongBinary(m_pos, m_offset, 0);
		m_offset += 65534;
		if (m_result == null)
		{
			m_havedata = false;
			return false;
		}
		else
			m_bufpos = 0;
		// A short piece marks the last one; a 70000-byte column comes as 65534 then 4466 bytes. A
		// column of exactly 65534 bytes needs one more call that returns null.
		if (m_result.length < 65534)
			m_havedata = false;
		return true;
	}

	protected void	finalize() throws Throwable
	{
		super.finalize();
		try { close(); } catch (IOException ioe) { }
	}

	protected final void	setCodeset(String codeset, String encoding)
	{
		m_codeset = codeset;
		m_encoding = encoding;
	}

	protected void flush() { }

	protected OraCursor	m_oracursor;
	protected int		m_pos;
	private byte[]		m_result;
	private boolean		m_havedata;
	private char		m_char;
	private int			m_bufpos;
	private int			m_offset;
	private String		m_codeset;
	private String		m_encoding;
}
