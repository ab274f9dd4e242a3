/*
 * Implements a JDBC callable statement on top of the Oracle prepared-statement layer. The
 * constructor reduces the JDBC call escape to a prepare form and sizes the per-parameter arrays,
 * which are indexed from 1. Setters either fill a value holder in delayedBind or, in batch mode,
 * queue the value in a bind-variable helper, and registerOutParameter records out types. Each
 * execution wraps the call in a BEGIN ... END block, binds the holders to the cursor and runs it,
 * and the getters then read results back from those same holders. After the first run,
 * hasBeenExeced stops reparsing and rebinding, and in/out inputs are restored from saved copies
 * before each later run.
 */
package com.syrorio.jdbc.oracle8;

import com.syrorio.jdbc.jutil.JdbcParser;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

public class CallableStatement extends com.syrorio.jdbc.oracle8.PreparedStatement implements java.sql.CallableStatement, com.syrorio.jdbc.jutil.Jdbc4CallableStatement
{
  /**
   * Call text exactly as passed to the constructor; isScalarFunctionCall and getProcOrFuncName
   * scan this text, not the stripped form.
   */
  String origStatement;
  /**
   * Call text after the parser removes the JDBC escape packaging; executeQuery prefixes it with "?
   * := " to build the query form.
   */
  String strippedStatement;
  /**
   * Assignment form built only by executeQuery, with the result cursor as the first marker.
   */
  String intermedStatement;
  /**
   * Prepare text used by the update path; oraParseCallableStmt wraps it in BEGIN ... END before
   * parsing.
   */
  String prepStatement;
  /**
   * Number of parameter markers in the call; valid parameter indexes are 1..origParamCount, and
   * every per-parameter array has one more slot so index 0 goes unused.
   */
  int origParamCount;

  /**
   * One holder per parameter. The same holder is bound to the cursor, so it carries the input
   * before a run and the out value after it, and getters read from it.
   */
  OraInput[] delayedBind;
  /**
   * Saved input of each in/out parameter, taken on the first bind; later runs copy it back into
   * delayedBind because the previous run's out value overwrote the holder.
   */
  OraInput[] origVal;
  /**
   * True once a setter, setNull or one of the indicator methods has supplied input for that index.
   */
  boolean[] inWasSet;
  /**
   * JDBC type registered for an out parameter; 0 means the index was never registered as out.
   */
  int[] outType;

  // only used in instances where the call is executed as a query
  // and returns a result set.
  boolean hasResultSet = false;
  /**
   * Cursor bound at position 1 in the query path to receive the returned result set; a new one is
   * created on each executeQuery.
   */
  OraCursor retCursor = null;

  /**
   * Index read by the most recent getter, consulted by wasNull; reset to 0 before each run so
   * wasNull fails until a get follows.
   */
  int lastGetIndex = 0;
  /**
   * Set only after a run completes; while true, parsing and first-time binding are skipped and the
   * holders already bound to the cursor are reused.
   */
  boolean hasBeenExeced = false;

  /**
   * The statement is parsed twice: once to strip the escape and once to get the prepare text and
   * marker count. If the parser counts 2 markers, every array gets length 3, so a parameter index
   * is used as the array index directly.
   */
  public CallableStatement(String stmt, Connection connIn, OraConnection oraconnIn,
                           int fetchsizeIn)
      throws SQLException
  {
    super(connIn,oraconnIn, fetchsizeIn);
    origStatement = stmt;
    com.syrorio.jdbc.jutil.JdbcParser jParser1 = new com.syrorio.jdbc.jutil.JdbcParser(stmt);
    strippedStatement = jParser1.stripJdbcPackaging();
    JdbcParser jParser = new com.syrorio.jdbc.jutil.JdbcParser(strippedStatement);
    prepStatement = jParser.getPrepareStmt();
    origParamCount= jParser.getParameterCount();
    int maxParamIndex = origParamCount + 1;
    delayedBind = new OraInput[maxParamIndex];
    origVal = new OraInput[maxParamIndex];
    inWasSet = new boolean[maxParamIndex];
    outType = new int[maxParamIndex];
  }

  //----------------------------------------------------------------------
  public void close() throws SQLException
  {
    super.close();
  }

  public void setBoolean(int pos, boolean value) throws SQLException
  {
    // Booleans are stored as the int 1 or 0 with the BIT type.
    setInt(pos,value?1:0,Types.BIT);
  }

  public void setByte(int pos, byte value) throws SQLException
  {
    setInt(pos,value,Types.TINYINT);
  }

  public void setShort(int pos, short value) throws SQLException
  {
    setInt(pos,value,Types.SMALLINT);
  }

  public void setInt(int pos, int value) throws SQLException
  {
    setInt(pos,value,Types.INTEGER);
  }

