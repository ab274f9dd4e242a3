package com.phaos.cert;

import com.phaos.crypto.PrivateKey;
import com.phaos.crypto.PublicKey;
import com.phaos.crypto.SignatureException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * STAND-IN for the SSL toolkit's X.509 certificate (com.phaos.cert.X509), with the members the
 * system database's certificate helpers use. It holds a certificate of the JDK's X.509 support,
 * read from its DER or PEM form, or made and signed by BouncyCastle.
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

    /**
     * A new certificate for holder's key, signed with issuer's key (SHA-256 with its algorithm),
     * valid from now for the given days.
     */
    public X509(X500Name holder, PublicKey holderKey, X500Name issuer, PrivateKey issuerKey, BigInteger serial, int days)
        throws SignatureException
    {
        long now = System.currentTimeMillis();
        try {
            m_cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                issuer.toPrincipal(), serial, new Date(now), new Date(now + days * 86400000L), holder.toPrincipal(),
                holderKey.getKey()).build(new JcaContentSignerBuilder("SHA256with" + issuerKey.getAlgorithm()).build(issuerKey.getKey())));
        } catch (OperatorCreationException | GeneralSecurityException x) {
            throw new SignatureException("Cannot sign the certificate: " + x.getMessage());
        }
    }

    /** The certificate of the JDK. */
    public X509Certificate getCertificate()
    {
        return m_cert;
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

    /** The subject. */
    public X500Name getSubject()
    {
        return getHolder();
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
