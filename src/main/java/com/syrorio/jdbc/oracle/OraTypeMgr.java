/*
 * Converts values between Oracle internal type codes, JDBC Types constants, Java value objects and
 * Oracle codeset names, all through static methods on a class that is never instantiated.
 * Conversions report failure as SQLException with text looked up in OracleRsrc, mostly through
 * throwNotSupported. Two static initializers set shared state at class load: the category reported
 * for US7ASCII databases, from a flag file, and the default-locale decimal separator that the
 * string-number conversions rewrite to and from '.'.
 */
package com.syrorio.jdbc.oracle;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormatSymbols;

public final class OraTypeMgr {

  /**
   * Oracle internal datatype codes, accepted as the oratype/type arguments here and returned by
   * getBestPlSqlType.
   */
  public static final int VARCHAR2   = 1;
  public static final int NUMBER     = 2;
  public static final int INTEGER    = 3;
  public static final int FLOAT      = 4;
  public static final int STRING     = 5;
  public static final int LONG       = 8;
  public static final int ROWID      = 11;
  public static final int DATE       = 12;
  public static final int VARRAW     = 15; // VARRAW(n)
  public static final int RAW        = 23;
  public static final int LONG_RAW   = 24;
  public static final int CHAR       = 96;
  public static final int CURSOR     = 102;
  public static final int MSLABEL    = 105;

  // CodeSets
  public static final String CODESET_UTF8             = "UTF8";
  public static final String ENCODING_UTF8            = "UTF8";
  public static final String CODESET_US7ASCII         = "US7ASCII";
  public static final String CODESET_8859_1           = "WE8ISO8859P1";
  public static final String ENCODING_8859_1          = "ISO-8859-1";
  public static final String CODESET_8859_2           = "EE8ISO8859P2";
  public static final String ENCODING_8859_2          = "ISO-8859-2";
  public static final String CODESET_8859_3           = "SE8ISO8859P3";
  public static final String ENCODING_8859_3          = "ISO-8859-3";
  public static final String CODESET_8859_4           = "NE8ISO8859P4";
  public static final String ENCODING_8859_4          = "ISO-8859-4";
  public static final String CODESET_8859_5           = "CL8ISO8859P5";
  public static final String ENCODING_8859_5          = "ISO-8859-5";
  public static final String CODESET_8859_6           = "AR8ISO8859P6";
  public static final String ENCODING_8859_6          = "ISO-8859-6";
  public static final String CODESET_8859_7           = "EL8ISO8859P7";
  public static final String ENCODING_8859_7          = "ISO-8859-7";
  public static final String CODESET_8859_8           = "IW8ISO8859P8";
  public static final String ENCODING_8859_8          = "ISO-8859-8";
  public static final String CODESET_8859_9           = "WE8ISO8859P9";
  /**
   * Second name that getEncoding maps to the same encoding as CODESET_8859_9; getCodesetType has
   * no case for it, so it falls to CST_WE8ISO_U2B.
   */
  public static final String CODESET_8859_9_NEW       = "ISO8859_9";
  public static final String ENCODING_8859_9          = "ISO-8859-9";
  public static final String CODESET_8859_10          = "NE8ISO8859P10";
  public static final String ENCODING_8859_10         = "ISO-8859-10";
  public static final String CODESET_SHIFT_JIS        = "JA16SJIS";
  public static final String ENCODING_SHIFT_JIS       = "Shift_JIS";
  public static final String CODESET_EUC              = "JA16EUC";
  public static final String ENCODING_EUC             = "EUCJIS";
  public static final String CODESET_EUC_KR           = "KO16KSC5601";
  public static final String ENCODING_EUC_KR          = "EUC_KR";
  public static final String CODESET_Big5             = "ZHT16BIG5";
  public static final String ENCODING_Big5            = "Big5";
  public static final String CODESET_EUC_CN           = "ZHT32EUC";
  public static final String ENCODING_EUC_CN          = "EUC_CN";
  public static final String CODESET_GBK              = "ZHS16GBK";
  public static final String ENCODING_GBK             = "GBK";
  /**
   * getEncoding also falls back to ENCODING_8859_1 for any codeset name it does not recognise.
   */
  public static final String CODESET_DEFAULT          = CODESET_8859_1;
  public static final String ENCODING_DEFAULT         = ENCODING_8859_1;

