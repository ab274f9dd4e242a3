package com.syrorio.srv.api;

/**
 * The EJB 2 container of a database.
 */
public interface AgiEJB2Container
{
}
