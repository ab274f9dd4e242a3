package com.syrorio.srv.ejb2.csiv2;

import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.srv.api.AgiHttpd;

import java.util.Arrays;

/**
 * The CSIv2 security requirements of one bean: the key under which the server's
 * security policy manager keeps the policy made for them (equal requirements share
 * one policy).
 */
public class AgoCsiv2Info
{
	private int[]			m_suiteIds;
	private boolean			m_requiredAuth;
	private boolean			m_suitesDeclared;

	public AgoCsiv2Info(AgiHttpd server, SecurityCurrent securityCurrent, CipherSuite[] suites,
		boolean requiredAuth, boolean suitesDeclared)
	{
		m_suiteIds = new int[suites.length];
		for (int i = 0; i < suites.length; i++)
			m_suiteIds[i] = suites[i].getId();
		m_requiredAuth = requiredAuth;
		m_suitesDeclared = suitesDeclared;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof AgoCsiv2Info))
			return false;
		AgoCsiv2Info other = (AgoCsiv2Info)o;
		return Arrays.equals(m_suiteIds, other.m_suiteIds) && m_requiredAuth == other.m_requiredAuth
			&& m_suitesDeclared == other.m_suitesDeclared;
	}

	public int hashCode()
	{
		return Arrays.hashCode(m_suiteIds) * 4 + (m_requiredAuth ? 2 : 0) + (m_suitesDeclared ? 1 : 0);
	}
}
