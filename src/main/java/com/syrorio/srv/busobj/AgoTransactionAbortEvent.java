/*
 * A row event built from the table event that caused the transaction abort.
 */
package com.syrorio.srv.busobj;

public class AgoTransactionAbortEvent extends AgoTableRowEvent {

	public AgoTransactionAbortEvent(AgoTableEvent transactionAbortingEvent) {
		super(transactionAbortingEvent);
	}

}
