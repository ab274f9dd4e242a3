/*
 * An AgoSystemException subclass for failures that may pass on a retry; it adds no state, and each
 * constructor forwards its arguments to the superclass.
 */
package com.syrorio.rt.util;

/**
 * A failure of the system that may go away when the request is tried again.
 */
public class AgoTransientSystemException extends AgoSystemException
{
    /**
     * None of these constructors sets m_status, so AgoSystemException.getStatus finds 0 here and
     * moves on along the parent chain.
     */
    public AgoTransientSystemException()
    {
        super();
    }

    public AgoTransientSystemException(String message)
    {
        super(message);
    }

    public AgoTransientSystemException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoTransientSystemException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoTransientSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoTransientSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
