/*
 * Holds a value with an integer type code and a width exactly as given to the constructor; the
 * getters return them unchanged.
 */
package com.syrorio.srv.dbutil;

public class ConvertInfo
{
	int m_javaType;
	int m_width;
	Object m_value;

	public ConvertInfo(int javaType, Object value, int width)
	{
		m_javaType = javaType;
		m_value = value;
		m_width = width;
	}

	public int getType()
	{
		return m_javaType;
	}

	public Object getValue()
	{
			return m_value;
	}

	public int getWidth()
		{
			return m_width;
		}

}
