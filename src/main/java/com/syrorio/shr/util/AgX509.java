package com.syrorio.shr.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An X.509 certificate, read from its DER or PEM (base64) form, with what the server shows and
 * checks of it. Dates are written as Date.toString() writes them.
 */
public class AgX509
{
    private static final String EMAIL_OID = "1.2.840.113549.1.9.1";

    private final X509Certificate m_cert;

    /** @throws IOException when in holds no certificate */
    public AgX509(InputStream in) throws IOException
    {
        try {
            m_cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        catch (CertificateException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The certificate of the SSL toolkit's form, which always holds a certificate. */
    public AgX509(com.phaos.cert.X509 cert)
    {
        try {
            m_cert = (X509Certificate)CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(cert.getEncoded()));
        }
        catch (CertificateException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String getSubjectString()
    {
        return m_cert.getSubjectX500Principal().getName();
    }

    public AgX500Name getHolder()
    {
        return new AgX500Name(m_cert.getSubjectX500Principal());
    }

    public AgX500Name getIssuer()
    {
        return new AgX500Name(m_cert.getIssuerX500Principal());
    }

    /** The e-mail address in the subject's name, or null. */
    public String getSubjectEmail()
    {
        try {
            String dn = m_cert.getSubjectX500Principal().getName("RFC2253", java.util.Collections.singletonMap(EMAIL_OID, "EMAILADDRESS"));
            for (Rdn rdn : new LdapName(dn).getRdns())
                if (rdn.getType().equalsIgnoreCase("EMAILADDRESS"))
                    return rdn.getValue().toString();
        }
        catch (InvalidNameException e) {
            // No address can be read from the name.
        }
        return null;
    }

    /** The serial number in hex. */
    public String getSerialNumber()
    {
        return m_cert.getSerialNumber().toString(16);
    }

    public String getStartDate()
    {
        return m_cert.getNotBefore().toString();
    }

    public String getExpDate()
    {
        return m_cert.getNotAfter().toString();
    }

    /** The MD5 digest of the certificate's DER form, or null when it can't be made. */
    public byte[] getFingerprint()
    {
        try {
            return MessageDigest.getInstance("MD5").digest(m_cert.getEncoded());
        }
        catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Two upper-case hex digits a byte. */
    public static String toHexString(byte[] b)
    {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xf, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0xf, 16)));
        }
        return sb.toString();
    }

    /** True when the certificate is valid now. */
    public boolean verify()
    {
        try {
            m_cert.checkValidity();
            return true;
        }
        catch (CertificateException e) {
            return false;
        }
    }

    /** True when ca's key signed this certificate. */
    public boolean isSignedBy(AgX509 ca)
    {
        try {
            m_cert.verify(ca.m_cert.getPublicKey());
            return true;
        }
        catch (GeneralSecurityException e) {
            return false;
        }
    }

    public boolean isSelfSigned()
    {
        return m_cert.getSubjectX500Principal().equals(m_cert.getIssuerX500Principal()) && isSignedBy(this);
    }

    /** Writes the DER form. */
    public void output(ByteArrayOutputStream out) throws IOException
    {
        try {
            out.write(m_cert.getEncoded());
        }
        catch (CertificateException e) {
            throw new IOException(e.getMessage());
        }
    }
}
