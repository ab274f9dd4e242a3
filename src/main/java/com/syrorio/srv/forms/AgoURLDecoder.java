package com.syrorio.srv.forms;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Decodes an application/x-www-form-urlencoded stream (a query string or a posted form) into
 * name/value pairs. A name given more than once keeps its first value.
 */
public class AgoURLDecoder
{
    private InputStream m_in;
    private ParameterHolder m_holder = new ParameterHolder(true);

    public AgoURLDecoder(InputStream in)
    {
        m_in = in;
    }

    public Hashtable parse() throws URLDecoderException, IOException
    {
        m_holder.parseStream(null, m_in);
        return m_holder.getValues();
    }

    public String getValue(String name)
    {
        return m_holder.getValue(name);
    }

    public Hashtable getValues()
    {
        return m_holder.getValues();
    }
}
