package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AgiUserLogin;
import com.syrorio.rt.util.AgoUserLoginInfo;

/**
 * Login callback that answers with a fixed username and password, or ends the process when it has
 * none or they were rejected. The constructor writes static fields, so the credentials from the
 * most recent construction apply to every instance.
 */
class PvLoginPrompt implements AgiUserLogin
{
    /**
     * These assignments overwrite the static fields that every instance shares.
     */
    PvLoginPrompt(String username, String password)
    {
        m_username = username;
        m_password = password;
    }
    
    static String m_username;
    static String m_password = "";
    
    /**
     * The exit codes work as in the other callback: 404 when a stored username was rejected
     * (forceDialog set), and 401 when no username was given.
     */
    public AgoUserLoginInfo prompt(String addr, String realm, String username, boolean forceDialog)
    {
        if (m_username != null)
        {
            if (!forceDialog)
                return new AgoUserLoginInfo(m_username, m_password);
            upload.dp("** Server requires login, and username/password were not accepted.");
            System.exit(404);
            return null;
        }
        else
        {
            upload.dp("** Server requires login, and username/password were not provided.");
            System.exit(401);
            return null;
        }
    }
}
