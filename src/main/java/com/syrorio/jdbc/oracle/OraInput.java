package com.syrorio.jdbc.oracle;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Buffers input values from a Java application.
 *
 */
public final class OraInput {
//
// Variables
//
    protected int m_indata;
    protected int m_jdbcTypeHint;
    protected int m_codesetType;
    protected String m_encoding;
//
// Constructors
//
    public OraInput(int codesetType, String encoding) {
        // Native state must be created before any other native call, so the setters below rely on
        // this running first.
        oraInputInit();

        m_codesetType = codesetType;
        m_encoding = encoding;
    }

    /**
     * pos selects the placeholder slot in the native array; it is applied only after init has
     * created the buffer.
     */
    public OraInput(int pos, int codesetType, String encoding) {
        oraInputInit();

        oraSetposition(pos);

        m_codesetType = codesetType;
        m_encoding = encoding;
    }

    public OraInput(OraInput source, int codesetType, String encoding) {
        // The native buffer must exist before the source contents can be copied into it.
        oraInputInit();
        copyContentsOf(source);

        // The type hint is a Java field, so it is copied here. Codeset and encoding come from the
        // arguments, not from the source.
        m_jdbcTypeHint = source.m_jdbcTypeHint;
        m_codesetType = codesetType;
        m_encoding = encoding;
    }

    private synchronized native void oraInputInit();

//
// Methods
//
    /**
     * Finalize the object, free any allocated resources and de-allocate
     * Oracle native memory.
     */
    public void finalize()
    {
        // Errors from the superclass finalizer are swallowed so that the native release below
        // still runs.
        try {
            super.finalize();
        }
        catch (Throwable e) {
        }
        // Zero means no native memory is held, so there is nothing to free.
        if (0 != m_indata) {
            oraInputFinalize();
        }  
    }

    private synchronized native void oraInputFinalize();
//
// Methods
//
    /**
     * Set the placeholder position in an array of buffered input values.
     *
     * @param i the index of the placeholder in the array of buffered input
     *          values
     */
    public final void setPosition(int i)
    {
        oraSetposition(i);
    }

    private synchronized native void oraSetposition(int i);

    /**
     * Buffer an int type input.
     *
     * @param i the int value
     * @param bNull a flag which determines whether the int value is null
     */
    public final void setValue(int i, boolean bNull)
    {
        oraSetint(i, bNull);
    }

    private synchronized native void oraSetint(int i, boolean bNull);

    /**
     * Buffer a double type input.
     *
     * @param d the double value
     * @param bNull a flag which determines whether the double value is null
     */
    public final void setValue(double d, boolean bNull)
    {
        oraSetdouble(d, bNull);
    }

    private synchronized native void oraSetdouble(double d, boolean bNull);

    /**
     * Buffer a BigDecimal type input.
     *
     * @param bd the BigDecimal decimal value
     */
    public final void setValue(BigDecimal bd, boolean bNull)
    {
        // A null BigDecimal is always buffered as null, whatever bNull says.
        if(bd == null)
            oraSetstring(null, true);
        else
        {
            // The value is buffered as text, after its decimal point is adapted to the expected
            // separator.
            String str = bd.toString();
            str = OraTypeMgr.localizeDecimalSeparator(str);
            oraSetstring(str, bNull);
        }
    }

    /**
     * Buffer a String type input.
     *
     * @param s the string value
     * @param bNull a flag which determines whether the string value is null
     */
    public final void setValue(String s, boolean bNull)
    {
        oraSetstring(s, bNull);
    }

    private synchronized native void oraSetstring(String s, boolean bNull);

    /**
     * Buffer a Timestamp type input.
     *
     * @param ts the Timestamp value
     */
    public final void setValue(Timestamp ts, boolean bNull)
    {
        // The deprecated Timestamp getters give year minus 1900 and a zero-based month, so 2000 is
        // passed as 100 and January as 0.
        if (!bNull) {
            oraSettimestamp(ts.getYear() ,ts.getMonth(), ts.getDate(),
                ts.getHours(), ts.getMinutes(), ts.getSeconds(), bNull);
        }
        else {
            // With bNull set, the zero fields only fill the call.
            oraSettimestamp(0, 0, 0, 0, 0, 0, bNull);
        }
    }

