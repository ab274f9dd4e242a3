package com.syrorio.rt.util;

import java.util.Vector;

/**
 * A DataStore over the rows of an AgiDataSource. The rows are fetched as the cursor reaches them
 * and are kept, so a cursor may go back. Values set, rows inserted and rows deleted stay in the
 * store until updateTransactionally writes them through the source's AgiDataUpdateRequestFactory.
 */
public class TableDataStore extends DataStore
{
    private AgiDataSource m_dataSource;
    private AgiBandDescriptor m_band;
    private Vector m_rows = new Vector();
    private Vector m_deleted = new Vector();
    private boolean m_allFetched;

    /** A row of the store: the row as read (null for one inserted here) and its values now. */
    private static final class Row implements AgiDataRow
    {
        final AgiBandDescriptor m_band;
        AgiDataRow m_read;
        Object[] m_values;

        Row(AgiBandDescriptor band, AgiDataRow read)
        {
            m_band = band;
            m_read = read;
            m_values = new Object[band.getColumnCount()];
            for (int i = 0; read != null && i < m_values.length; i++)
                m_values[i] = read.getData(i);
        }

        public AgiBandDescriptor getBandDescriptor()
        {
            return m_band;
        }

        public Object getData(int col)
        {
            return m_values[col];
        }

        public void setData(int col, Object value)
        {
            m_values[col] = value;
        }

        boolean isChanged()
        {
            for (int i = 0; m_read != null && i < m_values.length; i++)
            {
                Object was = m_read.getData(i);
                if (was == null ? m_values[i] != null : !was.equals(m_values[i]))
                    return true;
            }
            return m_read == null;
        }
    }

    /**
     * The store of user over dataSource. The row key prefix and the parent store name the rows for
     * writing them back, which a store over a data source doesn't do.
     */
    public TableDataStore(TableDataStoreUser user, AgiDataSource dataSource, String rowKeyPrefix,
                          TableDataStore parent)
    {
        setDataSource(dataSource);
    }

    private void setDataSource(AgiDataSource dataSource)
    {
        m_dataSource = dataSource;
        m_band = null;
        m_rows = new Vector();
        m_deleted = new Vector();
        m_allFetched = dataSource == null;
        setDataStoreDirty(false);
    }

    /** The columns of the source, asked for when first needed (a source opens on that). */
    private AgiBandDescriptor getBand()
    {
        if (m_band == null && m_dataSource != null)
            m_band = m_dataSource.getBandDescriptor();
        return m_band;
    }

    /**
     * Hands the data sources of meta to top and the users below it: top gets meta's own
     * "DataSource", and each user below gets that of the child node whose "Name" is its
     * getTableDataStoreName, and so on down. A null meta hands out nothing.
     */
    public static void initHierarchy(TableDataStoreUser top, AgMetaData meta)
        throws AgoException
    {
        if (meta == null)
            return;
        Object ds = meta.getObjectValue("DataSource");
        if (ds instanceof AgiDataSource)
            top.initTableDataStore(top, (AgiDataSource) ds, "");
        initChildren(top, top, meta);
    }

    /**
     * Hands user the "DataSource" of dataSource (its node, named name), and the users below it
     * theirs from the node's children.
     */
    public static void initChildHierarchy(TableDataStoreUser top, TableDataStoreUser user, String name,
                                          AgMetaData dataSource)
        throws AgoException
    {
        user.initTableDataStore(top, (AgiDataSource) dataSource.getObjectValue("DataSource"), name);
        initChildren(top, user, dataSource);
    }

    private static void initChildren(TableDataStoreUser top, TableDataStoreUser user, AgMetaData meta)
        throws AgoException
    {
        Vector children = user.getTableDataStoreChildren();
        if (children == null)
            return;
        for (int i = 0; i < children.size(); i++)
        {
            TableDataStoreUser child = (TableDataStoreUser) children.elementAt(i);
            String name = child.getTableDataStoreName();
            for (AgMetaData ch = meta.getFirstChild(); ch != null; ch = ch.getNextMetaData())
            {
                if (name != null && name.equals(ch.getStringValue("Name", null))
                    && ch.getObjectValue("DataSource") instanceof AgiDataSource)
                {
                    initChildHierarchy(top, child, name, ch);
                    break;
                }
            }
        }
    }

    /** Reads the rows of the "DataSource" of dataSource from now on; the old source is closed. */
    public void reInit(AgMetaData dataSource)
        throws AgoException
    {
        AgiDataSource old = m_dataSource;
        setDataSource((AgiDataSource) dataSource.getObjectValue("DataSource"));
        if (old != null && old != m_dataSource)
            old.close();
    }

