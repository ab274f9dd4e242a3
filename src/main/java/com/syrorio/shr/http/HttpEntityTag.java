/*
 * Entity-tag header value that holds a weak flag and the tag text without quotes, and writes it
 * back as [W/]"tag". parseList splits on every comma, then strips a W/ prefix and one pair of
 * surrounding quotes. For example W/"abc", "def" gives a weak abc and a strong def, and empty text
 * gives an empty array.
 */
package com.syrorio.shr.http;

/** An entity tag, as in ETag, If-Match and If-None-Match: [W/]"tag". */
public class HttpEntityTag extends HeaderValue
{
    private boolean m_weak;
    private String m_tag;

    HttpEntityTag(boolean weak, String tag)
    {
        m_weak = weak;
        m_tag = tag;
    }

    /**
     * Parses a comma separated list of entity tags ("*" gives a tag "*").
     */
    public static HttpEntityTag[] parseList(String text)
    {
        java.util.Vector v = new java.util.Vector();
        java.util.StringTokenizer st = new java.util.StringTokenizer(text, ",");
        while (st.hasMoreTokens())
        {
            String t = st.nextToken().trim();
            // The weak prefix is matched case-sensitively, and it is removed before the quotes
            // are.
            boolean weak = t.startsWith("W/");
            if (weak)
                t = t.substring(2);
            if (t.length() > 1 && t.startsWith("\"") && t.endsWith("\""))
                t = t.substring(1, t.length() - 1);
            v.addElement(new HttpEntityTag(weak, t));
        }
        HttpEntityTag[] tags = new HttpEntityTag[v.size()];
        v.copyInto(tags);
        return tags;
    }

    public boolean isWeak()
    {
        return m_weak;
    }

    public String getTag()
    {
        return m_tag;
    }

    public Object getValue()
    {
        return m_tag;
    }

    public String toExternalForm()
    {
        return (m_weak ? "W/\"" : "\"") + m_tag + "\"";
    }
}