  // CodeSet Types:
  public static final int CST_US7ASCII   = 0;
  public static final int CST_WE8ISO     = 1;
  public static final int CST_MULTIBYTE  = 2;
  public static final int CST_UTF8       = 3;
  public static final int CST_WE8ISO_U2B = 4;

  /**
   * Category getCodesetType returns for US7ASCII; it stays CST_MULTIBYTE unless the static block
   * below finds the flag file and sets CST_UTF8.
   */
  protected static int m_CODESET_US7ASCIIType  = CST_MULTIBYTE;

  static {
    try {
      // Relative path, so it resolves against the JVM working directory at class load; any
      // exception is swallowed and leaves the default category.
      File codesetFlagFile = new File("TreatUS7ASCIIAsUTF8.ora");
      if (codesetFlagFile.exists()) {
        System.out.println(
          "com.syrorio.jdbc.oracle: 'TreatUS7ASCIIAsUTF8.ora' file detected, Oracle 'US7ASCII' " +
          "databases will be read/written in UTF8 encoding."
        );
        m_CODESET_US7ASCIIType = CST_UTF8;
      }
    } catch (Exception e) {
    }
  }

  /**
   * '.' is the separator Java's numeric toString and parsers use; localSeparator comes from the
   * default locale, and the flag is true when they differ, e.g. ',' under a German locale.
   */
  private final static char defaultSeparator = '.';
  private static char localSeparator;
  private static boolean unAmericanSeparator;
  
  /**
   * Replaces every '.' with the locale separator, e.g. "3.14" becomes "3,14" when it is ',';
   * getString applies it to BigDecimal, Float and Double text.
   */
  public static String localizeDecimalSeparator(String decimalStrRep) {
    if (unAmericanSeparator) {
      return decimalStrRep.replace(defaultSeparator, localSeparator);
    }
    return decimalStrRep;
  }

  /**
   * Inverse of localizeDecimalSeparator, e.g. "3,14" becomes "3.14"; run before parsing in
   * stringToDouble, stringToBigDecimal and stringToBigDecimalScale.
   */
  public static String normalizeDecimalSeparator(String localStrRep) {
    if (unAmericanSeparator) {
      return localStrRep.replace(localSeparator, defaultSeparator);
    }
    return localStrRep;
  }

  static {
    // Reads the default locale once at class load, so a later Locale change does not affect the
    // conversions.
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    localSeparator = dfs.getDecimalSeparator();
    unAmericanSeparator = (localSeparator != defaultSeparator);
  }
  
  /**
   * Returns normally when the pair is accepted, otherwise throws. Character types accept any JDBC
   * type; numeric types reject binary and temporal targets; DATE accepts only temporal and
   * character targets; raw types accept only binary ones. Codes with no case, such as ROWID,
   * CURSOR and MSLABEL, always throw: (NUMBER, Types.DATE) throws, while (DATE, Types.VARCHAR)
   * passes.
   */
  public static void checkOraToJdbc(int oratype, int jdbcType) throws SQLException {
    switch (oratype) {
      default:
        throwNotSupported();
        break;
      case CHAR:
      case VARCHAR2:
      case STRING:
      case LONG:
        break;
      case INTEGER:
      case NUMBER:
      case FLOAT:
        switch (jdbcType) {
          default:
            break;
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case Types.TIME:
          case Types.DATE:
          case Types.TIMESTAMP:
            throwNotSupported();
            break;
        }
        break;
      case DATE:
        switch (jdbcType) {
          default:
            throwNotSupported();
            break;
          case Types.TIME:
          case Types.DATE:
          case Types.TIMESTAMP:
          case Types.CHAR:
          case Types.VARCHAR:
          case Types.LONGVARCHAR:
            break;
        }
        break;
      case VARRAW:
      case RAW:
      case LONG_RAW:
        switch (jdbcType) {
          default:
            throwNotSupported();
            break;
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
            break;
        }
        break;
    }
  }
  
