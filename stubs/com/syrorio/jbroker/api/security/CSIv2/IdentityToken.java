/*
 * Stand-in for the ORB's CSIv2 API (the ORB is not rebuilt here): the identity a call asserts.
 * Types: 0 absent, 1 anonymous, 2 principal name, 4 X.509 certificate chain, 8 distinguished name.
 */
package com.syrorio.jbroker.api.security.CSIv2;

public class IdentityToken
{
    private final int m_type;
    private final String m_user;
    private final String m_realm;
    private final byte[] m_bytes;

    IdentityToken(int type, String user, String realm, byte[] bytes)
    {
        m_type = type;
        m_user = user;
        m_realm = realm;
        m_bytes = bytes;
    }

    public int getType()
    {
        return m_type;
    }

    public String getUser()
    {
        return m_user;
    }

    public String getRealm()
    {
        return m_realm;
    }

    public byte[] getBytes()
    {
        return m_bytes;
    }

    public String toString()
    {
        return "IdentityToken[type " + m_type + (m_user == null ? "" : ", " + m_user + "@" + m_realm) + "]";
    }
}