    private synchronized native void oraSettimestamp(int y, int m, int d,
                                                     int h, int M, int s,
                                                     boolean bNull);
    /**
     * Buffer a byte array type input.
     *
     * @param bytes the byte array
     */
    public final void setValue(byte[] bytes, boolean bNull, boolean bAscii)
    {
        // Three arguments select this path. The two-argument overload below buffers RAW and is the
        // one setValue(Object, int) uses.
        oraSetbytes(bytes, bNull, bAscii);
    }

    private synchronized native void oraSetbytes(byte[] bytes,
                                                 boolean bNull,
                                                 boolean bAscii);

    /**
     * Buffer a RAW type input.
     *
     * @param value the raw value
     */
    public final void setValue(byte[] value, boolean isNull)
    {
        oraSetRawbytes(value, isNull);
    }

    private synchronized native boolean oraSetRawbytes(byte[] value,
                                                       boolean isNull);

    /**
     * Buffer an OraCursor type input.
     *
     * @param oc the OraCursor
     */
    public final void setValue(OraCursor oc, boolean bNull)
    {
        // Only the cursor's cda handle reaches the native layer.
        oraSetcursor(oc.getCda(), bNull);
    }

    private synchronized native void oraSetcursor(int cda, boolean bNull);

    /**
     * Buffer a value of a user-specified <tt>java.sql.Types</tt> type.
     * The value is extracted from the source Object and buffered as
     * the Java type corresponding to the specified type.
     * Null values and unhandled types are ignored.
     *
     * @param o the source value
     * @param type the java.sql.Types source type
     */
    public final void setValue(Object o, int type) throws SQLException
    {
        // A null object, or a type with no case, buffers nothing, so the slot keeps its previous
        // value.
        if(o != null)
        {
            switch(type)
            {
                default:
                    break;
                case Types.BIT:
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    setValue(OraTypeMgr.getInt(o, type), false);
                    break;
                case Types.BIGINT:
                    setValue(BigDecimal.valueOf(OraTypeMgr.getLong(o, type)), false);
                    break;
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    setValue(OraTypeMgr.getDouble(o, type), false);
                    break;
                // NUMERIC and DECIMAL travel as strings, together with the character types.
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NUMERIC:
                case Types.DECIMAL:
                    String str = OraTypeMgr.getString(o, type);
                    setValue(str, false);
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    byte[] a = OraTypeMgr.getByteArray(o, type);
                    setValue(a, false);
                    break;
                // All three temporal types are converted to a Timestamp before buffering.
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    setValue(OraTypeMgr.getTimestamp(o, type), false);
                    break;
            }
        }
    }

    /**
     * Indicate whether the last buffered value was null.
     *
     * @return whether the last buffered value was null
     */
    private synchronized native boolean oraWasnull();

    /**
     * Get the buffered value as a integer.
     *
     * @return the buffered value
     */
    private synchronized native int oraGetint();

    /**
     * Get the buffered value as a string.
     *
     * @return the buffered value
     */
    private synchronized native String oraGetstring();

    /**
     * Get the buffered value as a double.
     *
     * @return the buffered value
     */
    private synchronized native double oraGetdouble();

    /**
     * Get the buffered value as a Timestamp.
     *
     * @return the buffered value
     */
    private synchronized native Timestamp oraGettimestamp();

    /**
     * Get the Oracle data type of the buffered value.
     *
     * @return the oratype of the buffered value
     */
    private synchronized native int oraGetoratype();

    /**
     * Indicates whether the buffered object was actually a SQL NULL
     * value.
     *
     * @return <code>true</code> if the buffered object was a SQL NULL.
     */
    public final boolean wasNull() {
        return oraWasnull();
    }

