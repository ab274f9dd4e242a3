/*
 * Read-only holder for one request cookie, filled only through its package-private constructor,
 * which HttpCookieList calls while parsing. Path and domain are null when the header gave no $Path
 * or $Domain for that cookie.
 */
package com.syrorio.shr.http;

/** One cookie sent by the client. */
public class HttpCookie
{
    private String m_name;
    private String m_value;
    private String m_path;
    private String m_domain;
    private int m_version;

    HttpCookie(String name, String value, String path, String domain, int version)
    {
        m_name = name;
        m_value = value;
        m_path = path;
        m_domain = domain;
        m_version = version;
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }

    public String getPath()
    {
        return m_path;
    }

    public String getDomain()
    {
        return m_domain;
    }

    public int getVersion()
    {
        return m_version;
    }
}
