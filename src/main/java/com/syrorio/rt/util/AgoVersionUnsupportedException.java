package com.syrorio.rt.util;

/**
 * The protocol version a client asked for is not served; it carries the version the server
 * prefers.
 */
public class AgoVersionUnsupportedException extends AgoApiException
{
    private AgVersionNumber m_preferred;

    public AgoVersionUnsupportedException(String message)
    {
        super(message);
    }

    public AgVersionNumber getPreferredVersionNumber()
    {
        return m_preferred;
    }

    public void setPreferredVersionNumber(AgVersionNumber preferred)
    {
        m_preferred = preferred;
    }
}
