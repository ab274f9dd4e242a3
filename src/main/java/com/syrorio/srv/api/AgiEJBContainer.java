package com.syrorio.srv.api;

/**
 * The EJB container of a database.
 */
public interface AgiEJBContainer
{
}