  /**
   * Integer-like JDBC types bind as INTEGER, floating ones as FLOAT, temporal ones as DATE and
   * binary ones as VARRAW; NUMERIC, DECIMAL, BIGINT, character types and any unlisted code bind as
   * STRING.
   */
  public static int getBestPlSqlType(int jdbcType) {
    switch (jdbcType) {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIT:
        return INTEGER;
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.BIGINT:
        return STRING;
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        return FLOAT;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        return DATE;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return VARRAW;
      case Types.LONGVARCHAR:
        return STRING;
    }
    return STRING;
  }

  /**
   * Buffer length to pair with getBestPlSqlType: 0 for INTEGER, FLOAT and DATE bindings, e.g.
   * VARCHAR gives 2000 and LONGVARCHAR 32768; unlisted codes give 0.
   */
  public static int getPlSqlTypeLength(int jdbcType) {
    switch (jdbcType) {
      case Types.BIGINT:
      case Types.CHAR:
      case Types.NUMERIC:
      case Types.DECIMAL:
        return 256;
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.TIME:
      case Types.DATE:
      case Types.TIMESTAMP:
        return 0;
      case Types.BINARY:
        return 256;
      case Types.VARBINARY:
        return 2000;
      case Types.LONGVARBINARY:
        return 32768;
      case Types.VARCHAR:
        return 2000;
      case Types.LONGVARCHAR:
        return 32768;
    }
    return 0;
  }
  
  /**
   * A null object yields 0, so null and zero read the same. Character types require a String;
   * other types parse toString(), so BigDecimal 7 gives 7 but "12.5" fails, since Integer.valueOf
   * takes no fraction.
   */
  public static int objToInt(Object obj, int type)
    throws SQLException
  {
    if (obj == null)
      return 0;
    try {
      if (type==OraTypeMgr.CHAR || type==OraTypeMgr.VARCHAR2 || type==OraTypeMgr.STRING)
        return Integer.valueOf((String) obj).intValue();
      else
        return (Integer.valueOf(obj.toString()).intValue());
    } catch (Exception x) {
      throwNotSupported();
      // Only satisfies the compiler; throwNotSupported always throws.
      return 0; // never reached
    }
  }

  /**
   * Same pattern as objToInt, but the text is not passed through normalizeDecimalSeparator, so
   * "3,14" fails even under a comma locale.
   */
  public static double objToDouble(Object obj, int type)
    throws SQLException
  {
    if (obj == null)
      return 0;
    try {
      if (type==OraTypeMgr.CHAR || type==OraTypeMgr.VARCHAR2 || type==OraTypeMgr.STRING)
        return Double.valueOf((String) obj).doubleValue();
      else
        return (Double.valueOf(obj.toString()).doubleValue());
    } catch (Exception x) {
      throwNotSupported();
      return 0; // never reached
    }
  }


  /**
   * Unlike the numeric variants, null stays null; a character type with a non-String object raises
   * ClassCastException rather than SQLException.
   */
  public static String objToString(Object obj, int type)
    throws SQLException
  {
    if (obj == null)
      return null;
    if (type==OraTypeMgr.CHAR || type==OraTypeMgr.VARCHAR2 || type==OraTypeMgr.STRING)
      return (String) obj;
    else
      return obj.toString();
  }

  /**
   * Returns 1 or 0 rather than a boolean. Only character types are accepted; "true"/"false" match
   * ignoring case and "1"/"0" exactly, with no trimming, so " 1" throws.
   */
  public static int objToBoolean(Object obj, int type) throws SQLException {
    String bString;
    if (obj == null)
      return 0;
    if (type==OraTypeMgr.CHAR || type==OraTypeMgr.VARCHAR2 || type==OraTypeMgr.STRING)
      bString = (String) obj;
    else {
      throwNotSupported();
      return 0; // never reached
    }
    if (bString.equalsIgnoreCase("true") || bString.equals("1"))
      return 1;
    if (bString.equalsIgnoreCase("false") || bString.equals("0"))
      return 0;
    throwNotSupported();
    return 0; // never reached
  }

