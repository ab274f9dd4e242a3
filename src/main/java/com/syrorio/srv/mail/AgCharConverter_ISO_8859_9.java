/*
 * Offers one shared ISO-8859-9 converter, built at class load; the private constructor allows no
 * other.
 */
package com.syrorio.srv.mail;

/**
 * Converts between Unicode and ISO 8859-9.
 */
public class AgCharConverter_ISO_8859_9 extends AgCharConverterTable
{
	public static final AgCharConverter_ISO_8859_9 staticConverter = new AgCharConverter_ISO_8859_9();

	private AgCharConverter_ISO_8859_9()
	{
		super("ISO-8859-9");
	}
}
