/*
 * Stand-in for the ORB's singleton (the ORB is not rebuilt here), with the members this
 * project's security code calls: the one SecurityCurrent of the process.
 */
package com.syrorio.orb.util;

import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;

public class AgoOrbSingleton
{
    private static final AgoOrbSingleton g_singleton = new AgoOrbSingleton();

    private final SecurityCurrent m_securityCurrent = new SecurityCurrent();

    public static AgoOrbSingleton getOrbSingleton()
    {
        return g_singleton;
    }

    public SecurityCurrent getSecurityCurrent()
    {
        return m_securityCurrent;
    }
}
