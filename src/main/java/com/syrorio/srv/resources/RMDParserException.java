/*
 * An AgoException subclass whose constructors pass straight to the base class, taking either a
 * plain message or a resource-manager message id, with an optional cause.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

public class RMDParserException extends AgoException
{
    public RMDParserException()
    {
        super();
    }

    public RMDParserException(String message)
    {
        this(null, message);
    }

    public RMDParserException(Throwable parent, String message)
    {
        super(parent, message);
    }

    /**
     * Delegates with no cause and no insertion strings for the message id.
     */
    public RMDParserException(AgoRsrcMgr rsrcMgr, int msgid)
    {
        this(null, rsrcMgr, msgid, null, null);
    }

    public RMDParserException(Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2)
    {
        super(e, rsrcMgr, msgid, arg1, arg2);
    }
}
