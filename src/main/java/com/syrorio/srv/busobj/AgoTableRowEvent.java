/*
 * Carries a table event into row-level handling and lets a handler mark the enclosing transaction
 * as aborted, optionally with a message that later readers can fetch through getAbortMessage.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.sql.AgConnection;

public class AgoTableRowEvent extends AgoTableEvent {
	
	public AgoTableRowEvent(Object sourceProducer, String repName, AgiSession l, String tableName, int operation, AgConnection jdbcConn) {
		super(sourceProducer, repName, l, tableName, operation, jdbcConn);
	}

	public AgoTableRowEvent(AgoTableEvent e) {
		super(e);
	}
	
	/**
	 * Set only by the abort methods; nothing in this class clears it once it is true.
	 */
	private boolean m_abort = false;
	
	private String m_abortMessage = null;

	public void abortTransaction() {
		m_abort = true;
	}
	
	public void abortTransaction(String errmsg) {
		m_abort = true;
		m_abortMessage = errmsg;
	}
	
	public String getAbortMessage() {
		return m_abortMessage;
	}
	
	public boolean isAborted() {
		return m_abort;
	}

}
