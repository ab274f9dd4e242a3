/*
 * An exception type that marks an HTTP error status: it adds no state of its own, and each
 * constructor only passes its arguments to the matching AgoException constructor.
 */
package com.syrorio.rt.util;

/**
 * A request ended with an HTTP error status.
 */
public class AgoHTTPStatusException extends AgoException
{
    public AgoHTTPStatusException()
    {
        super();
    }

    public AgoHTTPStatusException(String message)
    {
        super(message);
    }

    public AgoHTTPStatusException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoHTTPStatusException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoHTTPStatusException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    /**
     * rsrcMgr, msgId and the two message arguments reach the superclass in the same order they
     * come in.
     */
    public AgoHTTPStatusException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
