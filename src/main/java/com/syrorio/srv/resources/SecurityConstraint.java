/*
 * Holds one constraint from a web.xml file: its web resource collections, the authorized role
 * names, and the transport guarantee as an int. The constructor sets all three and the getters
 * only read them.
 */
package com.syrorio.srv.resources;

import java.util.ArrayList;

/**
 * Container for the securityConstraint sections in the web.xml files.
 */
class SecurityConstraint
{

	private ArrayList m_webResourceCollections = null;
	private String[] m_authorizedRoles = null;
	private int m_transportGuarantee = 0;

	public SecurityConstraint(ArrayList wrcs, String[] authRoles, int transportGuarantee)
	{
		m_authorizedRoles = authRoles;
		m_webResourceCollections = wrcs;
		m_transportGuarantee = transportGuarantee;
	}

	public String[] getAuthorizedRoles()
	{
		return m_authorizedRoles;
	}

	public ArrayList getWebResourceCollections()
	{
		return m_webResourceCollections;
	}

	public int getTransportGuarantee()
	{
		return m_transportGuarantee;
	}

}
