/*
 * Maps java.sql.Types codes to Oracle column type names, either as a bare name or as a full type
 * string with a length or precision suffix. Several JDBC types share one Oracle name: the numeric
 * and bit kinds become NUMBER and the date and time kinds become DATE, so the mapping cannot be
 * reversed. The two lookups differ for codes they do not list, where getDBSqlTypeMapping returns a
 * marker string and getTypeString throws. They also differ for VARBINARY, which is RAW in the
 * first and LONG RAW in the second.
 */
package com.syrorio.srv.sql.Oracle.Oracle8;

import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Types;

/**
 * DBMS SQL Type string constant definitions for Oracle.
 *
 **/

class Oracle
{
   protected static final String s_CHAR          =         "CHAR";
   protected static final String s_VARCHAR       =         "VARCHAR";
   /**
    * These strings are placed directly into SQL type text, so changing one changes every generated
    * type for the JDBC codes that use it.
    */
   protected static final String s_LONGVARCHAR   =         "LONG VARCHAR";

   protected static final String s_NUMERIC       =         "NUMBER";
   protected static final String s_DECIMAL       =         "NUMBER";
   protected static final String s_BIT           =         "NUMBER";

   protected static final String s_TINYINT       =         "NUMBER";
   protected static final String s_SMALLINT      =         "NUMBER";
   protected static final String s_INTEGER       =         "NUMBER";
   protected static final String s_BIGINT        =         "NUMBER";

   protected static final String s_REAL          =         "FLOAT";
   protected static final String s_FLOAT         =         "FLOAT";
   protected static final String s_DOUBLE        =         "DOUBLE PRECISION";

   protected static final String s_BINARY        =         "RAW";
   protected static final String s_VARBINARY     =         "RAW";
   protected static final String s_LONGVARBINARY =         "LONG RAW";

   protected static final String s_BLOB          =         "BLOB";
   protected static final String s_CLOB          =         "CLOB";

   protected static final String s_DATE          =         "DATE";
   protected static final String s_TIME          =         "DATE";
   protected static final String s_TIMESTAMP     =         "DATE";
   protected static final String s_OTHER         =         "OTHER";
   /**
    * Returned by getDBSqlTypeMapping for any code without a case; it is not a valid Oracle type
    * name.
    */
   protected static final String s_BADTYPE       =         "*BAD TYPE VALUE*";


   /**
    * <p>Map a Java Type to a Sql Type
    * <p>Must at least map the following types:</p>
    * <ul>
    * <li><code>CHAR, VARCHAR, DATE, TIMESTAMP, REAL, INTEGER, NUMERIC, DECIMAL, BIT</code></li>
    * </ul>
    */
   public static String getDBSqlTypeMapping(int javaSQLType)
   {
      String typeName;

      // No width or scale is applied here, so Types.INTEGER gives plain NUMBER and Types.VARCHAR
      // gives plain VARCHAR.
      switch (javaSQLType)
      {
         case java.sql.Types.CHAR:
            typeName = s_CHAR;
            break;
         case java.sql.Types.VARCHAR:
            typeName = s_VARCHAR;
            break;
         case java.sql.Types.LONGVARCHAR:
            typeName = s_LONGVARCHAR;
            break;
         case java.sql.Types.NUMERIC:
            typeName = s_NUMERIC;
            break;
         case java.sql.Types.DECIMAL:
            typeName = s_DECIMAL;
            break;
         case java.sql.Types.BIT:
            typeName = s_BIT;
            break;
         case java.sql.Types.TINYINT:
            typeName = s_TINYINT;
            break;
         case java.sql.Types.SMALLINT:
            typeName = s_SMALLINT;
            break;
         case java.sql.Types.INTEGER:
            typeName = s_INTEGER;
            break;
         case java.sql.Types.BIGINT:
            typeName = s_BIGINT;
            break;
         case java.sql.Types.REAL:
            typeName = s_REAL;
            break;
         case java.sql.Types.FLOAT:
            typeName = s_FLOAT;
            break;
         case java.sql.Types.DOUBLE:
            typeName = s_DOUBLE;
            break;
         case java.sql.Types.BINARY:
            typeName = s_BINARY;
            break;
         case java.sql.Types.VARBINARY:
            typeName = s_VARBINARY;
            break;
         case java.sql.Types.LONGVARBINARY:
            typeName = s_LONGVARBINARY;
            break;
         case java.sql.Types.DATE:
            typeName = s_DATE;
            break;
         case java.sql.Types.TIME:
            typeName = s_TIME;
            break;
         case java.sql.Types.TIMESTAMP:
            typeName = s_TIMESTAMP;
            break;
         case java.sql.Types.BLOB:
            typeName = s_BLOB;
            break;
         case java.sql.Types.CLOB:
            typeName = s_CLOB;
            break;
         case java.sql.Types.OTHER:
            typeName = s_OTHER;
            break;
         default:
            typeName = s_BADTYPE;
            break;
      }
      return typeName;
   }

   public static String getDBSqlTypeMapping(Integer javaSQLType)
   {
      // A null argument throws NullPointerException when it is unboxed.
      return getDBSqlTypeMapping(javaSQLType.intValue());
   }

