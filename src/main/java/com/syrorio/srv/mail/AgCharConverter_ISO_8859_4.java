/*
 * Offers one shared ISO-8859-4 converter, built at class load; the private constructor allows no
 * other.
 */
package com.syrorio.srv.mail;

/**
 * Converts between Unicode and ISO 8859-4.
 */
public class AgCharConverter_ISO_8859_4 extends AgCharConverterTable
{
	public static final AgCharConverter_ISO_8859_4 staticConverter = new AgCharConverter_ISO_8859_4();

	private AgCharConverter_ISO_8859_4()
	{
		super("ISO-8859-4");
	}
}
