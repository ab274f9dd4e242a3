package com.phaos.crypto;

/**
 * STAND-IN for the SSL toolkit's RSA private key (com.phaos.crypto.RSAPrivateKey): an RSA key of
 * the JDK.
 */
public class RSAPrivateKey extends PrivateKey
{
    public RSAPrivateKey(java.security.PrivateKey key)
    {
        super(key);
    }
}
