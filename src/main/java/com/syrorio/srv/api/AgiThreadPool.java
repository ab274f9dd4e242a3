package com.syrorio.srv.api;

/**
 * Runs background work of the servlets on pooled threads.
 */
public interface AgiThreadPool
{
    public void allocateThread(Runnable work);
}