  /**
   * Outside batch mode, the holder is created with the given type on first use and then filled. In
   * batch mode, the value only goes to the bind-variable helper and inWasSet stays unchanged.
   */
  private void setInt(int pos, int value, int type) throws SQLException
  {
    if (!m_batchModeOn)
    {
      initializeInput(pos, type);
      // After a run, getInputHolder returns the saved copy for an in/out parameter. A new value
      // therefore lands in origVal, which bindNonCursorParams copies back before the next run.
      getInputHolder(pos).setValue(value,false);
      inWasSet[pos] = true;
    }
    else
    {
      allocateBVHelper();
      m_bvHelper.setValue(pos, value, type, false);
    }
  }


  public void setLong(int pos, long value) throws SQLException
  {
    if (!m_batchModeOn)
    {
      initializeInput(pos, Types.BIGINT);
      // The holder receives the long as its decimal text, so 42L is stored as "42", but it is
      // still prepared as BIGINT.
      getInputHolder(pos).setValue(Long.toString(value),false);
      inWasSet[pos] = true;
    }
    else
    {
      allocateBVHelper();
      m_bvHelper.setValue(pos, value, Types.BIGINT, false);
    }
  }

  public void setFloat(int pos, float value) throws SQLException
  {
    // The float is widened to double but keeps the FLOAT type for the holder.
    setDouble(pos,value,Types.FLOAT);
  }

  public void setDouble(int pos, double value) throws SQLException
  {
    setDouble(pos,value,Types.DOUBLE);
  }

  private void setDouble(int pos, double value, int type) throws SQLException
  {
    if (!m_batchModeOn)
    {
      initializeInput(pos, type);
      getInputHolder(pos).setValue(value,false);
      inWasSet[pos] = true;
    }
    else
    {
      allocateBVHelper();
      m_bvHelper.setValue(pos, value, type, false);
    }
  }

  public void setBigDecimal(int pos, BigDecimal value) throws SQLException
  {
    if (!m_batchModeOn)
    {
      initializeInput(pos, Types.DECIMAL);
      getInputHolder(pos).setValue(value,false);
      inWasSet[pos] = true;
    }
    else
    {
      allocateBVHelper();
      m_bvHelper.setValue(pos, value, Types.DECIMAL, false);
    }
  }

  public void setString(int pos, String value) throws SQLException
  {
    if (!m_batchModeOn)
    {
      // Strings are prepared as LONGVARCHAR; a null string is stored as SQL null through the
      // second argument.
      initializeInput(pos, Types.LONGVARCHAR);
      OraInput bind = getInputHolder(pos);
      bind.setValue(value,value == null);
      // Once the index is registered as out, the holder's external type must be convertible to the
      // registered JDBC type. The int, long, double and BigDecimal setters do not run this check.
      if (outType[pos] !=0)
      {
        int oraType = bind.getExternalDataType();
        OraTypeMgr.checkOraToJdbc(oraType, outType[pos]);
      }
      inWasSet[pos] = true;
    }
    else
    {
      allocateBVHelper();
      m_bvHelper.setValue(pos, value, Types.LONGVARCHAR, false);
    }
  }

  public void setBytes(int pos, byte[] value) throws SQLException
  {
    if (!m_batchModeOn)
    {
      initializeInput(pos, Types.LONGVARBINARY);
      OraInput bind = getInputHolder(pos);
      bind.setValue(value,value == null);
      if (outType[pos] !=0)
      {
        int oraType = bind.getExternalDataType();
        OraTypeMgr.checkOraToJdbc(oraType, outType[pos]);
      }
      inWasSet[pos] = true;
    }
    else
    {
      allocateBVHelper();
      m_bvHelper.setValue(pos, value, Types.LONGVARBINARY, false);
    }
  }

  /**
   * The whole blob is read from position 1 into memory and bound as bytes; a null blob binds SQL
   * null through setBytes.
   */
  public void setBlob(int pos, java.sql.Blob x) throws SQLException
  {
    byte[] value = null;
    if (x != null)
    {
      long len = x.length();
      value =  x.getBytes(1, (int)len);
    }
    setBytes(pos, value);          
  }

  /**
   * The whole clob is read from position 1 into a String and bound through setString, which also
   * handles the null case.
   */
  public void setClob(int pos, java.sql.Clob x) throws SQLException
  {
    String value = null;
    if (x != null)
    {
      long len = x.length();
      value =  x.getSubString(1, (int)len);
    }
    setString(pos, value);       
  }

  public void setTime(int pos, Time value) throws SQLException
  {
    if (value != null)
    {
      // The time becomes a Timestamp with the same millisecond value, so it binds with the DATE
      // type just like setTimestamp.
      java.sql.Timestamp ts = new Timestamp(value.getTime());
      setTimestamp(pos, ts);
    }
    else
    {
      // A null time or date binds as a null of type TIMESTAMP.
      setNull(pos, java.sql.Types.TIMESTAMP);
    }
  }

