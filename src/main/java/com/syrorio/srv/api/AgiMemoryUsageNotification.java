package com.syrorio.srv.api;

/**
 * Told when the server's memory usage level goes up.
 */
public interface AgiMemoryUsageNotification
{
    public void notifyUsageChange(int oldUsageLevel, int newUsageLevel);
}
