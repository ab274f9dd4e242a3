/*
 * Stand-in for the ORB's platform registry interface (the ORB is not rebuilt here).
 */
package com.syrorio.orb.api;

public interface AgiORBPlatformMgr
{
    /** The platform of the given ORB key; throws when no such ORB is supported. */
    public AgiOrbPlatform getPlatform(String orbKey) throws OrbNotSupportedException;
}
