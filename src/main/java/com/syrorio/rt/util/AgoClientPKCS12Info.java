package com.syrorio.rt.util;

import com.phaos.SSL.SSLCertificate;
import com.phaos.cert.X509;
import com.phaos.crypto.PrivateKey;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * The client certificate this program presents on its own outbound https connections: the first
 * key entry of the PKCS #12 file named by the setting com.syrorio.ssl.clientPKCS12 (in the
 * settings file, see AGC), unlocked by com.syrorio.ssl.clientPKCS12Password. Read once.
 */
public class AgoClientPKCS12Info
{
    private static AgoClientPKCS12Info g_info = null;

    private SSLCertificate m_cert = null;

    public static synchronized AgoClientPKCS12Info getClientPKCS12Info()
    {
        if (g_info == null)
            g_info = new AgoClientPKCS12Info();
        return g_info;
    }

    private AgoClientPKCS12Info()
    {
        String file = AGC.getStringFromIni("com.syrorio.ssl.clientPKCS12");
        if (file == null)
            return;
        char[] password = AGC.getStringFromIni("com.syrorio.ssl.clientPKCS12Password", "").toCharArray();
        try (InputStream in = new FileInputStream(file))
        {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            for (Enumeration e = ks.aliases(); e.hasMoreElements();)
            {
                String alias = (String) e.nextElement();
                if (!ks.isKeyEntry(alias))
                    continue;
                SSLCertificate cert = new SSLCertificate();
                Certificate[] chain = ks.getCertificateChain(alias);
                for (int i = 0; i < chain.length; i++)
                    cert.certificateList.addElement(new X509(chain[i].getEncoded()));
                cert.privateKey = new PrivateKey((java.security.PrivateKey) ks.getKey(alias, password));
                m_cert = cert;
                break;
            }
        }
        catch (Exception e)
        {
            System.out.println("Cannot read the client certificate " + file + ": " + e.getMessage());
        }
    }

    /** The certificate and its key; null when none is set or it can't be read. */
    public SSLCertificate getSSLCert()
    {
        return m_cert;
    }
}