   public static String getTypeString(int javaSqlType, int width, int scale) throws TypeNotSupportedException
   {
      // Width and scale use -1 for "not given". At most one of setLength and setPrecision is set
      // in any case, so the result gets at most one suffix.
      boolean setLength = false;
      boolean setPrecision = false;
      String dtype = null;
      switch (javaSqlType)
      {
         case Types.CHAR:
            dtype = Oracle.s_CHAR;
            // CHAR gets a length only when width is given: width 10 gives CHAR(10), and -1 gives
            // plain CHAR.
            if (-1 != width)
            {
               setLength = true;
            }
            break;
         case Types.VARCHAR:
            dtype =  Oracle.s_VARCHAR;
            // The flag is always set, but the suffix below still needs width other than -1, so
            // width -1 gives plain VARCHAR.
            setLength = true;
            break;
         case Types.LONGVARCHAR:
            dtype =  Oracle.s_LONGVARCHAR;
            break;
         case Types.NUMERIC:
            dtype =  Oracle.s_NUMERIC;
            // Width 10 with scale 2 gives NUMBER(10, 2), width 10 with scale -1 gives NUMBER(10),
            // and width -1 gives NUMBER whatever the scale.
            if (-1 != width && -1 != scale)
            {
               setPrecision = true;
            }
            else if (-1 != width)
            {
               setLength = true;
            }
            break;
         case Types.DECIMAL:
            dtype =  Oracle.s_DECIMAL;
            if (-1 != width && -1 != scale)
            {
               setPrecision = true;
            }
            else if (-1 != width)
            {
               setLength = true;
            }
            break;
         case Types.BIT:
            dtype =  Oracle.s_BIT;
            // The bit and integer kinds take only a width, so INTEGER with width 5 gives
            // NUMBER(5), and any scale is ignored.
            setLength = true;
            break;
         case Types.TINYINT:
            dtype =  Oracle.s_TINYINT;
            setLength = true;
            break;
         case Types.SMALLINT:
            dtype =  Oracle.s_SMALLINT;
            setLength = true;
            break;
         case Types.INTEGER:
            dtype = Oracle.s_INTEGER;
            setLength = true;
            break;
         case Types.BIGINT:
            dtype =  Oracle.s_BIGINT;
            setLength = true;
            break;
         case Types.REAL:
            // REAL, FLOAT and DOUBLE never receive a suffix, whatever width and scale are passed.
            dtype =  Oracle.s_REAL;
            break;
         case Types.FLOAT:
            dtype =  Oracle.s_FLOAT;
            break;
         case Types.DOUBLE:
            dtype =  Oracle.s_DOUBLE;
            break;
         case Types.BINARY:
            dtype =  Oracle.s_BINARY;
            setLength = true;
            break;
         case Types.BLOB:
            dtype =  Oracle.s_BLOB;
            break;
         case Types.CLOB:
            dtype =  Oracle.s_CLOB;
            break;
         case Types.VARBINARY:
            // VARBINARY becomes LONG RAW with no length, while BINARY becomes RAW(width).
            dtype =  Oracle.s_LONGVARBINARY;
            break;
         case Types.LONGVARBINARY:
            dtype =  Oracle.s_LONGVARBINARY;
            break;
         case Types.DATE:
            dtype =  Oracle.s_DATE;
            break;
         case Types.TIME:
            dtype =  Oracle.s_TIME;
            break;
         case Types.TIMESTAMP:
            dtype =  Oracle.s_TIMESTAMP;
            break;
         case Types.OTHER:
            dtype =  Oracle.s_OTHER;
            break;

         default:
            // Codes with no case are rejected here instead of producing a marker string.
            throw new TypeNotSupportedException("Unknown Type : "+javaSqlType);
      }

      // The width is appended only when it is given. For example, VARCHAR with width 30 becomes
      // VARCHAR(30).
      if (true == setLength && -1 != width)
      {
         StringBuffer buf = new StringBuffer();
         buf.append(dtype);
         buf.append("(");
         buf.append(width);
         buf.append(")");
         dtype = buf.toString();
      }

      // Precision needs both values, so a decimal with width 8 and scale 3 becomes NUMBER(8, 3).
      if (true == setPrecision && -1 != width && -1 != scale)
      {
         StringBuffer buf = new StringBuffer();
         buf.append(dtype);
         buf.append("(");
         buf.append(width);
         buf.append(", ");
         buf.append(scale);
         buf.append(")");
         dtype = buf.toString();
      }
      return dtype;
   }

   public static String getTypeString(Integer javaSqlType, Integer width, Integer scale) throws TypeNotSupportedException
   {
      int t = (null == javaSqlType)?-1:javaSqlType.intValue();
      // A null width or scale becomes -1, which the int overload treats the same as "not given".
      int w = (null == width)?-1:width.intValue();
      int s = (null == scale)?-1:scale.intValue();
      return getTypeString(t,w,s);
   }

   static int supportsMinVersion()
   {
      // Both this and supportsMaxVersion return 8, so the supported range holds that single value.
      return 8;
   }

   static int supportsMaxVersion()
   {
      return 8;
   }
}