    /**
     * Writes the changes of the given data objects, all or none: each changed store's request is
     * written in turn, then all are committed; when one fails, all are rolled back and the stores
     * keep their changes. A store whose source takes no updates is refused before any write.
     */
    public static void updateTransactionally(AgoData[] dataObjects)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException,
               AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException
    {
        Vector stores = new Vector();
        for (int i = 0; i < dataObjects.length; i++)
        {
            TableDataStore tds = dataObjects[i].getTableDataStore();
            if (tds == null || !tds.isDataStoreDirty())
                continue;
            if (tds.m_dataSource == null || tds.m_dataSource.getDataUpdateRequestFactory() == null)
                throw new AgoUnsupportedOperationException("The data source of " + dataObjects[i].getTableDataStoreName() + " takes no updates");
            stores.addElement(tds);
        }
        Vector requests = new Vector();
        boolean done = false;
        try
        {
            for (int i = 0; i < stores.size(); i++)
            {
                AgiDataUpdateRequest r = ((TableDataStore) stores.elementAt(i)).createUpdateRequest();
                requests.addElement(r);
                r.write();
            }
            for (int i = 0; i < requests.size(); i++)
                ((AgiDataUpdateRequest) requests.elementAt(i)).commit();
            done = true;
        }
        finally
        {
            for (int i = 0; !done && i < requests.size(); i++)
                ((AgiDataUpdateRequest) requests.elementAt(i)).rollback();
        }
        for (int i = 0; i < stores.size(); i++)
            ((TableDataStore) stores.elementAt(i)).changesWritten();
    }

    /** The request for the rows changed, inserted and deleted since the last write. */
    private AgiDataUpdateRequest createUpdateRequest()
        throws AgoUnrecoverableSystemException
    {
        Vector olds = new Vector();
        Vector news = new Vector();
        for (int i = 0; i < m_deleted.size(); i++)
        {
            olds.addElement(((Row) m_deleted.elementAt(i)).m_read);
            news.addElement(null);
        }
        for (int i = 0; i < m_rows.size(); i++)
        {
            Row row = (Row) m_rows.elementAt(i);
            if (row.isChanged())
            {
                olds.addElement(row.m_read);
                news.addElement(row);
            }
        }
        AgiDataRow[] oldRows = new AgiDataRow[olds.size()];
        AgiDataRow[] newRows = new AgiDataRow[news.size()];
        olds.copyInto(oldRows);
        news.copyInto(newRows);
        return m_dataSource.getDataUpdateRequestFactory().createUpdateRequest(getBand(), oldRows, newRows);
    }

    /** The rows as they now are count as read. */
    private void changesWritten()
    {
        for (int i = 0; i < m_rows.size(); i++)
        {
            Row row = (Row) m_rows.elementAt(i);
            if (row.isChanged())
                row.m_read = new Row(row.m_band, row);
        }
        m_deleted.removeAllElements();
        setDataStoreDirty(false);
    }

    /** The data source, which the store no longer closes. */
    public AgiDataSource detachDataSource()
    {
        AgiDataSource ds = m_dataSource;
        m_dataSource = null;
        m_allFetched = true;
        return ds;
    }

    public void close()
        throws AgoException
    {
        AgiDataSource ds = detachDataSource();
        if (ds != null)
            ds.close();
    }

    protected boolean hasRow(int index)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        while (index >= m_rows.size() && !m_allFetched)
        {
            AgiDataRow row = m_dataSource.fetchRow();
            if (row == null)
                m_allFetched = true;
            else
                m_rows.addElement(new Row(getBand(), row));
        }
        return index >= 0 && index < m_rows.size();
    }

    protected int getRowCount()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        hasRow(Integer.MAX_VALUE);
        return m_rows.size();
    }

    protected Object getRow(int index)
    {
        return index < m_rows.size() ? m_rows.elementAt(index) : null;
    }

    protected boolean insertRow(int index)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        if (getBand() == null)
            return false;
        hasRow(index);
        m_rows.insertElementAt(new Row(getBand(), null), Math.min(index, m_rows.size()));
        return true;
    }

    protected boolean deleteRow(int index)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        if (!hasRow(index))
            return false;
        Row row = (Row) m_rows.elementAt(index);
        m_rows.removeElementAt(index);
        if (row.m_read != null)
            m_deleted.addElement(row);
        return true;
    }

    /** The column's ordinal, -1 when the band has no column of that name. */
    public int getOrdinalFromName(String name)
    {
        AgiBandDescriptor band = getBand();
        if (band != null && name != null)
        {
            for (int i = 0; i < band.getColumnCount(); i++)
            {
                if (name.equals(band.getColumnName(i)))
                    return i;
            }
        }
        return -1;
    }

    public Object getProperty(DataCursor cursor, String name)
    {
        AgiDataRow row = (AgiDataRow) cursor.getObject();
        int col = getOrdinalFromName(name);
        return row == null || col < 0 ? null : row.getData(col);
    }

    public boolean setProperty(DataCursor cursor, String name, Object value)
    {
        Row row = (Row) cursor.getObject();
        int col = getOrdinalFromName(name);
        if (row == null || col < 0)
            return false;
        row.m_values[col] = value;
        return true;
    }
}
