package com.syrorio.shr.sorter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sorts the keys of tables.
 */
public class Sorter
{
    /** The string keys of table, in ascending order. */
    public static Vector sortStringKeys(Hashtable table)
    {
        Vector keys = new Vector(table.size());
        for (Enumeration e = table.keys(); e.hasMoreElements(); )
            keys.addElement(e.nextElement());
        Collections.sort(keys);
        return keys;
    }
}
