/*
 * Row-level event for an update, holding two row-data values, returned as old and new, alongside
 * the originating table event.
 */
package com.syrorio.srv.busobj;

public class AgoRowModifyEvent extends AgoTableRowEvent
{
    private AgaRowData m_oldData;
    private AgaRowData m_newData;

    public AgoRowModifyEvent (AgoTableEvent e, AgaRowData od, AgaRowData nd)
    {
	super(e);
	m_oldData = od;
	m_newData = nd;
    }

    public AgaRowData getOldRowData()
    {
	return m_oldData;
    }

    public AgaRowData getNewRowData()
    {
	return m_newData;
    }
}
