/*
 * Gathers the Oracle type codes, character set names and conversion helpers used to move values
 * between Java objects, JDBC type codes and Oracle types. checkOraToJdbc validates a requested
 * read. getBestJdbcType, getBestPlSqlType and getPlSqlTypeLength choose how a bound value is typed
 * and sized. The obj*, string* and get* converters turn a value into the Java form asked for. Most
 * failed conversions funnel into throwNotSupported, which turns a JDBC and an Oracle type name
 * into an SQLException. Class loading reads two pieces of shared static state once: a marker file
 * that decides how getCodesetType classes US7ASCII, and the default locale's decimal separator
 * used by the localize/normalize pair.
 */
package com.syrorio.jdbc.oracle8;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormatSymbols;

/**
 <p>
 Statically defines Oracle data type codes and adds run time encoding/decoding utility.
 This class abstracts Oracle specifics: data types, exceptions, etc., and reduces 
 the size of application code (例: Statement, ResultSet ).
 **/
public final class OraTypeMgr {




	//--------------------------------------------------------------------------
	// Oracle column types exposed by Oracle8 query meta data
	//--------------------------------------------------------------------------

	/**
	<p>{@code OraType.VARCHAR2}
	**/
	public static final int VARCHAR2 = 1;

	/**
	<p>{@code OraType.NUMBER}
	**/
	public static final int NUMBER = 2;

	/**
	<p>{@code OraType.INTEGER}
	**/
	public static final int INTEGER = 3;

	/**
	<p>{@code OraType.FLOAT}
	**/
	public static final int FLOAT = 4;

	/**
	<p>{@code OraType.STRING}
	**/
	public static final int STRING = 5;

	/**
	<p>{@code OraType.LONG}
	**/
	public static final int LONG = 8;

	/**
	<p>{@code OraType.ROWID}
	**/
	public static final int ROWID = 11;

	/**
	<p>{@code OraType.DATE}
	**/
	public static final int DATE = 12;

	/**
	<p>{@code OraType.VARRAW}
	**/
	public static final int VARRAW = 15;

	/**
	<p>{@code OraType.RAW}
	**/
	public static final int RAW = 23;

	/**
	<p>{@code OraType.LONG_RAW}
	**/
	public static final int LONG_RAW = 24;

	/**
	<p>{@code OraType.CHAR}
	**/
	public static final int CHAR = 96;

	/**
	<p>{@code OraType.CURSOR}
	**/
	public static final int CURSOR = 102;

	/**
	<p>{@code OraType.MSLABEL}
	**/
	public static final int MSLABEL = 105;

	/**
	<p>{@code OraType.CLOB}
	**/
	public static final int CLOB = 112;

	/**
	<p>{@code OraType.BLOB}
	**/
	public static final int BLOB = 113;




	//--------------------------------------------------------------------------
	// Oracle character sets
	//--------------------------------------------------------------------------

	/**
	<p>[OrationalRepository Character Set] Single byte US-ASCII
	**/
	public static final String CODESET_US7ASCII     = "US7ASCII";
	/**
	 * Each ENCODING_ constant is the Java charset name for the CODESET_ Oracle character set name
	 * declared just before it. getEncoding maps the Oracle name to this Java name, and
	 * isMultibyteEncoding tests the Java names.
	 */
	public static final String ENCODING_US7ASCII    = "US-ASCII";

	/**
	<p>[OrationalRepository Character Set] Multibyte UTF-8
	**/
	public static final String CODESET_UTF8    = "UTF8";
	public static final String ENCODING_UTF8   = "UTF-8";

	/**
	<p>[OrationalRepository Character Set] ISO Latin-1
	**/
	public static final String CODESET_8859_1    = "WE8ISO8859P1";
	public static final String ENCODING_8859_1   = "ISO-8859-1";

	/**
	<p>[OrationalRepository Character Set] ISO Latin-2
	**/

	public static final String CODESET_8859_2    = "EE8ISO8859P2";
	public static final String ENCODING_8859_2   = "ISO-8859-2";

	/**
	<p>[OrationalRepository Character Set] ISO Latin-3
	**/

	public static final String CODESET_8859_3    = "SE8ISO8859P3";
	public static final String ENCODING_8859_3   = "ISO-8859-3";
	
	/**
	<p>[OrationalRepository Character Set] ISO Latin-4
	**/

	public static final String CODESET_8859_4    = "NE8ISO8859P4";
	public static final String ENCODING_8859_4   = "ISO-8859-4";
	
	/**
	<p>[OrationalRepository Character Set] ISO Latin/Cyrillic
	**/

	public static final String CODESET_8859_5    = "CL8ISO8859P5";
	public static final String ENCODING_8859_5   = "ISO-8859-5";

	/**
	 * The Arabic and Greek ISO 8859 sets follow the same CODESET_/ENCODING_ pairing. Both appear
	 * in getEncoding and getCodesetSupported, and getCodesetType classes them as CST_WE8ISO_U2B.
	 */
	public static final String CODESET_8859_6    = "AR8ISO8859P6";
	public static final String ENCODING_8859_6   = "ISO-8859-6";

	public static final String CODESET_8859_7    = "EL8ISO8859P7";
	public static final String ENCODING_8859_7   = "ISO-8859-7";
	
	/**
	<p>[OrationalRepository Character Set] ISO Latin/Hebrew
	**/

	public static final String CODESET_8859_8    = "IW8ISO8859P8";
	public static final String ENCODING_8859_8   = "ISO-8859-8";
	
	/**
	<p>[OrationalRepository Character Set] ISO Latin-5
	**/

	public static final String CODESET_8859_9    = "WE8ISO8859P9";
	public static final String ENCODING_8859_9   = "ISO-8859-9";
	
	/**
	<p>[OrationalRepository Character Set] ISO Latin-6
	**/

	public static final String CODESET_8859_10    = "NE8ISO8859P10";
	public static final String ENCODING_8859_10   = "ISO-8859-10";

	/**
	<p>[OrationalRepository Character Set] MS Windows Latin-2
	**/

	public static final String CODESET_EE8MSWIN1250    = "EE8MSWIN1250";
	public static final String ENCODING_EE8MSWIN1250   = "Cp1250";

	/**
	<p>[OrationalRepository Character Set] MS Windows Latin-1
	**/


	public static final String CODESET_WE8MSWIN1252    = "WE8MSWIN1252";
	public static final String ENCODING_WE8MSWIN1252   = "Cp1252";
	
	/**
	<p>[OrationalRepository Character Set] ISO Latin-9
	**/

