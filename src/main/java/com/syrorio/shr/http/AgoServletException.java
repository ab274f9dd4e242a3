/*
 * Holds either a bundle message (manager, message number, two arguments) that getMessage(Locale)
 * can rebuild in another locale, or a fixed text with an HTTP status. In both cases the wrapped
 * exception's message, in the same locale, is appended.
 */
package com.syrorio.shr.http;

import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

import java.util.Locale;

import javax.servlet.ServletException;

/**
 * A ServletException that keeps the exception it wraps, a message from a message bundle and the
 * HTTP status to answer with (0 when none was set).
 */
public class AgoServletException extends ServletException implements AgiParentedException
{
    private Throwable m_parent;
    private AgoRsrcMgr m_rm = null;
    private int m_msg = -1;
    private String m_arg1 = null;
    private String m_arg2 = null;
    private int m_status = 0;

    public AgoServletException(Throwable parent, AgoRsrcMgr rm, int msg, String arg1, String arg2)
    {
        // rm must not be null, since it builds the default-locale text before any field is set.
        super(rm.buildMessage(msg, arg1, arg2), parent);
        m_parent = parent;
        m_rm = rm;
        m_msg = msg;
        m_arg1 = arg1;
        m_arg2 = arg2;
    }

    public AgoServletException(Throwable parent, String msg, int status)
    {
        super(msg, parent);
        m_parent = parent;
        m_status = status;
    }

    public Throwable getExceptionParent()
    {
        return m_parent;
    }

    public int getStatus()
    {
        return m_status;
    }

    public String getMessage(Locale locale)
    {
        // Without a manager the fixed text is used in any locale; a parent adds ": " and its own
        // text, e.g. "Not found: " plus the parent's message.
        String msg = (m_rm == null) ? getMessage() : m_rm.buildMessage(m_msg, locale, m_arg1, m_arg2);
        return (m_parent == null) ? msg : msg + ": " + AgoException.getExceptionMessage(m_parent, locale);
    }
}
