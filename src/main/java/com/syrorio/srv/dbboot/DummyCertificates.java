package com.syrorio.srv.dbboot;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

/**
 * The certificates a new system database starts with: the trusted CA certificates (cacerts.pem
 * beside this class, PEM blocks) and the server certificate with its private key
 * (servercert.info, the stored form of a ServerCertificateInfo) and that key's password.
 */
class DummyCertificates
{
    private static final String s_CA_FILE = "cacerts.pem";
    private static final String s_SERVER_FILE = "servercert.info";
    private static final String s_SERVER_PASSWORD = "servercert";
    private static final String s_BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String s_END = "-----END CERTIFICATE-----";

    /**
     * The DER encoding of each CA certificate; none when the file is missing.
     */
    static byte[][] getCACert()
    {
        Vector certs = new Vector();
        InputStream in = DummyCertificates.class.getResourceAsStream(s_CA_FILE);
        if (null != in) {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
                StringBuffer b64 = null;
                for (String line; null != (line = r.readLine());) {
                    line = line.trim();
                    if (s_BEGIN.equals(line)) {
                        b64 = new StringBuffer();
                    } else if (s_END.equals(line) && null != b64) {
                        certs.addElement(Base64.getDecoder().decode(b64.toString()));
                        b64 = null;
                    } else if (null != b64) {
                        b64.append(line);
                    }
                }
                r.close();
            } catch (IOException x) {
                BootStrapHelper.edp("** Cannot read " + s_CA_FILE, x);
            }
        }
        byte[][] result = new byte[certs.size()][];
        certs.copyInto(result);
        return result;
    }

    /**
     * The stored server certificate; null when none is shipped.
     */
    static byte[] getServerCertInfo()
    {
        InputStream in = DummyCertificates.class.getResourceAsStream(s_SERVER_FILE);
        if (null == in)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException x) {
            BootStrapHelper.edp("** Cannot read " + s_SERVER_FILE, x);
            return null;
        }
    }

    static String getServerCertPassword()
    {
        return s_SERVER_PASSWORD;
    }
}
