/*
 * Translates java.sql.Types codes into SQL Server type names. getDBSqlTypeMapping returns the bare
 * name, and getTypeString adds length and scale suffixes; each has an Integer overload that
 * unboxes and delegates to the int version. The two mostly share the s_ constants but differ for
 * BIGINT: the bare mapping gives INTEGER while getTypeString gives NUMERIC. Several JDBC types
 * collapse onto one name, such as DOUBLE onto FLOAT and DATE, TIME and TIMESTAMP onto DATETIME.
 * Unknown codes yield the s_BADTYPE marker string.
 */
package com.syrorio.srv.sql.Microsoft.SQLServer;

import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Types;

/**
 * Utility class to support SQLServer DB services. Has a package visibility so
 * can be used by any services within MS SQLServer
 */
class SQLServer
{
    // Acceptable SQL types

    protected static final String s_CHAR          = "CHAR";
    protected static final String s_VARCHAR       = "VARCHAR";
    /**
     * LONGVARCHAR maps to TEXT here, and LONGVARBINARY to IMAGE below.
     */
    protected static final String s_LONGVARCHAR   = "TEXT";
    protected static final String s_NUMERIC       = "NUMERIC";
    protected static final String s_DECIMAL       = "DECIMAL";
    protected static final String s_BIT           = "BIT";
    protected static final String s_TINYINT       = "TINYINT";
    protected static final String s_SMALLINT      = "SMALLINT";
    protected static final String s_INTEGER       = "INTEGER";
    /**
     * BIGINT shares the INTEGER name only in getDBSqlTypeMapping; getTypeString does not use this
     * constant and emits s_NUMERIC instead.
     */
    protected static final String s_BIGINT        = "INTEGER";
    protected static final String s_REAL          = "REAL";
    protected static final String s_FLOAT         = "FLOAT";
    protected static final String s_DOUBLE        = "FLOAT";
    protected static final String s_BINARY        = "BINARY";
    protected static final String s_VARBINARY     = "VARBINARY";
    protected static final String s_LONGVARBINARY = "IMAGE";
    /**
     * DATE, TIME and TIMESTAMP all map to DATETIME, so a column's JDBC date kind cannot be
     * recovered from the generated name.
     */
    protected static final String s_DATE          = "DATETIME";
    protected static final String s_TIME          = "DATETIME";
    protected static final String s_TIMESTAMP     = "DATETIME";
    protected static final String s_OTHER         = "OTHER";

    /**
     * Returned rather than thrown for a type code with no case, so callers detect an unsupported
     * type by comparing against this string.
     */
    protected static final String s_BADTYPE       = "*BAD TYPE VALUE*";

    /*
    ** Method:      getDBSqlTypeMapping()
    **
    ** Description: Returns the java.sql.Types to SQLServer data type
    */
    public static String getDBSqlTypeMapping( int javaSQLType )
    {
        // Starts as the bad-type marker, so any code not matched below, such as Types.ARRAY,
        // returns it.
        String dataType = s_BADTYPE;

        // Each case only picks a name; no length or scale is added here.
        switch( javaSQLType )
        {
            case Types.CHAR:
                dataType = s_CHAR;
                break;

            case Types.VARCHAR:
                dataType = s_VARCHAR;
                break;

            case java.sql.Types.LONGVARCHAR:
                dataType = s_LONGVARCHAR;
                break;

            case Types.NUMERIC:
                dataType = s_NUMERIC;
                break;

            case Types.DECIMAL:
                dataType = s_DECIMAL;
                break;

            case Types.BIT:
                dataType = s_BIT;
                break;
                
            case Types.TINYINT:
                dataType = s_TINYINT;
                break;

            case Types.SMALLINT:
                dataType = s_SMALLINT;
                break;

            case Types.INTEGER:
                dataType = s_INTEGER;
                break;

            case Types.BIGINT:
                dataType = s_BIGINT;
                break;

            case Types.REAL:
                dataType = s_REAL;
                break;

            case Types.FLOAT:
                dataType = s_FLOAT;
                break;

            case Types.DOUBLE:
                dataType = s_DOUBLE;
                break;

            case Types.BINARY:
                dataType = s_BINARY;
                break;

            case Types.VARBINARY:
                dataType = s_VARBINARY;
                break;

            case java.sql.Types.LONGVARBINARY:
                dataType = s_LONGVARBINARY;
                break;

            case java.sql.Types.DATE:
                dataType = s_DATE;
                break;

            case java.sql.Types.TIME:
                dataType = s_TIME;
                break;

            case java.sql.Types.TIMESTAMP:
                dataType = s_TIMESTAMP;
                break;

            case java.sql.Types.OTHER:
                dataType = s_OTHER;
                break;
        }

        return dataType;
    }
    
