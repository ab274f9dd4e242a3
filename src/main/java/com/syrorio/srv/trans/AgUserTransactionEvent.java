package com.syrorio.srv.trans;

import java.util.EventObject;
import javax.transaction.Transaction;

/**
 * Tells the user transaction listeners of the active invocation context that a
 * user transaction was started; the source is the new transaction.
 */
public class AgUserTransactionEvent extends EventObject {

	public AgUserTransactionEvent(Transaction tx) {
		super(tx);
	}
}
