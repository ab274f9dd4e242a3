/*
 * Pairs an optional route with an address spec; toString wraps them in angle brackets and leaves
 * out a null part, so route r: and spec s give <r:s>.
 */
package com.syrorio.srv.mail;

public class TokROUTEADDR extends Tok {

	private Tok m_route;
	private Tok m_addrspec;

	
	public TokROUTEADDR (Tok route, Tok addrspec)
	{
		m_route = route;
		m_addrspec = addrspec;
	}


	public Tok route ()
	{
		return m_route;
	}


	public Tok addrspec ()
	{
		return m_addrspec;
	}


	public String toString ()
    {
		StringBuffer sb = new StringBuffer();

		sb.append("<");
		if (m_route != null)
			sb.append(m_route.toString());
		if (m_addrspec != null)
			sb.append(m_addrspec.toString());
		sb.append(">");

		return sb.toString();
    }

}