  public void setDate(int pos, Date value) throws SQLException
  {
    if (value != null)
    {
      java.sql.Timestamp ts = new Timestamp(value.getTime());
      setTimestamp(pos, ts);
    }
    else
    {
      setNull(pos, java.sql.Types.TIMESTAMP);
    }
  }
  

  public void setTimestamp(int pos, Timestamp value) throws SQLException
  {
    if (!m_batchModeOn)
    {
      // Timestamps are prepared with the DATE JDBC type, not TIMESTAMP.
      initializeInput(pos, Types.DATE);
      OraInput bind = getInputHolder(pos);
      bind.setValue(value,value == null);
      if (outType[pos] !=0)
      {
        int oraType = bind.getExternalDataType();
        OraTypeMgr.checkOraToJdbc(oraType, outType[pos]);
      }
      inWasSet[pos] = true;
    }
    else
    {
      allocateBVHelper();
      m_bvHelper.setValue(pos, value, Types.DATE, false);
    }
  }

  public void setObject(int pos, Object value, int sqlType) throws SQLException
  {
    if (!m_batchModeOn)
    {
      // The holder is prepared with the caller's sqlType only if it does not exist yet; an
      // existing holder keeps the type it was first prepared with.
      initializeInput(pos, sqlType);
      OraInput bind = getInputHolder(pos);
      bind.setValue(value,sqlType);
      if (outType[pos] != 0)
      {
        int oraType = bind.getExternalDataType();
        OraTypeMgr.checkOraToJdbc(oraType,outType[pos]);
      }
      inWasSet[pos] = true;
    }
    else
    {
      allocateBVHelper();
      m_bvHelper.setValue(pos, value, sqlType, false);
    }
  }

  public void setObject(int pos, Object value) throws SQLException
  {
    // The JDBC type is chosen from the value itself by OraTypeMgr and then handled exactly like
    // the three-argument form.
    setObject(pos, value, OraTypeMgr.getBestJdbcType(value));
  }

  public void setObject(int pos, Object value, int sqlType, int scale)
    throws SQLException
  {
    // The scale argument is not used.
    setObject(pos,value,sqlType);
  }

  public void setNull(int pos, int sqlType) throws SQLException
  {
    if (!m_batchModeOn)
    {
      // a newly initialized parameter is already SQL null; otherwise mark it null
      if (!initializeInput(pos, sqlType))
      {
        OraInput bind = getInputHolder(pos);
        bind.markNull();
      }
    
      // Marking the index as set lets bindNonCursorParams accept a null input.
      inWasSet[pos] = true;
    }
    else
    {
      allocateBVHelper();
      // In batch mode the null is queued with its null flag set to true.
      m_bvHelper.setValue(pos, (Object)null, sqlType, true);
    }
  }

  public void setAsciiStream(int pos, java.io.InputStream value, int length)
    throws SQLException
  {
    // A buffer of exactly length bytes is allocated up front.
    byte[] inbytes = new byte[length];	
    try
    {
      // Reads until length bytes arrive or the stream ends; bytes it does not deliver stay zero.
      value.readNBytes(inbytes,0,length);
    }
    catch(java.lang.Exception e)
    {
      // Any read failure is rethrown as an SQLException that carries only the original message.
      throw new SQLException(e.getMessage());
    }
    // The bytes are decoded with the platform default charset before being bound as a string.
    setString(pos,new String(inbytes));
  }

  public void setBinaryStream(int pos, java.io.InputStream value, int length)
    throws SQLException
  {
    byte[] inbytes = new byte[length];	
    try
    {
      // Up to length bytes are read; any not delivered by the stream remain zero in the bound
      // array.
      value.readNBytes(inbytes,0,length);
    }
    catch(java.lang.Exception e)
    {
      throw new SQLException(e.getMessage());
    }

    setBytes(pos,inbytes);
  }

  public void setUnicodeStream(int pos, java.io.InputStream value, int length)
    throws SQLException
  {
    // check for odd number of bytes in the stream
    if ((length % 2) != 0)
      throw new SQLException(Oracle8Rsrc.getString(12));

    byte[] inbytes = new byte[length];
    int outlength = 0;

    // ensure that we read as many bytes as indicated by the length parm.
    while (outlength < length)
    {
      int count;
      try
      {
        // A single read may return fewer bytes than asked for, so the loop continues from
        // outlength until the buffer is full or read returns -1.
        count = value.read(inbytes,outlength,length - outlength);
      }
      catch(java.lang.Exception e)
      {
        throw new SQLException(e.getMessage());
      }
      if (count < 0)
        break;
      outlength += count;
    }

    // N.B. we convert the unicode input to String
    int len = inbytes.length;
    StringBuffer sBuf = new StringBuffer(len/2);
    // Each byte pair is taken as one big-endian UTF-16 unit. For example, bytes 0x00,0x41 give hiC
    // 0x0000 and loC 0x41, which appends 'A'.
    for (int i=0; i< len; i += 2)
    {
      // store the first byte to the MSB
      int hiC = (inbytes[i] & 0xFF) << 8;

      // store the second byte to the LSB
      int loC = (i+1) < len ? (inbytes[i+1] & 0xFF) : 0;
      // append the Unicode character to the string
      sBuf.append((char)(hiC | loC));
    }

    setString(pos,sBuf.toString());
  }
  //----------------------------------------------------------------------
  // Methods defined in the java.sql.CallableStatement interface

