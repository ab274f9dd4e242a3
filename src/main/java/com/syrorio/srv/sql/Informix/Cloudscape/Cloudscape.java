/*
 * Maps java.sql.Types codes to Cloudscape column type names, maps type-name strings back to those
 * codes, builds the type part of a column definition, and writes timestamped debug lines to
 * standard error. generateColumnTypeClause relies on getJavaSQLTypeStrConstant to reject codes it
 * does not know before anything is appended. getJavaSQLTypeIntConstant reads a static table that
 * is filled once when the class loads.
 */
package com.syrorio.srv.sql.Informix.Cloudscape;

import com.syrorio.srv.sql.TypeNotSupportedException;

import java.util.Date;
import java.util.Hashtable;

class Cloudscape
{
	public static final boolean DEBUG = true;

	// Java SQL Types:
	static final String kCHAR = "CHAR";
	static final String kVARCHAR = "VARCHAR";
	static final String kLONGVARCHAR = "LONG VARCHAR";
	static final String kNUMERIC = "NUMERIC";
	static final String kDECIMAL = "DECIMAL";
	/**
	 * These strings are appended as column types by generateColumnTypeClause, and several differ
	 * from the JDBC names: JDBC BIT becomes BOOLEAN, and JDBC BINARY becomes BIT.
	 */
	static final String kBIT = "BOOLEAN";
	static final String kTINYINT = "TINYINT";
	static final String kSMALLINT = "SMALLINT";
	static final String kINTEGER = "INT";
	static final String kBIGINT = "LONGINT";
	static final String kREAL = "REAL";
	static final String kFLOAT = "FLOAT";
	static final String kDOUBLE = "DOUBLE PRECISION";
	static final String kBINARY = "BIT";
	/**
	 * VARBINARY and LONGVARBINARY share this string, so both codes produce the same clause.
	 */
	static final String kVARBINARY = "LONG BIT VARYING";
	static final String kLONGVARBINARY = "LONG BIT VARYING";
	static final String kDATE = "DATE";
	static final String kTIME = "TIME";
	static final String kTIMESTAMP ="TIMESTAMP";
	static final String kOTHER = "SERIALIZE";
	
	static final String kBADTYPE = "*BAD TYPE VALUE*";  

    // Appended after the type declaration of an auto-increment column.
    private static final String kAUTOINCREMENT = " DEFAULT AUTOINCREMENT ";

    /**
     * The keys are JDBC type names in all-lowercase and all-uppercase forms, and the values are
     * Integer java.sql.Types codes. The keys are not the Cloudscape strings above, so "INT" or
     * "DOUBLE PRECISION" finds nothing and yields -1.
     */
    private static Hashtable g_stringToIntTypeMap = new Hashtable();

