/*
 * Boots a fresh system database through HttpServerTest, appends properties that turn on an RSA
 * HTTPS listener on a second free port, and starts the "http-server" handler once for every test
 * in the class. Each test opens new TLS sockets with tls, which accepts any server certificate,
 * and sends requests with HttpServerTest's send and status helpers. All tests share the one
 * server. The tests that replace the server certificate or the cipher suites call deactivate(true,
 * true) on the handler before reconnecting to check what the listener now presents. Teardown shuts
 * the handler down and drops the database.
 */
package com.syrorio.srv.daemon;

import static com.syrorio.srv.daemon.HttpServerTest.send;
import static com.syrorio.srv.daemon.HttpServerTest.status;
import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.http.httpd;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The runtime HTTPS listener with the boot tool's server certificate, on a system database of
 * its own: the root over TLS, the certificate realm, the server certificate resource and the
 * cipher suites the admin resource sets.
 */
public class HttpsServerTest
{
    /**
     * The process id in the name keeps test JVMs that share one database server from using the
     * same system database.
     */
    static final String DB = "daemon_https" + ProcessHandle.current().pid();
    /**
     * The header line ends in CRLF, so more header lines can follow it, as the PUT requests below
     * add Content-Type.
     */
    static final String ADMIN = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:adminpw".getBytes()) + "\r\n";
    static ServerHandler server;
    /**
     * This is the RSA listener's port, written into the properties file and checked against the
     * handler's getter.
     */
    static int httpsPort;

    @BeforeAll
    static void start() throws Exception
    {
        int port;
        // Both sockets are open at the same time so the two ports are sure to differ; closing them
        // frees both ports for the server to bind.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0); java.net.ServerSocket free2 = new java.net.ServerSocket(0))
        {
            port = free.getLocalPort();
            httpsPort = free2.getLocalPort();
        }
        java.io.File props = HttpServerTest.bootSystemDatabase(DB, port);
        // The keys carry the handler name "http-server", the same name used in the lookup below,
        // so this handler is the one that gets the RSA listener.
        java.nio.file.Files.writeString(props.toPath(), "http-server.com.syrorio.srv.https.listen_rsa_rt=true\n"
            + "http-server.com.syrorio.srv.https.port_rsa_rt=" + httpsPort + "\n", java.nio.file.StandardOpenOption.APPEND);
        DaemonProperties dp = new DaemonProperties();
        dp.load(new java.io.FileInputStream(props));
        server = new ServerHandlerManager(dp).lookupServerHandler("http-server");
        assertNotNull(server, "the server started");
    }

