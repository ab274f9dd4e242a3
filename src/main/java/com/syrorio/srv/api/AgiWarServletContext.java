package com.syrorio.srv.api;

/**
 * The servlet context of a deployed web application.
 */
public interface AgiWarServletContext
{
}
