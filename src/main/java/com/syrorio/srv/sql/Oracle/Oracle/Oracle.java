package com.syrorio.srv.sql.Oracle.Oracle;

import com.syrorio.srv.sql.TypeNotSupportedException;

/**
 * Static helpers that turn java.sql.Types codes into Oracle column type names. Several JDBC types
 * end up as the same Oracle name, so a name cannot be mapped back to one JDBC type.
 */
class Oracle
{
   protected static final String s_CHAR = "CHAR";
   protected static final String s_VARCHAR = "VARCHAR";
   protected static final String s_LONGVARCHAR = "LONG VARCHAR";
   protected static final String s_NUMERIC = "NUMBER";
   protected static final String s_DECIMAL = "NUMBER";
       
   /**
    * BIT and all the integer types become NUMBER. Only the width added by getTypeString separates
    * them.
    */
   protected static final String s_BIT = "NUMBER";
   protected static final String s_TINYINT = "NUMBER";
   
   protected static final String s_SMALLINT = "NUMBER";
   protected static final String s_INTEGER = "NUMBER";
   protected static final String s_BIGINT = "NUMBER";
   protected static final String s_REAL = "FLOAT";
   protected static final String s_FLOAT = "FLOAT";
   protected static final String s_DOUBLE = "DOUBLE PRECISION";
   protected static final String s_BINARY = "RAW";
   protected static final String s_VARBINARY = "RAW";
   protected static final String s_LONGVARBINARY = "LONG RAW";
   /**
    * DATE, TIME and TIMESTAMP all become Oracle DATE.
    */
   protected static final String s_DATE = "DATE";
   protected static final String s_TIME = "DATE";
   protected static final String s_TIMESTAMP = "DATE";
   protected static final String s_OTHER = "OTHER";
   protected static final String s_BADTYPE = "*BAD TYPE VALUE*"; 



    /**
     * Returns the bare type name and never adds a width. An unknown code returns the bad-type
     * marker instead of throwing.
     */
    public static 
    String getDBSqlTypeMapping( int javaSQLType )
    {
	switch (javaSQLType) {
	   case java.sql.Types.SMALLINT :
           {
              return( s_SMALLINT );
           }

           case java.sql.Types.INTEGER :
	   {
              return( s_INTEGER );
           }

	   case java.sql.Types.VARCHAR :
	   {
              return( s_VARCHAR );
           }

	   case java.sql.Types.CHAR :
	   {
              return( s_CHAR );
           }

	   case java.sql.Types.LONGVARCHAR :  
	   {
              return( s_LONGVARCHAR );
   	   }
           
	   case java.sql.Types.NUMERIC :
	   {
              return( s_NUMERIC );
           }

	   case java.sql.Types.DECIMAL :
	   {
              return( s_DECIMAL );
           }

	   case java.sql.Types.BIT :
	   {
              return( s_BIT );
           }

	   case java.sql.Types.TINYINT :
	   {
              return( s_TINYINT );
           }

	   case java.sql.Types.BIGINT :
	   {
              return( s_BIGINT );
           }

	   case java.sql.Types.REAL :
	   {
              return( s_REAL );
           }

	   case java.sql.Types.FLOAT :
	   {
              return( s_FLOAT );
           }

	   case java.sql.Types.DOUBLE :
	   {
              return( s_DOUBLE );
           }

	   case java.sql.Types.BINARY :
	   {
              return( s_BINARY );
           }

	   case java.sql.Types.VARBINARY :
	   {
              return( s_VARBINARY );
           }

	   case java.sql.Types.LONGVARBINARY :  
	   {
              return( s_LONGVARBINARY );
   	   }

	   case java.sql.Types.DATE :
	   {
              return( s_DATE );
           }

	   case java.sql.Types.TIME :
	   {
              return( s_TIME );
           }

	   case java.sql.Types.TIMESTAMP :
	   {
              return( s_TIMESTAMP );
           }

	  case java.sql.Types.OTHER :
	   {
              return( s_OTHER );
           }

	   // This literal is the same text as s_BADTYPE. If one changes, the other must change too.
	   default : return "*BAD TYPE VALUE*";
	}
    }

    public static 
    String getDBSqlTypeMapping( Integer javaSQLType )
    {
	// A null argument throws NullPointerException. The Integer form of getTypeString maps null to
	// -1 instead.
	return( getDBSqlTypeMapping(javaSQLType.intValue() ) );
    }

