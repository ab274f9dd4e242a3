package com.syrorio.srv.security;

import com.syrorio.rt.util.AgoPrincipalName;

import javax.security.auth.callback.Callback;

/**
 * The authentication callback class.
 *
 * This is a simple callback class which is used 
 * for bundling user credentials up for authentication 
 * against the user database.
 */
public class AgCallback implements Callback
{
	AgoPrincipalName m_qualName = null;
	Object 	  m_credentials = null;
	String    m_realm = null;

	AgCallback(String realm)
	{
		m_realm = realm;
	}
	
	AgoPrincipalName getQualifiedName() { return m_qualName; }

	void setQualifiedName(AgoPrincipalName qualName) { m_qualName = qualName; }

	Object getCredentials() { return m_credentials; }
	
	void setCredentials(Object credentials) { m_credentials = credentials; }

	String getRealm() { return m_realm; }
}