  public int executeUpdate() throws SQLException
  {
    // The public entry rejects the call in batch mode. executeBatch calls privExecuteUpdate
    // directly so that this check is skipped.
    return privExecuteUpdate(true);
   }
   
  /**
   * The steps run in a fixed order: reset the last get index, parse (first run only), bind, then
   * execute through the superclass. hasBeenExeced is set only after a successful execution, so a
   * failed first run is fully reparsed and rebound next time.
   */
  private int privExecuteUpdate(boolean checkBatch) throws SQLException
  {
    if (checkBatch) {
      checkBatchMode();
    }
    lastGetIndex = 0;
    oraParseCallableStmt(prepStatement);
    bindNonCursorParams();
    int updateCount = super.executeUpdate(checkBatch, false);
    hasBeenExeced = true;

    return updateCount;   
  }

  public java.sql.ResultSet executeQuery() throws SQLException
  {
    checkBatchMode();
    lastGetIndex = 0;
    // Must be set before binding, because getOraPos shifts every user parameter by one while it is
    // true.
    hasResultSet = true;
    // If the stripped text is X, the query form is "? := X". Its first marker receives the cursor,
    // so user parameter 1 binds at position 2.
    intermedStatement = "? := "+strippedStatement;
    JdbcParser jParser = new JdbcParser(intermedStatement);
    String queryStatement = jParser.getPrepareStmt();
    retCursor = new OraCursor(m_oraconn, m_fetchsize, 0);
    oraParseCallableStmt(queryStatement);
    // The fresh cursor is bound at position 1 on every call, including reruns where parsing and
    // user-parameter binding are skipped.
    setOraCursor(1,retCursor);
    bindNonCursorParams();

    super.executeUpdate(true,false);
    hasBeenExeced = true;

    // A true result signals failure: the cursor's exception is fetched, the cursor is closed, and
    // then the exception is thrown.
    boolean bReturn = retCursor.describe();

    if (bReturn)
    {
      SQLException x = retCursor.getException();
      closeCursor(true);
      throw x;
    }

    // When the result has a blob column, both the statement and the cursor fetch one row at a
    // time.
    if (retCursor.blobColumnPresent())
      m_fetchsize = retCursor.m_fetchsize = 1;

    bReturn = retCursor.bindSelectColumns();
    if (bReturn)
    {
      SQLException x = retCursor.getException();
      closeCursor(true);
      throw x;
    }

    // The result set owns the cursor and closes it automatically.
    java.sql.ResultSet rs = new com.syrorio.jdbc.oracle8.ResultSet(m_oraconn, this, 
                                  retCursor, m_fetchsize, true);
    ((com.syrorio.jdbc.oracle8.ResultSet)rs).setAutoCloseCursor(true);

    return rs;
  }

  /**
   * Returns true when a result set was produced and false for an update count. After the first
   * run, the same path is reused, chosen by hasResultSet, without checking the statement again.
   */
  public boolean execute() throws SQLException
  {
    if (hasBeenExeced)
    {
      if (true == hasResultSet)
      {
         return doQuery();
      }
      else
      {
         return doUpdate();
      }
    }
    
    // A text such as "{? = call f(12)}" goes straight to the update path; its returned value is
    // read through the getters.
    if (isScalarFunctionCall())
       return doUpdate();
  
    String name = getProcOrFuncName();

    // The connection classifies the named call with the marker count: 1000 runs it as a query,
    // 1001 tries a query and falls back to an update, and any other value, including 1002, runs it
    // as an update.
    int cursorStatus = m_oraconn.plSqlCallReturnsResultSet(name, origParamCount);
 
    switch(cursorStatus)
    {
      case 1000 :
       {
          return doQuery();
       }
      case 1001 :
       {
          return doEitherQueryOrUpdate();
       }
      case 1002 :
       {
          return doUpdate();
       }
      default :
        return doUpdate();
     }
  }

  private boolean doQuery() throws SQLException
  {
    // The result set is kept in m_resultset for the caller to fetch afterward.
    m_resultset = (com.syrorio.jdbc.oracle8.ResultSet)executeQuery();
    return true;
  }

  private boolean doUpdate() throws SQLException
  {
    // The update count is kept in m_updatecnt; returning false tells the caller there is no result
    // set.
    m_updatecnt = executeUpdate();
    return false;
  }
  
