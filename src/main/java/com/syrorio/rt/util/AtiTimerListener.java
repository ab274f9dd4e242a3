package com.syrorio.rt.util;

/**
 * Told when an AtTimer it listens to runs out.
 */
public interface AtiTimerListener
{
    public void timeExpired(AtTimer timer);
}
