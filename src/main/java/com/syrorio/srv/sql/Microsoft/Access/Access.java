/*
 * Translates between java.sql.Types codes and Microsoft Access column type names, and writes the
 * type part of a column definition. getJavaSQLTypeStrConstant maps a code to one of the k names,
 * and generateColumnTypeClause builds on it: it swaps in COUNTER for auto-increment numeric
 * columns and adds a length for character columns. getJavaSQLTypeIntConstant goes the other way
 * through a static table filled once at class load. Several codes share one Access name (NUMERIC,
 * DECIMAL, FLOAT and DOUBLE all give "DOUBLE"), so the two directions are not inverses.
 */
package com.syrorio.srv.sql.Microsoft.Access;

import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Types;
import java.util.Hashtable;

class Access
{
   /**
    * Access type names written into generated DDL; note that LONGVARCHAR becomes "LONGCHAR", not
    * "LONGVARCHAR".
    */
   static final String kCHAR 		 = "CHAR";
   static final String kVARCHAR      = "VARCHAR";
   static final String kLONGVARCHAR  = "LONGCHAR";

   static final String kNUMERIC      = "DOUBLE";
   static final String kDECIMAL      = "DOUBLE";
   static final String kBIT          = "BIT";
   static final String kTINYINT      = "BYTE";
   static final String kSMALLINT     = "SHORT";
   static final String kINTEGER      = "INTEGER";
   /**
    * BIGINT gets the same name as INTEGER, so a BIGINT column is created with INTEGER range.
    */
   static final String kBIGINT       = "INTEGER";

   static final String kREAL         = "REAL";
   static final String kFLOAT        = "DOUBLE";
   static final String kDOUBLE       = "DOUBLE";


   static final String kBINARY       = "BINARY";

   // VARBINARY is mapped to the fixed length version.
   static final String kVARBINARY     = "BINARY";

   static final String kLONGVARBINARY = "LONGBINARY";

   /**
    * All three temporal codes collapse to the single Access type DATETIME.
    */
   static final String kDATE         = "DATETIME";
   static final String kTIME         = "DATETIME";
   static final String kTIMESTAMP    = "DATETIME";

   static final String kOTHER        = "OTHER";

   static final String kBADTYPE      = "*BAD TYPE VALUE*";

   /**
    * Replaces the normal type name when generateColumnTypeClause is asked for an auto-increment
    * column.
    */
   static final String kCOUNTER      = "COUNTER";

   // We need to make this conversion, since
	// DatabaseMetaData.getColumns() returns the type as a String, and we want to create
	// SqlColumn object, which knows only types as integer constants.
	private static Hashtable g_stringToIntTypeMap    = new Hashtable();

	/**
	 * Both lower-case and upper-case keys are stored so exact lookups succeed for either spelling;
	 * any other casing is handled by the lower-case retry in getJavaSQLTypeIntConstant.
	 */
	static
	{
		g_stringToIntTypeMap.put("char",          new Integer(Types.CHAR));
		g_stringToIntTypeMap.put("varchar",       new Integer(Types.VARCHAR));
		g_stringToIntTypeMap.put("longvarchar",   new Integer(Types.LONGVARCHAR));
		g_stringToIntTypeMap.put("numeric" ,      new Integer(Types.NUMERIC));
		g_stringToIntTypeMap.put("decimal",       new Integer(Types.DECIMAL));
		g_stringToIntTypeMap.put("bit" ,          new Integer(Types.BIT));
		g_stringToIntTypeMap.put("tinyint",       new Integer(Types.TINYINT));
		g_stringToIntTypeMap.put("smallint",      new Integer(Types.SMALLINT));
		g_stringToIntTypeMap.put("integer",       new Integer(Types.INTEGER));
		g_stringToIntTypeMap.put("bigint" ,       new Integer(Types.BIGINT));

		g_stringToIntTypeMap.put("real" ,         new Integer(Types.REAL));
		g_stringToIntTypeMap.put("float" ,        new Integer(Types.FLOAT));
		g_stringToIntTypeMap.put("double" ,       new Integer(Types.DOUBLE));

		g_stringToIntTypeMap.put("binary",        new Integer(Types.BINARY));
		// "varbinary" reads back as Types.BINARY rather than Types.VARBINARY, matching how
		// VARBINARY is written out as BINARY.
		g_stringToIntTypeMap.put("varbinary" ,    new Integer(Types.BINARY));
		g_stringToIntTypeMap.put("longvarbinary", new Integer(Types.LONGVARBINARY));

		g_stringToIntTypeMap.put("date",          new Integer(Types.DATE));
		g_stringToIntTypeMap.put("time",          new Integer(Types.TIME));
		g_stringToIntTypeMap.put("timestamp",     new Integer(Types.TIMESTAMP));

// Same stuff, but type returned as upper case string.
		g_stringToIntTypeMap.put("CHAR",          new Integer(Types.CHAR));
		g_stringToIntTypeMap.put("VARCHAR",       new Integer(Types.VARCHAR));
		g_stringToIntTypeMap.put("LONGVARCHAR",   new Integer(Types.LONGVARCHAR));
		g_stringToIntTypeMap.put("NUMERIC",       new Integer(Types.NUMERIC));
		g_stringToIntTypeMap.put("DECIMAL",       new Integer(Types.DECIMAL));
		g_stringToIntTypeMap.put("BIT",           new Integer(Types.BIT));
		g_stringToIntTypeMap.put("TINYINT",       new Integer(Types.TINYINT));
		g_stringToIntTypeMap.put("SMALLINT",      new Integer(Types.SMALLINT));
		g_stringToIntTypeMap.put("INTEGER",       new Integer(Types.INTEGER));
		g_stringToIntTypeMap.put("BIGINT",        new Integer(Types.BIGINT));

		g_stringToIntTypeMap.put("REAL",          new Integer(Types.REAL));
		g_stringToIntTypeMap.put("FLOAT",         new Integer(Types.FLOAT));
		g_stringToIntTypeMap.put("DOUBLE",        new Integer(Types.DOUBLE));

		g_stringToIntTypeMap.put("BINARY",        new Integer(Types.BINARY));
		g_stringToIntTypeMap.put("VARBINARY",     new Integer(Types.BINARY));
		g_stringToIntTypeMap.put("LONGVARBINARY", new Integer(Types.LONGVARBINARY));

		g_stringToIntTypeMap.put("DATE",          new Integer(Types.DATE));
		g_stringToIntTypeMap.put("TIME",          new Integer(Types.TIME));
		g_stringToIntTypeMap.put("TIMESTAMP",     new Integer(Types.TIMESTAMP));
	}

