/*
 * Stand-in for the ORB's description of one ORB platform (the ORB is not rebuilt here).
 */
package com.syrorio.orb.api;

public interface AgiOrbPlatform
{
    public AgiOrbQuery getOrbQuery();
}
