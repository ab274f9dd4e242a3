package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The name space already holds the name.
 */
public class AgoNameAlreadyBoundException extends AgoNameSpaceException
{
    public AgoNameAlreadyBoundException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