  /**
   * Always throws, which is why callers follow it with unreachable returns.
   */
  public static void throwNotSupported()
    throws SQLException
  {
    throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
  }

  /**
   * Boolean.valueOf is true only for "true" ignoring case, so "1" or "yes" give false rather than
   * an error.
   */
  private static boolean stringToBoolean(String s) {
    return Boolean.valueOf(s.trim()).booleanValue();
  }

  /**
   * With BIGINT the text is parsed as a long, cast to int and tested > 0: "5" gives true, "-3"
   * false, and 4294967296 wraps to 0 and gives false. DECIMAL/NUMERIC truncate, so "0.9" gives
   * false.
   */
  public static boolean stringToBoolean(String s, int jdbcTypeHint) throws SQLException {
    switch (jdbcTypeHint) {
      default:
        return stringToBoolean(s);
      case Types.BIGINT:
        return intToBoolean((int)stringToLong(s));
      case Types.DECIMAL:
      case Types.NUMERIC:
        return intToBoolean((stringToBigDecimal(s)).intValue());
    }
  }
  
  /**
   * The trim sits inside the try, so a null string also becomes SQLException.
   */
  private static int stringToInt(String s) throws SQLException {
    try {
      return Integer.valueOf(s.trim()).intValue();
    } catch (Exception x) {
      throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
    }
  }

  /**
   * BIGINT narrows a parsed long with a plain cast, which wraps on overflow; DECIMAL/NUMERIC drop
   * the fraction, so "12.7" gives 12.
   */
  public static int stringToInt(String s, int jdbcTypeHint) throws SQLException {
    switch (jdbcTypeHint) {
      default:
        return stringToInt(s);
      case Types.BIGINT:
        return (int)stringToLong(s);
      case Types.DECIMAL:
      case Types.NUMERIC:
        return (stringToBigDecimal(s)).intValue();
    }
  }

  private static long stringToLong(String s) throws SQLException {
    try {
      return Long.parseLong(s.trim());
    } catch (Exception x) {
      throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
    }
  }

  /**
   * Default and BIGINT share the plain long parse; DECIMAL/NUMERIC truncate via longValue, so
   * "9.99" gives 9.
   */
  public static long stringToLong(String s, int jdbcTypeHint) throws SQLException {
    switch (jdbcTypeHint) {
      default:
        return stringToLong(s);
      case Types.BIGINT:
        return stringToLong(s);
      case Types.DECIMAL:
      case Types.NUMERIC:
        return (stringToBigDecimal(s)).longValue();
    }
  }

  /**
   * Trim and separator rewrite run outside the try, so a null string raises NullPointerException
   * instead of SQLException.
   */
  private static double stringToDouble(String s) throws SQLException {
    String str = normalizeDecimalSeparator(s.trim());
    try {
      return Double.valueOf(str).doubleValue();
    } catch (Exception x) {
      throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
    }
  }

  /**
   * BIGINT parses a long and widens it, so "1.5" with that hint throws even though a double could
   * hold it.
   */
  public static double stringToDouble(String s, int jdbcTypeHint) throws SQLException {
    switch (jdbcTypeHint) {
      default:
        return stringToDouble(s);
      case Types.BIGINT:
        return stringToLong(s);
      case Types.DECIMAL:
      case Types.NUMERIC:
        return (stringToBigDecimal(s)).doubleValue();
    }
  }

  /**
   * Under a comma locale "1,5" normalizes to "1.5" and parses as 1.5; null fails before the try
   * with NullPointerException.
   */
  public static BigDecimal stringToBigDecimal(String s) throws SQLException {
    String str = normalizeDecimalSeparator(s.trim());
    try {
      return new BigDecimal(str);
    } catch (Exception x) {
      throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
    }
  }

