package com.syrorio.srv.http;

/**
 * Thrown when a resource needs a logged-on user: the server answers with a 401 that asks the
 * client for credentials.
 */
public class AgForceLogOnException extends HTTPException
{
    public AgForceLogOnException()
    {
        super("log on required", null);
    }
}
