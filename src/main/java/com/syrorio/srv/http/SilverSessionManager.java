package com.syrorio.srv.http;

import com.syrorio.rt.util.AgMetaData;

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

    public SilverSessionManager(httpd server)
    {
        m_server = server;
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
        SilverSession s = new SilverSession(m_server, AgSessionID.generate());
        m_sessions.put(s.getId(), s);
        return s;
    }

    void removeSession(String id)
    {
        m_sessions.remove(id);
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
