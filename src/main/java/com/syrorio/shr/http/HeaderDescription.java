package com.syrorio.shr.http;

/** Names one header of a request or reply. */
public class HeaderDescription
{
    private String m_name;

    public HeaderDescription(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
