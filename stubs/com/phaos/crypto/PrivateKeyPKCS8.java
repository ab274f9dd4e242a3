package com.phaos.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * STAND-IN for the SSL toolkit's password-protected private key (com.phaos.crypto.PrivateKeyPKCS8):
 * a PKCS #8 EncryptedPrivateKeyInfo (PBES2, AES-256), on BouncyCastle. A key read by input is
 * written out again only after setAllowExport(true).
 */
public class PrivateKeyPKCS8
{
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private PrivateKey m_key;
    private String m_password;
    private boolean m_allowExport;

    /** A key to be read by input. */
    public PrivateKeyPKCS8()
    {
    }

    /** key, to be protected by password. */
    public PrivateKeyPKCS8(PrivateKey key, String password)
    {
        m_key = key;
        m_password = password;
        m_allowExport = true;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    public void setAllowExport(boolean allow)
    {
        m_allowExport = allow;
    }

    public PrivateKey getPrivateKey()
    {
        return m_key;
    }

    /** Reads the encrypted key and unlocks it with the password. */
    public void input(ByteArrayInputStream in) throws IOException
    {
        try {
            PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(in.readAllBytes());
            m_key = new PrivateKey(new JcaPEMKeyConverter().getPrivateKey(info.decryptPrivateKeyInfo(
                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(m_password.toCharArray()))));
        } catch (PKCSException | OperatorCreationException | RuntimeException x) {
            throw new IOException("Cannot read the private key: " + x.getMessage());
        }
        m_allowExport = false;
    }

    /** Writes the key encrypted under the password. */
    public void output(ByteArrayOutputStream out) throws IOException
    {
        if (!m_allowExport)
            throw new IOException("The private key may not be exported");
        try {
            out.write(new JcaPKCS8Generator(m_key.getKey(), new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC)
                .setProvider(BC).setPassword(m_password.toCharArray()).build()).generate().getContent());
        } catch (OperatorCreationException x) {
            throw new IOException("Cannot protect the private key: " + x.getMessage());
        }
    }
}
