package com.syrorio.rt.jndi;

/**
 * The base of the server's naming contexts. Names of users and groups may hold the composite
 * name separator ("/"); escapeName makes such a name one component of a JNDI composite name.
 */
public class AgCtx
{
    private static final String COMPOSITE_META = "/\\\"'";

    /** Escapes the composite name separator, the escape character and quotes with a backslash. */
    public static String escapeName(String name)
    {
        return escape(name, COMPOSITE_META);
    }

    /**
     * Escapes only the composite name separator: an LDAP distinguished name keeps its own
     * backslash escapes for the directory.
     */
    public static String escapeNameLDAP(String name)
    {
        return escape(name, "/");
    }

    /** Undoes escapeName: a backslash takes the next character as it is. */
    public static String unescapeName(String name)
    {
        if (name == null || name.indexOf('\\') < 0)
            return name;
        StringBuffer buf = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c == '\\' && i + 1 < name.length())
                c = name.charAt(++i);
            buf.append(c);
        }
        return buf.toString();
    }

    private static String escape(String name, String meta)
    {
        if (name == null)
            return null;
        StringBuffer buf = new StringBuffer(name.length() + 4);
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (meta.indexOf(c) >= 0)
                buf.append('\\');
            buf.append(c);
        }
        return buf.toString();
    }
}
