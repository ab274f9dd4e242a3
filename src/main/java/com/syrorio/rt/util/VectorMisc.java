package com.syrorio.rt.util;

import java.util.Vector;

/**
 * Vector helpers.
 */
public class VectorMisc
{
    public static String[] toStringArray(Vector v)
    {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** Adds the elements of from at the end of to (PvDBMeta merges a new list into the one it was given). */
    public static void appendElements(Vector from, Vector to)
    {
        for (int i = 0; i < from.size(); i++)
            to.addElement(from.elementAt(i));
    }
}
