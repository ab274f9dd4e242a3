package com.phaos.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

/**
 * STAND-IN for the SSL toolkit's RSA public key (com.phaos.crypto.RSAPublicKey), read from its
 * X.509 SubjectPublicKeyInfo encoding.
 */
public class RSAPublicKey extends PublicKey
{
    public RSAPublicKey(byte[] encoded) throws IOException
    {
        super(decode(encoded));
    }

    private static java.security.PublicKey decode(byte[] encoded) throws IOException
    {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException x) {
            throw new IOException("Not an RSA public key: " + x.getMessage());
        }
    }
}
