/*
 * Converts text read from an OraInputStream into UTF-8 bytes. An InputStreamReader decodes the
 * source with the given charset, and getDataIfNeeded re-encodes each chunk of up to m_readSize
 * chars into m_bytes. Both read methods serve from that buffer and refill it only when it is used
 * up; end of source is latched in m_done.
 */
package com.syrorio.jdbc.oracle;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public final class UniInputStream extends OraInputStream
{
	public UniInputStream(OraInputStream inStrm, String enc) throws SQLException
	{
		m_ois = inStrm;
    try
    {
			m_isr = new InputStreamReader(m_ois, enc);
    }
    catch (UnsupportedEncodingException uee)
    {
			throw new SQLException(uee.getMessage());
    }
	}

	public final int	available() throws IOException
	{
		// Counts only the converted bytes still waiting in the current chunk, not the unread
		// source.
		return m_bytes.length - m_ptr;
	}
	
	public final int	read(byte[] b, int off, int len) throws IOException
	{
		int remLen = len;
		int cumLen = 0;

		if (null == b)
			throw new NullPointerException();
		if(0 == len)
			return 0;
		if ((off < 0) || (len < 0) || ((off + len) > b.length))
			throw new IndexOutOfBoundsException();
		// -1 is returned only when no byte is available before copying. The loop keeps refilling,
		// so one call can span several chunks until len is filled or the source ends.
		if (-1 == getDataIfNeeded())
			return -1;
		do
		{
			int copylen = Math.min(remLen, m_bytes.length-m_ptr);
			System.arraycopy(m_bytes,m_ptr,b,off+cumLen,copylen);
			remLen -= copylen;
			cumLen += copylen;
			m_ptr += copylen;
		} while (remLen > 0 && getDataIfNeeded() >= 0);
		return cumLen;
	}

	public final int read() throws IOException
  {
  	if (-1 == getDataIfNeeded())
  		return -1;
  	int rez = (m_bytes[m_ptr] & 0xFF);
  	m_ptr += 1;
  	return rez;
  }

	private final int	getDataIfNeeded() throws IOException
	{
    throwIfClosed();
    if (m_done)
    	return -1;
		// Returns 0 while buffered bytes remain, and the char count just decoded after a refill.
		if (m_ptr >= m_bytes.length)
		{
			int charCnt = m_isr.read(m_chars,0,m_readSize);
			if (-1 == charCnt)
			{
				m_done = true;
				return -1;
			}
			String s = new String(m_chars,0,charCnt);
			m_bytes = s.getBytes("UTF8");
			m_ptr = 0;
			return charCnt;
		}
		else return 0;
	}
	public final void	close() throws IOException
	{
		if (!m_closed)
		{
			m_closed = true;
			// The source stream is flushed before the reader over it is closed.
			m_ois.flush();
			m_isr.close();
		}
	}

	protected void	finalize() throws Throwable
	{
		super.finalize();
		try { close(); } catch (IOException ioe) { }
	}

	protected final void flush() { m_ois.flush(); }

	private boolean				m_done = false;
	private OraInputStream		m_ois;
	private InputStreamReader	m_isr;
	private static final int	m_readSize = 21844; // 65532/3
	private char[]				m_chars = new char[m_readSize];
	private byte[]				m_bytes = new byte[0];
	private int					m_ptr = 0;
}
