/*
 * Offers one shared ISO-8859-2 converter, built at class load; the private constructor allows no
 * other.
 */
package com.syrorio.srv.mail;

/**
 * Converts between Unicode and ISO 8859-2.
 */
public class AgCharConverter_ISO_8859_2 extends AgCharConverterTable
{
	public static final AgCharConverter_ISO_8859_2 staticConverter = new AgCharConverter_ISO_8859_2();

	private AgCharConverter_ISO_8859_2()
	{
		super("ISO-8859-2");
	}
}
