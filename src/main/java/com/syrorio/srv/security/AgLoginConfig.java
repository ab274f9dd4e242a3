package com.syrorio.srv.security;

import com.syrorio.srv.api.AgiHttpd;

import java.util.HashMap;
import java.util.Vector;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Login configuration manager 
 */
public class AgLoginConfig extends Configuration
{
	AppConfigurationEntry[] m_appConfigEntries;
	AgiHttpd 				m_server;
	
	/**
	 * Create the Login configuration manager 
	 */
	public AgLoginConfig(AgiHttpd server)
	{
		m_server = server;
	}
	
	/**
	 * Get the AppConfigurationEntry[] list for the given application name.
	 * Only one entry name is supported; SSSW
	 *
	 * @param appName the application name
	 *
	 * @return the AppConfigurationEntry[] list for the specified
	 * 		application name.
	 */
	public synchronized AppConfigurationEntry[] getAppConfigurationEntry(String appName)
	{
		if (!appName.equalsIgnoreCase("SSSW"))
			return null;
		
		refresh();

		return m_appConfigEntries;
	}
	
	public void refresh()
	{
		HashMap options = new HashMap();
		options.put("debug","false");

		Vector acEntries = new Vector();
		
		if (!m_server.getProperties().getBoolean(
				m_server,
				"com.syrorio.srv.IgnoreSilverSecurity",
				false))
		{
			//add the standard login module
			acEntries.add(new AppConfigurationEntry(
					"com.syrorio.srv.security.SSSWLoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL,
					options));
		}
		
		if (!m_server.getProperties().getBoolean(
				m_server,
				"com.syrorio.srv.IgnoreNTSecurity",
				false))
		{
			//add in the NT Domain login module
			acEntries.add(new AppConfigurationEntry(
					"com.syrorio.srv.security.NTLoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL,
					options));
		}
		if (!m_server.getProperties().getBoolean(
				m_server,
				"com.syrorio.srv.IgnoreLDAPSecurity",
				false))
		{
			acEntries.add(new AppConfigurationEntry(
					"com.syrorio.srv.security.LDAPLoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL,
					options));
		}

		if (!m_server.getProperties().getBoolean(
				m_server,
				"com.syrorio.srv.IgnoreNisPlusSecurity",
				false))
		{
			acEntries.add(new AppConfigurationEntry(
					"com.syrorio.srv.security.NisPlusLoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL,
					options));
		}
		
		if (!m_server.getProperties().getBoolean(
				m_server,
				"com.syrorio.srv.IgnoreCertificateSecurity",
				false))
		{
			//add SSL client certificate support
			acEntries.add(new AppConfigurationEntry(
					"com.syrorio.srv.security.CertificateLoginModule", 
					AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL, 
					options));
		}

		//add anonymous support as the last module
		acEntries.add(new AppConfigurationEntry("com.syrorio.srv.security.AnonymousLoginModule", AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL, options));

		m_appConfigEntries = new AppConfigurationEntry[acEntries.size()];
		acEntries.copyInto(m_appConfigEntries);
	}
}