	static 
    {
        g_stringToIntTypeMap.put("char", new Integer(java.sql.Types.CHAR));
        g_stringToIntTypeMap.put("varchar", new Integer(java.sql.Types.VARCHAR));
        g_stringToIntTypeMap.put("longvarchar", new Integer(java.sql.Types.LONGVARCHAR));
        g_stringToIntTypeMap.put("numeric", new Integer(java.sql.Types.NUMERIC));
        g_stringToIntTypeMap.put("decimal", new Integer(java.sql.Types.DECIMAL));
        g_stringToIntTypeMap.put("bit", new Integer(java.sql.Types.BIT));
        g_stringToIntTypeMap.put("tinyint", new Integer(java.sql.Types.TINYINT));
        g_stringToIntTypeMap.put("smallint", new Integer(java.sql.Types.SMALLINT));
        g_stringToIntTypeMap.put("integer", new Integer(java.sql.Types.INTEGER));
        g_stringToIntTypeMap.put("bigint", new Integer(java.sql.Types.BIGINT));
        g_stringToIntTypeMap.put("real", new Integer(java.sql.Types.REAL));
        g_stringToIntTypeMap.put("float", new Integer(java.sql.Types.FLOAT));
        g_stringToIntTypeMap.put("double", new Integer(java.sql.Types.DOUBLE));
        g_stringToIntTypeMap.put("binary", new Integer(java.sql.Types.BINARY));
        g_stringToIntTypeMap.put("varbinary", new Integer(java.sql.Types.VARBINARY));
        g_stringToIntTypeMap.put("longvarbinary", new Integer(java.sql.Types.LONGVARBINARY));
        g_stringToIntTypeMap.put("date", new Integer(java.sql.Types.DATE));
        g_stringToIntTypeMap.put("time", new Integer(java.sql.Types.TIME));
        g_stringToIntTypeMap.put("timestamp", new Integer(java.sql.Types.TIMESTAMP));

        g_stringToIntTypeMap.put("CHAR", new Integer(java.sql.Types.CHAR));
        g_stringToIntTypeMap.put("VARCHAR", new Integer(java.sql.Types.VARCHAR));
        g_stringToIntTypeMap.put("LONGVARCHAR", new Integer(java.sql.Types.LONGVARCHAR));
        g_stringToIntTypeMap.put("NUMERIC", new Integer(java.sql.Types.NUMERIC));
        g_stringToIntTypeMap.put("DECIMAL", new Integer(java.sql.Types.DECIMAL));
        g_stringToIntTypeMap.put("BIT", new Integer(java.sql.Types.BIT));
        g_stringToIntTypeMap.put("TINYINT", new Integer(java.sql.Types.TINYINT));
        g_stringToIntTypeMap.put("SMALLINT", new Integer(java.sql.Types.SMALLINT));
        g_stringToIntTypeMap.put("INTEGER", new Integer(java.sql.Types.INTEGER));
        g_stringToIntTypeMap.put("BIGINT", new Integer(java.sql.Types.BIGINT));
        g_stringToIntTypeMap.put("REAL", new Integer(java.sql.Types.REAL));
        g_stringToIntTypeMap.put("FLOAT", new Integer(java.sql.Types.FLOAT));
        g_stringToIntTypeMap.put("DOUBLE", new Integer(java.sql.Types.DOUBLE));
        g_stringToIntTypeMap.put("BINARY", new Integer(java.sql.Types.BINARY));
        g_stringToIntTypeMap.put("VARBINARY", new Integer(java.sql.Types.VARBINARY));
        g_stringToIntTypeMap.put("LONGVARBINARY", new Integer(java.sql.Types.LONGVARBINARY));
        g_stringToIntTypeMap.put("DATE", new Integer(java.sql.Types.DATE));
        g_stringToIntTypeMap.put("TIME", new Integer(java.sql.Types.TIME));
        g_stringToIntTypeMap.put("TIMESTAMP", new Integer(java.sql.Types.TIMESTAMP));
    }

	/**
	 * Any code not listed returns null, and generateColumnTypeClause turns that null into
	 * TypeNotSupportedException. OTHER is covered here, but the name table has no matching key for
	 * it.
	 */
	public static String getJavaSQLTypeStrConstant( int javaSqlType )
	{
		switch( javaSqlType )
		{
			case java.sql.Types.CHAR: return( kCHAR );
			case java.sql.Types.VARCHAR: return( kVARCHAR );
			case java.sql.Types.LONGVARCHAR: return( kLONGVARCHAR );
			case java.sql.Types.NUMERIC: return( kNUMERIC );
			case java.sql.Types.DECIMAL: return( kDECIMAL );
			case java.sql.Types.BIT: return( kBIT );
			case java.sql.Types.TINYINT: return( kTINYINT );
			case java.sql.Types.SMALLINT: return( kSMALLINT );
			case java.sql.Types.INTEGER: return( kINTEGER );
			case java.sql.Types.BIGINT: return( kBIGINT );
			case java.sql.Types.REAL: return( kREAL );
			case java.sql.Types.FLOAT: return( kFLOAT );
			case java.sql.Types.DOUBLE: return( kDOUBLE );
			case java.sql.Types.BINARY: return( kBINARY );
			case java.sql.Types.VARBINARY: return( kVARBINARY );
			case java.sql.Types.LONGVARBINARY: return( kLONGVARBINARY );
			case java.sql.Types.DATE: return( kDATE );
			case java.sql.Types.TIME: return( kTIME );
			case java.sql.Types.TIMESTAMP: return( kTIMESTAMP );
			case java.sql.Types.OTHER: return( kOTHER );
		}
		return( null );
	}

