/*
 * Wraps one native parameter buffer whose native resource is tracked by m_indata. The setValue
 * overloads push Java values into it through native setters, and the Object form dispatches on a
 * java.sql.Types code. Each typed getter first checks for null, then asks the native side for its
 * external type code and converts through OraTypeMgr or a native reader. getObject instead picks
 * its getter from the JDBC type hint. close releases the native side under the shared lock, and
 * finalize calls close.
 */
package com.syrorio.jdbc.oracle8;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class OraInput 
{
  /**
   * close treats a non-zero value as a held native resource. After releasing it, close resets the
   * value to 0, so a second close or a later finalize does no native work.
   */
  protected int m_indata;
  /**
   * java.sql.Types code that getObject switches on and that the text-parsing getters pass to
   * OraTypeMgr. It stays 0 until setJdbcTypeHint or the copy constructor sets it, and 0 matches no
   * case in getObject.
   */
  protected int m_jdbcTypeHint;
  protected int m_codesetType;
  protected String  m_encoding;
  /*
   * synchronization object used to serialize multi-threaded access to a 
   * single cursor
   */
  protected Object m_lockObject = null;
  //************************************************************************************
  public OraInput(int codesetType,
                  String  encoding,
                  Object lockObject)
  {
    // Native setup runs before any field is assigned.
    oraInputInit();
    m_codesetType = codesetType;
    m_encoding = encoding;
    m_lockObject = lockObject;
  }
  //************************************************************************************
  public OraInput(int pos, int codesetType,
                  String  encoding,
                  Object lockObject)
  {
    oraInputInit();
    oraSetposition(pos);
    m_codesetType = codesetType;
    m_encoding = encoding;
    m_lockObject = lockObject;
  }
  //************************************************************************************
  public OraInput(OraInput source, int codesetType, String encoding, Object lockObject)
  {
    // copyContentsOf
    oraInputInit();
    // The native contents and the type hint come from source. Codeset, encoding and lock come from
    // the arguments, so the copy can differ from its source in those.
    copyContentsOf(source);
    m_jdbcTypeHint = source.m_jdbcTypeHint;
    m_codesetType  = codesetType;
    m_encoding = encoding;
    m_lockObject = lockObject;
  }
  //************************************************************************************
  /*
   * initializes the input object
   */
  private native void oraInputInit();

  //************************************************************************************
  /*
   * finalize will make sure the allocated Oracle resource is released
   */

  public void close()
  {
    if (0 != m_indata)
    {
      // Native release is serialized on the shared lock. m_lockObject must be non-null here,
      // because synchronizing on null throws NullPointerException.
      synchronized(m_lockObject)
      {
        oraInputFinalize();
      }
    }
	  m_indata = 0;
  }
  
  public void finalize() 
  {
    try 
    {
      super.finalize();
    } 
    catch (Throwable value) 
    {
    }
    // close still runs when super.finalize throws, since that Throwable is swallowed.
    close();
  }
  private native void oraInputFinalize();
  //************************************************************************************
  public final void setPosition (int pos)
  {
    oraSetposition (pos);
  }
  private native void oraSetposition (int pos);
  //************************************************************************************
	public final void setValue (int value, boolean isNull)
  {
    oraSetint    (value, isNull);
  }
  private native void oraSetint (int value, boolean isNull);
  //************************************************************************************
	public final void setValue (double d, boolean bNull)
  {
    oraSetdouble (d, bNull);
  }
  private native void oraSetdouble (double value, boolean isNull);
  //************************************************************************************
	public final void setValue (BigDecimal bd, boolean bNull)
  {
    // A null BigDecimal is always bound as null, whatever bNull says.
    if (bd == null) {
      oraSetstring (null, true);
    } else {
      // toString can give exponent form; for example, new BigDecimal("1E+3") prints as 1E+3. The
      // text passes through localizeDecimalSeparator before reaching the native string setter.
      String value = OraTypeMgr.localizeDecimalSeparator(bd.toString());
      oraSetstring (value, bNull);
    }
  }
  //************************************************************************************
	public final void setValue (String s, boolean bNull)
  {
    oraSetstring (s, bNull);
  }
  private native void oraSetstring (String value, boolean isNull);
  //************************************************************************************
	public final void setValue (Timestamp ts, boolean bNull)
  {
    // Parts come from the deprecated Timestamp getters, so the year counts from 1900 and the month
    // starts at 0. Nanoseconds are not passed.
    if(!bNull)
      oraSettimestamp (ts.getYear(), ts.getMonth(), ts.getDate(),
                   ts.getHours(), ts.getMinutes(), ts.getSeconds(), bNull );
    else // want to mark it as null but don't have a valid value. just passing zeros for null
      oraSettimestamp (0, 0, 0, 0, 0, 0, bNull );
  }
  private native void oraSettimestamp (int year, int month,
                                       int day, int hours,
                                       int minutes, int seconds, boolean isNull);
  //************************************************************************************
	public final void setValue (byte[] b, boolean bNull, boolean bAscii)
  {
    oraSetbytes (b, bNull, bAscii);
  }
  private native void oraSetbytes (byte[] value, boolean isNull, boolean ascii);
  //************************************************************************************
	public final void setValue (byte[] b, boolean isNull) 
  {
    oraSetRawbytes (b, isNull);
  }
  private native boolean oraSetRawbytes (byte[] b, boolean isNull);
  //************************************************************************************
	public final void setValue(java.sql.Blob val, boolean isNull)
  { 
    // Only the driver's own Blob type is bound, through its native handle. Any other java.sql.Blob
    // implementation leaves the buffer untouched.
    if (val instanceof Blob) {
      Blob blb = (Blob)val;
      oraSetBlob (blb.getNativeHandle(), isNull);
    }
  }
  private native void oraSetBlob (int nativeHandle, boolean isNull);
  //************************************************************************************
	public final void setValue(java.sql.Clob val, boolean isNull)
  { 
    // Same rule as for Blob: only the driver's own Clob type is bound, through its native handle.
    if (val instanceof Clob) {
      Clob blb = (Clob) val;
      oraSetClob (blb.getNativeHandle(), isNull);
    }
  }
  private native void oraSetClob (int nativeHandle, boolean isNull);
  //************************************************************************************
	public final void setValue (OraCursor oc, boolean bNull)
  {
    // getCda is called before the null flag is used, so oc must be non-null even when bNull is
    // true.
    oraSetcursor (oc.getCda(), bNull);
  }
  //************************************************************************************
  private native void oraSetcursor (int cda, boolean isNull);
  //************************************************************************************
	public final void setValue (Object value, int jdbcType) throws SQLException 
  {
    // A null value binds nothing here. ObjectBindVariable marks nulls separately through markNull.
    if (value != null)
    {
      // Each branch converts through OraTypeMgr and then calls the matching typed overload with
      // isNull false. JDBC types not listed, such as BLOB or OTHER, fall through with no binding
      // and no error.
      switch (jdbcType)
      {
        case java.sql.Types.BIT: 
        case java.sql.Types.TINYINT: 
        case java.sql.Types.INTEGER: 
        case java.sql.Types.SMALLINT: 
          setValue(OraTypeMgr.getInt(value, jdbcType), false); break;
        case java.sql.Types.BIGINT: 
          // There is no long overload, so the long is bound as text through the BigDecimal setter,
          // keeping every digit.
          setValue(BigDecimal.valueOf(OraTypeMgr.getLong(value, jdbcType)), false); break;
        case java.sql.Types.LONGVARBINARY: 
        case java.sql.Types.VARBINARY: 
        case java.sql.Types.BINARY: 
          setValue(OraTypeMgr.getByteArray(value, jdbcType), false); break;
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.CHAR: 
        // NUMERIC and DECIMAL are bound as text, like the character types.
        case java.sql.Types.NUMERIC:
        case java.sql.Types.DECIMAL:
        case java.sql.Types.VARCHAR: 
          setValue(OraTypeMgr.getString(value, jdbcType), false); break;
        case java.sql.Types.FLOAT: 
        case java.sql.Types.REAL:
        case java.sql.Types.DOUBLE: 
          setValue(OraTypeMgr.getDouble(value, jdbcType), false); break;
        // DATE and TIME are turned into a Timestamp and bound through the Timestamp setter.
        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP: 
          setValue(OraTypeMgr.getTimestamp(value, jdbcType), false); 
          break;
      }
    }
  }
  //************************************************************************************
  private native boolean oraWasnull();
  private native int oraGetint();
  private native String oraGetstring();
  private native double oraGetdouble();
  private native Timestamp oraGettimestamp();
  private native int oraGetoratype();
  //************************************************************************************
  /*
   * the switches below on getExternalDataType() use Oracle external datatype codes,
   * not java.sql.Types values
   */
	public final boolean wasNull()
  {
    return oraWasnull();
  }
  //************************************************************************************
	public final boolean getBoolean() throws SQLException
  {
    // Null is checked before the type, so a null value of any external type returns false instead
    // of reaching throwNotSupported. The other getters follow the same order.
    if (wasNull()) 
    {
      return false;
    }
    int type = getExternalDataType();  /* so we only call native once */
    
    switch (type)
    {
      // Codes 1, 5 and 96 are read as text and parsed with the type hint, 3 is read as an int and
      // 4 as a double. Any other code goes to throwNotSupported.
      case 1:
      case 5:
      case 96:
        return OraTypeMgr.stringToBoolean(oraGetstring(), m_jdbcTypeHint);

      case 3:
        return OraTypeMgr.intToBoolean( oraGetint());

      case 4:
        // The double is truncated toward zero before the boolean test, so 0.7 is tested as 0.
        return OraTypeMgr.intToBoolean((int)oraGetdouble());

      default:
        OraTypeMgr.throwNotSupported();
        return false;
    }
  }
  //************************************************************************************
	public final int getInt() throws SQLException
  {
    if (wasNull()) 
    {
      return 0;
    }
    int type = getExternalDataType();  /* so we only call native once */
    
    switch (type)
    {
      case 1:
      case 5:
      case 96:
        return OraTypeMgr.stringToInt(oraGetstring(), m_jdbcTypeHint);

      case 3:
        return oraGetint();

      case 4:
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2. Values beyond the int
        // range clamp to Integer.MAX_VALUE or MIN_VALUE.
        return (int)oraGetdouble();

      default:
        OraTypeMgr.throwNotSupported();
        return 0;
    }
  }
  //************************************************************************************
	public final long getLong() throws SQLException
  {
    if (wasNull()) 
    {
      return 0;
    }
    
    int type = getExternalDataType();  /* so we only call native once */
    
    switch (type)
    {
      case 1:
      case 5:
      case 96:
        return OraTypeMgr.stringToLong(oraGetstring(), m_jdbcTypeHint);

      case 3:
        return (long)oraGetint();

      case 4:
        // Truncates toward zero like the int case, and clamps to the long range.
        return (long)oraGetdouble();

      default:
        OraTypeMgr.throwNotSupported();
        return 0;
    }
  }
  //************************************************************************************
	public final double getDouble() throws SQLException
  {
    if (wasNull()) 
    {
      return 0;
    }
    
    int type = getExternalDataType();  /* so we only call native once */
    
    switch (type)
    {
      case 1:
      case 5:
      case 96:
        return OraTypeMgr.stringToDouble(oraGetstring(), m_jdbcTypeHint);

      case 3:
        // The int widens to double exactly.
        return oraGetint();

      case 4:
        return oraGetdouble();

      default:
        OraTypeMgr.throwNotSupported();
        return 0;
    }
  }
  //************************************************************************************
  public final BigDecimal getBigDecimal (int scale) throws SQLException
  {
    BigDecimal value = getBigDecimal();

    if (null == value)
    {
      return null;
    }
    
    // setScale without a rounding mode throws ArithmeticException if digits would be lost. Raising
    // the scale only pads zeros, so 1.5 at scale 38 keeps its value.
    return value.setScale(scale);
  } 
  //************************************************************************************
 	public final BigDecimal getBigDecimal () throws SQLException
  {
    if (wasNull()) 
    {
      return null;
    }
    
    int type = getExternalDataType();  /* so we only call native once */
    
    switch (type)
    {
      case 1:
      case 5:
      case 96:
        return OraTypeMgr.stringToBigDecimal(oraGetstring(), m_jdbcTypeHint);

      case 3:
        return new BigDecimal(String.valueOf(oraGetint()));

      case 4:
        // Building from the printed string keeps the short decimal form: a double 0.1 gives 0.1,
        // not its binary expansion. Exponent text such as 1.0E20 is also accepted.
        return new BigDecimal(String.valueOf(oraGetdouble()));

      default:
        OraTypeMgr.throwNotSupported();
        return null;
    }
  }  
  //************************************************************************************
  public final Timestamp getTimestamp() throws SQLException
  {
    if (wasNull()) 
    {
      return null;
    }

    int type = getExternalDataType();  /* so we only call native once */

    switch (type)
    {
      case 1:
      case 5:
      case 96:
        return OraTypeMgr.stringToTimestamp( oraGetstring() );

      // Only code 12 is read as a native timestamp. The int and double codes are not converted
      // here.
      case 12:
        return oraGettimestamp();

      default:
        OraTypeMgr.throwNotSupported();
        return null;
    }
  }
  //************************************************************************************
	public final String getString() throws SQLException
  {
    if (wasNull()) 
    {
      return null;
    }
    switch (getExternalDataType())
    {
      case 1:
      case 5:
      case 96:
        return oraGetstring();
        
      case 3:
        return Integer.toString(oraGetint());
        
      case 4:
        return Double.toString(oraGetdouble());
     
      // Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff.
      case 12:
        return oraGettimestamp().toString();
         
      case 15:
        // Raw bytes are decoded with the platform default charset.
        return new String(oraGetRawbytes());
        
      default:
        OraTypeMgr.throwNotSupported();
        return null;
    }
  }
  //************************************************************************************
	public final java.sql.Blob getBlob() throws SQLException
  {
    // The switch has only a default, so a non-null value always reaches throwNotSupported, and a
    // null value returns null.
    if (!wasNull()) {
      switch (getExternalDataType())
      {
        default:
          OraTypeMgr.throwNotSupported();
      }
    }
    return null;
  }
  //************************************************************************************
	public final byte[] getBytes() throws SQLException
  {
    if (wasNull()) 
    {
      return null;
    }

    int type = getExternalDataType();  /* so we only call native once */
    
    switch (type)
    {
      // Only code 15 yields bytes; text codes are not converted.
      case 15:
        return oraGetRawbytes();

      default:
        OraTypeMgr.throwNotSupported();
        return null;
    }
  }
  private native byte[] oraGetRawbytes();
  //************************************************************************************
	public final Object getObject() throws SQLException
  {
    if (wasNull()) 
    {
      return null;
    }
    
    // Dispatch is on the JDBC hint, not the external code. The chosen getter then converts from
    // whatever external type the native buffer reports.
    switch (m_jdbcTypeHint)
    {
      case java.sql.Types.BIT:  
        return new Boolean      (getBoolean());

      case java.sql.Types.TINYINT:
      case java.sql.Types.SMALLINT:
      case java.sql.Types.INTEGER:
			return new Integer      (getInt());

      case java.sql.Types.BIGINT:
        return new Long         (getLong());
     
      case java.sql.Types.FLOAT:
      case java.sql.Types.REAL:
      case java.sql.Types.DOUBLE:
        return new Double       (getDouble());
    
      case java.sql.Types.NUMERIC:
        // NUMERIC and DECIMAL get scale 38 through getBigDecimal(int), which pads without rounding
        // and throws if a value has more than 38 fraction digits.
        return getBigDecimal(38);

      case java.sql.Types.DECIMAL:
        return getBigDecimal(38);

      case java.sql.Types.VARCHAR:
      case java.sql.Types.LONGVARCHAR:
      case java.sql.Types.CHAR: 
      return getString();
          
      case java.sql.Types.BINARY:
      case java.sql.Types.VARBINARY:
      case java.sql.Types.LONGVARBINARY: 
        return getBytes();

      // DATE, TIME and TIMESTAMP all return a Timestamp.
      case java.sql.Types.DATE:
        return getTimestamp();
      
      case java.sql.Types.TIME:
        return getTimestamp();

      case java.sql.Types.TIMESTAMP:
        return getTimestamp();

      default:
        OraTypeMgr.throwNotSupported();
        return null;
    }
  }
  //************************************************************************************
	public final void markNull()
  {
    oraMarknull();
  }
  private native void oraMarknull();
  //************************************************************************************
  public final int getExternalDataType()
  {
    return oraGetoratype();
  }
  //************************************************************************************
  public final void setJdbcTypeHint (int sqlType)
  {
    // Only stores the hint. It changes how getObject dispatches and how text is parsed, not the
    // native buffer.
    m_jdbcTypeHint = sqlType;
  }
  //************************************************************************************
  public final boolean prepareStorage (int sqlType)
  {
    // OraTypeMgr maps the JDBC type to a PL/SQL type and a buffer length, and the native result is
    // returned unchanged.
    return oraPrepareBuffer (OraTypeMgr.getBestPlSqlType(sqlType),
                             OraTypeMgr.getPlSqlTypeLength(sqlType) );
  }
  private native boolean oraPrepareBuffer (int plSqlType, int length);
  //************************************************************************************
  public final void copyContentsOf(OraInput source)
  {
    // Java fields such as the type hint are not copied here; the copy constructor sets the hint
    // itself.
    oraCopyContents(source);
  }
  private native void oraCopyContents(OraInput source);
}
