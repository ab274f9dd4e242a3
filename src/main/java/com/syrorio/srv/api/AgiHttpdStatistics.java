package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatistics;

import java.net.URL;

/**
 * The request statistics of the HTTP server: hits, bytes sent, the fastest and slowest
 * requests, and its client threads. The server records each request with addRequest.
 */
public class AgiHttpdStatistics implements AgiStatistics, Cloneable
{
    private long[] m_values = new long[AgoHttpdStats.getDescriptor().getStatisticsCount()];
    private boolean m_alive = true;

    private final long m_startTime;
    private long m_hitCount = 0;
    private long m_emittedBytes = 0;
    private long m_totalRequestTime = 0;
    private long m_maxRequestTime = -1;
    private long m_minRequestTime = -1;
    private URL m_maxRequestURL = null;
    private URL m_minRequestURL = null;
    private int m_totalThreads = 0;
    private int m_idleThreads = 0;
    private int m_busyThreads = 0;

    public AgiHttpdStatistics(long startTime)
    {
        m_startTime = startTime;
    }

    /**
     * Records one served request: its URL, how long it took (ms) and the body bytes sent.
     */
    public synchronized void addRequest(URL url, long time, long bytes)
    {
        m_hitCount++;
        m_emittedBytes += bytes;
        m_values[AgoHttpdStats.HITS]++;
        m_values[AgoHttpdStats.BYTES] += bytes;
        m_totalRequestTime += time;
        if (time > m_maxRequestTime)
        {
            m_maxRequestTime = time;
            m_maxRequestURL = url;
        }
        if (m_minRequestTime < 0 || time < m_minRequestTime)
        {
            m_minRequestTime = time;
            m_minRequestURL = url;
        }
    }

    /**
     * Counts an error reply.
     */
    public synchronized void addError()
    {
        m_values[AgoHttpdStats.ERRORS]++;
    }

    // ---- AgiStatistics, by the AgoHttpdStats indexes -----------------------------------

    public synchronized long getValue(int index)
    {
        return m_values[index];
    }

    public synchronized long[] getArrayofValues()
    {
        return m_values.clone();
    }

    public synchronized void inc(int index)
    {
        m_values[index]++;
    }

    public synchronized void dec(int index)
    {
        m_values[index]--;
    }

    public synchronized void set(int index, long value)
    {
        m_values[index] = value;
    }

    public synchronized Object clone()
    {
        try
        {
            AgiHttpdStatistics copy = (AgiHttpdStatistics) super.clone();
            copy.m_values = m_values.clone();
            return copy;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new InternalError(ex.toString());
        }
    }

    public boolean isOwnerObjectAlive()
    {
        return m_alive;
    }

    public void markOwnerObjectUnavailable()
    {
        m_alive = false;
    }

    public synchronized void setThreadCounts(int total, int idle, int busy)
    {
        m_totalThreads = total;
        m_idleThreads = idle;
        m_busyThreads = busy;
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public synchronized long getHitCount()
    {
        return m_hitCount;
    }

    public synchronized long getEmittedBytes()
    {
        return m_emittedBytes;
    }

    public synchronized long getMeanRequestTime()
    {
        return (m_hitCount == 0) ? 0 : m_totalRequestTime / m_hitCount;
    }

    public synchronized long getMaxRequestTime()
    {
        return m_maxRequestTime;
    }

    public synchronized long getMinRequestTime()
    {
        return m_minRequestTime;
    }

    public synchronized URL getMaxRequestURL()
    {
        return m_maxRequestURL;
    }

    public synchronized URL getMinRequestURL()
    {
        return m_minRequestURL;
    }

    public synchronized int getTotalThreadCount()
    {
        return m_totalThreads;
    }

    public synchronized int getIdleThreadCount()
    {
        return m_idleThreads;
    }

    /**
     * Threads that could still be started for new clients; the server starts them on demand.
     */
    public synchronized int getFreeThreadCount()
    {
        return m_idleThreads;
    }

    /**
     * The load by the share of the client threads that are busy: 1 (LIGHT, under a quarter) to
     * 4 (HIGH, three quarters or more).
     */
    public synchronized int getServerLoad()
    {
        return (m_totalThreads == 0) ? 1 : Math.min(4, 1 + (4 * m_busyThreads) / m_totalThreads);
    }
}
