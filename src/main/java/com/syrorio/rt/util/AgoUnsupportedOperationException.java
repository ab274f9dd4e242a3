/*
 * An AgoApplicationException subclass for a call the receiving object doesn't support; it adds
 * nothing, and each constructor passes its arguments to the superclass.
 */
package com.syrorio.rt.util;

/**
 * The operation is not supported by this object.
 */
public class AgoUnsupportedOperationException extends AgoApplicationException
{
    public AgoUnsupportedOperationException()
    {
        super();
    }

    public AgoUnsupportedOperationException(String message)
    {
        super(message);
    }

    public AgoUnsupportedOperationException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoUnsupportedOperationException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoUnsupportedOperationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    /**
     * AgoRsrcMgr.buildMessage puts such a pair of arguments in the places of %1 and %2 in a text.
     */
    public AgoUnsupportedOperationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
