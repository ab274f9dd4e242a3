package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * A failure in a name space (users, groups, naming contexts): the base of the name space
 * exceptions.
 */
public class AgoNameSpaceException extends AgoException
{
    public AgoNameSpaceException()
    {
        super();
    }

    public AgoNameSpaceException(String message)
    {
        super(message);
    }

    public AgoNameSpaceException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoNameSpaceException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
