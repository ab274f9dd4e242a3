package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.shr.util.AgX509;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.mail.AgDecodedInputStreamBase64;
import com.syrorio.srv.resources.CertUsersResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.security.UserHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Changes to the server's security realms made for the administration API.
 */
public class SecurityHelper
{
    /**
     * Adds a user of the certificate realm of the server at serverURL (the realm of its system
     * database) for a certificate given in DER or Base64; the user is named after the
     * certificate's holder, as the realm names the certificates posted to it.
     */
    public static void addCertificateUser(byte[] certBytes, URL serverURL) throws Exception
    {
        AgX509 cert;
        try {
            cert = new AgX509(new ByteArrayInputStream(certBytes));
        }
        catch (IOException e) {
            cert = new AgX509(new AgDecodedInputStreamBase64(new ByteArrayInputStream(certBytes)));
        }
        HTTPResource root = (HTTPResource) AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
        CertUsersResource realm = (CertUsersResource) HTTPResource.lookupResource(root, "SilverStream/Security/CertificateSecurity");
        realm.addNewUser(new AgoPrincipalName(UserHelper.makeCertName(cert, true), null, "CERT"), certBytes);
    }
}
