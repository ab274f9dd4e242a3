package com.syrorio.shr.util;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;

import java.util.Vector;

/**
 * One rule of what a database platform leaves out of a schema: the nodes of a type (TABLE, VIEW,
 * ...) whose property (Name, Owner, ...) has one of the values. A value may hold the wild cards of
 * SQL LIKE (% any run of chars, _ one char) and matches ignoring case.
 * <p>
 * In a platform profile (its DRIVER node) each rule is a child node
 * <pre>  EXCLUDE { Type = "TABLE"  Property = "Owner"  Values = ["SYS", "MYSQL%"] }</pre>
 */
public class AgoMetaTypePropertyValueTuple
{
    public static final String EXCLUDE = "EXCLUDE";

    private final String m_type;
    private final String m_property;
    private final String[] m_values;

    public AgoMetaTypePropertyValueTuple(String type, String property, String[] values)
    {
        m_type = type;
        m_property = property;
        m_values = values;
    }

    /**
     * The rules of the EXCLUDE children of meta, or null when it has none.
     * @throws AgoException when a rule lacks its type, property or values
     */
    public static AgoMetaTypePropertyValueTuple[] createTuples(AgMetaData meta) throws AgoException
    {
        Vector v = new Vector();
        for (AgMetaData m = meta.getFirstChild(); m != null; m = m.getNextMetaData()) {
            if (!EXCLUDE.equals(m.getType()))
                continue;
            String type = m.getStringValue("Type");
            String property = m.getStringValue("Property");
            String[] values = m.getStringArrayValue("Values");
            if (type == null || property == null || values == null)
                throw new AgoException("An EXCLUDE rule needs Type, Property and Values");
            v.addElement(new AgoMetaTypePropertyValueTuple(type, property, values));
        }
        if (v.isEmpty())
            return null;
        AgoMetaTypePropertyValueTuple[] a = new AgoMetaTypePropertyValueTuple[v.size()];
        v.copyInto(a);
        return a;
    }

    public String getType()
    {
        return m_type;
    }

    public String getProperty()
    {
        return m_property;
    }

    /** True when value is one of the rule's values. */
    public boolean matches(String value)
    {
        for (int i = 0; value != null && i < m_values.length; i++)
            if (like(value.toUpperCase(), 0, m_values[i].toUpperCase(), 0))
                return true;
        return false;
    }

    private static boolean like(String s, int i, String p, int j)
    {
        if (j == p.length())
            return i == s.length();
        char c = p.charAt(j);
        if (c == '%') {
            for (int k = i; k <= s.length(); k++)
                if (like(s, k, p, j + 1))
                    return true;
            return false;
        }
        return i < s.length() && (c == '_' || c == s.charAt(i)) && like(s, i + 1, p, j + 1);
    }
}
