/*
 * Authenticates CSIv2 callers for the ORB. The constructor registers the instance with the ORB's
 * SecurityCurrent as its Authenticator. authenticate handles username/password tokens, and
 * assertIdentity handles identity tokens. Each path turns the token into a login name, certificate
 * or distinguished name, asks the user manager for a login context, and stores it on the calling
 * thread's AgoCsiv2SecurityContext, in the authenticated or the asserted slot respectively. Login
 * failures are printed and reported as false or 3 rather than thrown. Usernames on the password
 * and principal-name paths are qualified by constructFullyQualifiedUserName, which strips a
 * matching realm suffix and maps the CSIv2 realm to a local one through the policy manager.
 */
package com.syrorio.srv.security;

import com.phaos.ASN1.ASN1Sequence;
import com.phaos.cert.X500Name;
import com.phaos.cert.X509;
import com.syrorio.jbroker.api.security.CSIv2.Authenticator;
import com.syrorio.jbroker.api.security.CSIv2.IdentityToken;
import com.syrorio.jbroker.api.security.CSIv2.InitialContextToken;
import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.shr.util.AgX500Name;
import com.syrorio.shr.util.AgX509;
import com.syrorio.srv.api.AgiCsiv2SecurityPolicyMgr;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.resources.AgUserManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.security.auth.login.LoginException;

public class AgoCsiv2Authenticator implements Authenticator {

    private AgUserManager               m_userManager;
    private AgiHttpd					m_server;    

    /**
     * Registers this instance with the ORB before caching the user manager's server, which
     * constructFullyQualifiedUserName later asks for the security policy manager; a
     * SecurityException from registration is printed and rethrown wrapped in an
     * AgoApplicationException.
     */
    public AgoCsiv2Authenticator(AgUserManager userManager, SecurityCurrent securityCurrent) {
        try {
            m_userManager = userManager;
            securityCurrent.setAuthenticator(this);
            m_server = m_userManager.getServer();
        } catch (com.syrorio.jbroker.api.security.SecurityException e) {
			e.printStackTrace();
            throw new AgoApplicationException(e, "Security Exception from ORB!");
        }
    }

    /**
     * A null token and any type outside the handled five raise an exception instead of returning
     * false, while an absent identity is refused with false and leaves the thread's security
     * context untouched.
     */
    public boolean assertIdentity(IdentityToken token) {
        if (token == null)
            throw new IllegalArgumentException("IdentityToken is null");
        if (AgoEJB2Debug.isDebug(8)) System.out.println("AgoCsiv2Authenticator.assertIdentity called for " + token);
        int identityType = token.getType();
        // identity token types: 0 absent, 1 anonymous, 2 principal name,
        // 4 X.509 cert chain, 8 distinguished name
        switch (identityType) {
            case 0 :
                return false;
            case 1 :
                return assertAnonymousIdentity(token);
            case 2 :
                return assertPrincipalNameIdentity(token);
            case 4 :
                return assertX509CertChainIdentity(token);
            case 8 :
                return assertDistinguishedNameIdentity(token);
            default :
                throw new IllegalArgumentException("IdentityToken type is invalid");
        }
    }

    /**
     * The token's contents are ignored; the user manager's anonymous login context becomes this
     * thread's asserted context.
     */
    private boolean assertAnonymousIdentity(IdentityToken token) {
        AgLoginContext loginContext;
        try {
            loginContext = m_userManager.getAnonymousLoginContext();
            AgoCsiv2SecurityContext securityContext = AgoCsiv2SecurityContext.getSecurityContextForThread();
            securityContext.setAssertedLoginContext(loginContext);
            return true;
        } catch (LoginException e) {
        	e.printStackTrace();
            return false;
        }
    }

    /**
     * Realm and user come from the token and are qualified as in authenticate, but the user
     * manager is asked for an asserted login, and no password is passed to it.
     */
    private boolean assertPrincipalNameIdentity(IdentityToken token) {
        AgLoginContext loginContext;
        String username = token.getUser();
        String realm = token.getRealm();
		try {
			username = constructFullyQualifiedUserName(realm, username);
			loginContext = m_userManager.getAssertedLoginContext(username);
			AgoCsiv2SecurityContext securityContext = AgoCsiv2SecurityContext.getSecurityContextForThread();
			securityContext.setAssertedLoginContext(loginContext);
			return true;
		} catch (LoginException e) {
        	e.printStackTrace();
            return false;
		}
    }