  // Try exec as query; if it fails with an SQLException... try execute as update
  public boolean doEitherQueryOrUpdate() throws SQLException
  {
    OraInput[] tmp = new OraInput[delayedBind.length];
    copyInputs(delayedBind,tmp);

    try
    { 
      return doQuery();
    }
    catch(SQLException sqe)
    {
      copyInputs(tmp,delayedBind);

      hasBeenExeced = false;
      hasResultSet = false;

      return doUpdate();
    }
  }

  /**
   * Resets every per-index slot from 1 and all three flags. The next execute then parses and binds
   * from scratch, and every parameter must be set or registered again.
   */
  public void clearParameters() throws SQLException
  {
    hasBeenExeced = false;
    lastGetIndex = 0;
    hasResultSet = false;

    for (int i = 1; i <= origParamCount; i++)
    {
      delayedBind[i] = null;
      origVal[i] = null;
      inWasSet[i] = false;
      outType[i] = 0;
    }

    super.clearParameters();
  }

  //----------------------------------------------------------------------
  // Advanced features:
    
  public void registerOutParameter(int parameterIndex, int sqlType)
    throws SQLException
  {
    if (hasBeenExeced)
      throw new SQLException(Oracle8Rsrc.getString(25));

    isWithinBounds(parameterIndex);

    OraInput bind = delayedBind[parameterIndex];
    if (bind != null)
    {
      int oraType = bind.getExternalDataType();
      OraTypeMgr.checkOraToJdbc(oraType, sqlType);
    }
    else
    {
      // A parameter with no input yet gets a holder prepared for the out type, which satisfies the
      // rule in bindNonCursorParams that a parameter be either set or registered.
      delayedBind[parameterIndex] = new 
                OraInput(parameterIndex, 
                         m_oraconn.m_codesetType,
                         m_oraconn.m_encoding,
                         m_oraconn.getConnectionLockObject());
      delayedBind[parameterIndex].prepareStorage(sqlType);
    }

    // set the hint at this point regardless
    delayedBind[parameterIndex].setJdbcTypeHint(sqlType);
    outType[parameterIndex] = sqlType;
  }

  public void registerOutParameter(int paramIndex, int sqlType, int scale)
    throws SQLException
  {
    // The scale argument is not used.
    this.registerOutParameter(paramIndex,sqlType);
  }

  //----------------------------------------------------------------------

  public boolean wasNull() throws SQLException
  {
    // Only valid after a getter has run since the last execute; it reports on the holder that
    // getter read.
    if (lastGetIndex == 0)
      throw new SQLException(Oracle8Rsrc.getString(26));

    return(delayedBind[lastGetIndex].wasNull());
  }


  public String getString(int parameterIndex) throws SQLException
  {
    // okToGet rejects indexes that are out of range or not registered as out, and records the
    // index for wasNull.
    okToGet(parameterIndex);
    return(delayedBind[parameterIndex].getString());
  }

  public boolean getBoolean(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    return(delayedBind[parameterIndex].getBoolean());
  }

  public byte getByte(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    // The int result is narrowed by cast, so a returned 300 gives the byte 44.
    return(((byte)(delayedBind[parameterIndex].getInt())));
  }

  public short getShort(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    return(((short)(delayedBind[parameterIndex].getInt())));
  }

  public int getInt(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    return(delayedBind[parameterIndex].getInt());
  }

  public long getLong(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    return(delayedBind[parameterIndex].getLong());
  }

  public float getFloat(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    // The value is read as a double and narrowed to float.
    return((float)(delayedBind[parameterIndex].getDouble()));
  }

  public double getDouble(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    return(delayedBind[parameterIndex].getDouble());
  }

  public BigDecimal getBigDecimal(int parameterIndex, int scale)
    throws SQLException
  {
    okToGet(parameterIndex);
    return(delayedBind[parameterIndex].getBigDecimal(scale));
  }

  public byte[] getBytes(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    return(delayedBind[parameterIndex].getBytes());
  }

  public java.sql.Blob getBlob(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    return(delayedBind[parameterIndex].getBlob());
  }

  public Date getDate(int parameterIndex) throws SQLException
  {
    // Both date and time are derived from getTimestamp, so the same out-type check and wasNull
    // tracking apply.
    java.sql.Timestamp ts = getTimestamp(parameterIndex);
    if (ts != null)
    {
      return(new Date(ts.getTime()));
    }
    else
    {
      return null;
    }
  }
  
  public Time getTime(int parameterIndex) throws SQLException
  {
    java.sql.Timestamp ts = getTimestamp(parameterIndex);
    if (ts == null)
    {
      return null;
    }
    else
    {
      return(new Time(ts.getTime()));
    }
  }

  public Timestamp getTimestamp(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    return(delayedBind[parameterIndex].getTimestamp());
  }

  public Object getObject(int parameterIndex) throws SQLException
  {
    okToGet(parameterIndex);
    return(delayedBind[parameterIndex].getObject());
  }

  //======================================================================
  // Explicit Oracle Specific Extensions

