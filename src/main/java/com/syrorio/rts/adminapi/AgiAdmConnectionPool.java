package com.syrorio.rts.adminapi;

/** A connection pool of the server, as the administration API lists it. */
public interface AgiAdmConnectionPool extends AgiAdmElement
{
}
