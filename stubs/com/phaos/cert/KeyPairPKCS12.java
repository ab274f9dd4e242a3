package com.phaos.cert;

import com.phaos.crypto.PBEAlgorithmIdentifier;
import com.phaos.crypto.PrivateKeyPKCS8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Vector;

/**
 * STAND-IN for the SSL toolkit's PKCS #12 container (com.phaos.cert.KeyPairPKCS12): a private key
 * with its certificate chain under a friendly name, written as a PKCS #12 file of the JDK whose
 * key is protected by the given algorithm and the password.
 */
public class KeyPairPKCS12
{
    private final String m_password;
    private final PrivateKeyPKCS8 m_key;
    private final Vector m_chain;
    private final PBEAlgorithmIdentifier m_algorithm;
    private final String m_friendlyName;

    /** chain: the X509s, the key's own first. */
    public KeyPairPKCS12(String password, PrivateKeyPKCS8 key, Vector chain, PBEAlgorithmIdentifier algorithm, String friendlyName)
    {
        m_password = password;
        m_key = key;
        m_chain = chain;
        m_algorithm = algorithm;
        m_friendlyName = friendlyName;
    }

    public void output(ByteArrayOutputStream out) throws IOException
    {
        Certificate[] chain = new Certificate[m_chain.size()];
        for (int i = 0; i < chain.length; i++)
            chain[i] = ((X509)m_chain.elementAt(i)).getCertificate();
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setEntry(m_friendlyName, new KeyStore.PrivateKeyEntry(m_key.getPrivateKey().getKey(), chain),
                        new KeyStore.PasswordProtection(m_password.toCharArray(), m_algorithm.getName(), null));
            ks.store(out, m_password.toCharArray());
        } catch (GeneralSecurityException x) {
            throw new IOException("Cannot write the PKCS #12 file: " + x.getMessage());
        }
    }
}
