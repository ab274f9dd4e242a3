package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgMetaData;

/**
 * Versioning of a table: a table entry that names a version table in its "^VersionedName"
 * property keeps its earlier rows there.
 */
public class AgVersionTable
{
    private static final String s_VERSIONED_NAME = "^VersionedName";

    public static boolean versioningOn(AgMetaData tableMeta)
    {
        return null != tableMeta && null != tableMeta.getStringValue(s_VERSIONED_NAME, null);
    }

    /**
     * True when the new table entry turns versioning on for a table that had it off.
     */
    public static boolean addVersioning(AgMetaData curTableMeta, AgMetaData newTableMeta)
    {
        return !versioningOn(curTableMeta) && versioningOn(newTableMeta);
    }
}
