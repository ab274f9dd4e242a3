package com.syrorio.rt.util;

/**
 * Many readers or one writer; a thread may take the lock again while it holds it (the writer may
 * also read), and unlocks as often as it locked.
 */
public class ReentrantReadWriteLock
{
    private final java.util.concurrent.locks.ReentrantReadWriteLock m_lock =
        new java.util.concurrent.locks.ReentrantReadWriteLock();

    public void lockForRead()
    {
        m_lock.readLock().lock();
    }

    public void unlockRead()
    {
        m_lock.readLock().unlock();
    }

    public void lockForWrite()
    {
        m_lock.writeLock().lock();
    }

    public void unlockWrite()
    {
        m_lock.writeLock().unlock();
    }
}
