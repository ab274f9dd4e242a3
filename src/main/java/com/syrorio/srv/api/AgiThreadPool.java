package com.syrorio.srv.api;

import com.syrorio.srv.busobj.ResourceLockException;

/**
 * Runs background work of the servlets on pooled threads.
 */
public interface AgiThreadPool
{
    /** True when a thread took the work. */
    public boolean allocateThread(Runnable work) throws ResourceLockException;
}
