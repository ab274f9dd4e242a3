package com.syrorio.rt.util;

/**
 * A position in a DataStore. It starts before the first row; a move that finds no row leaves the
 * position where it was.
 */
public class DataCursor
{
    private final DataStore m_store;
    private int m_index = -1;

    DataCursor(DataStore store)
    {
        m_store = store;
    }

    public DataStore getStore()
    {
        return m_store;
    }

    /** The index of the current row, -1 before the first. */
    public int getIndex()
    {
        return m_index;
    }

    /** The store's object of the current row, null before the first row. */
    public Object getObject()
    {
        return m_index < 0 ? null : m_store.getRow(m_index);
    }

    public int getChildEntryCount()
    {
        return m_store.getChildEntryCount(this);
    }

    public boolean gotoFirst()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return moveTo(0);
    }

    public boolean gotoNext()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return moveTo(m_index + 1);
    }

    public boolean gotoPrevious()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return m_index > 0 && moveTo(m_index - 1);
    }

    public boolean gotoLast()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return moveTo(m_store.getRowCount() - 1);
    }

    public Object getProperty(String name)
    {
        return m_store.getProperty(this, name);
    }

    /** Sets a value of the current row; a value the store takes makes it dirty. */
    public boolean setProperty(String name, Object value)
    {
        boolean set = m_store.setProperty(this, name, value);
        if (set)
            m_store.setDataStoreDirty(true);
        return set;
    }

    /** Puts a new row after the current one (first, before the first row) and moves onto it. */
    public boolean insertAfter()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        if (!m_store.insertRow(m_index + 1))
            return false;
        m_index++;
        m_store.setDataStoreDirty(true);
        return true;
    }

    /**
     * Deletes the current row; the cursor moves onto the row that followed it, else the one
     * before it.
     */
    public boolean delete()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        if (m_index < 0 || !m_store.deleteRow(m_index))
            return false;
        m_store.setDataStoreDirty(true);
        if (!m_store.hasRow(m_index))
            m_index--;
        return true;
    }

    private boolean moveTo(int index)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        if (index < 0 || !m_store.hasRow(index))
            return false;
        m_index = index;
        return true;
    }
}