  /**
   * The BIGINT path goes through a long parse, so any fractional text throws.
   */
  public static BigDecimal stringToBigDecimal(String s, int jdbcTypeHint) throws SQLException {
    switch (jdbcTypeHint) {
      default:
        return stringToBigDecimal(s);
      case Types.BIGINT:
        return BigDecimal.valueOf(stringToLong(s));
      case Types.DECIMAL:
      case Types.NUMERIC:
        return stringToBigDecimal(s);
    }
  }

  /**
   * Appends zeros so the parsed BigDecimal has at least scale fraction digits and never truncates
   * extra ones: "12" with scale 2 becomes "12.00", "1.5" with scale 3 becomes "1.500"; scale <= 0
   * leaves the text as is. The separator is located on the normalized copy but padding goes on the
   * trimmed original; a point inserted there is '.', which survives normalization.
   */
  public static BigDecimal stringToBigDecimalScale(String s, int scale)
  throws SQLException {
    if (scale > 0) {
      s = s.trim();
      String base = normalizeDecimalSeparator(s);
      int dotIndex = base.lastIndexOf('.');
      if (dotIndex < 0) {
        s = padWithZeros(s, true, scale);
      } else {
        // Digits after the last '.', e.g. "1.5" gives 3-1-1 = 1, so scale 3 needs 2 zeros.
        int presentScale = base.length() - dotIndex - 1;
        int padLength = scale-presentScale;
        if (padLength > 0) {
          s = padWithZeros(s, false, padLength);
        }
      }
    }
    return stringToBigDecimal(s);
  }
  
  /**
   * Builds an optional '.' followed by zeroCount zeros and appends it to s; zeroCount 0 adds
   * nothing but the point.
   */
  private static String padWithZeros(String s, boolean insertPoint, int zeroCount) {
    StringBuffer sb = new StringBuffer(zeroCount+(insertPoint?1:0));
    if (insertPoint)
      sb.append('.');
    for (int i=0; i<zeroCount; i++)
      sb.append('0');
    return new StringBuffer().append(s).append(sb.toString()).toString();
  }

  /**
   * Timestamp.valueOf needs the full date-and-time form, so date-only text throws; null is caught
   * too, since the trim is inside the try.
   */
  public static Timestamp stringToTimestamp(String s) throws SQLException {
    try {
      return Timestamp.valueOf(s.trim());
    } catch (Exception x) {
      throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
    }
  }

  /**
   * Only positive values are true; zero and negatives are false.
   */
  public static boolean intToBoolean(int i) {
    return (i > 0);
  }
  
