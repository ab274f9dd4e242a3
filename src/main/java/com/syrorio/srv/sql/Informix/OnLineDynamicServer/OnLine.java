package com.syrorio.srv.sql.Informix.OnLineDynamicServer;

import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Types;

/**
 * Utilities of the Informix OnLine Dynamic Server platform: the column type text for a
 * java.sql.Types value.
 */
class OnLine
{
    /**
     * A width or scale of -1 means none was given. CHAR takes a width only when one is given,
     * VARCHAR always; DECIMAL and NUMERIC take width and scale when given, e.g. DECIMAL(10, 2).
     */
    static String getTypeString(int javaSqlType, int width, int scale) throws TypeNotSupportedException
    {
        switch (javaSqlType)
        {
        case Types.CHAR:          return -1 != width ? "CHAR(" + width + ")" : "CHAR";
        case Types.VARCHAR:       return "VARCHAR(" + width + ")";
        case Types.LONGVARCHAR:   return "TEXT";
        case Types.NUMERIC:
        case Types.DECIMAL:
            if (width < 0)
                return "DECIMAL";
            return scale < 0 ? "DECIMAL(" + width + ")" : "DECIMAL(" + width + ", " + scale + ")";
        case Types.BIT:
        case Types.TINYINT:
        case Types.SMALLINT:      return "SMALLINT";
        case Types.INTEGER:       return "INTEGER";
        case Types.BIGINT:        return "INT8";
        case Types.REAL:          return "SMALLFLOAT";
        case Types.FLOAT:
        case Types.DOUBLE:        return "FLOAT";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY: return "BYTE";
        case Types.DATE:          return "DATE";
        case Types.TIME:          return "DATETIME HOUR TO SECOND";
        case Types.TIMESTAMP:     return "DATETIME YEAR TO FRACTION";
        default:
            throw new TypeNotSupportedException("Unknown Type : " + javaSqlType);
        }
    }
}
