package com.phaos.SSL;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * STAND-IN for the SSL toolkit's check of a peer's certificate (com.phaos.SSL.SSLCertificateVerifier):
 * with verify false every peer is taken, else the JDK's default trust (its CA certificates).
 */
public class SSLCertificateVerifier
{
    private final boolean m_verify;

    public SSLCertificateVerifier(boolean verify)
    {
        m_verify = verify;
    }

    /** The JDK's trust managers for this check; null for the default ones. */
    TrustManager[] getTrustManagers()
    {
        if (m_verify)
            return null;
        return new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
            {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
            {
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        } };
    }
}
