package com.syrorio.srv.mail;

import com.syrorio.rt.util.Assert;

import java.io.IOException;

/**
 * a tokkinizer maparatus.
 *
 */
public abstract class TokMan
{
	/**
	 * Null until a constructor or setReader supplies it. Only read and peek check for that; the
	 * mark methods use it directly.
	 */
	private AgoBufferingReader m_reader;
 
	public TokMan()
	{
		m_reader = null;
	}

	public TokMan(AgoBufferingReader reader)
	{
		m_reader = reader;
	}

	public void setReader(AgoBufferingReader reader)
	{
		m_reader = reader;
	}

	/**
	 * Set an arbitrary mark to return to later.
	 */
	final void setMark()
	{
		m_reader.setMark();
	}

	/**
	 * Clear a previously set mark
	 */
	final void clearMark()
	{
		m_reader.clearMark();
	}

	/**
	 * Unwind all the way to a most recently set mark.
	 */
	final void unwindToMark()
	{
		m_reader.unwindToMark();
	}

	/**
	 * Read a char (or -1 at EOF)
	 */
	final int read() throws IOException
	{
		verify();
		return m_reader.read();
	}

	/**
	 * Look at the next char (or -1 at EOF) w/o consuming it
	 */
	final int peek() throws IOException
	{
		verify();
		return m_reader.peek();
	}

	/**
	 * Look at the nth char ahead (or -1 at EOF) w/o consuming it
	 */
	final int peek(int nthcall) throws IOException
	{
		verify();
		return m_reader.peek(nthcall);
	}

	/**
	 * Reading without a reader fails here with a clear message rather than deeper in the reader.
	 */
	private final void verify()
	{
		Assert.isNonNull(m_reader, "TokMan: Uninitialized!");
	}
}
