/*
 * Holds a phrase and a route address; toString joins their text with one space, so phrase x and
 * route address <y> give x <y>.
 */
package com.syrorio.srv.mail;

public class TokPHRASEROUTEADDR extends Tok {

	private Tok m_phrase;
	private TokROUTEADDR m_routeaddr;

	
	public TokPHRASEROUTEADDR (Tok phrase, TokROUTEADDR routeaddr)
	{
		m_phrase = phrase;
		m_routeaddr = routeaddr;
	}


	public Tok phrase ()
	{
		return m_phrase;
	}


	public TokROUTEADDR routeaddr ()
	{
		return m_routeaddr;
	}


	public String toString ()
    {
		StringBuffer sb = new StringBuffer();

		sb.append(m_phrase.toString()).append(" ").append(m_routeaddr.toString());

		return sb.toString();
    }

}
