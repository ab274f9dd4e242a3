package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

/**
 * Message bundle of one package. new AgoRsrcMgr("com/x/y/", "NameRsrc%1.123") reads
 * NameRsrc.properties (and NameRsrc_&lt;locale&gt;.properties where present) from com/x/y/ on the
 * class path; the key of a text is its message number. In a text, %1, %2, ... stand for the
 * message arguments in order.
 */
public class AgoRsrcMgr
{
    private final String m_path;
    private final String m_baseName;
    private final Hashtable m_bundles = new Hashtable();

    public AgoRsrcMgr(String path, String name)
    {
        m_path = (path == null) ? "" : path;
        int pct = name.indexOf('%');
        m_baseName = (pct < 0) ? name : name.substring(0, pct);
    }

    public String getString(int id)
    {
        return getString(id, (Locale)null);
    }

    /**
     * dialect is the session's dialect code; the texts are shipped in one dialect only.
     */
    public String getString(int id, int dialect)
    {
        return getString(id);
    }

    public String getString(int id, Locale locale)
    {
        String key = String.valueOf(id);
        if (locale != null) {
            String s = getBundle("_" + locale.toString()).getProperty(key);
            if (s == null)
                s = getBundle("_" + locale.getLanguage()).getProperty(key);
            if (s != null)
                return s;
        }
        String s = getBundle("").getProperty(key);
        // A number with no text still names the bundle and the number, so the message is traceable.
        return (s != null) ? s : m_baseName + "#" + id;
    }

    public String buildMessage(int id, String arg1, String arg2)
    {
        return buildMessage(id, (Locale)null, arg1, arg2);
    }

    public String buildMessage(int id, Locale locale, String arg1, String arg2)
    {
        return buildMessage(id, locale, new String[] { arg1, arg2 });
    }

    public String buildMessage(int id, String[] args)
    {
        return buildMessage(id, (Locale)null, args);
    }

    public String buildMessage(int id, Locale locale, String[] args)
    {
        return substitute(getString(id, locale), args);
    }

    /**
     * Puts args[n-1] in the place of each %n (n from 1 to 9); a missing or null argument leaves
     * an empty place. "%%" stands for a single percent sign.
     */
    public static String substitute(String text, String[] args)
    {
        StringBuffer sb = new StringBuffer(text.length() + 32);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < text.length()) {
                char d = text.charAt(i + 1);
                if (d >= '1' && d <= '9') {
                    int n = d - '1';
                    if (args != null && n < args.length && args[n] != null)
                        sb.append(args[n]);
                    i++;
                    continue;
                }
                if (d == '%') {
                    sb.append('%');
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private Properties getBundle(String suffix)
    {
        synchronized (m_bundles) {
            Properties p = (Properties)m_bundles.get(suffix);
            if (p == null) {
                p = new Properties();
                String res = m_path + m_baseName + suffix + ".properties";
                ClassLoader cl = AgoRsrcMgr.class.getClassLoader();
                InputStream in = (cl != null) ? cl.getResourceAsStream(res) : ClassLoader.getSystemResourceAsStream(res);
                if (in != null) {
                    try {
                        p.load(in);
                    }
                    catch (IOException e) {
                        AGC.printStackTrace(e);
                    }
                    finally {
                        try { in.close(); } catch (IOException e) { }
                    }
                }
                m_bundles.put(suffix, p);
            }
            return p;
        }
    }
}
