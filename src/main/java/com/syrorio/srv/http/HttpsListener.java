package com.syrorio.srv.http;

import com.phaos.SSL.SSLCertificate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts the HTTPS connections on one port: an HttpListener whose socket speaks SSL with a
 * server certificate of the system database and offers the given cipher suites. A client may
 * present a certificate of its own: any is taken here, and the certificate realm decides whom
 * it logs on (see httpd.authenticate).
 */
class HttpsListener extends HttpListener
{
    HttpsListener(httpd server, int port, InetAddress bindAddress, int maxIdle, SSLCertificate cert, String[] suites)
        throws IOException
    {
        super(server, open(port, bindAddress, cert, suites), maxIdle);
    }

    private static ServerSocket open(int port, InetAddress bindAddress, SSLCertificate cert, String[] suites)
        throws IOException
    {
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(cert.getKeyManagers(), new TrustManager[] {new AnyClient()}, null);
            SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, bindAddress);
            socket.setEnabledCipherSuites(suites);
            socket.setWantClientAuth(true);
            return socket;
        }
        catch (GeneralSecurityException ex)
        {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /** Takes every client certificate (the SSL handshake has proved the client holds its key). */
    private static class AnyClient implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException
        {
            throw new java.security.cert.CertificateException("A server socket trusts no servers");
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
