package com.syrorio.shr.util;

import java.util.Vector;

/**
 * Applies exclusion rules to a list of names: filterPropertyValues(key, names) takes out each
 * name that a rule excludes whose type (the names are then those of objects of the type) or
 * property (the names are values of it, such as owners) is key.
 */
public class AgVectorTypePropertyValuesFilter
{
    private final AgoMetaTypePropertyValueTuple[] m_rules;

    public AgVectorTypePropertyValuesFilter(AgoMetaTypePropertyValueTuple[] rules)
    {
        m_rules = rules;
    }

    public void filterPropertyValues(String key, Vector names)
    {
        for (int i = names.size() - 1; i >= 0; i--) {
            String name = (String)names.elementAt(i);
            for (int r = 0; r < m_rules.length; r++) {
                if ((key.equals(m_rules[r].getType()) || key.equals(m_rules[r].getProperty())) && m_rules[r].matches(name)) {
                    names.removeElementAt(i);
                    break;
                }
            }
        }
    }
}
