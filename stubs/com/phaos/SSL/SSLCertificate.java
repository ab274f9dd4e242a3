/*
 * getKeyManagers loads the chain and key into an in-memory PKCS12 store, alias key, empty
 * password, and builds the default KeyManagerFactory's managers from it.
 */
package com.phaos.SSL;

import com.phaos.cert.X509;
import com.phaos.crypto.PrivateKey;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * STAND-IN for the SSL toolkit's credentials (com.phaos.SSL.SSLCertificate): the certificate
 * chain (X509s, the holder's first) and the holder's private key.
 */
public class SSLCertificate
{
    public Vector certificateList = new Vector();
    public PrivateKey privateKey;

    public Vector getCertificateList()
    {
        return certificateList;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    /** The JDK's key managers that present these credentials. */
    public KeyManager[] getKeyManagers() throws GeneralSecurityException
    {
        Certificate[] chain = new Certificate[certificateList.size()];
        for (int i = 0; i < chain.length; i++)
            chain[i] = ((X509)certificateList.elementAt(i)).getCertificate();
        char[] none = new char[0];
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("key", privateKey.getKey(), none, chain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, none);
            return kmf.getKeyManagers();
        } catch (java.io.IOException x) {
            throw new GeneralSecurityException(x.getMessage());
        }
    }
}
