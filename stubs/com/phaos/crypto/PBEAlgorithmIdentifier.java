package com.phaos.crypto;

/**
 * STAND-IN for the SSL toolkit's password-based encryption algorithms
 * (com.phaos.crypto.PBEAlgorithmIdentifier): the name of each in the JDK.
 */
public class PBEAlgorithmIdentifier
{
    /** PKCS #12: triple DES in CBC mode, the key derived with SHA-1. */
    public static final PBEAlgorithmIdentifier pbeWithSHAAnd3_KeyTripleDES_CBC = new PBEAlgorithmIdentifier("PBEWithSHA1AndDESede");

    private final String m_name;

    private PBEAlgorithmIdentifier(String name)
    {
        m_name = name;
    }

    /** The name of the algorithm in the JDK. */
    public String getName()
    {
        return m_name;
    }
}
