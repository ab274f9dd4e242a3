package com.syrorio.srv.resources;

import java.util.Enumeration;

/**
 * Gives the names of the users or groups of another enumeration as Strings, so they can be
 * sorted.
 */
public class UserNameEnumeration implements Enumeration
{
    private Enumeration m_names;

    public UserNameEnumeration(Enumeration names)
    {
        m_names = names;
    }

    public boolean hasMoreElements()
    {
        return m_names.hasMoreElements();
    }

    public Object nextElement()
    {
        Object next = m_names.nextElement();
        return (next == null) ? null : next.toString();
    }
}
