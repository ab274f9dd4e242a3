/*
 * Column labels are read once, when the source is made, and serve as the band descriptor, which is
 * this same object. Each fetchRow advances the cursor and copies every column into a fresh array,
 * so a row handed out stays readable after later fetches. close is the only step that releases
 * anything. Once it has run, fetchRow returns null.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequestFactory;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.srv.api.AgiDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A data source over a JDBC result set: its columns are the result set's, its rows are read one at
 * a time. When made with the database, connection and statement, it owns them: close closes the
 * result set and the statement and gives the connection back to its database.
 */
public class AgSQLResultSetDataSource implements AgiDataSource, AgiBandDescriptor
{
    /**
     * Null for a source made from a result set alone, so close then hands no connection back.
     */
    private final AgiDatabase m_db;
    private final Connection m_conn;
    /**
     * May be null; close then closes only the result set.
     */
    private final Statement m_statement;
    private final ResultSet m_resultSet;
    /**
     * Indexed from 0 while JDBC columns count from 1, so name 0 is label 1; getColumnLabel gives
     * the AS alias when the query names one.
     */
    private final String[] m_columnNames;
    private AgiDataUpdateRequestFactory m_dataUpdateRequestFactory;
    /**
     * Set by close; from then on fetchRow returns null without touching the result set.
     */
    private boolean m_closed = false;

    public AgSQLResultSetDataSource(ResultSet rs)
        throws AgoSystemDatabaseException
    {
        this(null, null, null, rs);
    }

    public AgSQLResultSetDataSource(AgiDatabase db, Connection conn, Statement statement, ResultSet rs)
        throws AgoSystemDatabaseException
    {
        m_db = db;
        m_conn = conn;
        m_statement = statement;
        m_resultSet = rs;
        try
        {
            ResultSetMetaData md = rs.getMetaData();
            m_columnNames = new String[md.getColumnCount()];
            for (int i = 0; i < m_columnNames.length; i++)
                m_columnNames[i] = md.getColumnLabel(i + 1);
        }
        catch (SQLException e)
        {
            // Any metadata failure aborts construction; no fields are left half set for callers.
            throw new AgoSystemDatabaseException(e, null);
        }
    }

    public void setDataUpdateRequestFactory(AgiDataUpdateRequestFactory f)
    {
        m_dataUpdateRequestFactory = f;
    }

    public AgiDataUpdateRequestFactory getDataUpdateRequestFactory()
    {
        return m_dataUpdateRequestFactory;
    }

    public AgiBandDescriptor getBandDescriptor()
    {
        // The band is this object, so its columns are exactly the result set's labels.
        return this;
    }

    public int getColumnCount()
    {
        return m_columnNames.length;
    }

    public String getColumnName(int col)
    {
        // An index outside 0 to getColumnCount() - 1 throws ArrayIndexOutOfBoundsException.
        return m_columnNames[col];
    }

    public AgiDataRow fetchRow()
        throws AgoUnrecoverableSystemException
    {
        if (m_closed)
            return null;
        try
        {
            if (!m_resultSet.next())
                return null;
            // Values are copied now because the result set's cursor moves on the next call; for
            // three columns, values[0..2] come from getObject(1..3).
            final Object[] values = new Object[m_columnNames.length];
            for (int i = 0; i < values.length; i++)
                values[i] = m_resultSet.getObject(i + 1);
            return new AgiDataRow()
            {
                public AgiBandDescriptor getBandDescriptor()
                {
                    // Every row refers back to this source for its column names.
                    return AgSQLResultSetDataSource.this;
                }

                public Object getData(int col)
                {
                    return values[col];
                }
            };
        }
        catch (SQLException e)
        {
            throw new AgoUnrecoverableSystemException(e, null);
        }
    }

    /** Closes the result set and the statement, and gives the connection back; a second call does nothing. */
    public void close()
        throws AgoSystemDatabaseException
    {
        if (m_closed)
            return;
        // Set before closing, so a close that throws is not retried and later fetches stop.
        m_closed = true;
        try
        {
            m_resultSet.close();
            if (m_statement != null)
                m_statement.close();
        }
        catch (SQLException e)
        {
            throw new AgoSystemDatabaseException(e, null);
        }
        finally
        {
            // Runs even when closing the result set or statement throws, but only when both a
            // database and a connection were given.
            if (m_conn != null && m_db != null)
                m_db.releaseConnection(m_conn);
        }
    }
}
