/*
 * Maps java.sql.Types codes to MySQL column type text for DDL. getTypeString picks a base type
 * name from the string constants and decides, per type, whether to append a width, a scale or a
 * BINARY suffix. It then assembles the text, and it throws TypeNotSupportedException for codes it
 * does not handle.
 */
package com.syrorio.srv.sql.MySQL;

import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Types;

/**
 * class MySQL
 * A common place to put various utilities for the MySQL driver
 */
class MySQL
{
    /**
     * Type names emitted by getTypeString; several differ from the java.sql.Types names, e.g.
     * LONGVARCHAR becomes LONGTEXT and TIMESTAMP becomes DATETIME.
     */
    protected static final String s_CHAR = "CHAR";
    protected static final String s_VARCHAR = "VARCHAR";
    protected static final String s_LONGVARCHAR = "LONGTEXT";
    protected static final String s_NUMERIC = "NUMERIC";
    protected static final String s_DECIMAL = "DECIMAL";
    protected static final String s_BIT = "BIT";
    protected static final String s_TINYINT = "TINYINT";
    protected static final String s_SMALLINT = "SMALLINT";
    protected static final String s_INTEGER = "INTEGER";
    protected static final String s_BIGINT = "BIGINT";
    protected static final String s_REAL = "REAL";
    protected static final String s_FLOAT = "FLOAT";
    protected static final String s_DOUBLE = "DOUBLE";
    protected static final String s_BINARY = "BINARY";
    protected static final String s_VARBINARY = "BLOB";
    protected static final String s_LONGVARBINARY = "LONGBLOB";
    protected static final String s_DATE = "DATE";
    protected static final String s_TIME = "TIME";
    protected static final String s_TIMESTAMP = "DATETIME";
    protected static final String s_OTHER = "OTHER";
    protected static final String s_BADTYPE = "*BAD TYPE VALUE*";

    // translate a java.sql.Types value to a database type-specific string
    public static String getTypeString( int javaSqlType, int width, int scale ) throws TypeNotSupportedException
    {
        // setLength adds (width), setScale adds the scale inside those parentheses, and addBinary
        // appends BINARY after them; each case below decides which flags apply.
        boolean     setLength = false,
                    setScale = false,
					addBinary = false;
        String      dtype = null;

        switch ( javaSqlType )
        {
        // A width of -1 gives bare CHAR; otherwise, e.g. width 10, gives CHAR(10).
        case Types.CHAR:
            dtype = s_CHAR;
            if (-1 != width)
                setLength = true;
            break;

        // VARCHAR always gets the width, so width 40 yields VARCHAR(40).
        case Types.VARCHAR:
            dtype = s_VARCHAR;
            setLength = true;
            break;

        case Types.LONGVARCHAR:
            dtype = s_LONGVARCHAR;
            break;
        
        // The scale prints only together with a length: width 10 and scale 2 give NUMERIC(10, 2),
        // width 10 with scale -1 gives NUMERIC(10), and width -1 drops both.
        case Types.NUMERIC:
            dtype = s_NUMERIC;
            
            if (width >= 0)
            	setLength = true;
            
            if (scale >= 0)
            	setScale = true;
            
            break;

        case Types.DECIMAL:
            dtype = s_DECIMAL;
            
           if (width >= 0)
        	   setLength = true;

            if (scale >= 0)
            	setScale = true;
            
            break;

        case Types.BIT:
            dtype = s_BIT;
            break;

        case Types.TINYINT:
            dtype = s_TINYINT;
            break;

        case Types.SMALLINT:
            dtype = s_SMALLINT;
            break;

        case Types.INTEGER:
            dtype = s_INTEGER;
            break;

        case Types.BIGINT:
            dtype = s_BIGINT;
            break;

        case Types.REAL:
            dtype = s_REAL;
            break;

        // FLOAT and DOUBLE take a width but never a scale, so width 8 gives FLOAT(8).
        case Types.FLOAT:
            dtype = s_FLOAT;
           if (width >= 0)
        	   setLength = true;
            break;

        case Types.DOUBLE:
            dtype = s_DOUBLE;
            if (width >= 0)
        	setLength = true;
            break;

        case Types.BINARY:
            // stored as CHAR(n) with the BINARY attribute
            dtype = s_CHAR;
            setLength = true;
            addBinary = true;

            break;

        // VARBINARY maps to LONGBLOB, the same as LONGVARBINARY, and never carries a width.
        case Types.VARBINARY:
            dtype = s_LONGVARBINARY;
            break;

        case Types.LONGVARBINARY:
            dtype = s_LONGVARBINARY;
            break;

        case Types.DATE:
            dtype = s_DATE;
            break;

        case Types.TIME:
            dtype = s_TIME;
            break;

        case Types.TIMESTAMP:
            dtype = s_TIMESTAMP;
            break;

        case Types.OTHER:
            dtype = s_OTHER;
            break;
                    
        // Any code not listed, such as Types.CLOB, ends here, with the numeric code in the
        // message.
        default :       
        	throw new TypeNotSupportedException("Unknown Type : " + javaSqlType);
        }

        StringBuffer    sb = new StringBuffer();

        sb.append( dtype );

        // The scale is nested inside the length block, so setScale without setLength adds nothing.
        if ( setLength )
        {
            sb.append( '(' ); 
            sb.append( width ); 
            if ( setScale )
            {
                sb.append( ", " ); 
                sb.append( scale ); 
            }
            sb.append( ')' );
        }
        
        // BINARY is appended directly after the closing parenthesis, so width 16 yields
        // CHAR(16)BINARY.
        if ( addBinary )
        {
            sb.append( "BINARY" );
        }

        return sb.toString();
    }
}
