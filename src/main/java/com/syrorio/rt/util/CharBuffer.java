package com.syrorio.rt.util;

/**
 * A finished text to send, with the encoding of its bytes: ISO 8859-1, one byte a char.
 */
public class CharBuffer
{
    private final String m_text;

    public CharBuffer(String text)
    {
        m_text = text;
    }

    public String getEncoding()
    {
        return "ISO-8859-1";
    }

    /** The count of chars, and so of bytes. */
    public int size()
    {
        return m_text.length();
    }

    public String toString()
    {
        return m_text;
    }
}
