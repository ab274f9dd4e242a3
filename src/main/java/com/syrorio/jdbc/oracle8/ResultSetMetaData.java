package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;
import java.sql.Types;

/**
 * This class implements JDBC 2.0 ResultSetMetaData.
 */
public final class ResultSetMetaData implements java.sql.ResultSetMetaData, com.syrorio.jdbc.jutil.Jdbc4Wrapper
{
// PRIVATE STATIC VARIABLES ///////////////////////////////////////////////////
    private static final String STR_EMPTY_STR    = "";

// PRIVATE VARIABLES //////////////////////////////////////////////////////////
    private OraCursor                  m_cursor;
    /**
     * Lock shared with the connection. Every call that reads the cursor's column data synchronizes
     * on it, so metadata lookups never interleave with other work on the same connection.
     */
    private Object                     m_lockObject;

// PUBLIC METHODS /////////////////////////////////////////////////////////////
    /** 
     * Constructor.
     * @param cursor OraCursor to get metadata from
     */
    public ResultSetMetaData(OraCursor cursor)
    {
        m_cursor = cursor;
        // The lock is fetched once, here, so the cursor must be non-null and tied to its
        // connection before this object is built.
        m_lockObject = m_cursor.getConnectionLockObject();
    }

// PRIVATE METHODS ///////////////////////////////////////////////////////////
    /**
     * Returns the zero-based index corresponding to a column number. Does error
     * checking on the columnNumber and throws an appropriate exception if necessary.
     * @param columnNumber column number
     * @returns The zero-based index corresponding to columnNumber
     */ 
    private int mapColumnNumber(int columnNumber) throws SQLException
    {
        // Valid numbers run from 1 to m_outcnt. With 3 columns, 1..3 map to 0..2, while 0 and 4
        // throw.
        if (columnNumber <= m_cursor.m_outcnt && columnNumber > 0)
            return columnNumber - 1;
        else    
            throw new SQLException(Oracle8Rsrc.getString(20));
    }

    /** 
     * JDBC 1.0
     *
     * Returns the number of columns in a ResultSet.
     *
     * @return Number of columns in the ResultSet
     * @exception SQLException 
     */
    public final int getColumnCount() throws SQLException
    {
        return m_cursor.m_outcnt;
    }

    /**
     * JDBC 2.0
     *
     * Always returns false; no column is reported as auto-increment.
     *
     * @param column The column index to start from
     *
     * @return boolean false
     * @exception SQLException 
     */
    public final boolean isAutoIncrement(int column) throws SQLException
    {
        return false;
    }

    /**
     * JDBC 2.0
     *
     * Returns whether a column's case matters.
     * Only columns mapped to Strings return true.
     *
     * @param column The column index to start from
     *
     * @return boolean: true if the column is case sensitive... false o/w
     * @exception SQLException 
     */
    public final boolean isCaseSensitive(int column) throws SQLException
    {
        // The answer follows the class mapping in getColumnClassName. Only String-mapped types
        // count as case sensitive, so changing that mapping changes this result.
        String s = getColumnClassName(column);
        if(s.equals("java.lang.String"))
        return true;
  else
    return false;
    }

    /**
     * JDBC 2.0
     * Always return true, except returning false for the following types:
     *  LONGVARBINARY, LONGVARCHAR, BLOB and CLOB.
     *
     * @param column The column index to start from
     *
     * @return boolean: true if the column is searchable... false o/w
     * @exception SQLException 
     */
    public final boolean isSearchable(int column) throws SQLException
    {
        // LONG and LOB column types are reported as not searchable. Every other type code,
        // including unknown ones, is reported as searchable.
        int iColType = getColumnType(column);
        boolean bSearchable = true;
    if (iColType == Types.LONGVARBINARY || iColType == Types.LONGVARCHAR
      || iColType == Types.BLOB || iColType == Types.CLOB)
      bSearchable = false;
  return bSearchable;
    }

    /**
     * JDBC 2.0
     *
     * Returns true if the column is mapped to java.math.BigDecimal, false otherwise.
     *
     * @param column The column index to start from
     *
     * @return boolean: true if the column is a Currency... false o/w
     * @exception SQLException 
     */
    public final boolean isCurrency(int column) throws SQLException
    {
        // BigDecimal (DECIMAL and NUMERIC) is the only class treated as currency. This depends on
        // the mapping in getColumnClassName.
        String s = getColumnClassName(column);
        if(s.equals("java.math.BigDecimal"))
      return true;
  else
      return false;
    }

    /**
     * JDBC 2.0
     *
     * Returns the nullability of the column.
     *
     * @param column The column index to start from
     *
     * @return int: columnNoNulls if the column does not allow NULL values... 
     *          columnNullable if the column allows NULL values
     */
    public final int isNullable(int column) throws SQLException
    {
        return m_cursor.getNullable(column - 1);
    }
    /**
     * These instance fields reuse the names of the interface constants and hold the same values,
     * 0, 1 and 2. isNullable returns the cursor's own value and does not read them.
     */
    int columnNoNulls = 0;
    int columnNullable = 1;
    int columnNullableUnknown = 2;

