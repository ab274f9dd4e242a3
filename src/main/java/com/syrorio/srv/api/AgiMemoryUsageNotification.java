package com.syrorio.srv.api;

/**
 * Told when the server's memory usage level changes.
 */
public interface AgiMemoryUsageNotification
{
    public void notifyUsageChange(int oldUsageLevel, int newUsageLevel);
}
