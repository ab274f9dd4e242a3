/*
 * Answers JDBC result-set metadata questions for a result set reached through the ODBC layer. Most
 * column queries first remap the caller's column number through the result set. They then check
 * whether the result set holds meta results for that column. If so, the answer comes from those
 * results or a fixed default. Otherwise it comes from an ODBC column attribute fetched by numeric
 * code, using the connection and statement handles captured at construction. String attributes are
 * trimmed, and any warning raised while fetching one is stored on the result set.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class AgOdbcResultSetMetaData extends AgOdbcObject implements ResultSetMetaData, com.syrorio.jdbc.jutil.Jdbc4Wrapper
{
    protected AgOdbc   ODBC;
    protected AgOdbcResultSetInterface	m_resultSet;
    /**
     * Copied once from the result set in the constructor and never refreshed; every string
     * attribute lookup passes them to ODBC.
     */
    protected int	m_hDBC;
    protected int	m_hSTMT;

    public AgOdbcResultSetMetaData(AgOdbc odbc, AgOdbcResultSetInterface rs)
    {
	ODBC		= odbc;
	m_resultSet	= rs;
	m_hDBC		= rs.getHDBC();
	m_hSTMT		= rs.getHSTMT();
    }

    public String getCatalogName(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::getCatalogName ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);

	// For a column with meta results, the catalog attribute is read from column 1 instead of the
	// mapped column.
	if (m_resultSet.getMetaResults(colnum) != null)
		colnum = 1;

        return getColAttributeString(colnum, 17);
    }

    public boolean isDefinitelyWritable(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::isDefinitelyWritable ("+colnum+")");


	colnum = m_resultSet.mapColumn(colnum);

        // Columns with meta results are never definitely writable; for others, attribute 10 must
        // equal exactly 1.
        if (m_resultSet.getMetaResults(colnum) != null)
		return false;

        return (getColAttribute(colnum, 10)
                        == 1);
    }

    public String getSchemaName(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::getSchemaName ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);

	if (m_resultSet.getMetaResults(colnum) != null)
		colnum = 1;

        return getColAttributeString(colnum, 16);
    }

    public boolean isSigned(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::isSigned ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	if (m_resultSet.getMetaResults(colnum) != null)
		return false;

        // Signedness is the inverse of attribute 8 being 1, so 0 or any other value reports
        // signed.
        return(!getColAttributeBoolean(colnum, 8));
    }

    public int getColumnCount() throws SQLException
    {
        // The count comes straight from the result set, with no tracing or column mapping.
        return m_resultSet.getColumnCount();
    }

    public boolean isReadOnly(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::isReadOnly ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);

        if (m_resultSet.getMetaResults(colnum) != null)
		return true;

        // Attribute 10 is read three ways across this class: 0 gives read-only here, 1 gives
        // definitely writable and 2 gives writable; meta-result columns are always read-only.
        return(getColAttribute(colnum, 10)
                == 0);
    }

    /**
     * Integer attributes go through the result set, while string attributes go through the ODBC
     * object with the stored handles.
     */
    protected int getColAttribute(int colnum, int attr) throws SQLException
    {
        return m_resultSet.getColAttribute(colnum, attr);
    }

    public boolean isCaseSensitive(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::isCaseSensitive ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	if (m_resultSet.getMetaResults(colnum) != null)
		return false;

        return getColAttributeBoolean(colnum, 12);
    }

    public boolean isCurrency(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::isCurrency ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	if (m_resultSet.getMetaResults(colnum) != null)
		return false;

        return getColAttributeBoolean(colnum, 9);
    }

    public String getColumnName(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::getColumnName ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	AgOdbcMetaResults mr = m_resultSet.getMetaResults(colnum);

	if (mr != null)
		return mr.getColumnLabel();


	// Reused as a flag: it becomes 1 when the driver reports ODBC major version 3 or higher, and
	// stays 0 otherwise, including when the statement or its connection is null; for example,
	// major version 2 leaves 0.
	int ODBCMajorVer = 0;

	if (m_resultSet != null) {
		// The driver version is reached through the concrete result set class and its statement.
		AgOdbcResultSet rs = (AgOdbcResultSet)(m_resultSet);
		if (rs.m_ResultStmt != null) {
			AgOdbcStatement hSTMT = rs.m_ResultStmt;
			if (hSTMT.m_hDBC != null) {
				ODBCMajorVer =
					hSTMT.m_hDBC.getDriverODBCMajorVer();
				if (ODBCMajorVer >= 3)
					ODBCMajorVer = 1;
				else
					ODBCMajorVer = 0;
			}
		}
	}

	if (ODBCMajorVer == 0) {
		return getColAttributeString(colnum,
                    1);
	}

	/* ODBC 3.0 drivers and above: */

        String colName =
                getColAttributeString(colnum, 22);

        // Attribute 22 is tried first; a null or empty value falls back to attribute 1, the same
        // code used for older drivers.
        if (colName == null || colName.length() == 0)
		colName = getColAttributeString(colnum,
                    1);

	return colName;
    }

    public int getScale(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::getScale ("+colnum+")");

        // Scale is delegated with the column number as passed, without mapping or a meta-results
        // check.
        return(m_resultSet.getScale(colnum));
    }

    public String getTableName(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::getTableName ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	// Like the catalog and schema lookups, meta-result columns read the table name from column 1.
	if (m_resultSet.getMetaResults(colnum) != null)
		colnum = 1;

        return getColAttributeString(colnum, 15);
    }

    public int getColumnDisplaySize(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::getColumnDisplaySize ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	AgOdbcMetaResults mr = m_resultSet.getMetaResults(colnum);

	if (mr == null)
		return getColAttribute(colnum,
                    6);

	// Display size for meta-result columns comes from the meta results themselves.
	return mr.getColumnDisplaySize();
    }

    public int getColumnType(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::getColumnType ("+colnum+")");

	// Meta results are looked up with the unmapped column number here, and their type is reported
	// one lower: a value of 5 gives 4.
	AgOdbcMetaResults mr = m_resultSet.getMetaResults(colnum);

	if (mr == null)
		return(m_resultSet.getColumnType(colnum));

	return( mr.getColumnType() - 1);
    }

    public String getColumnTypeName(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::getColumnTypeName ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);

	if (m_resultSet.getMetaResults(colnum) == null)
            return(getColAttributeString(colnum, 14));

	// Meta-result columns report an empty type name, not null.
	return "";
    }

    public boolean isAutoIncrement(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::isAutoIncrement ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	if (m_resultSet.getMetaResults(colnum) == null)
            return(getColAttributeBoolean(colnum, 11));

	return false;
    }

    public String getColumnLabel(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::getColumnLabel ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	AgOdbcMetaResults mr = m_resultSet.getMetaResults(colnum);

	if (mr == null)
		return getColAttributeString(colnum,
                    18);

	return mr.getColumnLabel();
    }

    protected String getColAttributeString(int colnum, int attr)
                                        throws SQLException
    {
	// Warnings are cleared first, so the result set afterwards holds only a warning raised by this
	// lookup.
	m_resultSet.clearWarnings();

        String  attrstr;

	// When the ODBC call throws a warning, the attribute is taken from the warning's value field
	// and the warning is recorded on the result set instead of propagated.
	try {
	    attrstr = ODBC.SQLColAttributesString(m_hDBC, m_hSTMT, colnum, attr);
	} catch (AgOdbcSQLWarning sw) {
		attrstr = (String)sw.value;
		m_resultSet.setWarning(AgOdbc.convertWarning(sw));
	}
	// Surrounding whitespace is trimmed, so " dbo  " becomes "dbo"; null passes through unchanged.
	return attrstr != null? attrstr.trim() : null;
    }

    public boolean isSearchable(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::isSearchable ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	if (m_resultSet.getMetaResults(colnum) != null)
		return false;

        // Any nonzero value of attribute 13 counts as searchable.
        return(getColAttribute(colnum, 13)
            != 0);
    }

    public boolean isWritable(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::isWritable ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	if (m_resultSet.getMetaResults(colnum) != null)
		return false;

        return(getColAttribute(colnum, 10)
                == 2);
    }

    protected boolean getColAttributeBoolean(int colnum, int attr)
                                        throws SQLException
    {
        // Only exactly 1 is true; 0 and every other value read as false.
        return(getColAttribute(colnum, attr) == 1); //SQL_TRUE
    }

    public int isNullable(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::isNullable ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	if (m_resultSet.getMetaResults(colnum) == null)
            return getColAttribute(colnum, 7);
	// Meta-result columns report 0.
	return 0;
    }

    public int getPrecision(int colnum) throws SQLException
    {
	if (TracingOn())
		trace("ResultSetMetaData::getPrecision ("+colnum+")");

	colnum = m_resultSet.mapColumn(colnum);
	AgOdbcMetaResults mr = m_resultSet.getMetaResults(colnum);

	if (mr == null)
        	return getColAttribute(colnum, 4);

	// Precision for meta-result columns is the display size minus one, so a display size of 11
	// gives 10.
	return mr.getColumnDisplaySize() - 1;
    }

    public String getColumnClassName(int column) throws SQLException {
        // No class name is reported for any column.
        return null;
    }
}
