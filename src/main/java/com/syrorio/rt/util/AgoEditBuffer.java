package com.syrorio.rt.util;

/**
 * A text being built, as a StringBuffer, that can also put arguments in the places %1, %2, ...
 * of its text (translateBuffer), as the message bundles do.
 */
public class AgoEditBuffer
{
    private StringBuffer m_buf;

    public AgoEditBuffer()
    {
        m_buf = new StringBuffer();
    }

    public AgoEditBuffer(int capacity)
    {
        m_buf = new StringBuffer(capacity);
    }

    public AgoEditBuffer(String s)
    {
        m_buf = new StringBuffer(s);
    }

    public AgoEditBuffer append(String s)
    {
        m_buf.append(s);
        return this;
    }

    public AgoEditBuffer append(char c)
    {
        m_buf.append(c);
        return this;
    }

    public AgoEditBuffer append(int i)
    {
        m_buf.append(i);
        return this;
    }

    public AgoEditBuffer append(Object o)
    {
        m_buf.append(o);
        return this;
    }

    public AgoEditBuffer insert(int offset, String s)
    {
        m_buf.insert(offset, s);
        return this;
    }

    /** Starts the text again as s. */
    public AgoEditBuffer reset(String s)
    {
        m_buf.setLength(0);
        m_buf.append(s);
        return this;
    }

    public int length()
    {
        return m_buf.length();
    }

    public void setLength(int length)
    {
        m_buf.setLength(length);
    }

    public char charAt(int i)
    {
        return m_buf.charAt(i);
    }

    /** Puts args[n-1] in the place of each %n of the text. */
    public void translateBuffer(String[] args)
    {
        m_buf = new StringBuffer(AgoRsrcMgr.substitute(m_buf.toString(), args));
    }

    public String toString()
    {
        return m_buf.toString();
    }
}
