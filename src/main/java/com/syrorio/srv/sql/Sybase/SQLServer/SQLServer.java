package com.syrorio.srv.sql.Sybase.SQLServer;

import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Types;

/**
 * Utilities of the Sybase SQL Server platform: the column type text for a java.sql.Types value.
 */
class SQLServer
{
    /**
     * A width or scale of -1 means none was given. CHAR and FLOAT take a width only when one is
     * given, VARCHAR, BINARY and VARBINARY always; NUMERIC and DECIMAL take width and scale when
     * given, e.g. NUMERIC(9, 0).
     */
    static String getTypeString(int javaSqlType, int width, int scale) throws TypeNotSupportedException
    {
        switch (javaSqlType)
        {
        case Types.CHAR:          return sized("CHAR", width);
        case Types.VARCHAR:       return "VARCHAR(" + width + ")";
        case Types.LONGVARCHAR:   return "TEXT";
        case Types.NUMERIC:
        case Types.DECIMAL:
            String dtype = Types.NUMERIC == javaSqlType ? "NUMERIC" : "DECIMAL";
            if (width < 0)
                return dtype;
            return scale < 0 ? dtype + "(" + width + ")" : dtype + "(" + width + ", " + scale + ")";
        case Types.BIT:           return "BIT";
        case Types.TINYINT:       return "TINYINT";
        case Types.SMALLINT:      return "SMALLINT";
        case Types.INTEGER:       return "INT";
        case Types.BIGINT:        return "NUMERIC(19, 0)";
        case Types.REAL:          return "REAL";
        case Types.FLOAT:         return sized("FLOAT", width);
        case Types.DOUBLE:        return "DOUBLE PRECISION";
        case Types.BINARY:        return "BINARY(" + width + ")";
        case Types.VARBINARY:     return "VARBINARY(" + width + ")";
        case Types.LONGVARBINARY: return "IMAGE";
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:     return "DATETIME";
        default:
            throw new TypeNotSupportedException("Unknown Type : " + javaSqlType);
        }
    }

    private static String sized(String dtype, int width)
    {
        return -1 != width ? dtype + "(" + width + ")" : dtype;
    }
}
