/*
 * Ordered list of HttpSetCookie objects for a reply. It holds the cookie objects themselves, so
 * attributes set on a cookie after it was added still show in later output.
 */
package com.syrorio.shr.http;

import java.util.Vector;

/** The cookies of a reply; each one is emitted as its own Set-Cookie header. */
public class HttpSetCookieList extends HeaderValue
{
    private Vector m_cookies = new Vector();

    HttpSetCookieList(HttpSetCookie[] cookies)
    {
        // A null array gives an empty list.
        for (int i = 0; cookies != null && i < cookies.length; i++)
            m_cookies.addElement(cookies[i]);
    }

    public void addSetCookie(HttpSetCookie cookie)
    {
        m_cookies.addElement(cookie);
    }

    /**
     * Returns the new cookie so the caller can then set its path, max age and other attributes.
     */
    public HttpSetCookie addSetCookie(String name, String value)
    {
        HttpSetCookie cookie = new HttpSetCookie(name, value);
        addSetCookie(cookie);
        return cookie;
    }

    public HttpSetCookie[] getSetCookies()
    {
        // Builds a new array on each call, so changing the array leaves the list unchanged.
        HttpSetCookie[] all = new HttpSetCookie[m_cookies.size()];
        m_cookies.copyInto(all);
        return all;
    }

    public Object getValue()
    {
        return getSetCookies();
    }

    public String toExternalForm()
    {
        StringBuffer sb = new StringBuffer();
        // Joins the cookies' texts with ", ", and an empty list gives an empty string.
        for (int i = 0; i < m_cookies.size(); i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(((HttpSetCookie) m_cookies.elementAt(i)).toExternalForm());
        }
        return sb.toString();
    }
}
