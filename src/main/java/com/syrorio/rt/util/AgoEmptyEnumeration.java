/*
 * An Enumeration that is empty from the start and stays so.
 */
package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration of nothing.
 */
public class AgoEmptyEnumeration implements Enumeration
{
    public boolean hasMoreElements()
    {
        return false;
    }

    /**
     * Throws as any exhausted Enumeration does, since hasMoreElements is always false.
     */
    public Object nextElement()
    {
        throw new NoSuchElementException();
    }
}
