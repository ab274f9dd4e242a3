package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgMetaData;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The properties an administered element knows, and their conversion between a property table
 * (name to value) and the element's metadata (one value per property). Up to three tables of
 * properties are given, each with the version of its property set; a null table adds nothing.
 */
public class PvAdmPropertyMgr
{
    private Hashtable m_props = new Hashtable();

    public PvAdmPropertyMgr(PvAdmProperty[] props, int propsVersion,
                            PvAdmProperty[] moreProps, int morePropsVersion,
                            PvAdmProperty[] lastProps, int lastPropsVersion)
    {
        addProps(props);
        addProps(moreProps);
        addProps(lastProps);
    }

    private void addProps(PvAdmProperty[] props)
    {
        if (props != null)
            for (int i = 0; i < props.length; i++)
                m_props.put(props[i].getName(), props[i]);
    }

    public boolean isValidProperty(String name)
    {
        return m_props.containsKey(name);
    }

    public boolean isPropertyReadOnly(String name)
    {
        PvAdmProperty prop = (PvAdmProperty) m_props.get(name);
        return prop != null && prop.isReadOnly();
    }

    public boolean isPropertyWriteOnly(String name)
    {
        PvAdmProperty prop = (PvAdmProperty) m_props.get(name);
        return prop != null && prop.isWriteOnly();
    }

    /** Null when the value fits the property's type, else the name of that type. */
    public String isValidValueType(String name, Object value)
    {
        PvAdmProperty prop = (PvAdmProperty) m_props.get(name);
        return (prop == null) ? null : PvAdmProperty.checkValueType(prop.getValueType(), value);
    }

    /**
     * The metadata of a property table. writableOnly leaves out the read-only properties,
     * skipUnknown the names that are no property; other names are copied as they are.
     */
    public AgMetaData propsToMetaData(Hashtable props, boolean writableOnly, boolean skipUnknown)
    {
        AgMetaData meta = new AgMetaData();
        for (Enumeration e = props.keys(); e.hasMoreElements(); )
        {
            String name = (String) e.nextElement();
            if (isCopied(name, writableOnly, skipUnknown))
                meta.setValue(name, props.get(name));
        }
        return meta;
    }

    /**
     * The property table of metadata, each value converted to its property's type (metadata
     * read back from the database may hold them as text). The flags are those of propsToMetaData.
     */
    public Hashtable propsFromMetaData(AgMetaData meta, boolean writableOnly, boolean skipUnknown)
    {
        Hashtable props = new Hashtable();
        for (int i = 0; i < meta.getValueCount(); i++)
        {
            String name = meta.getName(i);
            if (!isCopied(name, writableOnly, skipUnknown))
                continue;
            Object value = meta.getValue(i);
            PvAdmProperty prop = (PvAdmProperty) m_props.get(name);
            if (prop != null && value instanceof String)
            {
                if (prop.getValueType() == PvAdmProperty.PROPVAL_TYPE_INTEGER.intValue())
                    value = AgConvert.toInteger(value);
                else if (prop.getValueType() == PvAdmProperty.PROPVAL_TYPE_BOOLEAN.intValue())
                    value = AgConvert.toBoolean((String) value);
            }
            if (value != null)
                props.put(name, value);
        }
        return props;
    }

    private boolean isCopied(String name, boolean writableOnly, boolean skipUnknown)
    {
        PvAdmProperty prop = (PvAdmProperty) m_props.get(name);
        if (prop == null)
            return !skipUnknown;
        return !(writableOnly && prop.isReadOnly());
    }
}
