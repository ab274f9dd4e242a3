package com.syrorio.srv.api;

import javax.security.auth.login.LoginContext;

/**
 * The login contexts a thread runs under, innermost on top.
 */
public interface AgiLoginContextStack
{
    public LoginContext popCurrentLoginContext();

    public void pushCurrentLoginContext(LoginContext ctxt);

    public LoginContext getCurrentLoginContext();
}
