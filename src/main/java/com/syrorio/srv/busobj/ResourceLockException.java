/*
 * Exception thrown when an object holder entry cannot reach or lock its resource; its constructors
 * pass a plain reason, a wrapped cause with a message, or a resource-manager message id with an
 * optional cause and two arguments to AmbryException.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srv.ambry.AmbryException;

public class ResourceLockException extends AmbryException {
    public ResourceLockException(String reason) {
        super(reason);
    }

    public ResourceLockException() {
        super();
    }

    public ResourceLockException(Throwable parent, String message) {
        super(parent, message);
    }

    public ResourceLockException(AgoRsrcMgr rsrcMgr, int msgid) {
        this(null, rsrcMgr, msgid, null, null);
    }

    public ResourceLockException(Throwable e, AgoRsrcMgr rsrcMgr, int msgid,
            String arg1, String arg2) {
        super(e, rsrcMgr, msgid, arg1, arg2);
    }

}
