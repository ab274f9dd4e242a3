/*
 * Offers one shared ISO-8859-6 converter, built at class load; the private constructor allows no
 * other.
 */
package com.syrorio.srv.mail;

/**
 * Converts between Unicode and ISO 8859-6.
 */
public class AgCharConverter_ISO_8859_6 extends AgCharConverterTable
{
	public static final AgCharConverter_ISO_8859_6 staticConverter = new AgCharConverter_ISO_8859_6();

	private AgCharConverter_ISO_8859_6()
	{
		super("ISO-8859-6");
	}
}
