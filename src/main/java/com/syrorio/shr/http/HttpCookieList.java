/*
 * Parses a Cookie request header into HttpCookie objects as soon as it is constructed, and keeps
 * the original text for getValue and toExternalForm. Attributes gather in local variables, and a
 * cookie is stored only when the next cookie name or the end of the text arrives, so $Path and
 * $Domain belong to the name before them. For example "$Version=1; a=1; $Path=/x, b=2" gives
 * cookie a with path /x and cookie b with no path, both at version 1.
 */
package com.syrorio.shr.http;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The cookies of a Cookie header: "name=value; $Path=...; name2=value2". $Version, $Path and
 * $Domain apply to the cookie before them.
 */
public class HttpCookieList extends HeaderValue
{
    private Vector m_cookies = new Vector();
    private String m_text;

    HttpCookieList(String text)
    {
        m_text = text;
        int version = 0;
        String name = null, value = null, path = null, domain = null;
        java.util.StringTokenizer st = new java.util.StringTokenizer(text, ";,");
        while (st.hasMoreTokens())
        {
            String pair = st.nextToken().trim();
            int eq = pair.indexOf('=');
            // Skips tokens with no '=' or an empty name, such as "secure" or "=x".
            if (eq <= 0)
                continue;
            String n = pair.substring(0, eq).trim();
            String v = pair.substring(eq + 1).trim();
            if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
                v = v.substring(1, v.length() - 1);
            // $Version is not reset for each cookie, so it applies to every cookie stored after
            // it; a value that does not parse as a number keeps the earlier version.
            if (n.equalsIgnoreCase("$Version"))
            {
                try
                {
                    version = Integer.parseInt(v.trim());
                }
                catch (NumberFormatException e)
                {
                    // keep the previous version
                }
            }
            else if (n.equalsIgnoreCase("$Path"))
                path = v;
            else if (n.equalsIgnoreCase("$Domain"))
                domain = v;
            else
            {
                // A new name first stores the cookie gathered so far and then starts fresh. A
                // $Path or $Domain seen before the first name is cleared here and lost.
                if (name != null)
                    m_cookies.addElement(new HttpCookie(name, value, path, domain, version));
                name = n;
                value = v;
                path = null;
                domain = null;
            }
        }
        // Stores the last cookie, which no following name has flushed.
        if (name != null)
            m_cookies.addElement(new HttpCookie(name, value, path, domain, version));
    }

    public int cookieCount()
    {
        return m_cookies.size();
    }

    public Enumeration allCookies()
    {
        return m_cookies.elements();
    }

    /**
     * The first cookie with that name, or null.
     */
    public HttpCookie getCookie(String name)
    {
        for (int i = 0; i < m_cookies.size(); i++)
        {
            HttpCookie c = (HttpCookie) m_cookies.elementAt(i);
            // Names compare case-sensitively, and a null name finds nothing.
            if (c.getName().equals(name))
                return c;
        }
        return null;
    }

    public Object getValue()
    {
        return m_text;
    }

    public String toExternalForm()
    {
        return m_text;
    }
}
