/*
 * Holds a name token and a body token, each stored as given and returned unchanged.
 */
package com.syrorio.srv.mail;

public class TokFIELD extends Tok
{
	private Tok m_name;
	private Tok m_body;

	public TokFIELD (Tok name, Tok body)
	{
		m_name = name;
		m_body = body;
	}

	public Tok getName()
	{
		return m_name;
	}

	public Tok getBody()
	{
		return m_body;
	}
}
