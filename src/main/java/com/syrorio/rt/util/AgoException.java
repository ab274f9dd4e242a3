package com.syrorio.rt.util;

import java.util.Locale;

/**
 * Base of the application's checked exceptions. It keeps the exception it was raised from (its
 * parent) and either a plain message or a message number of a bundle with up to two arguments,
 * which is built in the locale asked for.
 */
public class AgoException extends Exception implements AgiParentedException
{
    public Throwable m_parent;
    protected AgoRsrcMgr m_rsrcMgr;
    protected int m_msgId;
    protected String m_arg1;
    protected String m_arg2;

    public AgoException()
    {
        super();
    }

    public AgoException(String message)
    {
        super(message);
    }

    public AgoException(Throwable parent, String message)
    {
        super(message);
        m_parent = parent;
    }

    public AgoException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        this(null, rsrcMgr, msgId, null, null);
    }

    public AgoException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        this(parent, rsrcMgr, msgId, null, null);
    }

    public AgoException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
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
        return buildMessage(m_rsrcMgr, m_msgId, locale, m_arg1, m_arg2, super.getMessage());
    }

    /** The message of bundle rsrcMgr, or the plain message when there is no bundle. */
    static String buildMessage(AgoRsrcMgr rsrcMgr, int msgId, Locale locale, String arg1, String arg2, String plain)
    {
        return (rsrcMgr != null) ? rsrcMgr.buildMessage(msgId, locale, arg1, arg2) : plain;
    }

    /**
     * dialect is a session's dialect code; the bundles hold one dialect.
     */
    public String getMessage(int dialect)
    {
        return getMessage();
    }

    /**
     * The message of ex, followed by the messages of its parents, one a line.
     */
    public static String getExceptionMessage(Throwable ex)
    {
        return getExceptionMessage(ex, null);
    }

    public static String getExceptionMessage(Throwable ex, Locale locale)
    {
        StringBuffer sb = new StringBuffer();
        for (Throwable t = ex; t != null; ) {
            String msg = (t instanceof AgiParentedException)
                ? ((AgiParentedException)t).getMessage(locale) : t.getMessage();
            if (msg == null)
                msg = t.getClass().getName();
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(msg);
            t = (t instanceof AgiParentedException) ? ((AgiParentedException)t).getExceptionParent() : null;
        }
        return sb.toString();
    }

    /**
     * The root of ex's chain of parents, or null when ex has no parent.
     */
    public static Throwable getParentException(AgoException ex)
    {
        Throwable root = null;
        Throwable t = ex.getExceptionParent();
        while (t != null) {
            root = t;
            t = (t instanceof AgiParentedException) ? ((AgiParentedException)t).getExceptionParent() : null;
        }
        return root;
    }

    /**
     * Throws ex when it is already an AgoException, else an AgoException raised from ex with
     * message msgId of rsrcMgr and the one argument.
     */
    public static void rethrow(Exception ex, AgoRsrcMgr rsrcMgr, int msgId, String arg) throws AgoException
    {
        if (ex instanceof AgoException)
            throw (AgoException)ex;
        throw new AgoException(ex, rsrcMgr, msgId, arg, null);
    }

    public static void printStackTrace(Throwable ex)
    {
        AGC.printStackTrace(ex);
    }
}
