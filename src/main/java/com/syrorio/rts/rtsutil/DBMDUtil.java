package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgMetaData;

import java.util.Objects;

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
    /**
     * Moves the foreign keys of each table of the database up beside the tables, each marked with
     * its table's name in _Table.
     */
    public static void shiftFKeyMetaAsPeers(AgMetaData dbMeta)
    {
        for (AgMetaData table = dbMeta.getFirstChild(); null != table; table = table.getNextMetaData())
        {
            if (!isTableMeta(table))
                continue;
            AgMetaData key = table.getFirstChild();
            while (null != key)
            {
                AgMetaData next = key.getNextMetaData();
                if (isForeignKeyMeta(key))
                {
                    key.remove();
                    key.setValue("_Table", table.getNameProperty());
                    dbMeta.appendTail(key);
                }
                key = next;
            }
        }
    }

    /**
     * Moves each foreign key that stands beside the tables (as shiftFKeyMetaAsPeers left it) back
     * into the table its _Table names. A key whose table is not in dbMeta goes into a copy of
     * that table from schema, which is added to dbMeta; a key whose table is in neither stays.
     */
    public static void shiftFKeyMetaAsChildren(AgMetaData dbMeta, AgMetaData schema)
    {
        AgMetaData key = dbMeta.getFirstChild();
        while (null != key)
        {
            AgMetaData next = key.getNextMetaData();
            String tableName = isForeignKeyMeta(key) ? key.getStringValue("_Table", null) : null;
            if (null != tableName)
            {
                AgMetaData table = dbMeta.findChild(TABLE, "Name", tableName);
                if (null == table && null != schema && null != (table = schema.findChild(TABLE, "Name", tableName)))
                {
                    table = (AgMetaData) table.clone();
                    dbMeta.appendTail(table);
                }
                if (null != table)
                {
                    key.remove();
                    key.deleteProperty("_Table");
                    table.appendTail(key);
                }
            }
            key = next;
        }
    }

    /**
     * What a holds that b doesn't: a node of a's type with the values of a that b lacks or holds
     * otherwise, and the children of a (matched in b by type and Name, or by type alone when unnamed) that differ, each reduced
     * the same way. A node with no values and no children means a adds nothing to b.
     */
    public static AgMetaData subtract(AgMetaData a, AgMetaData b)
    {
        AgMetaData diff = new AgMetaData(a.getType());
        for (int i = 0; i < a.getValueCount(); i++)
        {
            String name = a.getName(i);
            if (!Objects.deepEquals(a.getValue(i), b.getProperty(name)))
                diff.setProperty(name, a.getValue(i));
        }
        for (AgMetaData child = a.getFirstChild(); null != child; child = child.getNextMetaData())
        {
            String name = child.getNameProperty();
            AgMetaData other = b.findChild(child.getType(), null == name ? null : "Name", name);
            if (null == other)
            {
                diff.appendTail((AgMetaData) child.clone());
                continue;
            }
            AgMetaData childDiff = subtract(child, other);
            if (childDiff.getValueCount() > 0 || null != childDiff.getFirstChild())
            {
                childDiff.setProperty("Name", name);
                diff.appendTail(childDiff);
            }
        }
        return diff;
    }
}
