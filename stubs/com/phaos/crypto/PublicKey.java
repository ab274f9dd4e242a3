package com.phaos.crypto;

/**
 * STAND-IN for the SSL toolkit's public key (com.phaos.crypto.PublicKey): a key of the JDK.
 */
public class PublicKey
{
    protected java.security.PublicKey m_key;

    public PublicKey(java.security.PublicKey key)
    {
        m_key = key;
    }

    /** "RSA" or "DSA". */
    public String getAlgorithm()
    {
        return m_key.getAlgorithm();
    }

    /** The key of the JDK. */
    public java.security.PublicKey getKey()
    {
        return m_key;
    }
}
