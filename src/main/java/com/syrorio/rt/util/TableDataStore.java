package com.syrorio.rt.util;

import java.util.Vector;

/**
 * A DataStore over the rows of an AgiDataSource. The rows are fetched as the cursor reaches them
 * and are kept, so a cursor may go back. The store reads: it takes no values, so it never has
 * changes to write.
 */
public class TableDataStore extends DataStore
{
    private AgiDataSource m_dataSource;
    private AgiBandDescriptor m_band;
    private Vector m_rows = new Vector();
    private boolean m_allFetched;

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
        m_band = dataSource == null ? null : dataSource.getBandDescriptor();
        m_rows = new Vector();
        m_allFetched = dataSource == null;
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
     * Writes the changes of the given data objects, all or none. The stores take no values, so
     * there is nothing to write unless one of them is dirty, and that is refused before any write.
     */
    public static void updateTransactionally(AgoData[] dataObjects)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException,
               AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException
    {
        for (int i = 0; i < dataObjects.length; i++)
        {
            TableDataStore tds = dataObjects[i].getTableDataStore();
            if (tds != null && tds.isDataStoreDirty())
                throw new AgoUnsupportedOperationException("The data source of " + dataObjects[i].getTableDataStoreName() + " takes no updates");
        }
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
                m_rows.addElement(row);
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

    /** The column's ordinal, -1 when the band has no column of that name. */
    public int getOrdinalFromName(String name)
    {
        if (m_band != null && name != null)
        {
            for (int i = 0; i < m_band.getColumnCount(); i++)
            {
                if (name.equals(m_band.getColumnName(i)))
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
        return false;
    }
}
