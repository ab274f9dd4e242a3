package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.shr.util.AgX509;
import com.syrorio.srv.mail.AgDecodedInputStreamBase64;
import com.syrorio.srv.security.CertificateUser;
import com.syrorio.srv.security.UserHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Security changes that the admin API makes in the server's own security store.
 */
public class SecurityHelper
{
    /**
     * Adds the holder of a certificate (DER or Base64 bytes) as a user of the certificate realm of
     * the server at serverURL (this server), named from the certificate as the realm names them.
     */
    public static void addCertificateUser(byte[] certBytes, URL serverURL) throws IOException, AgoException
    {
        AgX509 cert;
        try {
            cert = new AgX509(new ByteArrayInputStream(certBytes));
        } catch (Exception x) {
            cert = new AgX509(new AgDecodedInputStreamBase64(new ByteArrayInputStream(certBytes)));
        }
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        cert.output(der);
        AgoPrincipalName name = new AgoPrincipalName(UserHelper.makeCertName(cert, true), null, "CERT");
        new CertificateUser(der.toByteArray(), name).add();
    }
}
