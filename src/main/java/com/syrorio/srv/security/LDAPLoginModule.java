package com.syrorio.srv.security;

/**
 ** Login module for the LDAP realm
 **/
public class LDAPLoginModule extends AgLoginModule
{
	/**
	 * The realm is fixed and does not depend on any configuration.
	 */
	protected String getRealm()
	{
		return "LDAP";
	}
}
