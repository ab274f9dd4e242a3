package com.syrorio.shr.page;

/**
 * Keeps the page instances (AgpPage) of one session. The server's implementation creates the
 * pages of its dynamic page resources.
 */
public interface AgiPageManager
{
}
