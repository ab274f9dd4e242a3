package com.syrorio.srv.api;

/**
 * Watches the server's memory usage (0 low to 3 critical) and tells the registered parties when
 * the level changes at or above their level.
 */
public interface AgiMemoryUsageMonitor
{
    public int getCurrentUsage();

    public void registerNotification(AgiMemoryUsageNotification callback);

    public void registerNotification(AgiMemoryUsageNotification callback, int minLevel);

    public void unregisterNotification(AgiMemoryUsageNotification callback);

    public void shutdown();
}
