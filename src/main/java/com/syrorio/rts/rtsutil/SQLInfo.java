package com.syrorio.rts.rtsutil;

import java.sql.Types;

/**
 * Translates between java.sql.Types values and their SQL type names, the names the schema files
 * carry in _ColType.
 */
public class SQLInfo
{
    private static final int[] s_types = {
        Types.BIT, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.FLOAT,
        Types.REAL, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL, Types.CHAR, Types.VARCHAR,
        Types.LONGVARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.BINARY, Types.VARBINARY,
        Types.LONGVARBINARY, Types.NULL, Types.OTHER, Types.JAVA_OBJECT, Types.DISTINCT,
        Types.STRUCT, Types.ARRAY, Types.BLOB, Types.CLOB, Types.REF, Types.BOOLEAN
    };

    private static final String[] s_names = {
        "BIT", "TINYINT", "SMALLINT", "INTEGER", "BIGINT", "FLOAT",
        "REAL", "DOUBLE", "NUMERIC", "DECIMAL", "CHAR", "VARCHAR",
        "LONGVARCHAR", "DATE", "TIME", "TIMESTAMP", "BINARY", "VARBINARY",
        "LONGVARBINARY", "NULL", "OTHER", "JAVA_OBJECT", "DISTINCT",
        "STRUCT", "ARRAY", "BLOB", "CLOB", "REF", "BOOLEAN"
    };

    private SQLInfo()
    {
    }

    /**
     * The SQL name of a java.sql.Types value, e.g. Types.VARCHAR gives "VARCHAR"; null when the
     * value is unknown.
     */
    public static String getSQLTypeString(int javaSQLType)
    {
        for (int i = 0; i < s_types.length; i++)
            if (s_types[i] == javaSQLType)
                return s_names[i];
        return null;
    }

    /**
     * The java.sql.Types value named by a SQL type name, ignoring case; -1 when the name is
     * unknown.
     */
    public static int getJavaSQLTypeFromSQLString(String sqlType)
    {
        if (null != sqlType)
        {
            String name = sqlType.trim();
            for (int i = 0; i < s_names.length; i++)
                if (s_names[i].equalsIgnoreCase(name))
                    return s_types[i];
        }
        return -1;
    }

    /**
     * The java.sql.Types value as the Integer that the type metadata stores.
     */
    public static Integer getSQLType(int javaSQLType)
    {
        return Integer.valueOf(javaSQLType);
    }

    /**
     * True for the character types, whose literals are quoted.
     */
    public static boolean isStringType(int javaSQLType)
    {
        return Types.CHAR == javaSQLType || Types.VARCHAR == javaSQLType
            || Types.LONGVARCHAR == javaSQLType || Types.CLOB == javaSQLType;
    }
}
