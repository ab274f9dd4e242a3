/*
 * Represents the anonymous user, with a fixed principal name and no groups (enumeration returns
 * null). Adding it throws, and any credential check fails, yet it reports itself verified;
 * AgoLoginContextStack recognises it to send an anonymous identity token.
 */
package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;

import java.util.Enumeration;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class AnonUser extends AgUser {

	public AnonUser() {
		super(null, null, null, -1, null, null, null);
		
		m_qualName = new AgoPrincipalName("SYS\\\\Anonymous");
		m_UUID = new UUID(0L, 0L);
	}

    public Enumeration enumerateGroups() {
        return null;
    }

    public boolean prepareNewUserPassword() {
        return false;
    }

    public void add() throws AgoNameSpaceException {
        throw new AgoNameSpaceException();
    }

	public void verifyCredentials(Object credentials) throws LoginException {
		throw new FailedLoginException();
	}
    
	public boolean verify() {
		return true;
	}

}
