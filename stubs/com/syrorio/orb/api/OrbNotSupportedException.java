/*
 * Stand-in for the ORB's "no such ORB platform" error (the ORB is not rebuilt here).
 */
package com.syrorio.orb.api;

public class OrbNotSupportedException extends Exception
{
    public OrbNotSupportedException(String orbKey)
    {
        super(orbKey);
    }
}
