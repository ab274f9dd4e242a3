package com.syrorio.rt.util;

import java.text.Collator;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Sorts strings in the order of a locale.
 */
public class StringSort
{
    private final Collator m_collator;

    public StringSort(Locale locale)
    {
        m_collator = Collator.getInstance(locale != null ? locale : Locale.getDefault());
    }

    /** The strings of e in the locale's order, or in the reverse order when descending. */
    public Enumeration sort(Enumeration e, boolean descending)
    {
        Vector v = new Vector();
        while (e.hasMoreElements())
            v.addElement(e.nextElement());
        Collections.sort(v, descending ? Collections.reverseOrder(m_collator) : m_collator);
        return v.elements();
    }
}
