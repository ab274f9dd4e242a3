/*
 * An exception type for data that fails a check: it adds nothing to AgoApiException, so a catch of
 * AgoApiException also catches it, and each constructor just forwards its arguments.
 */
package com.syrorio.rt.util;

/**
 * Data given to the application is not valid.
 */
public class AgoInvalidDataException extends AgoApiException
{
    public AgoInvalidDataException()
    {
        super();
    }

    public AgoInvalidDataException(String message)
    {
        super(message);
    }

    public AgoInvalidDataException(Throwable parent, String message)
    {
        super(parent, message);
    }

    /**
     * The message is given as a number in the rsrcMgr bundle rather than as text.
     */
    public AgoInvalidDataException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoInvalidDataException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoInvalidDataException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