    /*
     *  Version of getDBSqlTypeMapping which takes Integer types vs. int primitive types
     */
    public static String getDBSqlTypeMapping( Integer javaSQLType )
    {
        // A null Integer throws NullPointerException on unboxing; unlike the getTypeString
        // overload, it is not mapped to -1.
        return getDBSqlTypeMapping(javaSQLType.intValue());
    }

    /*
    ** Method:      getTypeString()
    **
    ** Description: Returns the SQL standard data type
    */
    public static String getTypeString( int javaSqlType, int width, int scale )
    throws TypeNotSupportedException
    {
        // setLength and setScale record which parenthesised suffixes the type allows; the suffix
        // is built after the switch from width and scale.
        boolean setLength = false,
                setScale  = false;

        String dtype = null;

        switch ( javaSqlType )
        {
            case Types.BIT :
                dtype = s_BIT;
                break;

            case Types.TINYINT :
                dtype = s_TINYINT;
                break;

            case Types.SMALLINT :
                dtype = s_SMALLINT;
                break;

            case Types.INTEGER :
                dtype = s_INTEGER;
                break;

            // BIGINT becomes NUMERIC with no precision, unlike the INTEGER name from
            // getDBSqlTypeMapping.
            case Types.BIGINT :
                dtype = s_NUMERIC;
                break;

            case Types.FLOAT :
                dtype = s_FLOAT;
                // FLOAT takes a precision only when width is 0 or more, e.g. width 53 gives
                // FLOAT(53).
                if ( width >= 0 )
                    setLength = true;
                break;

            case Types.REAL :
                dtype = s_REAL;
                break;

            case Types.DOUBLE :
                dtype = s_FLOAT;
                break;

            case Types.NUMERIC :
                dtype = s_NUMERIC;
                if ( width >= 0 )
                    setLength = true;
                if ( scale >= 0 )
                    setScale = true;
                break;

            case Types.DECIMAL :
                dtype = s_DECIMAL;
                if ( width >= 0 )
                    setLength = true;
                if ( scale >= 0 )
                    setScale = true;
                break;

            case Types.DATE :
                dtype = s_DATE;
                break;

            case Types.TIME :
                dtype = s_TIME;
                break;

            case Types.TIMESTAMP :
                dtype = s_TIMESTAMP;
                break;

            case Types.CHAR :
                dtype = s_CHAR;
                // CHAR gets a length for any width other than -1.
                if ( -1 != width )
                    setLength = true;
                break;

            case Types.VARCHAR :
                dtype = s_VARCHAR;
                // VARCHAR, BINARY and VARBINARY always request a length, but the suffix is written
                // only when width is not -1, so a missing width leaves the bare name.
                setLength = true;
                break;

            case Types.BINARY :
                dtype = s_BINARY;
                setLength = true;
                break;

            case Types.VARBINARY :
                dtype = s_VARBINARY;
                setLength = true;
                break;

            case Types.LONGVARCHAR :
                dtype = s_LONGVARCHAR;
                break;

            case Types.LONGVARBINARY :
                dtype = s_LONGVARBINARY;
                break;

            case Types.OTHER :
                dtype = s_OTHER;
                break;

            default :
                dtype = s_BADTYPE;
        }

        // Width 10 and scale 2 give NUMERIC(10, 2). NUMERIC or DECIMAL with a scale but width -1
        // takes neither branch and stays bare, while a width with scale -1 gives NUMERIC(10).
        if ( setLength && setScale )
        {
          StringBuffer buf = new StringBuffer();
          buf.append( dtype );
          buf.append( "(" );
          buf.append( width );
          buf.append( ", " );
          buf.append( scale );
          buf.append( ")" );
          
          dtype = buf.toString();
        }
        else if ( setLength && (-1 != width) )
        {
          StringBuffer buf = new StringBuffer();
          buf.append( dtype );
          buf.append( "(" );
          buf.append( width );
          buf.append( ")" );
          
          dtype = buf.toString();
        }

        return dtype;
    }

    /*
     *  Version of getTypeString which takes Integers (as opposed to the int
     *  primitive types).
     *  NOTE: a null parameter is passed on as -1, which the primitive
     *  version interprets as a null.
     */
    public static String getTypeString( Integer javaSqlType, Integer width, Integer scale )
    throws TypeNotSupportedException
    {
        // A null type becomes -1, which is the value of Types.LONGVARCHAR, so it maps to TEXT.
        int t = (null == javaSqlType) ? -1 : javaSqlType.intValue();
        int w = (null == width) ? -1 : width.intValue();
        int s = (null == scale) ? -1 : scale.intValue();
        
        return getTypeString (t, w, s);
    }

    // Minimum supported driver revisions
    //
    //
    static int supportsMinVersion() { return 6; }

    // Maximum supported driver revisions
    //
    //
    static int supportsMaxVersion() { return 6; }

}
