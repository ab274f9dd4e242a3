/*
 * Implements JDBC callable statements for Oracle stored procedures and functions on top of this
 * package's PreparedStatement. The constructor turns the escaped form "{[? =] call name(...)}"
 * into a PL/SQL body, which is wrapped in BEGIN ... END; and parsed at the first execution.
 * Setters and registerOutParameter fill per-position OraInput holders in delayedBind. Those
 * holders are bound once, before the first run. Later runs refresh the holders instead of
 * rebinding: in-out values come back from origVal. execute() picks a query path, where a ref
 * cursor returned at bind position 1 becomes a ResultSet, or an update path, asking the connection
 * when it cannot tell from the call text.
 */
package com.syrorio.jdbc.oracle;

import com.syrorio.jdbc.jutil.JdbcParser;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Map;

//This class makes heavy use of the PreparedStatement class.
public final class CallableStatement
    extends PreparedStatement
    implements java.sql.CallableStatement, com.syrorio.jdbc.jutil.Jdbc4CallableStatement
{
    /**
     * True once executeQuery has started. getOraPos then shifts every parameter one bind position
     * to the right, and execute() repeats the query path on later runs.
     */
    boolean  hasResultSet = false;
    /**
     * Ref cursor bound at position 1 on the query path. Each executeQuery replaces it, and close()
     * closes only the latest one.
     */
    OraCursor    retCursor = null;
    /**
     * Position of the last successful getter, read by wasNull. It is zero until a getter runs and
     * is reset to zero by every execution, so wasNull needs a getter after each run.
     */
    int lastGetIndex = 0;
    /**
     * After the first execution, parsing and binding are skipped, setters are routed through
     * getInputHolder, and registerOutParameter is refused. clearParameters sets it back to false,
     * and so does the fallback in doEitherQueryOrUpdate.
     */
    boolean hasBeenExeced = false;
    //The following strings represent distinct steps in
    //building up the call.
    String      origStatement; //As from the Java program with brackets.
    /**
     * For "{? = call f(?)}" this holds "? := f(?);". For "{call p(?,?)}" it holds "p(?,?);".
     */
    String   strippedStatement; //Without the brackets.
    /**
     * Only set on the query path: "? := " plus strippedStatement, so the ref cursor takes the
     * first placeholder.
     */
    String  intermedStatement; //Setup for parsing out w/o ret value.
    /**
     * Body produced by JdbcParser from strippedStatement. oraParseCallableStmt wraps it in
     * BEGIN/END for the update path.
     */
    String       prepStatement; //The actual one we'll execute.
    //This count always stays as the number of params used in the proc call.
    int origParamCount;

    //There are two arrays to hold the input, SetXXX information.  The
    //first one is set up as the proc call is parsed and the position
    //of the bind variables on the proc call is known.  However, the
    //second array (origVal) is used after the first execution in order
    //to properly reset the values of the in-out parms.

    OraInput[] delayedBind; //For use before execution.
    /**
     * Snapshot of each in-out value taken before the first bind. Setters write here after the
     * first run, and bindNonCursorParams copies it back into delayedBind before each later run.
     */
    OraInput[] origVal; //a way to get and restore original values.

    /**
     * Set by every setter, including setNull. Together with outType it decides whether a position
     * is in, out or in-out.
     */
    boolean[] inWasSet; //This includes inout and var params that were set.
    /**
     * Zero means not registered as an out parameter. Registering with a type code of 0
     * (Types.NULL) therefore looks the same as not registering.
     */
    int[] outType; //Since we really only need int flag for each.

    /**
     * The constructor fails with the invalid-procedure error if the text lacks braces or the word
     * "call". No database work happens here, because parsing is delayed until the first execution.
     */
    public CallableStatement(String stmt, Connection connIn, OraConnection oraconnIn, int fetchsizeIn)
        throws SQLException
    {
        super(connIn, oraconnIn, fetchsizeIn);

        //First keep the proc for future reference.
        origStatement = stmt;

        //then strip off the curley braces and stuff to call.
        strippedStatement = stripJdbcPackaging(stmt);

        //parse it etc. for jdbc prepared statement and params...
        //the prepStatement is the actual call & stmt we use to execute.
        JdbcParser jParser = new JdbcParser(strippedStatement);
        prepStatement = jParser.getPrepareStmt();
        origParamCount = jParser.getParameterCount();
        // Slot 0 of each array is never used, so positions index the arrays directly. For example,
        // 3 parameters give arrays of length 4.
        int maxParamIndex = origParamCount + 1 ; //Parameters are 1-based.
        delayedBind = new OraInput[maxParamIndex];
        origVal = new OraInput[maxParamIndex];
        inWasSet = new boolean[maxParamIndex];
        outType = new int[maxParamIndex];
    }

    @Override
	public void close() throws SQLException
    {
        // retCursor is only created on the query path, so update-only statements skip it.
        if (hasResultSet && retCursor != null)
            retCursor.close();
        super.close();
    }

    public void setBoolean(int pos, boolean value) throws SQLException
    {
        // The first setter on a position fixes the holder's storage type. Later setters on the
        // same position reuse the holder as created.
        initializeInput(pos, Types.BIT);
        // A boolean is stored as the number 1 or 0.
        getInputHolder(pos).setValue((value ? 1 : 0), false);
        inWasSet[pos] = true;
    }

    public void setByte(int pos, byte value) throws SQLException
    {
        initializeInput(pos, Types.TINYINT);
        getInputHolder(pos).setValue(value, false);
        inWasSet[pos] = true;
    }

    public void setShort(int pos, short value) throws SQLException
    {
        initializeInput(pos, Types.SMALLINT);
        getInputHolder(pos).setValue(value, false);
        inWasSet[pos] = true;
    }

    public void setInt(int pos, int value) throws SQLException
    {
        initializeInput(pos, Types.INTEGER);
        getInputHolder(pos).setValue(value, false);
        inWasSet[pos] = true;
    }

    public void setLong(int pos, long value) throws SQLException
    {
        // The value travels as its decimal text, for example 9007199254740993L as
        // "9007199254740993".
        initializeInput(pos, Types.BIGINT);
        //Just transfer as string to be metastrung properly.
        getInputHolder(pos).setValue(Long.toString(value), false);
        inWasSet[pos] = true;
    }

    public void setFloat(int pos, float value) throws SQLException
    {
        initializeInput(pos, Types.FLOAT);
        getInputHolder(pos).setValue(value, false);
        inWasSet[pos] = true;
    }

    public void setDouble(int pos, double value) throws SQLException
    {
        initializeInput(pos, Types.DOUBLE);
        getInputHolder(pos).setValue(value, false);
        inWasSet[pos] = true;
    }

    public void setBigDecimal(int pos, BigDecimal value) throws SQLException
    {
        initializeInput(pos, Types.DECIMAL);
        getInputHolder(pos).setValue(value, false);
        inWasSet[pos] = true;
    }

    public void setString(int pos, String value) throws SQLException
    {
        initializeInput(pos, Types.LONGVARCHAR);
        OraInput bind = getInputHolder(pos);
        bind.setValue(value, (value == null));
        // Only runs when the position is also registered as out; it checks that the value's Oracle
        // type can be read back as the registered JDBC type.
        if (outType[pos] != 0)
            OraTypeMgr.checkOraToJdbc(bind.getExternalDataType(), outType[pos]);
        inWasSet[pos] = true;
    }

    public void setBytes(int pos, byte[] value) throws SQLException
    {
        initializeInput(pos, Types.LONGVARBINARY);
        OraInput bind = getInputHolder(pos);
        bind.setValue(value, (value == null));
        if (outType[pos] != 0)
            OraTypeMgr.checkOraToJdbc(bind.getExternalDataType(), outType[pos]);

        inWasSet[pos] = true;
    }

    public void setTime(int pos, Time value) throws SQLException
    {
        // The year, month and day are fixed constants; only hours, minutes and seconds of the Time
        // are carried, and any milliseconds are dropped.
        java.sql.Timestamp ts =
            new java.sql.Timestamp(
                70, 0, 0,
                value.getHours(), value.getMinutes(), value.getSeconds(), 0);
        setTimestamp(pos, ts);
    }

    public void setDate(int pos, java.sql.Date value) throws SQLException
    {
        // The deprecated getters return the year minus 1900 and a 0-based month, which is exactly
        // what this Timestamp constructor expects, so the date is preserved with a midnight time.
        java.sql.Timestamp ts =
            new java.sql.Timestamp(
                value.getYear(), value.getMonth(), value.getDate(), 0,0,0,0);
        setTimestamp(pos, ts);
    }

    public void setTimestamp(int pos, java.sql.Timestamp value) throws SQLException
    {
        // Dates, times and timestamps are all stored under Types.DATE.
        initializeInput(pos, Types.DATE);
        OraInput bind = getInputHolder(pos);
        bind.setValue(value, (value == null));
        if (outType[pos] != 0)
            OraTypeMgr.checkOraToJdbc(bind.getExternalDataType(), outType[pos]);
        inWasSet[pos] = true;
    }

    public void setObject(int pos, Object value, int sqlType) throws SQLException
    {
        // Here the caller's sqlType both sizes a new holder and directs the conversion in
        // setValue.
        initializeInput(pos, sqlType);
        OraInput bind = getInputHolder(pos);
        bind.setValue(value, sqlType);
        if (outType[pos] != 0)
            OraTypeMgr.checkOraToJdbc(bind.getExternalDataType(), outType[pos]);
        inWasSet[pos] = true;
    }

    public void setObject(int pos, Object value) throws SQLException
    {
        // The JDBC type is inferred from the runtime class of value.
        int sqlType = OraTypeMgr.getBestJdbcType(value);
        setObject(pos, value, sqlType);
    }

    public void setObject(int pos, Object value, int sqlType, int scale) throws SQLException
    {
        // The scale argument is ignored.
        setObject(pos,value,sqlType);
    }

    public void setNull(int pos, int sqlType) throws SQLException
    {
        // initializeInput reports whether it just created the holder. markNull is only applied to
        // a holder that already existed, and a fresh one keeps whatever prepareStorage left in it.
        boolean isFirst = initializeInput(pos, sqlType);
        if (!isFirst)
            getInputHolder(pos).markNull();
        inWasSet[pos] = true;
    }
    /**
     * A negative length fails while the array is allocated, outside the try. A failing or null
     * stream is turned into an SQLException with only the message kept.
     */
    public void setAsciiStream(int pos, InputStream value, int length) throws SQLException
    {
        // Reads repeat until length bytes or end of stream, and the bytes are decoded with the platform default charset.
        byte[] inbytes = new byte[length];
        try
        {
            value.readNBytes(inbytes, 0, length);
        }
        catch (Exception e) { throw new SQLException(e.getMessage()); }
        // If the stream ends early, the unread tail stays as zero bytes and becomes part of the
        // string.
        setString(pos, new String(inbytes));
    }

    public void setBinaryStream(int pos, InputStream value, int length) throws SQLException
    {
        // If the stream ends before length bytes, the remaining array entries stay zero and are
        // bound as they are.
        byte[] inbytes = new byte[length];
        try
        {
            value.readNBytes(inbytes, 0, length);
        }
        catch (Exception e) { throw new SQLException(e.getMessage()); }
        setBytes(pos, inbytes);
    }

    public void setUnicodeStream(int pos, InputStream value, int length) throws SQLException
    {
        // The stream is read as 2-byte units, so an odd length is rejected before anything is
        // read.
        if ((length % 2) != 0)
            throw new SQLException(OracleRsrc.getString(8));

        byte[] inbytes = new byte[length];
        int outlength = 0;
        // A single read may return fewer bytes than requested, so the loop continues until length
        // bytes are read or read returns -1.
        while (outlength < length)
        {
            int readCount;
            try
            {
                readCount = value.read(inbytes, outlength, length-outlength);
            }
            catch (Exception e) { throw new SQLException(e.getMessage()); }
            if (readCount < 0)
                break;
            outlength += readCount;
        }
        int len = inbytes.length;
        StringBuffer sBuf = new StringBuffer(len/2);
        for (int i=0;i<len;i+=2)
        {
            int hiC = (inbytes[i] & 0x00ff) << 8;
            int loC = ((i+1) < len) ? (int)(inbytes[i+1] & 0x00ff) : 0;
            sBuf.append((char)(hiC | loC));
        }
        setString(pos, sBuf.toString());
    }

    public int executeUpdate() throws SQLException
    {
        // Clearing the index forces a getter to run after this execution before wasNull can be
        // used.
        lastGetIndex = 0;
        // Parses only on the first execution; later runs reuse the statement parsed then.
        oraParseCallableStmt(prepStatement);

        //Binds are done before every execution; in-out values
        //are restored after the first one.
        bindNonCursorParams();

        //Do the core of the work...
        int updateCount = super.executeUpdate();

        // The flag is set only after a successful execution, so a failed first run can be retried
        // with full parsing and binding.
        hasBeenExeced = true;

        return updateCount;
    }

    public java.sql.ResultSet executeQuery() throws SQLException
    {
        lastGetIndex = 0;
        // The flag must be set before any binding, because getOraPos reads it to shift every
        // parameter one position past the cursor.
        hasResultSet = true;
        retCursor = new OraCursor(m_oraconn,m_fetchsize);

        //Setup for parsing out w/ret value.
        intermedStatement = "? := " + strippedStatement;
        // The statement is re-parsed with the extra leading placeholder, so JdbcParser yields one
        // more bind than prepStatement.
        JdbcParser jParser = new JdbcParser(intermedStatement);
        oraParseCallableStmt(jParser.getPrepareStmt());

        // Position 1 always receives the ref cursor. Parameter i goes to bind i+1 through
        // getOraPos.
        setOraCursor(1, retCursor);

        bindNonCursorParams();

        // The update count is discarded; the rows are fetched from retCursor, not from the
        // statement.
        super.executeUpdate();

        hasBeenExeced = true;

        //Now do a describe and select on the ref cursor.
        boolean bReturn = retCursor.describe();
        // describe and bindSelectColumns return true on failure. The error is read from the
        // cursor, the cursor is closed, and the error is rethrown.
        if (bReturn)
        {
            //retCursor will have the exception if m_oraconn does.
            SQLException x = retCursor.getException();
            // hasBeenExeced is already true at this point, and doEitherQueryOrUpdate relies on
            // resetting it when this path fails.
            closeCursor(true);
            throw x;
        }

		// We're streaming columns in this case
		if (retCursor.blobColumnPresent())
			m_fetchsize = retCursor.m_fetchsize = 1;

        //retCursor will have the exception if m_oraconn does.
        bReturn = retCursor.bindSelectColumns();
        // The cursor's fetch size was dropped to 1 just above if a blob column is present, so rows
        // are fetched one at a time.
        if (bReturn)
        {
            SQLException x = retCursor.getException();
            closeCursor(true);
            throw x;
        }

        //Use callableStmt.executequery to get back the right type
        //of resultset...basically one that can call me back.
        java.sql.ResultSet rs =
            new ResultSet(m_oraconn,this,retCursor,m_fetchsize,true);

        // The ResultSet is given this statement as well as the cursor, so it can refer back to it.
        return rs;
    }

    public boolean execute() throws SQLException
    {
        // After the first run the earlier decision is repeated, so the connection is asked about
        // cursors only once.
        if (hasBeenExeced)
        {
            // hasResultSet is true only when the query path ran without falling back.
            if (hasResultSet)
                return this.doQuery();
            else
                return this.doUpdate();
        }
        else if(isScalarFunctionCall())
            return this.doUpdate();
        else
        {
            // A call written with "? =" is treated as a scalar function and never asks the
            // connection. Other calls ask by name and argument count.
            String name = getProcOrFuncName();
            
            int cursorStatus = m_oraconn.plSqlCallReturnsResultSet(name, origParamCount);
            // These codes come from the connection's lookup: 1000 means a cursor is returned, 1001
            // means unknown, 1002 means no cursor. Any other value is treated like 1002.
            switch(cursorStatus)
            {
                //It returns a cursor.
                case 1000 : return this.doQuery();
                
                //Cannot say for sure that it will or won't return a 
                //cursor.  Try it with a first time run.
                case 1001 : return this.doEitherQueryOrUpdate();

                //It just returns no cursors.  Must be an update...so go.
                case 1002 : return this.doUpdate();
                
                default : return this.doUpdate();
            }
        }
    }

    //Helper methods for execute
    private boolean doQuery() throws SQLException
    {
        // The result set is kept on the statement so getResultSet and related calls can return it.
        m_resultset = (ResultSet)this.executeQuery();
        return true;
    }

    /**
     * The update count is kept on the statement, and false follows the JDBC meaning of no result
     * set.
     */
    private boolean doUpdate() throws SQLException
    {
        m_updatecnt = this.executeUpdate();
        return false;
    }

    public boolean doEitherQueryOrUpdate() throws SQLException
    {
        boolean retBool = false;
        // Copies are needed because a failed query attempt may have already changed the holders.
        // Only positions that hold something are copied.
        OraInput[] tmp = new OraInput[delayedBind.length];
        copyInputs(delayedBind, tmp);
        try
        {
            retBool = doQuery();
        }
        catch (SQLException sqe)
        {
            //Need to restore the delayedBind.
            copyInputs(tmp, delayedBind);
                // Both flags must be cleared before retrying. Otherwise executeUpdate would skip
                // parsing and binding, and parameters would stay shifted by one for the cursor.
                hasBeenExeced = false;
            hasResultSet = false;
            // A failure of the update attempt propagates; the query's exception is not kept.
            retBool = doUpdate();
        }
        return retBool;
    }

    public void clearParameters() throws SQLException
    {
        //Reset all parameter state.
        hasBeenExeced = false;
        lastGetIndex = 0;
        hasResultSet = false;
        // Position 0 is never used, so the loop covers positions 1 through origParamCount.
        for (int i=1;i<=origParamCount;i++)
        {
            delayedBind[i] = null;
            origVal[i] = null;
            inWasSet[i] = false;
            outType[i] = 0;
        }
    }

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        // Out registration is fixed at the first bind, so it must happen before the first
        // execution.
        if (hasBeenExeced)
            throw new SQLException(OracleRsrc.getString(21));

        OraInput bind;
        isWithinBounds(parameterIndex);
        bind = delayedBind[parameterIndex];
        // If a setter already created the holder, it is kept and only checked. For example, a
        // string input later registered as an incompatible type fails here.
        if (bind != null)
        {
            int oraType = bind.getExternalDataType();
            //Check that it can be handled fine after returning.
            OraTypeMgr.checkOraToJdbc(oraType, sqlType);
        }
        else
        {
            // Creates an out-only holder sized for sqlType. bindNonCursorParams accepts it without
            // a setter because outType becomes non-zero.
            delayedBind[parameterIndex] =
                new OraInput(parameterIndex, m_oraconn.m_codesetType, m_oraconn.m_encoding);
            delayedBind[parameterIndex].prepareStorage(sqlType);
        }
        // The hint tells the holder which JDBC type the returned value will be read as.
        delayedBind[parameterIndex].setJdbcTypeHint(sqlType);
        outType[parameterIndex] = sqlType;
    }

    /**
     * Any call that gives a scale is rejected.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        //No scale support; raise an exception here.
        throw new SQLException(OracleRsrc.getString(12));
    }

    public boolean wasNull() throws SQLException
    {
        // wasNull refers to the last position passed to okToGet, so at least one getter must have
        // run since the last execution.
        if (lastGetIndex==0)
            throw new SQLException(OracleRsrc.getString(22));

        return delayedBind[lastGetIndex].wasNull();
    }

    /**
     * Every getter checks, through okToGet, that the position was registered as out, and records
     * it for wasNull.
     */
    public String getString(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        return delayedBind[parameterIndex].getString();
    }

    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        return delayedBind[parameterIndex].getBoolean();
    }

    public byte getByte(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        // The int is narrowed to a byte, so out-of-range values wrap. For example, 300 (0x12C)
        // becomes 44 (0x2C).
        return (byte)delayedBind[parameterIndex].getInt();
    }

    public short getShort(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        // The int is narrowed to a short, so values outside -32768..32767 wrap. For example, 40000
        // becomes -25536.
        return (short)delayedBind[parameterIndex].getInt();
    }

    public int getInt(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        return delayedBind[parameterIndex].getInt();
    }

    public long getLong(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        return delayedBind[parameterIndex].getLong();
    }

    /**
     * Narrowing from double may round or give infinity for very large magnitudes.
     */
    public float getFloat(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        //Get it as double and cast it.
        return (float)delayedBind[parameterIndex].getDouble();
    }

    public double getDouble(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        return delayedBind[parameterIndex].getDouble();
    }

    /**
     * The scale is passed through to the holder, which decides how it is applied.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        okToGet(parameterIndex);
        return delayedBind[parameterIndex].getBigDecimal(scale);
    }

    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        return delayedBind[parameterIndex].getBytes();
    }

    public java.sql.Date getDate(int parameterIndex) throws SQLException
    {
        // A null out value gives null. Otherwise only year, month and day are kept, as a Date at
        // midnight.
        java.sql.Timestamp ts = getTimestamp(parameterIndex);
        if (ts != null)
            return new java.sql.Date(ts.getYear(), ts.getMonth(), ts.getDate());
        else
            return null;
    }

    public java.sql.Time getTime(int parameterIndex) throws SQLException
    {
        java.sql.Timestamp ts = getTimestamp(parameterIndex);
        // Fractional seconds are dropped along with the date part.
        if (ts != null)
            return new java.sql.Time(ts.getHours(), ts.getMinutes(), ts.getSeconds());
        else
            return null;
    }

    public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        return delayedBind[parameterIndex].getTimestamp();
    }

    public Object getObject(int parameterIndex) throws SQLException
    {
        okToGet(parameterIndex);
        return delayedBind[parameterIndex].getObject();
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        // Without an explicit scale, a scale of 1000 is requested.
        return getBigDecimal(parameterIndex, 1000);
    }

    /**
     * The type map is ignored and the default mapping is used.
     */
    public Object getObject(int parameterIndex, Map map) throws SQLException
    {
        return getObject(parameterIndex);
    }

    /**
     * Ref, Blob, Clob and Array out values are all rejected.
     */
    public Ref getRef(int parameterIndex) throws SQLException
    {
        throw new SQLException("Not yet supported");
    }

    public Blob getBlob(int parameterIndex) throws SQLException
    {
        throw new SQLException("Not yet supported");
    }

    public Clob getClob(int parameterIndex) throws SQLException
    {
        throw new SQLException("Not yet supported");
    }

    public Array getArray(int parameterIndex) throws SQLException
    {
        throw new SQLException("Not yet supported");
    }

    /**
     * The Calendar overloads ignore the calendar and use the plain getters.
     */
    public java.sql.Date getDate(int parameterIndex, java.util.Calendar cal) throws SQLException
    {
        return getDate(parameterIndex);
    }

    public java.sql.Time getTime(int parameterIndex, java.util.Calendar cal) throws SQLException
    {
        return getTime(parameterIndex);
    }

    public java.sql.Timestamp getTimestamp(int parameterIndex, java.util.Calendar cal) throws SQLException
    {
        return getTimestamp(parameterIndex);
    }

    /**
     * The type name is ignored and the call is treated like the two-argument form.
     */
    public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException
    {
        //Just bump up to lower call.
        registerOutParameter(paramIndex, sqlType);
    }

    //Binds a cursor at the given position of the underlying statement.
    public void setOraCursor(int pos, OraCursor value) throws SQLException
    {
        // Both bind helpers hold the connection's lock while binding, so statements sharing the
        // connection do not interleave their binds.
        checkStatement();

        //synchronize on the current connection in case of multiple statements.
        synchronized (m_oraconn)
        {
            // The false flag is passed through to setInputValue for the cursor bind.
            boolean status = m_oracursor.setInputValue(pos, value, false);
            if (status == true)
                throw m_oracursor.getException();
        }
    }

    //Binds an input at the given position of the underlying statement.
    public void setOraInput(int pos, OraInput value) throws SQLException
    {
        checkStatement();

        //synchronize on the current connection in case of multiple statements.
        synchronized (m_oraconn)
        {
            // setInputValue returns true on failure; the cause is stored on m_oracursor and
            // rethrown here.
            boolean status = m_oracursor.setInputValue(pos, value);
            if (status == true)
                throw m_oracursor.getException();
        }
    }

    //When a ref cursor is returned it takes bind position 1,
    //so the bind var positions of the parameters are offset by 1.
    private int getOraPos(int pos)
    {
            // For example, with a ref cursor in front, parameter 1 binds at position 2. Without
            // one it binds at position 1.
            return (this.hasResultSet) ? pos+1 : pos;
    }

    /**
     * Runs on every execution. Before the first run it validates, snapshots and binds each
     * parameter. Afterwards it makes no setInputValue call and only refreshes the in-out holders
     * that were bound on the first run.
     */
    private void bindNonCursorParams() throws SQLException
    {
    //Bind the values before each execution.
        for (int i=1;i<=origParamCount;i++)
        {
            // The lock is taken once per parameter, not for the whole loop.
            synchronized (m_oraconn)
            {
                // The first pass requires every position to be set, registered, or both. An
                // untouched position stops execution here.
                if (!hasBeenExeced)
                {
                    //the delayedbind stuff has the values.
                    if (!inWasSet[i] && outType[i] == 0)
                        throw new SQLException(OracleRsrc.getString(27));

                    if (isInOut(i))
                    {
                        // The snapshot is taken before the call can overwrite the in-out holder
                        // with its returned value.
                        origVal[i] =
                            new OraInput(m_oraconn.m_codesetType, m_oraconn.m_encoding);
                        //Must transfer original to it for future in_out param.
                        origVal[i].copyContentsOf(delayedBind[i]);
                    }

                    // delayedBind holds one entry per position, so positions that were never set
                    // are caught by the check above.
                    if (m_oracursor.setInputValue(getOraPos(i), delayedBind[i]))
                        throw m_oracursor.getException();
                }
                else
                {
                    // Setters after the first run write in-out values into origVal. Copying them
                    // here puts the latest input back into the bound holder, which the previous
                    // run filled with its output.
                    if (isInOut(i))
                    {
                        //Restore the original or this will be overwritten.
                        delayedBind[i].copyContentsOf(origVal[i]);
                    }
                }
            }
        }
    }

    OraInput getInputHolder(int pos) throws SQLException
    {
        // Before the first run, every position writes into delayedBind, whose holder was created
        // by initializeInput.
        if (!hasBeenExeced)
        {
            return delayedBind[pos];
        }
        else
        {
            // After the first run, in-out positions write into the snapshot and plain inputs write
            // into the bound holder. A position that is out-only, or was never set, cannot gain an
            // input value now.
            if (isInOut(pos))
                return origVal[pos];
            else if (inWasSet[pos])
                return delayedBind[pos];
            else
                throw new SQLException(OracleRsrc.getString(25));
        }
    }

    //Oracle cannot parse the { } format after translation.
    //We make another shot at parsing out the pieces for
    //ref cursor and call etc.
    private void oraParseCallableStmt(String stmtBody) throws SQLException
    {
        // Parsing happens only before the first execution. Later runs reuse the statement parsed
        // then, even if it came from executeQuery's variant.
        if (!this.hasBeenExeced)
        {
            // For example, "p(?,?);" becomes "BEGIN p(?,?); END;" after JdbcParser has handled the
            // placeholders.
            String plsqlcall = "BEGIN " + stmtBody + " END;";
            parsePreparedStmt(plsqlcall);
        }
    }

    /**
     * Example: "{? = call f(?)}" gives expression "? = call f(?)", with '=' at index 2 and "call"
     * at index 4. The result is "?" + " := " + "f(?)" + ";", which is "? := f(?);".
     */
    private String stripJdbcPackaging(String subCall) throws SQLException
    {
        StringBuffer rez = new StringBuffer();

        // The first '{' and the last '}' bound the expression, so text outside the braces is
        // ignored.
        int openCurley = subCall.indexOf('{');
        testIfFound(openCurley);

        int closedCurley = subCall.lastIndexOf('}');
        testIfFound(closedCurley);

        try
        {
            String expression = subCall.substring(openCurley + 1, closedCurley);
            // Only the lowercase word is found, so "CALL" fails with the invalid-procedure error.
            int call = expression.indexOf("call");
            testIfFound(call);

            int equalSign = expression.indexOf('=');

            //Can't have an equals as first element.
            if (equalSign == 0)
                raiseInvalidProc();

            // An '=' after "call" belongs to the argument list and is ignored. The part before '='
            // is trimmed, which drops the space in "? =".
            if (equalSign > 0 && equalSign < call)
            {
                rez.append(expression.substring(0, equalSign).trim());
                rez.append(" := ");
            }

            // call + 5 skips "call" and the one character after it; extra spaces stay in the text.
            rez.append(expression.substring(call + 5));
            rez.append(';');
        }
        catch (NullPointerException npe)
        {
            raiseInvalidProc();
        }
        return rez.toString();
    }

    /**
     * Any negative index from indexOf is turned into the invalid-procedure error.
     */
    private void testIfFound(int index) throws SQLException
    {
        if (index < 0)
            raiseInvalidProc();

        return;
    }

    private void raiseInvalidProc() throws SQLException
    {
        // The original statement text is appended to the message.
        throw new SQLException(OracleRsrc.getString(18) +"\n " +origStatement);
    }

    //A convenient little routine to do null type handling,
    //ran before setting any value.
    private boolean initializeInput(int pos, int jdbcType) throws SQLException
    {
        // Bounds are checked before any array access, so a bad position gives an SQLException, not
        // an index error.
        isWithinBounds(pos);
        if (delayedBind[pos] == null)
        {
            delayedBind[pos]= new OraInput(pos, m_oraconn.m_codesetType, m_oraconn.m_encoding);
            delayedBind[pos].prepareStorage(jdbcType);
            return true;
        }
        else
            return false;
    }

    //When it is unknown whether the call returns a cursor, a query is
    //tried first; the inputs are copied beforehand so they can be
    //restored if it fails and an update is run instead.
    private void copyInputs(OraInput[] from, OraInput[] to)
    {
        // Only non-null slots are copied into new holders. When restoring, a slot that was null in
        // the snapshot keeps its current content.
        for (int i=0;i<from.length;i++)
            if (from[i] != null)
                to[i] = new OraInput(from[i], m_oraconn.m_codesetType, m_oraconn.m_encoding);
    }

    //Make sure everything is correct to get a value
    //and let the last call do a wasNull check also.
    private void okToGet(int pos) throws SQLException
    {
        isWithinBounds(pos);
        // Only positions registered through registerOutParameter can be read.
        if (outType[pos] == 0)
            throw new SQLException(OracleRsrc.getString(20));
        lastGetIndex = pos;
    }

    private void isWithinBounds(int pos) throws SQLException
    {
        // The valid range is 1 to origParamCount; 0 and negative positions are rejected.
        if (!(pos > 0 && pos <= origParamCount))
            throw new SQLException(OracleRsrc.getString(19));
    }

    /**
     * In-out means both a setter and registerOutParameter were used on the position, in either
     * order.
     */
    private boolean isInOut(int pos)
    {
        //Is an argument set and is it an out?
        return (inWasSet[pos] && outType[pos] != 0);
    }

    private boolean isScalarFunctionCall()
    {
        // Detects "? = call" in order: a '?', then an '=' after it, then "call" after that. "{? =
        // call f(?)}" matches, and "{call p(?,?)}" does not because no '=' follows the first '?'.
        int firstParamPos = origStatement.indexOf('?');
        if (firstParamPos < 0)
            return false;

        int equalSignPos =
            origStatement.indexOf('=', firstParamPos);
        if (equalSignPos < 0)
            return false;

        int callPos =
            origStatement.indexOf("call", equalSignPos);
        if (callPos < 0)
            return false;

        return true;
    }

    private String getProcOrFuncName()
    {
        // The constructor already rejected text without "call", so callPos is not negative here.
        int callPos = origStatement.indexOf("call");
        int index = callPos + 4;
        int length = origStatement.length();

        // Skips the whitespace after "call". If only whitespace remains, the name is null.
        for (; index < length; index++)
            if (!Character.isWhitespace(origStatement.charAt(index)))
                break;

        if (index == length)
            return null;

        int nameStart = index;

        // The name runs until whitespace, '(' or '}'. For example, "{call pkg.proc(?)}" gives
        // "pkg.proc".
        for (; index < length; index++)
        {
            char ch = origStatement.charAt(index);
            if (Character.isWhitespace(ch) || ch == '(' || ch == '}')
                break;
        }

        return origStatement.substring(nameStart, index);
    }

	/**
	 * Every parameter-name overload here, registrations, setters and getters, throws the same
	 * unsupported-operation error. Only index-based access works.
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	/**
	 * URL values are unsupported, both by position and by name.
	 */
	public URL getURL(int parameterIndex) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public URL getURL(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setURL(String parameterName, URL val) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setByte(String parameterName, byte x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setShort(String parameterName, short x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setInt(String parameterName, int x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setLong(String parameterName, long x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setFloat(String parameterName, float x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setDouble(String parameterName, double x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setString(String parameterName, String x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setDate(String parameterName, java.sql.Date x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setTime(String parameterName, java.sql.Time x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setObject(String parameterName, Object x) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setDate(String parameterName, java.sql.Date x, java.util.Calendar cal) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setTime(String parameterName, java.sql.Time x, java.util.Calendar cal) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setTimestamp(String parameterName, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	/**
	 * The name-based getters are rejected like the setters, even for positions registered by
	 * index.
	 */
	public String getString(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public boolean getBoolean(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public byte getByte(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public short getShort(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public int getInt(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public long getLong(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public float getFloat(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public double getDouble(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public byte[] getBytes(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public java.sql.Date getDate(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public java.sql.Time getTime(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public Object getObject(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public Object getObject(String parameterName, Map map) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public Ref getRef(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public Blob getBlob(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public Clob getClob(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public Array getArray(String parameterName) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public java.sql.Date getDate(String parameterName, java.util.Calendar cal) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	public java.sql.Time getTime(String parameterName, java.util.Calendar cal) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

	/**
	 * The calendar is not looked at; the name-based form fails before any conversion.
	 */
	public java.sql.Timestamp getTimestamp(String parameterName, java.util.Calendar cal) throws SQLException
	{
		throw new SQLException("Operation not supported");
	}

}
