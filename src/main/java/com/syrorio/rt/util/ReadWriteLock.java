package com.syrorio.rt.util;

/**
 * Many readers or one writer. A writer waiting keeps new readers out. The lock is not tied to a
 * thread and is not reentrant: a thread that holds it must not take it again.
 */
public class ReadWriteLock
{
    private int m_readers;
    private boolean m_writer;
    private int m_waitingWriters;

    public synchronized void lockForRead()
    {
        while (m_writer || m_waitingWriters > 0)
            waitUninterruptibly();
        m_readers++;
    }

    public synchronized void unlockRead()
    {
        if (m_readers <= 0)
            throw new IllegalStateException("not locked for read");
        if (--m_readers == 0)
            notifyAll();
    }

    public synchronized void lockForWrite()
    {
        m_waitingWriters++;
        try {
            while (m_writer || m_readers > 0)
                waitUninterruptibly();
        }
        finally {
            m_waitingWriters--;
        }
        m_writer = true;
    }

    public synchronized void unlockWrite()
    {
        if (!m_writer)
            throw new IllegalStateException("not locked for write");
        m_writer = false;
        notifyAll();
    }

    private void waitUninterruptibly()
    {
        try {
            wait();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
