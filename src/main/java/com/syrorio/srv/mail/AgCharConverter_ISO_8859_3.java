/*
 * Offers one shared ISO-8859-3 converter, built at class load; the private constructor allows no
 * other.
 */
package com.syrorio.srv.mail;

/**
 * Converts between Unicode and ISO 8859-3.
 */
public class AgCharConverter_ISO_8859_3 extends AgCharConverterTable
{
	public static final AgCharConverter_ISO_8859_3 staticConverter = new AgCharConverter_ISO_8859_3();

	private AgCharConverter_ISO_8859_3()
	{
		super("ISO-8859-3");
	}
}