	public static final String CODESET_8859_15    = "WE8ISO8859P15";
	public static final String ENCODING_8859_15   = "ISO-8859-15";
	
	
	/**
	<p>[OrationalRepository Character Set] Japanese Shift JIS
	**/
	public static final String CODESET_SHIFT_JIS    = "JA16SJIS";
	public static final String ENCODING_SHIFT_JIS   = "Shift_JIS";

	/**
	<p>[OrationalRepository Character Set] Japanese EUC
	**/
	public static final String CODESET_EUC    = "JA16EUC";
	public static final String ENCODING_EUC   = "EUCJIS";

	/**
	<p>[OrationalRepository Character Set] Korean KSC 5601
	**/
	public static final String CODESET_EUC_KR    = "KO16KSC5601";
	public static final String ENCODING_EUC_KR   = "EUC_KR";	

	/**
	<p>[OrationalRepository Character Set] Traditional Chinese Big5 (Taiwan)
	**/
	public static final String CODESET_Big5    = "ZHT16BIG5";
	public static final String ENCODING_Big5   = "Big5";	


	/**
	<p>[OrationalRepository Character Set] Simplified Chinese EUC
	**/
	public static final String CODESET_EUC_CN    = "ZHT32EUC";
	public static final String ENCODING_EUC_CN   = "EUC_CN";	


	/**
	<p>[OrationalRepository Character Set] GBK Extended GuoBiao (PRC) 
	**/
	public static final String CODESET_GBK    = "ZHS16GBK";
	public static final String ENCODING_GBK   = "GBK";


	/**
	<p>[OrationalRepository Character Set] Western European Default 8859-1
	**/
	public static final String CODESET_DEFAULT    = CODESET_8859_1;
	/**
	 * Fallback pair: getEncoding returns ENCODING_DEFAULT for any character set name it does not
	 * recognise, so an unknown name is read as ISO-8859-1 rather than failing.
	 */
	public static final String ENCODING_DEFAULT   = ENCODING_8859_1;


	/**
	<p>Character set types 
	**/
	public static final int CST_US7ASCII = 0;
	/**
	 * These are the classes returned by getCodesetType. CST_WE8ISO is given only to WE8ISO8859P1,
	 * while the Windows sets, the other ISO 8859 sets and unknown names get CST_WE8ISO_U2B.
	 */
	public static final int CST_WE8ISO   = 1;
	public static final int CST_MULTIBYTE= 2;
	public static final int CST_UTF8     = 3;
	public static final int CST_WE8ISO_U2B = 4;

	/**
	 * These literals are shared by objToBoolean, which accepts them as input, and getString, which
	 * emits STR_ONE or STR_ZERO for a Boolean bound to a non-character type.
	 */
	private static final String STR_TRUE =  "true";	
	private static final String STR_FALSE =  "false";	
	private static final String STR_ZERO =  "0";	
	private static final String STR_ONE =  "1";	

   /**
   <p>Character set type used for Oracle 'US7ASCII' databases
    **/
	protected static int m_CODESET_US7ASCIIType = CST_MULTIBYTE;

	static {
		// Runs once at class load, after m_CODESET_US7ASCIIType has been set to CST_MULTIBYTE,
		// because static initializers run in textual order. Any exception, for instance a security
		// manager refusing the file check, is swallowed and leaves that default in place.
		try {
			// This is a relative path, so the marker is looked for in the JVM's current working
			// directory. Only its presence matters; its contents are never read.
			File tracingFile = new File("TreatUS7ASCIIAsUTF8.ora");
			if (tracingFile.exists()) {
				System.out.println("com.syrorio.jdbc.oracle8: 'TreatUS7ASCIIAsUTF8.ora' file detected, Oracle 'US7ASCII' databases will be read/written in UTF8 encoding.");
				// From here on getCodesetType answers CST_UTF8 for US7ASCII; getEncoding still
				// maps the US7ASCII name to US-ASCII.
				m_CODESET_US7ASCIIType = CST_UTF8;
			}
		} catch (Exception ex) {
		}
	}


   /**
   <p>Localize decimal separator
    **/
	private static final char defaultSeparator = '.';
	/**
	 * The default locale's decimal separator is captured once at class load, so a later change of
	 * default locale is not picked up.
	 */
	private static char localSeparator;
	private static boolean unAmericanSeparator;

	static 
	{
		// The no-argument DecimalFormatSymbols constructor uses the default locale in effect when
		// the class is loaded.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		localSeparator = dfs.getDecimalSeparator();
		// Comparing once here lets both conversion methods return their input untouched in the
		// common case where the local separator is already '.'.
		unAmericanSeparator = localSeparator != defaultSeparator;
	}

	/**
	 * Turns a Java-formatted number string into the locale form by replacing every '.' with the
	 * local separator. For example, "3.14" becomes "3,14" when the separator is ','. getString
	 * applies it to BigDecimal, Float and Double values.
	 */
	public static String localizeDecimalSeparator(String decimalStrRep) {
		if (unAmericanSeparator) {
		    return decimalStrRep.replace(defaultSeparator, localSeparator);
		} else {
		    return decimalStrRep;
		}
	}		

	/**
	 * Inverse of localizeDecimalSeparator: every local separator becomes '.', so "3,14" becomes
	 * "3.14" and can be parsed by BigDecimal. stringToBigDecimalScale calls it before searching
	 * for the point.
	 */
	public static String normalizeDecimalSeparator(String localStrRep) {
		if (unAmericanSeparator) {
		    return localStrRep.replace(localSeparator, defaultSeparator);
		} else {
		    return localStrRep;
		}
	}		

