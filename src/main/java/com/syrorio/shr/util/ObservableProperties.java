package com.syrorio.shr.util;

import java.io.File;
import java.util.Properties;

/**
 * Settings (name = text) with typed reads that fall back to the caller's default when a setting
 * is absent or not of the type, and a write that tells whether it changed anything.
 */
public class ObservableProperties extends Properties
{
    public ObservableProperties()
    {
        super();
    }

    /** Settings holding a copy of those of props. */
    public ObservableProperties(Properties props)
    {
        super();
        for (String name : props.stringPropertyNames())
            put(name, props.getProperty(name));
    }

    /** Copies every setting of props into these settings. */
    public synchronized void setAllProperties(Properties props)
    {
        for (String name : props.stringPropertyNames())
            put(name, props.getProperty(name));
    }

    /** Sets name to value; true when that changed the setting. */
    public synchronized boolean putValue(String name, String value)
    {
        Object old = put(name, value);
        return !value.equals(old);
    }

    public String getString(String name, String def)
    {
        String v = getProperty(name);
        return (v != null) ? v : def;
    }

    /** "true" or "false" in any case; def otherwise. */
    public boolean getBoolean(String name, boolean def)
    {
        String v = getProperty(name);
        if (v != null && v.trim().equalsIgnoreCase("true"))
            return true;
        if (v != null && v.trim().equalsIgnoreCase("false"))
            return false;
        return def;
    }

    public int getInteger(String name, int def)
    {
        String v = getProperty(name);
        try {
            return (v != null) ? Integer.parseInt(v.trim()) : def;
        }
        catch (NumberFormatException e) {
            return def;
        }
    }

    public double getDouble(String name, double def)
    {
        String v = getProperty(name);
        try {
            return (v != null) ? Double.parseDouble(v.trim()) : def;
        }
        catch (NumberFormatException e) {
            return def;
        }
    }

    /** The items of a list setting, separated by commas, bars (as CipherSuiteData joins them) or white space. */
    public String[] getStringArray(String name, String[] def)
    {
        String v = getProperty(name);
        if (v == null || v.trim().length() == 0)
            return def;
        return v.trim().split("[,|\\s]+");
    }

    public File getFile(String name, File def)
    {
        String v = getProperty(name);
        return (v != null && v.trim().length() > 0) ? new File(v.trim()) : def;
    }
}