  public void setOraCursor(int pos, OraCursor value) throws SQLException
  {
    // Binds the cursor directly on the underlying statement cursor at the raw position, bypassing
    // the holder arrays; a true status means the bind failed.
    checkStatement();

    boolean status = m_oracursor.setInputValue(pos,value,false);
    if (status)
      throw m_oracursor.getException();
  }

  public void setOraInput(int pos, com.syrorio.jdbc.oracle8.OraInput value)
    throws SQLException
  {
    checkStatement();

    // Binds a caller-supplied holder at the raw position with no index shift; a true result means
    // failure.
    if (m_oracursor.setInputValue(pos,value))
      throw m_oracursor.getException();
  }

       //-------------- PRIVATE METHODS -----------------------


  private int getOraPos(int pos)
  {
    // In the query path, user parameter 2 binds at position 3 because position 1 holds the result
    // cursor.
    if (hasResultSet)
      return pos+1;
    else
      return pos;
  }


  private void bindNonCursorParams() throws SQLException
  {
    for (int i=1; i <= origParamCount; i++)
    {
      // Each parameter is handled under the connection lock object, the same object the holders
      // are created with.
      synchronized(m_oraconn.getConnectionLockObject()) {

        if (!hasBeenExeced)
        {
          // check to see if this input param was set at all
          if (!inWasSet[i] && outType[i] == 0)
            throw new SQLException(Oracle8Rsrc.getString(31));

          // keep a copy of the original input value of in/out parameters
          if (isInOut(i))
          {
            // The input of an in/out parameter is copied before binding, because the run writes
            // the out value into the same bound holder.
            origVal[i]=new OraInput(m_oraconn.m_codesetType,
				    m_oraconn.m_encoding,
				    m_oraconn.getConnectionLockObject());
            origVal[i].copyContentsOf(delayedBind[i]);
          } 
          if (m_oracursor.setInputValue(getOraPos(i),delayedBind[i]))
            throw m_oracursor.getException();
	
        }
        else if (isInOut(i))
        {
          // On later runs nothing is rebound; only in/out holders have their saved input copied
          // back, while pure out holders keep their last values until the run overwrites them.
          delayedBind[i].copyContentsOf(origVal[i]);
        }
      }
    }
  }

  /**
   * Before the first run this returns the holder that will be bound. After it, an in/out parameter
   * returns its saved copy and a set input returns its bound holder, while any other index throws,
   * so no new input can be added after execution.
   */
  OraInput getInputHolder(int pos) throws SQLException
  {
    if (!hasBeenExeced)
      return(delayedBind[pos]);
    else if (isInOut(pos))
        return(origVal[pos]);
    else if (inWasSet[pos])
        return(delayedBind[pos]);
    else
      throw new SQLException(Oracle8Rsrc.getString(29));
  }
   
  private void oraParseCallableStmt(String stmtBody) throws SQLException
  {
    // Only the first run parses; later runs reuse the parsed statement. A body X becomes "BEGIN X
    // END;".
    if (!hasBeenExeced)
      parsePreparedStmt("BEGIN "+stmtBody+" END;",origParamCount+1);
  }

  /**
   * Checks the bounds, then creates the holder only if it is missing, and reports whether it did.
   * The JDBC type is fixed when the holder is created: setInt followed by setString on the same
   * index keeps the INTEGER-prepared holder.
   */
  boolean initializeInput(int pos, int jdbcType) throws SQLException
  {
    isWithinBounds(pos);

    if (delayedBind[pos] == null)
    {
      delayedBind[pos] = new OraInput(pos, 
					m_oraconn.m_codesetType,
				      	m_oraconn.m_encoding,
				      	m_oraconn.getConnectionLockObject());
      delayedBind[pos].prepareStorage(jdbcType);
      return true;
    }
    return false;
  }

  private void copyInputs(OraInput[] from, OraInput[] to)
  {
    // Copies each non-null entry through the OraInput copy constructor; null source entries leave
    // the target slot untouched.
    for (int i =0; i < from.length; i++)
    {
      if (from[i] != null)
      {
        to[i] = new OraInput(from[i], 
                         m_oraconn.m_codesetType,
                         m_oraconn.m_encoding,
                         m_oraconn.getConnectionLockObject());
      }
    }
  }

  private void okToGet(int pos) throws SQLException
  {
    isWithinBounds(pos);

    // Reading an index that was never registered with registerOutParameter is an error, even if it
    // has input.
    if (this.outType[pos] == 0)
      throw new SQLException(Oracle8Rsrc.getString(24));

    this.lastGetIndex=pos;
  }

  private void isWithinBounds(int pos) throws SQLException
  {
    // With three markers, only 1, 2 and 3 are accepted.
    if ((pos <= 0) || (pos > this.origParamCount))
      throw new SQLException(Oracle8Rsrc.getString(23));
  }

