/*
 * Offers one shared ISO-8859-5 converter, built at class load; the private constructor allows no
 * other.
 */
package com.syrorio.srv.mail;

/**
 * Converts between Unicode and ISO 8859-5.
 */
public class AgCharConverter_ISO_8859_5 extends AgCharConverterTable
{
	public static final AgCharConverter_ISO_8859_5 staticConverter = new AgCharConverter_ISO_8859_5();

	private AgCharConverter_ISO_8859_5()
	{
		super("ISO-8859-5");
	}
}
