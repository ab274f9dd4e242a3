package com.syrorio.rts.adminapi;

/** The statistics of a server, as the administration API hands them out. */
public interface AgiAdmStatistics
{
}
