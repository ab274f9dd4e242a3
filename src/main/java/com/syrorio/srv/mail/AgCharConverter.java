package com.syrorio.srv.mail;

/**
 * This class is used for converting between character encodings and
 * Unicode.  Converters must implement the fromUnicode and toUnicode
 * functions to convert the passed in character according to the correct
 * encoding.
 */
public abstract class AgCharConverter
{
	/**
	 * Converts a character from Unicode to a specific encoding.
	 *
	 * @param   ch      		Character to convert to an encoding.
	 *
	 * @return  Converted character encoding.
	 */
	protected abstract int fromUnicode(int ch);

	/**
	 * Converts a character from a specific encoding to Unicode.
	 *
	 * @param   ch      		Character to convert to Unicode.
	 *
	 * @return  Converted unicode character.
	 */
	protected abstract int toUnicode(int ch);
}// end AgCharConverter//
