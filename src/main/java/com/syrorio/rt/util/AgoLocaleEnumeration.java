package com.syrorio.rt.util;

import java.util.Arrays;
import java.util.Locale;

/**
 * The locales of an array, in order, as an enumeration.
 */
public class AgoLocaleEnumeration extends AgoIteratorEnumeration
{
    public AgoLocaleEnumeration(Locale[] a)
    {
        super(Arrays.asList(a).iterator());
    }
}