  private boolean isInOut(int pos)
  {
    // A parameter counts as in/out only when it has both input and a registered out type.
    return (inWasSet[pos] && outType[pos] != 0);
  }
    
  // This method tries to determine if the String in origStatement
  // corresponds to a call of a scalar user defined function, such
  // as in the following example:
  //   {? = call foo(12)}
  // Returns true if such is the case.
  // Returns false if it is either a procedure or a package call.
  private boolean isScalarFunctionCall()
  {
      int firstParamPos = origStatement.indexOf('?');
      if (firstParamPos < 0) {
          return false;
      }
      
      int equalSignPos = origStatement.indexOf('=', firstParamPos);
      if (equalSignPos < 0) {
          return false;
      }
      
      int callPos = origStatement.indexOf("call", equalSignPos);
      if (callPos < 0) {
          return false;
      }
      return true;
  }
	    

  private String getProcOrFuncName() 
  {
    // Looks for lowercase "call" first and falls back to uppercase "CALL".
    int callPos = origStatement.indexOf("call");
    if (callPos < 0) { 
	callPos = origStatement.indexOf("CALL");
    }
    // The name starts after the four letters of the keyword and any whitespace; for "{call
    // pkg.proc(?)}" it reads "pkg.proc".
    int index = callPos + 4;
    final int length = origStatement.length();
    // Skip whitespace
    while (index < length && Character.isWhitespace(origStatement.charAt(index))) {
        index++;
    }
    // Must not have reached the end of the statement
    if (index == length) {
        // Returns null when only whitespace follows the keyword.
        return null;
    }
    // Read name of procedure or function
    int nameStart = index;
    while (index < length) {
        char ch = origStatement.charAt(index);
        if (Character.isWhitespace(ch) || ch == '(' || ch == '}') {
            break;
        }
        index++;
    }
    return origStatement.substring(nameStart, index);
  }


  /**
   * Always throws, so the return statements that follow its calls are never reached.
   */
  private final void throwNotImplemented() throws SQLException
  {
    throw new SQLException(Oracle8Rsrc.getString(17));
  }

  public void addBatch() throws SQLException
  {
    super.addBatch();
  }

  public int[] executeBatch() throws SQLException
  {
    // Outside batch mode there is nothing to run, and an empty array is returned.
    if (!m_batchModeOn)
      return new int[0];

    checkStatement();
    int nItem = 0;
    if (null != m_bindVariables)
    { 
	nItem = m_bindVariables.size();
    }
    PvBindVariableHelper bvHelper = null;
    // Slot 0 holds the run with the parameters set directly; each queued set fills one later slot,
    // so two queued sets give an array of length 3.
    int[] results = new int[nItem+1];

    // Turn off autocommit mode
    boolean autocommit = this.m_conn.getAutoCommit();
    if (autocommit)
      m_conn.setAutoCommit(false);
    
    try
    {

    // for singleton
    int i = 0;
    try
    {
      results[i] = privExecuteUpdate(false);
      i++;

      // for each batched set of bind variables
      for(; i <= nItem; i++)
      {
        bvHelper = (PvBindVariableHelper) m_bindVariables.get(i-1);
        // Replays one queued set of values into this statement before running it again.
        bvHelper.callableBindAll(this);
        results[i] = privExecuteUpdate(false);
      }
    }
    catch (SQLException xx)
    {
      // An error occured. Now we have to abort the batch...
      // Build array with exact update count results from this run
      int res[] = new int[i];
      for (int j = 0; j < i; j++)
        res[j] = results[j];

      if (autocommit)
        m_conn.rollback();

      // Throw new exception with array containing exact update count
      //   results from this run.
      BatchUpdateException ex = new BatchUpdateException(xx.toString(), res);
      ex.setNextException(xx);
      throw ex;
    }
    
    // If we get here, everything went fine...
    if (autocommit)
      m_conn.commit();
    }
    finally
    {
      // Runs on both success and failure. Because clearBatch also clears the parameters, the next
      // execution reparses from scratch.
      clearBatch();
       if (autocommit)
         m_conn.setAutoCommit(true);
    }
    
    return results;
  }

  public void clearBatch() throws SQLException
  {
    // Clears the parameters and the flags before the superclass drops the queued bind sets.
    clearParameters();
    super.clearBatch();
  }

  public BigDecimal getBigDecimal(final  int parameterIndex)
      throws  SQLException
  {
    okToGet(parameterIndex);
    return delayedBind[parameterIndex].getBigDecimal();
  }


  public Object getObject(final  int i, final  Map map)
      throws  SQLException
  {
    this.throwNotImplemented();      
    return null;
  }


  public Ref getRef(final  int i)  throws  SQLException
  {
    this.throwNotImplemented();      
    return null;
  }

  public java.sql.Clob getClob(final  int i)  throws  SQLException
  {
    this.throwNotImplemented();      
    return null;
  }


  public Array getArray(final  int i)  throws  SQLException
  {
    this.throwNotImplemented();      
    return null;
  }

