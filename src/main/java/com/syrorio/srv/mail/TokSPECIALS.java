/*
 * Holds one of the thirteen RFC 822 special characters as a token and classifies it with a type
 * code from 1 to 13, one per character. getType returns that code, and the constructor's switch is
 * the only place a code is assigned.
 */
package com.syrorio.srv.mail;

import java.io.IOException;

public class TokSPECIALS extends Tok
{
	public final static int OPENPAREN = 1;
	public final static int CLOSEPAREN = 2;
	public final static int OPENANGLE = 3;
	public final static int CLOSEANGLE = 4;
	public final static int ATSIGN = 5;
	public final static int COMMA = 6;
	public final static int SEMICOLON = 7;
	public final static int COLON = 8;
	public final static int BACKSLASH = 9;
	public final static int DOUBLEQUOTE = 10;
	public final static int PERIOD = 11;
	public final static int OPENBRACKET = 12;
	public final static int CLOSEBRACKET = 13;

	
	private int m_type;


	public TokSPECIALS (int c) throws IOException
    {
		super(c);
		switch (c) {
		case '(': // 0x28:
			m_type = OPENPAREN;
			break;
		case ')': // 0x29:
			m_type = CLOSEPAREN;
			break;
		case '<': // 0x3c:
			m_type = OPENANGLE;
			break;
		case '>': // 0x3e:
			m_type = CLOSEANGLE;
			break;
		case '@': // 0x40:
			m_type = ATSIGN;
			break;
		case ',': // 0x2c:
			m_type = COMMA;
			break;
		case ';': // 0x3b:
			m_type = SEMICOLON;
			break;
		case ':': // 0x3a:
			m_type = COLON;
			break;
		case '\\': // 0x5c:
			m_type = BACKSLASH;
			break;
		case '"': // 0x22:
			m_type = DOUBLEQUOTE;
			break;
		case '.': // 0x2e:
			m_type = PERIOD;
			break;
		case '[': // 0x5b:
			m_type = OPENBRACKET;
			break;
		case ']': // 0x5d:
			m_type = CLOSEBRACKET;
			break;
		// Any other char throws after Tok has already been built from it; the message shows the
		// int value, so A appears as '65'.
		default:
	    	throw new IllegalArgumentException("TokSPECIALS: '" + c + "' is not a SPECIALS");
		}
    }


	public int getType ()
    {
		return m_type;
    }
}
