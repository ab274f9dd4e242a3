package com.syrorio.srv.api;

/**
 * The statistics of the connection pool of a database: the same as those of AgoConnectionPoolStats.
 */
public class AgoWebbaseStats extends AgoConnectionPoolStats
{
}
