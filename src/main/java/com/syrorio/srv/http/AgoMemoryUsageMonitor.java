/*
 * Runs a daemon thread that, every five seconds, turns the garbage-collection rate from an
 * AgoGCRateMonitor into a usage level from 0 to 3. When the level changes, it calls each
 * registered AgiMemoryUsageNotification whose minimum level is met. The constructor starts the
 * thread at once, and shutdown wakes it early and ends the loop. The callback list is guarded by
 * the object's lock, while the level is a volatile field read without it.
 */
package com.syrorio.srv.http;

import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiMemoryUsageMonitor;
import com.syrorio.srv.api.AgiMemoryUsageNotification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AgoMemoryUsageMonitor implements Runnable, AgiMemoryUsageMonitor
{
  /**
   * Lower bound of each level by index: a rate below 0 gives 0, 0 up to 10 gives 1, 10 up to 100
   * gives 2, and 100 or more gives 3.
   */
  private static final double[] g_gcRates = { Double.NEGATIVE_INFINITY,
                                              0,
                                              10,
                                              100 };

  private static final long g_pollInterval = 5000;

  private AgiHttpd                m_server;
  private List                    m_notifications;
  private volatile int            m_usageLevel;
  private AmbryThread             m_thread;
  private volatile boolean        m_shuttingDown;
  private AgoGCRateMonitor        m_gcMonitor;

  public AgoMemoryUsageMonitor(AgiHttpd server)
  {
    m_server        = server;
    m_notifications = new ArrayList();
    m_usageLevel    = 1;
    m_shuttingDown  = false;
    m_gcMonitor     = new AgoGCRateMonitor();
    m_thread        = new AmbryThread(this, "Memory-Usage-Monitor");
    // daemon thread so the monitor does not keep the VM alive
    m_thread.setDaemon(true);
    m_thread.start();
  }

  /**
   * Holding the lock lets notify wake the thread from its wait in waitForWork, so it sees the flag
   * and returns instead of waiting out the rest of the poll interval.
   */
  public synchronized void shutdown()
  {
    try
    {
      m_shuttingDown = true;
      notify();
    }
    catch (Exception _ex)
    {
    }
  }

  public int getCurrentUsage()
  {
    return m_usageLevel;
  }

  public void registerNotification(AgiMemoryUsageNotification callback)
  {
    // Level 0 is the lowest computeUsageLevel returns, so this callback is notified on every
    // change.
    registerNotification(callback, 0);
  }

  public synchronized void registerNotification(AgiMemoryUsageNotification callback,
                                                int                        minLevel)
  {
    m_notifications.add(new NotificationCallback(callback, minLevel));
  }

  /**
   * Removes only the first entry whose callback equals the argument; a callback that was never
   * registered throws IllegalArgumentException.
   */
  public synchronized void unregisterNotification(AgiMemoryUsageNotification callback)
  {
    for (Iterator iter = m_notifications.iterator(); iter.hasNext();)
    {
      NotificationCallback cb = (NotificationCallback)iter.next();
      if (cb.m_callback.equals(callback))
      {
        iter.remove();
        return;
      }
    }
    throw new IllegalArgumentException();
  }

  public void run()
  {
    while (!m_shuttingDown)
    {
      waitForWork();
      // A shutdown that arrives during the wait skips the last recompute.
      if (m_shuttingDown)
        return;
      recomputeUsageLevel();
    }
  }

  /**
   * Returns after g_pollInterval, or earlier when shutdown calls notify; an interrupt just ends
   * the wait early.
   */
  private synchronized void waitForWork()
  {
    m_thread.markIdle("Waiting for work");
    try
    {
      wait(g_pollInterval);
    }
    catch (InterruptedException _ex)
    {
    }
  }

  private void recomputeUsageLevel()
  {
    int newUsageLevel = computeUsageLevel();
    int oldUsageLevel = m_usageLevel;
    // The level starts at 1 and notifications run whenever it changes, up or down.
    if (newUsageLevel != oldUsageLevel)
    {
      m_thread.markBusy("Running usage notifications");
      m_usageLevel = newUsageLevel;
      runNotifications(oldUsageLevel, newUsageLevel);
    }
  }

  /**
   * Scans upward for the first bound above the rate. For example, a rate of 25 passes 0 and 10,
   * stops at 100 and yields 2, while 150 never stops and yields 3.
   */
  private int computeUsageLevel()
  {
    double gcRate = m_gcMonitor.getGCRate();
    int usage;
    for (usage = 0; usage < g_gcRates.length - 1; ++usage)
      if (g_gcRates[usage + 1] > gcRate)
        break;

    return usage;
  }

  /**
   * Runs without the object lock, reading the count and each entry through short synchronized
   * getters so callbacks can register or unregister meanwhile; an index past a shrunken list
   * yields null and is skipped. An exception from one callback is logged and the rest still run.
   */
  private void runNotifications(int oldUsageLevel, int newUsageLevel)
  {
    int notificationCount = getNotificationCount();
    for (int i = 0; i < notificationCount; ++i)
    {
      NotificationCallback cb = getNotificationCallback(i);
      // Notifies when either the old or the new level reaches minLevel.
      if (cb != null &&
          (oldUsageLevel >= cb.m_usageLevel || newUsageLevel >= cb.m_usageLevel))
      {
        try
        {
          cb.m_callback.notifyUsageChange(oldUsageLevel, newUsageLevel);
        }
        catch (Exception ex)
        {
          m_server.log(ex);
        }
      }
    }
  }

  private synchronized int getNotificationCount()
  {
    return m_notifications.size();
  }

  private synchronized NotificationCallback getNotificationCallback(int idx)
  {
    return (idx >= 0 && idx < m_notifications.size()) ?
      (NotificationCallback)m_notifications.get(idx) :
      null;
  }

  class NotificationCallback
  {
    AgiMemoryUsageNotification m_callback;
    int                        m_usageLevel;

    public NotificationCallback(AgiMemoryUsageNotification callback, int usageLevel)
    {
      m_callback = callback;
      m_usageLevel = usageLevel;
    }
  }
};
