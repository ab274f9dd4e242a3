package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The name space does not support the operation (for instance adding users to a group that
 * computes its members).
 */
public class AgoOperationNotSupported extends AgoNameSpaceException
{
    public AgoOperationNotSupported(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }
}
