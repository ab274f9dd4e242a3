package com.syrorio.rt.util;

/**
 * Base of the client row cursors: it keeps the DataCursor of the store it reads, and reads and
 * sets the values of the current row through it. Lookups without a cursor give null or false.
 */
public abstract class AgoRowCursor implements AgiRowCursor
{
    protected DataCursor m_cursor;

    protected void setCursor(DataCursor cursor)
    {
        m_cursor = cursor;
    }

    protected boolean validateCursor()
    {
        return m_cursor != null;
    }

    /** Called after a move to another row; a cursor that follows its row overrides it. */
    protected void cursorChanged()
    {
    }

    public Object getProperty(String name)
    {
        if (!validateCursor())
            return null;
        return m_cursor.getProperty(name);
    }

    public boolean setProperty(String name, Object value)
    {
        if (!validateCursor())
            return false;
        return m_cursor.setProperty(name, value);
    }
}
