package com.syrorio.srv.mail;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * A converter for a one-byte character set, its table taken from the Java character set of
 * that name. A char the set lacks becomes a space, as in AgCharConverter_ISO_8859_1.
 */
public class AgCharConverterTable extends AgCharConverter
{
	private final int[] m_toUnicode = new int[256];
	private final HashMap m_fromUnicode = new HashMap();

	protected AgCharConverterTable(String charset)
	{
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
			all[i] = (byte)i;
		String chars = new String(all, Charset.forName(charset));
		for (int i = 0; i < 256; i++) {
			char c = chars.charAt(i);
			m_toUnicode[i] = c;
			if (c != '\uFFFD')
				m_fromUnicode.put(Integer.valueOf(c), Integer.valueOf(i));
		}
	}

	protected int fromUnicode(int ch)
	{
		Integer b = (Integer)m_fromUnicode.get(Integer.valueOf(ch));
		return (b != null) ? b.intValue() : (int)' ';
	}

	protected int toUnicode(int ch)
	{
		// Only the bytes 0..255 are of the set; any other value is no byte and stays as it is.
		return (ch >= 0 && ch < 256) ? m_toUnicode[ch] : ch;
	}
}
