package com.syrorio.srv.http;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgoSessionsStats;
import com.syrorio.srv.api.AgoSessionStats;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server's client sessions by id. Sessions idle longer than their maximum inactive interval
 * are invalidated by sweep().
 */
public class SilverSessionManager
{
    private httpd m_server;
    private Hashtable m_sessions = new Hashtable();
    private AgoStatistics m_totals = new AgoStatistics("Sessions", "All sessions", AgoSessionStats.getDescriptor());
    private AgoStatistics m_mgrStats = new AgoStatistics("SessionManager", "Sessions", AgoSessionsStats.getDescriptor());

    public SilverSessionManager(httpd server)
    {
        m_server = server;
        AgSessionID.addSessionManager(this);
    }

    /** The live sessions. */
    Enumeration getSessions()
    {
        return m_sessions.elements();
    }

    public SilverSession getSession(String id)
    {
        if (id == null)
            return null;
        SilverSession s = (SilverSession) m_sessions.get(id);
        if (s != null && s.isExpired(System.currentTimeMillis()))
        {
            s.invalidate();
            return null;
        }
        return s;
    }

    public SilverSession createSession()
    {
        return add(new SilverSession(m_server, AgSessionID.generate()));
    }

    private SilverSession add(SilverSession s)
    {
        m_sessions.put(s.getId(), s);
        m_mgrStats.inc(AgoSessionsStats.SESSIONS_CREATE);
        m_mgrStats.inc(AgoSessionsStats.SESSIONS_ACTIVE);
        return s;
    }

    /**
     * Counts a session statistic in the totals of all sessions.
     */
    void incStat(int statIdx)
    {
        m_totals.inc(statIdx);
    }

    /** The totals of the session statistics (AgoSessionStats). */
    public AgiStatistics getAgiStatistics()
    {
        return m_totals;
    }

    /**
     * Idle sessions, all sessions, sessions of logged-on users (the licenses used) and the
     * licensed total (none is installed: 0).
     */
    public int[] getStatistics()
    {
        int idle = 0, total = 0, users = 0;
        for (Enumeration e = m_sessions.elements(); e.hasMoreElements();)
        {
            SilverSession s = (SilverSession) e.nextElement();
            total++;
            if (s.getIdleTime() > 0)
                idle++;
            if (s.isUserLoggedIn())
                users++;
        }
        return new int[] {idle, total, users, 0};
    }

    /** The statistics of the sessions themselves (AgoSessionsStats). */
    public AgiStatistics getSessionMgrStatistics()
    {
        return m_mgrStats;
    }

    /**
     * A session for work without a client.
     */
    public EJBSession createEJBSession()
    {
        return (EJBSession) add(new EJBSession(m_server, "ejb-" + AgSessionID.generate()));
    }

    void removeSession(String id)
    {
        if (m_sessions.remove(id) != null)
            m_mgrStats.dec(AgoSessionsStats.SESSIONS_ACTIVE);
    }

    synchronized void renameSession(SilverSession s, String id)
    {
        m_sessions.remove(s.getId());
        s.setId(id);
        m_sessions.put(id, s);
    }

    public Enumeration getIds()
    {
        return m_sessions.keys();
    }

    public int getSessionCount()
    {
        return m_sessions.size();
    }

    /**
     * Invalidates the expired sessions.
     */
    public void sweep()
    {
        long now = System.currentTimeMillis();
        Vector expired = new Vector();
        for (Enumeration e = m_sessions.elements(); e.hasMoreElements();)
        {
            SilverSession s = (SilverSession) e.nextElement();
            if (s.isExpired(now))
                expired.addElement(s);
        }
        for (int i = 0; i < expired.size(); i++)
            ((SilverSession) expired.elementAt(i)).invalidate();
    }

    /**
     * All sessions as metadata, one child per session.
     */
    public AgMetaData snapshot()
    {
        AgMetaData meta = new AgMetaData();
        for (Enumeration e = m_sessions.elements(); e.hasMoreElements();)
            meta.addChild(((SilverSession) e.nextElement()).snapshot());
        return meta;
    }

    public void shutdown()
    {
        Vector all = new Vector(m_sessions.values());
        for (int i = 0; i < all.size(); i++)
            ((SilverSession) all.elementAt(i)).invalidate();
    }
}
