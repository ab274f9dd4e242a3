/*
 * Copies a Set of init-parameter names into an array when built and then walks that array, so the
 * enumeration stays fixed even if the set changes afterwards.
 */
package com.syrorio.srv.busobj;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An implementation of Enumeration that returns a list
 * of initialization parameter names for a servlet.
 */
class InitParameterEnumeration implements Enumeration
{
	private String [] m_names;
	private int m_index = 0;

	public InitParameterEnumeration(Set names)
	{
		int i = 0;
		// Array is sized from size() up front; for an empty set hasMoreElements is false at once.
		m_names = new String[names.size()];
		Iterator itr = names.iterator();
		while (itr.hasNext())
		{
			m_names[i++] = (String)itr.next();
		}
		m_index = 0;
	}

	public boolean hasMoreElements()
	{
		if (m_names == null)
			return false;

		return (m_index < m_names.length);
	}

	public Object nextElement()
	{
		if (!hasMoreElements())
			throw new NoSuchElementException();

		return (Object)m_names[m_index++];
    }
}
