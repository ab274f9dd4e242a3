package com.syrorio.srv.dbboot;

import com.syrorio.rts.rtsutil.ServerCertificateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

/**
 * The certificates a new system database starts with: the trusted CA certificates (cacerts.pem
 * beside this class) and a self-signed server certificate for localhost with its private key,
 * locked by the password getServerCertPassword gives (servercert.pem). Both are PEM files.
 */
class DummyCertificates
{
    private static final String s_CA_FILE = "cacerts.pem";
    private static final String s_SERVER_FILE = "servercert.pem";
    private static final String s_SERVER_PASSWORD = "servercert";

    /**
     * The DER encoding of each CA certificate.
     */
    static byte[][] getCACert()
    {
        Vector certs = readPEM(s_CA_FILE, "CERTIFICATE");
        byte[][] result = new byte[certs.size()][];
        certs.copyInto(result);
        return result;
    }

    /**
     * The server certificate and its locked private key in the form the certificate table
     * stores (ServerCertificateInfo.getBytes, with the password); null when they can't be read.
     */
    static byte[] getServerCertInfo()
    {
        Vector cert = readPEM(s_SERVER_FILE, "CERTIFICATE");
        Vector key = readPEM(s_SERVER_FILE, "ENCRYPTED PRIVATE KEY");
        if (cert.isEmpty() || key.isEmpty())
            return null;
        try {
            return new ServerCertificateInfo((byte[])cert.firstElement(), (byte[])key.firstElement(),
                                             s_SERVER_PASSWORD).getBytes();
        } catch (IOException x) {
            BootStrapHelper.edp("** Cannot read " + s_SERVER_FILE, x);
            return null;
        }
    }

    static String getServerCertPassword()
    {
        return s_SERVER_PASSWORD;
    }

    /**
     * The DER contents of the PEM blocks of the given label in the file beside this class.
     */
    private static Vector readPEM(String file, String label)
    {
        Vector blocks = new Vector();
        InputStream in = DummyCertificates.class.getResourceAsStream(file);
        if (null == in)
            return blocks;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            StringBuffer b64 = null;
            for (String line; null != (line = r.readLine());) {
                line = line.trim();
                if (line.equals("-----BEGIN " + label + "-----")) {
                    b64 = new StringBuffer();
                } else if (line.equals("-----END " + label + "-----") && null != b64) {
                    blocks.addElement(Base64.getDecoder().decode(b64.toString()));
                    b64 = null;
                } else if (null != b64) {
                    b64.append(line);
                }
            }
            r.close();
        } catch (IOException x) {
            BootStrapHelper.edp("** Cannot read " + file, x);
        }
        return blocks;
    }
}
