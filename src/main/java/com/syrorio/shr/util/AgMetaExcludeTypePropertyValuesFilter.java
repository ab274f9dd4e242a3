package com.syrorio.shr.util;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaDataStreamer;

/**
 * Leaves out of a streamed or cloned schema each node that a rule excludes: its type is the
 * rule's and its property has one of the rule's values.
 */
public class AgMetaExcludeTypePropertyValuesFilter implements AgiMetaStreamFilter
{
    private final AgoMetaTypePropertyValueTuple[] m_rules;

    public AgMetaExcludeTypePropertyValuesFilter(AgoMetaTypePropertyValueTuple[] rules)
    {
        m_rules = rules;
    }

    public AgoMetaTypePropertyValueTuple[] getExclusionValues()
    {
        return m_rules;
    }

    public int getHints()
    {
        return HINT_NODES;
    }

    public boolean okToEmitNode(AgMetaData meta)
    {
        for (int i = 0; i < m_rules.length; i++)
            if (m_rules[i].getType().equals(meta.getType()) && m_rules[i].matches(meta.getStringValue(m_rules[i].getProperty())))
                return false;
        return true;
    }

    public void emitProperties(MetaDataStreamer mds, AgMetaData meta)
    {
    }

    public boolean okToEmitProperty(AgMetaData meta, String propname)
    {
        return true;
    }
}
