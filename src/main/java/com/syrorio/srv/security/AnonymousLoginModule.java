/*
 * Login module that reports the fixed realm SYS.
 */
package com.syrorio.srv.security;

public class AnonymousLoginModule extends AgLoginModule {

	protected String getRealm() {
		return "SYS";
	}

 }
