package com.syrorio.rt.util;

/**
 * Helpers for the metadata of designed objects (forms, views, agents, pages).
 */
public class MDHelper
{
    /** The value that holds the version of an object's metadata layout. */
    public static final String VERSION = "Version";

    /** The metadata layout version of an object, 0 when the metadata has none. */
    public static int getMetaDataVersion(AgMetaData meta)
    {
        return meta.getIntValue(VERSION, 0);
    }
}
