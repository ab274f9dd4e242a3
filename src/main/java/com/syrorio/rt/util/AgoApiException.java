package com.syrorio.rt.util;

/**
 * A call through the server's API failed (a class could not be loaded or made, a bad argument...).
 */
public class AgoApiException extends AgoApplicationException
{
    public AgoApiException()
    {
        super();
    }

    public AgoApiException(String message)
    {
        super(message);
    }

    public AgoApiException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoApiException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoApiException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoApiException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