    @AfterAll
    static void stop() throws Exception
    {
        // server is still null if start failed before the lookup returned.
        if (server != null)
            server.shutdown();
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(HttpServerTest.URL, HttpServerTest.USER, HttpServerTest.PASSWORD);
             java.sql.Statement s = c.createStatement())
        {
            // The database is dropped over a separate admin JDBC connection after the server has
            // been shut down.
            s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
        }
    }

    /** A TLS connection to the listener that trusts any server, with the client's key store (or none), offering suite (or the defaults). */
    static Socket tls(KeyStore client, String suite) throws Exception
    {
        // The factory is initialised only when a client key store is given; for null, init
        // receives null key managers and the client offers no certificate.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        if (client != null)
            kmf.init(client, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        // The trust manager accepts every chain, so the handshake doesn't depend on who issued the
        // server's certificate.
        context.init((client == null) ? null : kmf.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket("localhost", httpsPort);
        // With a single enabled suite, the handshake fails unless the server also enables that
        // suite, which cipherSuitesSetByAdminAreOffered relies on.
        if (suite != null)
            s.setEnabledCipherSuites(new String[] {suite});
        return s;
    }

    /** A self-signed certificate for cn with its key, as openssl req -x509 makes one. */
    public static KeyStore certificate(String cn) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The same name is used as subject and issuer, so the certificate is self-signed.
        X500Principal name = new X500Principal("CN=" + cn + ", O=Example, C=US");
        long now = System.currentTimeMillis();
        // Serial 1, valid from 60000 ms (one minute) before now, to allow for clock differences,
        // until 86400000 ms (one day) after.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            name, BigInteger.ONE, new Date(now - 60000), new Date(now + 86400000L), name, keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // Alias "me" and an empty password, which tls's kmf.init and the tests' getCertificate and
        // getKey calls also use.
        ks.setKeyEntry("me", keys.getPrivate(), new char[0], new Certificate[] {cert});
        return ks;
    }

    /**
     * Everything after the first blank line is the body. ISO-8859-1 turns each char from 0 to 255
     * back into one byte. With no blank line, indexOf gives -1 and the substring starts at index
     * 3.
     */
    static byte[] body(String reply)
    {
        return reply.substring(reply.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void rootListingOverHttps() throws Exception
    {
        // No client certificate and the default suites; the root reply lists the system database.
        String reply = send(tls(null, null), "GET", "/", null, null);
        assertEquals(200, status(reply));
        assertTrue(reply.contains("Index of " + DB), reply);
        httpd h = (httpd) server;
        // The listener flags on the handler should match the two appended properties.
        assertTrue(h.isHttpsPortRsaRtEnabled());
        assertEquals(httpsPort, h.getHttpsPortRsaRt());
        assertFalse(h.isHttpsPortDsaRtEnabled(), "no DSA listener was set");
    }

    @Test
    void registeredCertificateLogsOnAndUnknownIsRefused() throws Exception
    {
        // A new key pair and self-signed certificate, separate from the server's.
        KeyStore alice = certificate("Alice Smith");
        // The DER form is Base64-encoded to fit in a bytes(...) metadata value.
        String der = Base64.getEncoder().encodeToString(alice.getCertificate("me").getEncoded());
        // The certificate is registered through the admin resource over the same TLS listener.
        assertEquals(200, status(send(tls(null, null), "POST", "/SilverStream/Security/CertificateSecurity?action=new", ADMIN,
                                      "{ Value = bytes(\"" + der + "\") }")));
        // A client holding the registered certificate's key logs on. Another self-signed
        // certificate, or none at all, gets 401.
        assertEquals(200, status(send(tls(alice, null), "GET", "/SilverStream/Login", null, null)));
        assertEquals(401, status(send(tls(certificate("Mallory"), null), "GET", "/SilverStream/Login", null, null)));
        assertEquals(401, status(send(tls(null, null), "GET", "/SilverStream/Login", null, null)), "no certificate, no user");
    }

    @Test
    void serverCertificateServedExportedAndStored() throws Exception
    {
        String path = "/SilverStream/Meta/ServerCertificate";
        String info = send(tls(null, null), "GET", path, ADMIN, null);
        assertEquals(200, status(info));
        assertTrue(info.contains("Server_Certificate_RSA") && info.contains("localhost"), info);

        // The export action returns metadata whose Value is a Base64 PKCS #12 file sealed with the
        // pass parameter. The MIME decoder skips any line breaks in it.
        AgMetaData export = MetaDataParser.fromStreamNE(new ByteArrayInputStream(body(send(tls(null, null), "GET", path + "?action=cert&pass=pw12", ADMIN, null))));
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(export.getStringValue("Value"))), "pw12".toCharArray());
        // The entry alias is "localhost", the CN that the info reply contained.
        assertTrue(p12.isKeyEntry("localhost"), "the PKCS #12 export holds the server key");

        // The DN request is a set of &-joined fields, Base64-encoded. RSA=false with KeySize=1024
        // leads to a DSA certificate, which the check two steps later looks for.
        String dn = Base64.getEncoder().encodeToString("CN=localhost&O=Example&OU=Web&L=Here&ST=IL&C=US&KeySize=1024&RSA=false".getBytes());
        assertEquals(200, status(send(tls(null, null), "PUT", path + "?action=DN", ADMIN + "Content-Type: text/plain\r\n", "{ Value = bytes(\"" + dn + "\") }")));
        assertTrue(send(tls(null, null), "GET", path, ADMIN, null).contains("Server_Certificate_DSA"), "a DSA certificate was made and stored");
        // Metadata with no Value gets 400.
        assertEquals(400, status(send(tls(null, null), "PUT", path + "?action=cert", ADMIN + "Content-Type: text/plain\r\n", "{ }")), "no certificate given");
    }

    @Test
    void rsaKeyRequestSignedByCaIsInstalled() throws Exception
    {
        String path = "/SilverStream/Meta/ServerCertificate";
        // OU, L and ST are left empty. RSA=true with KeySize=2048 makes the server generate an RSA
        // key and a request for it.
        String dn = Base64.getEncoder().encodeToString("CN=localhost&O=Example&OU=&L=&ST=&C=US&KeySize=2048&RSA=true".getBytes());
        assertEquals(200, status(send(tls(null, null), "PUT", path + "?action=DN", ADMIN + "Content-Type: text/plain\r\n", "{ Value = bytes(\"" + dn + "\") }")));
        // The CSR comes back as PEM inside metadata. The regex strips the BEGIN/END armor lines,
        // and the MIME decoder ignores the line breaks left behind.
        String pem = MetaDataParser.fromStreamNE(new ByteArrayInputStream(body(send(tls(null, null), "GET", path + "?action=CSR", ADMIN, null)))).getStringValue("Value");
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(
            pem.replaceAll("-----[A-Z ]+-----", "")));

        // The CA's own subject becomes the issuer. Serial 10, with the subject and public key
        // copied from the CSR, so the server's pending key matches the signed certificate.
        KeyStore ca = certificate("Test CA");
        long now = System.currentTimeMillis();
        X509Certificate signed = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            ((X509Certificate) ca.getCertificate("me")).getSubjectX500Principal(), BigInteger.TEN, new Date(now - 60000),
            new Date(now + 86400000L), new X500Principal(csr.getSubject().getEncoded()), csr.getPublicKey())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build((java.security.PrivateKey) ca.getKey("me", new char[0]))));
        String b64 = Base64.getEncoder().encodeToString(signed.getEncoded());
        // The certificate is sent as PEM with \n escapes inside a metadata string value.
        assertEquals(200, status(send(tls(null, null), "PUT", path + "?action=cert", ADMIN + "Content-Type: text/plain\r\n",
                                      "{ Value = \"-----BEGIN CERTIFICATE-----\\n" + b64 + "\\n-----END CERTIFICATE-----\" }")));
        ((httpd) server).deactivate(true, true);
        SSLSocket s = (SSLSocket) tls(null, null);
        // The handshake is started explicitly so the session's peer chain can be read; the first
        // entry is the server's own certificate.
        s.startHandshake();
        assertEquals(signed, s.getSession().getPeerCertificates()[0], "the listener serves the installed certificate");
        s.close();
    }

    @Test
    void cipherSuitesSetByAdminAreOffered() throws Exception
    {
        String[] names = {"TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"};
        StringBuilder meta = new StringBuilder("{\n");
        for (String name : names)
            meta.append("{ Name = \"" + name + "\" Type = \"rsa\" Enabled = " + name.contains("256_GCM") + " }\n");
        assertEquals(200, status(send(tls(null, null), "POST", "/SilverStream/Administration?action=setCipherSuites", ADMIN, meta + "}")));
        ((httpd) server).deactivate(true, true);
        // A client that offers only a disabled suite fails the handshake, while the enabled one
        // gets a 200 reply.
        assertThrows(SSLHandshakeException.class, () -> send(tls(null, "TLS_RSA_WITH_AES_128_CBC_SHA"), "GET", "/", null, null));
        assertEquals(200, status(send(tls(null, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"), "GET", "/", null, null)));
    }
}
