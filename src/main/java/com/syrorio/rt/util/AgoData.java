package com.syrorio.rt.util;

import java.util.Vector;

/**
 * A named data set of a database, read through its TableDataStore: a row cursor that moves over
 * the store's rows. Data sets made with a parent are the users below it in the store hierarchy.
 * Its rows may come from a data source object (setDataSource) instead of the database. Rows set,
 * inserted and deleted are written back by updateRows.
 */
public class AgoData extends AgoRowCursor implements TableDataStoreUser, AgiRowSetManager
{
    private String m_name;
    private String m_dbName;
    private String m_dataSource;
    private boolean m_useExpressions = true;
    private boolean m_invokedQuery = false;
    private TableDataStore m_tds;
    private Vector m_children;

    /** Names the data set and its database; with a parent, it becomes one of the parent's children. */
    public void init(String name, AgoData parent, String dbName)
    {
        m_name = name;
        m_dbName = dbName;
        if (parent != null)
        {
            if (parent.m_children == null)
                parent.m_children = new Vector();
            parent.m_children.addElement(this);
        }
    }

    /** Whether values are computed from expressions, rather than read as they are. */
    public void setUseExpressions(boolean value)
    {
        m_useExpressions = value;
    }

    /** The class of the data source object that the rows come from, null for the database. */
    public String getDataSource()
    {
        return m_dataSource;
    }

    public void setDataSource(String dsoSpec)
    {
        m_dataSource = dsoSpec;
    }

    /** Marks the rows as the result of an invoked query, which comes from no database. */
    public void setInvokedQuery()
    {
        m_invokedQuery = true;
    }

    public void initTableDataStore(TableDataStoreUser topLevel, AgiDataSource dataSource, String rowKeyPrefix)
        throws AgoException
    {
        if (m_tds != null)
            m_tds.close();
        m_tds = new TableDataStore(topLevel, dataSource, rowKeyPrefix, null);
        setCursor(m_tds.getCursor());
    }

    public TableDataStore getTableDataStore()
    {
        return m_tds;
    }

    public String getTableDataStoreName()
    {
        return m_name;
    }

    public String getTableDataStoreDatabase()
    {
        return m_invokedQuery ? null : m_dbName;
    }

    public Vector getTableDataStoreChildren()
    {
        return m_children;
    }

    /** Takes the data source from the store, so that closing this data set doesn't close it. */
    public AgiDataSource detachDataSource()
    {
        return m_tds == null ? null : m_tds.detachDataSource();
    }

    /** Closes the store and its data source; the data set has no rows afterwards. */
    public void close()
        throws AgoException
    {
        TableDataStore tds = m_tds;
        m_tds = null;
        setCursor(null);
        if (tds != null)
            tds.close();
    }

    public boolean gotoFirst()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return validateCursor() && moved(m_cursor.gotoFirst());
    }

    public boolean gotoNext()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return validateCursor() && moved(m_cursor.gotoNext());
    }

    public boolean gotoPrevious()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return validateCursor() && moved(m_cursor.gotoPrevious());
    }

    public boolean gotoLast()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return validateCursor() && moved(m_cursor.gotoLast());
    }

    /** Puts a new row after the current one and moves onto it. */
    public boolean insertAfter()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return validateCursor() && moved(m_cursor.insertAfter());
    }

    /** Deletes the current row. */
    public boolean delete()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return validateCursor() && moved(m_cursor.delete());
    }

    public boolean haveRowsChanged()
    {
        return m_tds != null && m_tds.isDataStoreDirty();
    }

    /** Writes the rows changed, inserted and deleted to the data source. */
    public void updateRows()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException,
               AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException
    {
        TableDataStore.updateTransactionally(new AgoData[] {this});
    }

    private boolean moved(boolean b)
    {
        if (b)
            cursorChanged();
        return b;
    }
}
