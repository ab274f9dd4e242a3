package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgiTimerHandler;
import com.syrorio.srv.http.EJBSession;
import com.syrorio.srv.http.httpd;

import java.util.Hashtable;

/**
 * The timer handler for scheduled events.
 * The scheduler installs one of these in the timer to handle the next alarm.
 * 
 */
public class AgoScheduledProxy implements AgiTimerHandler
{
    AgoScheduler m_scheduler;
    httpd m_server;
    String m_name;
    String m_db;
    String[] m_schedule;
    String m_start;
    String m_stop;
    Object m_timer;

    public AgoScheduledProxy (httpd server, AgoScheduler scheduler, String name,
			      String db, String[] schedule, String start,
			      String stop)
    {
	m_scheduler = scheduler;
	m_server = server;
	m_name = name;
	m_db = db;
	m_schedule = schedule;
	m_start = start;
	m_stop = stop;
    }

    /**
     * The timer entry is removed before firing, and the next alarm is scheduled afterwards
     * while the listener is still registered.
     * Listener exceptions are caught inside fireScheduledListener, so rescheduling always runs.
     */
    public void handleTimerEvent(Object data, long time)
    {
	Hashtable timers = m_server.getScheduledTimers();
	timers.remove(PvObjectHolderEntry.getUniqueName(m_name, m_db));
	fireScheduledListener();
	if (null != m_scheduler.getListenerInfo(m_name, m_db))
	    m_timer = m_scheduler.scheduleTimer
		(m_name, m_db, m_schedule, m_start, m_stop);
    }

    public void fireScheduledListener()
    {
	// Debug level 1 or higher prints to standard output.
	if (agentDebug(1))
	{
	    System.out.println("Firing scheduled listener "+m_name);
	}

	ObjectHolderEntry info = m_scheduler.getListenerInfo(m_name, m_db);
	if (null == info)
	{
	    // A lost listener is only logged; the caller does not schedule another alarm.
	    m_server.errlog("Lost listener info: "+m_db+" "+m_name);
	    return;
	}
	AgiScheduledListener l =
	    (AgiScheduledListener) info.getObject();

	// Each firing gets its own EJB session, which is removed in finally.
	EJBSession s = (EJBSession) m_server.getEJBSession();
	AgoScheduledEvent e = new AgoScheduledEvent(m_scheduler, m_db, s);

	//Set the context classloader appropriate
	Thread thr = Thread.currentThread();
	ClassLoader oldContextClassLoader = thr.getContextClassLoader();
	try
	{
	    //Cache meta data for event
	    e.initAgDatas(m_name);

	    ClassLoader newContextClassLoader = info.getClassLoader();
	    thr.setContextClassLoader(newContextClassLoader);
	    // Let the listener initialize the datastores itself if it can,
	    // otherwise set them to read or read/write
	    // based on accesses.
	    if (l instanceof AgiInitDatas)
		    ((AgiInitDatas)l).ag_initDataStores(e);
	    else
		    e.ag_initDataStoresAutomatically();

	    l.scheduleReached(e);
	}
	catch (Exception x)
	{
	    // The exception is logged, not rethrown, so the schedule keeps running.
	    m_server.errlog("Exception calling scheduled listener: "+x);
	}
	finally
	{
	    // The caller's loader is restored first, then cursors are closed, then the session is
	    // removed.
	    thr.setContextClassLoader(oldContextClassLoader);
	    // Must call closeAllAgaDatas() to force all the open cursors to close
	    e.closeAllAgaDatas();
	    s.removeEJBSession();
	}
    }

    public boolean agentDebug(int level)
    {
	return m_server.getAgentDebug() >= level;
    }
}
