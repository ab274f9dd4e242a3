package com.syrorio.rts.acl;

import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * A user or group name that names no principal of a known security realm.
 */
public class AgoBadPrincipalException extends AgoApiException
{
    public AgoBadPrincipalException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