  public Date getDate(final  int parameterIndex, final  Calendar cal)
      throws  SQLException
  {
    // A null calendar behaves like the form without a calendar; any other calendar throws.
    if ( null == cal ){
      return getDate(parameterIndex);
    } else {
      this.throwNotImplemented();      
    }
    return null;
  }

  public Time getTime(final  int parameterIndex, final  Calendar cal)
      throws  SQLException
  {
    if ( null == cal ){
      return getTime(parameterIndex);
    } else {
      this.throwNotImplemented();      
    }
    return null;
  }

    public Timestamp getTimestamp(
        final int parameterIndex,
        final Calendar cal)
            throws SQLException
    {
        if (null == cal)
        {
            return getTimestamp(parameterIndex);
    }
    else
    {
        this.throwNotImplemented();
    }
    return null;
}

    public void registerOutParameter(
        final int paramIndex,
        final int sqlType,
        final String typeName)
            throws SQLException
    {
        // The listed object types throw; for every other type, typeName is ignored and the
        // positional registration applies.
        switch(sqlType)
        {
            // !!! Not supporting TYPES JAVA_OBJECT, DISTINCT,
            // STRUCT, ARRAY, REF
            case java.sql.Types.JAVA_OBJECT:
            case java.sql.Types.DISTINCT:
            case java.sql.Types.STRUCT:
            case java.sql.Types.ARRAY:
            case java.sql.Types.REF:
                this.throwNotImplemented();
                break;  //Just so we know what happened
            default:
        }
        registerOutParameter(paramIndex, sqlType);
    }


    //============================ 
	// provide a method to reset an In-Out in flag to true 
	void setInIndicator(int pos) {
		// Marks an index as having input without storing a value, so bindNonCursorParams accepts
		// it and isInOut counts it if it also has an out type.
		inWasSet[pos] = true;
	}

        void setAndCheckIndicator(int pos, int type) throws SQLException
	{
	  // check the type against a registered out type, then mark the input as set
          if (outType[pos] != 0)
            OraTypeMgr.checkOraToJdbc(type, outType[pos]);
		
	  inWasSet[pos] = true;
	}
	
  //===== MAKE SURE TO PUT UNSUPPORTED METHODS DOWN HERE ==========================

      public void registerOutParameter(String paramName, int sqlType) throws SQLException {
         // Every name-based method from here to the end of the class throws; only positional
         // parameters are supported.
         throw new SQLException("Operation not supported");
      }
      public void registerOutParameter(String paramName, int sqlType, int scale) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void registerOutParameter(String paramName, int sqlType, String typeName) throws SQLException {
         throw new SQLException("Operation not supported");
      }

      public URL getURL(int paramIndex) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public URL getURL(String paramName) throws SQLException {
         throw new SQLException("Operation not supported"); 
      }

      public void setURL(String paramName, URL val) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setNull(String paramName, int sqlType) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setBoolean(String paramName, boolean x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setByte(String paramName, byte x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setShort(String paramName, short x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setInt(String paramName, int x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setLong(String paramName, long x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setFloat(String  paramName , float x) throws SQLException {
          throw new SQLException("Operation not supported");
      }
      public void setDouble(String  paramName , double x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setBigDecimal(String  paramName , BigDecimal x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setString(String  paramName , String x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setBytes(String  paramName, byte x[]) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setDate(String  paramName , Date x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setTime(String  paramName , Time x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setTimestamp(String  paramName, Timestamp x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setAsciiStream(String paramName, InputStream x, int length) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setBinaryStream(String paramName, InputStream x, int length) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setObject(String paramName, Object x, int targetSqlType, int scale) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setObject(String paramName, Object x, int targetSqlType) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setObject(String paramName, Object x) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setCharacterStream(String paramName, Reader reader, int length) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setDate(String paramName, Date x, Calendar cal) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setTime(String paramName, Time x, Calendar cal) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setTimestamp(String paramName, Timestamp x, Calendar cal) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public void setNull(String paramName, int sqlType, String typeName) throws SQLException {
         throw new SQLException("Operation not supported");
      }


      public String getString(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public boolean getBoolean(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public byte getByte(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public short getShort(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public int getInt(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public long getLong(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public float getFloat(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public double getDouble(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public byte[] getBytes(String  paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public Date getDate(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public Time getTime(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public Timestamp getTimestamp(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public Object getObject(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public BigDecimal getBigDecimal(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public Object getObject(String paramName, Map map) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public Ref getRef(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public java.sql.Blob getBlob(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public java.sql.Clob getClob(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public Array getArray(String paramName) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public Date getDate(String paramName, Calendar cal) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public Time getTime(String paramName, Calendar cal) throws SQLException {
         throw new SQLException("Operation not supported");
      }
      public Timestamp getTimestamp(String paramName, Calendar cal) throws SQLException {
         throw new SQLException("Operation not supported");
      }

}