    /**
     * JDBC 2.0
     *
     * Returns true for the types BIT, TINYINT, BIGINT, NUMERIC, DECIMAL, INTEGER,
     * SMALLINT, FLOAT, REAL and DOUBLE; false otherwise.
     *
     * @param column The column index to start from
     *
     * @return boolean: true if the column is signed... false o/w
     * @exception SQLException 
     */
    public final boolean isSigned(int column) throws SQLException
    {
        int iColType = getColumnType(column);
        boolean bSigned = false;
  // Only numeric type codes are signed, and BIT counts among them. Character, binary, date and LOB
  // types fall to false.
  switch(iColType)
  {
     case Types.BIT:
     case Types.DECIMAL:
     case Types.NUMERIC:
     case Types.REAL:
     case Types.DOUBLE:
     case Types.FLOAT:
     case Types.BIGINT:
     case Types.INTEGER:
     case Types.SMALLINT:
     case Types.TINYINT:
       bSigned = true;
           break;
     default:
        bSigned = false;
        break;
  }

  return bSigned;
    }

    /**
     * JDBC 2.0
     *
     * Returns the column's normal width.
     *
     * @param column The column index to start from
     *
     * @return int The column's max display length
     * @exception SQLException 
     */
    public final int getColumnDisplaySize(int column) throws SQLException
    {
        int iSize;
        // The cursor is read under the connection lock, like the other cursor-backed lookups in
        // this class.
        synchronized (m_lockObject) {
            iSize = m_cursor.getSize(column); 
        }
        return iSize;
    }

    /** 
     * JDBC 2.0
     *
     * Returns the label for a column, which is the column name.
     *
     * @param column The column index to start from
     *
     * @return String The column's label
     */
    public final String getColumnLabel(int column) throws SQLException
    {
        String colNameStr;
        synchronized (m_lockObject) {
            // Label and name are the same value, because no separate alias is kept.
            colNameStr = m_cursor.getName(mapColumnNumber(column)); 
        }
        return colNameStr;
    }

    /** 
     * JDBC 1.0.
     *
     * Returns the name of a column in the result set.
     * 
     * @return String column name
     */
    public final String getColumnName(int column) throws SQLException
    {
        String colNameStr;
        synchronized (m_lockObject) {
            colNameStr = m_cursor.getName(mapColumnNumber(column));
        }    
        return colNameStr;
    }

    /**
     * JDBC 2.0
     *
     * Always returns empty String.
     *
     * @param column The column index to start from
     *
     * @return String empty space
     */
    public final String getSchemaName(int column) throws SQLException
    {
        return STR_EMPTY_STR;
    }
    
    /**
     * JDBC 2.0
     *
     * Returns the decimal precision of this column as reported by the cursor.
     *
     * @param column The column index to start from
     *
     * @return int the column's precision
     * @exception SQLException 
     */
    public final int getPrecision(int column) throws SQLException
    {
        int iPrecision;
        synchronized (m_lockObject) {
            iPrecision = m_cursor.getPrecision(column - 1); 
        }
        return iPrecision;
    }

    /**
     * JDBC 2.0
     *
     * Returns the number of digits after the decimal point as reported by the cursor.
     *
     * @param column The column index to start from
     *
     * @return int the column's scale
     * @exception SQLException 
     */
    public final int getScale(int column) throws SQLException
    {
        int iScale;
        synchronized (m_lockObject) {
            iScale = m_cursor.getScale(column);
        }
        return iScale;
    }

    /**
     * JDBC 2.0
     *
     * Always returns empty String.
     *
     * @param column The column index to start from
     *
     * @return String empty space
     */
    public final String getTableName(int column) throws SQLException
    {
        return STR_EMPTY_STR;
    }

    /**
     * JDBC 2.0
     *
     * Always returns empty String.
     *
     * @param column The column index to start from
     *
     * @return String empty space
     */
    public final String getCatalogName(int column) throws SQLException
    {
        return STR_EMPTY_STR;
    }

    /**
     * JDBC 1.0
     *
     * Returns the SQL typ of a column.
     *
     * @param column The column index to start from
     *
     * @return int The JDBC type
     * @exception SQLException 
     */
    public final int getColumnType(int column) throws SQLException
    {
        int iColType;
        synchronized (m_lockObject) {
            iColType = m_cursor.getColumnType(column);
        }
        return iColType;
    }

    /**
     * JDBC 1.0
     *
     * Returns the SQL type name of a column parameter.
     *
     * @param column The column index to start from
     *
     * @return String The column's type name
     * @exception SQLException 
     */
    public final String getColumnTypeName(int column) throws SQLException
    {
        int iColType = getColumnType(column);
        // The name comes from the JDBC type code, not from the database's own type name.
        return OraTypeMgr.getJDBCTypeName(iColType);
    }

