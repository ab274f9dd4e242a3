package com.syrorio.rt.util;

/**
 * A failure of the application's own request or data, which the caller can correct.
 */
public class AgoApplicationException extends AgoException
{
    public AgoApplicationException()
    {
        super();
    }

    public AgoApplicationException(String message)
    {
        super(message);
    }

    public AgoApplicationException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoApplicationException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoApplicationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoApplicationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
