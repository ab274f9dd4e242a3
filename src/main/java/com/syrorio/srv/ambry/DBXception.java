/*
 * Base of the database exceptions such as DBXFailedToConnect and DBXFailedInitialization; its
 * three constructors hand their arguments unchanged to AmbryException.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

public class DBXception extends AmbryException
{
    public DBXception(String msg)
    {
        super(msg);
    }

    public DBXception(Throwable parent, String msg)
    {
        super(parent, msg);
    }

    public DBXception(Throwable parent, AgoRsrcMgr rsrc, int id, String arg1, String arg2)
    {
        super(parent, rsrc, id, arg1, arg2);
    }
}
