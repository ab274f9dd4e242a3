package com.syrorio.rt.util;

import java.util.Locale;

/**
 * A failure of the application's own request or data, which the caller can correct. It is not
 * checked (callers wrap other failures in it so that a method throws only unchecked
 * exceptions); like AgoException it keeps its parent and builds its message from a bundle.
 */
public class AgoApplicationException extends RuntimeException implements AgiParentedException
{
    protected Throwable m_parent;
    protected AgoRsrcMgr m_rsrcMgr;
    protected int m_msgId;
    protected String m_arg1;
    protected String m_arg2;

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
        super(message);
        m_parent = parent;
    }

    public AgoApplicationException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        this(null, rsrcMgr, msgId, null, null);
    }

    public AgoApplicationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        this(parent, rsrcMgr, msgId, null, null);
    }

    public AgoApplicationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super();
        m_parent = parent;
        m_rsrcMgr = rsrcMgr;
        m_msgId = msgId;
        m_arg1 = arg1;
        m_arg2 = arg2;
    }

    public Throwable getExceptionParent()
    {
        return m_parent;
    }

    public Throwable getCause()
    {
        return m_parent;
    }

    public String getMessage()
    {
        return getMessage((Locale)null);
    }

    public String getMessage(Locale locale)
    {
        return AgoException.buildMessage(m_rsrcMgr, m_msgId, locale, m_arg1, m_arg2, super.getMessage());
    }
}