	/**
	 * An exact lookup runs first, then a retry in lowercase. For example, "Varchar" misses, then
	 * "varchar" hits and returns Types.VARCHAR. A name found in neither form returns -1, and a
	 * null argument throws NullPointerException from the Hashtable.
	 */
	public static int getJavaSQLTypeIntConstant( String sqlTypeStr )
	{
        Integer val = (Integer) g_stringToIntTypeMap.get( sqlTypeStr );
        
        if ( val == null )
            val = (Integer) g_stringToIntTypeMap.get( sqlTypeStr.toLowerCase() );
            
        return( val == null ? -1 : val.intValue() );
	}

	/**
	 * Appends the type name, then "(width) " or "(width, scale) " when the type takes a length,
	 * then the autoincrement suffix. For example, DECIMAL with width 10 and scale 2 gives
	 * "DECIMAL(10, 2) ". Types without a case here, such as INTEGER, get the bare name, and their
	 * width and scale are ignored.
	 */
	public static void generateColumnTypeClause( StringBuffer buf, int javaSqlType, 
			int width, int scale, boolean autoInc ) throws TypeNotSupportedException
	{
		boolean setLength = false;
		boolean setScale = false;

		// Retrieve the Cloudscape-specific type string, and throw an exception if
		// we encounter a type that we don't recognize

		String typeStr = getJavaSQLTypeStrConstant( javaSqlType );

		if( typeStr == null )
			throw new TypeNotSupportedException( "Unknown java.Sql.Type value : " + javaSqlType );

		switch( javaSqlType )
		{
			// For most types we need the length of the column
			// Decimal and Numeric require scale as well.
			
			case java.sql.Types.BINARY:
			case java.sql.Types.CHAR:
				// A zero or negative width leaves CHAR and BINARY with no length.
				if( width > 0 )
					setLength = true;
				break;

			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
				if( width > 0 )
				{	
					setLength = true;

					// Scale is only used when a width is present, so scale 0 gives "DECIMAL(10) ".
					if( scale > 0 )
						setScale = true;
				}
				break;

			// VARCHAR always needs a length; a zero width becomes 1.
			case java.sql.Types.VARCHAR:
				// Only zero is replaced with 1. A negative width stays negative, and the width
				// check at the append step then drops the parentheses, leaving a bare "VARCHAR".
				if( width == 0 )
					width = 1;
				setLength = true;
				break;
			}

		buf.append( typeStr );

		// The width > 0 test is needed even after setLength, because of the negative VARCHAR width
		// case.
		if( setLength && width > 0 )
		{
			buf.append( '(' );
			buf.append( width );

			if( setScale )
			{
				buf.append( ", " );
				buf.append( scale );
			}

			// The trailing space separates the length from whatever is appended next.
			buf.append( ") " );
		}

        // if the type says to generate AUTOINCREMENT, generate it after the type decl.
        
        if ( autoInc )
            buf.append( kAUTOINCREMENT );
	}


	public static void debugLog(String msg)
	{
		// Writes on every call, whatever DEBUG holds, prefixed with the current Date's toString.
		System.err.println( new Date().toString() + ": [DEBUG] " + msg );
	}


	public static void debugLog(String msgArray[] )
	{
		// An empty array prints nothing, not even the start and end markers. A null array throws
		// NullPointerException.
		if ( msgArray.length > 0 )
		{
			debugLog( "---- Debug Array dump start ----" );

			for (int i = 0; i < msgArray.length; i++)
				debugLog( msgArray[i] );

			debugLog( "---- Debug Array dump end ----" );
		}

	}

}
