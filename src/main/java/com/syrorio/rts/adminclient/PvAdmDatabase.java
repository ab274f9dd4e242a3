package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgMetaData;
import java.util.Hashtable;

/**
 * Converts a database's properties, as AgiAdmDatabase names them, to and from the database's
 * metadata, which names them as the server's database environment does. The "s" names are those
 * of the system database of a shadowed database.
 */
public class PvAdmDatabase
{
    /** Property name, metadata name, and whether the property is read-only. */
    private static final Object[] g_names = {
        "DBName",       "Name",         Boolean.TRUE,
        "DBUser",       "User",         Boolean.FALSE,
        "DBPassword",   "Passwd",       Boolean.FALSE,
        "JDBCURL",      "JdbcURL",      Boolean.FALSE,
        "JDBCURLattr",  "JdbcURLAttr",  Boolean.FALSE,
        "JDBCDriver",   "JdbcDriver",   Boolean.TRUE,
        "LDSKey",       "LDSKey",       Boolean.TRUE,
        "DBDriver",     "DBDriver",     Boolean.TRUE,
        "MinConns",     "MinConns",     Boolean.FALSE,
        "MaxConns",     "MaxConns",     Boolean.FALSE,
        "IsShadowed",   "Shadowed",     Boolean.TRUE,
        "sDBName",      "sDBName",      Boolean.TRUE,
        "sDBUser",      "sUser",        Boolean.FALSE,
        "sDBPassword",  "sPasswd",      Boolean.FALSE,
        "sJDBCURL",     "sJdbcURL",     Boolean.FALSE,
        "sJDBCURLattr", "sJdbcURLAttr", Boolean.FALSE,
        "sJDBCDriver",  "sJdbcDriver",  Boolean.TRUE,
        "sLdsKey",      "sLdsKey",      Boolean.TRUE,
        "sDBDriver",    "sDBDriver",    Boolean.TRUE,
        "sMinConns",    "sMinConns",    Boolean.FALSE,
        "sMAxConns",    "sMAxConns",    Boolean.FALSE,
        "UniqueId",     "UUID",         Boolean.TRUE
    };

    /** All the properties the metadata holds. */
    public static Hashtable dbPropsFromMetaData(AgMetaData meta)
    {
        return dbPropsFromMetaData(meta, true);
    }

    /** The properties the metadata holds; without withReadOnly only those that may be set. */
    public static Hashtable dbPropsFromMetaData(AgMetaData meta, boolean withReadOnly)
    {
        Hashtable props = new Hashtable();
        for (int i = 0; i < g_names.length; i += 3)
        {
            Object value = meta.getProperty((String) g_names[i+1]);
            if (value != null && (withReadOnly || !((Boolean) g_names[i+2]).booleanValue()))
                props.put(g_names[i], value);
        }
        return props;
    }

    /** The metadata of the properties; names that are no database property are left out. */
    public static AgMetaData dbPropsToMetaData(Hashtable props)
    {
        AgMetaData meta = new AgMetaData();
        for (int i = 0; i < g_names.length; i += 3)
            meta.setValue((String) g_names[i+1], props.get(g_names[i]));
        return meta;
    }
}
