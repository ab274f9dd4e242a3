/*
 * Cache-Control header value that writes "private" until setNoCache() is called and "no-cache"
 * after that; getValue returns the same text.
 */
package com.syrorio.shr.http;

/** The Cache-Control header value. */
public class HttpCacheControl extends HeaderValue
{
    private boolean m_noCache = false;

    HttpCacheControl()
    {
    }

    public void setNoCache()
    {
        m_noCache = true;
    }

    public Object getValue()
    {
        return toExternalForm();
    }

    public String toExternalForm()
    {
        return m_noCache ? "no-cache" : "private";
    }
}
