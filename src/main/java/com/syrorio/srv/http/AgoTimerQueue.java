package com.syrorio.srv.http;

import com.syrorio.rt.util.AgiTimerHandler;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiSession;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The server's agent timers: registerTimer calls a handler once after a delay, under the given
 * session (the server's own); recallTimer cancels a timer that has not fired.
 */
public class AgoTimerQueue
{
    private final Timer m_timer = new Timer("Agent-Timer", true);
    private final AgiSession m_session;
    private int m_pending = 0;

    public AgoTimerQueue(AgiSession session)
    {
        m_session = session;
    }

    public synchronized Object registerTimer(long delay, final AgiTimerHandler handler, final Object data)
    {
        TimerTask task = new TimerTask()
        {
            public void run()
            {
                synchronized (AgoTimerQueue.this)
                {
                    m_pending--;
                }
                try
                {
                    AmbryThread.setCurrentSession(m_session);
                    handler.handleTimerEvent(data, System.currentTimeMillis());
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
            }
        };
        m_timer.schedule(task, Math.max(0, delay));
        m_pending++;
        return task;
    }

    /**
     * Cancels timer; returns null, so callers can clear their reference with the result.
     */
    public synchronized Object recallTimer(Object timer)
    {
        if (timer instanceof TimerTask && ((TimerTask) timer).cancel())
            m_pending--;
        return null;
    }

    public synchronized void dumpQueue()
    {
        System.out.println("Agent timers pending: " + m_pending);
    }

    void shutdown()
    {
        m_timer.cancel();
    }
}
