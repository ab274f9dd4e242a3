/*
 * An AgoException subclass for a failed servlet request. Like AgoHTTPStatusException, it sits
 * outside AgoApiException, holds no state of its own, and passes each constructor's arguments to
 * the superclass.
 */
package com.syrorio.rt.util;

/**
 * Handling a servlet request failed.
 */
public class AgoServletHandlingException extends AgoException
{
    public AgoServletHandlingException()
    {
        super();
    }

    public AgoServletHandlingException(String message)
    {
        super(message);
    }

    /**
     * parent is the wrapped failure, and it comes first, as in the other exceptions here.
     */
    public AgoServletHandlingException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoServletHandlingException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoServletHandlingException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoServletHandlingException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
