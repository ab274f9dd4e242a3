package com.phaos.crypto;

import java.io.ByteArrayInputStream;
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
    /** A key to be read by input. */
    public RSAPublicKey()
    {
        super(null);
    }

    public RSAPublicKey(byte[] encoded) throws IOException
    {
        super(decode(encoded));
    }

    /** Reads the key from its encoding. */
    public void input(ByteArrayInputStream in) throws IOException
    {
        m_key = decode(in.readAllBytes());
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
