package com.syrorio.jdbc.mss.odbc;

/**
 * One data type of the data source, as the connection caches it from the type info: its native
 * name, its SQL type code and its precision.
 */
public class AgOdbcDataTypeProps
{
	protected String m_name;
	protected int m_type;
	protected int m_precision;

	public void setName(String name)
	{
		m_name = name;
	}

	public void setType(int type)
	{
		m_type = type;
	}

	public void setPrecision(int precision)
	{
		m_precision = precision;
	}
}
