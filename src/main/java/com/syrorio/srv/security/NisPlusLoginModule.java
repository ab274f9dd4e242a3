package com.syrorio.srv.security;

/**
 * Login module for the NIS+ realm.
 */
public class NisPlusLoginModule extends AgLoginModule
{
	/**
	 * Fixed realm name supplied by this module.
	 */
	protected String getRealm()
	{
		return("NISPLUS");
	}
}
