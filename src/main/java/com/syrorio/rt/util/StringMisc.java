package com.syrorio.rt.util;

import java.nio.charset.Charset;

/**
 * String helpers.
 */
public class StringMisc
{
    /** True for null and for "". */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * The Java name of the character set with the Internet (MIME) name charset; the name itself
     * when Java knows no such set.
     */
    public static String getEncodingName(String charset)
    {
        try {
            return Charset.forName(charset).name();
        }
        catch (IllegalArgumentException e) {
            return charset;
        }
    }

    /** The index of the first char of s that is one of chars, or -1. */
    public static int containsAnyChar(String s, String chars)
    {
        for (int i = 0; i < s.length(); i++)
            if (chars.indexOf(s.charAt(i)) >= 0)
                return i;
        return -1;
    }

    /**
     * s with each char that can't stand in a name (anything but letters, digits and '_')
     * replaced by replacement.
     */
    public static String removeBadCharacters(String s, String replacement)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_')
                sb.append(c);
            else
                sb.append(replacement);
        }
        return sb.toString();
    }

    public static String removeTrailingSlash(String s)
    {
        while (s != null && s.length() > 1 && (s.endsWith("/") || s.endsWith("\\")))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Both null, or of the same length and equal item by item ignoring case. */
    public static boolean equalsIgnoreCase(String[] a, String[] b)
    {
        if (a == null || b == null)
            return a == b;
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null ? b[i] != null : !a[i].equalsIgnoreCase(b[i]))
                return false;
        }
        return true;
    }

    public static boolean startsWithIgnoreCase(String s, String prefix)
    {
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
