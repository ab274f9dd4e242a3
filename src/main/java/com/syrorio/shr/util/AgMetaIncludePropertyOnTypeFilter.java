package com.syrorio.shr.util;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaDataStreamer;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps of a tree only the nodes of the given types, and of their values only the given
 * properties (a schema reduced to its databases, tables and views and their names, say).
 */
public class AgMetaIncludePropertyOnTypeFilter implements AgiMetaStreamFilter
{
    private final List m_types;
    private final List m_properties;

    public AgMetaIncludePropertyOnTypeFilter(String[] types, String[] properties)
    {
        m_types = Arrays.asList(types);
        m_properties = Arrays.asList(properties);
    }

    public int getHints()
    {
        return HINT_NODES;
    }

    public boolean okToEmitNode(AgMetaData meta)
    {
        return m_types.contains(meta.getType());
    }

    public void emitProperties(MetaDataStreamer mds, AgMetaData meta)
    {
    }

    public boolean okToEmitProperty(AgMetaData meta, String propname)
    {
        return m_properties.contains(propname);
    }
}
