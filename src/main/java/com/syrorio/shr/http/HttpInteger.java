package com.syrorio.shr.http;

/** A numeric header value such as Content-Length; getValue gives an Integer. */
public class HttpInteger extends HeaderValue
{
    private int m_value;

    HttpInteger(int value)
    {
        m_value = value;
    }

    public Object getValue()
    {
        return new Integer(m_value);
    }

    public String toExternalForm()
    {
        return Integer.toString(m_value);
    }
}
