package com.syrorio.rt.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Sorts objects in place, ascending or descending: strings and other Comparable objects by their
 * own order, other objects by their name (a getName() method) or else their text.
 */
public class Qsort
{
    private static final Comparator ORDER = new Comparator() {
        public int compare(Object a, Object b)
        {
            if (a instanceof Comparable && a.getClass().isInstance(b))
                return ((Comparable)a).compareTo(b);
            return String.valueOf(key(a)).compareTo(String.valueOf(key(b)));
        }
    };

    private static Object key(Object o)
    {
        if (o == null)
            return null;
        try {
            Method m = o.getClass().getMethod("getName");
            return m.invoke(o);
        }
        catch (Exception e) {
            return o.toString();
        }
    }

    public static void sort(Object[] a, boolean descending)
    {
        Arrays.sort(a, descending ? Collections.reverseOrder(ORDER) : ORDER);
    }

    public static void sort(Vector v, boolean descending)
    {
        Collections.sort(v, descending ? Collections.reverseOrder(ORDER) : ORDER);
    }
}
