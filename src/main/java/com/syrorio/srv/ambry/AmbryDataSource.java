/*
 * Rows are read lazily and at most once: the first getBandDescriptor or fetchRow calls open, which
 * builds the query, takes a data connection from the webbase and wraps the result in an
 * AgSQLResultSetDataSource that owns only the statement. The connection stays in m_conn and goes
 * back through release, either when opening fails or on close. After close, open yields null, so
 * fetchRow ends the rows and getBandDescriptor returns null.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequest;
import com.syrorio.rt.util.AgiDataUpdateRequestFactory;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * The rows of a data set for one session: its table, restricted by the query terms and sorted by
 * the order-by terms the client sent, read on a connection of the webbase from the first request
 * on, fetchAhead rows at a time. A source without a data set (a presentation that only holds
 * others) has no rows. Changed rows are written back to the table (AmbryUpdateRequest).
 */
public class AmbryDataSource implements AgiDataSource, AgiDataUpdateRequestFactory
{
    private final AmbryDataSet m_dataSet;
    private final AgiSession m_session;
    private final String m_queryTerms;
    private final String m_orderByTerms;
    private final int m_fetchAhead;
    /**
     * Taken in open and returned by release; the wrapped rows never give it back themselves.
     */
    private AgConnection m_conn;
    private AgSQLResultSetDataSource m_rows;
    private boolean m_closed = false;

    public AmbryDataSource(AmbryDataSet dataSet, AgiSession session, String queryTerms, String orderByTerms, int fetchAhead)
    {
        m_dataSet = dataSet;
        m_session = session;
        m_queryTerms = queryTerms;
        m_orderByTerms = orderByTerms;
        m_fetchAhead = fetchAhead;
    }

    AmbryDataSet getDataSet()
    {
        return m_dataSet;
    }

    AgiSession getSession()
    {
        return m_session;
    }

    private synchronized AgSQLResultSetDataSource open() throws AgoUnrecoverableSystemException
    {
        // Returns the open rows, or null without a data set or after close, so the query runs at
        // most once per successful open.
        if (null != m_rows || null == m_dataSet || m_closed)
            return m_rows;
        // For table Orders, query terms qty > 5 and order terms id, this builds SELECT * FROM
        // Orders WHERE qty > 5 ORDER BY id; blank terms add no clause.
        StringBuffer sql = new StringBuffer("SELECT * FROM ").append(m_dataSet.getTable());
        if (null != m_queryTerms && m_queryTerms.trim().length() > 0)
            sql.append(" WHERE ").append(m_queryTerms);
        if (null != m_orderByTerms && m_orderByTerms.trim().length() > 0)
            sql.append(" ORDER BY ").append(m_orderByTerms);
        Statement statement = null;
        try {
            m_conn = m_dataSet.getWebbase().getDataConn();
            statement = m_conn.getConnection().createStatement();
            // Zero or a negative value leaves the driver's own fetch size.
            if (m_fetchAhead > 0)
                statement.setFetchSize(m_fetchAhead);
            // No database or connection is passed, so closing the rows closes the statement but
            // leaves returning the connection to release.
            m_rows = new AgSQLResultSetDataSource(null, null, statement, statement.executeQuery(sql.toString()));
        } catch (SQLException | AgoException x) {
            // On failure m_rows stays null and the connection is returned, so a later call tries
            // the query again.
            if (null != statement)
                try { statement.close(); } catch (SQLException ignored) { }
            release();
            throw new AgoUnrecoverableSystemException(x, "Data set " + m_dataSet.getName() + ": " + x.getMessage());
        }
        return m_rows;
    }

    public AgiBandDescriptor getBandDescriptor()
    {
        try {
            AgSQLResultSetDataSource rows = open();
            return (null == rows) ? null : rows.getBandDescriptor();
        } catch (AgoUnrecoverableSystemException x) {
            return null;
        }
    }

    public AgiDataRow fetchRow() throws AgoUnrecoverableSystemException
    {
        AgSQLResultSetDataSource rows = open();
        return (null == rows) ? null : rows.fetchRow();
    }

    public AgiDataUpdateRequestFactory getDataUpdateRequestFactory()
    {
        // Without a data set there is no table to write to, so no updates are offered.
        return (null == m_dataSet) ? null : this;
    }

    public AgiDataUpdateRequest createUpdateRequest(AgiBandDescriptor band, AgiDataRow[] oldRows, AgiDataRow[] newRows)
    {
        // Needs a data set; getDataUpdateRequestFactory offers this factory only when there is
        // one.
        return new AmbryUpdateRequest(m_dataSet.getWebbase(), m_dataSet.getTable(), m_session, band, oldRows, newRows);
    }

    public synchronized void close() throws AgoException
    {
        // Set first so that, even if closing the rows throws, later calls never reopen.
        m_closed = true;
        try {
            if (null != m_rows)
                m_rows.close();
        } finally {
            // Cleared and released in finally, so the connection goes back even when closing the
            // rows fails.
            m_rows = null;
            release();
        }
    }

    private void release()
    {
        if (null != m_conn)
            m_dataSet.getWebbase().releaseDataConn(m_conn);
        // Cleared so a second release, from close after a failed open, returns nothing twice.
        m_conn = null;
    }
}
