/*
 * Stand-in for the ORB's CSIv2 API (the ORB is not rebuilt here): a user name and password of
 * a realm, sent to authenticate a call.
 */
package com.syrorio.jbroker.api.security.CSIv2;

public class InitialContextToken
{
    private final String m_userName;
    private final String m_password;
    private final String m_realm;

    InitialContextToken(String userName, String password, String realm)
    {
        m_userName = userName;
        m_password = password;
        m_realm = realm;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public String getPassword()
    {
        return m_password;
    }

    public String getRealm()
    {
        return m_realm;
    }

    public String toString()
    {
        return "InitialContextToken[" + m_userName + "@" + m_realm + "]";
    }
}
