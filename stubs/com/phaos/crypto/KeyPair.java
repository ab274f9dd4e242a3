package com.phaos.crypto;

/**
 * STAND-IN for the SSL toolkit's key pair (com.phaos.crypto.KeyPair).
 */
public class KeyPair
{
    private final PublicKey m_public;
    private final PrivateKey m_private;

    public KeyPair(PublicKey publicKey, PrivateKey privateKey)
    {
        m_public = publicKey;
        m_private = privateKey;
    }

    public PublicKey getPublic()
    {
        return m_public;
    }

    public PrivateKey getPrivate()
    {
        return m_private;
    }
}
