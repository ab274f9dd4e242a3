package com.syrorio.rt.util;

/**
 * Base of the exceptions that the server's API declares: a call through it failed (a class could
 * not be loaded or made, the system failed, the caller lacks the rights...).
 */
public class AgoApiException extends AgoException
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
