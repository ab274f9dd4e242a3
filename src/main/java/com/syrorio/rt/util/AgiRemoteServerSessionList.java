package com.syrorio.rt.util;

/**
 * The sessions that a client's session holds on the other servers it was passed to.
 */
public interface AgiRemoteServerSessionList
{
}
