package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import java.security.Principal;

/**
 * A row of a table update: the values of a row of a band, made by a user, under a row key. Where
 * present is given, only the columns it marks carry a value; without it, every column does.
 */
public class AmbryUpdateRow implements AgiDataRow
{
    private final AgiBandDescriptor m_band;
    private final boolean[] m_present;
    private final Object[] m_data;

    /** user and rowKey tell who updates which row; nothing reads them, so the row does not keep them. */
    public AmbryUpdateRow(Principal user, AgiBandDescriptor band, String rowKey, boolean[] present, Object[] data)
    {
        m_band = band;
        m_present = present;
        m_data = data;
    }

    public AgiBandDescriptor getBandDescriptor()
    {
        return m_band;
    }

    public boolean hasElementAt(int col)
    {
        return col >= 0 && col < m_data.length && (m_present == null || m_present[col]);
    }

    public Object getData(int col)
    {
        return m_data[col];
    }

    /** The values, shared with the row. */
    public Object[] getObjects()
    {
        return m_data;
    }

    /** Sets the value of col, which then counts as present. */
    public void setData(int col, Object value)
    {
        m_data[col] = value;
        if (m_present != null)
            m_present[col] = true;
    }
}
