package com.phaos.cert;

import com.phaos.crypto.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * STAND-IN for the SSL toolkit's certificate signing request (com.phaos.cert.CertificateRequest,
 * PKCS #10): read from its DER form for its subject, or made for a name and key pair and signed
 * (SHA-256) by BouncyCastle.
 */
public class CertificateRequest
{
    private final X500Name m_subject;
    private final byte[] m_der;

    public CertificateRequest(byte[] der) throws IOException
    {
        // CertificationRequest ::= SEQUENCE { info SEQUENCE { version INTEGER, subject Name, ... } ... }
        int[] p = { 0 };
        enter(der, p, 0x30);
        enter(der, p, 0x30);
        skip(der, p, 0x02);
        int start = p[0];
        skip(der, p, 0x30);
        byte[] name = new byte[p[0] - start];
        System.arraycopy(der, start, name, 0, name.length);
        try {
            m_subject = new X500Name(new X500Principal(name));
        } catch (IllegalArgumentException x) {
            throw new IOException("Bad subject in certificate request: " + x.getMessage());
        }
        m_der = der;
    }

    /** A request for subject's certificate of the key pair's public key, signed with its private key. */
    public CertificateRequest(X500Name subject, KeyPair keys) throws IOException
    {
        m_subject = subject;
        try {
            m_der = new JcaPKCS10CertificationRequestBuilder(subject.toPrincipal(), keys.getPublic().getKey())
                .build(new JcaContentSignerBuilder("SHA256with" + keys.getPrivate().getAlgorithm()).build(keys.getPrivate().getKey()))
                .getEncoded();
        } catch (OperatorCreationException x) {
            throw new IOException("Cannot sign the certificate request: " + x.getMessage());
        }
    }

    public X500Name getSubject()
    {
        return m_subject;
    }

    /** Writes the DER form. */
    public void output(ByteArrayOutputStream out) throws IOException
    {
        out.write(m_der);
    }

    /** Reads the tag and length at p; returns the content length and leaves p at the content. */
    private static int header(byte[] b, int[] p, int tag) throws IOException
    {
        if (p[0] + 2 > b.length || (b[p[0]] & 0xff) != tag)
            throw new IOException("Not a certificate request");
        int len = b[p[0] + 1] & 0xff;
        p[0] += 2;
        if (len > 0x80) {
            int n = len - 0x80;
            len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | (b[p[0]++] & 0xff);
        }
        if (p[0] + len > b.length)
            throw new IOException("Truncated certificate request");
        return len;
    }

    private static void enter(byte[] b, int[] p, int tag) throws IOException
    {
        header(b, p, tag);
    }

    private static void skip(byte[] b, int[] p, int tag) throws IOException
    {
        int len = header(b, p, tag);
        p[0] += len;
    }
}
