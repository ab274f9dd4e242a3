package com.syrorio.srv.api;

import com.syrorio.rt.util.AgoApiException;

/**
 * Hands out the class loaders of one kind of class source.
 */
public interface AgiClassLoaderMgr
{
    public ClassLoader getLoader(String urlkey, boolean create) throws AgoApiException;
}
