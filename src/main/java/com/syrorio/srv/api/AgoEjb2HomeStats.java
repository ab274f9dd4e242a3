package com.syrorio.srv.api;

/**
 * The statistics of an EJB 2 home: the same as those of AgoEjbHomeStats.
 */
public class AgoEjb2HomeStats extends AgoEjbHomeStats
{
}
