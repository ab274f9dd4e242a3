package com.syrorio.srv.api;

/**
 * The server as the search indexer sees it.
 */
public interface AgiSilverServer
{
    public String getName();
}
