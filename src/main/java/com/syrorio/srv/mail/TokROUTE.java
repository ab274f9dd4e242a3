/*
 * Collects route domains in order; the vector is made on the first addDomain, so domains returns
 * null before that.
 */
package com.syrorio.srv.mail;

import java.util.Enumeration;
import java.util.Vector;

public class TokROUTE extends Tok {

	private Vector m_domains;

	public void setDomains (Vector domains)
	{
		m_domains = domains;
	}


	public void addDomain (Tok domain)
	{
		if (m_domains == null)
			m_domains = new Vector();

		m_domains.addElement(domain);
	}


	public Enumeration domains ()
	{
		return m_domains == null ? null : m_domains.elements();
	}
	

	/**
	 * Joins non-null domains with comma-space and ends with a colon: a and b give a, b:, and no
	 * domains give an empty string.
	 */
	public String toString ()
    {
		Enumeration e = domains();
		StringBuffer sb = new StringBuffer();
		Tok tok;

		while (e != null && e.hasMoreElements()) {
			if ((tok = (Tok) e.nextElement()) != null) {
				if (sb.length() != 0)
					sb.append(", ");
				sb.append(tok.toString());
			}
		}

		if (sb.length() != 0)
			sb.append(":");

		return sb.toString();
    }

}
