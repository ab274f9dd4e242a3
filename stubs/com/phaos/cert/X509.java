package com.phaos.cert;

import com.phaos.crypto.PublicKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * STAND-IN for the SSL toolkit's X.509 certificate (com.phaos.cert.X509), with the members the
 * system database's certificate helpers use. It holds a certificate of the JDK's X.509 support,
 * read from its DER or PEM form.
 */
public class X509
{
    private final X509Certificate m_cert;

    public X509(InputStream in) throws IOException
    {
        try {
            m_cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (GeneralSecurityException x) {
            throw new IOException("Not an X.509 certificate: " + x.getMessage());
        }
    }

    public X509(byte[] der) throws IOException
    {
        this(new ByteArrayInputStream(der));
    }

    public byte[] getEncoded()
    {
        try {
            return m_cert.getEncoded();
        } catch (GeneralSecurityException x) {
            throw new IllegalStateException(x.getMessage());
        }
    }

    public PublicKey getPublicKey()
    {
        return new PublicKey(m_cert.getPublicKey());
    }

    /** The subject. */
    public X500Name getHolder()
    {
        return new X500Name(m_cert.getSubjectX500Principal());
    }

    public X500Name getIssuer()
    {
        return new X500Name(m_cert.getIssuerX500Principal());
    }

    /** The MD5 digest of the DER form. */
    public byte[] getFingerprint()
    {
        try {
            return MessageDigest.getInstance("MD5").digest(getEncoded());
        } catch (GeneralSecurityException x) {
            throw new IllegalStateException(x.getMessage());
        }
    }
}
