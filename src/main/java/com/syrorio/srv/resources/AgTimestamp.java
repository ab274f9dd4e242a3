/*
 * Captures the session id (or "No Session"), the thread name, the current time in milliseconds and
 * the GC count when constructed. It renders them as a text line or as a metadata node.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AmbryGCCount;
import com.syrorio.srv.api.AgiSession;

import java.util.Date;

class AgTimestamp {
	String m_sessionID;
	String m_threadName;
	long m_time;
	String m_id;
	int m_gcCount;

	AgTimestamp(AgiSession session, String id) {
		if (session != null)
			m_sessionID = session.getId();
		else
			m_sessionID = "No Session";
		m_id = id;
		m_threadName = Thread.currentThread().getName();
		m_time = System.currentTimeMillis();
		// A snapshot taken at construction; later collections are not reflected.
		m_gcCount = AmbryGCCount.getGcCount();
	}

	public String toString()
	{
		Date date = new Date(m_time);
		return m_sessionID + " " + m_threadName + " " + 
			m_id + " " + date.toString() + " " + m_gcCount + " GCs";
	}

	public String getSessionName()
	{
		return m_sessionID;
	}

	AgMetaData toMetaData()
	{
		AgMetaData node = new AgMetaData();
		node.setProperty("Name",  "AgTimestamp");
		node.setProperty("Session", m_sessionID);
		node.setProperty("Thread", m_threadName);
		// Time and GCCount are stored as Double values rather than integers.
		node.setProperty("Time", new Double(m_time));
		node.setProperty("Identifier", m_id);
		node.setProperty("GCCount", new Double(m_gcCount));
		return node;
	}
}
