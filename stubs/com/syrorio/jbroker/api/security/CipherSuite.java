/*
 * Stand-in for the ORB's SSL cipher suite type (the ORB is not rebuilt here): a suite by its
 * numeric id.
 */
package com.syrorio.jbroker.api.security;

public class CipherSuite
{
    private final int m_id;

    public CipherSuite(int id)
    {
        m_id = id;
    }

    public int getId()
    {
        return m_id;
    }
}
