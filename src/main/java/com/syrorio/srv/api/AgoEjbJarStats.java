package com.syrorio.srv.api;

/**
 * The statistics of an EJB jar: the same as those of AgoEjbContainerStats.
 */
public class AgoEjbJarStats extends AgoEjbContainerStats
{
}
