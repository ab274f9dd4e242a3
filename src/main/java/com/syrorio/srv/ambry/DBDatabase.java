package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgMetaData;

/**
 * Lookups in a database schema (an AgMetaData whose children are the TABLE, VIEW and INDEX
 * entries).
 */
public class DBDatabase
{
    /**
     * The TABLE entry of the schema with this name, matched without regard to case; null if the
     * schema or the entry is missing.
     */
    public static AgMetaData getTable(AgMetaData schema, String tableName)
    {
        if (null == schema || null == tableName)
            return null;
        return schema.findChildIgnoreCase("TABLE", "Name", tableName);
    }
}
