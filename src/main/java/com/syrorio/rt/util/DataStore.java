package com.syrorio.rt.util;

/**
 * A store of rows that DataCursors move over. The values are read and written through a cursor
 * that tells which row is meant. This base holds a single row; a store of more rows overrides
 * hasRow, getRowCount and getRow, and one that takes new rows insertRow and deleteRow. A value or
 * row that the store takes makes it dirty.
 */
public abstract class DataStore
{
    private boolean m_dirty = false;

    /** A new cursor over this store, before its first row. */
    public DataCursor getCursor()
    {
        return new DataCursor(this);
    }

    public boolean isDataStoreDirty()
    {
        return m_dirty;
    }

    protected void setDataStoreDirty(boolean dirty)
    {
        m_dirty = dirty;
    }

    /** Whether a row stands at index (from 0). */
    protected boolean hasRow(int index)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return index >= 0 && index < getRowCount();
    }

    protected int getRowCount()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return 1;
    }

    /** The object of the row at index, which DataCursor.getObject hands out; null where none is kept. */
    protected Object getRow(int index)
    {
        return null;
    }

    /** Puts a new, empty row at index; false when the store takes none. */
    protected boolean insertRow(int index)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return false;
    }

    /** Takes the row at index out; false when the store doesn't. */
    protected boolean deleteRow(int index)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return false;
    }

    /** The number of rows nested under the cursor's row; the stores here are flat. */
    public int getChildEntryCount(DataCursor cursor)
    {
        return 0;
    }

    public abstract Object getProperty(DataCursor cursor, String name);

    /** Sets the value of the named column in the cursor's row; false when the store takes none. */
    public abstract boolean setProperty(DataCursor cursor, String name, Object value);
}
