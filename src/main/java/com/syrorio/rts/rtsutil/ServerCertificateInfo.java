package com.syrorio.rts.rtsutil;

import com.phaos.cert.X509;
import com.phaos.crypto.PrivateKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A server certificate with its private key, as the server stores it: the certificate (DER), the
 * private key as a PKCS #8 EncryptedPrivateKeyInfo (DER) locked by a password, and, until it is
 * stored, that password. getBytes writes them in one block:
 * <pre>  "SCI" 1 | int length, certificate | int length, key | boolean, password (UTF)</pre>
 */
public class ServerCertificateInfo
{
    private static final String s_MAGIC = "SCI";
    private static final int s_VERSION = 1;

    private final byte[] m_cert;
    private final byte[] m_key;
    private final X509Certificate m_jdkCert;
    private String m_password;

    /**
     * A certificate (DER) and its encrypted private key, as given to the server.
     */
    public ServerCertificateInfo(byte[] cert, byte[] key, String password) throws IOException
    {
        m_cert = cert;
        m_key = key;
        m_password = password;
        m_jdkCert = parse(cert);
    }

    /**
     * The block getBytes wrote.
     */
    public ServerCertificateInfo(InputStream in) throws IOException
    {
        DataInputStream din = new DataInputStream(in);
        if (!s_MAGIC.equals(din.readUTF()) || s_VERSION != din.readInt())
            throw new IOException("Not a server certificate");
        m_cert = new byte[din.readInt()];
        din.readFully(m_cert);
        m_key = new byte[din.readInt()];
        din.readFully(m_key);
        m_password = din.readBoolean() ? din.readUTF() : null;
        m_jdkCert = parse(m_cert);
    }

    public ServerCertificateInfo(byte[] block) throws IOException
    {
        this(new ByteArrayInputStream(block));
    }

    /**
     * The stored block (without password) and the password kept apart.
     */
    public ServerCertificateInfo(InputStream in, String password) throws IOException
    {
        this(in);
        m_password = password;
    }

    /**
     * The certificate of a stored block; no password is needed.
     */
    public static X509 getX509withoutPwd(ByteArrayInputStream in) throws IOException
    {
        return new ServerCertificateInfo(in).getCertificate();
    }

    public byte[] getBytes() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeUTF(s_MAGIC);
        dout.writeInt(s_VERSION);
        dout.writeInt(m_cert.length);
        dout.write(m_cert);
        dout.writeInt(m_key.length);
        dout.write(m_key);
        dout.writeBoolean(null != m_password);
        if (null != m_password)
            dout.writeUTF(m_password);
        dout.flush();
        return out.toByteArray();
    }

    public String getPassword()
    {
        return m_password;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    public X509 getCertificate() throws IOException
    {
        return new X509(m_cert);
    }

    private static X509Certificate parse(byte[] cert) throws IOException
    {
        try {
            return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
        } catch (CertificateException x) {
            throw new IOException("Not an X.509 certificate: " + x.getMessage());
        }
    }

    /**
     * 1 for an RSA key, 2 for a DSA key, 0 for any other.
     */
    public int getCertType()
    {
        String alg = m_jdkCert.getPublicKey().getAlgorithm();
        return "RSA".equals(alg) ? 1 : "DSA".equals(alg) ? 2 : 0;
    }

    /**
     * The size of the key in bits.
     */
    public int getKeyBitLength()
    {
        java.security.PublicKey key = m_jdkCert.getPublicKey();
        if (key instanceof RSAKey)
            return ((RSAKey)key).getModulus().bitLength();
        if (key instanceof DSAKey) {
            DSAParams p = ((DSAKey)key).getParams();
            return (null == p) ? 0 : p.getP().bitLength();
        }
        return 0;
    }

    /**
     * The host the certificate names (the common name of its subject).
     */
    public String getCertHostname() throws IOException
    {
        return getCertificate().getHolder().getName();
    }

    /**
     * The private key, unlocked by the password when it is encrypted (a DSA key is kept plain).
     */
    public PrivateKey getPrivateKey() throws IOException
    {
        try {
            KeySpec spec;
            EncryptedPrivateKeyInfo info = null;
            try {
                info = new EncryptedPrivateKeyInfo(m_key);
            } catch (IOException x) {
                // not encrypted
            }
            if (null == m_password || null == info) {
                spec = new PKCS8EncodedKeySpec(m_key);
            } else {
                // a PBES2 key names its scheme in its parameters (PBEWithHmacSHA256AndAES_128 ...)
                String alg = info.getAlgName();
                if ("PBES2".equalsIgnoreCase(alg) || "1.2.840.113549.1.5.13".equals(alg))
                    alg = info.getAlgParameters().toString();
                SecretKeyFactory f = SecretKeyFactory.getInstance(alg);
                Cipher c = Cipher.getInstance(alg);
                c.init(Cipher.DECRYPT_MODE, f.generateSecret(new PBEKeySpec(m_password.toCharArray())), info.getAlgParameters());
                try {
                    spec = info.getKeySpec(c);
                } catch (InvalidKeySpecException x) {
                    // a wrong password: the SSL toolkit's message for it, by which AgCERT knows it
                    throw new IOException("crysec.CipherException: Invalid padding length", x);
                }
            }
            return new PrivateKey(KeyFactory.getInstance(m_jdkCert.getPublicKey().getAlgorithm()).generatePrivate(spec));
        } catch (GeneralSecurityException x) {
            throw new IOException("Cannot read the private key: " + x.getMessage());
        }
    }

    /**
     * True when the private key belongs to the certificate: a signature made with it verifies
     * with the certificate's public key. A key that does not decrypt (a wrong password) throws.
     */
    public boolean verifyKeys() throws IOException
    {
        try {
            java.security.PublicKey pub = m_jdkCert.getPublicKey();
            String alg = "RSA".equals(pub.getAlgorithm()) ? "SHA256withRSA" : "SHA256withDSA";
            byte[] probe = m_cert;
            Signature s = Signature.getInstance(alg);
            s.initSign(getPrivateKey().getKey());
            s.update(probe);
            byte[] sig = s.sign();
            s.initVerify(pub);
            s.update(probe);
            return s.verify(sig);
        } catch (IOException x) {
            if (x.getCause() instanceof InvalidKeySpecException)
                throw x; // the key did not decrypt
            return false;
        } catch (Exception x) {
            return false;
        }
    }

    /**
     * True when the certificate is valid now.
     */
    public boolean verifyCertificate()
    {
        try {
            m_jdkCert.checkValidity();
            return true;
        } catch (Exception x) {
            return false;
        }
    }
}