    /**
     * Get the buffered value as a Java boolean.
     *
     * @return the buffered value
     */
    public final boolean getBoolean() throws SQLException
    {
        // When the value is null, each getter returns its type's default (false, 0, 0.0 or null)
        // before looking at the stored type.
        if(wasNull())
            return false;

        boolean result = false;
        int type = getExternalDataType();
        switch(type)
        {
            // External codes 1, 5 and 96 share the string path. Parsing those strings also depends
            // on m_jdbcTypeHint.
            case 1:
            case 5:
            case 96:
                result = OraTypeMgr.stringToBoolean(oraGetstring(), m_jdbcTypeHint);
                break;
            case 3:
                result = OraTypeMgr.intToBoolean(oraGetint());
                break;
            case 4:
                // The double is truncated toward zero before the boolean test, so 0.7 becomes 0.
                result = OraTypeMgr.intToBoolean((int)oraGetdouble());
                break;
            default:
                OraTypeMgr.throwNotSupported();
                break;
        }
        return result;
    }

    /**
     * Get the buffered value as a Java int.
     *
     * @return the buffered value
     */
    public final int getInt() throws SQLException
    {
        if(wasNull())
            return 0;

        int result = 0;
        int type = getExternalDataType();
        switch(type)
        {
            case 1:
            case 5:
            case 96:
                result = OraTypeMgr.stringToInt(oraGetstring(), m_jdbcTypeHint);
                break;
            case 3:
                result = oraGetint();
                break;
            case 4:
                // The cast truncates toward zero and clamps to the int range. For example, -2.9
                // gives -2 and 1e10 gives Integer.MAX_VALUE.
                result = (int)oraGetdouble();
                break;
            default:
                OraTypeMgr.throwNotSupported();
                break;
        }

        return result;
    }

    /**
     * Get the buffered value as a Java long.
     *
     * @return the buffered value
     */
    public final long getLong() throws SQLException
    {
        if(wasNull())
            return 0;

        long result = 0L;
        int type = getExternalDataType();
        switch(type)
        {
            case 1:
            case 5:
            case 96:
                result = OraTypeMgr.stringToLong(oraGetstring(), m_jdbcTypeHint);
                break;
            case 3:
                result = (long)oraGetint();
                break;
            case 4:
                result = (long)oraGetdouble();
                break;
            default:
                OraTypeMgr.throwNotSupported();
                break;
        }

        return result;
    }

    /**
     * Get the buffered value as a Java double.
     *
     * @return the buffered value
     */
    public final double getDouble() throws SQLException
    {
        if(wasNull())
            return 0.0;

        double result = 0.0;
        int type = getExternalDataType();
        switch(type)
        {
            case 1:
            case 5:
            case 96:
                result = OraTypeMgr.stringToDouble(oraGetstring(), m_jdbcTypeHint);
                break;
            case 3:
                result = (double)oraGetint();
                break;
            case 4:
                result = oraGetdouble();
                break;
            default:
                OraTypeMgr.throwNotSupported();
                break;
        }

        return result;
    }

    /**
     * Get the buffered value as a BigDecimal.
     *
     * @return the buffered value
     */
    public final BigDecimal getBigDecimal(int n) throws SQLException
    {
        if(wasNull())
            return null;

        BigDecimal d = null;
        int type = getExternalDataType();
        String str;
        switch(type)
        {
            case 1:
            case 5:
            case 96:
                // setScale without a rounding mode throws ArithmeticException if digits would be
                // lost. For example, 1.25 at scale 1 throws.
                d = OraTypeMgr.stringToBigDecimal(oraGetstring(), m_jdbcTypeHint).setScale(n);
                break;
            case 3:
                str = String.valueOf(oraGetint());
                d = new BigDecimal(str).setScale(n);
                break;
            case 4:
                // The text form of the double is used, so 0.1 becomes the BigDecimal 0.1 rather
                // than its full binary expansion.
                str = String.valueOf(oraGetdouble());
                d = new BigDecimal(str).setScale(n);
                break;
            default:
                OraTypeMgr.throwNotSupported();
                break;
        }

        return d;
    }

    /**
     * Get the buffered value as a Timestamp.
     *
     * @return the buffered value
     */
    public final Timestamp getTimestamp() throws SQLException
    {
        if(wasNull())
            return null;

        Timestamp result = null;
        int type = getExternalDataType();
        switch(type)
        {
            case 1:
            case 5:
            case 96:
                result = OraTypeMgr.stringToTimestamp(oraGetstring());
                break;
            case 12:
                result = oraGettimestamp();
                break;
            default:
                OraTypeMgr.throwNotSupported();
                break;
        }

        return result;
    }

