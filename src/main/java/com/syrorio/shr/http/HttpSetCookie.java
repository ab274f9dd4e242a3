/*
 * Builds one Set-Cookie value: name and value are fixed at construction, and each setter adds one
 * optional attribute. The field defaults (null, -1, false and 0) mean the attribute is left out of
 * toExternalForm.
 */
package com.syrorio.shr.http;

/** One cookie of a Set-Cookie header. */
public class HttpSetCookie
{
    private String m_name;
    private String m_value;
    private String m_path = null;
    private String m_domain = null;
    private String m_comment = null;
    private int m_maxAge = -1;
    private boolean m_secure = false;
    private int m_version = 0;

    HttpSetCookie(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setPath(String path)
    {
        m_path = path;
    }

    public void setDomain(String domain)
    {
        m_domain = domain;
    }

    public void setComment(String comment)
    {
        m_comment = comment;
    }

    public void setMaxAge(int maxAge)
    {
        m_maxAge = maxAge;
    }

    public void setSecurity(boolean secure)
    {
        m_secure = secure;
    }

    public void setVersion(int version)
    {
        m_version = version;
    }

    /**
     * Writes the attributes in a fixed order (Version, Comment, Domain, Max-Age, Path, Secure),
     * with values appended as given and no quoting. For name id, value 7, path / and max age 60
     * the result is "id=7; Max-Age=60; Path=/". A Max-Age of 0 is written, since only negative
     * values are skipped.
     */
    public String toExternalForm()
    {
        StringBuffer sb = new StringBuffer(m_name).append('=').append(m_value);
        if (m_version > 0)
            sb.append("; Version=").append(m_version);
        if (m_comment != null)
            sb.append("; Comment=").append(m_comment);
        if (m_domain != null)
            sb.append("; Domain=").append(m_domain);
        if (m_maxAge >= 0)
            sb.append("; Max-Age=").append(m_maxAge);
        if (m_path != null)
            sb.append("; Path=").append(m_path);
        if (m_secure)
            sb.append("; Secure");
        return sb.toString();
    }
}
