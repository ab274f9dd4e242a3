package com.syrorio.srv.api;

/**
 * The cluster the server runs in.
 */
public interface AgiCluster
{
}
