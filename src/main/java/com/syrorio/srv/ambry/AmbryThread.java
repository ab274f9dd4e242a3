/*
 * Static accessors give the current thread's session and component environment from fields when
 * the thread is an AmbryThread, and from thread locals otherwise, so callers never check the
 * thread type. Each instance also times a busy stretch: markBusy starts the clock and counts one
 * busy entry, and markIdle adds the elapsed time to the thread's statistics and clears the clock.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoThreadStats;

import java.security.Principal;

/**
 * A server thread: it carries the session it works for, the java:comp/env metadata of the
 * application it runs, and a status ("busy"/"idle" with a reason) that the admin tools show.
 * Other threads keep their session and environment in thread locals.
 */
public class AmbryThread extends Thread
{
    /**
     * Used only by threads that are not AmbryThreads; a value set on an AmbryThread lives in its
     * fields and never reaches these.
     */
    private static final ThreadLocal s_session = new ThreadLocal();
    private static final ThreadLocal s_compEnv = new ThreadLocal();

    private AgiSession m_session;
    private AgMetaData m_compEnv;
    private String m_status = "Created";
    private final long m_startTime = System.currentTimeMillis();
    /**
     * Start of the current busy stretch in milliseconds; 0 means idle.
     */
    private long m_busySince = 0;
    private AgoStatistics m_stats;

    public AmbryThread(String name)
    {
        super(name);
    }

    public AmbryThread(Runnable target, String name)
    {
        super(target, name);
    }

    // ---------------------------------------------------------------- the current thread

    public static AgiSession getCurrentSession()
    {
        // Checked on each call, since the same code runs on AmbryThreads and on plain threads.
        Thread t = Thread.currentThread();
        if (t instanceof AmbryThread)
            return ((AmbryThread)t).m_session;
        return (AgiSession)s_session.get();
    }

    public static void setCurrentSession(AgiSession session)
    {
        Thread t = Thread.currentThread();
        if (t instanceof AmbryThread)
            ((AmbryThread)t).m_session = session;
        else
            s_session.set(session);
    }

    /**
     * The principal of the current session; null without a session.
     */
    public static Principal getCurrentPrincipal()
    {
        AgiSession session = getCurrentSession();
        return (null == session) ? null : session.getPrincipal();
    }

    public static AgMetaData getJavaCompEnvMeta()
    {
        Thread t = Thread.currentThread();
        if (t instanceof AmbryThread)
            return ((AmbryThread)t).m_compEnv;
        return (AgMetaData)s_compEnv.get();
    }

    public static void setJavaCompEnvMeta(AgMetaData meta)
    {
        Thread t = Thread.currentThread();
        if (t instanceof AmbryThread)
            ((AmbryThread)t).m_compEnv = meta;
        else
            s_compEnv.set(meta);
    }

    // ---------------------------------------------------------------- this thread

    public AgiSession getSession()
    {
        return m_session;
    }

    public synchronized String getStatus()
    {
        return m_status;
    }

    public long getStartTimeMillis()
    {
        return m_startTime;
    }

    /**
     * How long the thread has been busy; 0 while idle.
     */
    public synchronized long getBusyElapsedMillis()
    {
        return (0 == m_busySince) ? 0 : System.currentTimeMillis() - m_busySince;
    }

    /**
     * A repeated call keeps the first start time, so the elapsed time spans the whole stretch, but
     * each call adds one to BUSY_COUNT. Example: busy at 1000 and at 1500, then idle at 2000, adds
     * 1000 to BUSY_TIME.
     */
    public synchronized void markBusy(String reason)
    {
        if (0 == m_busySince)
            m_busySince = System.currentTimeMillis();
        m_status = "Busy: " + reason;
        ((AgoStatistics)getAgiStatistics()).inc(AgoThreadStats.BUSY_COUNT);
    }

    public synchronized void markIdle(String reason)
    {
        // A thread that was never marked busy adds no time.
        if (0 != m_busySince)
            ((AgoStatistics)getAgiStatistics()).inc(AgoThreadStats.BUSY_TIME, System.currentTimeMillis() - m_busySince);
        m_busySince = 0;
        m_status = "Idle: " + reason;
    }

    /**
     * Made on first use and named after the thread; it is synchronized like markBusy and markIdle,
     * so all three use one instance.
     */
    public synchronized AgiStatistics getAgiStatistics()
    {
        if (null == m_stats)
            m_stats = new AgoStatistics(getName(), "Thread", AgoThreadStats.getDescriptor());
        return m_stats;
    }
}