    /**
     * Get the buffered value as a String.
     *
     * @return the buffered value
     */
    public final String getString() throws SQLException
    {
        if(wasNull())
            return null;

        String result;
        int type = getExternalDataType();
        switch(type)
        {
            case 1:
            case 5:
            case 96:
                 result = oraGetstring();
                 break;
            case 3:
                 result = Integer.toString(oraGetint());
                 break;
            case 4:
                 result = Double.toString(oraGetdouble());
                 break;
            case 12:
                 result = oraGettimestamp().toString();
                 break;
            case 15:
                 byte[] bytes = oraGetRawbytes();
                 // The RAW bytes are decoded with the platform default charset.
                 result = new String(bytes);
                 break;
            default:
                 OraTypeMgr.throwNotSupported();
                 result = null;
                 break;
        }

        return result;
    }

    /**
     * Get the buffered value as a byte array.
     *
     * @return the buffered value
     */
    public final byte[] getBytes() throws SQLException
    {
        if(wasNull())
            return null;

        byte[] result;
        int type = getExternalDataType();
        switch(type)
        {
            case 15:
                 result = oraGetRawbytes();
                 break;
            default:
                 OraTypeMgr.throwNotSupported();
                 result = null;
                 break;
        }

        return result;
    }

    /**
     * Obtain the bytes of an Oracle RAW type.
     *
     * @return the bytes of the Oracle RAW.
     */
    private synchronized native byte[] oraGetRawbytes();

    /**
     * Get the buffered value as an Object.
     *
     * @return the buffered value
     */
    public final Object getObject() throws SQLException
    {
        Object result = null;
        if(wasNull())
            return result;

        // This method dispatches on the JDBC hint, not on the stored external type. Until
        // setJdbcTypeHint is called the hint is 0, which matches no case.
        int type = m_jdbcTypeHint;
        switch(type)
        {
            default:
                 OraTypeMgr.throwNotSupported();
                 result = null;
                 break;
            case java.sql.Types.BIT:
                 result = new Boolean(getBoolean());
                 break;
            case java.sql.Types.INTEGER:
            case java.sql.Types.TINYINT:
            case java.sql.Types.SMALLINT:
                 result = new Integer(getInt());
                 break;
            case java.sql.Types.BIGINT:
                 result = new Long(getLong());
                 break;
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                 result = new Double(getDouble());
                 break;
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL:
                 // Numeric values are returned with a fixed scale of 38, so the scaling rule of
                 // getBigDecimal applies.
                 result = getBigDecimal(38);
                 break;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
                 result = getString();
                 break;
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
                 result = getTimestamp();
                 break;
            case java.sql.Types.BINARY:
            case java.sql.Types.VARBINARY:
            case java.sql.Types.LONGVARBINARY:
                 result = getBytes();
                 break;
        }

        return result;
    }

    /**
     * Mark the buffered value as a (null) Oracle null.
     */
    public final void markNull()
    {
        oraMarknull();
    }

    private synchronized native void oraMarknull();

    /**
     * Get the Oracle external data type of the buffered value.
     *
     * @return the Oracle data type code
     */
    public final int getExternalDataType()
    {
        return oraGetoratype();
    }

    /**
     * Set the jdbc hint for the buffer.
     *
     * @param type the hint
     */
    public final void setJdbcTypeHint(int type)
    {
        m_jdbcTypeHint = type;
    }

    /**
     * Allocate storage for the value based on its JDBC type.
     *
     * @param type the JDBC type
     * @return true if successful
     */
    public final boolean prepareStorage(int type)
    {
        // The JDBC type is mapped to a PL/SQL type and a length, and only then is native storage
        // sized from them.
        int bestmatch = OraTypeMgr.getBestPlSqlType(type);
        int len = OraTypeMgr.getPlSqlTypeLength(type);

        return oraPrepareBuffer(bestmatch, len);
    }

    private synchronized native boolean oraPrepareBuffer(int type, int len);

    /**
     * Copy the contents of another OraInput object to this one.
     *
     * @param source the source OraInput object
     */
    public final void copyContentsOf(OraInput source)
    {
        oraCopyContents(source);
    }

    private synchronized native void oraCopyContents(OraInput source);
}
