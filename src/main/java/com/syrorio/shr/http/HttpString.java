package com.syrorio.shr.http;

/** A header value kept as its text. */
public class HttpString extends HeaderValue
{
    private String m_value;

    HttpString(String value)
    {
        m_value = value;
    }

    public Object getValue()
    {
        return m_value;
    }

    public String toExternalForm()
    {
        return m_value;
    }
}
