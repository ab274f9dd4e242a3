package com.syrorio.rts.adminapi;

/** A JDBC connection pool of the server. */
public interface AgiAdmJDBCConnectionPool extends AgiAdmConnectionPool
{
}
