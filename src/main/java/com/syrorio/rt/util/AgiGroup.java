package com.syrorio.rt.util;

/**
 * A group of users as the application sees it.
 */
public interface AgiGroup
{
    /** The qualified name of the group (see AgoPrincipalName). */
    String getQualifiedNameString();
}
