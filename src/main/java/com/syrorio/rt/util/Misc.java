package com.syrorio.rt.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Small helpers for arrays, enumerations and numbers.
 */
public class Misc
{
    public static final Integer ZERO = Integer.valueOf(0);
    public static final Integer ONE = Integer.valueOf(1);

    public static Integer getInteger(int i)
    {
        return Integer.valueOf(i);
    }

    /** True for null and for "". */
    public static boolean emptyString(String s)
    {
        return s == null || s.length() == 0;
    }

    /** True when a holds s (compared with equals). */
    public static boolean contains(String[] a, String s)
    {
        if (a == null)
            return false;
        for (int i = 0; i < a.length; i++)
            if (a[i] == null ? s == null : a[i].equals(s))
                return true;
        return false;
    }

    public static void addArrayElementsToVector(Vector v, Object[] a)
    {
        for (int i = 0; i < a.length; i++)
            v.addElement(a[i]);
    }

    /**
     * Puts the elements of e into a, which must be big enough, and returns a.
     */
    public static Object[] enumToArray(Enumeration e, Object[] a)
    {
        for (int i = 0; e.hasMoreElements(); i++)
            a[i] = e.nextElement();
        return a;
    }

    public static ArrayList enumToArrayList(Enumeration e)
    {
        ArrayList list = new ArrayList();
        while (e.hasMoreElements())
            list.add(e.nextElement());
        return list;
    }

    /** Two lower-case hex digits a byte. */
    public static String getHexString(byte[] b)
    {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /** The index of the first place where pattern stands in b, or -1. */
    public static int position(byte[] b, byte[] pattern)
    {
        outer:
        for (int i = 0; i + pattern.length <= b.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (b[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
