package com.syrorio.srv.http;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Iterator;

/**
 * Measures how often the garbage collector runs: collections per minute since the previous
 * call, or -1 on the first call.
 */
class AgoGCRateMonitor
{
    private long m_lastCount = -1;
    private long m_lastTime = 0;

    synchronized double getGCRate()
    {
        long count = 0;
        for (Iterator it = ManagementFactory.getGarbageCollectorMXBeans().iterator(); it.hasNext();)
            count += Math.max(0, ((GarbageCollectorMXBean) it.next()).getCollectionCount());
        long now = System.currentTimeMillis();
        double rate = -1;
        if (m_lastCount >= 0 && now > m_lastTime)
            rate = (count - m_lastCount) * 60000.0 / (now - m_lastTime);
        m_lastCount = count;
        m_lastTime = now;
        return rate;
    }
}
