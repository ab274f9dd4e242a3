/*
 * Row-level event for a deletion, keeping one row's data with the originating table event.
 */
package com.syrorio.srv.busobj;

public class AgoRowDeleteEvent extends AgoTableRowEvent
{
    private AgaRowData m_data;

    public AgoRowDeleteEvent (AgoTableEvent e, AgaRowData d)
    {
	super(e);
	m_data = d;
    }

    public AgaRowData getRowData()
    {
	return m_data;
    }
}
