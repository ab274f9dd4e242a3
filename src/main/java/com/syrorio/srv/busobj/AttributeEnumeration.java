/*
 * Copies the names in a Set into an array when built and then hands them out one at a time in the
 * set's iteration order; later changes to the set are not seen.
 */
package com.syrorio.srv.busobj;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An implementation of Enumeration that returns a list
 * of objects within a Set.
 */
class AttributeEnumeration implements Enumeration
{
	private String [] m_names;
	private int m_index = 0;

	public AttributeEnumeration(Set names)
	{
		int i = 0;
		// Each element is cast to String, so any other type fails with ClassCastException; an
		// empty set yields no elements.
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
