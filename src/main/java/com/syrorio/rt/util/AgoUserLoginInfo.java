package com.syrorio.rt.util;

import java.io.Serializable;

/**
 * A user name and password given to log in; both null when the user gave none.
 */
public class AgoUserLoginInfo implements Serializable
{
    private final String m_username;
    private final String m_password;

    public AgoUserLoginInfo(String username, String password)
    {
        m_username = username;
        m_password = password;
    }

    public String getUsername()
    {
        return m_username;
    }

    public String getPassword()
    {
        return m_password;
    }
}
