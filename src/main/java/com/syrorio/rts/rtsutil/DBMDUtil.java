package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgMetaData;

/**
 * Tells the node types of database schema metadata apart: a DATABASE holds TABLE, VIEW and INDEX
 * nodes, and a TABLE holds COLUMN, PRIMARYKEY and FOREIGNKEY nodes.
 */
public class DBMDUtil
{
    public static final String TABLE = "TABLE";
    public static final String COLUMN = "COLUMN";
    public static final String PRIMARYKEY = "PRIMARYKEY";
    public static final String FOREIGNKEY = "FOREIGNKEY";
    public static final String INDEX = "INDEX";

    private DBMDUtil()
    {
    }

    public static boolean isTableType(String type)      { return TABLE.equals(type); }
    public static boolean isColumnType(String type)     { return COLUMN.equals(type); }
    public static boolean isPrimaryKeyType(String type) { return PRIMARYKEY.equals(type); }
    public static boolean isForeignKeyType(String type) { return FOREIGNKEY.equals(type); }
    public static boolean isIndexType(String type)      { return INDEX.equals(type); }

    public static boolean isTableMeta(AgMetaData meta)      { return null != meta && isTableType(meta.getType()); }
    public static boolean isColumnMeta(AgMetaData meta)     { return null != meta && isColumnType(meta.getType()); }
    public static boolean isPrimaryKeyMeta(AgMetaData meta) { return null != meta && isPrimaryKeyType(meta.getType()); }
    public static boolean isForeignKeyMeta(AgMetaData meta) { return null != meta && isForeignKeyType(meta.getType()); }
    public static boolean isIndexMeta(AgMetaData meta)      { return null != meta && isIndexType(meta.getType()); }
}
