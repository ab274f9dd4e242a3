package com.syrorio.shr.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Server settings with typed reads. A list value separates its items with '|'.
 */
public class ObservableProperties extends Properties
{
    public ObservableProperties()
    {
        super();
    }

    /**
     * A table holding the entries of props.
     */
    public ObservableProperties(Properties props)
    {
        super();
        setAllProperties(props);
    }

    /**
     * Copies every entry of props into this table.
     */
    public synchronized void setAllProperties(Properties props)
    {
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            String value = props.getProperty(name);
            if (null != value)
                put(name, value);
        }
    }

    /**
     * Sets name to value; false when value is null.
     */
    public synchronized boolean putValue(String name, String value)
    {
        if (null == value)
            return false;
        put(name, value);
        return true;
    }

    public String getString(String name, String def)
    {
        String v = value(name);
        return (null == v) ? def : v;
    }

    /**
     * The trimmed value of name, or null. The typed getters read through here, not through
     * getString, which subclasses redefine.
     */
    private String value(String name)
    {
        String v = getProperty(name);
        return (null == v) ? null : v.trim();
    }

    public boolean getBoolean(String name, boolean def)
    {
        String v = value(name);
        if (null == v)
            return def;
        if ("true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v) || "1".equals(v))
            return true;
        if ("false".equalsIgnoreCase(v) || "no".equalsIgnoreCase(v) || "off".equalsIgnoreCase(v) || "0".equals(v))
            return false;
        return def;
    }

    public int getInteger(String name, int def)
    {
        String v = value(name);
        try {
            return (null == v) ? def : Integer.parseInt(v);
        } catch (NumberFormatException x) {
            return def;
        }
    }

    public double getDouble(String name, double def)
    {
        String v = value(name);
        try {
            return (null == v) ? def : Double.parseDouble(v);
        } catch (NumberFormatException x) {
            return def;
        }
    }

    public File getFile(String name, File def)
    {
        String v = value(name);
        return (null == v) ? def : new File(v);
    }

    /**
     * The items of a list value, for example "a|b" gives { "a", "b" }.
     */
    public String[] getStringArray(String name, String[] def)
    {
        String v = value(name);
        if (null == v)
            return def;
        StringTokenizer tok = new StringTokenizer(v, "|");
        String[] items = new String[tok.countTokens()];
        for (int i = 0; i < items.length; i++)
            items[i] = tok.nextToken().trim();
        return items;
    }
}
