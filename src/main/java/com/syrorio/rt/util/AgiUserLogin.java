package com.syrorio.rt.util;

/**
 * Answers a server's request for a login: the user and password for realm at addr. username is
 * the name last tried; forceDialog is true when the last answer was refused.
 */
public interface AgiUserLogin
{
    AgoUserLoginInfo prompt(String addr, String realm, String username, boolean forceDialog);
}
