/*
 * An exception type for required data that is absent: it adds nothing to AgoApiException, so
 * handlers of that type catch it too, and each constructor hands its arguments straight to the
 * superclass.
 */
package com.syrorio.rt.util;

/**
 * Data the application needs was not given.
 */
public class AgoMissingDataException extends AgoApiException
{
    public AgoMissingDataException()
    {
        super();
    }

    public AgoMissingDataException(String message)
    {
        super(message);
    }

    public AgoMissingDataException(Throwable parent, String message)
    {
        super(parent, message);
    }

    /**
     * The message is named by number in the rsrcMgr bundle instead of being given as text.
     */
    public AgoMissingDataException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoMissingDataException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoMissingDataException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
