/*
 * Turns certificate text into bytes and checks or reads it: decodeBase64 strips any BEGIN/END
 * CERTIFICATE armor and decodes the Base64 body, and each String overload passes its result to the
 * matching byte[] overload. genServerCertInfo pairs a certificate with a private key and password,
 * requires the key to match and the certificate to verify, and returns the packaged bytes. The
 * other methods read the holder name, pick listener property names by certificate type, or test
 * for a DSA public key; getListenerPropNames and isDSAKeyInCert return null or false on failure
 * instead of throwing.
 */
package com.syrorio.tools.csr;

import com.phaos.cert.X509;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rts.rtsutil.ServerCertificateInfo;
import com.syrorio.srv.mail.AgDecodedInputStreamBase64;
import com.syrorio.srv.mail.AgoReaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class AgCERT
{
    /**
     * Both markers are found as plain substrings, so any text before the begin marker or after the
     * end marker is dropped before decoding.
     */
    static final String sBEGIN = "-----BEGIN CERTIFICATE-----";
    static final String sEND = "-----END CERTIFICATE-----";

    public AgCERT()
    {
    }

    public static byte[] genServerCertInfo(
        String certdata,
        byte[] pkeydata,
        String password)
        throws AgoException
    {
        return genServerCertInfo(decodeBase64(certdata),
                                    pkeydata, password);
    }
    
    public static byte[] genServerCertInfo(
        byte[] certdata,
        byte[] pkeydata,
        String password)
        throws AgoException
    {
        try
        {
            ServerCertificateInfo scinfo = new ServerCertificateInfo(
                                                    certdata,
                                                    pkeydata,
                                                    password);

            // The key match is checked before certificate validity, so a mismatched key reports
            // that error even when the certificate is also invalid.
            if (!scinfo.verifyKeys())
                throw new AgoException(
                    "Private Key does not match certificate");

            if (!scinfo.verifyCertificate())
                throw new AgoException(
                    "Invalid or expired certificate");

            return scinfo.getBytes();
        }
        catch (Throwable e)
        {
            if (System.getProperty("DEBUG") != null)
                e.printStackTrace();

            // A message starting with the cipher padding-length error is reported as a wrong
            // private-key password; this check runs before the AgoException rethrow, so it applies
            // to any Throwable type.
            if (e.getMessage() != null && e.getMessage().startsWith(
                "crysec.CipherException: Invalid padding length"))
            {
                throw new AgoException(
                    "Invalid password for private key file.");
            }

            if (e instanceof AgoException)
                throw (AgoException) e;

            // Every other Throwable is rewrapped from
            // toString(), so the message starts with the exception class name.
            throw new AgoException(e.toString());
        }
    }

    public static String getServerName(String certdata)
        throws AgoException
    {
        return getServerName(decodeBase64(certdata));
    }

    public static String getServerName(byte[] certdata)
        throws AgoException
    {
        try
        {
            ServerCertificateInfo sc =
                new ServerCertificateInfo(certdata);

            X509 x509 = sc.getCertificate();

            return x509.getHolder().getName();
        }
        catch (Throwable e)
        {
            throw new AgoException(e, "Invalid certificate.");
        }
    }

    /**
     * Returns three property names for type 1 or type 2; any other type, or any failure while
     * reading the certificate, gives null, so callers must handle null.
     */
    public static String[] getListenerPropNames(byte[] certdata)
        throws AgoException
    {
        try
        {
            ServerCertificateInfo sc =
                new ServerCertificateInfo(certdata);

            // certificate type 1 is RSA, 2 is DSA
            if (sc.getCertType() == 1)
            {
                return new String[]
                {
                    "com.syrorio.srv.https.listen_rsa_rt",
                    "com.syrorio.srv.https.listen_rsa_des",
                    "com.syrorio.srv.https.listen_rsa_admin"
                };
            }
            else
                if (sc.getCertType() == 2)
                {
                    return new String[]
                    {
                        "com.syrorio.srv.https.listen_dsa_rt",
                        "com.syrorio.srv.https.listen_dsa_des",
                        "com.syrorio.srv.https.listen_dsa_admin"
                    };
                }

            return null;
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    public static boolean isDSAKeyInCert(String certdata)
    {
        try
        {
            X509 x509 = new X509(
                new ByteArrayInputStream(decodeBase64(certdata)));

            String type = x509.getPublicKey().getAlgorithm();

            // The comparison ignores case, so "dsa" also matches; a decode or parse error gives
            // false rather than an exception.
            return "DSA".equalsIgnoreCase(type);
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    public static byte[] decodeBase64(String encdata)
        throws AgoException
    {
        int iBeg = encdata.indexOf(sBEGIN);
        int iEnd = encdata.indexOf(sEND);

        // Example: for "x-----BEGIN CERTIFICATE-----AAA-----END CERTIFICATE-----" the begin marker
        // is found at 1 and is 27 characters long, so iBeg is 28, the first A; with no markers the
        // whole string is decoded.
        if (iBeg == -1)
            iBeg = 0;
        else
            iBeg += sBEGIN.length();

        if (iEnd == -1)
            iEnd = encdata.length();

        encdata = encdata.substring(iBeg, iEnd);

        // The buffer is sized to the encoded text length, which is enough because Base64 yields
        // fewer bytes than characters.
        byte[] tmpdata = new byte[encdata.length()];
        AgDecodedInputStreamBase64 decoder = null;
        int size;

        try
        {
            decoder = new AgDecodedInputStreamBase64(
                            new AgoReaderInputStream(
                                new StringReader(encdata)));

            // The byte count from this read sizes the returned array; a negative count is treated
            // as a decode failure below.
            size = decoder.read(tmpdata);
        }
        catch (IOException e)
        {
            throw new AgoException(e, "Invalid certificate data.");
        }

        if (size < 0)
            throw new AgoException(
                "Failed to decode certificate. The most likely reason is that the certificate has not been signed by an authenticating authority.");

        byte[] decdata = new byte[size];

        // Only the first size bytes are copied, so unused buffer bytes never appear in the result.
        System.arraycopy(tmpdata, 0, decdata, 0, size);

        return decdata;
    }
}
