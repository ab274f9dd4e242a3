package com.phaos.SSL;

import com.phaos.cert.TrustedCAPolicy;
import com.syrorio.shr.util.AgCipherSuitesSingleton;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * STAND-IN for the SSL toolkit's connection settings (com.phaos.SSL.SSLParams), on the JDK's
 * JSSE: the peers trusted (a CA policy, or a verifier; else the JDK's CA certificates), the
 * client certificate, the cipher suites offered (by their TLS codes), the protocols (SSL 3.0,
 * TLS) and whether sessions are resumed.
 */
public class SSLParams
{
    private TrustedCAPolicy m_policy;
    private SSLCertificateVerifier m_verifier;
    private SSLCertificate m_clientCert;
    private short[] m_suites;
    private boolean m_allowSSL3 = true;
    private boolean m_allowTLS1 = true;
    private boolean m_debug = false;
    private boolean m_resumable = true;
    private SSLContext m_context;

    public synchronized void setCertificateTrustPolicy(TrustedCAPolicy policy)
    {
        m_policy = policy;
        m_context = null;
    }

    public synchronized void setCertVerifier(SSLCertificateVerifier verifier)
    {
        m_verifier = verifier;
        m_context = null;
    }

    public synchronized void setClientCert(SSLCertificate cert)
    {
        m_clientCert = cert;
        m_context = null;
    }

    public void setClientCipherSuites(short[] suites)
    {
        m_suites = suites;
    }

    public void setAllowSSL3(boolean allow)
    {
        m_allowSSL3 = allow;
    }

    public void setAllowTLS1(boolean allow)
    {
        m_allowTLS1 = allow;
    }

    /** With debug, each handshake prints its peer and cipher suite. */
    public void setDebug(boolean debug)
    {
        m_debug = debug;
    }

    public void setResumableSessions(boolean resumable)
    {
        m_resumable = resumable;
    }

    /** The JSSE context for these settings; a new one each time when sessions are not resumed. */
    public synchronized SSLContext getContext() throws IOException
    {
        if (m_context != null && m_resumable)
            return m_context;
        try {
            TrustManager[] trust = (m_verifier != null) ? m_verifier.getTrustManagers()
                : (m_policy != null) ? m_policy.getTrustManagers() : null;
            SSLContext context = SSLContext.getInstance("TLS");
            context.init((m_clientCert == null) ? null : m_clientCert.getKeyManagers(), trust, null);
            return m_context = context;
        } catch (GeneralSecurityException x) {
            throw new IOException("Cannot set up SSL: " + x.getMessage());
        }
    }

    /** The protocols and cipher suites to offer, of those the JSSE supports. */
    public SSLParameters getSSLParameters() throws IOException
    {
        SSLParameters supported = getContext().getSupportedSSLParameters();
        List protocols = new ArrayList();
        if (m_allowSSL3)
            protocols.add("SSLv3");
        if (m_allowTLS1)
            protocols.addAll(Arrays.asList("TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"));
        protocols.retainAll(Arrays.asList(supported.getProtocols()));
        SSLParameters params = new SSLParameters();
        params.setProtocols((String[])protocols.toArray(new String[0]));
        if (m_suites != null) {
            List suites = new ArrayList();
            AgCipherSuitesSingleton names = AgCipherSuitesSingleton.getCipherSuitesSingleton();
            for (int i = 0; i < m_suites.length; i++)
                suites.add(names.getCipherSuiteName(m_suites[i]));
            suites.retainAll(Arrays.asList(supported.getCipherSuites()));
            params.setCipherSuites((String[])suites.toArray(new String[0]));
        }
        return params;
    }

    /** A client SSL socket over the connected socket s to host:port (which s stays open beneath). */
    javax.net.ssl.SSLSocket layer(Socket s, String host, int port) throws IOException
    {
        SSLSocketFactory factory = getContext().getSocketFactory();
        javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket)factory.createSocket(s, host, port, false);
        ssl.setSSLParameters(getSSLParameters());
        if (m_debug)
            ssl.addHandshakeCompletedListener(e -> System.out.println("SSL: " + host + ":" + port + " " + e.getCipherSuite()));
        return ssl;
    }
}
