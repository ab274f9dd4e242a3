package com.syrorio.rts.adminapi;

/** A Connector connection pool of the server. */
public interface AgiAdmConnectorConnectionPool extends AgiAdmConnectionPool
{
}
