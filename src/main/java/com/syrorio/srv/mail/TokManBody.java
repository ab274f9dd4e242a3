package com.syrorio.srv.mail;

import java.io.IOException;

/**
 * a tokkinizer maparatus for body parts.
 * This is NOT a good place to look for email
 * protocol, but it's handy to have it in one
 * general place when parsing content.
 * c.f. TokMan
 */
public class TokManBody extends TokMan
{
	public TokManBody()
	{
		super();
	}

	public TokManBody(AgoBufferingReader reader)
	{
		super(reader);
	}


	/**
	 * Must be a Tok (String) with an some chars(len>=1).
	 */
	public Tok getBOUNDARY(String boundarystring) throws IOException
	{
		int boundarylength;
		// An empty boundary matches nothing and returns null before any mark is set, so no input
		// is consumed.
		if (0 == (boundarylength = boundarystring.length()))
			return null;

		// Every failure path below unwinds here, so a partial match consumes no input. The helpers
		// clear or unwind their own marks before returning.
		setMark();
		Tok commentstoken;

		Tok boundarytoken = new Tok();

		// Start with a mandatory CRLF
		if (null == (commentstoken = getCRLF()))
		{
			unwindToMark();
			return null;
		}
		boundarytoken.append(commentstoken);

		// Then we need an exact case match
		for (int idx = 0; idx < boundarylength; idx++)
		{
			int ch;
			if (-1 == (ch = read()))
			{
				unwindToMark();
				return null;
			}

			// The match is exact and case-sensitive, with no folding.
			boolean check = (ch == boundarystring.charAt(idx));
			if (!check)
			{
				unwindToMark();
				return null;
			}
			boundarytoken.append(ch);
		}

		// Then there can be lwspchars
		while (null != (commentstoken = getLWSPCHAR()))
		{
			// Tabs arrive as spaces. Boundary "xyz" on "\r\nxyz \t\r\n" returns "\r\nxyz  \r\n".
			boundarytoken.append(commentstoken);
		}

		// end with a mandatory CRLF
		if (null == (commentstoken = getCRLF()))
		{
			unwindToMark();
			return null;
		}
		boundarytoken.append(commentstoken);

		clearMark();
		return boundarytoken;
	}

	public Tok getCRLF() throws IOException
	{
		setMark();
		int ch1;
		int ch2;

		// The second char is read only after a CR. On any mismatch the unwind returns both reads.
		if (AgoRFC822.isCR(ch1 = read()) && AgoRFC822.isLF(ch2 = read()))
		{
			Tok token = new Tok();
			token.append((char)ch1);
			token.append((char)ch2);
			clearMark();
			return token;
		}
		else
		{
			unwindToMark();
			return null;
		}
	}

	/**
	 * Reads one space or tab, returned as a single space.
	 */
	public Tok getLWSPCHAR() throws IOException
	{
		setMark();
		int ch;

		if (AgoRFC822.isSPACE(ch = read()) || AgoRFC822.isHTAB(ch))
		{
			clearMark();
			// The char ' ' widens to int, so this picks Tok(int) and makes a one-space token for
			// either a space or a tab.
			return new Tok(' ');
		}
		else
		{
			unwindToMark();
			return null;
		}
	}
}
