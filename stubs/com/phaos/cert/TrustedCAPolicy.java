package com.phaos.cert;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the SSL toolkit's trust policy (com.phaos.cert.TrustedCAPolicy): a peer's chain
 * is trusted when it leads to one of the trusted CA certificates (PKIX, through the JDK's trust
 * manager). With the CA flag required, only certificates marked as a CA (basic constraints) are
 * taken as trusted CAs.
 */
public class TrustedCAPolicy
{
    private final Vector m_cas = new Vector();
    private boolean m_requireCAFlag = true;

    public void addTrustedCA(X509 ca)
    {
        m_cas.addElement(ca);
    }

    public void setRequireCAFlag(boolean require)
    {
        m_requireCAFlag = require;
    }

    /** The JDK's trust managers for the trusted CAs. */
    public TrustManager[] getTrustManagers() throws GeneralSecurityException
    {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            for (int i = 0; i < m_cas.size(); i++) {
                java.security.cert.X509Certificate ca = ((X509)m_cas.elementAt(i)).getCertificate();
                if (!m_requireCAFlag || ca.getBasicConstraints() >= 0)
                    ks.setCertificateEntry("ca" + i, ca);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            return tmf.getTrustManagers();
        } catch (java.io.IOException x) {
            throw new GeneralSecurityException(x.getMessage());
        }
    }
}
