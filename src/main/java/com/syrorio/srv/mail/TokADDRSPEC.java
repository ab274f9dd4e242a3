/*
 * Pairs a local-part token with a domain token, leaving its own inherited text unset.
 */
package com.syrorio.srv.mail;

public class TokADDRSPEC extends Tok
{
	private Tok m_localpart;
	private Tok m_domain;

	public TokADDRSPEC(Tok localpart, Tok domain)
	{
		m_localpart = localpart;
		m_domain = domain;
	}

	public Tok localpart()
	{
		return m_localpart;
	}

	public Tok domain()
	{
		return m_domain;
	}
}
