package com.syrorio.srv.mail;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Base token that has a list of mime parameters.
* It has a dual-faceted 'list + hashtable' treatment in
* order to maintain lists of parameters exactly as parsed,
* while also allowing parameters to be found by name
* in a case insensitive way.
* c.f. TokMIMECONTENT, TokMIMEDISPOSITION
*/
public class TokMIMEPARAMETERIZED extends Tok
{
	private Vector m_parameterlist;
	private Hashtable m_parametertable;

	/**
	 * Returns the parameter's value token, not the TokMIMEPARAMETER. Gives null when no parameters
	 * are set or the name is absent.
	 */
	public Tok getParameter(String attribute)
	{
		if (null == m_parametertable)
			return null;

		return (Tok)m_parametertable.get(attribute.toLowerCase());
	}

	/**
	 * The list and the table are created together, so the table is non-null exactly when the list
	 * is.
	 */
	public void setParameter(TokMIMEPARAMETER parameter)
	{
		if (null == m_parameterlist)
		{
			m_parameterlist = new Vector();
			m_parametertable = new Hashtable();
		}

		m_parameterlist.addElement(parameter);
		// On a duplicate attribute the list keeps both entries, but the table keeps only the last
		// value. "Charset" and "charset" count as the same key.
		m_parametertable.put(parameter.getAttribute().toString().toLowerCase(), parameter.getValue());
	}

	public Enumeration parameters()
	{
		if (null == m_parameterlist)
			return new Vector().elements();
		else
			return m_parameterlist.elements();
	}
}
