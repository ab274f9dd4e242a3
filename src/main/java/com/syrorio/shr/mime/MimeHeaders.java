package com.syrorio.shr.mime;

import java.util.Hashtable;

/** The headers of one MIME part, by lower-case name. */
public class MimeHeaders
{
    private Hashtable m_values = new Hashtable();

    void setValue(String name, String value)
    {
        m_values.put(name.toLowerCase(), value);
    }

    public String getValue(String name)
    {
        return (String) m_values.get(name.toLowerCase());
    }
}
