package com.phaos.crypto;

/**
 * STAND-IN for the SSL toolkit's private key (com.phaos.crypto.PrivateKey): a key of the JDK.
 */
public class PrivateKey
{
    private final java.security.PrivateKey m_key;

    public PrivateKey(java.security.PrivateKey key)
    {
        m_key = key;
    }

    public String getAlgorithm()
    {
        return m_key.getAlgorithm();
    }

    /** The key of the JDK. */
    public java.security.PrivateKey getKey()
    {
        return m_key;
    }

    /** The unencrypted PKCS #8 encoding. */
    public byte[] getEncoded()
    {
        return m_key.getEncoded();
    }
}
