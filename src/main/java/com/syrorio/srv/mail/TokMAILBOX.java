/*
 * Wraps a mailbox given either as a bare address token or as a phrase-plus-route-address token;
 * each constructor sets only one of the two. The accessors use whichever form is present, checking
 * the bare address first.
 */
package com.syrorio.srv.mail;

import java.util.Enumeration;

public class TokMAILBOX extends Tok
{
	private Tok m_addrspec;
	private TokPHRASEROUTEADDR m_phraserouteaddr;
	
	public TokMAILBOX(Tok addrspec)
	{
		m_addrspec = addrspec;
	}

	public TokMAILBOX(TokPHRASEROUTEADDR token)
	{
		m_phraserouteaddr = token;
	}

	public Tok address()
	{
		if (null != m_addrspec)
		{
			return m_addrspec;
		}
		else if (null != m_phraserouteaddr)
		{
			// Reaches the address through the route-address part; the result is null when the
			// phrase form has no route address.
			TokROUTEADDR routeaddrtoken = m_phraserouteaddr.routeaddr();
			if (null != routeaddrtoken)
				return routeaddrtoken.addrspec();
			else
				return null;
		}
		else
		{
			return null;
		}
	}

	public String addressString()
	{
		Tok addresstoken = address();
		if (null != addresstoken)
		{
			return addresstoken.toString();
		}
		else
		{
			return null;
		}
	}

	public Tok phrase()
	{
		if (null != m_phraserouteaddr)
		{
			return m_phraserouteaddr.phrase();
		}
		else if (null != m_addrspec)
		{
			// A bare address has no phrase, so one is built from that address's comments.
			Tok phrasetoken = new Tok();
			commentsRollup(m_addrspec, phrasetoken);
			return phrasetoken;
		}
		else
		{
			return null;
		}
	}

	private void commentsRollup(Tok inputtoken, Tok commenttoken)
	{
		Enumeration commentsenum = inputtoken.comments();
		while (commentsenum.hasMoreElements())
		{
			Tok comment = (Tok) commentsenum.nextElement();
			// The separator goes before every comment except the first. For example, comments "a"
			// and "b" give "a b". The raw buffer is appended, so no parentheses appear, and a
			// comment with empty text adds no space.
			if (0 != commenttoken.length())
				commenttoken.append(' ');

			commenttoken.append(comment);
		}
	}

	public String phraseString()
	{
		Tok phrasetoken = phrase();
		if (null != phrasetoken)
		{
			return phrasetoken.toString();
		}
		else
		{
			return null;
		}
	}

	public String toString()
	{
		if (null != m_addrspec)
		{
			return m_addrspec.toString();
		}
		else if (null != m_phraserouteaddr)
		{
			return m_phraserouteaddr.toString();
		}
		else
		{
			return null;
		}
	}
}
