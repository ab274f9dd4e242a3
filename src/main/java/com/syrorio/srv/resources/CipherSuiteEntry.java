/*
 * Immutable record of one cipher suite's numeric value, name, description, kind and enabled flag.
 * CipherSuiteData replaces an entry with a new one to change its flag.
 */
package com.syrorio.srv.resources;

public class CipherSuiteEntry
{

	private short m_value;
	private String m_name;
	private String m_description;
	private String m_type;
	private Boolean m_enabled;

	public CipherSuiteEntry( short value,
	  String name,
	  String description,
	  String type,
	  Boolean enabled ) {
			m_value = value;
			m_name = name;
			m_description = description;
			m_type = type;
			m_enabled = enabled;
		}

	public short getValue()
	{
		return m_value;
	}

	public String getName()
	{
		return m_name;
	}

	public String getDescription()
	{
		return m_description;
	}

	public String getType()
	{
		return m_type;
	}

	public Boolean getEnabled()
	{
		return m_enabled;
	}
}
