/*
 * Storage-layer exception for a failed table create, alter or drop, carrying a message or a
 * numbered resource message.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AmbryTableException extends AmbryException
{
    public AmbryTableException(String msg)
    {
        super(msg);
    }

    public AmbryTableException(Throwable parent, AgoRsrcMgr rsrc, int id, String arg1, String arg2)
    {
        super(parent, rsrc, id, arg1, arg2);
    }
}
