/*
 * Stand-in for the ORB's singleton (the ORB is not rebuilt here), with the members this
 * project's code calls: the one SecurityCurrent of the process, the ORB (a stand-in that exports
 * nothing), cipher suites by id and the custom policy controller.
 */
package com.syrorio.orb.util;

import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.api.security.CipherSuite;

import org.omg.CORBA.ORB;

public class AgoOrbSingleton
{
    private static final AgoOrbSingleton g_singleton = new AgoOrbSingleton();

    private final SecurityCurrent m_securityCurrent = new SecurityCurrent();
    private final ORB m_orb = new AgoOrbStandIn();
    private final AgoCustomPolicyController m_policyController = new AgoCustomPolicyController();

    public static AgoOrbSingleton getOrbSingleton()
    {
        return g_singleton;
    }

    public SecurityCurrent getSecurityCurrent()
    {
        return m_securityCurrent;
    }

    public ORB getOrb()
    {
        return m_orb;
    }

    public CipherSuite[] buildCipherSuites(int[] ids)
    {
        CipherSuite[] suites = new CipherSuite[ids.length];
        for (int i = 0; i < ids.length; i++)
            suites[i] = new CipherSuite(ids[i]);
        return suites;
    }

    public AgoCustomPolicyController getCustomPolicyController()
    {
        return m_policyController;
    }
}