    /**
     * JDBC 2.0
     *
     * Always returns false.
     *
     * @param column The column index to start from
     *
     * @return boolean false
     * @exception SQLException 
     */
    public final boolean isReadOnly(int column) throws SQLException
    {
        return false;
    }

    /**
     * JDBC 2.0
     *
     * This function is self explanatory.  It returns true if a column is writable, false otherwise.
     * All columns will be writable (TRUE).
     *
     * @param column The column index to start from
     *
     * @return boolean true
     * @exception SQLException 
     */
    public final boolean isWritable(int column) throws SQLException
    {
        return true;
    }

    /**
     * JDBC 2.0
     *
     * Always returns false; no column is reported as definitely writable.
     *
     * @param column The column index to start from
     *
     * @return boolean false
     * @exception SQLException 
     */
    public final boolean isDefinitelyWritable(int column) throws SQLException
    {
        return false;
    }

    /**
     * JDBC 2.0
     *
     * Returns fully-qualified name of Java class the column type is mapped to.
     *
     * TYPE                          Java Type
     *
     * Types.BIGINT              java.lang.Integer
     * Types.BINARY              byte[]
     * Types.BIT                 java.lang.Integer
     * Types.CHAR                java.lang.String
     * Types.DATE                java.sql.Timestamp
     * Types.DECIMAL             java.math.BigDecimal
     * Types.DOUBLE              java.lang.Float
     * Types.FLOAT               java.lang.Float
     * Types.INTEGER             java.lang.Integer
     * Types.LONGVARBINARY       byte[]
     * Types.LONGVARCHAR         java.lang.String
     * Types.NUMERIC             java.math.BigDecimal
     * Types.REAL                java.lang.Float
     * Types.SMALLINT            java.lang.Integer
     * Types.TIME                java.sql.Time
     * Types.TIMESTAMP           java.sql.Timestamp
     * Types.TINYINT             java.lang.Integer
     * Types.VARBINARY           byte[]
     * Types.VARCHAR             java.lang.String
     *
     * @param column The column index to start from
     *
     * @return String the class name, or null for unmapped types
     * @exception SQLException 
     */
    public String getColumnClassName(int column) throws SQLException
    {
        int iColType = getColumnType(column);
        String strClassName = null;
  // Type codes with no case here leave the result null. Callers that compare the result, such as
  // isCaseSensitive and isCurrency, rely on it being set.
  switch(iColType)
  {
     case Types.BIGINT:
        strClassName = "java.lang.Integer";
        break;
     case Types.BINARY:
        strClassName = "byte[]";
        break;
     case Types.BIT:
        strClassName = "java.lang.Integer";
        break;
     case Types.CHAR:
        strClassName = "java.lang.String";
        break;
     case Types.DATE:
        strClassName = "java.sql.Timestamp";
        break;
     case Types.DECIMAL:
        strClassName = "java.math.BigDecimal";
        break;
     case Types.DOUBLE:
        strClassName = "java.lang.Float";
        break;
     case Types.FLOAT:
        strClassName = "java.lang.Float";
        break;
     case Types.INTEGER:
        strClassName = "java.lang.Integer";
        break;
     case Types.LONGVARBINARY:
        strClassName = "byte[]";
        break;
     case Types.LONGVARCHAR:
        strClassName = "java.lang.String";
        break;
     case Types.NUMERIC:
        strClassName = "java.math.BigDecimal";
        break;
     case Types.REAL:
        strClassName = "java.lang.Float";
        break;
     case Types.SMALLINT:
        strClassName = "java.lang.Integer";
        break;
     case Types.TIME:
        strClassName = "java.sql.Time";
        break;
     case Types.TIMESTAMP:
        strClassName = "java.sql.Timestamp";
        break;
     case Types.TINYINT:
        strClassName = "java.lang.Integer";
        break;
     case Types.VARBINARY:
        strClassName = "byte[]";
        break;
     case Types.VARCHAR:
        strClassName = "java.lang.String";
        break;
     // Object and LOB types are missing from the table above. They map to the matching java.sql
     // interface, or to java.lang.Object for DISTINCT, JAVA_OBJECT and OTHER.
     case Types.ARRAY:
        strClassName = "java.sql.Array";
        break;
     case Types.BLOB:
        strClassName = "java.sql.Blob";
        break;
     case Types.CLOB:
        strClassName = "java.sql.Clob";
        break;
     case Types.DISTINCT:
        strClassName = "java.lang.Object";
        break;
     case Types.REF:
        strClassName = "java.sql.Ref";
        break;
     case Types.STRUCT:
        strClassName = "java.sql.Struct";
        break;
     case Types.JAVA_OBJECT:
       strClassName = "java.lang.Object";
       break;
     case Types.OTHER:
        strClassName = "java.lang.Object";
        break;
  }

  return strClassName;
    }
}