	//--------------------------------------------------------------------------
	// Oracle to JDBC type check and conversion.
	//--------------------------------------------------------------------------	
	/**
	The method determines whether the Oracle type is suitable for the desired JDBC type and returns JDBC conversion exception, if not.
	The desired JDBC type does not generally match the type reported by Oracle metadata. 
	If exceptional circumstances, for example data overflow, conversion errors may occur and should be handled by the caller.
	**/
    public static void checkOraToJdbc(int oratype, int jdbcType) throws SQLException {
		// Character columns accept any requested JDBC type, so any parse problem shows up later in
		// the converters. Each other Oracle type gets a list of allowed or refused JDBC types, and
		// codes without a case are refused outright.
		switch (oratype)
		{
			case OraTypeMgr.VARCHAR2:
			case OraTypeMgr.STRING:
			case OraTypeMgr.LONG:
			case OraTypeMgr.CHAR:
				// any
				break;
			// Numeric columns use a refusal list: any JDBC type except the three temporal and
			// three binary ones passes. So NUMBER with Types.VARCHAR is accepted, while NUMBER
			// with Types.DATE throws with names "DATE" and "NUMBER".
			case OraTypeMgr.NUMBER:
			case OraTypeMgr.INTEGER:
			case OraTypeMgr.FLOAT:
				if (jdbcType == Types.DATE
					|| jdbcType == Types.TIME
					|| jdbcType == Types.TIMESTAMP
					|| jdbcType == Types.BINARY
					|| jdbcType == Types.VARBINARY
					|| jdbcType == Types.LONGVARBINARY
					) {
				
				// The type names are looked up only on failure, purely to build the exception
				// message.
				String jdbcTypeName = getJDBCTypeName(jdbcType);
				String oracleTypeName = getOracleTypeName(oratype);
				OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
			}
				break;
			// DATE columns may be read only as a temporal type or as text. The empty if-body marks
			// the accepted branch, and everything else lands in the throw.
			case OraTypeMgr.DATE:
				if (jdbcType == Types.DATE
					|| jdbcType == Types.TIME
					|| jdbcType == Types.TIMESTAMP
					|| jdbcType == Types.CHAR
					|| jdbcType == Types.VARCHAR
					|| jdbcType == Types.LONGVARCHAR
					) {
				} else {
					String jdbcTypeName = getJDBCTypeName(jdbcType);
					String oracleTypeName = getOracleTypeName(oratype);
					OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
				}
				break;
			// Raw columns are binary only; asking for VARCHAR on a RAW or LONG_RAW column throws.
			case OraTypeMgr.VARRAW:
			case OraTypeMgr.RAW:
			case OraTypeMgr.LONG_RAW:
			if (jdbcType == Types.BINARY
				|| jdbcType == Types.VARBINARY
				|| jdbcType == Types.LONGVARBINARY
				) {
			} else {
				String jdbcTypeName = getJDBCTypeName(jdbcType);
				String oracleTypeName = getOracleTypeName(oratype);
				OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
			}
				break;
			// LOB columns match only their own JDBC LOB type, so a CLOB cannot be read as VARCHAR
			// through this check.
			case OraTypeMgr.CLOB :
			if (jdbcType == Types.CLOB) {
			} else {
				String jdbcTypeName = getJDBCTypeName(jdbcType);
				String oracleTypeName = getOracleTypeName(oratype);
				OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
			}
				break;
			case OraTypeMgr.BLOB:
			if (jdbcType == Types.BLOB) {
			} else {
				String jdbcTypeName = getJDBCTypeName(jdbcType);
				String oracleTypeName = getOracleTypeName(oratype);
				OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
			}
				break;
	    	// ROWID, CURSOR, MSLABEL and any unknown code are refused for every JDBC type. For a
	    	// code getOracleTypeName does not list, the Oracle name in the message is null.
	    	default:
				String jdbcTypeName = getJDBCTypeName(jdbcType);
				String oracleTypeName = getOracleTypeName(oratype);
				OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
		}				
    }


