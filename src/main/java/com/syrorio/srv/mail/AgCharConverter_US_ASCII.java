package com.syrorio.srv.mail;

/**
 * This class implements the AgCharConverter interface to return
 * Unicode characters converted to US-ASCII
 */
public class AgCharConverter_US_ASCII extends AgCharConverter
{
	public static final AgCharConverter_US_ASCII staticConverter = new AgCharConverter_US_ASCII();
	/**
	 * Converts the specified character from Unicode to US-ASCII
	 *
	 * @param   ch      		character to convert
	 *
	 * @return  US-ASCII character, or a space if it cannot be represented
	 */
	public int fromUnicode(int ch)
	{
		// Anything above 127 becomes a space; e.g. 0x41 passes unchanged and 0xE9 gives 32.
		return (ch <= 127) ? ch : (int)' ';
	}// end fromUnicode//

	/**
	 * Converts the specified character from US-ASCII to Unicode
	 *
	 * @param   ch      		character to convert
	 *
	 * @return  Unicode character
	 */
	public int toUnicode(int ch)
	{
		// Identity mapping: every US-ASCII code equals its Unicode value.
		return ch;
	}// end toUnicode//
}// end AgCharConverter_US_ASCII//
