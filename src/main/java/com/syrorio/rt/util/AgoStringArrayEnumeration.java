package com.syrorio.rt.util;

import java.util.Arrays;

/**
 * The strings of an array, in order, as an enumeration.
 */
public class AgoStringArrayEnumeration extends AgoIteratorEnumeration
{
    public AgoStringArrayEnumeration(String[] a)
    {
        super(Arrays.asList(a).iterator());
    }
}
