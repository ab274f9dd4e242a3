/*
 * Stand-in for the ORB's CSIv2 API (the ORB is not rebuilt here): the tokens that go with the
 * calls a thread makes.
 */
package com.syrorio.jbroker.api.security.CSIv2;

public class SecurityContext
{
    private InitialContextToken m_initialContextToken;
    private IdentityToken m_identityToken;

    public void setInitialContextToken(InitialContextToken token)
    {
        m_initialContextToken = token;
    }

    public InitialContextToken getInitialContextToken()
    {
        return m_initialContextToken;
    }

    public void setIdentityToken(IdentityToken token)
    {
        m_identityToken = token;
    }

    public IdentityToken getIdentityToken()
    {
        return m_identityToken;
    }
}
