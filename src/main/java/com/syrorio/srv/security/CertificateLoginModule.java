/*
 * Login module that reports the fixed realm CERT, where distinguished-name assertions are placed.
 */
package com.syrorio.srv.security;

public class CertificateLoginModule extends AgLoginModule {

	protected String getRealm() {
		return "CERT";
	}
	
 }
