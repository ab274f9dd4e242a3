package com.phaos.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

/**
 * STAND-IN for the SSL toolkit's DSA key pair generator (com.phaos.crypto.DSAKeyPairGenerator),
 * on the JDK's DSA generator.
 */
public class DSAKeyPairGenerator
{
    private final KeyPairGenerator m_generator;

    public DSAKeyPairGenerator() throws GeneralSecurityException
    {
        m_generator = KeyPairGenerator.getInstance("DSA");
    }

    /** keySize: 512 to 1024 bits, in steps of 64, or 2048. */
    public void initialize(int keySize, DSARandomBitsSource random)
    {
        m_generator.initialize(keySize, random);
    }

    public KeyPair generateKeyPair()
    {
        java.security.KeyPair pair = m_generator.generateKeyPair();
        return new KeyPair(new PublicKey(pair.getPublic()), new PrivateKey(pair.getPrivate()));
    }
}
