/*
 * Stand-in for the ORB's platform queries (the ORB is not rebuilt here): the protocol an ORB
 * speaks and the file its client stubs ship in.
 */
package com.syrorio.orb.api;

public interface AgiOrbQuery
{
    public String getProtocolName();

    public String getStubClassFileName();
}
