/*
 * Row-level event for an insertion, keeping one row's data with the originating table event.
 */
package com.syrorio.srv.busobj;

public class AgoRowInsertEvent extends AgoTableRowEvent
{
    private AgaRowData m_data;

    public AgoRowInsertEvent (AgoTableEvent e, AgaRowData d)
    {
	super(e);
	m_data = d;
    }

    public AgaRowData getRowData()
    {
	return m_data;
    }
}
