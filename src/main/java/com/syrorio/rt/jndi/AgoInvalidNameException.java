package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The name is not valid in the name space, or names nothing there.
 */
public class AgoInvalidNameException extends AgoNameSpaceException
{
    public AgoInvalidNameException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