    private boolean assertX509CertChainIdentity(IdentityToken token) {
        AgLoginContext loginContext;
        byte[] certchainBytes = token.getBytes();
        // Missing bytes raise an exception, whereas bytes that fail to parse as an ASN.1 sequence
        // only yield false.
        if (certchainBytes == null)
            throw new IllegalArgumentException();
        ASN1Sequence asn1Certs = null;
        try {
            asn1Certs = new ASN1Sequence(new ByteArrayInputStream(certchainBytes));
        } catch (IOException e) {
        	e.printStackTrace();
            return false;
        }
        // Only the first element of the decoded sequence is used; its certificate name and encoded
        // form are what identify the user, and later elements are not examined here.
        X509    x509Cert   = (X509)asn1Certs.elementAt(0);
        AgX509  agX509Cert = new AgX509(x509Cert);
        String  dn         = UserHelper.makeCertName(agX509Cert, true);
        try {
            loginContext = m_userManager.getAssertedLoginContextFromCert(dn, x509Cert.getEncoded());
            AgoCsiv2SecurityContext securityContext = AgoCsiv2SecurityContext.getSecurityContextForThread();
            securityContext.setAssertedLoginContext(loginContext);
            return true;
        } catch (LoginException e) {
        	e.printStackTrace();
            return false;
        }
    }

    private boolean assertDistinguishedNameIdentity(IdentityToken token) {
        AgLoginContext loginContext;
        byte[] X500Bytes = token.getBytes();
        if (X500Bytes == null)
            throw new IllegalArgumentException();
        X500Name x500Name = null;
        try {
            x500Name = new X500Name(new ByteArrayInputStream(X500Bytes));
        } catch (IOException e) {
        	e.printStackTrace();
            return false;
        }
        AgX500Name agX500Name = new AgX500Name(x500Name);
        String dn = UserHelper.makeCertName(agX500Name);
		// The principal is placed in the CERT realm, the same realm name CertificateLoginModule
		// reports.
		AgoPrincipalName qualName = new AgoPrincipalName(dn, null, "CERT");
        try {
            loginContext = m_userManager.getAssertedLoginContextFromDN(qualName);
            AgoCsiv2SecurityContext securityContext = AgoCsiv2SecurityContext.getSecurityContextForThread();
            securityContext.setAssertedLoginContext(loginContext);
            return true;
        } catch (LoginException e) {
        	e.printStackTrace();
            return false;
        }
    }

    /**
     * Username and password from the client's initial context token go through a stateless login.
     * On success the result is stored as the thread's authenticated (not asserted) context and 0
     * is returned; a LoginException is printed and 3 is returned.
     */
    public int authenticate(InitialContextToken ic) {
        AgLoginContext loginContext;
        if (AgoEJB2Debug.isDebug(8))
            System.out.println("AgoCsiv2Authenticator.authenticate called for " + ic);
        
        String realm    = ic.getRealm();
        String username = ic.getUserName();
        String cred     = ic.getPassword();
        try {
            // qualify the client-provided username with its CSIv2 realm, if any
            username = constructFullyQualifiedUserName(realm, username);
	    	loginContext = m_userManager.getStatelessLoginContext(username, cred);
	    	AgoCsiv2SecurityContext securityContext = AgoCsiv2SecurityContext.getSecurityContextForThread();
	    	securityContext.setAuthenticatedLoginContext(loginContext);
            return 0;
        } catch (LoginException e) {
        	e.printStackTrace();
            return 3;
        }    	
    }

    /**
     * Construct a fully-qualified username from the client's CSIv2 realm.
     * Without a realm the username is returned unchanged.
     */
    private String constructFullyQualifiedUserName(String realm, String username) {
        AgiCsiv2SecurityPolicyMgr policyMgr = m_server.getSecurityPolicyMgr();
        if (StringMisc.isEmpty(realm)) {
            return username;
        }

        // we have a non-null realm
        int index = username.indexOf('@');
        // Only the first '@' splits the name. With realm "corp", "alice@corp" becomes "alice",
        // while "alice@other" and "a@b@corp" (suffix "b@corp") are kept whole.
        if (index != -1) {
            // see if the realm portion of the username matches the
            // realm and use only the username portion if there is a match
            if (realm.equals(username.substring(index+1))) {
                username = username.substring(0, index);
            }
        }

        Map csiv2ToLocalRealmMap;
        AgoPrincipalName apn = null;
        String remappedName = null;

        // remap the CSIv2 realm name to a local realm if a mapping exists
        csiv2ToLocalRealmMap = policyMgr.getCsiv2ToLocalRealmMap();
        // The map may be unset. In that case, or when the realm has no entry, the CSIv2 realm is
        // used as is; a mapping from "corp" to "LOCAL" turns realm "corp" into "LOCAL".
        if (csiv2ToLocalRealmMap != null
         && (remappedName = (String) csiv2ToLocalRealmMap.get(realm)) != null) {
            realm = remappedName;
        }

        // a local realm is kept explicitly; under any other realm (e.g. "default", for which the
        // sender qualifies the name itself) the name is read in its qualified form
        apn = new AgoPrincipalName(username, null, realm);
        // The name-plus-realm form is kept when valid; otherwise the realm is dropped and the
        // username string alone is parsed into a principal name.
        if (!apn.isValid()) {
            apn = new AgoPrincipalName(username);
        }
        return apn.getFullyQualifiedNameString();
    }
}
