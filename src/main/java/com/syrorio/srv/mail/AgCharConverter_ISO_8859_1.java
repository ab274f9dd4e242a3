package com.syrorio.srv.mail;

/**
 * This class implements the AgCharConverter interface to return
 * Unicode characters converted to ISO 8859-1
 */
public class AgCharConverter_ISO_8859_1 extends AgCharConverter
{
	public static final AgCharConverter_ISO_8859_1 staticConverter = new AgCharConverter_ISO_8859_1();

	/**
	 * Converts the specified character from Unicode to ISO 8859-1
	 *
	 * @param   ch      		character to convert
	 *
	 * @return  ISO 8859-1 character, or a space if it cannot be represented
	 */
	protected int fromUnicode(int ch)
	{
		// 128..159, like anything above 255, become a space; e.g. 0xE9 passes unchanged while 0x85
		// and 0x2013 give 32.
		return (((ch <= 255) && ((ch < 128) || (ch > 159))) ? ch : (int)' ');
	}// end fromUnicode//

	/**
	 * Converts the specified character from ISO 8859-1 to Unicode
	 *
	 * @param   ch      		character to convert
	 *
	 * @return  Unicode character
	 */
	protected int toUnicode(int ch)
	{
		return ch;
	}// end toUnicode//
}// end AgCharConverter_ISO_8859_1//