   public static String getJavaSQLTypeStrConstant(int javaSqlType)
   {
      // Any code not listed, Types.NULL included, yields null, which generateColumnTypeClause
      // turns into a TypeNotSupportedException.
      switch(javaSqlType)
      {
         case Types.CHAR:          return kCHAR;
         case Types.VARCHAR:       return kVARCHAR;
         case Types.LONGVARCHAR:   return kLONGVARCHAR;

         case Types.NUMERIC:       return kNUMERIC;
         case Types.DECIMAL:       return kDECIMAL;
         case Types.BIT:           return kBIT;
         case Types.TINYINT:       return kTINYINT;
         case Types.SMALLINT:      return kSMALLINT;
         case Types.INTEGER:       return kINTEGER;
         case Types.BIGINT:        return kBIGINT;

         case Types.REAL:          return kREAL;
         case Types.FLOAT:         return kFLOAT;
         case Types.DOUBLE:        return kDOUBLE;

         case Types.BINARY:        return kBINARY;
         case Types.VARBINARY:     return kVARBINARY;
         case Types.LONGVARBINARY: return kLONGVARBINARY;

         case Types.DATE:          return kDATE;
         case Types.TIME:          return kTIME;
         case Types.TIMESTAMP:     return kTIMESTAMP;

         case Types.OTHER:         return kOTHER;

         // Actually "Nothing"
         case Types.NULL:      default: return null;
      }
   }

	// Returns correct int constant or -1 if type not recognized.
	public static int getJavaSQLTypeIntConstant(String sqlTypeStr)
	{
		// Hashtable rejects a null key, so a null sqlTypeStr throws NullPointerException here
		// instead of returning -1.
		Integer val = (Integer)g_stringToIntTypeMap.get(sqlTypeStr);
		if(null == val)
		{
			// Retry for mixed-case input: "VarChar" misses both exact key sets, then "varchar"
			// resolves to Types.VARCHAR.
			val = (Integer)g_stringToIntTypeMap.get(sqlTypeStr.toLowerCase());
		}
		// A name missing in both spellings, such as "counter", gives -1.
		return (null == val)? -1 : val.intValue();
	}


   /**
    * Appends to buf without clearing it, so the caller owns what is already there. Example:
    * VARCHAR with width 50 appends "VARCHAR(50) "; CHAR with width 0 appends just "CHAR"; INTEGER
    * with autoInc appends "COUNTER". A trailing space is added only when a length is written.
    */
   public static void generateColumnTypeClause(StringBuffer buf,
															int javaSqlType,
														   int width,
														   int scale,
														   boolean autoInc)
   										throws TypeNotSupportedException
   {
      boolean setLength = false;
      
      String typeStr = getJavaSQLTypeStrConstant(javaSqlType);
      // Rejects codes getJavaSQLTypeStrConstant does not know before anything is appended, so buf
      // is left untouched on failure.
      if(null == typeStr)
      {
         throw new TypeNotSupportedException("Unknown java.Sql.Type value : " + javaSqlType);
      }

	  if(autoInc)
	  {
	     // Auto-increment is accepted only for these seven numeric codes. SMALLINT, TINYINT and
	     // all non-numeric types are refused, and the message names their Access type, for example
	     // "SHORT".
	     if(   Types.INTEGER     != javaSqlType
	        && Types.BIGINT      != javaSqlType
	        && Types.DECIMAL     != javaSqlType
	        && Types.DOUBLE      != javaSqlType
	        && Types.FLOAT       != javaSqlType
	        && Types.NUMERIC     != javaSqlType
	        && Types.REAL        != javaSqlType)
	     {
	        throw new TypeNotSupportedException(AccessRsrc.getIC().buildMessage(AccessRsrc.BAD_AUTO_INC_COL_TYPE, typeStr, null));
	     }
		  // The chosen Access type is discarded; every accepted auto-increment column becomes
		  // COUNTER.
		  typeStr = kCOUNTER;
	  }


      // Only character types get a length in the generated clause.
      switch(javaSqlType)
      {
         case Types.CHAR:
         case Types.VARCHAR:
      		// A zero or negative width means no length is written.
      		if(width > 0) setLength = true;
      		break;

         // TODO, consider how to handle precision/scale for decimal??
         // Should we convert to double, and generate double DDL value?
         default: break;
      }

		// Decimal precision and scale are never written, so NUMERIC and DECIMAL come out as a
		// plain DOUBLE.
		buf.append(typeStr);
      if(setLength && width > 0)
      {
         buf.append('(');
         buf.append(width);
         buf.append(") ");
      }
   }

};