  /**
   * Picks a JDBC type from the value's runtime class: Double maps to FLOAT, Float to REAL, and
   * String to LONGVARCHAR, for which getPlSqlTypeLength gives 32768. Null and unlisted classes
   * throw with different messages.
   */
  public static int getBestJdbcType(Object value) throws SQLException {
    if (value == null) {
      throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_NULL_OBJECT_TYPE));
    }
    if (value instanceof Boolean)
      return Types.BIT;
    if (value instanceof Byte)
      return Types.TINYINT;
    if (value instanceof Short)
      return Types.SMALLINT;
    if (value instanceof Integer)
      return Types.INTEGER;
    if (value instanceof Long)
      return Types.BIGINT;
    if (value instanceof Float)
      return Types.REAL;
    if (value instanceof Double)
      return Types.FLOAT;
    if (value instanceof BigDecimal)
      return Types.DECIMAL;
    if (value instanceof String)
      return Types.LONGVARCHAR;
    if (value instanceof byte [])
      return Types.LONGVARBINARY;
    if (value instanceof Timestamp)
      return Types.TIMESTAMP;
    if (value instanceof Time)
      return Types.TIME;
    if (value instanceof Date)
      return Types.DATE;
    throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
  }
    
  /**
   * Narrowing follows Java: Float and Double truncate toward zero (3.9 gives 3), Long wraps and
   * BigDecimal keeps its low 32 bits. Strings are not trimmed and a bad one raises
   * NumberFormatException, not SQLException; Byte and Short fall through to the SQLException.
   */
  public static int getInt(Object value, int toJdbcType) throws SQLException {
    if (value instanceof String)
      return Integer.valueOf((String)value).intValue();
    if (value instanceof BigDecimal)
      return ((BigDecimal)value).intValue();
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue() ? 1 : 0;
    if (value instanceof Integer)
      return ((Integer)value).intValue();
    if (value instanceof Long)
      return ((Long)value).intValue();
    if (value instanceof Float)
      return ((Float)value).intValue();
    if (value instanceof Double)
      return ((Double)value).intValue();
    throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
  }

  /**
   * Same dispatch as getInt, widening Integer and truncating Float, Double and BigDecimal to whole
   * numbers.
   */
  public static long getLong(Object value, int toJdbcType) throws SQLException {
    if (value instanceof String)
      return Long.valueOf((String)value).longValue();
    if (value instanceof BigDecimal)
      return ((BigDecimal)value).longValue();
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue() ? 1 : 0;
    if (value instanceof Integer)
      return ((Integer)value).longValue();
    if (value instanceof Long)
      return ((Long)value).longValue();
    if (value instanceof Float)
      return ((Float)value).longValue();
    if (value instanceof Double)
      return ((Double)value).longValue();
    throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
  }

  /**
   * The String branch parses without normalizeDecimalSeparator, unlike stringToDouble, so
   * locale-formatted text such as "2,5" fails.
   */
  public static double getDouble(Object value, int toJdbcType) throws SQLException {
    if (value instanceof String)
      return Double.valueOf((String)value).doubleValue();
    if (value instanceof BigDecimal)
      return ((BigDecimal)value).doubleValue();
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue() ? 1 : 0;
    if (value instanceof Integer)
      return ((Integer)value).doubleValue();
    if (value instanceof Long)
      return ((Long)value).doubleValue();
    if (value instanceof Float)
      return ((Float)value).doubleValue();
    if (value instanceof Double)
      return ((Double)value).doubleValue();
    throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
  }

  /**
   * Decimal types are localized, so Double 2.5 gives "2,5" under a comma locale, while Integer and
   * Long are not. Booleans give "true"/"false" for character targets and "1"/"0" otherwise; Date,
   * Time and Timestamp convert only for character targets and throw for any other.
   */
  public static String getString(Object value, int toJdbcType) throws SQLException {
    if (value instanceof String)
      return (String)value;
    if (value instanceof BigDecimal)
      return localizeDecimalSeparator(((BigDecimal)value).toString());
    if (value instanceof Boolean)
      if (toJdbcType==Types.CHAR || toJdbcType==Types.VARCHAR || toJdbcType==Types.LONGVARCHAR)
        return ((Boolean)value).toString();
      else
        return ((Boolean)value).booleanValue() ? "1" : "0";
    if (value instanceof Integer)
      return ((Integer)value).toString();
    if (value instanceof Long)
      return ((Long)value).toString();
    if (value instanceof Float)
      return localizeDecimalSeparator(((Float)value).toString());
    if (value instanceof Double)
      return localizeDecimalSeparator(((Double)value).toString());
    if (toJdbcType==Types.CHAR || toJdbcType==Types.VARCHAR || toJdbcType==Types.LONGVARCHAR) {
      if (value instanceof Date)
        return ((Date)value).toString();
      if (value instanceof Time)
        return ((Time)value).toString();
      if (value instanceof Timestamp)
        return ((Timestamp)value).toString();
    }
    throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
  }

  /**
   * getBytes() uses the platform default charset, not an encoding from getEncoding; a byte array
   * is returned as the same instance.
   */
  public static byte[] getByteArray(Object value, int toJdbcType) throws SQLException {
    if (value instanceof String)
      return ((String)value).getBytes();
    if (value instanceof byte [])
      return (byte [])value;
    throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
  }
  
  /**
   * Date and Time are rewrapped from their millisecond value; a Timestamp is returned as the same
   * instance; string text must match Timestamp.valueOf's format.
   */
  public static Timestamp getTimestamp(Object value, int toJdbcType) throws SQLException {
    if (value instanceof String)
      return Timestamp.valueOf((String)value);
    if (value instanceof Date)
      return new Timestamp(((Date)value).getTime());
    if (value instanceof Time)
      return new Timestamp(((Time)value).getTime());
    if (value instanceof Timestamp)
      return (Timestamp)value;
    throw new SQLException(OracleRsrc.getString(OracleRsrc.ORACLE_CONVERSION_NOT_SUPPORTED));
  }

  /**
   * Maps an Oracle codeset name to a Java charset name by exact, case-sensitive comparison.
   * US7ASCII has no entry and yields ENCODING_8859_1 like any other unknown name; a null codeset
   * raises NullPointerException.
   */
  public static String getEncoding(String codeset) {
    if (codeset.equals(CODESET_8859_1))
      return ENCODING_8859_1;
    if (codeset.equals(CODESET_SHIFT_JIS))
      return ENCODING_SHIFT_JIS;
    if (codeset.equals(CODESET_EUC))
      return ENCODING_EUC;
    if (codeset.equals(CODESET_8859_2))
      return ENCODING_8859_2;
    if (codeset.equals(CODESET_8859_3))
      return ENCODING_8859_3;
    if (codeset.equals(CODESET_8859_4))
      return ENCODING_8859_4;
    if (codeset.equals(CODESET_8859_5))
      return ENCODING_8859_5;
    if (codeset.equals(CODESET_8859_6))
      return ENCODING_8859_6;
    if (codeset.equals(CODESET_8859_7))
      return ENCODING_8859_7;
    if (codeset.equals(CODESET_8859_8))
      return ENCODING_8859_8;
    
    if (codeset.equals(CODESET_8859_9)
      || codeset.equals(CODESET_8859_9_NEW))
      return ENCODING_8859_9;
    
    if (codeset.equals(CODESET_8859_10))
      return ENCODING_8859_10;
    if (codeset.equals(CODESET_UTF8))
      return ENCODING_UTF8;

    if (codeset.equals(CODESET_EUC_KR))
      return ENCODING_EUC_KR;
    if (codeset.equals(CODESET_Big5))
      return ENCODING_Big5;
    if (codeset.equals(CODESET_EUC_CN))
      return ENCODING_EUC_CN;
    if (codeset.equals(CODESET_GBK))
      return ENCODING_GBK;

    return ENCODING_8859_1;
  }

  /**
   * Determines type of codeset using Oracle-specific codeset names.
   * If the codeset is not known, the method still returns an int
   * indicating that it is WE8ISO variety.
   *
   * @param codeSet a codeSet name returned by a query.
   * @return an integer indicating codeset subtype
   */
  public static int getCodesetType(String codeSet) {
    // US7ASCII returns the class-load setting: CST_MULTIBYTE by default, CST_UTF8 when the flag
    // file exists.
    if (codeSet.equals(OraTypeMgr.CODESET_US7ASCII)) {
      return m_CODESET_US7ASCIIType;
    } else if (codeSet.equals(OraTypeMgr.CODESET_UTF8)) {
      return CST_UTF8;
    } else if (codeSet.equals(OraTypeMgr.CODESET_SHIFT_JIS)
      || codeSet.equals(OraTypeMgr.CODESET_EUC)
      || codeSet.equals(OraTypeMgr.CODESET_EUC_KR)
      || codeSet.equals(OraTypeMgr.CODESET_Big5)
      || codeSet.equals(OraTypeMgr.CODESET_EUC_CN)
      || codeSet.equals(OraTypeMgr.CODESET_GBK)
    ) {
      return CST_MULTIBYTE;
    } else if (codeSet.equals(OraTypeMgr.CODESET_8859_1)) {
      return CST_WE8ISO;
    } else {
      // Every remaining name, including the other ISO-8859 variants and US7ASCII lookalikes
      // differing in case, lands here.
      return CST_WE8ISO_U2B;
    }
  }
}
