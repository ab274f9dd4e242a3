/*
 * Classifies a single special character. The token's text is that character, and getType returns
 * one of fifteen codes chosen in the constructor.
 */
package com.syrorio.srv.mail;

import java.io.IOException;

/**
* Any TSPECIALS char.
*/
public class TokMIMETSPECIALS extends Tok
{
	/**
	 * Codes run from 1 to 15 in the same order as the constructor's cases, so a constructed token
	 * never reports 0.
	 */
	public static final int OPENPAREN = 1;
	public static final int CLOSEPAREN = 2;
	public static final int OPENANGLE = 3;
	public static final int CLOSEANGLE = 4;
	public static final int ATSIGN = 5;
	public static final int COMMA = 6;
	public static final int SEMICOLON = 7;
	public static final int COLON = 8;
	public static final int BACKSLASH = 9;
	public static final int DOUBLEQUOTE = 10;
	public static final int FORWARDSLASH = 11;
	public static final int OPENBRACKET = 12;
	public static final int CLOSEBRACKET = 13;
	public static final int QUESTIONMARK = 14;
	public static final int EQUALSIGN = 15;

	private int m_type;

	public TokMIMETSPECIALS(int ch) throws IOException
	{
		// The text is stored before the character is checked, but an unmatched character makes the
		// constructor throw, so no instance is returned.
		super(ch);

		switch(ch)
		{
			case '(':
				m_type = OPENPAREN;
				break;
			case ')':
				m_type = CLOSEPAREN;
				break;
			case '<':
				m_type = OPENANGLE;
				break;
			case '>':
				m_type = CLOSEANGLE;
				break;
			case '@':
				m_type = ATSIGN;
				break;
			case ',':
				m_type = COMMA;
				break;
			case ';':
				m_type = SEMICOLON;
				break;
			case ':':
				m_type = COLON;
				break;
			case '\\':
				m_type = BACKSLASH;
				break;
			case '"':
				m_type = DOUBLEQUOTE;
				break;
			case '/':
				m_type = FORWARDSLASH;
				break;
			case '[':
				m_type = OPENBRACKET;
				break;
			case ']':
				m_type = CLOSEBRACKET;
				break;
			case '?':
				m_type = QUESTIONMARK;
				break;
			case '=':
				m_type = EQUALSIGN;
				break;
			default:
				// Throws the unchecked IllegalArgumentException despite the declared IOException.
				// The message shows the numeric code, for example '65' for 'A'.
				throw new IllegalArgumentException("TokMIMETSPECIALS: '" + ch + "' is not a MIMETSPECIALS");
		}
 
	}

	public int getType()
	{
		return m_type;
	}
}
