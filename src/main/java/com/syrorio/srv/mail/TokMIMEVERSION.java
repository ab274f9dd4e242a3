/*
 * Holds major and minor version tokens, each stored as given and returned unchanged.
 */
package com.syrorio.srv.mail;

public class TokMIMEVERSION extends Tok
{
	private Tok m_major;
	private Tok m_minor;

	public TokMIMEVERSION(Tok major, Tok minor)
	{
		m_major = major;
		m_minor = minor;
	}

	public Tok major()
	{
		return m_major;
	}
	 
	public Tok minor()
	{
		return m_minor;
	}
}