   /**
    * static method to build SQL type syntax for the supplied JDBC-style data
    * type.  The SQL type corresponds to the generic JDBC-SQL value and it 
    * will be translated to a properly formatted data storage type.
    * 
    * @param i_nSqlType JDBC type
    * @param i_nWidth width of the data type
    * @param i_nScale scale of the data type
    * @return String the correctly syntaxed type
    * @exception TypeNotSupportedException if the supplied type 
    * is not supported by this database
    */
    public static
    String getTypeString( int i_nSqlType, int i_nWidth, int i_nScale )
       throws TypeNotSupportedException
    {
        // A width or scale of -1 means "not given". Example: INTEGER with width 9 gives
        // "NUMBER(9)", NUMERIC with 10 and 2 gives "NUMBER(10, 2)", NUMERIC with 10 and -1 gives
        // "NUMBER(10)", and any width of -1 gives a bare "NUMBER".
        boolean bSetLength = false;
        boolean bSetPrecision = false;
        String  dtype;
        switch ( i_nSqlType )
        {
            case java.sql.Types.SMALLINT:
            {
                dtype = s_SMALLINT;
                bSetLength = true;
                break;
            }

            case java.sql.Types.INTEGER:
            {
                dtype = s_INTEGER;
                bSetLength = true;
                break;
            }

            case java.sql.Types.VARCHAR:
            {
                dtype = s_VARCHAR;
                bSetLength = true;
                break;
            }

            case java.sql.Types.CHAR:
            {
                dtype = s_CHAR;
                // If no width is given, the result is a bare CHAR.
                if ( -1 != i_nWidth )
                {
                    bSetLength = true;
                }
                break;
            }

            // LONG VARCHAR never takes a width.
            case java.sql.Types.LONGVARCHAR:
            {
                dtype = s_LONGVARCHAR;
                break;
            }

            case java.sql.Types.TINYINT:
            {
                dtype = s_TINYINT;
                bSetLength = true;
                break;
            }

            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            {
                dtype = s_NUMERIC;

                // use precision and scale when both are given,
                // otherwise just the length
                //
                if ( ( -1 != i_nWidth ) && 
                     ( -1 != i_nScale ) )
                {
                    bSetPrecision = true;
                }
                else if ( -1 != i_nWidth )
                {
                    bSetLength = true;
                }

                break;
            }

            case java.sql.Types.BIT:
            {
                // Oracle doesn't support BIT type, NUMBER is used instead
                dtype = s_BIT;
                bSetLength = true;
                break;
            }

            case java.sql.Types.BIGINT:
            {
                // Oracle doesn't support BIGINT type, NUMBER is used instead
                dtype = s_BIGINT;
                bSetLength = true;
                break;
            }

            // REAL, FLOAT and DOUBLE never get a width, even when one is passed in.
            case java.sql.Types.REAL:
            {
                dtype = s_REAL;
                break;
            }

            case java.sql.Types.FLOAT:
            {
                dtype = s_FLOAT;
                break;
            }

            case java.sql.Types.DOUBLE:
            {
                dtype = s_DOUBLE;
                break;
            }

            case java.sql.Types.BINARY:
            {
                dtype = s_BINARY;
                bSetLength = true;
                break;
            }

            case java.sql.Types.VARBINARY:
            {
                dtype = s_LONGVARBINARY;
                break;
            }

            case java.sql.Types.LONGVARBINARY:
            {
                dtype = s_LONGVARBINARY;
                break;
            }

            // The date and time types never take a width.
            case java.sql.Types.DATE:
            {
                dtype = s_DATE;
                break;
            }

            case java.sql.Types.TIME:
            {
                dtype = s_TIME;
                break;
            }

            case java.sql.Types.TIMESTAMP:
            {
                dtype = s_TIMESTAMP;
                break;
            }

            case java.sql.Types.OTHER:
            {
                dtype = s_OTHER;
                break;
            }

            default:
            {
                // The exception text includes the numeric code that was rejected.
                throw new TypeNotSupportedException( "Unknown Type : "+i_nSqlType );
            }
        }    // end of switch

        // Only one flag is set per type, so at most one of these two blocks adds a suffix.
        if ( ( true  == bSetLength ) &&
             ( -1 != i_nWidth ) )
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append( dtype );
            buffer.append( "(" );
            buffer.append( i_nWidth );
            buffer.append( ")" );
            dtype = buffer.toString();
        }
        if ( ( true  == bSetPrecision ) &&
             ( -1 != i_nWidth ) &&
             ( -1 != i_nScale ) )
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append( dtype );
            buffer.append( "(" );
            buffer.append( i_nWidth );
            buffer.append( ", " );
            buffer.append( i_nScale );
            buffer.append( ")" );
            dtype = buffer.toString();
        }

        return dtype;
    }

   /**
    * object interface static method to build SQL type syntax for the supplied JDBC-style data
    * type.  The SQL type corresponds to the generic JDBC-SQL value and it 
    * will be translated to a properly formatted data storage type.
    * 
    * @param i_pnSqlType JDBC type
    * @param i_pnWidth width of the data type
    * @param i_pnScale scale of the data type
    * @return String the correctly syntaxed type
    * @exception TypeNotSupportedException if the supplied type 
    * is not supported by this database
    */
    public static
    String getTypeString( Integer i_pnSqlType, Integer i_pnWidth, Integer i_pnScale )
       throws TypeNotSupportedException
    {
       // Null becomes -1, meaning "not given". java.sql.Types.LONGVARCHAR is also -1, so a null
       // type is built as LONG VARCHAR and is not rejected.
       int nSqlType = null == i_pnSqlType ? -1 : i_pnSqlType.intValue();
       int nWidth = null == i_pnWidth ? -1 : i_pnWidth.intValue();
       int nScale = null == i_pnScale ? -1 : i_pnScale.intValue();
       return getTypeString( nSqlType, nWidth, nScale );
    }

    // lowest supported database version
    static int supportsMinVersion(){ return 7; }
  
    // highest supported database version
    static int supportsMaxVersion(){ return 7; }
}
