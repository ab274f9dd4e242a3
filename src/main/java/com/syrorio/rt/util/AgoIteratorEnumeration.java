/*
 * Adapts an Iterator to the Enumeration interface; the locale and string array enumerations pass
 * it the iterator of an array's list view.
 */
package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * The elements of an iterator as an enumeration.
 */
public class AgoIteratorEnumeration implements Enumeration
{
    /**
     * Each call reads through to this iterator, so nextElement past the end throws as next does.
     */
    private final Iterator m_it;

    public AgoIteratorEnumeration(Iterator it)
    {
        m_it = it;
    }

    public boolean hasMoreElements()
    {
        return m_it.hasNext();
    }

    public Object nextElement()
    {
        return m_it.next();
    }
}
