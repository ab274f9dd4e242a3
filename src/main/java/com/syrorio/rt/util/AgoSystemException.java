package com.syrorio.rt.util;

/**
 * A failure of the system rather than of the caller's request. It may carry a status (the HTTP
 * status of a failed server call), which tools return as their exit status.
 */
public class AgoSystemException extends AgoApiException
{
    protected int m_status;

    public AgoSystemException()
    {
        super();
    }

    public AgoSystemException(String message)
    {
        super(message);
    }

    public AgoSystemException(int status, String message)
    {
        super(message);
        m_status = status;
    }

    public AgoSystemException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoSystemException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }

    /**
     * The status of the first AgoSystemException in ex's chain of parents that has one, else 0.
     */
    public static int getStatus(Exception ex)
    {
        for (Throwable t = ex; t != null; ) {
            if (t instanceof AgoSystemException && ((AgoSystemException)t).m_status != 0)
                return ((AgoSystemException)t).m_status;
            t = (t instanceof AgiParentedException) ? ((AgiParentedException)t).getExceptionParent() : null;
        }
        return 0;
    }
}
