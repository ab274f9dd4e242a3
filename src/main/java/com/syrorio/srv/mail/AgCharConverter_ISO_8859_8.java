/*
 * Offers one shared ISO-8859-8 converter, built at class load; the private constructor allows no
 * other.
 */
package com.syrorio.srv.mail;

/**
 * Converts between Unicode and ISO 8859-8.
 */
public class AgCharConverter_ISO_8859_8 extends AgCharConverterTable
{
	public static final AgCharConverter_ISO_8859_8 staticConverter = new AgCharConverter_ISO_8859_8();

	private AgCharConverter_ISO_8859_8()
	{
		super("ISO-8859-8");
	}
}
