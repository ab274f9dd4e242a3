package com.syrorio.rt.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A one-shot timer that tells its listener when the delay (milliseconds) has run out; start
 * sets it again. It starts when made and carries a user object for the listener. Its thread
 * keeps the program running until the program quits.
 */
public class AtTimer
{
    private static final Timer g_timer = new Timer("AtTimer");

    private final AtiTimerListener m_listener;
    private final Object m_userObject;
    private TimerTask m_task;

    public AtTimer(AtiTimerListener listener, int delay, Object userObject)
    {
        m_listener = listener;
        m_userObject = userObject;
        start(delay);
    }

    public Object getUserObject()
    {
        return m_userObject;
    }

    public synchronized void start(int delay)
    {
        stop();
        m_task = new TimerTask() {
            public void run()
            {
                m_listener.timeExpired(AtTimer.this);
            }
        };
        g_timer.schedule(m_task, delay);
    }

    public synchronized void stop()
    {
        if (m_task != null)
            m_task.cancel();
        m_task = null;
    }
}
