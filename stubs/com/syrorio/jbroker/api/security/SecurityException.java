/*
 * Stand-in for the ORB's security API (the ORB is not rebuilt here): the exception its security
 * calls throw. Written from this project's callers.
 */
package com.syrorio.jbroker.api.security;

public class SecurityException extends Exception
{
    public SecurityException(String message)
    {
        super(message);
    }
}
