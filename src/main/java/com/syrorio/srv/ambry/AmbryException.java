package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Base of the storage layer's checked exceptions. The parent exception, if any, is kept in
 * m_parent (see AgoException).
 */
public class AmbryException extends AgoException
{
    public AmbryException()
    {
        super();
    }

    public AmbryException(String msg)
    {
        super(msg);
    }

    public AmbryException(Throwable parent, String msg)
    {
        super(parent, msg);
    }

    public AmbryException(Throwable parent, AgoRsrcMgr rsrc, int id, String arg1, String arg2)
    {
        super(parent, rsrc, id, arg1, arg2);
    }

    /** As toString, with the message in the locale's language. */
    public String toString(java.util.Locale locale)
    {
        String msg = getMessage(locale);
        return (msg == null) ? getClass().getName() : getClass().getName() + ": " + msg;
    }
}
