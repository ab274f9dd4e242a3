package com.syrorio.rt.util;

import java.util.Enumeration;

/**
 * A user as the application sees it.
 */
public interface AgiUser
{
    /** The groups the user belongs to (AgiGroup), or null when they can't be found. */
    Enumeration enumerateGroups();
}
