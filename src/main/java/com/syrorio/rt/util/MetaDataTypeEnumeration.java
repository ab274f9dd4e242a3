package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates a node and the siblings that follow it, keeping those of the given type (compared
 * ignoring case); a null type keeps all.
 */
public class MetaDataTypeEnumeration implements Enumeration
{
    private final String m_type;
    private AgMetaData m_next;

    public MetaDataTypeEnumeration(AgMetaData first, String type)
    {
        m_type = type;
        m_next = skip(first);
    }

    private AgMetaData skip(AgMetaData m)
    {
        while (null != m && null != m_type && !m_type.equalsIgnoreCase(m.getType())) {
            m = m.getNextMetaData();
        }
        return m;
    }

    public boolean hasMoreElements()
    {
        return null != m_next;
    }

    public Object nextElement()
    {
        if (null == m_next) {
            throw new NoSuchElementException();
        }
        AgMetaData m = m_next;
        m_next = skip(m.getNextMetaData());
        return m;
    }
}
