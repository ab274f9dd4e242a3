package com.syrorio.rt.util;

import java.io.Serializable;

/**
 * A protocol version, "major.minor". A server of one version serves requests of the same major
 * version and a minor version up to its own.
 */
public class AgVersionNumber implements Serializable
{
    /** The protocol version this program speaks. */
    public static final AgVersionNumber CUR_VALUE = new AgVersionNumber(11, 0);

    private final int m_major;
    private final int m_minor;

    public AgVersionNumber(int major, int minor)
    {
        m_major = major;
        m_minor = minor;
    }

    /**
     * The version written "major.minor" (or "major").
     * @throws NumberFormatException when s is not of that form
     */
    public static AgVersionNumber valueOf(String s)
    {
        s = s.trim();
        int dot = s.indexOf('.');
        if (dot < 0)
            return new AgVersionNumber(Integer.parseInt(s), 0);
        return new AgVersionNumber(Integer.parseInt(s.substring(0, dot)), Integer.parseInt(s.substring(dot + 1)));
    }

    public int getMajor()
    {
        return m_major;
    }

    public int getMinor()
    {
        return m_minor;
    }

    /** True when this version can serve a request of version request. */
    public boolean isCompatibleRequest(AgVersionNumber request)
    {
        return request != null && request.m_major == m_major && request.m_minor <= m_minor;
    }

    public boolean equals(Object o)
    {
        return (o instanceof AgVersionNumber) && ((AgVersionNumber)o).m_major == m_major
            && ((AgVersionNumber)o).m_minor == m_minor;
    }

    public int hashCode()
    {
        return m_major * 1000 + m_minor;
    }

    public String toString()
    {
        return m_major + "." + m_minor;
    }
}
