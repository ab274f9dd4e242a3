package com.syrorio.srv.http;

/**
 * A party that a session tells, with the argument it registered, when the session ends.
 */
public interface ClientNotification
{
    public void connectionTerminationNotification(Object arg);
}