    //--------------------------------------------------------------------------
	// Returns optimal PL/SQL Type for JDBC parameter type
	//--------------------------------------------------------------------------
    public static int getBestPlSqlType(int jdbcType) {
		// Chooses the Oracle type a JDBC parameter is bound as. getPlSqlTypeLength takes the same
		// JDBC codes and gives the matching length.
		switch (jdbcType) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				// Small integral JDBC types, BIT included, are bound as Oracle INTEGER, and
				// getPlSqlTypeLength gives them length 0.
				return OraTypeMgr.INTEGER;
			case Types.BIGINT:
				// BIGINT is bound as STRING rather than INTEGER, and getPlSqlTypeLength gives it
				// 256 characters.
				return OraTypeMgr.STRING;
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
				// All three binary JDBC types are bound as VARRAW; getPlSqlTypeLength sizes them
				// at 256, 2000 or 32768 bytes.
				return OraTypeMgr.VARRAW;
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				return OraTypeMgr.STRING;
			case Types.NUMERIC:
			case Types.DECIMAL:
				// NUMERIC and DECIMAL also go as STRING, which carries the decimal digits as text
				// instead of passing them through a FLOAT.
				return OraTypeMgr.STRING;
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return OraTypeMgr.FLOAT;
	    	case Types.DATE:
	    	case Types.TIME:
	    	case Types.TIMESTAMP:
	    		// Date, time and timestamp parameters all go as Oracle DATE, with length 0.
	    		return OraTypeMgr.DATE;
			case Types.BLOB :
				return OraTypeMgr.BLOB;
			case Types.CLOB :
				return OraTypeMgr.CLOB;
			default:
				// Unlisted JDBC types, such as OTHER or ARRAY, default to a STRING binding.
				return OraTypeMgr.STRING;
	    }
	}
    //--------------------------------------------------------------------------
	// Returns maximum PL/SQL type length for Oracle maximum defaults
	//--------------------------------------------------------------------------
    public static int getPlSqlTypeLength(int jdbcType) {
		// Returns 0 for the types getBestPlSqlType binds as INTEGER, FLOAT or DATE, and a
		// character or byte count for the listed STRING, VARRAW and LOB bindings. For example,
		// VARCHAR gets 2000 and LONGVARCHAR gets 32768.
		switch (jdbcType) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				return 0;
			case Types.BIGINT:
				return 256;
			case Types.LONGVARBINARY:
				return 32768;
			case Types.VARBINARY:
				return 2000;
			case Types.BINARY:
				return 256;
			case Types.LONGVARCHAR:
				return 32768;
			case Types.CHAR:
				return 256;
			case Types.NUMERIC:
			case Types.DECIMAL:
				return 256;
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return 0;
			case Types.VARCHAR:
				return 2000;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return 0;
		    case Types.BLOB:
		    case Types.CLOB:
				return 32768;
			default:
				return 0;

	    }
	}
	//--------------------------------------------------------------------------
	// Converts Object to int
	//--------------------------------------------------------------------------
    public static int objToInt(Object obj, int type)
        throws SQLException
    {
        // A null obj yields 0, which cannot be told apart from a stored zero through this return
        // alone.
        if(obj == null)
            return 0;
        try
        {
			// For character Oracle types obj is cast to String. A non-String there throws
			// ClassCastException, which the catch below turns into SQLException just like a parse
			// failure. Surrounding blanks are trimmed, so " 42 " gives 42, while "4.2" fails.
			if (type == OraTypeMgr.CHAR || type == OraTypeMgr.VARCHAR2 ||type == OraTypeMgr.STRING)
			    return Integer.valueOf(((String)obj).trim()).intValue();
			else
			  return Integer.valueOf(obj.toString().trim()).intValue();
        }
        catch(Exception x)
        {	
			// The message names Java int as the target, plus the column's Oracle type name, which
			// is null for a code getOracleTypeName does not list.
			String jdbcTypeName = "int";
			String oracleTypeName = getOracleTypeName(type);
			OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
        }
        // Not reached, because throwNotSupported always throws; the compiler cannot see that, so a
        // return is still required.
        return 0;
    }

	//--------------------------------------------------------------------------
	// Converts Object to double
	//--------------------------------------------------------------------------
    public static double objToDouble(Object obj, int type)
        throws SQLException
    {
        if(obj == null)
            return 0.0D;
        try
        {
			// No trim is needed because Double.valueOf itself ignores leading and trailing
			// whitespace. The text must use '.' as its separator, so a localized "3,14" fails
			// here.
			if (type == OraTypeMgr.CHAR || type == OraTypeMgr.VARCHAR2 ||type == OraTypeMgr.STRING)
            	return Double.valueOf((String)obj).doubleValue();
			else
            	return Double.valueOf(obj.toString()).doubleValue();
        }
        catch(Exception x)
        {	
			String jdbcTypeName = "double";
			String oracleTypeName = getOracleTypeName(type);
			OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
        }
        // Unreachable for the same reason as the final return in objToInt.
        return 0.0D;
    }

	//--------------------------------------------------------------------------
	// Converts Object to a String
	//--------------------------------------------------------------------------
    public static String objToString(Object obj, int type)
        throws SQLException
    {
        // A null value stays null rather than becoming an empty string. For character Oracle types
        // the value is cast without a try, so it must already be a String or a ClassCastException
        // reaches the caller.
        if(obj == null)
            return null;
		else
		if (type == OraTypeMgr.CHAR || type == OraTypeMgr.VARCHAR2 ||type == OraTypeMgr.STRING)
	        return (String)obj;
		else
        	return obj.toString();
    }




	//--------------------------------------------------------------------------
	// Converts Object to a boolean
	//--------------------------------------------------------------------------
    public static int objToBoolean(Object obj, int type)
        throws SQLException
    {
        // Returns int 1 or 0 rather than a boolean. A null value gives 0, the same as false.
        if(obj == null)
            return 0;
		// Only character Oracle types can be read as a boolean. After trimming, "true" and "false"
		// match in any case, while "1" and "0" must match exactly. So " TRUE " gives 1, and "yes"
		// or "2" throws.
		if (type == OraTypeMgr.CHAR || type == OraTypeMgr.VARCHAR2 ||type == OraTypeMgr.STRING) {
			String bString = ((String)obj).trim();
			if (bString.equalsIgnoreCase(STR_TRUE)) 
				return 1;
			else
			if (bString.equals(STR_ONE)) 
				return 1;
			else
			if (bString.equalsIgnoreCase(STR_FALSE)) 
				return 0;
			else
			if (bString.equals(STR_ZERO)) 
				return 0;	
			else {
				String jdbcTypeName = "int";
				String oracleTypeName = getOracleTypeName(type);
				OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
			}
        }
		else {
				// Any non-character Oracle type, NUMBER included, is refused here rather than
				// tested for non-zero.
				String jdbcTypeName = "int";
				String oracleTypeName = getOracleTypeName(type);
				OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
			}
        return 0;
    }

	
	//--------------------------------------------------------------------------
	// Throwing unsupported Oracle conversion
	//--------------------------------------------------------------------------
    public static void throwNotSupported()
        throws SQLException
    {
        // Generic form carrying no type names; the message text comes from Oracle8Rsrc entry 15.
        throw new SQLException(Oracle8Rsrc.getString(15));
    }
    

	
	public static void throwNotSupported( String jdbcTypeName, String oracleTypeName) 
		throws SQLException
	{
    		// Message 16 from Oracle8Rsrc is built with the JDBC and Oracle type names as its two
    		// arguments. Either name may be null when the lookup methods have no case for a code.
    		String err = Oracle8Rsrc.getIC().buildMessage(
    						16, 
							jdbcTypeName, oracleTypeName
							); 
	        // Always throws, so the statement after any call to this method is never reached at
	        // run time.
	        throw new SQLException(err);
	}

	//--------------------------------------------------------------------------
	// JDBC conversion utilities
	//--------------------------------------------------------------------------
	

	//--------------------------------------------------------------------------
	// Converts String to false or true
	//--------------------------------------------------------------------------

     private static boolean stringToBoolean(String s) {
         // Boolean.valueOf yields true only for "true" in any letter case and false for anything
         // else, so this path does not fail on unexpected text. Trimming lets " true " count.
         return Boolean.valueOf(s.trim()).booleanValue();
     }
     
     public static boolean stringToBoolean(String s, int jdbcTypeHint) throws SQLException {
      // The hint decides how the text is read. Integral and decimal hints parse a number and pass
      // it through intToBoolean; other hints use the textual rule above.
      switch (jdbcTypeHint) {
      	case Types.BIGINT:
      		// "2" gives true, while "0" or "-1" gives false. Non-numeric text throws SQLException
      		// from stringToLong.
      		return intToBoolean((int) stringToLong(s));   
       	case Types.NUMERIC:
       	case Types.DECIMAL:
       		// BigDecimal.intValue drops the fraction, so "0.5" becomes 0 and gives false, while
       		// "1.5" gives true.
       		return intToBoolean(stringToBigDecimal(s).intValue());   
         default:
         	return stringToBoolean(s);
     	}
     }
    
    //--------------------------------------------------------------------------
	// Converts String to Integer (utility)
	//--------------------------------------------------------------------------

	private static int stringToInt(String s) throws SQLException {
        try {
			// Strict integer parse after trimming; "12.7" or "1e3" fail and become SQLException.
			return Integer.valueOf(s.trim()).intValue();
        } catch (Exception x) {
			String jdbcTypeName = "(Java String)";
			String oracleTypeName = "(Numeric Int String)";
			OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
        }
        return 0;
	}
	
     public static int stringToInt(String s, int jdbcTypeHint) throws SQLException {
		// With a NUMERIC or DECIMAL hint the text goes through BigDecimal, so fractional input is
		// accepted and truncated ("12.7" gives 12). Other hints require a plain integer.
		switch (jdbcTypeHint) {
			case Types.BIGINT:
		     	return (int) stringToLong(s);   
		    case Types.NUMERIC:
		    case Types.DECIMAL:
		    	return stringToBigDecimal(s).intValue();
		    default:
		    	return stringToInt(s);
		}
     }

	//--------------------------------------------------------------------------
	// Converts String to Long (utility)
	//--------------------------------------------------------------------------
     
    private static long stringToLong(String s) throws SQLException {
        try {
			// Long.parseLong accepts only an optional sign and digits, so a decimal point or
			// exponent leads to SQLException.
			return Long.parseLong(s.trim());
        } catch (Exception x) {
			String jdbcTypeName = "(Java long)";
			String oracleTypeName = "(Numeric String)";
			OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
        }
        return 0L;
    }

	public static long stringToLong(String s, int jdbcTypeHint) throws SQLException {
		// BIGINT and unlisted hints both use the strict long parse. Only NUMERIC and DECIMAL
		// accept fractions, which longValue truncates toward zero, so "-7.9" gives -7.
		switch (jdbcTypeHint) {
			case Types.BIGINT:
		     	return stringToLong(s);   
		    case Types.NUMERIC:
		    case Types.DECIMAL:
		    	return stringToBigDecimal(s).longValue();
		    default:
		    	return stringToLong(s);
		}
     }
     
    //--------------------------------------------------------------------------
	// Converts String to Double (utility)
	//--------------------------------------------------------------------------

	private static double stringToDouble(String s) throws SQLException {
        try {
			// Accepts decimal and exponent forms such as "1.5e3", with '.' as the separator.
			return Double.valueOf(s.trim()).doubleValue();
        } catch (Exception x) {
			String jdbcTypeName = "(Java double)";
			String oracleTypeName = "(Numeric String)";
			OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
         }
        return 0.0D;
	}
	
     public static double stringToDouble(String s, int jdbcTypeHint) throws SQLException {
		switch (jdbcTypeHint) {
			case Types.BIGINT:
		     	// With a BIGINT hint the text must be a whole number, and the parsed long is
		     	// widened to double. So "1.5" throws here even though a double could hold it.
		     	return stringToLong(s);   
		    case Types.NUMERIC:
		    case Types.DECIMAL:
		    	return stringToBigDecimal(s).doubleValue();
		    default:
		    	return stringToDouble(s);
		}
     } 

	    
	//--------------------------------------------------------------------------
	// Converts String to BigDecimal (utility)
	//--------------------------------------------------------------------------

    public static BigDecimal stringToBigDecimal(String s) throws SQLException {
        try {
			// BigDecimal's string constructor accepts an optional sign, digits with '.', and an
			// exponent, such as "1.25E+2". A locale-form "1,25" must first go through
			// normalizeDecimalSeparator.
			return new BigDecimal(s.trim());
        } catch (Exception x) {
			String jdbcTypeName = "(Java BigDecimal)";
			String oracleTypeName = "(Numeric String)";
			OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
        }
        // Unreachable, because throwNotSupported throws; callers never receive this null.
        return null;
	}
     
    public static BigDecimal stringToBigDecimal(String s, int jdbcTypeHint) throws SQLException {
      // Only the BIGINT hint changes the result: the text must then be an integer, so "10.5"
      // throws. NUMERIC, DECIMAL and other hints share the general parse.
      switch (jdbcTypeHint) {
      	case Types.BIGINT:
      		return BigDecimal.valueOf(stringToLong(s));   
       	case Types.NUMERIC:
       	case Types.DECIMAL:
       		return stringToBigDecimal(s);   
         default:
         	return stringToBigDecimal(s);
     	}
     }

     public static BigDecimal stringToBigDecimalScale(String s, int scale) throws SQLException
     {
     	// Pads the fraction to at least scale digits before parsing, so the resulting BigDecimal
     	// carries that scale. With scale 0 or less the text is parsed as given, without separator
     	// normalization.
     	if (scale > 0)
     	{
     		// Normalizing first lets a localized "1,5" be found by the '.' search below.
     		s = OraTypeMgr.normalizeDecimalSeparator((s.trim()));

     		int dotIndex = s.lastIndexOf('.');
     		// With no point, one is appended together with scale zeros. For example, "12" with
     		// scale 2 becomes "12.00" and parses to scale 2.
     		if (dotIndex < 0)
     		{
     			s = padWithZeros(s, true, scale);
     		}
     		else
     		{
     			// pad with zeros if necessary
     			int presentScale = s.length() - dotIndex - 1;
     			// "1.5" with scale 3 has presentScale 1 and needs 2 zeros, giving "1.500". A
     			// longer fraction, such as "1.2345" with scale 2, is left as it is and not
     			// rounded.
     			int padLength = scale - presentScale;
     			if (padLength > 0)
     			{
     				s = padWithZeros(s, false, padLength);
     			}
     		}
     	}
     	return stringToBigDecimal(s);
     }
     
     private static String padWithZeros(
     				String s,
     				boolean insertPoint, 
     				int zeroCount)
     {
     	// Builds the suffix (an optional point followed by zeroCount zeros) and appends it to s.
     	// With insertPoint true and zeroCount 2 the suffix is ".00".
     	StringBuffer sb = new StringBuffer(zeroCount + (insertPoint ? 1 : 0));
     	if (insertPoint)
     		sb.append('.');
     	for (int i = 0; i < zeroCount; i++)
     	{
     		sb.append('0');
     	}
     	return new StringBuffer().append(s).append(sb.toString()).toString();
     }

	//--------------------------------------------------------------------------
	// Converts String to Timestamp (utility)
	//--------------------------------------------------------------------------
     
	public static Timestamp stringToTimestamp(String s) throws SQLException {
        try {
			// Timestamp.valueOf expects the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...]. A
			// date-only string is rejected and becomes SQLException.
			return Timestamp.valueOf(s.trim());
        } catch (Exception x) {
			String jdbcTypeName = "Timestamp";
			String oracleTypeName = "(Timestamp String)";
			OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
        }
         return null;
	}
     

     
	//--------------------------------------------------------------------------
	// Converts int to boolean (utility)
	//--------------------------------------------------------------------------
	public static boolean intToBoolean(int i) {
		// Only positive values are true; 0 and every negative value give false.
		return i > 0;
	}
     
    //--------------------------------------------------------------------------
	// Determine the best JDBC type for the argument Java Type
	//--------------------------------------------------------------------------
     public static int getBestJdbcType(final Object value) throws SQLException
     {
     	// Picks a JDBC type from the runtime class of a bound value; a null value cannot be typed
     	// this way and is refused with resource message 22. Float maps to REAL and Double to
     	// FLOAT, JDBC's double-precision float code. String maps to LONGVARCHAR, which
     	// getBestPlSqlType binds as STRING and getPlSqlTypeLength sizes at 32768.
     	if (value == null)
	     	throw new SQLException(
				Oracle8Rsrc.getString(22));
	     	
     	else if (value instanceof Boolean)
     	    return Types.BIT;

     	else if (value instanceof Byte)
     		return Types.TINYINT;

     	else if (value instanceof Short)
     		return Types.SMALLINT;

     	else if (value instanceof Integer)
     		return Types.INTEGER;

     	else if (value instanceof Long)
     		return Types.BIGINT;

     	else if (value instanceof Float)
     		return Types.REAL;

     	else if (value instanceof Double)
     		return Types.FLOAT;

     	else if (value instanceof BigDecimal)
     		return Types.DECIMAL;

     	else if (value instanceof String)
     		return Types.LONGVARCHAR;

     	else if (value instanceof byte[])
     		return Types.LONGVARBINARY;

     	else if (value instanceof Timestamp)
     		return Types.TIMESTAMP;

     	else if (value instanceof Time)
     		return Types.TIME;

     	else if (value instanceof Date)
     		return Types.DATE;

     	else if (value instanceof java.sql.Blob)
     	    return Types.BLOB;
     	else if (value instanceof java.sql.Clob)
     	    return Types.CLOB;

     	else {
			// Any other class, such as java.util.Date or Character, is refused, with its class
			// name in the type slot of the message.
			String jdbcTypeName = value.getClass().getName();
			String oracleTypeName = "(?)";
			OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
        }
		return 0;
	}
	

	//--------------------------------------------------------------------------
	// Extract converion to int
	//--------------------------------------------------------------------------
	public static int getInt(Object value, int toJdbcType)  throws SQLException {
	
			// Converts an already fetched Java value; toJdbcType is used only for the error
			// message. A String is parsed untrimmed and outside any try, so bad text raises
			// NumberFormatException rather than SQLException. BigDecimal, Float and Double
			// truncate toward zero (2.9 gives 2, -2.9 gives -2), and a Long outside the int range
			// keeps only its low 32 bits.
			if (value instanceof String)
				return Integer.valueOf((String)value).intValue();
			else
     		if (value instanceof BigDecimal)
     			return ((BigDecimal)value).intValue();
     		else
			if (value instanceof Boolean)
				return ((Boolean)value).booleanValue() ? 1 : 0;	
			else
			if (value instanceof Integer)
				return ((Integer)value).intValue();	
			else
			if (value instanceof Long)
				return ((Long)value).intValue();	
			else
			if (value instanceof Float)
				return ((Float)value).intValue();	
			else
			if (value instanceof Double)
				return ((Double)value).intValue();	
			
		
     	{
           	// Reached only when no instanceof test matched, since every branch above returns. The
           	// value's class name stands in the Oracle-type slot of the message, and a null value
           	// has no class to report.
           	String jdbcTypeName = OraTypeMgr.getJDBCTypeName(toJdbcType);
			String oracleTypeName = value.getClass().getName();
        	OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
    	}
		return 0;
	}

	//--------------------------------------------------------------------------
	// Extract converion to long
	//--------------------------------------------------------------------------
	public static long getLong(Object value, int toJdbcType)  throws SQLException {
	
			// Same order and rules as getInt but with long results: Boolean gives 1L or 0L, and
			// Float or Double truncate toward zero.
			if (value instanceof String)
				return Long.valueOf((String)value).longValue();
			else
     		if (value instanceof BigDecimal)
     			return ((BigDecimal)value).longValue();
     		else
			if (value instanceof Boolean)
				return ((Boolean)value).booleanValue() ? 1L : 0L;	
			else
			if (value instanceof Integer)
				return ((Integer)value).longValue();	
			else
			if (value instanceof Long)
				return ((Long)value).longValue();
			else
			if (value instanceof Float)
				return ((Float)value).longValue();	
			else
			if (value instanceof Double)
				return ((Double)value).longValue();
		
     	{
           	String jdbcTypeName = OraTypeMgr.getJDBCTypeName(toJdbcType);
			String oracleTypeName = value.getClass().getName();
        	OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
    	}
		return 0L;
	}

	//--------------------------------------------------------------------------
	// Extract converion to double value
	//--------------------------------------------------------------------------
	public static double getDouble(Object value, int toJdbcType)  throws SQLException {

			// Same chain as getInt with double results. Double.valueOf tolerates surrounding
			// whitespace but needs '.' as the separator.
			if (value instanceof String)
				return Double.valueOf((String)value).doubleValue();
			else
     		if (value instanceof BigDecimal)
     			return ((BigDecimal)value).doubleValue();
     		else
			if (value instanceof Boolean)
				return ((Boolean)value).booleanValue() ? 1.0D : 0.0D;	
			else
			if (value instanceof Integer)
				return ((Integer)value).doubleValue();	
			else
			if (value instanceof Long)
				return ((Long)value).doubleValue();	
			else
			if (value instanceof Float)
				return ((Float)value).doubleValue();	
			else
			if (value instanceof Double)
				return ((Double)value).doubleValue();
		
     	{
           	String jdbcTypeName = OraTypeMgr.getJDBCTypeName(toJdbcType);
			String oracleTypeName = value.getClass().getName();
        	OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
    	}
		return 0.0D;
	}

	//--------------------------------------------------------------------------
	// Extract converion to String
	//--------------------------------------------------------------------------
	public static String getString(Object value, int toJdbcType)  throws SQLException {
	
     	// A String is returned as is, with no separator change. Only BigDecimal, Float and Double
     	// go through localizeDecimalSeparator, since Integer and Long text never contains a point.
     	// A Boolean gives "true" or "false" for a character target and "1" or "0" otherwise, so
     	// Boolean.TRUE with Types.INTEGER gives "1".
     	if (value instanceof String)
     		return (String) value;		

     	else if (value instanceof BigDecimal)
     		return OraTypeMgr.localizeDecimalSeparator(((BigDecimal)value).toString());
		else 
     	if (value instanceof Boolean) 
			if (toJdbcType == Types.VARCHAR || toJdbcType == Types.CHAR|| toJdbcType == Types.LONGVARCHAR)
				return ((Boolean)value).toString();
     		else
     			return ((Boolean)value).booleanValue() ? STR_ONE : STR_ZERO  ;
		else 
     	if (value instanceof Integer) 
     		return ((Integer)value).toString()  ;
		else 
     	if (value instanceof Long) 
     		return ((Long)value).toString()  ;
		else 
     	if (value instanceof Float) 
     		return OraTypeMgr.localizeDecimalSeparator(((Float)value).toString())  ;
		else 
     	if (value instanceof Double) 
     		return OraTypeMgr.localizeDecimalSeparator(((Double)value).toString())  ;
     	else 
		if (toJdbcType == Types.VARCHAR || toJdbcType == Types.CHAR|| toJdbcType == Types.LONGVARCHAR) {
     		// Dates and times become text only for character targets, in their java.sql toString
     		// forms; for any other target they fall to the throw below. java.sql.Timestamp is not
     		// a subclass of java.sql.Date or Time, so the order of these tests does not change the
     		// result.
     		if (value instanceof java.sql.Date) 
     			return ((java.sql.Date)value).toString()  ;
			else
     		if (value instanceof java.sql.Time) 
     			return ((java.sql.Time)value).toString()  ;
     		else
     		if (value instanceof java.sql.Timestamp) 
     			return ((java.sql.Timestamp)value).toString()  ;

		}

     	{
           	// Reached for any type not returned above, including dates and times with a
           	// non-character target.
           	String jdbcTypeName = OraTypeMgr.getJDBCTypeName(toJdbcType);
			String oracleTypeName = value.getClass().getName();
        	OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
    	}
		return null;
	}
	//--------------------------------------------------------------------------
	// Extract converion to byte array
	//--------------------------------------------------------------------------
	public static byte[] getByteArray(Object value, int toJdbcType)  throws SQLException {
     	// String.getBytes() with no argument uses the platform default charset, not the database
     	// encoding from getEncoding. A byte[] is returned as the same array reference.
     	if (value instanceof String)
     		return ((String) value).getBytes();				
     	else if (value instanceof byte[])
       		return (byte[])(value);  	

     	{
           	String jdbcTypeName = OraTypeMgr.getJDBCTypeName(toJdbcType);
			String oracleTypeName = value.getClass().getName();
        	OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
    	}

		return null;
	}
	
	//--------------------------------------------------------------------------
	// Extract converion to timestamp value
	//--------------------------------------------------------------------------
	public static Timestamp getTimestamp(Object value, int toJdbcType)  throws SQLException {
	
     	// A String must be in Timestamp.valueOf form and is not trimmed; a parse failure raises
     	// IllegalArgumentException rather than SQLException. Date and Time values are rebuilt from
     	// their millisecond value, and a Timestamp is returned as the same object.
     	if (value instanceof String)
     		return Timestamp.valueOf((String) value);

		else 
		if (value instanceof java.sql.Date) 
     			return new Timestamp(((java.sql.Date)value).getTime())  ;
		else 
		if (value instanceof java.sql.Time) 
     			return new Timestamp(((java.sql.Time)value).getTime())  ;
		else 
		if (value instanceof java.sql.Timestamp) 
     			return (java.sql.Timestamp)value;

     	{
           	// Reached for any other class, so a java.util.Date is refused even though it carries a
           	// time value.
           	String jdbcTypeName = OraTypeMgr.getJDBCTypeName(toJdbcType);
			String oracleTypeName = value.getClass().getName();
        	OraTypeMgr.throwNotSupported(jdbcTypeName, oracleTypeName);
    	}
		return null;
	}
	
	
	//--------------------------------------------------------------------------
	// Character encoding utilities
	//--------------------------------------------------------------------------

	/**
	<p>Map Oracle character set to JDBC encoding name 
    **/

    public static String getEncoding(String codeset) 
    {
		// A linear chain of exact, case-sensitive comparisons. "ZHS16GBK" gives "GBK", while
		// "zhs16gbk" or any unlisted name falls through to ISO-8859-1.
		if (codeset.equals(CODESET_8859_1))
			return ENCODING_8859_1;
			
		else if (codeset.equals(CODESET_SHIFT_JIS))
			return ENCODING_SHIFT_JIS;

		else if (codeset.equals(CODESET_EUC))
			return ENCODING_EUC;

		else if (codeset.equals(CODESET_EE8MSWIN1250))
			return ENCODING_EE8MSWIN1250;
		
		else if (codeset.equals(CODESET_WE8MSWIN1252))
			return ENCODING_WE8MSWIN1252;
		
		else if (codeset.equals(CODESET_8859_15))
			return ENCODING_8859_15;
		
		
		else if (codeset.equals(CODESET_8859_2))
			return ENCODING_8859_2;		
		
		else if (codeset.equals(CODESET_8859_3))
			return ENCODING_8859_3;
			
		else if (codeset.equals(CODESET_8859_4))
			return ENCODING_8859_4;
		
		else if (codeset.equals(CODESET_8859_5))
			return ENCODING_8859_5;
		
		else if (codeset.equals(CODESET_8859_6))
			return ENCODING_8859_6;
		
		else if (codeset.equals(CODESET_8859_7))
			return ENCODING_8859_7;
		
		else if (codeset.equals(CODESET_8859_8))
			return ENCODING_8859_8;
		
		else if (codeset.equals(CODESET_8859_9))
			return ENCODING_8859_9;
		
		else if (codeset.equals(CODESET_8859_10))
			return ENCODING_8859_10;
		
		
		else if (codeset.equals(CODESET_EUC_KR))
			return ENCODING_EUC_KR;
		
		else if (codeset.equals(CODESET_Big5))
			return ENCODING_Big5;
		
		else if (codeset.equals(CODESET_EUC_CN))
			return ENCODING_EUC_CN;
		
		else if (codeset.equals(CODESET_GBK))
			return ENCODING_GBK;

       	else if (codeset.equals(CODESET_UTF8))
			return ENCODING_UTF8;
		else if (codeset.equals(CODESET_US7ASCII))
			return ENCODING_US7ASCII;
			
     else return ENCODING_DEFAULT;
    }

	/**
	<p>Returns correct multibyte determination for configured Orational Repository character sets 
    **/
    public static boolean isMultibyteEncoding(String enc) 
    {
		// Recognises the six Java encodings of the Asian multibyte sets, matched by exact name.
		// UTF-8 is not in the list and yields false, as does every ISO 8859 or Windows encoding.
		return  enc.equals(ENCODING_SHIFT_JIS) 
				|| enc.equals(ENCODING_EUC) 
				|| enc.equals(ENCODING_EUC_KR) 
				|| enc.equals(ENCODING_Big5) 
				|| enc.equals(ENCODING_EUC_CN) 
				|| enc.equals(ENCODING_GBK) 
				;

	}

	/**
	<p>Returns the supported Oracle character sets 
    **/
	public static String[] getCodesetSupported() {
		// Each call fills a fresh 19-slot array in a fixed order: ASCII and UTF8 first, then ten
		// ISO 8859 sets, six Asian sets and EE8MSWIN1250. Adding an entry means raising the size
		// as well.
		String[] result = new String[19];
		result[0] = CODESET_US7ASCII;
		result[1] = CODESET_UTF8;
		result[2] = CODESET_8859_1;
				
		result[3] = CODESET_8859_2;
		result[4] = CODESET_8859_3;
		result[5] = CODESET_8859_4;
		result[6] = CODESET_8859_5;
		result[7] = CODESET_8859_6;
		result[8] = CODESET_8859_7;
		result[9] = CODESET_8859_8;
		result[10] = CODESET_8859_9;
		result[11] = CODESET_8859_10;
		
		result[12] = CODESET_SHIFT_JIS;
		result[13] = CODESET_EUC;
		result[14] = CODESET_EUC_KR;
		result[15] = CODESET_Big5;
		result[16] = CODESET_EUC_CN;
		result[17] = CODESET_GBK;
		result[18] = CODESET_EE8MSWIN1250;
		return result;
	}

	/**
	<p>Binds the character set to its type
	**/
	public static int getCodesetType(String codeSet) {

		// US7ASCII takes its class from the marker-file switch read at class load: CST_MULTIBYTE
		// by default, CST_UTF8 when the file was present.
		if (codeSet.equals(OraTypeMgr.CODESET_US7ASCII)) 
		{
			return m_CODESET_US7ASCIIType;
		}
		else if (codeSet.equals(OraTypeMgr.CODESET_UTF8)) 
		{
			return OraTypeMgr.CST_UTF8;
		}
		else if (codeSet.equals(OraTypeMgr.CODESET_SHIFT_JIS)||
				 codeSet.equals(OraTypeMgr.CODESET_EUC)||
				 codeSet.equals(OraTypeMgr.CODESET_EUC_KR)||
				 codeSet.equals(OraTypeMgr.CODESET_Big5)||
				 codeSet.equals(OraTypeMgr.CODESET_EUC_CN)|| 
				 codeSet.equals(OraTypeMgr.CODESET_GBK))
		{
			// These are the same six sets whose Java encodings isMultibyteEncoding reports as
			// multibyte.
			return OraTypeMgr.CST_MULTIBYTE;
		}	
		else if (codeSet.equals(OraTypeMgr.CODESET_8859_1))
		{
			return OraTypeMgr.CST_WE8ISO;
		}
		else 
		{
			// Everything else, including WE8MSWIN1252, WE8ISO8859P15 and any unknown name, is
			// classed CST_WE8ISO_U2B.
			return OraTypeMgr.CST_WE8ISO_U2B;
		}

	}


	/**
	 * Convert data string using contact DB encoding
	 */
    public static byte[] convertStringToDbEncoding(String data, String encoding)
     {
     	try
     	{
     		// String.getBytes(String) throws UnsupportedEncodingException for a charset name Java
     		// does not know; the catch below handles that.
     		return data.getBytes(encoding);
     	}
     	catch (Exception ex)
     	{
     		// The failure is printed to standard error and an empty array is returned, so the
     		// caller sees the same result as for an empty string.
     		ex.printStackTrace();
     		return new byte[0];
     	}
     }
    
	/**
	 * Convert DB encoded data to a string
	 */
    public static String convertDbEncodingToString(byte[] data, String encoding)
     {
     	try
     	{
     		// Decodes the bytes with the named charset; a charset name Java does not support ends
     		// in the catch.
     		return new String(data, encoding);
     	}
     	catch (Exception ex)
     	{
     		ex.printStackTrace();
     		// As with encoding, a failure gives an empty string and a printed stack trace, not an
     		// exception.
     		return new String("");
     	}
     }
    
	//--------------------------------------------------------------------------
	// JDBC column names utilities
	//--------------------------------------------------------------------------

    /* Return the Oracle type name for a given
	 * type value.
	 */

    static   String getOracleTypeName(int  OraclecolType )
	{
		// An unlisted code leaves result null, and the throwNotSupported callers pass that null
		// into the message.
		String result = null;
		switch (OraclecolType)
		{
			case OraTypeMgr.CHAR          :  result = "CHAR";break;
			case OraTypeMgr.CLOB          :  result = "CLOB";break;
			case OraTypeMgr.CURSOR        :  result = "CURSOR";break;
			case OraTypeMgr.DATE          :  result = "DATE";break;
			case OraTypeMgr.FLOAT         :  result = "FLOAT";break;
			case OraTypeMgr.INTEGER       :  result = "INTEGER";break;
			case OraTypeMgr.LONG            :  result = "LONG";break;
			case OraTypeMgr.LONG_RAW        :  result = "LONG_RAW";break;
			case OraTypeMgr.MSLABEL         :  result = "MSLABEL";break;
			case OraTypeMgr.NUMBER          :  result = "NUMBER";break;
			case OraTypeMgr.RAW             :  result = "RAW";break;
			case OraTypeMgr.ROWID           :  result = "ROWID";break;
			case OraTypeMgr.STRING        :  result = "STRING";break;
			case OraTypeMgr.VARCHAR2      :  result = "VARCHAR2";break;			
			case OraTypeMgr.VARRAW        :  result = "VARRAW";break;
			case OraTypeMgr.BLOB          :  result = "BLOB";break;
		}
		return result;
	}

    static   String getJDBCTypeName(int  JDBCcolType )
	{
			// Any JDBC code without a case, for example Types.NULL, returns null, which then
			// appears as the JDBC name in error messages.
			String result = null;
			switch (JDBCcolType)
			{							//  Description (constant value) 
				case Types.BIGINT			:  result  = "BIGINT";break;
				case Types.BINARY			:  result  = "BINARY";break;	
				case Types.BIT				:  result  = "BIT";break;				 
				case Types.CHAR				:  result  = "CHAR";break;	 
				case Types.DATE				:  result  = "DATE";break;	
				case Types.DECIMAL			:  result  = "DECIMAL";break;
				case Types.DOUBLE			:  result  = "DOUBLE";break;	
				case Types.FLOAT			:  result  = "FLOAT";break;	
				case Types.INTEGER			:  result  = "INTEGER";break; 
				case Types.LONGVARBINARY	:  result  = "LONGVARBINARY";break;
				case Types.LONGVARCHAR		:  result  = "LONGVARCHAR";break;
				case Types.NUMERIC			:  result  = "NUMERIC";break;
				case Types.OTHER			:  result  = "OTHER";break;
				case Types.REAL				:  result  = "REAL";break;	
				case Types.BLOB				:  result  = "BLOB";break;			
				case Types.CLOB				:  result  = "CLOB";break;
				case Types.SMALLINT			:  result  = "SMALLINT";break;		
				case Types.TIME				:  result  = "TIME";break;	
				case Types.TIMESTAMP		:  result  = "TIMESTAMP";break;
				case Types.TINYINT			:  result  = "TINYINT";break; 
				case Types.VARBINARY		:  result  = "VARBINARY";break; 				 
				case Types.VARCHAR			:  result  = "VARCHAR";break;
				case Types.ARRAY			:  result  = "ARRAY";break;
				case Types.DISTINCT			:  result  = "DISTINCT";break;
				case Types.STRUCT			:  result  = "STRUCT";break;	
				case Types.REF				:  result  = "REF";break;	
				case Types.JAVA_OBJECT		:  result  = "JAVA_OBJECT";break; 
			}
		return result;
	}


}
