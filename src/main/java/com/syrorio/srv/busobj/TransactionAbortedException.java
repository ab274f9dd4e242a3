/*
 * Exception carrying a plain reason, a wrapped cause with a message, or a resource-manager message
 * id with an optional cause and up to two arguments, all passed to AmbryException.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srv.ambry.AmbryException;

public class TransactionAbortedException extends AmbryException {
    public TransactionAbortedException(String reason) {
        super(reason);
    }

    public TransactionAbortedException() {
        super();
    }

    public TransactionAbortedException(Throwable parent, String message) {
        super(parent, message);
    }

    /**
     * Uses the message id alone, with no cause and no arguments.
     */
    public TransactionAbortedException(AgoRsrcMgr rsrcMgr, int msgid) {
        this(null, rsrcMgr, msgid, null, null);
    }

    public TransactionAbortedException(Throwable e, AgoRsrcMgr rsrcMgr,
            int msgid, String arg1, String arg2) {
        super(e, rsrcMgr, msgid, arg1, arg2);
    }

}
