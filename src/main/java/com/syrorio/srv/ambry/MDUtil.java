package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgConnection;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Helpers on schema metadata.
 */
public class MDUtil
{
    /**
     * The change state an editor put on an entry (1 added, 2 removed, 3 changed, g_Replace
     * replaced); -1 when it has none.
     */
    public static int getState(AgMetaData meta)
    {
        return meta.getIntValue("State", -1);
    }

    /**
     * True for entries that are database objects (tables and views) rather than the designer's
     * own entries.
     */
    public static boolean isDBMeta(AgMetaData meta)
    {
        String type = meta.getType();
        return "TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type);
    }

    /**
     * True when the entry and its children carry only user properties (names starting with "!")
     * besides their name and state.
     */
    public static boolean hasOnlyUserProps(AgMetaData meta)
    {
        for (int i = 0; i < meta.getValueCount(); i++) {
            String name = meta.getName(i);
            if (!name.startsWith("!") && !"Name".equalsIgnoreCase(name) && !"State".equalsIgnoreCase(name))
                return false;
        }
        for (AgMetaData m = meta.getFirstChild(); null != m; m = m.getNextMetaData())
            if (!hasOnlyUserProps(m))
                return false;
        return true;
    }

    /**
     * Folds the names of the schema's tables, views and columns to the case the database stores
     * unquoted identifiers in, so that they match what its metadata reports.
     */
    public static AgMetaData adjustSystemTables(AgConnection dbConn, AgMetaData schema) throws SQLException
    {
        if (null == schema)
            return null;
        DatabaseMetaData dmd = dbConn.getMetaData();
        boolean upper = dmd.storesUpperCaseIdentifiers();
        boolean lower = dmd.storesLowerCaseIdentifiers();
        if (upper || lower)
            foldNames(schema, upper);
        return schema;
    }

    private static void foldNames(AgMetaData parent, boolean upper)
    {
        for (AgMetaData m = parent.getFirstChild(); null != m; m = m.getNextMetaData()) {
            String type = m.getType();
            if ("TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type) || "COLUMN".equalsIgnoreCase(type)) {
                String name = m.getNameProperty();
                if (null != name)
                    m.setValue("Name", upper ? name.toUpperCase() : name.toLowerCase());
                foldNames(m, upper);
            }
        }
    }
}
