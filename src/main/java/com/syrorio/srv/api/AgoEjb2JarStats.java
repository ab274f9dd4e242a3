package com.syrorio.srv.api;

/**
 * The statistics of an EJB 2 jar: the same as those of AgoEjb2ContainerStats.
 */
public class AgoEjb2JarStats extends AgoEjb2ContainerStats
{
}
