/*
 * Stand-in for the ORB's quality of protection levels (the ORB is not rebuilt here): a level
 * names the cipher suites it allows; NO_PROTECTION allows none.
 */
package com.syrorio.jbroker.api.security;

public class QualityOfProtection
{
    public static final QualityOfProtection NO_PROTECTION = new QualityOfProtection(new CipherSuite[0]);

    private final CipherSuite[] m_suites;

    public QualityOfProtection(CipherSuite[] suites)
    {
        m_suites = suites;
    }

    public CipherSuite[] getCipherSuites()
    {
        return m_suites.clone();
    }
}
