/*
 * Keeps, per thread, a stack of JAAS login contexts in step with the ORB's stack of CSIv2 security
 * contexts. pushCurrentLoginContext derives a token from the login's single principal and first
 * private credential, stacks a new ORB security context carrying it, and only then pushes the
 * login context. popCurrentLoginContext unstacks the ORB's current context and pops the login
 * context, so pushes and pops are expected to pair up on the same thread. The peek methods read
 * the login stack without changing either side.
 */
package com.syrorio.srv.security;

import com.syrorio.jbroker.api.security.CSIv2.IdentityToken;
import com.syrorio.jbroker.api.security.CSIv2.InitialContextToken;
import com.syrorio.jbroker.api.security.CSIv2.SecurityContext;
import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiLoginContextStack;
import com.syrorio.srv.dbutil.CertificateHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

public class AgoLoginContextStack implements AgiLoginContextStack {
    private AgiHttpd				    m_server;
    private SecurityCurrent			    m_securityCurrent;
    private LoginContextStack           m_loginContextStack;
    
    public AgoLoginContextStack(AgiHttpd server) {
    	m_server = server;
        AgoOrbSingleton orbS = AgoOrbSingleton.getOrbSingleton();
        m_securityCurrent = orbS.getSecurityCurrent();
        m_loginContextStack = new LoginContextStack(this);
    }
    
    public void pushCurrentLoginContext(LoginContext ctxt) {
        // The subject must hold exactly one principal, which must be an AgPrincipal; only the
        // first private credential the set's iterator yields is used.
        Subject subject = ctxt.getSubject();

        Set principals = subject.getPrincipals();
        Set credentials = subject.getPrivateCredentials();

        if (principals.size() != 1) {
        	throw new AgoApplicationException("Subject does not contain a single Principal! " + subject);
        }
        Iterator prinIter = principals.iterator();
        Iterator credIter = credentials.iterator();

        AgPrincipal principal = (AgPrincipal)prinIter.next();
        String realm = principal.getRealm();
        // A non-empty local realm is translated to its CSIv2 name when the local-to-CSIv2 map has
        // an entry. The check for "default" below uses the translated realm, and a match selects
        // the qualified name string over the unqualified one.
        if (!StringMisc.isEmpty(realm)) {
            Map localToCsiv2RealmMap = m_server.getSecurityPolicyMgr().getLocalToCsiv2RealmMap();
            String remappedName = null;        
            if (localToCsiv2RealmMap != null 
            	&& (remappedName = (String) localToCsiv2RealmMap.get(realm)) != null) {
                realm = remappedName;
            }            
        }
        String name = "default".equalsIgnoreCase(realm) ? 
	                  principal.getQualifiedNameString() : principal.getUnqualifiedNameString();

        Object credential = null;
        if (credIter.hasNext())
        	credential = credIter.next();

        try {
        	SecurityContext newContext = m_securityCurrent.newContext();

        	// The credential's runtime type picks the token. A String password yields both an
        	// initial context token and a name-based identity token. A single certificate or a
        	// certificate chain is wrapped and sent as a type 4 identity token. An anonymous user
        	// with no such credential gets the no-argument identity token, and anything else sends
        	// the name alone.
        	if (credential != null && credential instanceof String) {
        		// We have password.  Use a InitialContextToken with it.
        		InitialContextToken token = 
        			m_securityCurrent.createInitialContextToken(name, (String)credential, realm);
        		newContext.setInitialContextToken(token);
        	
        		// We also set the IdentityToken
        		IdentityToken idToken = m_securityCurrent.createIdentityToken(name, realm);
        		newContext.setIdentityToken(idToken);
        	} else if (credential != null && credential instanceof byte[]) {
        		// We have an X509 cert
        		byte[] b = CertificateHelper.wrapCert((byte[])credential);
        		IdentityToken token = m_securityCurrent.createIdentityToken(4, b);
        		newContext.setIdentityToken(token);
        	} else if (credential != null && credential instanceof byte[][]) {
        		// We have a cert chain
        		byte[] b = CertificateHelper.wrapCertChain((byte[][])credential);
        		IdentityToken token = m_securityCurrent.createIdentityToken(4, b);
        		newContext.setIdentityToken(token);
        	} else if (principal instanceof AnonUser) {
        		IdentityToken token = m_securityCurrent.createIdentityToken();
        		newContext.setIdentityToken(token);
        	} else {        	
	        	// We don't know what else is acceptible.  Just force the username.
	        	IdentityToken token = m_securityCurrent.createIdentityToken(name, realm);
	        	newContext.setIdentityToken(token);
        	}

        	// The ORB context is stacked before the login context is pushed, so if token creation
        	// throws, neither stack changes.
        	m_securityCurrent.stackThreadContext(newContext);

        } catch (com.syrorio.jbroker.api.security.SecurityException e) {
			e.printStackTrace();
        	throw new AgoApplicationException(e, "Security Exception from ORB!");
        } catch (IOException e) {
			e.printStackTrace();
        	throw new AgoApplicationException(e, "Invalid credential data");
        }
        
        getLoginContextStack().push(ctxt);
    }
    
    public LoginContext getCurrentLoginContext() {
    	return this.peekLoginContext(1);
    }

    /**
     * nth counts from the top, starting at 1: with three entries, nth 1 reads index 2 and nth 2
     * reads index 1. A stack shorter than nth gives null.
     */
    public LoginContext peekLoginContext(int nth) {
    	Stack ctxtStack = getLoginContextStack();
    	int size = ctxtStack.size();
    	if (size < nth) // Stack is empty or smaller than expected! 
    		return null;
    	return (LoginContext)ctxtStack.get(size - nth);
    }

    public LoginContext popCurrentLoginContext() {
    	try {
			// The ORB context is unstacked first, so a SecurityException leaves the login stack
			// untouched.
			m_securityCurrent.unstackThreadContext(m_securityCurrent.getSecurityContext());
	    	return (LoginContext)getLoginContextStack().pop();
        } catch (com.syrorio.jbroker.api.security.SecurityException e) {
			e.printStackTrace();
        	throw new AgoApplicationException(e, "Security Exception from ORB!");
        }
    }

    private Stack getLoginContextStack() {
    	return (Stack)m_loginContextStack.get();
    }
    
    /**
     * Each thread receives its own empty Stack on first use.
     */
    static class LoginContextStack extends ThreadLocal {
    	private final AgoLoginContextStack outer;
    	
    	public LoginContextStack(AgoLoginContextStack outer) {
    		this.outer = outer;
    	}
    	
    	public Object initialValue() {
    		return new Stack();
    	}
    }
}
