package com.syrorio.srv.api;

/**
 * Runs the servlets of a web application.
 */
public interface AgiExecutor
{
}
