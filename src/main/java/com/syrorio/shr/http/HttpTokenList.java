package com.syrorio.shr.http;

/** A comma separated list of tokens, as in Allow or Pragma. */
public class HttpTokenList extends HeaderValue
{
    private String[] m_tokens;

    HttpTokenList(String[] tokens)
    {
        m_tokens = tokens;
    }

    public Object getValue()
    {
        return m_tokens;
    }

    public String toExternalForm()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m_tokens.length; i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(m_tokens[i]);
        }
        return sb.toString();
    }
}
