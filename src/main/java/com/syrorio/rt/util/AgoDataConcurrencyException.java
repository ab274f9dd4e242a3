/*
 * Declared beside the other data exceptions by the methods that write changed rows back
 * (AgiDataUpdateRequest.write, AgiRowSetManager.updateRows); each constructor hands its arguments
 * unchanged to AgoApiException, so message, parent and bundle handling are AgoException's.
 */
package com.syrorio.rt.util;

/**
 * Data was changed by another user since it was read.
 */
public class AgoDataConcurrencyException extends AgoApiException
{
    public AgoDataConcurrencyException()
    {
        super();
    }

    public AgoDataConcurrencyException(String message)
    {
        super(message);
    }

    public AgoDataConcurrencyException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoDataConcurrencyException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    /**
     * The parent comes back from getCause, so the underlying failure shows in stack traces.
     */
    public AgoDataConcurrencyException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoDataConcurrencyException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
