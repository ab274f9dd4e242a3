/*
 * Offers one shared ISO-8859-7 converter, built at class load; the private constructor allows no
 * other.
 */
package com.syrorio.srv.mail;

/**
 * Converts between Unicode and ISO 8859-7.
 */
public class AgCharConverter_ISO_8859_7 extends AgCharConverterTable
{
	public static final AgCharConverter_ISO_8859_7 staticConverter = new AgCharConverter_ISO_8859_7();

	private AgCharConverter_ISO_8859_7()
	{
		super("ISO-8859-7");
	}
}
